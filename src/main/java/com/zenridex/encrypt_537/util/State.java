/*
 * Drives a security chip over a serial link. Each operation builds a byte frame from fixed
 * templates and caller data, sends it through one SerialUtil with sendCommandAndReceive, and reads
 * results from fixed offsets in the reply. In many replies, byte 12 and bytes 16..19 must all be
 * zero for success, a little-endian length sits at 20..23, and the payload starts at 24. The
 * chip's mode query drives both the status checks and the firmware upgrade. The upgrade checks an
 * image file, switches the chip out of app mode if needed, and streams the image in 1040-byte
 * blocks.
 */
package com.zenridex.encrypt_537.util;

import android.util.Log;

import com.zenridex.tps550.api.serial.Serial;

import java.io.File;

public class State {

    private static final String TAG = "State";

    /**
     * Each instance owns its own link object, so the open and close calls on an instance only
     * affect the exchanges made through that same instance.
     */
    private SerialUtil serialUtil = new SerialUtil();

    /**
     * Sent only by getDisassemblyStatus when the chip reports bootloader mode; its reply must
     * match correct_getState as a whole hex string.
     */
    private byte[] getState = new byte[]{0x69, (byte) 0x96, (byte) 0xB0, 0x0B, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x09,
            0x01, 0x00, 0x00, 0x00, 0x00, 0x01};   //获取状态命令
    private byte[] reset_chip = new byte[]{0x69, (byte) 0x96, (byte) 0xB0, 0x0B, 0x05, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x01, 0x00, 0x00, 0x00, 0x00, 0x01, 0x64, 0x00, 0x00, 0x00};   //重启命令
    /**
     * setAcessKey builds its frame from this header and a 16-byte key block, so the frame sent is
     * 25 + 16 = 41 bytes.
     */
    private byte[] head_of_write_cmd = new byte[]{0x69, (byte) 0x96, (byte) 0xB0, 0x0B, 0x19, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x08, 0x01, 0x00, 0x00, 0x00, 0x00, 0x04, 0x10, 0x00, 0x00, 0x00, 0x10, 0x00, 0x00, 0x00}; //存入密钥头部命令
    /**
     * Both SM4 methods send this first and take the 16 bytes at offsets 24..39 of its reply as the
     * key block placed in their own frame.
     */
    private byte[] read_cmd = new byte[]{0x69, (byte) 0x96, (byte) 0xB0, 0x0B, 0x09, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x08, 0x01, 0x00, 0x00, 0x00, 0x00, 0x03, 0x10, 0x00, 0x00, 0x00, 0x10, 0x00, 0x00, 0x00}; //读取控制字命令
    /**
     * Leading bytes shared by every frame; the SM4 methods build their frames from these plus a
     * computed 4-byte length instead of a full template.
     */
    private byte[] tag = new byte[]{0x69, (byte) 0x96, (byte) 0xB0, 0x0B};      //帧头tag
    /**
     * The encrypt and decrypt headers differ only at index 8, so that byte is what picks the SM4
     * direction.
     */
    private byte[] head_of_encrypt_cmd = new byte[]{0x00, 0x00, 0x08, 0x01, 0x00, 0x00, 0x00, 0x00, 0x29, 0x00};//加密命令头部
    private byte[] head_of_decrypt_cmd = new byte[]{0x00, 0x00, 0x08, 0x01, 0x00, 0x00, 0x00, 0x00, 0x2A, 0x00};//解密命令头部
    /**
     * Both SM4 frames place these 16 fixed bytes after the key block.
     */
    private byte[] iv_vector = new byte[]{0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09,
            0x0a, 0x0b, 0x0c, 0x0d, 0x0e, 0x0f};                                     //初始向量IV
    /**
     * resetChip sends this and download_fsk, in that order, between two reset_chip commands; none
     * of the replies are checked.
     */
    private byte[] download_tsk = new byte[]{0x69, (byte) 0x96, (byte) 0xB0, 0x0B, 0x22, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x09, 0x01, 0x00, 0x00, 0x00, 0x00, 0x02, 0x1D, 0x00, 0x00, 0x00, 0x18,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};    //下载测试密钥头命令
    private byte[] download_fsk = new byte[]{0x69, (byte) 0x96, (byte) 0xB0, 0x0B, 0x19, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x09, 0x01, 0x00, 0x00, 0x00, 0x00, 0x03, 0x14, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00}; //下载测试密钥内容命令

    /**
     * This and correct_write_key are compared with the hex string of the entire reply. A reply
     * with any extra or different byte therefore counts as a failure.
     */
    private String correct_getState = "0BB096690800000000000901000000000000000003000000"; //正确返回状态
    private String correct_write_key = "0BB0966904000000000008010000000010000000";        //正确返回公共控制字值

    //升级错误码
    private static final int PATH_IS_NULL = -1;
    /**
     * Together with PATH_IS_NULL, these are upgradeBin's failure results. They are numbered
     * downward in the order its checks and steps run, so the value shows how far an upgrade got; 0
     * means every step succeeded.
     */
    private static final int FILE_NOT_EXIXT = -2;
    private static final int CAN_NOT_GET_BIN_DATA = -3;
    private static final int BIN_HEAD_CRC_CHECK_FAIL = -4;
    private static final int LENGTH_OF_IMAGE_IS_WRONG = -5;
    private static final int BIN_DATA_CRC_CHECK_FAIL = -6;
    private static final int DFU_HEAD_CHECK_FAIL = -7;
    private static final int BLOCK_COUNT_CHECK_FAIL = -8;
    private static final int GET_MODE_FAIL = -9;
    private static final int SET_FLAG_FAIL = -10;
    private static final int SET_ENTER_RESET_FAIL = -11;
    private static final int SLEEP_EXCEPTION = -12;
    private static final int GET_MODE_FAIL_AFTER_RESET = -13;
    private static final int SET_MODE_TO_BOOTLOADER_FAIL = -14;
    private static final int START_DFU_FAIL = -15;
    private static final int PROCESS_DFU_FAIL = -16;
    private static final int END_DFU_FAIL = -17;
    /**
     * These two strings are compared with the hex form of the four mode bytes. upgradeBin reads
     * the same bytes as a little-endian int, where 01 00 00 00 is 1 (app) and 00 00 00 00 is 0
     * (bootloader).
     */
    private String app_mode = "01000000";//应用模式
    private String bootloader_mode = "00000000";//bootloader模式

    /**
     * getMode sends this; a successful reply carries the four mode bytes at offsets 20..23.
     */
    private byte[] CMD_GET_MODE = new byte[]{0x69,(byte)0x96,(byte)0xB0,0x0B,0x01,0x00,0x00,0x00,
            0x03,0x00,0x00,0x01,0x00,0x00,0x00,0x00,0x04};//获取芯片状态命令
    /**
     * upgradeBin sends this and then CMD_SET_ENTER_RESET only when the chip reports app mode,
     * before it starts the download.
     */
    private byte[] CMD_SET_UPGRADE_FLAG = new byte[]{0x69,(byte)0x96,(byte)0xB0,0x0B,0x05,0x00,0x00,0x00,
            0x03,0x00,0x00,0x01,0x00,0x00,0x00,0x00,0x02,0x00,0x00,0x00,0x00};//设置芯片进入bootloader
    /**
     * Also sent once more after CMD_SET_END_DFU, as the last step of a successful upgrade.
     */
    private byte[] CMD_SET_ENTER_RESET = new byte[]{0x69,(byte)0x96,(byte)0xB0,0x0B,0x05,0x00,0x00,0x00,
            0x03,0x00,0x00,0x01,0x00,0x00,0x00,0x00,0x01,0x64,0x00,0x00,0x00};//让bootloader进入等待状态

    /**
     * setStartDfu appends the image's 20-byte block header (file bytes 64..83) to this template.
     */
    private byte[] CMD_SET_START_DFU = new byte[]{0x69,(byte)0x96,(byte)0xB0,0x0B,0x15,0x00,0x00,0x00,
            0x03,0x00,0x01,0x01,0x00,0x00,0x00,0x00,0x22};//开始下载
    /**
     * setProcessDfu appends one 1040-byte block of image data to this template for each exchange.
     */
    private byte[] CMD_SET_PROCESS_DFU = new byte[]{0x69,(byte)0x96,(byte)0xB0,0x0B,0x11,0x04,0x00,0x00,
            0x03,0x00,0x01,0x01,0x00,0x00,0x00,0x00,0x23};//下载镜像数据
    private byte[] CMD_SET_END_DFU = new byte[]{0x69,(byte)0x96,(byte)0xB0,0x0B,0x01,0x00,0x00,0x00,
            0x03,0x00,0x01,0x01,0x00,0x00,0x00,0x00,0x24};//结束下载

    /**
     * Does no setup; the serial link is opened only by open.
     */
    public State(){

    }

    /**
     * 获取状态前一步
     */
    public void open(){
        serialUtil.open();
    }

    public void close(){
        serialUtil.close();
    }

    /**
     * 获取当前芯片模式
     * @return 是否是应用模式,0 是应用模式/1 不是应用模式
     */
    public int getChipMode() {
        // getMode's return code is only logged. If the query fails, the buffer keeps its initial
        // zeros, whose hex 00000000 does not equal app_mode, so the result is 1.
        byte[] mode = new byte[4];
        Log.d("tagg", "getMode=" + getMode(mode));
        Log.d(TAG, SerialUtil.toHexString(mode));
        if(SerialUtil.toHexString(mode).equals(app_mode)){
            Log.d(TAG,"i360 is now at App mode!");
            return 0;
        }
        Log.d(TAG,"i360 isn't at App mode!");
        return 1;
    }

    /**
     * 判断拆机是否被触发，且是否处于非物理拆机应用模式
     * @return 0 未触发且是应用模式/1 触发了或不是应用模式
     */
    public int getDisassemblyStatus(){
        // The result is 0 in app mode, or in bootloader mode when the getState reply matches
        // exactly; otherwise it is 1. A failed getMode leaves the buffer as zeros, which equals
        // bootloader_mode, so that case also goes through the getState exchange.
        byte[] mode = new byte[4];
            getMode(mode);
            Log.d(TAG,SerialUtil.toHexString(mode));
            if(SerialUtil.toHexString(mode).equals(app_mode)){
                Log.d(TAG,"i360 is now at App mode!");
                return 0;
            }else if(SerialUtil.toHexString(mode).equals(bootloader_mode)){
                // A null reply, or any reply that differs from correct_getState, gives 1.
                byte[] response_bootloader = serialUtil.sendCommandAndReceive(getState);
                if (response_bootloader != null) {
                    if(SerialUtil.toHexString(response_bootloader).equals(correct_getState)){
                        return 0;
                    }else
                        return 1;
                }else
                    return 1;
            }else {
                Log.d(TAG, "i360 isn't at App mode!");
                return 1;
            }
    }

    private boolean setDisassembly(){

        new Thread(){
            @Override
            public void run() {
                super.run();
            }
        }.start();

        return true;
    }

    /**
     * 重置芯片并升级固件/sdcard/CUni360SImage.bin
     * @return 升级后是否处于应用模式
     */
    public boolean setAppMode(){
        // The steps run in order: resetChip, then upgradeBin from binPath, then a fresh mode
        // query. Neither the reset replies nor the upgrade's error code is consulted; only the
        // final mode bytes matching app_mode give true.
        resetChip();
        upgradeBin(binPath);
        byte[] mode = new byte[4];
        getMode(mode);
        if(SerialUtil.toHexString(mode).equals(app_mode)){
            return true;
        }else
            return false;
    }

    /**
     * 存入密钥
     * @param data 要存入的密钥
     * @return 0：成功    1：失败
     */
    public int setAcessKey(byte[] data) {
        if(data==null){
            return 1;
        }
        // The key is fixed at 16 bytes. Longer input keeps its first 16 bytes. Shorter input is
        // zero-padded, so a 10-byte key fills bytes 0..9 and leaves 10..15 as zero.
        byte[] PINData = new byte[16];
        if(data.length>=16){
            System.arraycopy(data, 0, PINData, 0, 16);
        }else if(data.length<0){
            return 1;
        }else {
            System.arraycopy(data, 0, PINData, 0, data.length);
        }

        byte[] writePINData_cmd = Serial.merge(head_of_write_cmd, PINData);

        // Success (0) needs a non-null reply whose full hex equals correct_write_key; a missing or
        // different reply returns 1.
        byte[] response = serialUtil.sendCommandAndReceive(writePINData_cmd);
        if (response != null) {
            if (correct_write_key.equals(SerialUtil.toHexString(response))) {
                return 0;
            }
        }
        return 1;
    }

    public byte[] SM1ECBEncrypt(byte[] data) {
        byte[] cipher = new byte[32];
        return cipher;
    }

    public byte[] SM1ECBDecrypt(byte[] data) {
        byte[] plain = new byte[32];
        return plain;
    }

    public byte[] SM1CBCEncrypt(byte[] data) {
        byte[] cipher = new byte[32];
        return cipher;
    }

    public byte[] SM1CBCDecrypt(byte[] data) {
        byte[] plain = new byte[32];
        return plain;
    }
    //直接操作sm2算法库成功true，失败false
    public boolean SM2_Init() {
        // Success requires a reply whose byte 12 is zero and whose bytes 16..19 are all zero; a
        // null reply returns false.
        byte[] response = serialUtil.sendCommandAndReceive(Command.CMD_SM2_INIT);

        if(response == null){
            return false;
        }
        if(response[12] != 0x00){
            return false;
        }
        if((response[16] == 0x00) && (response[17] == 0x00) && (response[18] == 0x00) && (response[19] == 0x00)){
            return true;
        }
        return false;
    }
    //直接操作sm2算法库生成公钥私钥成功true，失败false
    public boolean SM2_GenerateKeyPair(byte[] pubKey, byte[] priKey) {
        byte[] response = serialUtil.sendCommandAndReceive(Command.CMD_SM2_GENERATEKEYPAIR);

        if(response == null){
            return false;
        }
        if(response[12] != 0x00){
            return false;
        }
        if((response[16] == 0x00) && (response[17] == 0x00) && (response[18] == 0x00) && (response[19] == 0x00)){
            // The reply holds a little-endian public key length L at 20..23 and the public key
            // from 24. Next comes a 4-byte private key length at 24+L and the private key from
            // 28+L. For L = 64, the public key is bytes 24..87, its length is read at 88..91, and
            // the private key starts at 92. pubKey and priKey must be large enough for these
            // lengths.
            int pubDataLength = 0x0000 | ((response[20] << 0) & 0x000000FF) | ((response[21] << 8) & 0x0000FF00) | ((response[22] << 16) & 0x00FF0000) | ((response[23] << 24) & 0xFF000000);
            System.arraycopy(response, 24, pubKey, 0, pubDataLength);
            int priDataLength = 0x0000 | ((response[24 + pubDataLength + 0] << 0) & 0x000000FF) | ((response[24 + pubDataLength + 1] << 8) & 0x0000FF00) | ((response[24 + pubDataLength + 2] << 16) & 0x00FF0000) | ((response[24 + pubDataLength + 3] << 24) & 0xFF000000);
            System.arraycopy(response, 24 + pubDataLength + 4, priKey, 0, priDataLength);
            return true;
        }
        return false;
    }
    /**
     * 功能：加密字符串s
     * 初始化算法库，密钥为符合SM2算法的公钥，
     * 或直接操作芯片运行公钥密钥对
     * s不能大于1024字节
     * 对s加密，返回加密字符串
     * @param  s 需要加密的字符串。
     * @param  public_key 加密所用的SM2公钥。
     * @param  encrypt_str 存放加密后字符串。
     * @param encrypt_length 存放加密后的字符串的数据长度。
     * @return 加密是否成功 0：成功，<0：失败  -1：返回为空(设备断开)，-6：失败为state8 ，-7：失败为state9，-8：数据长度错误
     */
    public int SM2_Encrypt(byte[] s, int s_length, byte[] public_key, byte[] encrypt_str, byte[] encrypt_length) {
        // Inputs over 1024 bytes are rejected with -8 before anything is sent.
        if (s_length > 1024) {
            return -8;
        }

        // The length field adds the key length, 1, 4 and s_length. A 64-byte key with 100 bytes of
        // text gives 64 + 1 + 4 + 100 = 169.
        byte[] length4Byte = EncryptUtil.intToByte(public_key.length + 1 + 4 + s_length);

        byte[] cmdBaseHead = Command.CMD_BASE_HEAD;
        byte[] opHead = {0x03, 0x00, 0x08, 0x01, 0x00, 0x00, 0x00, 0x00, 0x22};

        // The frame is merged in this order: base head, length, opHead, key, 4-byte text length,
        // then the text. SM2_Decrypt and SM2_Signature keep this layout and differ in the last
        // opHead byte.
        byte[] tmp = EncryptUtil.merge(cmdBaseHead, length4Byte, opHead);

        byte[] plainTextlength4Byte = EncryptUtil.intToByte(s_length);

        tmp = EncryptUtil.merge(tmp, public_key, plainTextlength4Byte);

        byte[] response = null;

        // Only the first s_length bytes of s are sent. For example, a 50-byte array with s_length
        // 32 sends bytes 0..31. An array shorter than s_length returns -8.
        if (s.length == s_length) {
            response = serialUtil.sendCommandAndReceive(EncryptUtil.merge(tmp, s, null));
        } else if (s.length > s_length){
            byte[] realPlainText = new byte[s_length];
            System.arraycopy(s, 0, realPlainText, 0, s_length);
            response = serialUtil.sendCommandAndReceive(EncryptUtil.merge(tmp, realPlainText, null));
        } else {
            return -8;
        }

        // The failure codes are checked in order: -1 for no reply, -6 for a nonzero byte 12, and
        // -7 when any of bytes 16..19 is nonzero.
        if (response == null) {
           return -1;
        }
        if (response[12] != 0x00) {
            return -6;
        }
        if ((response[16] == 0x00) && (response[17] == 0x00) && (response[18] == 0x00) && (response[19] == 0x00)) {
            // The cipher length is read little-endian from 20..23. The same four raw bytes are
            // also copied into encrypt_length, so the caller receives the length in reply byte
            // order. encrypt_str must hold at least that many bytes.
            int cipherTextDataLength = 0x0000 | ((response[20] << 0) & 0x000000FF) | ((response[21] << 8) & 0x0000FF00) | ((response[22] << 16) & 0x00FF0000) | ((response[23] << 24) & 0xFF000000);
            System.arraycopy(response, 20, encrypt_length, 0, 4);
            System.arraycopy(response, 24, encrypt_str, 0, cipherTextDataLength);
            return 0;
        }
        return -7;
    }

    /**
     * 功能：解密字符串s
     * 初始化算法库，密钥为符合SM2算法的私钥，
     * s不能大于1024字节
     * 对s解密，返回解密字符串
     * @param  s 加密的字符串
     * @param  private_key 解密所用的SM2私钥
     * @param  decrypt_str 存放解密后字符串
     * @param decrypt_length 存放解密后的字符串的数据长度
     * @return 解密是否成功 0：成功，<0：失败 -1：返回为空(设备断开)，-6：失败为state8 ，-7：失败为state9，-8：数据长度错误
     */
    public int SM2_Decrypt(byte[] s, int s_length, byte[] private_key, byte[] decrypt_str, byte[] decrypt_length) {
        // Uses the same 1024-byte limit, truncation rule and error codes as SM2_Encrypt. Here the
        // key is the private key and the output goes to decrypt_str and decrypt_length.
        if (s_length > 1024) {
            return -8;
        }

        byte[] decryptTmp = new byte[s_length + 24 + 64 - 160];

        byte[] length4Byte = EncryptUtil.intToByte(private_key.length + 1 + 4 + s_length);

        byte[] cmdBaseHead = Command.CMD_BASE_HEAD;
        byte[] opHead = {0x03, 0x00, 0x08, 0x01, 0x00, 0x00, 0x00, 0x00, 0x23};

        byte[] tmp = EncryptUtil.merge(cmdBaseHead, length4Byte, opHead);

        byte[] plainTextlength4Byte = EncryptUtil.intToByte(s_length);

        tmp = EncryptUtil.merge(tmp, private_key, plainTextlength4Byte);

        byte[] response = null;

        if (s.length == s_length) {
            response = serialUtil.sendCommandAndReceive(EncryptUtil.merge(tmp, s, null));
        } else if (s.length > s_length) {
            byte[] realPlainText = new byte[s_length];
            System.arraycopy(s, 0, realPlainText, 0, s_length);
            response = serialUtil.sendCommandAndReceive(EncryptUtil.merge(tmp, realPlainText, null));
        } else {
            return -8;
        }

        if (response == null) {
           return -1;
        }
        if (response[12] != 0x00) {
            return -6;
        }
        if ((response[16] == 0x00) && (response[17] == 0x00) && (response[18] == 0x00) && (response[19] == 0x00)) {
            int decrypt_str_Length = 0x0000 | ((response[20] << 0) & 0x000000FF) | ((response[21] << 8) & 0x0000FF00) | ((response[22] << 16) & 0x00FF0000) | ((response[23] << 24) & 0xFF000000);
            System.arraycopy(response, 20, decrypt_length, 0, 4);
            System.arraycopy(response, 24, decrypt_str, 0, decrypt_str_Length);
            return 0;
        }

        return -7;
    }
    /**
     * 功能：签名字符串s,签名数据长度仅支持32字节
     * @param  s 需要签名的数据。
     * @param  priKey 签名所用的SM2私钥。
     * @param  signR 签名数据R
     * @param  signS 签名数据S
     * @return 签名是否成功 0：成功，<0：失败 -1：返回为空(设备断开)，-6：失败为state8 ，-7：失败为state9，-8：数据长度错误
     */
    public int SM2_Signature(byte[] s, int s_length, byte[] priKey, byte[] signR, byte[] signS) {
        // Accepts only exactly 32 bytes of data; any other s_length returns -8 before a frame is
        // built.
        if (s_length != 32) {
            return -8;
        }

        byte[] length4Byte = EncryptUtil.intToByte(priKey.length + 1 + 4 + s_length);

        byte[] cmdBaseHead = Command.CMD_BASE_HEAD;
        byte[] opHead = {0x03, 0x00, 0x08, 0x01, 0x00, 0x00, 0x00, 0x00, 0x24};

        byte[] tmp = EncryptUtil.merge(cmdBaseHead, length4Byte, opHead);

        byte[] plainTextlength4Byte = EncryptUtil.intToByte(s_length);

        tmp = EncryptUtil.merge(tmp, priKey, plainTextlength4Byte);

        byte[] response = null;

        if (s.length == s_length) {
            response = serialUtil.sendCommandAndReceive(EncryptUtil.merge(tmp, s, null));
        } else if (s.length > s_length){
            byte[] realSignature = new byte[s_length];
            System.arraycopy(s, 0, realSignature, 0, s_length);
            response = serialUtil.sendCommandAndReceive(EncryptUtil.merge(tmp, realSignature, null));
        } else {
            return -8;
        }

        if (response == null) {
           return -1;
        }
        if (response[12] != 0x00) {
            return -6;
        }
        if ((response[16] == 0x00) && (response[17] == 0x00) && (response[18] == 0x00) && (response[19] == 0x00)) {
            // signR's length and bytes come first. signS's 4-byte length follows at 24 +
            // signR_Length, and its bytes start 4 later. With a 32-byte R, S's length is at 56..59
            // and S starts at 60.
            int signR_Length = 0x0000 | ((response[20] << 0) & 0x000000FF) | ((response[21] << 8) & 0x0000FF00) | ((response[22] << 16) & 0x00FF0000) | ((response[23] << 24) & 0xFF000000);
            System.arraycopy(response, 24, signR, 0, signR_Length);

            int signS_Length = 0x0000 | ((response[24 + signR_Length + 0] << 0) & 0x000000FF) | ((response[24 + signR_Length + 1] << 8) & 0x0000FF00) | ((response[24 + signR_Length + 2] << 16) & 0x00FF0000) | ((response[24 + signR_Length + 3] << 24) & 0xFF000000);
            System.arraycopy(response, 24 + signR_Length + 4, signS, 0, signS_Length);
            return 0;
        }
        return -7;
    }

    /**
     * 功能：验签字符串s,签名数据长度仅支持32字节
     * @param  s 需要验签的数据。
     * @param  pubKey 验签所用的SM2公钥。
     * @param  signR 签名数据R
     * @param  signS 签名数据S
     * @return 验签是否成功 0：成功，<0：失败 -1：返回为空(设备断开)，-6：失败为state8 ，-7：失败为state9，-8：数据长度错误
     */
    public int SM2_Verification(byte[] s, int s_length, byte[] pubKey, byte[] signR, byte[] signS) {
        // Uses the same 32-byte rule as signing. The length field also counts both signature
        // parts, so a 64-byte key and 32-byte R and S give 64 + 1 + 32 + 32 + 4 + 32 = 165.
        if (s_length != 32) {
            return -8;
        }
        byte[] length4Byte = EncryptUtil.intToByte(pubKey.length + 1 + signR.length + signS.length + 4 + s_length);

        byte[] cmdBaseHead = Command.CMD_BASE_HEAD;
        byte[] opHead = {0x03, 0x00, 0x08, 0x01, 0x00, 0x00, 0x00, 0x00, 0x25};

        byte[] tmp = EncryptUtil.merge(cmdBaseHead, length4Byte, opHead);

        byte[] plainTextlength4Byte = EncryptUtil.intToByte(s_length);

        // The key, R, S and data length are merged in that order after the header. Success is
        // judged by the status bytes alone, and no payload is read.
        tmp = EncryptUtil.merge(tmp, pubKey, signR);
        tmp = EncryptUtil.merge(tmp, signS, plainTextlength4Byte);

        byte[] response = null;

        if (s.length == s_length) {
            response = serialUtil.sendCommandAndReceive(EncryptUtil.merge(tmp, s, null));
        } else if (s.length > s_length) {
            byte[] realsSignature = new byte[s_length];
            System.arraycopy(s, 0, realsSignature, 0, s_length);
            response = serialUtil.sendCommandAndReceive(EncryptUtil.merge(tmp, realsSignature, null));
        } else {
            return -8;
        }

        if (response == null) {
           return -1;
        }
        if (response[12] != 0x00) {
            return -6;
        }
        if ((response[16] == 0x00) && (response[17] == 0x00) && (response[18] == 0x00) && (response[19] == 0x00)) {
            return 0;
        }

        return -7;
    }


    public byte[] SM2ECBEncrypt(byte[] data) {
        byte[] cipher = new byte[32];
        return cipher;
    }

    public byte[] SM2ECBDecrypt(byte[] data) {
        byte[] plain = new byte[32];
        return plain;
    }

    public byte[] SM2CBCEncrypt(byte[] data) {
        byte[] cipher = new byte[32];
        return cipher;
    }

    public byte[] SM2CBCDecrypt(byte[] data) {
        byte[] plain = new byte[32];
        return plain;
    }

    /**
     * SM4算法加密，ECB模式
     * @param data 需要加密的数据
     * @return 加密后的数据/null 失败
     */
    public byte[] SM4ECBEncrypt(byte[] data) {

        // The chip is asked for its 16-byte key block first, and a null reply aborts with null
        // before any encryption frame is built.
        byte[] datalen = EncryptUtil.intToByte(data.length);

        byte[] PIN = new byte[16];
        byte[] response_PIN = serialUtil.sendCommandAndReceive(read_cmd);
        if(response_PIN!=null){
            System.arraycopy(response_PIN, 24, PIN, 0, 16);
        }else {
            return null;
        }

        // The frame length is the data length plus 38, so 32 bytes of data give 70. The frame is
        // tag, length, header, key block, IV, 4-byte data length, then the data.
        byte[] cmd_datalen = EncryptUtil.intToByte(data.length + 38);

        byte[] temp1 = Serial.merge(tag, cmd_datalen);
        byte[] temp2 = Serial.merge(temp1, head_of_encrypt_cmd);
        byte[] temp3 = Serial.merge(temp2, PIN);
        byte[] temp4 = Serial.merge(temp3, iv_vector);
        byte[] temp5 = Serial.merge(temp4, datalen);
        byte[] command = Serial.merge(temp5, data);

        byte[] cipher = new byte[data.length];
        Log.d(TAG, "cipher length is : " + cipher.length);
        // The cipher is the data.length bytes at offset 24 of the reply. No status bytes are
        // checked, so any non-null reply is copied out. This exchange passes 500 as its second
        // argument.
        byte[] response_encrypt = serialUtil.sendCommandAndReceive(command , 500);
        Log.d(TAG,"response_encrypt is : " +SerialUtil.toHexString(response_encrypt));
        if (response_encrypt != null) {
            System.arraycopy(response_encrypt, 24, cipher, 0, data.length);
        }else {
            return null;
        }
        return cipher;
    }

    /**
     * SM4算法解密，ECB模式
     * @param data 需要解密的数据
     * @return 解密后的数据/null 失败
     */
    public byte[] SM4ECBDecrypt(byte[] data) {

        // Mirrors SM4ECBEncrypt but uses head_of_decrypt_cmd and sends with the one-argument call.
        // The output is again the data.length bytes from offset 24 of the reply.
        byte[] datalen = EncryptUtil.intToByte(data.length);

        byte[] PIN = new byte[16];
        byte[] response_PIN = serialUtil.sendCommandAndReceive(read_cmd);
        if (response_PIN != null) {
            System.arraycopy(response_PIN, 24, PIN, 0, 16);
        }else {
            return null;
        }

        byte[] cmd_datalen = EncryptUtil.intToByte(data.length + 38);

        byte[] temp1 = Serial.merge(tag, cmd_datalen);
        byte[] temp2 = Serial.merge(temp1, head_of_decrypt_cmd);
        byte[] temp3 = Serial.merge(temp2, PIN);
        byte[] temp4 = Serial.merge(temp3, iv_vector);
        byte[] temp5 = Serial.merge(temp4, datalen);
        byte[] command = Serial.merge(temp5, data);

        byte[] plain = new byte[data.length];
        byte[] response_decrypt = serialUtil.sendCommandAndReceive(command );
        if (response_decrypt != null) {
            System.arraycopy(response_decrypt, 24, plain, 0, data.length);
        }else {
            return null;
        }
        return plain;
    }

    /**
     * Image file read by upgradeBin when setAppMode runs.
     */
    private final String binPath = "/sdcard/CUni360SImage.bin";

    private byte[] getMode() {
        byte[] mode = new byte[4];
        getMode(mode);
        return mode;
    }

    private void resetChip() {
        // The order is reset, download_tsk, download_fsk, reset, each sent with 500 as the second
        // argument; the replies are discarded.
        serialUtil.sendCommandAndReceive(reset_chip, 500);
        serialUtil.sendCommandAndReceive(download_tsk, 500);
        serialUtil.sendCommandAndReceive(download_fsk, 500);
        serialUtil.sendCommandAndReceive(reset_chip, 500);
    }

    /**
     * Returns 0 and fills mode[0..3] from reply bytes 20..23 only when the status checks pass. It
     * returns -1, -2 or -3 for a status-byte failure, a status-word failure or no reply. On any
     * failure, mode is left untouched.
     */
    private int getMode(byte[] mode) {
        Log.d(TAG, "CMD_GET_MODE");
        byte[] response = serialUtil.sendCommandAndReceive(CMD_GET_MODE);
        if (response != null) {

            Log.d("tagg", "response=" + SerialUtil.toHexString(response));

            // state8 error
            if (response[12] != 0x00) {
                return -1;
            }

            // state9 error
            if ((response[16] != 0x00) || (response[17] != 0x00) || (response[18] != 0x00) || (response[19] != 0x00)) {
                return -2;
            }

            System.arraycopy(response, 20, mode, 0, 4);
            return 0;
        }
        return -3;
    }

    /**
     * This and the four helpers below it use the same checks and codes as getMode without reading
     * a payload. upgradeBin treats any nonzero result as failure.
     */
    private int setUpgradeFlag() {
        Log.d(TAG, "CMD_SET_UPGRADE_FLAG");
        byte[] response = serialUtil.sendCommandAndReceive(CMD_SET_UPGRADE_FLAG);
        if (response != null) {

            // state8 error
            if (response[12] != 0x00) {
                return -1;
            }

            // state9 error
            if ((response[16] != 0x00) || (response[17] != 0x00) || (response[18] != 0x00) || (response[19] != 0x00)) {
                return -2;
            }

            return 0;
        }
        return -3;
    }

    private int setEnterReset() {
        Log.d(TAG, "CMD_SET_ENTER_RESET");
        byte[] response = serialUtil.sendCommandAndReceive(CMD_SET_ENTER_RESET);
        if (response != null) {

            // state8 error
            if (response[12] != 0x00) {
                return -1;
            }

            // state9 error
            if ((response[16] != 0x00) || (response[17] != 0x00) || (response[18] != 0x00) || (response[19] != 0x00)) {
                return -2;
            }
            return 0;
        }
        return -3;
    }

    private int setStartDfu(byte[] data) {
        Log.d(TAG, "CMD_SET_START_DFU");
        byte[] response = serialUtil.sendCommandAndReceive(Serial.merge(CMD_SET_START_DFU, data));
        if (response != null) {

            // state8 error
            if (response[12] != 0x00) {
                return -1;
            }

            // state9 error
            if ((response[16] != 0x00) || (response[17] != 0x00) || (response[18] != 0x00) || (response[19] != 0x00)) {
                return -2;
            }
            return 0;
        }
        return -3;
    }

    private int setProcessDfu(byte[] data) {
        Log.d(TAG, "CMD_SET_PROCESS_DFU");
        // Each block exchange passes 500 as the second argument, unlike the start and end
        // commands.
        byte[] response = serialUtil.sendCommandAndReceive(Serial.merge(CMD_SET_PROCESS_DFU, data), 500);
        if (response != null) {

            // state8 error
            if (response[12] != 0x00) {
                return -1;
            }

            // state9 error
            if ((response[16] != 0x00) || (response[17] != 0x00) || (response[18] != 0x00) || (response[19] != 0x00)) {
                return -2;
            }
            return 0;
        }
        return -3;
    }

    private int setEndDfu() {
        Log.d(TAG, "CMD_SET_END_DFU");
        byte[] response = serialUtil.sendCommandAndReceive(CMD_SET_END_DFU);
        if (response != null) {

            // state8 error
            if (response[12] != 0x00) {
                return -1;
            }

            // state9 error
            if ((response[16] != 0x00) || (response[17] != 0x00) || (response[18] != 0x00) || (response[19] != 0x00)) {
                return -2;
            }
            return 0;
        }
        return -3;
    }

    /**
     * @param path : bin file path
     * @return 0 : success, <0 : fail
     */
    private  int upgradeBin(String path) {

        if (path == null) {
            return PATH_IS_NULL;
        }

        File mFile = new File(path);
        // A path that is missing or names a directory both return FILE_NOT_EXIXT.
        if (!mFile.isFile() || !mFile.exists()) {
            return FILE_NOT_EXIXT;
        }

        byte[] data = UpgradeUtil.getBinData(mFile);
        if (data == null) {
            return CAN_NOT_GET_BIN_DATA;
        }

        // The first 64 bytes are a header holding a little-endian CRC at 4..7. That field is
        // zeroed in the copy before the CRC is computed over all 64 bytes, so the stored value is
        // not part of its own check.
        byte[] imageHead = new byte[64];
        System.arraycopy(data, 0, imageHead, 0, 64);
        int h_crc = 0x0000 | ((imageHead[4] << 0 ) & 0x000000FF) |  ((imageHead[5] << 8 ) & 0x0000FF00) | ((imageHead[6] << 16 ) & 0x00FF0000) |  ((imageHead[7] << 24) & 0xFF000000) ;
        imageHead[4] = 0x00;
        imageHead[5] = 0x00;
        imageHead[6] = 0x00;
        imageHead[7] = 0x00;
        long calCrc = UpgradeUtil.calCRC(imageHead, imageHead.length);
        if (h_crc != calCrc) {
            return BIN_HEAD_CRC_CHECK_FAIL;
        }

        // The size at header bytes 12..15 must equal the bytes after the header. A 2164-byte file
        // needs an imageSize of 2100.
        int imageSize = 0x0000 | ((imageHead[12] << 0 ) & 0x000000FF) |  ((imageHead[13] << 8 ) & 0x0000FF00) | ((imageHead[14] << 16 ) & 0x00FF0000) |  ((imageHead[15] << 24) & 0xFF000000) ;
        if (data.length - imageHead.length != imageSize) {
            return LENGTH_OF_IMAGE_IS_WRONG;
        }

        byte[] imageData = new byte[data.length - 64];
        System.arraycopy(data, 64, imageData, 0, imageData.length);
        // The second CRC, at header bytes 16..19, covers everything after the 64-byte header.
        int imageData_crc = 0x0000 | ((imageHead[16] << 0 ) & 0x000000FF) |  ((imageHead[17] << 8 ) & 0x0000FF00) | ((imageHead[18] << 16 ) & 0x00FF0000) |  ((imageHead[19] << 24) & 0xFF000000) ;

        long calCrc_imageData = UpgradeUtil.calCRC(imageData, imageData.length);
        if (imageData_crc != calCrc_imageData) {
            return BIN_DATA_CRC_CHECK_FAIL;
        }

        /* download file */
        // head check：Huf D
        if (data[64] != 0x48 || data[65] != 0x75 || data[66] != 0x66 || data[67] != 0x44) {
            return DFU_HEAD_CHECK_FAIL;
        }

        // The block count at file bytes 68..71 must satisfy blockCount * 1040 + 20 == imageSize.
        // For 2 blocks, that is 2 * 1040 + 20 = 2100, matching a 2164-byte file.
        int blockCount = 0x0000 | ((data[68] << 0 ) & 0x000000FF) |  ((data[69] << 8 ) & 0x0000FF00) |  ((data[70] << 16) & 0x00FF0000) |  ((data[71] << 24) & 0xFF000000);
        if ((blockCount * 1040 + 20) != imageSize) {
            return BLOCK_COUNT_CHECK_FAIL;
        }

        byte[] mode = new byte[4];
        if (getMode(mode) != 0) {
            return GET_MODE_FAIL;
        }

        // A mode value of 1 (app) triggers the switch sequence: set flag, enter reset, wait 1000
        // ms, query again, and require 0. Any other value, including 0, skips the switch.
        int nowMode = 0x0000 | ((mode[0] << 0 ) & 0x000000FF) |  ((mode[1] << 8 ) & 0x0000FF00) |  ((mode[2] << 16) & 0x00FF0000) |  ((mode[3] << 24) & 0xFF000000);
        // 应用模式下先切换到bootloader
        if (nowMode == 1) {
            if (setUpgradeFlag() != 0) {
                return SET_FLAG_FAIL;
            }

            if (setEnterReset() != 0) {
                return SET_ENTER_RESET_FAIL;
            }

            if (UpgradeUtil.sleep(1000) != 0) {
                return SLEEP_EXCEPTION;
            }

            if (getMode(mode) != 0) {
                return GET_MODE_FAIL_AFTER_RESET;
            }

            nowMode = 0x0000 | ((mode[0] << 0 ) & 0x000000FF) |  ((mode[1] << 8 ) & 0x0000FF00) |  ((mode[2] << 16) & 0x00FF0000) |  ((mode[3] << 24) & 0xFF000000);
            if (nowMode != 0) {
                return SET_MODE_TO_BOOTLOADER_FAIL;
            }
        }

        // The 20 bytes at 64..83, which include the four checked head bytes and the block count,
        // are passed to the start command.
        byte[] arg4StartDfu = new byte[20];
        System.arraycopy(data, 64, arg4StartDfu, 0, 20);
        if (setStartDfu(arg4StartDfu) != 0) {
            return START_DFU_FAIL;
        }

        // The remainder from offset 84 is sent in order as 1040-byte blocks. With 2 blocks they
        // are bytes 84..1123 and 1124..2163. One buffer is overwritten on each pass, and the first
        // failing block stops the upgrade.
        byte[] downloadBinData = new byte[data.length - 64 - 20];
        System.arraycopy(data, 84, downloadBinData, 0, data.length - 64 - 20);

        byte[] binData4processDfu = new byte[1040];
        for (int i = 0; i < blockCount; ++i) {
            System.arraycopy(downloadBinData, i * 1040, binData4processDfu, 0, 1040);
            if (setProcessDfu(binData4processDfu) != 0) {
                return PROCESS_DFU_FAIL;
            }
        }

        // After the last block, the end command runs, and then CMD_SET_ENTER_RESET is sent again.
        // A failure of either step is reported before 0 can be returned.
        if (setEndDfu() != 0) {
            return END_DFU_FAIL;
        }

        if (setEnterReset() != 0) {
            return SET_ENTER_RESET_FAIL;
        }

        return 0;
    }
}
