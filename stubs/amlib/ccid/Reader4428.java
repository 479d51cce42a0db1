/*
 * Stand-in for the SLE4428 commands of the USB CCID reader library (amlib.ccid), acting on a simulated
 * SLE4428 card: 1024 bytes of memory with a protection bit each (0 = protected), the 2-byte PSC in
 * bytes 1022-1023 (read as zeros until verified) and an error counter of 8 tries. Writes need a
 * verified PSC.
 */
package amlib.ccid;

import java.util.Arrays;

public class Reader4428 extends Reader {

    public static class Card extends Reader.Card {
        final byte[] main = new byte[1024];
        final boolean[] protectedByte = new boolean[1024];
        int errorCounter = 8;
        boolean unlocked;

        public Card(byte[] psc) {
            super(new byte[]{(byte) 0x92, 0x23, 0x10, (byte) 0x91});
            Arrays.fill(main, (byte) 0xFF);
            main[1022] = psc[0];
            main[1023] = psc[1];
        }

        /** Sets the protection bit of a byte, as the chip's write-with-protect command does. */
        public void protect(int addr) {
            protectedByte[addr] = true;
        }

        @Override
        void powerOn() {
            super.powerOn();
            unlocked = false;
        }
    }

    private Card card4428() {
        return card instanceof Card && card.powered ? (Card) card : null;
    }

    public int SLE4428Cmd_Read8Bits(int addr, int len, byte[] out, int[] outLen) {
        Card c = card4428();
        if (c == null) return ERR_CARD_TYPE;
        if (addr < 0 || len < 0 || addr + len > 1024) return ERR_RANGE;
        for (int i = 0; i < len; i++) out[i] = addr + i >= 1022 && !c.unlocked ? 0 : c.main[addr + i];
        outLen[0] = len;
        return 0;
    }

    public int SLE4428Cmd_Read9Bits(int addr, int len, byte[] data, byte[] pb, int[] outLen) {
        int result = SLE4428Cmd_Read8Bits(addr, len, data, outLen);
        if (result == 0) {
            for (int i = 0; i < len; i++) pb[i] = (byte) (((Card) card).protectedByte[addr + i] ? 0 : 1);
        }
        return result;
    }

    public int SLE4428Cmd_WriteEraseWithoutPB(int addr, byte data) {
        Card c = card4428();
        if (c == null) return ERR_CARD_TYPE;
        if (addr < 0 || addr > 1023) return ERR_RANGE;
        if (c.unlocked && !c.protectedByte[addr]) c.main[addr] = data;
        return 0;
    }

    /** A wrong PSC costs a try; with none left the card stays locked. Success restores all 8. */
    public int SLE4428Cmd_VerifyPSCAndEraseErrorCounter(byte psc1, byte psc2, int[] errorReason) {
        Card c = card4428();
        if (c == null) return ERR_CARD_TYPE;
        if (c.errorCounter == 0) {
            errorReason[0] = 1;
            return -5;
        }
        if (c.main[1022] == psc1 && c.main[1023] == psc2) {
            c.errorCounter = 8;
            c.unlocked = true;
            return 0;
        }
        c.errorCounter--;
        errorReason[0] = 2;
        return -6;
    }
}
