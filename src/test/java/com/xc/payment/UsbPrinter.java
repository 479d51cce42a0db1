package com.xc.payment;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.PipedInputStream;

/**
 * Stand-in for the USB thermal printer: a USB device whose product name contains "printer", with one
 * interface holding a bulk OUT endpoint, given to Robolectric's UsbManager with permission. Every
 * connection the app opens to it is drained on a reader thread (the shadow's pipe holds 1024 bytes),
 * and all that the printer received is kept, in order. Use with @Config(shadows = UsbPrinter.Shadow.class).
 */
public class UsbPrinter {
    private static final ByteArrayOutputStream received = new ByteArrayOutputStream();

    /** Makes a USB device with one interface of the given endpoints (address, attributes). */
    public static UsbDevice device(String name, int vendorId, int productId, String productName, int... endpoints) {
        UsbEndpoint[] eps = new UsbEndpoint[endpoints.length / 2];
        for (int i = 0; i < eps.length; i++) eps[i] = new UsbEndpoint(endpoints[2 * i], endpoints[2 * i + 1], 512, 0);
        UsbInterface intf = new UsbInterface(0, 0, "intf", 7, 1, 2);
        intf.setEndpoints(eps);
        UsbConfiguration conf = new UsbConfiguration(1, "conf", 0, 50);
        conf.setInterfaces(new UsbInterface[]{intf});
        return new UsbDevice.Builder(name, vendorId, productId, 7, 1, 2, "maker", productName, "1.0",
                new UsbConfiguration[]{conf}, "0001", false, false, false, false, false).build(new android.hardware.usb.IUsbSerialReader.Default());
    }

    public static void attach(Context context) {
        synchronized (received) { received.reset(); }
        UsbManager mgr = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        shadowOf(mgr).addOrUpdateUsbDevice(device("/dev/bus/usb/001/002", 0x0483, 0x5743, "POS-80 Thermal Printer",
                0x01 | UsbConstants.USB_DIR_OUT, UsbConstants.USB_ENDPOINT_XFER_BULK), true);
    }

    public static byte[] received() {
        synchronized (received) { return received.toByteArray(); }
    }

    /** Runs the main looper until the debug log shows the text, then lets the readers drain. */
    public static void awaitLog(MainActivity activity, String text) throws InterruptedException {
        TextView log = activity.findViewById(R.id.tv_debug_log);
        for (int i = 0; i < 3000 && !log.getText().toString().contains(text); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        Thread.sleep(100);
    }

    @Implements(UsbManager.class)
    public static class Shadow extends ShadowUsbManager {
        @Implementation
        @Override
        protected UsbDeviceConnection openDevice(UsbDevice device) {
            UsbDeviceConnection conn = super.openDevice(device);
            Thread reader = new Thread(() -> drain(conn));
            reader.setDaemon(true);
            reader.start();
            return conn;
        }

        private static void drain(UsbDeviceConnection conn) {
            byte[] buf = new byte[1024];
            try {
                PipedInputStream in; // the shadow's pipe, made when the app claims the interface
                while ((in = ReflectionHelpers.getField(shadowOf(conn), "outgoingDataPipedInputStream")) == null) Thread.sleep(2);
                while (true) {
                    int n = in.available() > 0 ? in.read(buf) : 0;
                    if (n > 0) synchronized (received) { received.write(buf, 0, n); }
                    else Thread.sleep(2);
                    synchronized (in) { in.notifyAll(); } // wakes a writer waiting for room in the pipe
                }
            } catch (Exception ignored) { }
        }
    }
}
