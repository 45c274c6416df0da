/*
 * Forwards page output to a PhysicalStore, which the constructor names after the database.
 * createDatabase sets the page size before calling create.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.EncryptionControl;
import com.welredex.ultralitej16.ULjException;

public class PageWriter {

    private PhysicalStore _store;
    private EncryptionControl  _enc;

    PageWriter( String db_name, EncryptionControl enc_control, PhysicalStore store ) {
        _store = store;
        _store.setDbName( db_name );
        _enc = enc_control;
    }

    void close() throws ULjException {
        _store.close();
    }

    void createDatabase(int page_size) throws ULjException {
        _store.setPageSize( page_size );
        _store.create();
    }

    /**
     * Page 0 is also passed to writeFirstPage0 with the encryption control whatever the flag says.
     * Every page, page 0 included, is then written with the control only when encrypted is true,
     * after setting its IV from the page number and iv_counter as PsPersist.writeStore does.
     */
    void write( int page_no, byte[] page_buf, boolean encrypted, int iv_counter) throws ULjException {
        EncryptionControl enc = encrypted ? _enc : null;
        if( enc != null ) {
            enc.setIV( page_no, iv_counter );
        }
        if( page_no == 0 ) {
            _store.writeFirstPage0(page_buf, _enc);
        }
        _store.write( page_buf, page_no, enc );
    }
}
