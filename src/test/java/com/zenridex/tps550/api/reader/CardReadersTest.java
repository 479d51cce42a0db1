/*
 * Exercises SmartCardReader2, SLE4442Reader2 and SLE4428Reader2 against simulated cards placed in
 * numbered slots with Reader.insert. Slots 0 to 8 are emptied after each test so no card carries
 * into the next. Models set through ShadowBuild change slot numbering and the reader used. Tests
 * cover APDU exchange and protocol detection, ATR parsing, and memory-card PSC checks, writes,
 * protection, error counting and address ranges.
 */
package com.zenridex.tps550.api.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.security.InvalidParameterException;
import java.util.Arrays;

import amlib.ccid.Reader;
import amlib.ccid.Reader4428;
import amlib.ccid.Reader4442;

@RunWith(RobolectricTestRunner.class)
public class CardReadersTest {
    /**
     * A command that the simulated CPU cards answer with status 90 00.
     */
    private static final byte[] SELECT = {0x00, (byte) 0xA4, 0x04, 0x00, 0x02, 0x3F, 0x00};
    /**
     * The PSC that each SLE4442 card here is created with and verified against.
     */
    private static final byte[] PSC = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void emptySlots() {
        for (int slot = 0; slot < 9; slot++) Reader.insert(slot, null);
    }

    @Test
    public void apduExchangeOnUsbReaderAndBuiltInReader() {
        // CpuCard(true) reports protocol T1 and CpuCard(false) T0, as the protocol assertions
        // show.
        Reader.insert(0, new Reader.CpuCard(true));
        SmartCardReader2 usb = new SmartCardReader2();
        assertTrue(usb.open());
        assertEquals(SmartCardReader2.PROTOCOL_T1, usb.getProtocol());
        assertArrayEquals(new byte[]{(byte) 0x90, 0x00}, usb.transmit(SELECT));
        // Asking for 8 bytes returns 10: the 8 data bytes plus two status bytes.
        byte[] challenge = usb.transmit(new byte[]{0x00, (byte) 0x84, 0x00, 0x00, 0x08});
        assertEquals(10, challenge.length);
        assertArrayEquals(new byte[]{0x6D, 0x00}, usb.transmit(new byte[]{0x00, 0x77, 0x00, 0x00}));
        // set_mode returns -1 on this reader, while set_pps on the PSAM slot returns 0 while open
        // and -1 after close.
        assertEquals(-1, usb.set_mode(0, 1));

        Reader.insert(1, new Reader.CpuCard(false));
        SmartCardReader2 psam = new SmartCardReader2(context, SmartCardReader2.SLOT_PSAM1);
        assertTrue(psam.open());
        assertEquals(SmartCardReader2.PROTOCOL_T0, psam.getProtocol());
        assertArrayEquals(new byte[]{(byte) 0x90, 0x00}, psam.transmit(SELECT));
        assertEquals(0, psam.set_pps(1, 0));
        psam.close();
        // After close, transmit returns null.
        assertNull(psam.transmit(SELECT));
        assertEquals(-1, psam.set_pps(1, 0));
        usb.close();
        assertNull(usb.transmit(SELECT));
    }

    @Test
    public void atrProtocolFollowsTd1AndTheInterfaceBytesBeforeIt() {
        SmartCardReader2 reader = new SmartCardReader2(context);
        // With reader_type 0, getProtocol reads mATR: T0 0xD0 announces TA1, TC1 and TD1, so 0x11
        // and 0x22 are skipped and TD1 0x01 gives 1. T0 0xF0 adds TB1, so TD1 is 0x0E, whose 14
        // gives PROTOCOL_NA. 0x60 has no TD1, so the result is 0, and a null ATR gives 2.
        reader.reader_type = 0;
        reader.mATR = new byte[]{0x3B, (byte) 0xD0, 0x11, 0x22, 0x01};
        assertEquals(1, reader.getProtocol());
        reader.mATR = new byte[]{0x3B, (byte) 0xF0, 0x11, 0x22, 0x33, 0x0E};
        assertEquals(SmartCardReader2.PROTOCOL_NA, reader.getProtocol());
        reader.mATR = new byte[]{0x3B, 0x60, 0x11, 0x22};
        assertEquals(0, reader.getProtocol());
        reader.mATR = null;
        assertEquals(2, reader.getProtocol());
    }

    @Test
    public void t20RemapsSlotsAboveFourAndTps580kSwitches() {
        ShadowBuild.setModel("T20");
        Reader.insert(6, new Reader.CpuCard(false));
        SmartCardReader2 t20 = new SmartCardReader2(context, 6);
        // On T20, slot 6 becomes internal slot 2.
        assertEquals(2, t20.mSlot);
        assertTrue(t20.open());
        assertArrayEquals(new byte[]{(byte) 0x90, 0x00}, t20.transmit(SELECT));
        assertEquals(0, t20.getProtocol());

        // On TPS580K, slot 2 holding a T1 card reports protocol 1.
        ShadowBuild.setModel("TPS580K");
        Reader.insert(2, new Reader.CpuCard(true));
        SmartCardReader2 tps580k = new SmartCardReader2(context, 2);
        assertTrue(tps580k.open());
        assertEquals(1, tps580k.getProtocol());
    }

    @Test
    public void tps900GoesThroughTheBuiltInReader() {
        ShadowBuild.setModel("TPS900");
        // On TPS900, a reader opened with no card reports protocol 0.
        assertEquals(0, new SmartCardReader2(context).getProtocol());
        Reader4442.Card chip = new Reader4442.Card(PSC);
        // protect(3) keeps bytes 0 to 2: readProtectionMemory returns null on this model, the
        // write at 2 fails and byte 2 still reads 0xFF.
        chip.protect(3);
        Reader.insert(0, chip);
        SLE4442Reader2 card = new SLE4442Reader2(context);
        assertTrue(card.open());
        assertNull(card.readProtectionMemory());
        assertTrue(card.pscVerify(PSC));
        assertTrue(card.updateMainMemory(64, new byte[]{1, 2, 3}));
        assertArrayEquals(new byte[]{1, 2, 3}, card.readMainMemory(64, 3));
        assertFalse(card.updateMainMemory(2, new byte[]{1, 2}));
        byte[] all = card.readMainMemory(0, 256);
        assertEquals(256, all.length);
        assertEquals((byte) 0xFF, all[2]);
        assertEquals(3, all[66]);

        Reader.insert(3, new Reader.EepromCard(256));
        SmartCardReader2 smart = new SmartCardReader2(context);
        // The 256-byte EEPROM card in slot 3 takes two bytes at address 10; after the model is
        // switched to TPS537, the same read returns -1, so the model is checked on each call.
        assertEquals(0, smart.AT24CXX_write(3, 10, new byte[]{7, 8}, 2));
        byte[] out = new byte[2];
        assertEquals(0, smart.AT24CXX_read(3, 10, 2, out, new int[1]));
        assertArrayEquals(new byte[]{7, 8}, out);
        ShadowBuild.setModel("TPS537");
        assertEquals(-1, smart.AT24CXX_read(3, 10, 2, out, new int[1]));
    }

    @Test
    public void sle4442VerifyWriteReadAndUserCode() {
        Reader.insert(0, new Reader4442.Card(PSC));
        SLE4442Reader2 card = new SLE4442Reader2();
        assertTrue(card.open());
        // Writes are refused until the PSC is verified.
        assertFalse(card.updateMainMemory(40, new byte[]{5}));
        assertTrue(card.pscVerify(PSC));
        // Bytes 21 to 26 form the user code, so getUserCode returns exactly these six bytes.
        assertTrue(card.updateMainMemory(21, new byte[]{1, 2, 3, 4, 5, 6}));
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6}, card.getUserCode());
        assertEquals(256, card.readMainMemory(0, 256).length);
        assertTrue(card.pscModify(new byte[]{1, 2, 3}));
    }

    @Test
    public void sle4442ErrorCounterAndProtection() {
        Reader4442.Card chip = new Reader4442.Card(PSC);
        // protect(5) blocks the write at address 4, while address 6 is accepted.
        chip.protect(5);
        Reader.insert(0, chip);
        SLE4442Reader2 card = new SLE4442Reader2();
        card.open();
        assertFalse(card.pscVerify(new byte[]{1, 2, 3}));
        assertTrue(card.pscVerify(PSC));
        assertFalse(card.updateMainMemory(4, new byte[]{9, 9}));
        assertTrue(card.updateMainMemory(6, new byte[]{9, 9}));
        card.close();
        card.open();
        // After a reopen, three wrong PSCs in a row leave even the correct PSC refused.
        for (int i = 0; i < 3; i++) assertFalse(card.pscVerify(new byte[]{1, 2, 3}));
        assertFalse(card.pscVerify(PSC));
    }

    @Test
    public void sle4428VerifyWriteReadPagingAndRanges() {
        Reader4428.Card chip = new Reader4428.Card(new byte[]{0x12, 0x34});
        // Writing 300 bytes at 100 (addresses 100 to 399) is accepted, but 2 bytes at 899 reach
        // the area protect(900) marks and are refused.
        chip.protect(900);
        Reader.insert(0, chip);
        SLE4428Reader2 card = new SLE4428Reader2();
        assertTrue(card.open());
        assertFalse(card.pscVerify(new byte[]{0, 0}));
        assertTrue(card.pscVerify(new byte[]{0x12, 0x34}));
        byte[] data = new byte[300];
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        assertTrue(card.updateMainMemory(100, data));
        assertArrayEquals(data, card.readMainMemory(100, 300));
        assertArrayEquals(Arrays.copyOfRange(data, 0, 6), card.readMainMemory(100, 6));
        assertFalse(card.updateMainMemory(899, new byte[]{1, 2}));
        // A 30-byte read starting at 1000 returns null.
        assertNull(card.readMainMemory(1000, 30));
        try {
            // Address 1021 is inside the PSC area, so this write must throw
            // InvalidParameterException.
            card.updateMainMemory(1021, new byte[]{1});
            throw new AssertionError("write over the PSC accepted");
        } catch (InvalidParameterException expected) { }
        assertTrue(card.pscModify(new byte[]{0x56, 0x78}));
        assertEquals(6, card.getUserCode().length);
    }
}
