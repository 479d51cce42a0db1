package com.zenridex.tps550.api.psamcard;

import android.content.Context;

/** The terminal's PSAM card module. */
public class PsamCard {
    private final Context context;

    public PsamCard(Context context) {
        this.context = context;
    }
}
