/*
 * Reads, writes and PIN-protects a memory card with a 256-byte main memory. Only TPS900 devices
 * delegate to mICCardReader; other devices use the inherited helpers when reader_type is 0, 1 or
 * 2, and otherwise a Reader4442 cast from the inherited reader. On the last two routes, pscVerify
 * sets correct_psc_verification, which updateMainMemory and pscModify require before writing. On
 * the Reader4442 route, updateMainMemory consults readProtectionMemory before writing the first 32
 * bytes, and pscVerify spends and restores an error counter held in security memory.
 */
package com.zenridex.tps550.api.reader;

import amlib.ccid.Reader4442;

import android.content.Context;
import android.util.Log;

import com.zenridex.tps550.api.ZenridexException;
import com.zenridex.tps550.api.util.StringUtil;
import com.zenridex.tps550.api.util.SystemUtil;

import java.security.InvalidParameterException;
import java.util.Arrays;

public class SLE4442Reader2 extends CardReader2{
	private static final String TAG="SLE4442Reader2";
	
	public SLE4442Reader2(){
		cardType = 2;
		mSlot = 0;
	}
	
	/**
	 * Only this constructor creates mICCardReader, which the TPS900 branches use.
	 */
	public SLE4442Reader2(Context context){
		this.context = context;
		cardType = 2;
		mSlot = 0;
		mICCardReader = new ICCardReader(context);
	}

	@Override
	public boolean open() {
		int type = SystemUtil.getDeviceType();
		if(type == StringUtil.DeviceModelEnum.TPS900.ordinal()){
			try {
				mICCardReader.open(2, mSlot);
				return true;
			} catch (ZenridexException e) {
				e.printStackTrace();
				return false;
			}
			
		}
		return super.open();
	}

	public byte[] readMainMemory(int addr, int num) {
		int type = SystemUtil.getDeviceType();
		// On TPS900 no range check is applied; addr and num go straight to mICCardReader.
		if(type == StringUtil.DeviceModelEnum.TPS900.ordinal()){
			byte[] readBuffer = new byte[num];
			int readBufferLength[] = new int[num];
			int readmMinMemoryResult = mICCardReader.readmMinMemory(mSlot, addr, num, readBuffer, readBufferLength);
			if(readmMinMemoryResult == 0){
				return readBuffer;
			}else{
				return null;
			}
		}else{
			// For example, addr 200 with num 100 ends at 300 and returns null.
			if(addr < 0 || addr > 255 || num < 0 || num > 256 || addr + num > 256){
				Log.e(TAG, "readMainMemory invalid parameter");
				return null;
			}
			
			if(reader_type == 2 || reader_type == 1 || reader_type == 0){
				return read_main_mem(cardType, addr, num);
			}else{
				Reader4442 reader4442 = (Reader4442)reader;
				byte[] readData = new byte[num];
				int[] returnLen = new int[1];
				int result = 0;
				
				// Because addr + num may not exceed 256, num 256 forces addr 0, so the second read
				// at address 255 fetches exactly the last byte.
				if(num == 256){
					// the length fits in one byte, so read 255 bytes and then the last one
					result = reader4442.SLE4442Cmd_ReadMainMemory((byte)addr, (byte)255, readData, returnLen);
					if(result == 0){
						if(returnLen[0] == 255){
							byte temp[] = new byte[1];
							result = reader4442.SLE4442Cmd_ReadMainMemory((byte)255, (byte)1, temp, returnLen);
							if(result == 0){
								readData[255] = temp[0];
							}else{
								Log.e(TAG, "read main memory failed: " + result);
								return null;
							}
						}else{
							// A short first read returns only the bytes received.
							return Arrays.copyOf(readData, returnLen[0]);
						}
					}else{
						Log.e(TAG, "read main memory failed: " + result);
						return null;
					}
				}else{
					// The byte casts keep the low eight bits, so addresses 128 to 255 become
					// negative Java bytes with the same bit pattern.
					result = reader4442.SLE4442Cmd_ReadMainMemory((byte)addr, (byte)num, readData, returnLen);
					if(result != 0){
						Log.e(TAG, "read main memory failed: " + result);
						return null;
					}else{
						return Arrays.copyOf(readData, returnLen[0]);
					}
				}
				// Reached only when both reads of the 256-byte case succeed.
				return readData;
			}
		}
	}

	public boolean updateMainMemory(int addr, byte[] data) throws InvalidParameterException, NullPointerException {
		if(data == null){
			throw new NullPointerException();
		}
		
		int type = SystemUtil.getDeviceType();
		if(type == StringUtil.DeviceModelEnum.TPS900.ordinal()){
			int writeMainMemoryResult = mICCardReader.writeMainMemory(mSlot, addr, data, data.length);
			return writeMainMemoryResult == 0;
		}else{
			if(addr < 0 || addr > 255 || data.length < 0 || data.length > 256 || data.length + addr > 256){
				throw new InvalidParameterException();
			}
			
			if(!correct_psc_verification){
				return false;
			}
			
			if(reader_type == 2 || reader_type == 1 || reader_type == 0){
				if(update_main_mem(cardType, addr, data) != data.length){
					return false;
				}
			}else{
				Reader4442 reader4442 = (Reader4442)reader;
				// The protection check runs only for writes that start below address 32. If the
				// protection memory cannot be read as four bytes, no check is made.
				if(addr < 32){
					// one protection bit per byte of the first 32 bytes; 0 means protected
					byte[] pm = readProtectionMemory();
					if(pm != null && pm.length == 4){
						// Builds a 32-bit mask with pm[0] as bits 0 to 7. The masks strip sign
						// extension from negative bytes: pm[1] of 0xFE gives bits 8 to 15 of
						// 0xFE00, so byte 8 counts as protected.
						int pmInt = 0x000000FF & pm[0];
						pmInt |= (0x0000FF00 & (pm[1] << 8));
						pmInt |= (0x00FF0000 & (pm[2] << 16));
						pmInt |= (0xFF000000 & (pm[3] << 24));
						// Checks only the bytes below 32; addr 30 with 5 bytes checks bytes 30 and
						// 31. The do-while checks at least one byte, even for empty data.
						int i = addr, update_num = (addr + data.length > 32) ? 32 - addr : data.length;
						do{
							if(((pmInt >> i) & 0x1) == 0){
								Log.e(TAG, "The 4442 protected data byte can not be changed");
								return false;
							}
							i++;
						}while(--update_num > 0);
					}
				}
				
				// Write results are ignored; the read-back below decides success.
				for(int i = 0, address = addr; i < data.length; i++, address++){
					reader4442.SLE4442Cmd_UpdateMainMemory((byte)address, data[i]);
				}
			}
			
			//verify
			byte[] data_r = readMainMemory(addr, data.length);
			if(data_r != null && Arrays.equals(data, data_r)){
				return true;
			}else{
				Log.e(TAG, "The read data is not consistent with the writen data");
				return false;
			}
		}	
	}

	/**
	 * On TPS900 a null PSC is passed on unchecked, and correct_psc_verification is left unchanged.
	 */
	public boolean pscVerify(byte[] psc) throws InvalidParameterException, NullPointerException {
		int type = SystemUtil.getDeviceType();
		if(type == StringUtil.DeviceModelEnum.TPS900.ordinal()){
			int verifyPscResult = mICCardReader.verifyPsc(mSlot, psc);
			return verifyPscResult == 0;
		}else{
			if(psc == null){
				throw new NullPointerException();
			}
			
			if(psc.length != 3){
				throw new InvalidParameterException();
			}
			
			if(reader_type == 2 || reader_type == 1 || reader_type == 0){
				if(psc_verify(cardType, psc) < 0){
					return false;
				}
				correct_psc_verification = true;
				return true;
			}
			
			Reader4442 reader4442 = (Reader4442)reader;
			byte[] readData = new byte[1];
			int[] returnLen = new int[1];
			int result = reader4442.SLE4442Cmd_ReadSecurityMemory((byte)1, readData, returnLen);
			if(result != 0){
				Log.e(TAG, "read 4442 error counter failed: " + result);
				return false;
			}else{
				Log.i(TAG, "4442 error counter: " + readData[0]);
				// The low three bits are read as the remaining attempts; if none is set, no
				// comparison is tried.
				if((readData[0] & 0x00000007) == 0){
					Log.e(TAG, "4442 error counter no free bits");
					return false;
				}
				
				// clear one set bit of the error counter before comparing
				byte error_counter = readData[0];
				// Clears only the lowest set bit; for example, 0x07 becomes 0x06, which is written
				// before any comparison.
				for(int i = 0; i < 3; i++){
					if(((error_counter >> i) & 0x00000001) == 1){
						error_counter &= ~(1 << i);
						result = reader4442.SLE4442Cmd_UpdateSecurityMemory((byte)0, error_counter);
						if(result != 0){
							Log.e(TAG, "4442 error counter write free bit failed: " + result);
							return false;
						}else{
							break;
						}
					}
				}
				
				// The comparison results are ignored. Writing 255 afterwards and re-reading the
				// counter decides the outcome: all three low bits set means the PSC was accepted.
				reader4442.SLE4442Cmd_CompareVerificationData((byte)1, psc[0]);
				reader4442.SLE4442Cmd_CompareVerificationData((byte)2, psc[1]);
				reader4442.SLE4442Cmd_CompareVerificationData((byte)3, psc[2]);
				reader4442.SLE4442Cmd_UpdateSecurityMemory((byte)0, (byte)255);
				
				readData[0] = 0;
				reader4442.SLE4442Cmd_ReadSecurityMemory((byte)1, readData, returnLen);
				if((readData[0] & 0x00000007) != 7){
					Log.e(TAG, "4442 psc verification failed");
					return false;
				}
			}
			
			correct_psc_verification = true;
			return true;
		}
	}
	
	/**
	 * On the Reader4442 route, writes the three bytes to security memory addresses 1 to 3, with no
	 * read-back. The first failing write returns false, and earlier bytes may already have
	 * changed.
	 */
	public boolean pscModify(byte[] pscNew) throws InvalidParameterException, NullPointerException {
		int type = SystemUtil.getDeviceType();
		if(type == StringUtil.DeviceModelEnum.TPS900.ordinal()){
			int updatePscResult = mICCardReader.updatePsc(mSlot, pscNew);
			return updatePscResult == 0;
		}else{
			if(pscNew == null){
				throw new NullPointerException();
			}
			
			if(pscNew.length != 3){
				throw new InvalidParameterException();
			}
			
			if(!correct_psc_verification){
				return false;
			}
			
			if(reader_type == 2 || reader_type == 1 || reader_type == 0){
				return psc_modify(cardType, pscNew) == 0;
			}else{
				Reader4442 reader4442 = (Reader4442)reader;
				int result = 0;
				for(int i = 0; i < 3; i++){
					result = reader4442.SLE4442Cmd_UpdateSecurityMemory((byte)(i + 1), pscNew[i]);
					if(result != 0){
						Log.e(TAG, "4442 update psc failed: " + result);
						return false;
					}
				}
			}
			return true;
		}
	}
	
	/**
	 * Returns null on the reader_type 0, 1 and 2 routes. Otherwise it returns the four requested
	 * bytes, trimmed to the length actually read.
	 */
	public byte[] readProtectionMemory() {
		if(reader_type == 2 || reader_type == 1 || reader_type == 0){
			return null;
		}else{
			Reader4442 reader4442 = (Reader4442)reader;
			byte[] readData = new byte[4];
			int[] returnLen = new int[1];
			int result = 0;
			
			result = reader4442.SLE4442Cmd_ReadProtectionMemory((byte)4, readData, returnLen);
			if(result == 0){
				return Arrays.copyOf(readData, returnLen[0]);
			}else{
				Log.e(TAG, "4442 read protection memory failed: " + result);
				return null;
			}
		}
	}
	
	/**
	 * Unlike the 4428 version, there is no device check. It returns bytes 21 to 26, or null when
	 * fewer than six come back.
	 */
	public byte[] getUserCode() {
		byte[] userCode = readMainMemory(21, 6);
		if(userCode != null && userCode.length == 6){
			return userCode;
		}else{
			return null;
		}
	}
}
