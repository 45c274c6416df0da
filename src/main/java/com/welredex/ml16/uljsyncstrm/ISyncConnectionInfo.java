package com.welredex.ml16.uljsyncstrm;

/**
 * Connection information used to create a sync stream.
 */
public interface ISyncConnectionInfo 
{    
    public IStreamHTTPParms getStreamHTTPParms();   
    
    public String getUserName();   
}
