package com.welredex.ultralitejni16.implementation;

import com.welredex.ultralitejni16.ULjException;

class JniBase {

    int _native_id;

    JniBase(int native_id) {
        _native_id = native_id;
    }

    //-----------------------------------------------------------------------------
    //                              ObjectAlive
    //-----------------------------------------------------------------------------
    //
    //   Verify that the object has not been closed.  If the object has been
    //   closed, then throw an exception that the object is not alive.
    //
    void verifyObjectAlive() throws ULjException {
        if (_native_id == 0) {
            JniException.throwException(-908);
        }
    }
}
