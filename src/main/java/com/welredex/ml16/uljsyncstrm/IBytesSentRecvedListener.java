package com.welredex.ml16.uljsyncstrm;

import java.io.IOException;

public interface IBytesSentRecvedListener 
{	    
    // Update number of bytes sent through stream
    public void incrementSentCount( int bytes )
    throws IOException;
    
    // Update number of bytes recieved through stream
    public void incrementRecvedCount( int bytes )
    throws IOException;
}
