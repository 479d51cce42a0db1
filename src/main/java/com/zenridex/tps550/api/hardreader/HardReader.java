/*
 * Drives a serial-attached hardware reader. open powers the module through native calls, opens the
 * serial port at 9600 baud and starts a background thread that polls the port every 200 ms,
 * appends any bytes to a shared 4096-byte buffer and posts message 1 to the handler. Callers then
 * drain that buffer with get. close reverses this: it stops the thread, closes the streams and the
 * port, then powers off and stops scanning.
 */
package com.zenridex.tps550.api.hardreader;

import android.os.Handler;
import android.util.Log;

import com.zenridex.tps550.api.DeviceAlreadyOpenException;
import com.zenridex.tps550.api.ZenridexException;
import com.zenridex.tps550.api.serial.Serial;
import com.zenridex.tps550.api.util.SystemUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * This class provides support for Hardware Reader
 *
 */
public class HardReader {
	private static final String Tag = "HardReader";
	private Serial mSerial;
	/**
	 * Kept in write mode between calls and shared with ReadThread; both sides lock on the buffer
	 * itself.
	 */
	private ByteBuffer rcvBuffer = ByteBuffer.allocate(4096);
	private ReadThread readThread;
	private final Handler handler;
	private InputStream inputStream;
	private OutputStream outputStream;

	/**
	 * HardReader constructor
	 * @param handler
	 */
	public HardReader(Handler handler) {
		this.handler = handler;
	}

	/**
	 * Open the hard reader device 
	 */
	public void open() throws SecurityException, IOException, ZenridexException {
		// Power must come up before the port is touched; on failure nothing else is set up.
		if (!powerOn()) {
			Log.d(Tag, "powerOn fail!");
			throw new ZenridexException();
		}

		// A repeated open while the port is held only repeats the power-on.
		if (mSerial == null) {
			try {
				mSerial = new Serial("dev/ttyHS1", 9600, 0);
			} catch (DeviceAlreadyOpenException e) {
				e.printStackTrace();
				throw new ZenridexException(e.getMessage());
			}
			
			if (mSerial != null) {
				if (readThread == null) {
					readThread = new ReadThread();
					readThread.start();
				}
				
				this.inputStream = mSerial.getInputStream();
				this.outputStream = mSerial.getOutputStream();
				Log.d(Tag, "Open serial port OK!");
			}
		}

	}

	/**
	 * Close the hard reader device 
	 */
	public void close() throws ZenridexException {
		// The interrupt ends the thread's loop at its next sleep or loop check.
		if (readThread != null) {
			readThread.interrupt();
			readThread = null;
		}

		if (inputStream != null) {
			try {
				inputStream.close();
			} catch (IOException e) {
				Log.d(Tag, "inputStream close failed!");
				e.printStackTrace();
			}
			inputStream = null;
		}

		if (outputStream != null) {
			try {
				outputStream.close();
			} catch (IOException e) {
				Log.d(Tag, "outputStream close failed!");
				e.printStackTrace();
			}
			outputStream = null;
		}

		if (mSerial != null) {
			mSerial.close();
			mSerial = null;
		}
		Log.d(Tag, "close serial port OK!");

		// Power-off and stop-scan run after the port is released, so an exception here leaves the
		// port closed.
		if (!powerOff()) {
			Log.d(Tag, "powerOff fail!");
			throw new ZenridexException();
		}

		if (!stopScan()) {
			Log.d(Tag, "stopScan fail!");
			throw new ZenridexException();
		} 
	}

	/**
	 * Get data(scan data) 
	 */
	public int get(byte[] buf) {
		int rcvlen = 0;
		synchronized (rcvBuffer) {
			// flip switches to read mode; compact then moves unread bytes to the front and returns
			// to write mode. With 10 bytes buffered and buf of length 4, this returns 4 and 6
			// bytes stay for the next call.
			rcvBuffer.flip();
			if (rcvBuffer.hasRemaining()) {
				if (rcvBuffer.remaining() < buf.length)
					rcvlen = rcvBuffer.remaining();
				else
					rcvlen = buf.length;

				rcvBuffer.get(buf, 0, rcvlen);
			}
			rcvBuffer.compact();
		}
		return rcvlen;
	}

	/**
	 * Power on the hard reader device
	 * @Return True if power on successful, false otherwise
	 */
	public static boolean powerOn() {
		// The "C20" model uses its own native power entry; in both cases a non-zero native result
		// means failure.
		if(SystemUtil.getInternalModel().equals("C20")) {
			if (hardreader_power_C20(1) != 0) {
				return false;
			} else {
				return true;
			}
		}
		else {
			if (hardreader_power(1) != 0) {
				return false;
			} else {
				return true;
			}
		}
	}

	/**
	 * Power off the hard reader device
	 * @Return True if power off successful, false otherwise
	 */
	public static boolean powerOff() {
		if(SystemUtil.getInternalModel().equals("C20")) {
			if (hardreader_power_C20(0) != 0) {
				return false;
			} else {
				return true;
			}
		}
		else {
			if (hardreader_power(0) != 0) {
				return false;
			} else {
				return true;
			}
		}
	}


	/**
	 * Enable scan the code 
	 * @Return True if start successful, false otherwise
	 */
	public boolean startScan() {
		if (hardreader_scan(1) != 0) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Disable scan the code 
	 * @Return True if stop successful, false otherwise
	 */
	public boolean stopScan() {
		if (hardreader_scan(0) != 0) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Open means only that a Serial was created, not that the thread is still running.
	 */
	public boolean isOpen() {
		if (mSerial != null) {
			return true;
		}
		
		return false;
	}

	private class ReadThread extends Thread {

		public synchronized void run() {
			int size;	
			byte[] buffer = new byte[1024];
			
			Log.d(Tag, "Read thread start!");
			
			super.run();
			try {

				while (!this.isInterrupted()) {

				    // Sleep throws when the thread is interrupted, which exits the loop through
				    // the catch below.
				    sleep(200);
					if (inputStream.available()>0)
					{
					    size = inputStream.read(buffer);
					    if (size > 0 ) {
							synchronized (rcvBuffer) {
								// A full buffer drops the excess: with 4000 bytes held and 200
								// read, only 96 are stored.
								if (rcvBuffer.hasRemaining()) {
									Log.d(Tag, "Read thread hasRemaining!");
									int len = 0;
									if (rcvBuffer.remaining()<size)
									{
										len = rcvBuffer.remaining();
									}
									else {
										len = size;
									}
									rcvBuffer.put(buffer, 0, len);
								}
							}
							// The handler is notified even when the buffer was full and nothing
							// was stored.
							handler.sendEmptyMessage(1);
						}
					}
				}
			} catch (Exception e) {
				Log.d(Tag, "Read thread end for IOException!");
				e.printStackTrace();
			}
			Log.d(Tag, "Read thread end!");
		}


	}

	private static native int hardreader_power(int enable);

	private static native int hardreader_scan(int enable);

	private static native int hardreader_power_C20(int enable);
	
	static {
		// Loaded when the class initialises; the native methods fail without it.
		System.loadLibrary("hardreader");
	}
}
