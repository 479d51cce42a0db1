/*
 * Drives a USB fingerprint sensor as a BiometricDevice. open starts the transport, hands its
 * connection service to IDFPRCap for a native handle, reads the fingerprint image size and
 * registers a sensor-check callback with one of two fingerprint services chosen by the firmware
 * flag. Capture, parameter access and matching all go through that handle, and a handle of 0 means
 * no device is open. deviceLock serializes open, close, destroy, capture, quality scoring and
 * matching. The expected order is open, use, close, then destroy to unregister callbacks and
 * release the transport.
 */
package com.quanetia.android.biometric.nidfpsensor;

import android.content.Context;

import com.quanetia.android.biometric.IDFPRCap;
import com.quanetia.android.biometric.core.device.BiometricDevice;
import com.quanetia.android.biometric.core.device.TransportType;
import com.quanetia.android.biometric.core.device.usb.ZKUSBHOSTAPIService;
import com.quanetia.android.biometric.core.exception.BiometricTransportException;
import com.quanetia.android.biometric.core.utils.LogHelper;
import com.quanetia.android.biometric.nidfpsensor.exception.NIDFPException;
import com.quanetia.zkfinger.FingerprintService;
import com.quanetia.zkfinger.IDFprService;

import java.util.Map;

public class NIDFPSensor extends BiometricDevice implements NIDFPInterface {
	
	static final String NIDFPSensorVersion = "2.0.2\t20171207";
	
	/**
	 * Guards the handle, the callbacks and the firmware choice across threads calling the
	 * synchronized methods.
	 */
	protected Object deviceLock = new Object();
	
	/**
	 * Read from the device at each open and zero before that; ImageMatch uses width times height
	 * as the minimum image length.
	 */
	private int fpImgWidth = 0;
	private int fpImgHeight = 0;
	private int veinImgWidth = 0;
	private int veinImgHeight = 0;

	//控制设置参数的类型
	public static final int PARAM_CODE_IMG_WIDTH = 1;
	public static final int PARAM_CODE_IMG_HEIGHT = 2;
	public static final int PARAM_CODE_CAPTURE_MODE = 5;
	public static final int PARAM_CODE_DETECT_FLAG = 10001; //获取检测位，支持NIR的PT摄像机未使用
	public static final int PARAM_CODE_DETECT_STATUS = 10002; //手指检测状态，支持NIR的PT摄像机未使用

	/**
	 * Native device handle; 0 means closed, and the parameter accessors, capture and match turn
	 * into no-ops or errors while it is 0.
	 */
	private long mHandle = 0;
	/**
	 * Reset to 0 at each open and read back through getExceptStatus.
	 */
	private int mExceptStatus = 0;
	private ZKUSBHOSTAPIService mZKUSBHostAPIService = null;

	private boolean isEncryptFirmware = false;

	private ZKFPCallBack zkfpCallBack = null;
	private ZKFPCallBack2 zkfpCallBack2 = null;

	public NIDFPSensor(Context applicationContext, TransportType transportType, Map<String, Object> deviceParamMap)
	{
		super(applicationContext, transportType, deviceParamMap);
	}

	/**
	 * Only takes effect while no device is open, so the service chosen at open stays in use until
	 * close.
	 */
	public void setEncryptFirmware(boolean encrypt){
		if(0 ==  mHandle){
			isEncryptFirmware = encrypt;
		}
	}

	@Override
	public void open(int deviceIndex) throws NIDFPException {
		synchronized(deviceLock) {
			try {
				mExceptStatus = 0;
				super.transportDevice.init();
				super.transportDevice.open(deviceIndex);
				mZKUSBHostAPIService = (ZKUSBHOSTAPIService) super.transportDevice.getConnectionService();
				mHandle = IDFPRCap.openDevice(mZKUSBHostAPIService);
				// A zero handle means the native open failed; the transport is closed again before
				// throwing so the USB connection is not left held.
				if(0 ==  mHandle)
				{
					super.transportDevice.close(deviceIndex);
					throw NIDFPException.openNIDFPSensorFailed(0);
				}

				// Must run after mHandle is set, since getParameter returns 0 while closed; the
				// index 0 is not used by getParameter.
				fpImgWidth = this.getParameter(0, PARAM_CODE_IMG_WIDTH);
				fpImgHeight = this.getParameter(0, PARAM_CODE_IMG_HEIGHT);

				System.out.println("fingerprint width=" + fpImgWidth
						+ ",height=" + fpImgHeight
						+ "\r\nvein width=" + veinImgWidth
						+ ",height=" + veinImgHeight);

				if(isEncryptFirmware)
				{
					// Registered at most once per instance; each open gives the callback the new
					// handle.
					if(null == zkfpCallBack2)
						IDFprService.SetCallBack(zkfpCallBack2 = new ZKFPCallBack2(mHandle));
					zkfpCallBack2.mHandle = mHandle;
				}
				else
				{
					if(null == zkfpCallBack)
						FingerprintService.SetCallBack(zkfpCallBack = new ZKFPCallBack(mHandle));
					zkfpCallBack.mHandle = mHandle;
				}
			} catch (BiometricTransportException e) {
				LogHelper.e("Open fingerprint sensor " +
						deviceIndex +
						" failed!Reason: " +
						e.getMessage() +
						"Internal error code: "+
						e.getErrorCode());
				throw NIDFPException.openNIDFPSensorFailed(e.getInternalErrorCode());
			}
		}
	}
	/**
	 * 将int转换为小端字节序的4字节数组
	 */
	public static byte[] intToByteArray(int byteValue){
		byte[] byteArray = new byte[4];
		// Least significant byte first, e.g. 0x12345678 gives {0x78, 0x56, 0x34, 0x12}; the byte
		// cast keeps only the low 8 bits, so negative values also come out right.
		byteArray[0] = (byte) (byteValue & 0xFF);
		byteArray[1] = (byte) ((byteValue & 0xFF00) >> 8);
		byteArray[2] = (byte) ((byteValue & 0xFF0000) >> 16);
		byteArray[3] = (byte) ((byteValue & 0xFF000000) >> 24);
		return byteArray;
	}

	/**
	 * 将小端字节序的4字节数组转换为int
	 */
	public static int byteArrayToInt(byte[] b) {
		// Each byte is sign-extended when promoted to int, so the masks after shifting drop the
		// extra high bits; {0x78, 0x56, 0x34, 0x12} gives 0x12345678. The array needs at least 4
		// elements.
		return b[0] & 0xFF | (b[1] << 8) & 0xFF00 | (b[2] << 16) & 0xFF0000 | (b[3] << 24) & 0xFF000000;

	}


	public void setParameter(int deviceIndex, int nParamCode, int paramValue){
		if(0 == mHandle) return;
		byte[] byteParamValue = intToByteArray(paramValue);
		// The value goes to the device as 4 little-endian bytes; deviceIndex is not used.
		IDFPRCap.setParameter(mHandle, nParamCode, byteParamValue, 4);
	}

	public int getParameter(int deviceIndex, int nParamCode){
		// While closed this returns 0, which looks the same as a parameter whose value is 0.
		if(0 == mHandle) return 0;
		byte[] byteParamValue = new byte[4];
		int[] intParamLen = new int[1];
		intParamLen[0] = 4;
		IDFPRCap.getParameter(mHandle, nParamCode,byteParamValue,intParamLen);
		return byteArrayToInt(byteParamValue);
	}

	@Override
	public void close(int deviceIndex) throws NIDFPException {
		synchronized(deviceLock) {
			try {
				if(0 !=  mHandle)
				{
					// The handle is closed and zeroed before the transport, so later calls become
					// no-ops and setEncryptFirmware can take effect again even if the transport
					// close throws.
					IDFPRCap.closeDevice(mHandle);
					mHandle = 0;
				}
				super.transportDevice.close(deviceIndex);
				super.transportDevice.free(deviceIndex);
			} catch (BiometricTransportException e) {
				LogHelper.e("Close fingerprint sensor " +
						deviceIndex +
						" failed!Reason: " +
						e.getMessage() +
						"Internal error code: "+
						e.getErrorCode());
				throw NIDFPException.closeNIDFPSensorFailed(e.getInternalErrorCode());
			}
		}
	}
	
	@Override
	public void destroy() {
		synchronized(deviceLock) {
			// Each callback that an open registered is reset, whichever firmware mode is set now.
			if(null != zkfpCallBack2)
			{
				IDFprService.ResetCallBack(zkfpCallBack2);
				zkfpCallBack2 = null;
			}
			if(null != zkfpCallBack)
			{
				FingerprintService.ResetCallBack(zkfpCallBack);
				zkfpCallBack = null;
			}
			super.transportDevice.destroy();
		}
	}
	
	public int getExceptStatus() {
        return mExceptStatus;
    }

	public  void GetFPRawData(int deviceIndex, byte[] bitmapImage) throws NIDFPException {

		synchronized(deviceLock)
		{
			if(0 ==  mHandle)
			{
				// Capturing without an open device is reported with the open-failure exception and
				// code 0.
				throw NIDFPException.openNIDFPSensorFailed(0);
			}

			// The image is written into the caller's buffer, whose length is passed as its
			// capacity; a result of 0 or less is a failure, and a positive result is not kept.
			int ret = IDFPRCap.capture(mHandle, bitmapImage, bitmapImage.length);
			if( ret <= 0){
				throw NIDFPException.CaptureFail(ret);
			}

		}
	}

	public int getQualityScore(byte[] bitmapImage,byte[] noisePercent)
	{
		int ret = 0;
		synchronized(deviceLock)
		{
			// Needs no open handle and uses whichever service the flag selects now.
			if(isEncryptFirmware)
				ret =  IDFprService.FP_GetQualityScore(bitmapImage, noisePercent);
			else
				ret =  FingerprintService.FP_GetQualityScore(bitmapImage, noisePercent);
		}
		return ret;
	}

	public float ImageMatch(int deviceIndex, byte[] bitmapImage , byte[] matchFeature)
	{
		float score = 0;

		synchronized(deviceLock)
		{
			if(0 ==  mHandle)
				return score;

			if(null == bitmapImage || null == matchFeature )
				return score;

			// With a width of 256 and a height of 360, the image must hold at least 92160 bytes
			// and the feature at least 512 bytes; shorter input returns 0, the same as a failed
			// match.
			if(bitmapImage.length < fpImgWidth*fpImgHeight || matchFeature.length < 512)
				return score;

			float[] fscore = new float[1];
			fscore[0] = 0;
			int ret = 0;
			if(isEncryptFirmware)
				ret = IDFprService.FP_ImageMatch(bitmapImage, matchFeature, fscore);
			else
				ret = FingerprintService.FP_ImageMatch(bitmapImage, matchFeature, fscore);
			// The score is read whatever ret is; ret is only logged.
			score = fscore[0];
			
			LogHelper.i("FP_ImageMatch ret="+ret+",score="+score);

		}

		return score;
	}

	public int getFpImgWidth() {
		return fpImgWidth;
	}

	public int getFpImgHeight() {
		return fpImgHeight;
	}

	public static String version(){
		return NIDFPSensorVersion;
	}



	/**
	 * Passes connectLost and the handle set by the latest open to IDFPRCap.checkSensor and logs
	 * both the code and the result.
	 */
	class ZKFPCallBack implements FingerprintService.CBInterface
	{
		long mHandle = 0;
		ZKFPCallBack(long handle)
		{
			mHandle = handle;
		}
		@Override
		public int CheckSensor(int connectLost) {
			int ret = IDFPRCap.checkSensor(mHandle, connectLost);
			LogHelper.i("CheckSensor code:"+connectLost+",ret:"+ret);
			return ret;
		}

	}

	/**
	 * Same check as ZKFPCallBack for the encrypted-firmware service, without logging.
	 */
	class ZKFPCallBack2 implements IDFprService.CBInterface
	{
		long mHandle = 0;
		ZKFPCallBack2(long handle)
		{
			mHandle = handle;
		}
		@Override
		public int CheckSensor(int connectLost) {
			return IDFPRCap.checkSensor(mHandle, connectLost);
		}

	}
}
