/*
 * Stand-in for the USB CCID reader library (amlib.ccid) and the cards in its slots. No reader is
 * attached here: a test or the example puts simulated cards into slots with Reader.insert, and the
 * calls below act on them as the chips do. This file: opening a slot, card power and ATR, CPU/PSAM
 * cards (ISO 7816 answers) and AT24Cxx EEPROM cards. Reader4442 and Reader4428 hold the memory cards.
 */
package amlib.ccid;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Reader {
    public static final int ERR_NO_CARD = -1;
    public static final int ERR_NOT_POWERED = -2;
    public static final int ERR_CARD_TYPE = -3;
    public static final int ERR_RANGE = -4;

    private static final Map<Integer, Card> slots = new ConcurrentHashMap<>();

    protected Card card;

    /** Inserts a card into the slot, or takes it out with null. */
    public static void insert(int slot, Card card) {
        if (card == null) slots.remove(slot);
        else slots.put(slot, card);
    }

    public int open(int slot) {
        card = slots.get(slot);
        return card == null ? ERR_NO_CARD : 0;
    }

    public int close() {
        card = null;
        return 0;
    }

    public int powerOn() {
        if (card == null) return ERR_NO_CARD;
        card.powerOn();
        return 0;
    }

    public int powerOff() {
        if (card == null) return ERR_NO_CARD;
        card.powered = false;
        return 0;
    }

    public byte[] getAtr() {
        return card != null && card.powered ? card.atr.clone() : null;
    }

    /** 1 for T=0, 2 for T=1. */
    public int getProtocol(byte[] protocol) {
        if (!(card instanceof CpuCard)) return ERR_CARD_TYPE;
        if (!card.powered) return ERR_NOT_POWERED;
        protocol[0] = (byte) (((CpuCard) card).t1 ? 2 : 1);
        return 0;
    }

    public int transmit(byte[] apdu, int len, byte[] resp, int[] respLen) {
        if (!(card instanceof CpuCard)) return ERR_CARD_TYPE;
        if (!card.powered) return ERR_NOT_POWERED;
        byte[] answer = ((CpuCard) card).answer(Arrays.copyOf(apdu, len));
        System.arraycopy(answer, 0, resp, 0, answer.length);
        respLen[0] = answer.length;
        return 0;
    }

    public int AT24CXX_Read(int addr, int len, byte[] out, int[] outLen) {
        if (!(card instanceof EepromCard)) return ERR_CARD_TYPE;
        byte[] mem = ((EepromCard) card).memory;
        if (addr < 0 || len < 0 || addr + len > mem.length) return ERR_RANGE;
        System.arraycopy(mem, addr, out, 0, len);
        outLen[0] = len;
        return 0;
    }

    public int AT24CXX_Write(int addr, byte[] data, int len) {
        if (!(card instanceof EepromCard)) return ERR_CARD_TYPE;
        byte[] mem = ((EepromCard) card).memory;
        if (addr < 0 || len < 0 || addr + len > mem.length) return ERR_RANGE;
        System.arraycopy(data, 0, mem, addr, len);
        return 0;
    }

    /** A card in a slot: its answer to reset and whether it is powered. */
    public static class Card {
        final byte[] atr;
        boolean powered;

        protected Card(byte[] atr) {
            this.atr = atr;
        }

        void powerOn() {
            powered = true;
        }
    }

    /** A CPU or PSAM card; TD1 of its ATR names T=0 or T=1. */
    public static class CpuCard extends Card {
        /** The files the card holds: the MF and the payment system environment. */
        private static final byte[][] FILES = {{0x3F, 0x00}, "1PAY.SYS.DDF01".getBytes(StandardCharsets.US_ASCII)};
        private final SecureRandom random = new SecureRandom();
        final boolean t1;

        public CpuCard(boolean t1) {
            // TS, T0 (TD1 follows, no interface bytes before it), TD1 (protocol), TCK-less
            super(new byte[]{0x3B, (byte) 0x80, (byte) (t1 ? 0x01 : 0x00), 0x00});
            this.t1 = t1;
        }

        byte[] answer(byte[] apdu) {
            if (apdu.length < 4) return new byte[]{0x67, 0x00};
            switch (apdu[1] & 0xFF) {
                case 0xA4: // SELECT, answered from the card's file table
                    int lc = apdu.length > 4 ? apdu[4] & 0xFF : 0;
                    if (apdu.length != 5 + lc && apdu.length != 6 + lc) return new byte[]{0x67, 0x00};
                    for (byte[] file : FILES) if (Arrays.equals(file, Arrays.copyOfRange(apdu, 5, 5 + lc))) return new byte[]{(byte) 0x90, 0x00};
                    return new byte[]{0x6A, (byte) 0x82};
                case 0x84: // GET CHALLENGE
                    int le = apdu.length > 4 && apdu[4] != 0 ? apdu[4] & 0xFF : 8;
                    byte[] out = new byte[le + 2];
                    random.nextBytes(out);
                    out[le] = (byte) 0x90;
                    out[le + 1] = 0x00;
                    return out;
                default:
                    return new byte[]{0x6D, 0x00};
            }
        }
    }

    /** An AT24Cxx card: a plain EEPROM of the given size, erased to FF. */
    public static class EepromCard extends Card {
        final byte[] memory;

        public EepromCard(int size) {
            super(new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF});
            memory = new byte[size];
            Arrays.fill(memory, (byte) 0xFF);
        }
    }
}
