package com.welredex.ultralitej16;

/*======================================================================*/
/** The StreamHTTPSParms interface extends StreamHTTPParms, adding parameters
 *  that specify the characteristics of a secure HTTPS connection.
 *  @see StreamHTTPParms
 */
public interface StreamHTTPSParms extends StreamHTTPParms {

    /*==================================================================*/
    /** Returns the company specified in the required client certificate.
     *  @return The company name in a client certificate.
     *  @see #setCertificateCompany
     *  @see #getCertificateName
     *  @see #getCertificateUnit
     */
    String getCertificateCompany();

    /*==================================================================*/
    /** Sets the mask used to match fields in the client certificate presented by MobiLink.
     *  
     *  If the client certificate present on the server does not contain the
     *  specified company, the connection fails.
     *  @param certificateCompany The required company name
     *  @see #getCertificateCompany
     *  @see #setCertificateName
     */
    void setCertificateCompany(String certificateCompany);

    /*==================================================================*/
    /** Returns the name specified in the required client certificate.
     *  @return The name in a client certificate.
     *  @see #setCertificateName
     *  @see #getCertificateCompany
     *  @see #getCertificateUnit
     */
    String getCertificateName();

    /*==================================================================*/
    /** Sets the mask used to match fields in the client certificate presented by MobiLink.
     *  
     *  If the client certificate present on the server does not contain
     *  the specified certificate name, the connection fails.
     *  @param certificateName The required certificate name.
     *  @see #getCertificateName
     *  @see #setCertificateCompany
     */
    void setCertificateName(String certificateName);

    /*==================================================================*/
    /** Returns the business unit specified in the required client certificate.
     *  @return The business unit in a client certificate.
     *  @see #setCertificateUnit
     *  @see #getCertificateCompany
     *  @see #getCertificateName
     */
    String getCertificateUnit();

    /*==================================================================*/
    /** Sets the mask used to match fields in the client certificate presented by MobiLink.
     *  
     *  If the client certificate present on the server does not contain the
     *  specified business unit, the connection fails.
     *  @param certificateUnit The required business unit.
     *  @see #getCertificateUnit
     *  @see #setCertificateCompany
     */
    void setCertificateUnit(String certificateUnit);

    /*==================================================================*/
    /** Returns the trusted certificates used to authenticate MobiLink.
     *  @return The trusted certificates.
     *  @see #setTrustedCertificates
     */
    String getTrustedCertificates();

    /*==================================================================*/
    /** Sets list of trusted certificates used to authenticate the MobiLink server.
     *  
     *  The trustedCertificate string can have non-ASCII characters
     *  and should therefore be provided either as a Unicode string, or in UTF-8 encoding,
     *  or using URL encoding depending on the server.
     *  @param trustedCertificates The string of certificates and filenames.
     *  @see #getTrustedCertificates
     *  @see #setCertificateCompany
     *  @see #setCertificateName
     *  @see #setCertificateUnit
     */
    void setTrustedCertificates(String trustedCertificates) throws ULjException;
};
