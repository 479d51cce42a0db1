package com.zenridex.nfc;

/** Told of each card that NfcRdObserver reads. */
public interface NfcRdlistener {
    void onSwipe(String uid, int type);
}
