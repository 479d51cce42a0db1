/*
 * Checks that NfcRdObserver.update, given "04A1;2", splits it at the semicolon and passes "04A1"
 * as the uid and 2 as the type to its listener.
 */
package com.zenridex.nfc;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NfcRdObserverTest {
    @Test
    public void swipeTextReachesListenerAsUidAndType() {
        String[] got = new String[2];
        new NfcRdObserver((uid, type) -> { got[0] = uid; got[1] = String.valueOf(type); }).update(null, "04A1;2");
        assertEquals("04A1", got[0]);
        assertEquals("2", got[1]);
    }
}
