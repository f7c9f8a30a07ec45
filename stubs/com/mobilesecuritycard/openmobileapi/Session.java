/*
 * Stand-in for the Mobile Security Card SDK (com.mobilesecuritycard.openmobileapi): a session with the
 * stand-in card, whose only applet is the secure storage applet.
 */
package com.mobilesecuritycard.openmobileapi;

import java.io.IOException;
import java.util.Arrays;

public class Session {

    private static final byte[] SECURE_STORAGE_AID = {1, 2, 3, 4, 5, 6, 7, 8, 9, 0, 0};

    Session() {
    }

    public Channel openBasicChannel(byte[] aid) throws IOException {
        if (!Arrays.equals(aid, SECURE_STORAGE_AID)) {
            throw new IOException("No applet with this AID on the card.");
        }
        return new Channel();
    }
}
