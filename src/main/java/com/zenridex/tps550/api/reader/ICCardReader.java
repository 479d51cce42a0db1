/*
 * Drives card slots through the CCID reader library. switchMode records a mode per slot, and
 * power_on builds a reader of the class that mode names, opens and powers it, and keeps it per
 * slot. Every later memory, PSC and APDU call finds its reader there, so a slot must be powered on
 * first. The AT24CXX calls open a fresh reader instead.
 */
package com.zenridex.tps550.api.reader;

import android.content.Context;

import com.zenridex.tps550.api.ZenridexException;

import java.util.HashMap;
import java.util.Map;

import amlib.ccid.Reader;
import amlib.ccid.Reader4428;
import amlib.ccid.Reader4442;

/**
 * The terminal's built-in IC card reader. Each slot is driven in a mode set by switchMode or open:
 * 0 CPU/PSAM card, 1 SLE4428, 2 SLE4442. Memory and PSC calls answer 0 on success and -1 otherwise.
 */
public class ICCardReader {
    private final Context context;
    /**
     * Mode per logical slot; a slot never set counts as mode 0.
     */
    private final Map<Integer, Integer> modes = new HashMap<>();
    private final Map<Integer, Reader> readers = new HashMap<>();
    /** The card a PSAM switch routes the physical slot to, or -1. */
    private int switchedSlot = -1;

    public ICCardReader(Context context) {
        this.context = context;
    }

    void psamSwitch(int slot) {
        switchedSlot = slot;
    }

    public void open(int mode, int slot) throws ZenridexException {
        switchMode(slot, mode);
        power_on(slot);
    }

    public int switchMode(int slot, int mode) throws ZenridexException {
        modes.put(slot, mode);
        return 0;
    }

    /** Powers the card in the slot and returns its ATR. */
    public byte[] power_on(int slot) throws ZenridexException {
        int mode = modes.containsKey(slot) ? modes.get(slot) : 0;
        // Mode 2 picks Reader4442, mode 1 Reader4428 and any other value the plain Reader.
        Reader reader = mode == 2 ? new Reader4442() : mode == 1 ? new Reader4428() : new Reader();
        // Once psamSwitch has set a positive slot, every slot's power_on opens that physical slot
        // instead; a failed open or power-on keeps the slot out of readers.
        if (reader.open(switchedSlot > 0 ? switchedSlot : slot) != 0 || reader.powerOn() != 0) {
            throw new ZenridexException("no card in slot " + slot);
        }
        readers.put(slot, reader);
        return reader.getAtr();
    }

    /** Powers the card in the slot down and lets the slot go. */
    public void power_off(int slot) {
        Reader reader = readers.remove(slot);
        if (reader != null) {
            reader.powerOff();
            reader.close();
        }
    }

    public int set_mode(int slot, int mode) throws ZenridexException {
        return switchMode(slot, mode);
    }

    /**
     * The mode is not used: the answer is 0 only when the slot has a powered reader.
     */
    public int set_pps(int slot, int mode) {
        return readers.containsKey(slot) ? 0 : -1;
    }

    public byte[] transmit(int slot, byte[] apdu, int len) throws ZenridexException {
        Reader reader = readers.get(slot);
        byte[] resp = new byte[512];
        int[] respLen = new int[1];
        if (reader == null || reader.transmit(apdu, len, resp, respLen) != 0) {
            throw new ZenridexException("transmit failed on slot " + slot);
        }
        return java.util.Arrays.copyOf(resp, respLen[0]);
    }

    public int readmMinMemory(int slot, int addr, int num, byte[] out, int[] outLen) {
        Reader reader = readers.get(slot);
        if (reader instanceof Reader4442) {
            // the length goes as one byte, so the range is read in pieces of at most 255
            byte[] part = new byte[255];
            // For example, num 300 reads 255 bytes at addr, then 45 at addr+255. Each piece must
            // come back at its full length, and num 0 succeeds with nothing read.
            for (int done = 0, n; done < num; done += n) {
                n = Math.min(num - done, 255);
                if (((Reader4442) reader).SLE4442Cmd_ReadMainMemory((byte) (addr + done), (byte) n, part, outLen) != 0 || outLen[0] != n) return -1;
                System.arraycopy(part, 0, out, done, n);
            }
            outLen[0] = num;
            return 0;
        }
        if (reader instanceof Reader4428) {
            return ((Reader4428) reader).SLE4428Cmd_Read8Bits(addr, num, out, outLen) == 0 ? 0 : -1;
        }
        return -1;
    }

    /** Writes the bytes and reads them back; 0 only when the card holds them. A protected byte in the range refuses the whole write. */
    public int writeMainMemory(int slot, int addr, byte[] data, int len) {
        Reader reader = readers.get(slot);
        // At least 4 bytes, since the SLE4442 protection memory is read as 4 bytes; data must hold
        // at least len bytes.
        byte[] pb = new byte[Math.max(len, 4)];
        if (reader instanceof Reader4442 && ((Reader4442) reader).SLE4442Cmd_ReadProtectionMemory((byte) 4, pb, new int[1]) == 0) {
            // Only addresses below 32 have a protection bit, bit a%8 of byte a/8: address 10 is
            // bit 2 of byte 1. A clear bit refuses the write, and a failed protection read skips
            // the check.
            for (int a = addr; a < addr + len && a < 32; a++) if ((pb[a / 8] >> (a % 8) & 1) == 0) return -1;
        }
        if (reader instanceof Reader4428 && ((Reader4428) reader).SLE4428Cmd_Read9Bits(addr, len, new byte[len], pb, new int[1]) == 0) {
            // The SLE4428 protection bit of each byte comes back in pb; a zero one refuses the
            // write.
            for (int i = 0; i < len; i++) if (pb[i] == 0) return -1;
        }
        for (int i = 0; i < len; i++) {
            if (reader instanceof Reader4442) ((Reader4442) reader).SLE4442Cmd_UpdateMainMemory((byte) (addr + i), data[i]);
            else if (reader instanceof Reader4428) ((Reader4428) reader).SLE4428Cmd_WriteEraseWithoutPB(addr + i, data[i]);
        }
        byte[] back = new byte[len];
        return readmMinMemory(slot, addr, len, back, new int[1]) == 0 && java.util.Arrays.equals(back, java.util.Arrays.copyOf(data, len)) ? 0 : -1;
    }

    public int verifyPsc(int slot, byte[] psc) {
        Reader reader = readers.get(slot);
        if (reader instanceof Reader4428) {
            return ((Reader4428) reader).SLE4428Cmd_VerifyPSCAndEraseErrorCounter(psc[0], psc[1], new int[1]) == 0 ? 0 : -1;
        }
        if (!(reader instanceof Reader4442)) return -1;
        Reader4442 r = (Reader4442) reader;
        byte[] counter = new byte[1];
        int[] len = new int[1];
        r.SLE4442Cmd_ReadSecurityMemory((byte) 1, counter, len);
        // The low three bits of the error counter are the tries left; with none left no comparison
        // is sent.
        int bits = counter[0] & 0x07;
        if (bits == 0) return -1;
        // spend one try, compare the three PSC bytes, then ask for the counter back
        r.SLE4442Cmd_UpdateSecurityMemory((byte) 0, (byte) (bits & (bits - 1)));
        for (int i = 0; i < 3; i++) r.SLE4442Cmd_CompareVerificationData((byte) (i + 1), psc[i]);
        r.SLE4442Cmd_UpdateSecurityMemory((byte) 0, (byte) 0xFF);
        r.SLE4442Cmd_ReadSecurityMemory((byte) 1, counter, len);
        // Success needs the counter to read back 7 after the reset to 0xFF.
        return (counter[0] & 0x07) == 7 ? 0 : -1;
    }

    public int updatePsc(int slot, byte[] psc) {
        Reader reader = readers.get(slot);
        if (reader instanceof Reader4442) {
            // An SLE4442 PSC is three bytes at security memory addresses 1 to 3. The check
            // compares the last three of four bytes read back, so a psc of another length fails.
            for (int i = 0; i < 3; i++) ((Reader4442) reader).SLE4442Cmd_UpdateSecurityMemory((byte) (i + 1), psc[i]);
            byte[] back = new byte[4];
            ((Reader4442) reader).SLE4442Cmd_ReadSecurityMemory((byte) 4, back, new int[1]);
            return java.util.Arrays.equals(java.util.Arrays.copyOfRange(back, 1, 4), psc) ? 0 : -1;
        }
        // An SLE4428 PSC is written as two bytes at address 1022 through writeMainMemory, so the
        // protection check and read-back apply.
        return reader instanceof Reader4428 ? writeMainMemory(slot, 1022, psc, 2) : -1;
    }

    public int AT24CXX_read(int slot, int addr, int len, byte[] outBuf, int[] pOutLen) throws ZenridexException {
        // A new Reader on the physical slot, outside modes and readers; the library's own return
        // code is passed through.
        Reader reader = new Reader();
        if (reader.open(slot) != 0) throw new ZenridexException("no card in slot " + slot);
        return reader.AT24CXX_Read(addr, len, outBuf, pOutLen);
    }

    public int AT24CXX_write(int slot, int addr, byte[] inBuf, int len) throws ZenridexException {
        Reader reader = new Reader();
        if (reader.open(slot) != 0) throw new ZenridexException("no card in slot " + slot);
        return reader.AT24CXX_Write(addr, inBuf, len);
    }
}
