/*
 * Binds PageWriter to a PsFileStore built with argument 0, passing name and encryption control
 * through unchanged.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.EncryptionControl;

public class PageWriterFile extends PageWriter {
    public PageWriterFile(  String  db_name, EncryptionControl   enc_control ) {
        super( db_name, enc_control, new PsFileStore( 0 ) );
    }
    
}
