/*
 * Exercises State against an EncryptionChip started on "dev/ttyS3" for each test. State is opened
 * after the chip starts and closed before it stops. Tests read chip mode and disassembly status,
 * round-trip SM4 ECB after setting an access key, and run SM2 key generation, encryption,
 * decryption, signing and verification with their error codes. They also check firmware download
 * through setAppMode, and the results when State is never opened or data is too long.
 */
package com.zenridex.encrypt_537.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import encryptionchip.EncryptionChip;

@RunWith(RobolectricTestRunner.class)
public class StateTest {
    private EncryptionChip chip;
    /**
     * JUnit makes a new test instance for each test, so each test opens its own State.
     */
    private final State state = new State();

    @Before
    public void startChip() throws Exception {
        // The chip is started first so that the port exists when State opens it.
        chip = EncryptionChip.start("dev/ttyS3");
        state.open();
    }

    @After
    public void stopChip() {
        state.close();
        chip.stop();
    }

    @Test
    public void chipModeAndDisassemblyStatus() {
        assertEquals(0, state.getChipMode());
        assertEquals(0, state.getDisassemblyStatus());
    }

    @Test
    public void accessKeyThenSm4EncryptAndDecryptBack() {
        // The key is 16 bytes and 0 means accepted; the 32-byte plaintext is two SM4 blocks and
        // the 160-byte one is ten.
        assertEquals(0, state.setAcessKey("0123456789abcdef".getBytes()));
        byte[] plain = "thirty-two bytes of plain text!!".getBytes();
        byte[] cipher = state.SM4ECBEncrypt(plain);
        assertFalse(Arrays.equals(plain, cipher));
        assertArrayEquals(plain, state.SM4ECBDecrypt(cipher));
        byte[] longer = new byte[160];
        Arrays.fill(longer, (byte) 7);
        assertArrayEquals(longer, state.SM4ECBDecrypt(state.SM4ECBEncrypt(longer)));
    }

    @Test
    public void sm2KeyPairEncryptDecryptSignVerify() {
        assertTrue(state.SM2_Init());
        byte[] pub = new byte[64];
        byte[] pri = new byte[32];
        assertTrue(state.SM2_GenerateKeyPair(pub, pri));
        byte[] plain = "pay 1200 to shop 7".getBytes();
        byte[] cipher = new byte[512];
        byte[] cipherLen = new byte[4];
        assertEquals(0, state.SM2_Encrypt(plain, plain.length, pub, cipher, cipherLen));
        // Only the first byte of cipherLen is read as the length, which holds while the ciphertext
        // is under 256 bytes.
        int n = cipherLen[0] & 0xFF;
        byte[] back = new byte[512];
        assertEquals(0, state.SM2_Decrypt(Arrays.copyOf(cipher, n), n, pri, back, new byte[4]));
        assertArrayEquals(plain, Arrays.copyOf(back, plain.length));
        byte[] otherKey = pri.clone();
        // Flipping the lowest bit of the last key byte must make decryption fail with -6, and the
        // chip mode must still read 0 afterwards.
        otherKey[31] ^= 1;
        assertEquals(-6, state.SM2_Decrypt(Arrays.copyOf(cipher, n), n, otherKey, back, new byte[4]));
        assertEquals(0, state.getChipMode());

        byte[] digest = new byte[32];
        Arrays.fill(digest, (byte) 7);
        byte[] r = new byte[32];
        byte[] s = new byte[32];
        assertEquals(0, state.SM2_Signature(digest, 32, pri, r, s));
        assertEquals(0, state.SM2_Verification(digest, 32, pub, r, s));
        digest[0] = 8;
        // Changing one byte of the digest makes verification fail with -7.
        assertEquals(-7, state.SM2_Verification(digest, 32, pub, r, s));
    }

    @Test
    public void setAppModeDownloadsAValidImageAndNoDamagedOne() throws Exception {
        // setAppMode reads the firmware image from this path.
        File bin = new File("/sdcard/CUni360SImage.bin");
        bin.getParentFile().mkdirs();
        byte[] image = image(3);
        try {
            Files.write(bin.toPath(), image);
            assertTrue(state.setAppMode());
            // A valid image gives exactly one download.
            assertEquals(1, chip.firmwareDownloads());
            // Byte 200 lies in the block data after the header, so its CRC no longer matches:
            // setAppMode still returns true, but the download count stays at 1.
            image[200] ^= 1;
            Files.write(bin.toPath(), image);
            assertTrue(state.setAppMode());
            assertEquals(1, chip.firmwareDownloads());
        } finally {
            bin.delete();
        }
    }

    @Test
    public void noAnswerAndOverlongData() {
        // This State is never opened: SM2_Init returns false, SM2_Encrypt returns -1 and
        // SM4ECBEncrypt returns null.
        State closed = new State();
        assertFalse(closed.SM2_Init());
        assertEquals(-1, closed.SM2_Encrypt(new byte[8], 8, new byte[64], new byte[200], new byte[4]));
        assertNull(closed.SM4ECBEncrypt(new byte[16]));
        // A 1025-byte plaintext and a 31-byte digest are both rejected with -8.
        assertEquals(-8, state.SM2_Encrypt(new byte[1025], 1025, new byte[64], new byte[2000], new byte[4]));
        assertEquals(-8, state.SM2_Signature(new byte[31], 31, new byte[32], new byte[32], new byte[32]));
    }

    /** A firmware image: 64-byte header with its CRCs, the DFU head "HufD" and the blocks. */
    private static byte[] image(int blocks) {
        // For 3 blocks the size is 3 * 1040 + 20 = 3140, so the image is 64 + 3140 = 3204 bytes.
        int size = blocks * 1040 + 20;
        byte[] img = new byte[64 + size];
        // Bytes 64 to 83 are the 20-byte DFU head: "HufD", the block count, and zeros.
        for (int i = 84; i < img.length; i++) img[i] = (byte) (i * 31);
        System.arraycopy("HufD".getBytes(), 0, img, 64, 4);
        System.arraycopy(EncryptUtil.intToByte(blocks), 0, img, 68, 4);
        System.arraycopy(EncryptUtil.intToByte(size), 0, img, 12, 4);
        // The body CRC goes into the header at offset 16 before the header CRC is computed, so the
        // header CRC covers it; bytes 4 to 7 are still zero when it is computed.
        System.arraycopy(EncryptUtil.intToByte((int) UpgradeUtil.calCRC(Arrays.copyOfRange(img, 64, img.length), size)), 0, img, 16, 4);
        System.arraycopy(EncryptUtil.intToByte((int) UpgradeUtil.calCRC(Arrays.copyOf(img, 64), 64)), 0, img, 4, 4);
        return img;
    }
}
