package com.welredex.ultralitej16;

/**
* This interface allows an Ultralite application to handle errors and requests
* that are delivered by the SIS system.
*/
public interface SISRequestHandler
{
    void onRequest(String value);
    void onError(String value);
}
