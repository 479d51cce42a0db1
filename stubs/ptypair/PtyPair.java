/*
 * Shared by the serial device stand-ins (the encryption chip, the scanner): a pseudo-terminal pair made
 * by Debian's socat, one end linked at the port under the working folder, the other at the port's name
 * with the device's suffix, where the stand-in reads and writes.
 */
package ptypair;

import java.io.File;

public final class PtyPair {
    private PtyPair() {
    }

    /** Starts socat with the pair's ends linked at port and at port + suffix, once both links exist. */
    public static Process start(String port, String suffix) throws Exception {
        File link = new File(port);
        File deviceEnd = new File(port + suffix);
        link.getAbsoluteFile().getParentFile().mkdirs();
        link.delete();
        deviceEnd.delete();
        Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + deviceEnd.getAbsolutePath(),
                "pty,raw,echo=0,link=" + link.getAbsolutePath()).redirectErrorStream(true).start();
        for (int i = 0; i < 500 && !(link.exists() && deviceEnd.exists()); i++) Thread.sleep(10);
        return socat;
    }
}
