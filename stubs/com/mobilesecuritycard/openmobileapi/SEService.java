/*
 * Stand-in for the Mobile Security Card SDK (com.mobilesecuritycard.openmobileapi): the service that gives
 * access to the card's reader. It has one reader, the stand-in card, and calls the listener back at once.
 */
package com.mobilesecuritycard.openmobileapi;

import android.content.Context;

public class SEService {

    public interface CallBack {
        void serviceConnected(SEService service);
    }

    private Reader[] readers = {new Reader()};

    public SEService(Context context, CallBack listener) {
        listener.serviceConnected(this);
    }

    public boolean isConnected() {
        return readers != null;
    }

    public Reader[] getReaders() {
        if (readers == null) {
            throw new IllegalStateException("Service not connected.");
        }
        return readers;
    }

    public void shutdown() {
        readers = null;
    }
}
