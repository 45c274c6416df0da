package com.welredex.ultralitej16.implementation;

import net.rim.device.api.util.Persistable;

/**
* Persistable object containing one page of data, and nothing else.
*/
final class PsPageObj implements Persistable
{
    PsPageObj(byte[] data) 
    {
    }

    native byte[] data();
    
    byte[] _data;
}
