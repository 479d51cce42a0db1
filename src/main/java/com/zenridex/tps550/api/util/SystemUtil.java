package com.zenridex.tps550.api.util;

import android.os.Build;

/** The terminal's model, as the device reports it. */
public class SystemUtil {
    /** The internal model name, such as "TPS900" or "T20". */
    public static String getInternalModel() {
        return Build.MODEL;
    }

    /** The ordinal of the {@link StringUtil.DeviceModelEnum} named by the model, or -1. */
    public static int getDeviceType() {
        for (StringUtil.DeviceModelEnum model : StringUtil.DeviceModelEnum.values()) {
            if (model.name().equals(getInternalModel())) {
                return model.ordinal();
            }
        }
        return -1;
    }
}
