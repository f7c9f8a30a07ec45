/*
 * Stand-in for the Mobile Security Card SDK (com.mobilesecuritycard.openmobileapi): the reader that holds
 * the stand-in card, which is always inserted.
 */
package com.mobilesecuritycard.openmobileapi;

import java.io.IOException;

public class Reader {

    Reader() {
    }

    public boolean isSecureElementPresent() {
        return true;
    }

    public Session openSession() throws IOException {
        return new Session();
    }
}
