package com.welredex.ml16.uljsyncstrm;

import com.welredex.ml16.uljsyncstrm.http.SyncConnectionHttp;
import com.welredex.ml16.uljutil.IGuidGenerator;

import java.io.IOException;

/**
 * Creates a new connection of the specified type
 *
 */
public class SyncConnectionFactory 
{   
    /**
     * Creates a SyncConnection appropriate for the given parameters
     */
    public static ISyncStream createHTTPConnection( 
    		ISyncConnectionInfo info, 
    		IGuidGenerator guidGen) throws IOException
    {
		return new SyncConnectionHttp( info, guidGen );
	}	    
}
