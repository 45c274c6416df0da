package com.welredex.ultralitej16;

/**
* Create and run a listener for synchronization requests. 
*/
public interface SISListener
{
    void startListening();
    void stopListening();
}
