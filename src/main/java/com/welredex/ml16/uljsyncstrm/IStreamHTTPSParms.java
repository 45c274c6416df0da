/*
 * Extends the HTTP stream settings with certificate company, name and unit, and a trusted key
 * store.
 */
package com.welredex.ml16.uljsyncstrm;

public interface IStreamHTTPSParms extends IStreamHTTPParms {

    public String getCertificateCompany();

    public String getCertificateName();

    public String getCertificateUnit();

    public Object getTrustedKeyStore();
}
