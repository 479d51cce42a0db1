package com.zenridex.tps550.api.reader;

import android.content.Context;
import android.util.Log;

import com.zenridex.tps550.api.ZenridexException;
import com.zenridex.tps550.api.psamcard.PsamCard;
import com.zenridex.tps550.api.util.PowerUtil;
import com.zenridex.tps550.api.util.StringUtil;
import com.zenridex.tps550.api.util.SystemUtil;

import java.util.Arrays;

/**
 * Smart card operation class.
 */
public class SmartCardReader2 extends CardReader2 {

    public static final int SLOT_ICC = 0;
    public static final int SLOT_PSAM1 = 1;
    public static final int SLOT_PSAM2 = 2;
    public static final int SLOT_PSAM3 = 3;
    public static final int SLOT_PSAM4 = 4;
    public static final int PROTOCOL_T0 = 0x0;
    public static final int PROTOCOL_T1 = 0x1;
    public static final int PROTOCOL_NA = 0x2;
    private static final String TAG = "SmartCardReader2";
    
    private void tps537CheckPsam(int slot) {
        boolean rst = open();
        if (rst) {
            Log.d("tagg", "tps537CheckPsam > open success slot["+slot+"]");
            rst = iccPowerOn();
            if (rst) {
                Log.d("tagg", "tps537CheckPsam > iccPowerOn success slot["+slot+"]");
            } else {
                // Called only when power-on fails after a successful open.
                escape4057();
                Log.d("tagg", "tps537CheckPsam > iccPowerOn fail, escape4057 slot["+slot+"]");
            }
        } else {
            Log.d("tagg", "tps537CheckPsam > open fail slot["+slot+"]");
        }
        // close() runs on every path, so the probe never leaves the reader open.
        close();
    }
 
    /**
     * Constructor of smart card operation class.
     */
    public SmartCardReader2() {
        // This constructor creates no ICCardReader, so set_mode and set_pps return -1 on an
        // instance built this way.
        cardType = 1;
        mSlot = SLOT_ICC;
    }

    /**
     * Constructor of smart card operation class for the IC card slot.
     */
    public SmartCardReader2(Context context) {
        this.context = context;

        cardType = 1;
        mSlot = SLOT_ICC;
        mICCardReader = new ICCardReader(context);
        mPsamCard = new PsamCard(context);
    }
    /**
     * @param slot  PSAM slot number
     * Constructor of smart card operation class for the given slot.
     * Applies the model specific PSAM reset and slot switching.
     */
    public SmartCardReader2(Context context, int slot) {
    	
    	String model = SystemUtil.getInternalModel();
    	if ("TPS537".equals(model)) {
        	// The TPS537 PSAM reset runs first, before any field is set or any reader object
        	// exists.
        	PowerUtil.TPS537psamReset(slot);
        	Log.d("tagg", "TPS537psamReset >> slot["+slot+"]");
        }
    	
    	// Keeps the slot number as requested. transmit() and getProtocol() test it against 4, and
    	// T20psamSwitch receives it, while mSlot gets the remapped physical slot.
    	psamSlotOver4 = slot;
		if ("T20".equals(model)) {
			if (slot > 4) {
				// slots above 4 are mapped onto the two physical PSAM slots
				if (slot == 5 || slot == 6) {
					// Slots 5 and 6 share physical slot 2, and slots 7 and 8 share slot 1. Slots
					// above 8 pass through unchanged.
					slot = 2;
				} else if (slot == 7 || slot == 8) {
					slot = 1;
				}
				Log.d("tagg", "T20 psamSlotOver4["+psamSlotOver4+"] mSlot["+slot+"]");
			}
		}

        this.context = context;

        cardType = 1;
        mSlot = slot;
        mICCardReader = new ICCardReader(context);
        
        mPsamCard = new PsamCard(context);
        
        if ("TPS537".equals(model)) {
        	// Probes the PSAM once during construction. The result is only logged, so the
        	// constructor goes ahead even if the probe fails.
        	tps537CheckPsam(slot);
        }
        
        if ("T20".equals(model)) {
			T20psamSwitch(psamSlotOver4);
		}
        
        if ("TPS580K".equals(model)) {
        	if (slot == 1) {
				// The switch index is zero-based: slot 1 selects 0 and slot 2 selects 1. Other
				// slots leave the switch untouched.
				TPS580KpsamSwitch(0);
			} else if (slot == 2) {
				TPS580KpsamSwitch(1);
			}
        }
    }

    /**
     * @param context          Context
     * @param slot             IC card slot number
     * @param slot_c1to8_index Slot index stored in calSlot
     *                         <p>
     *                         Constructor of smart card operation class for the given slot.
     */
    public SmartCardReader2(Context context, int slot, int slot_c1to8_index) {

        this.context = context;

        cardType = 1;
        mSlot = slot;
        calSlot = slot_c1to8_index;
        // This constructor creates no PsamCard, and it is the only one that sets calSlot.
        mICCardReader = new ICCardReader(context);
    }


    /**
     * AT24Cxx Read AT24Cxx data
     *
     * @param slot   Card slot number
     * @param addr   The address of reading data
     * @param len    The length of read data
     * @param outBuf Data read from AT24Cxx card
     * @param pOutLen The length of the data read from the AT24xx card
     * @return Result of the IC card reader, or -1 if not supported or failed.
     */
    @Override
    public int AT24CXX_read(int slot, int addr, int len, byte[] outBuf, int pOutLen[]) {
        int ret = -1;
        // Only TPS900 devices other than T20B, and TPS388 outside SLOT_PSAM2, can reach AT24Cxx
        // cards. Every other device gets -1 without touching the reader.
        if(  SystemUtil.getDeviceType() == StringUtil.DeviceModelEnum.TPS900.ordinal()
                && !("T20B").equals(SystemUtil.getInternalModel())
                || ("TPS388").equals(SystemUtil.getInternalModel()) && mSlot != SLOT_PSAM2  ) {
            try {
                ret = mICCardReader.AT24CXX_read(slot, addr, len, outBuf, pOutLen);
            } catch (ZenridexException e) {
                Log.e("tagg", "SmartCardReader AT24CXX_read() >> Exception");
            }
        }
        return ret;
    }

    /**
     * AT24Cxx write data
     *
     * @param slot  Card slot number
     * @param addr  The address of writing data
     * @param inBuf Data to be written
     * @param len   The length of data to be written
     * @return Result of the IC card reader, or -1 if not supported or failed.
     */
    @Override
    public int AT24CXX_write(int slot, int addr, byte[] inBuf, int len) {
        int ret = -1;
        if(  SystemUtil.getDeviceType() == StringUtil.DeviceModelEnum.TPS900.ordinal()
                && !("T20B").equals(SystemUtil.getInternalModel())
                || ("TPS388").equals(SystemUtil.getInternalModel()) && mSlot != SLOT_PSAM2  ) {
            try {
                ret = mICCardReader.AT24CXX_write(slot, addr, inBuf, len);
            } catch (ZenridexException e) {
                Log.e("tagg", "SmartCardReader AT24CXX_write() >> Exception");
            }
        }
        return ret;
    }

    /**
     * Send APDU, exchange data with smart card.
     *
     * @param send_data The command send to SmartCard.
     * @return Return the data exchanged with the contact card if success, otherwise return null.
     * @throws NullPointerException if send_data is null
     */
    public byte[] transmit(byte[] send_data) throws NullPointerException {
        // The null check runs before any device lookup, so a null command fails the same way on
        // every model.
        if (send_data == null) {
            throw new NullPointerException();
        }
        int i_model = SystemUtil.getDeviceType();
        // && binds tighter than ||. The T20 clause only applies when the requested slot was above
        // 4, and the TPS388 clause only when mSlot is not SLOT_PSAM2.
        if (i_model == StringUtil.DeviceModelEnum.TPS900.ordinal()
                && !("T20B").equals(SystemUtil.getInternalModel())
                && !("T20B").equals(SystemUtil.getInternalModel()) 
                ||  i_model == StringUtil.DeviceModelEnum.TPS390P.ordinal()
                || i_model == StringUtil.DeviceModelEnum.TPS390L.ordinal()
                || i_model == StringUtil.DeviceModelEnum.TPS900MB.ordinal()
                || i_model == StringUtil.DeviceModelEnum.TPS320.ordinal()
                || i_model ==  StringUtil.DeviceModelEnum.TPS450CIC.ordinal()
                || ("T20").equals(SystemUtil.getInternalModel()) && psamSlotOver4 > 4 
                || ("TPS580P").equals(SystemUtil.getInternalModel())
                || ("TPS388").equals(SystemUtil.getInternalModel()) && mSlot != SLOT_PSAM2 ) {
            try {
                // Goes through the IC card reader with the slot fixed at construction. A
                // ZenridexException falls through to return null.
                return mICCardReader.transmit(mSlot, send_data, send_data.length);
            } catch (ZenridexException e) {
                Log.e("tagg", "SmartCardReader transmit(byte[] apdu) >> Exception");
            }
        } else {
            // Responses are collected in a 512-byte buffer and trimmed to the reported length.
            byte[] pRecvRes = new byte[512];
                if (reader_type == 0 || reader_type == 1) {
                    int apduResLen = send_apdu(send_data, pRecvRes);
                    // A length of 0 or less counts as failure and gives null, not an empty array.
                    if (apduResLen > 0) {
                        return Arrays.copyOf(pRecvRes, apduResLen);
                    }
                } else if (reader_type == 2) {
                    int apduResLen = send_apdu(send_data, pRecvRes);
                    if (apduResLen > 0) {
                        return Arrays.copyOf(pRecvRes, apduResLen);
                    }
                } else {
                    int pRevAPDULen[] = new int[1];

                    Log.d(TAG, "SmartCardReader > transmit[" + StringUtil.toHexString(send_data) + "]");
                    int retval = reader.transmit(send_data, send_data.length, pRecvRes, pRevAPDULen);
                    // Only 0 means success. The response length comes back through pRevAPDULen[0].
                    if (retval == 0) {
                        byte returnData[] = Arrays.copyOf(pRecvRes, pRevAPDULen[0]);
                        Log.d(TAG, "SmartCardReader > transmit returnData[" + StringUtil.toHexString(returnData) + "]");
                        return returnData;
                    } else {
                        Log.e(TAG, "send APDU failed: " + retval);
                    }
                }
        }
        return null;
    }

    /**
     * Send APDU, exchange data with smart card.
     *
     * @param send_data The command send to SmartCard.
     * @param ic360     Not used; selects the device list of this overload.
     * @return Return the data exchanged with the contact card if success, otherwise return null.
     * @throws NullPointerException if send_data is null
     */
    public byte[] transmit(byte[] send_data, int ic360) throws NullPointerException {
        if (send_data == null) {
            throw new NullPointerException();
        }
        int i_model = SystemUtil.getDeviceType();
        // Same routing as transmit(byte[]) with the device list of getProtocol(int). ic360 only
        // selects this overload.
        if (i_model == StringUtil.DeviceModelEnum.TPS900.ordinal()
                && !("T20B").equals(SystemUtil.getInternalModel())
                && !("T20B").equals(SystemUtil.getInternalModel())
                || i_model == StringUtil.DeviceModelEnum.TPS390P.ordinal()
                || i_model == StringUtil.DeviceModelEnum.TPS390L.ordinal()
                || i_model == StringUtil.DeviceModelEnum.TPS900MB.ordinal()
                || i_model == StringUtil.DeviceModelEnum.TPS320.ordinal()
                || i_model ==  StringUtil.DeviceModelEnum.TPS360IC.ordinal()
                || ("TPS388").equals(SystemUtil.getInternalModel()) && mSlot != SLOT_PSAM2 ) {
            try {
                return mICCardReader.transmit(mSlot, send_data, send_data.length);
            } catch (ZenridexException e) {
                Log.e("tagg", "SmartCardReader transmit(byte[] apdu,int ic360) >> Exception");
            }
        } else {
            byte[] pRecvRes = new byte[512];
                if (reader_type == 0 || reader_type == 1) {
                    int apduResLen = send_apdu(send_data, pRecvRes);
                    if (apduResLen > 0) {
                        return Arrays.copyOf(pRecvRes, apduResLen);
                    }
                } else if (reader_type == 2) {
                    int apduResLen = send_apdu(send_data, pRecvRes);
                    if (apduResLen > 0) {
                        return Arrays.copyOf(pRecvRes, apduResLen);
                    }
                } else {
                    int pRevAPDULen[] = new int[1];
                    int retval = reader.transmit(send_data, send_data.length, pRecvRes, pRevAPDULen);
                    if (retval == 0) {
                        return Arrays.copyOf(pRecvRes, pRevAPDULen[0]);
                    } else {
                        Log.e(TAG, "send APDU failed: " + retval);
                    }
                }
        }
        return null;
    }

    /**
     * Get the current protocol of smart card belongs to reader.
     *
     * @return Return current protocol
     */
    public int getProtocol() {
        int i_model = SystemUtil.getDeviceType();
        // && binds tighter than ||, so each model test is its own alternative. These devices
        // always report protocol 0 without asking the card.
        if (i_model == StringUtil.DeviceModelEnum.TPS900.ordinal() && !("T20B").equals(SystemUtil.getInternalModel())
                || i_model == StringUtil.DeviceModelEnum.TPS390P.ordinal()
                || i_model == StringUtil.DeviceModelEnum.TPS390L.ordinal()
                || i_model == StringUtil.DeviceModelEnum.TPS900MB.ordinal()
                || i_model == StringUtil.DeviceModelEnum.TPS320.ordinal()
                || i_model == StringUtil.DeviceModelEnum.TPS450CIC.ordinal()
                || ("T20").equals(SystemUtil.getInternalModel()) && psamSlotOver4 > 4 
                || ("TPS580P").equals(SystemUtil.getInternalModel())
                || ("TPS388").equals(SystemUtil.getInternalModel()) && mSlot != SLOT_PSAM2 ) {
            return 0;
        } else {
            int T = 2;
            if (reader_type != 2 && reader_type != 1 && reader_type != 0) {
                byte[] protocol = new byte[1];
                // The reader reports 1 for T=0 and 2 for T=1. Any other code, or a failed call,
                // leaves T at PROTOCOL_NA.
                int retval = reader.getProtocol(protocol);
                if (retval == 0) {
                    if (protocol[0] == 1) {
                        T = 0;
                    } else if (protocol[0] == 2) {
                        T = 1;
                    }
                } else {
                    Log.e(TAG, "get protocol failed: " + retval);
                }
                return T;
            }
            // otherwise the protocol is taken from TD1 of the ATR
            if (mATR != null) {
                // mATR[1] is read as the format byte after the first ATR byte: bit 7 says whether
                // a TD byte follows, and bits 4 to 6 say which interface bytes come before it. The
                // shift works on the sign-extended byte, so a negative value still yields 0 or 1
                // here.
                int TD1 = (mATR[1]) >> 7 & 1;
                if (TD1 == 1) {
                    boolean TA2 = ((mATR[1]) >> 4 & 1) != 0;
                    boolean TB2 = ((mATR[1]) >> 5 & 1) != 0;
                    boolean TC2 = ((mATR[1]) >> 6 & 1) != 0;

                    // Interface bytes start at index 2, and each set bit among 4 to 6 pushes the
                    // TD byte one place further. For example, mATR[1] = 0xD0 has bits 7, 6 and 4
                    // set, so T_position is 4 and the protocol is the low nibble of mATR[4].
                    int T_position = 2 + 0;
                    if (TA2) {
                        T_position += 1;
                    }
                    if (TB2) {
                        T_position += 1;
                    }
                    if (TC2) {
                        T_position += 1;
                    }
                    // Only the low nibble carries the protocol. 0 and 1 map to PROTOCOL_T0 and
                    // PROTOCOL_T1, and any other value maps to PROTOCOL_NA.
                    T = mATR[T_position] & 0xf;
                    if (T == 0) {
                        return 0;
                    } else if (T == 1) {
                        return 1;
                    } else {
                        return 2;
                    }
                } else {
                    // With no TD byte in the ATR, the card is reported as T=0.
                    return 0;
                }
            }
        }

        // Reached only when reader_type is 0, 1 or 2 and no ATR has been stored.
        return 2;
    }

    /**
     * Get the current protocol of smart card belongs to reader.
     *
     * @param ic360 Not used; selects the device list of this overload.
     * @return Return current protocol
     */
    public int getProtocol(int ic360) {
        int i_model = SystemUtil.getDeviceType();
        // Same rule as getProtocol(), but with a different device list: TPS360IC replaces
        // TPS450CIC, and there are no T20 or TPS580P clauses.
        if (i_model == StringUtil.DeviceModelEnum.TPS900.ordinal() && !("T20B").equals(SystemUtil.getInternalModel())
                || i_model == StringUtil.DeviceModelEnum.TPS390P.ordinal()
                || i_model == StringUtil.DeviceModelEnum.TPS390L.ordinal()
                || i_model == StringUtil.DeviceModelEnum.TPS900MB.ordinal()
                || i_model == StringUtil.DeviceModelEnum.TPS320.ordinal()
                || i_model ==  StringUtil.DeviceModelEnum.TPS360IC.ordinal()
                || ("TPS388").equals(SystemUtil.getInternalModel()) && mSlot != SLOT_PSAM2 ) {
            return 0;
        } else {
            int T = 2;
            if (reader_type != 2 && reader_type != 1 && reader_type != 0) {
                byte[] protocol = new byte[1];

                int retval = reader.getProtocol(protocol);
                if (retval == 0) {
                    if (protocol[0] == 1) {
                        T = 0;
                    } else if (protocol[0] == 2) {
                        T = 1;
                    }
                } else {
                    Log.e(TAG, "get protocol failed: " + retval);
                }
                return T;
            }
            // otherwise the protocol is taken from TD1 of the ATR
            if (mATR != null) {
                int TD1 = (mATR[1]) >> 7 & 1;
                if (TD1 == 1) {
                    boolean TA2 = ((mATR[1]) >> 4 & 1) != 0;
                    boolean TB2 = ((mATR[1]) >> 5 & 1) != 0;
                    boolean TC2 = ((mATR[1]) >> 6 & 1) != 0;

                    int T_position = 2 + 0;
                    if (TA2) {
                        T_position += 1;
                    }
                    if (TB2) {
                        T_position += 1;
                    }
                    if (TC2) {
                        T_position += 1;
                    }
                    T = mATR[T_position] & 0xf;
                    if (T == 0) {
                        return 0;
                    } else if (T == 1) {
                        return 1;
                    } else {
                        return 2;
                    }
                } else {
                    return 0;
                }
            }
        }

        return 2;
    }

    /**
     * Set the card type of smart card.
     *
     * @param slot smart card slot number
     * @param mode smart card type
     * @return Result of the IC card reader, or -1 if there is no reader or it failed.
     */
    public int set_mode(int slot, int mode) {
        int ret = -1;
        // Returns -1 when there is no IC card reader, as after the no-argument constructor. A
        // ZenridexException is also reported as -1.
        if (mICCardReader != null) {
            try {
                ret = mICCardReader.set_mode(slot, mode);
            } catch (ZenridexException e) {
                Log.e("tagg", "SmartCardReader set_mode(int slot,int mode) >> Exception");
            }
        }
        return ret;
    }

    /**
     * Set the PPS value of the smart card.
     *
     * @param slot Smart card slot number
     * @param mode PPS value
     * @return Result of the IC card reader, or -1 if there is no reader.
     */
    public int set_pps(int slot, int mode) {
        int ret = -1;
        // Unlike set_mode, this does not catch ZenridexException here.
        if (mICCardReader != null) {
            ret = mICCardReader.set_pps(slot, mode);
        }
        return ret;
    }
}
