/*
 * Stand-in for the scanner module behind HardReader's serial port. Debian's socat makes a pseudo-terminal
 * pair: one end is the port HardReader opens (dev/ttyHS1), the scanner writes its codes into the other.
 * As on a real line, a code sent while no one holds the port open is lost. Start it alone with
 * java -cp target/classes scanner.Scanner, then type one code a line.
 */
package scanner;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import ptypair.PtyPair;

public class Scanner {
    public static final String PORT = "dev/ttyHS1";

    private final Process socat;
    private final Path portDevice;
    private final FileOutputStream out;

    private Scanner(Process socat, Path portDevice, FileOutputStream out) {
        this.socat = socat;
        this.portDevice = portDevice;
        this.out = out;
    }

    /** Makes the pseudo-terminal pair with its one end at the port; the scanner holds the other. */
    public static Scanner start(String port) throws Exception {
        Process socat = PtyPair.start(port, ".scanner");
        return new Scanner(socat, Paths.get(port).toRealPath(), new FileOutputStream(port + ".scanner"));
    }

    /** Sends a code down the line; it reaches the port only while someone holds the port open. */
    public void scan(byte[] code) throws IOException {
        if (portHeld()) {
            out.write(code);
            out.flush();
        }
    }

    /** Whether a process other than socat, which holds both ends, has the port's device open, as /proc shows. */
    private boolean portHeld() throws IOException {
        String socatPid = String.valueOf(socat.pid());
        try (Stream<Path> fds = Files.list(Paths.get("/proc")).map(p -> p.getFileName().toString())
                .filter(pid -> pid.matches("\\d+") && !pid.equals(socatPid)).map(pid -> Paths.get("/proc", pid, "fd"))) {
            return fds.anyMatch(dir -> {
                try (Stream<Path> files = Files.list(dir)) {
                    return files.anyMatch(fd -> {
                        try {
                            return Files.readSymbolicLink(fd).equals(portDevice);
                        } catch (IOException e) {
                            return false;
                        }
                    });
                } catch (IOException e) {
                    return false;
                }
            });
        }
    }

    public void stop() throws IOException {
        out.close();
        socat.destroy();
        socat.onExit().join(); // socat unlinks the port as it exits; a later pair must not lose its links
    }

    public static void main(String[] args) throws Exception {
        Scanner scanner = start(args.length > 0 ? args[0] : PORT);
        System.out.println("scanner serving " + (args.length > 0 ? args[0] : PORT) + "; type one code a line");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) scanner.scan(line.getBytes());
        scanner.stop();
    }
}
