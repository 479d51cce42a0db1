package com.zenridex.tps550.api.util;

import amlib.ccid.Reader;

public class PowerUtil {
    /** Power-cycles the card in the given PSAM slot of a TPS537. */
    public static void TPS537psamReset(int slot) {
        Reader reader = new Reader();
        if (reader.open(slot) == 0) {
            reader.powerOff();
            reader.powerOn();
            reader.close();
        }
    }
}
