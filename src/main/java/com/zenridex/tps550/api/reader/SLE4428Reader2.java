/*
 * Reads, writes and PIN-protects a memory card's main memory, choosing one of three routes on
 * every call. On TPS900 or TPS320 devices, calls go to mICCardReader on mSlot. On other devices,
 * when reader_type is 0, 1 or 2, calls go to the inherited helpers with cardType. Otherwise the
 * inherited reader is cast to Reader4428. On the last two routes, pscVerify sets
 * correct_psc_verification, and updateMainMemory and pscModify refuse to write until it is set;
 * both then confirm a write by reading it back through readMainMemory.
 */
package com.zenridex.tps550.api.reader;

import amlib.ccid.Reader4428;

import android.content.Context;
import android.util.Log;

import com.zenridex.tps550.api.ZenridexException;
import com.zenridex.tps550.api.util.StringUtil;
import com.zenridex.tps550.api.util.SystemUtil;

import java.security.InvalidParameterException;
import java.util.Arrays;

public class SLE4428Reader2 extends CardReader2{
	private static final String TAG="SLE4428Reader2";
	public SLE4428Reader2(){
		cardType = 3;
		mSlot = 0;
	}
	
	/**
	 * Unlike the no-argument constructor, this one also creates mICCardReader, which every TPS900
	 * and TPS320 branch calls.
	 */
	public SLE4428Reader2(Context context){
		this.context = context;
		cardType = 3;
		mSlot = 0;
		mICCardReader = new ICCardReader(context);
	}
	@Override
	public boolean open() {
		int type = SystemUtil.getDeviceType();
		if(type == StringUtil.DeviceModelEnum.TPS320.ordinal()){
			try {
				Log.d("tagg", "open switch_mode >> mSlot["+mSlot+"]");
				// The card is powered and the base open runs only when switchMode returns 0. Any
				// other result falls through to return false.
				if(mICCardReader.switchMode(mSlot, 1)==0){
				    mICCardReader.power_on(mSlot);
					return super.open();
				}
			} catch (ZenridexException e) {
				Log.e("tagg", "SLE4428Reader open() >> Exception");
				return false;
			}
			return false;
		}
		else if(type == StringUtil.DeviceModelEnum.TPS900.ordinal()){
			try {
				// This route returns true without calling the base open.
				mICCardReader.open(1, mSlot);
				return true;
			} catch (ZenridexException e) {
				e.printStackTrace();
				return false;
			}
			
		}
		return super.open();
	}
	
	public byte[] readMainMemory(int addr, int num) throws InvalidParameterException {
		int type = SystemUtil.getDeviceType();
		if(type == StringUtil.DeviceModelEnum.TPS900.ordinal()||
				type == StringUtil.DeviceModelEnum.TPS320.ordinal()){
			byte[] readBuffer = new byte[num];
			// The returned length array is ignored, and the whole num-byte buffer is returned.
			int readBufferLength[] = new int[num];
			int readmMinMemoryResult = mICCardReader.readmMinMemory(mSlot, addr, num, readBuffer, readBufferLength);
			if(readmMinMemoryResult == 0){
				return readBuffer;
			}else{
				return null;
			}
		}else{
			// Keeps the range inside 1024 bytes. For example, addr 1000 with num 30 ends at 1030
			// and returns null instead of throwing.
			if(addr < 0 || addr > 1023 || num < 0 || num > 1024 || addr + num > 1024){
				Log.e(TAG, "readMainMemory invalid parameter");
				return null;
			}
			
			if(reader_type == 2 || reader_type == 1 || reader_type == 0){
				return read_main_mem(cardType, addr, num);
			}
			
			Reader4428 reader4428 = (Reader4428)reader;
			byte[] readData = new byte[num];
			int[] returnLen = new int[1];
			
			// read in pages of at most 123 bytes
			int result = 0;
			int page_size = 123;
			// For num 300: pagenum is 2, so 123 bytes are read at addr and at addr+123, and the
			// remainder read below takes 54 bytes at addr+246.
			int i=0,pagenum=num/page_size;
			int len = 0;
			int data_len = 0;
			byte[] temp_read_data = new byte[page_size];
			for(i=0;i<pagenum;i++){
				result = reader4428.SLE4428Cmd_Read8Bits(addr+len, page_size, temp_read_data, returnLen);
				// A short read aborts the whole call with null, so a partial result is never
				// returned.
				if(result != 0|| returnLen[0] != page_size){
					Log.e(TAG, "4428 read 8 bits failed: " + result);
					return null;
				}else{
					System.arraycopy(temp_read_data, 0, readData, data_len, page_size);
					data_len += page_size;
					len += page_size;
				}
			}
			
			if(num%page_size != 0){
				result = reader4428.SLE4428Cmd_Read8Bits(addr+len, num%page_size, temp_read_data, returnLen);
				if(result != 0|| returnLen[0] != num%page_size){
					Log.e(TAG, "4428 read 8 bits failed: " + result);
					return null;
				}else{
					System.arraycopy(temp_read_data, 0, readData, data_len, num%page_size);
					data_len += num%page_size;
					len += num%page_size;
				}
			}
			return readData;
		}
	}

	/**
	 * A null PSC throws before the device check. The TPS routes check no length and leave
	 * correct_psc_verification unchanged.
	 */
	public boolean pscVerify(byte[] psc) throws InvalidParameterException, NullPointerException {
		if(psc == null){
			throw new NullPointerException();
		}
		
		int type = SystemUtil.getDeviceType();
		if(type == StringUtil.DeviceModelEnum.TPS900.ordinal()||
				type == StringUtil.DeviceModelEnum.TPS320.ordinal()){
			int verifyPscResult = mICCardReader.verifyPsc(mSlot, psc);
			return verifyPscResult == 0;
		}else{
			
			if(psc.length != 2){
				throw new InvalidParameterException();
			}
			
			if(reader_type == 2 || reader_type == 1 || reader_type == 0){
				if(psc_verify(cardType, psc) < 0){
					return false;
				}
				correct_psc_verification = true;
				return true;
			}
			
			Reader4428 reader4428 = (Reader4428)reader;
			int[] pIntErrorReason = new int[1];
			// The error reason filled in here is not inspected; only the result code decides.
			int result = reader4428.SLE4428Cmd_VerifyPSCAndEraseErrorCounter(psc[0], psc[1], pIntErrorReason);
			if(result != 0){
				Log.e(TAG, "4428 verify psc and erase error counter failed: " + result);
				return false;
			}else{
				correct_psc_verification = true;
				return true;
			}
		}
	}

	public boolean updateMainMemory(int addr, byte[] data) throws InvalidParameterException, NullPointerException {
		if(data == null){
			throw new NullPointerException();
		}
		
		int type = SystemUtil.getDeviceType();
		if(type == StringUtil.DeviceModelEnum.TPS900.ordinal()||
				type == StringUtil.DeviceModelEnum.TPS320.ordinal()){
			int writeMainMemoryResult = mICCardReader.writeMainMemory(mSlot, addr, data, data.length);
			return writeMainMemoryResult == 0;
		}else{
			
			// The 1021 limit keeps writes out of the last three bytes, which include 1022 and 1023
			// where pscModify stores the PSC. addr 1020 with one byte passes; two bytes are
			// rejected.
			if(addr < 0 || addr > 1020 || data.length < 0 || data.length > 1021 || data.length + addr > 1021){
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
				Reader4428 reader4428 = (Reader4428)reader;
				byte[] readData = new byte[data.length];
				byte[] readPB = new byte[data.length];
				int[] returnLen = new int[1];
				// If this read fails, the protection check is skipped and the writes below still
				// go ahead.
				int result = reader4428.SLE4428Cmd_Read9Bits(addr, data.length, readData, readPB, returnLen);
				if(result == 0){
					for(int i = 0; i < returnLen[0]; i++){
						// A protection value of 0 for any byte in range refuses the whole write
						// before anything is written.
						if(readPB[i] == 0){
							Log.e(TAG, "The 4428 protected data byte can not be changed");
							return false;
						}
					}
				}
				
				// Results of the individual writes are ignored; the read-back below decides
				// success.
				for(int i = 0, address = addr; i < data.length; i++, address++){
					reader4428.SLE4428Cmd_WriteEraseWithoutPB(address, data[i]);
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
	
	public boolean pscModify(byte[] pscNew) throws InvalidParameterException, NullPointerException {
		if(pscNew == null){
			throw new NullPointerException();
		}
		
		int type = SystemUtil.getDeviceType();
		if(type == StringUtil.DeviceModelEnum.TPS900.ordinal()||
				type == StringUtil.DeviceModelEnum.TPS320.ordinal()){
			int updatePscResult = mICCardReader.updatePsc(mSlot, pscNew);
			return updatePscResult == 0;
		}else{
			
			if(pscNew.length != 2){
				throw new InvalidParameterException();
			}
			
			if(!correct_psc_verification){
				return false;
			}
			
			if(reader_type == 2 || reader_type == 1 || reader_type == 0){
				// This route returns the helper's result directly and skips the read-back.
				return psc_modify(cardType, pscNew) == 0;
			}else{
				// the PSC is stored in the last two bytes of main memory
				Reader4428 reader4428 = (Reader4428)reader;
				for(int i = 0, address = 1022; i < 2; i++, address++){
					reader4428.SLE4428Cmd_WriteEraseWithoutPB(address, pscNew[i]);
				}
			}
			
			//verify
			byte[] data_r = readMainMemory(1022, 2);
			if(data_r != null && Arrays.equals(pscNew, data_r)){
				return true;
			}else{
				Log.e(TAG, "The read data is not consistent with the writen data");
				return false;
			}
		}
	} 
	
	/**
	 * Returns null on TPS900 and TPS320. Elsewhere it returns the six bytes at addresses 21 to 26,
	 * or null if the read fails.
	 */
	public byte[] getUserCode() {
		int type = SystemUtil.getDeviceType();
		if(type == StringUtil.DeviceModelEnum.TPS900.ordinal()||
				type == StringUtil.DeviceModelEnum.TPS320.ordinal()){
			return null;
		}else{
			byte[] userCode = readMainMemory(21, 6);
			if(userCode != null && userCode.length == 6){
				return userCode;
			}else{
				return null;
			}
		}
	}
}
