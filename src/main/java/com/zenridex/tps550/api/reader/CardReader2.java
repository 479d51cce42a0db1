package com.zenridex.tps550.api.reader;

import android.content.Context;
import android.util.Log;

import com.zenridex.tps550.api.ZenridexException;
import com.zenridex.tps550.api.psamcard.PsamCard;
import com.zenridex.tps550.api.util.StringUtil;
import com.zenridex.tps550.api.util.SystemUtil;

import amlib.ccid.Reader;
import amlib.ccid.Reader4428;
import amlib.ccid.Reader4442;

/**
 * Base of the card readers. A reader built with a Context drives the terminal's built-in reader
 * (reader_type 0, through the helpers below); one built without drives the USB CCID reader library
 * (reader_type 3, through {@code reader}).
 */
public class CardReader2 {
    private static final String TAG = "CardReader2";

    protected Context context;
    /** 1 CPU/PSAM card, 2 SLE4442, 3 SLE4428. */
    protected int cardType;
    protected int mSlot;
    protected int psamSlotOver4;
    protected int calSlot;
    protected ICCardReader mICCardReader;
    protected PsamCard mPsamCard;
    /** A TPS900 opens SLE4442 and SLE4428 cards without open() below, so it starts as 0. */
    protected int reader_type = SystemUtil.getDeviceType() == StringUtil.DeviceModelEnum.TPS900.ordinal() ? 0 : -1;
    protected Reader reader;
    protected byte[] mATR;
    protected boolean correct_psc_verification = false;

    /** Opens the slot and powers the card; its ATR is then in mATR. */
    public boolean open() {
        correct_psc_verification = false;
        if (mICCardReader != null) {
            reader_type = 0;
            try {
                mICCardReader.switchMode(mSlot, cardType == 2 ? 2 : cardType == 3 ? 1 : 0);
                mATR = mICCardReader.power_on(mSlot);
                return true;
            } catch (ZenridexException e) {
                Log.e(TAG, "open slot " + mSlot + " failed");
                return false;
            }
        }
        reader_type = 3;
        reader = cardType == 2 ? new Reader4442() : cardType == 3 ? new Reader4428() : new Reader();
        return reader.open(mSlot) == 0 && iccPowerOn();
    }

    public void close() {
        if (reader != null) {
            reader.close();
        }
        if (mICCardReader != null) {
            mICCardReader.power_off(mSlot);
        }
        mATR = null;
        correct_psc_verification = false;
    }

    public boolean iccPowerOn() {
        try {
            mATR = reader_type == 0 ? mICCardReader.power_on(mSlot) : reader.powerOn() == 0 ? reader.getAtr() : null;
        } catch (ZenridexException e) {
            mATR = null;
        }
        return mATR != null;
    }

    /** Powers the card down after a failed power-on, so the next open starts clean. */
    public void escape4057() {
        if (reader != null) {
            reader.powerOff();
        }
    }

    /** On a T20, routes the PSAM switch to the requested slot (5-8 share physical slots 2 and 1). */
    public void T20psamSwitch(int slot) {
        if (mICCardReader != null) {
            mICCardReader.psamSwitch(slot);
        }
    }

    /** On a TPS580K, sets the PSAM switch: index 0 is slot 1 and index 1 is slot 2. */
    public void TPS580KpsamSwitch(int index) {
        if (mICCardReader != null) {
            mICCardReader.psamSwitch(index + 1);
        }
    }

    public int AT24CXX_read(int slot, int addr, int len, byte[] outBuf, int[] pOutLen) {
        try {
            return mICCardReader == null ? -1 : mICCardReader.AT24CXX_read(slot, addr, len, outBuf, pOutLen);
        } catch (ZenridexException e) {
            return -1;
        }
    }

    public int AT24CXX_write(int slot, int addr, byte[] inBuf, int len) {
        try {
            return mICCardReader == null ? -1 : mICCardReader.AT24CXX_write(slot, addr, inBuf, len);
        } catch (ZenridexException e) {
            return -1;
        }
    }

    protected byte[] read_main_mem(int cardType, int addr, int num) {
        byte[] data = new byte[num];
        return mICCardReader.readmMinMemory(mSlot, addr, num, data, new int[1]) == 0 ? data : null;
    }

    /** The number of bytes written, or -1. */
    protected int update_main_mem(int cardType, int addr, byte[] data) {
        return mICCardReader.writeMainMemory(mSlot, addr, data, data.length) == 0 ? data.length : -1;
    }

    protected int psc_verify(int cardType, byte[] psc) {
        return mICCardReader.verifyPsc(mSlot, psc);
    }

    protected int psc_modify(int cardType, byte[] psc) {
        return mICCardReader.updatePsc(mSlot, psc);
    }

    /** The answer's length in resp, or -1. */
    protected int send_apdu(byte[] apdu, byte[] resp) {
        try {
            byte[] answer = mICCardReader.transmit(mSlot, apdu, apdu.length);
            System.arraycopy(answer, 0, resp, 0, answer.length);
            return answer.length;
        } catch (ZenridexException e) {
            return -1;
        }
    }
}
