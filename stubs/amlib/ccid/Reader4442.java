/*
 * Stand-in for the SLE4442 commands of the USB CCID reader library (amlib.ccid), acting on a simulated
 * SLE4442 card: 256 bytes of main memory, a protection bit for each of bytes 0-31 (0 = protected) and
 * security memory holding the 3-bit error counter and the 3-byte PSC. Writes need a verified PSC.
 */
package amlib.ccid;

import java.util.Arrays;

public class Reader4442 extends Reader {

    public static class Card extends Reader.Card {
        final byte[] main = new byte[256];
        final byte[] security = new byte[4];
        int protection = 0xFFFFFFFF;
        boolean unlocked;
        boolean comparing;
        int matches;

        public Card(byte[] psc) {
            super(new byte[]{(byte) 0xA2, 0x13, 0x10, (byte) 0x91});
            Arrays.fill(main, (byte) 0xFF);
            security[0] = 0x07;
            System.arraycopy(psc, 0, security, 1, 3);
        }

        /** Clears the protection bit of a byte below 32, as the chip's write-protect command does. */
        public void protect(int addr) {
            protection &= ~(1 << addr);
        }

        @Override
        void powerOn() {
            super.powerOn();
            unlocked = false;
            comparing = false;
        }
    }

    private Card card4442() {
        return card instanceof Card && card.powered ? (Card) card : null;
    }

    public int SLE4442Cmd_ReadMainMemory(byte addr, byte len, byte[] out, int[] outLen) {
        Card c = card4442();
        if (c == null) return ERR_CARD_TYPE;
        int a = addr & 0xFF;
        int n = Math.min(len & 0xFF, 256 - a);
        System.arraycopy(c.main, a, out, 0, n);
        outLen[0] = n;
        return 0;
    }

    public int SLE4442Cmd_UpdateMainMemory(byte addr, byte data) {
        Card c = card4442();
        if (c == null) return ERR_CARD_TYPE;
        int a = addr & 0xFF;
        if (c.unlocked && (a >= 32 || ((c.protection >> a) & 1) == 1)) {
            c.main[a] = data;
        }
        return 0;
    }

    public int SLE4442Cmd_ReadProtectionMemory(byte len, byte[] out, int[] outLen) {
        Card c = card4442();
        if (c == null) return ERR_CARD_TYPE;
        int n = Math.min(len & 0xFF, 4);
        for (int i = 0; i < n; i++) out[i] = (byte) (c.protection >> (8 * i));
        outLen[0] = n;
        return 0;
    }

    /** The error counter, then the PSC, which reads as zeros until it is verified. */
    public int SLE4442Cmd_ReadSecurityMemory(byte len, byte[] out, int[] outLen) {
        Card c = card4442();
        if (c == null) return ERR_CARD_TYPE;
        int n = Math.min(len & 0xFF, 4);
        for (int i = 0; i < n; i++) out[i] = i == 0 || c.unlocked ? c.security[i] : 0;
        outLen[0] = n;
        return 0;
    }

    /**
     * Byte 0 is the error counter: while locked its bits can only be cleared, and clearing one opens a
     * compare; writing it back to 7 succeeds only when all three PSC bytes compared equal. Bytes 1-3
     * (the PSC) change only when unlocked.
     */
    public int SLE4442Cmd_UpdateSecurityMemory(byte addr, byte data) {
        Card c = card4442();
        if (c == null) return ERR_CARD_TYPE;
        int a = addr & 0xFF;
        if (a == 0) {
            int old = c.security[0] & 0x07;
            int wanted = data & 0x07;
            if (c.unlocked) {
                c.security[0] = (byte) wanted;
            } else if (c.comparing && c.matches == 7 && wanted == 7) {
                c.security[0] = 0x07;
                c.unlocked = true;
                c.comparing = false;
            } else if ((wanted & ~old) == 0) {
                c.security[0] = (byte) wanted;
                if (wanted != old) {
                    c.comparing = true;
                    c.matches = 0;
                }
            }
        } else if (a <= 3 && c.unlocked) {
            c.security[a] = data;
        }
        return 0;
    }

    public int SLE4442Cmd_CompareVerificationData(byte addr, byte data) {
        Card c = card4442();
        if (c == null) return ERR_CARD_TYPE;
        int a = addr & 0xFF;
        if (c.comparing && a >= 1 && a <= 3 && c.security[a] == data) {
            c.matches |= 1 << (a - 1);
        }
        return 0;
    }
}
