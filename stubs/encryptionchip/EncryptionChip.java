/*
 * Stand-in for the terminal's encryption chip. Debian's socat makes a pseudo-terminal pair: one end is
 * the port State talks to (dev/ttyS3), this program serves the other. It answers the frames State sends:
 * chip state and mode, reset, the access key store and the control-word read, SM4 ECB with the stored
 * key, SM2 init, key pair, encrypt, decrypt, sign and verify (BouncyCastle), and the boot loader's
 * firmware download. Start it alone with: java -cp target/classes:<bcprov jar> encryptionchip.EncryptionChip
 */
package encryptionchip;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.PlainDSAEncoding;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.util.BigIntegers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Arrays;

import ptypair.PtyPair;

public class EncryptionChip {
    public static final String PORT = "dev/ttyS3";
    private static final ECDomainParameters SM2;

    static {
        X9ECParameters x9 = GMNamedCurves.getByName("sm2p256v1");
        SM2 = new ECDomainParameters(x9.getCurve(), x9.getG(), x9.getN(), x9.getH());
    }

    private final SecureRandom random = new SecureRandom();
    private final Process socat;
    private byte[] accessKey = new byte[16];
    private boolean bootLoader;
    private boolean upgradeFlag;
    private int dfuBlocks = -1;
    private int blocksReceived;
    private int firmwareDownloads;

    private EncryptionChip(Process socat) {
        this.socat = socat;
    }

    /** Makes the pseudo-terminal pair with its one end at the port, and serves the other end. */
    public static EncryptionChip start(String port) throws Exception {
        EncryptionChip chip = new EncryptionChip(PtyPair.start(port, ".chip"));
        File chipEnd = new File(port + ".chip");
        FileInputStream in = new FileInputStream(chipEnd);
        FileOutputStream out = new FileOutputStream(chipEnd);
        Thread serve = new Thread(() -> chip.serve(in, out), "encryption-chip");
        serve.setDaemon(true);
        serve.start();
        return chip;
    }

    public void stop() {
        socat.destroy();
        socat.onExit().join(); // socat unlinks the port as it exits; a later pair must not lose its links
    }

    /** How many whole firmware images the boot loader has taken. */
    public int firmwareDownloads() {
        return firmwareDownloads;
    }

    private void serve(FileInputStream in, FileOutputStream out) {
        ByteArrayOutputStream pending = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        try {
            while (socat.isAlive()) {
                int n = in.available() > 0 ? in.read(buf) : 0;
                if (n <= 0) {
                    Thread.sleep(2);
                    continue;
                }
                pending.write(buf, 0, n);
                byte[] p = pending.toByteArray();
                if (p.length >= 8) {
                    int total = 16 + le(p, 4);
                    if (p.length >= total) {
                        out.write(answer(Arrays.copyOf(p, total)));
                        out.flush();
                        pending.reset();
                        pending.write(p, total, p.length - total);
                    }
                }
            }
        } catch (Exception e) {
            // the port pair is gone
        }
    }

    private static int le(byte[] b, int at) {
        return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8 | (b[at + 2] & 0xFF) << 16 | (b[at + 3] & 0xFF) << 24;
    }

    private static byte[] le(int v) {
        return new byte[]{(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)};
    }

    private static byte[] field(byte[] value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(le(value.length), 0, 4);
        out.write(value, 0, value.length);
        return out.toByteArray();
    }

    /** The class bytes of the frame being answered. */
    private byte[] answerClass;

    /** tag, length, the request's class bytes with byte 12 the status, 4 state bytes, data. */
    private byte[] frame(int status, int state, byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{0x0B, (byte) 0xB0, (byte) 0x96, 0x69}, 0, 4);
        out.write(le(4 + data.length), 0, 4);
        answerClass[4] = (byte) status;
        out.write(answerClass, 0, 8);
        out.write(le(state), 0, 4);
        out.write(data, 0, data.length);
        return out.toByteArray();
    }

    private byte[] answer(byte[] f) throws Exception {
        int cls0 = f[8] & 0xFF, cls2 = f[10] & 0xFF, cmd = f[16] & 0xFF;
        byte[] data = Arrays.copyOfRange(f, 17, f.length);
        answerClass = Arrays.copyOfRange(f, 8, 16);
        if (cls0 == 0x00) {
            if (cls2 == 0x00 && cmd == 0x01) reset();
            if (cls2 == 0x09 && cmd == 0x01) return frame(0, 0, le(3));
            if (cls2 == 0x08 && cmd == 0x04) {
                accessKey = Arrays.copyOfRange(data, 8, 24);
                return frame(0, 0x10, new byte[0]);
            }
            if (cls2 == 0x08 && cmd == 0x03) return frame(0, 0, field(accessKey));
            if (cls2 == 0x08 && (cmd == 0x29 || cmd == 0x2A)) {
                byte[] key = Arrays.copyOfRange(data, 1, 17);
                int len = le(data, 33);
                return frame(0, 0, field(sm4(cmd == 0x29, key, Arrays.copyOfRange(data, 37, 37 + len))));
            }
            return frame(0, 0, new byte[0]);
        }
        try {
            if (cls2 == 0x00) return frame(0, 0, system(cmd));
            if (cls2 == 0x01) return dfu(cmd, data) ? frame(0, 0, new byte[0]) : frame(1, 0, new byte[0]);
            if (cls2 == 0x08) return sm2(cmd, data);
        } catch (Exception e) { // a bad key or cipher text, as BouncyCastle's checked exceptions tell
            return frame(1, 0, new byte[0]);
        }
        return frame(1, 0, new byte[0]);
    }

    private void reset() {
        bootLoader = upgradeFlag;
        upgradeFlag = false;
        dfuBlocks = -1;
    }

    private byte[] system(int cmd) {
        if (cmd == 0x01) reset();
        if (cmd == 0x02) upgradeFlag = true;
        return cmd == 0x04 ? le(bootLoader ? 0 : 1) : new byte[0];
    }

    /** The boot loader's download: start with the DFU head, then the blocks it names, then end. */
    private boolean dfu(int cmd, byte[] data) {
        if (!bootLoader) return false;
        if (cmd == 0x22) {
            if (data.length != 20 || data[0] != 'H' || data[1] != 'u' || data[2] != 'f' || data[3] != 'D') return false;
            dfuBlocks = le(data, 4);
            blocksReceived = 0;
            return true;
        }
        if (cmd == 0x23) {
            if (dfuBlocks < 0 || data.length != 1040 || blocksReceived >= dfuBlocks) return false;
            // Each 1040-byte block is only counted here and its bytes are dropped, so a finished
            // download changes nothing but the count that the end command checks and
            // firmwareDownloads reports; a real chip's boot loader would write the blocks as its
            // new firmware.
            blocksReceived++;
            return true;
        }
        if (cmd == 0x24 && dfuBlocks >= 0 && blocksReceived == dfuBlocks) {
            firmwareDownloads++;
            dfuBlocks = -1;
            return true;
        }
        return false;
    }

    private static byte[] sm4(boolean encrypt, byte[] key, byte[] data) {
        SM4Engine engine = new SM4Engine();
        engine.init(encrypt, new KeyParameter(key));
        byte[] out = new byte[data.length];
        for (int i = 0; i + 16 <= data.length; i += 16) engine.processBlock(data, i, out, i);
        return out;
    }

    private byte[] sm2(int cmd, byte[] d) throws Exception {
        switch (cmd) {
            case 0x20:
                return frame(0, 0, new byte[0]);
            case 0x21: {
                ECKeyPairGenerator generator = new ECKeyPairGenerator();
                generator.init(new ECKeyGenerationParameters(SM2, random));
                AsymmetricCipherKeyPair pair = generator.generateKeyPair();
                ECPublicKeyParameters pub = (ECPublicKeyParameters) pair.getPublic();
                byte[] xy = Arrays.copyOfRange(pub.getQ().getEncoded(false), 1, 65);
                byte[] pri = BigIntegers.asUnsignedByteArray(32, ((ECPrivateKeyParameters) pair.getPrivate()).getD());
                return frame(0, 0, concat(field(xy), field(pri)));
            }
            case 0x22: {
                SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
                engine.init(true, new ParametersWithRandom(publicKey(d, 0), random));
                int len = le(d, 64);
                return frame(0, 0, field(engine.processBlock(d, 68, len)));
            }
            case 0x23: {
                SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
                engine.init(false, privateKey(d));
                int len = le(d, 32);
                return frame(0, 0, field(engine.processBlock(d, 36, len)));
            }
            case 0x24: {
                SM2Signer signer = new SM2Signer(PlainDSAEncoding.INSTANCE);
                signer.init(true, new ParametersWithRandom(privateKey(d), random));
                signer.update(d, 36, le(d, 32));
                byte[] rs = signer.generateSignature();
                return frame(0, 0, concat(field(Arrays.copyOf(rs, 32)), field(Arrays.copyOfRange(rs, 32, 64))));
            }
            case 0x25: {
                SM2Signer signer = new SM2Signer(PlainDSAEncoding.INSTANCE);
                signer.init(false, publicKey(d, 0));
                signer.update(d, 132, le(d, 128));
                return frame(0, signer.verifySignature(Arrays.copyOfRange(d, 64, 128)) ? 0 : 1, new byte[0]);
            }
            default:
                return frame(1, 0, new byte[0]);
        }
    }

    private static ECPublicKeyParameters publicKey(byte[] d, int at) {
        byte[] point = new byte[65];
        point[0] = 0x04;
        System.arraycopy(d, at, point, 1, 64);
        return new ECPublicKeyParameters(SM2.getCurve().decodePoint(point), SM2);
    }

    private static ECPrivateKeyParameters privateKey(byte[] d) {
        return new ECPrivateKeyParameters(new BigInteger(1, Arrays.copyOf(d, 32)), SM2);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? args[0] : PORT);
        System.out.println("encryption chip serving " + (args.length > 0 ? args[0] : PORT));
        Thread.currentThread().join();
    }
}
