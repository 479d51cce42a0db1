/*
 * Robolectric tests that drive NIDFPSensor over a shadowed USB manager. They cover opening,
 * capturing, quality scoring, matching and closing, refusal when the sensor is absent or not
 * permitted, input length checks and the firmware flag, and the int-to-bytes round trip.
 */
package com.quanetia.android.biometric.nidfpsensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbManager;

import com.quanetia.android.biometric.core.device.TransportType;
import com.quanetia.android.biometric.core.device.usb.USBTransportDevice;
import com.quanetia.android.biometric.nidfpsensor.exception.NIDFPException;
import com.quanetia.zkfinger.FingerprintService;
import com.xc.payment.UsbPrinter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NIDFPSensorTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Registers a device whose vendor and product ids are the ones put in the params, so
     * USBTransportDevice's filter matches it; permitted decides whether the shadow grants USB
     * permission.
     */
    private NIDFPSensor sensor(boolean attached, boolean permitted) {
        if (attached) {
            UsbManager usb = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            shadowOf(usb).addOrUpdateUsbDevice(UsbPrinter.device("/dev/bus/usb/001/005", 0x1B55, 0x0120, "Fingerprint Sensor", 0x81, 2), permitted);
        }
        Map<String, Object> params = new HashMap<>();
        params.put(USBTransportDevice.PARAM_VID, 0x1B55);
        params.put(USBTransportDevice.PARAM_PID, 0x0120);
        return new NIDFPSensor(context, TransportType.USB, params);
    }

    @Test
    public void openCaptureScoreMatchClose() throws Exception {
        NIDFPSensor sensor = sensor(true, true);
        sensor.open(0);
        assertEquals(256, sensor.getFpImgWidth());
        assertEquals(360, sensor.getFpImgHeight());
        byte[] image = new byte[256 * 360];
        sensor.GetFPRawData(0, image);
        byte[] noise = new byte[1];
        // A captured image must score above 50 with a noise byte below 20, while an all-zero image
        // scores 0.
        assertTrue(sensor.getQualityScore(image, noise) > 50);
        assertTrue(noise[0] < 20);
        assertEquals(0, sensor.getQualityScore(new byte[image.length], noise));
        byte[] feature = new byte[512];
        // The feature samples the image evenly: 92160 bytes over 512 gives a step of 180, so
        // feature[1] is image[180].
        for (int i = 0; i < feature.length; i++) feature[i] = image[i * image.length / feature.length];
        assertEquals(100f, sensor.ImageMatch(0, image, feature), 0.01f);
        byte[] other = new byte[image.length];
        sensor.GetFPRawData(0, other);
        // A second capture taken into other must match the first image's feature below 90.
        assertTrue(sensor.ImageMatch(0, other, feature) < 90f);
        sensor.close(0);
        // Reopening after close must work, and the callback held in FingerprintService's callBack
        // field must then answer 0 to CheckSensor.
        sensor.open(0);
        FingerprintService.CBInterface check = ReflectionHelpers.getStaticField(FingerprintService.class, "callBack");
        assertEquals(0, check.CheckSensor(0));
        sensor.close(0);
        sensor.destroy();
    }

    @Test
    public void openWithoutSensorOrPermissionHoldsNothing() {
        for (boolean attached : new boolean[]{false, true}) {
            // Both an absent sensor and one without permission must make open throw and leave
            // nothing to capture from.
            NIDFPSensor sensor = sensor(attached, false);
            try {
                sensor.open(0);
                fail("opened a sensor that is not there or not permitted");
            } catch (NIDFPException expected) { }
            try {
                sensor.GetFPRawData(0, new byte[256 * 360]);
                fail("captured with no sensor open");
            } catch (NIDFPException expected) { }
        }
    }

    @Test
    public void closedSensorAndShortInputsAndFirmwareSwitch() throws Exception {
        NIDFPSensor sensor = sensor(true, true);
        sensor.setEncryptFirmware(true);
        sensor.open(0);
        // The firmware flag set while open must hold: clearing it is ignored until after close.
        sensor.setEncryptFirmware(false);
        assertTrue((Boolean) ReflectionHelpers.getField(sensor, "isEncryptFirmware"));
        byte[] image = new byte[256 * 360];
        sensor.GetFPRawData(0, image);
        // ImageMatch answers 0 for a 100-byte image and for a 511-byte feature.
        assertEquals(0f, sensor.ImageMatch(0, new byte[100], new byte[512]), 0f);
        assertEquals(0f, sensor.ImageMatch(0, image, new byte[511]), 0f);
        sensor.close(0);
        sensor.setEncryptFirmware(false);
        assertFalse((Boolean) ReflectionHelpers.getField(sensor, "isEncryptFirmware"));
        try {
            sensor.GetFPRawData(0, image);
            fail("captured on a closed sensor");
        } catch (NIDFPException expected) { }
        // Matching on a closed sensor also answers 0 rather than throwing.
        assertEquals(0f, sensor.ImageMatch(0, image, new byte[512]), 0f);
    }

    @Test
    public void intBytesRoundTripNegativeValues() {
        // Negative values and one whose low byte has its top bit set check that no sign extension
        // leaks between bytes.
        for (int v : new int[]{-1, -5, Integer.MIN_VALUE, 0x7F00FF80}) {
            assertEquals(v, NIDFPSensor.byteArrayToInt(NIDFPSensor.intToByteArray(v)));
        }
    }
}
