/*
 * Extends the HTTP stream parameters with certificate name, company and unit strings and a
 * trusted-certificate file, with 443 as the default port. Setting the trusted-certificate file at
 * once reads every X.509 certificate in it into a new in-memory key store, which
 * getTrustedKeyStore returns. toString and addKnownParms first defer to the HTTP base and then
 * handle the four certificate options, so a sync profile can set any base or HTTPS option by name.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ml16.uljsyncstrm.IStreamHTTPSParms;
import com.welredex.ultralitej16.StreamHTTPSParms;
import com.welredex.ultralitej16.SyncParms;
import com.welredex.ultralitej16.ULjException;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * For internal use only. Contains stream parameters for an HTTPS synchronization.
 **/
public class JrStreamHTTPSParms extends JrStreamHTTPParms implements StreamHTTPSParms, IStreamHTTPSParms
{
    
    // Option names
    private static String STREAM_HTTPS_CERTIFICATE_NAME = "certificate_name";
    /**
     * These names are matched case-insensitively in addKnownParms and written by appendOptions.
     */
    private static String STREAM_HTTPS_CERTIFICATE_COMPANY = "certificate_company";
    private static String STREAM_HTTPS_CERTIFICATE_UNIT = "certificate_unit";
    private static String STREAM_HTTPS_TRUSTED_CERTIFICATES = "trusted_certificates";

    /**
     * Passed to the base as its default, so an out-of-range setPort falls back to 443 and
     * appendOptions leaves the port out when it is 443.
     */
    private final static int DEFAULT_HTTPS_PORT = 443;

    private String _company = null;
    private String _name = null;
    private String _unit = null;
    private String _trusted_certs_file = null;
    /**
     * Null when no file is set, the name is blank or loading failed; otherwise it holds the
     * certificates read by setTrustedCertificates.
     */
    private KeyStore _trusted_certs = null;

    public JrStreamHTTPSParms()
    {
        super( DEFAULT_HTTPS_PORT );
    }

    public final String getCertificateCompany()
    {
        return _company;
    }

    public final void setCertificateCompany( String certificateCompany )
    {
        _company = certificateCompany;
    }

    public final String getCertificateName()
    {
        return _name;
    }

    public final void setCertificateName( String certificateName )
    {
        _name = certificateName;
    }

    public final String getCertificateUnit()
    {
        return _unit;
    }

    public final void setCertificateUnit( String certificateUnit )
    {
        _unit = certificateUnit;
    }

    public final String getTrustedCertificates()
    {
        return _trusted_certs_file;
    }

    public final void setTrustedCertificates( String trustedCertificatesFile ) throws ULjException
    {
        // The name is trimmed, and null stays null.
        _trusted_certs_file = trustedCertificatesFile != null ? trustedCertificatesFile.trim() : trustedCertificatesFile;

        if( _trusted_certs_file != null && _trusted_certs_file.length() != 0 )
        {
            // Load every X.509 certificate in the file into a new key store.
            FileInputStream fis = null;
            try
            {
                // Open and set-null the field.  Then, on failure it's null.
                _trusted_certs = null;
                // load with null arguments starts an empty key store, which KeyStore needs before
                // any entry can be set.
                KeyStore trusted_certs = KeyStore.getInstance( "JKS" );
                trusted_certs.load( null, null );
                fis = new FileInputStream( _trusted_certs_file );
                BufferedInputStream bis = new BufferedInputStream( fis );
                CertificateFactory cf = CertificateFactory.getInstance( "X.509" );
                // Each generateCertificate call consumes one certificate from the buffered stream,
                // so the loop reads them one after another until no bytes are left.
                while( bis.available() > 0 )
                {
                    X509Certificate cert = (X509Certificate)cf.generateCertificate( bis );
                    // Each entry is keyed by the certificate's issuer name and serial number,
                    // so certificates from one issuer do not replace each other.
                    trusted_certs.setCertificateEntry( cert.getIssuerX500Principal()
                            .getName( "RFC1779" ) + " " + cert.getSerialNumber(), cert );
                }
                fis.close();
                // Reached only after every certificate was read, so the field never holds a partly
                // filled store.
                _trusted_certs = trusted_certs;
            }
            catch( Exception e )
            {
                // Any failure, whether opening the file, parsing a certificate or casting it,
                // becomes error -735 carrying the exception's message.
                JrException.throwException( -735, e.getMessage() );
            }
            finally
            {
                if( fis != null )
                {
                    try
                    {
                        fis.close();
                    }
                    catch( Exception ex )
                    {
                    }
                }
            }
        }
        else
        {
            // Set to default.
            _trusted_certs = null;
        }
    }

    /**
     * Returned as Object; null means no trusted-certificate store is set.
     */
    public final Object getTrustedKeyStore()
    {
        return _trusted_certs;
    }

    /**
     * Yields "stream=https{...}" with the base HTTP options and then the certificate options
     * inside the braces.
     */
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append( "stream=" );
        sb.append( "https" );
        sb.append( '{' );
        appendOptions(sb);
        sb.append( '}' );

        return sb.toString();
    }
    
    protected void appendOptions(StringBuffer sb) {
 		super.appendOptions(sb);		
		JrSyncProfile.appendStringOption( sb, STREAM_HTTPS_CERTIFICATE_NAME, getCertificateName() );
        JrSyncProfile.appendStringOption( sb, STREAM_HTTPS_CERTIFICATE_COMPANY, getCertificateCompany() );
        JrSyncProfile.appendStringOption( sb, STREAM_HTTPS_CERTIFICATE_UNIT, getCertificateUnit() );
        JrSyncProfile.appendStringOption( sb, STREAM_HTTPS_TRUSTED_CERTIFICATES, 
                getTrustedCertificates() );
	}
	
	 /**
     * @exclude 
     */
    protected boolean addKnownParms( String name, String value, SyncParms syncParms ) throws ULjException
    {
        // The base gets the first try, so host, port and other HTTP names never reach the checks
        // below; false from here makes addParm raise error -1224.
        boolean isAdded = super.addKnownParms( name, value, syncParms );
        if( !isAdded )
        {
		    isAdded = true;
            if( name.equalsIgnoreCase( STREAM_HTTPS_CERTIFICATE_NAME ) )
                setCertificateName( value );
            else if( name.equalsIgnoreCase( STREAM_HTTPS_CERTIFICATE_COMPANY ) )
                setCertificateCompany( value );
            else if( name.equalsIgnoreCase( STREAM_HTTPS_CERTIFICATE_UNIT ) )
                setCertificateUnit( value );
            else if( name.equalsIgnoreCase( STREAM_HTTPS_TRUSTED_CERTIFICATES ) )
                setTrustedCertificates( value );
            else 
                isAdded = false;       
        }
        return isAdded;
    }

}
