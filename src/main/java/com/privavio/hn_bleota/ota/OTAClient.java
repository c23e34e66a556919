/*
 * Drives a firmware update over a BLE peripheral: it loads an image file into memory, parses its
 * 12-byte little-endian header and walks the device through a control-point handshake. otaInit
 * enables notifications on the control characteristic, otaLoadFMImageFromFile reads the file, and
 * otaStartDFU writes an AES-encrypted start frame. The device's notifications, fed to
 * otaProcessControlPointResponse, trigger the push-image command. From then on, write completions
 * reported to onCharacteristicWrite drive a loop that sends chunks of up to 20 bytes until the
 * buffer is used up, then request validation and finally activate-and-reset or an immediate reset.
 * The steps share the loaded buffer, the parsed header, the sent-byte counter and the mOtaing
 * flag.
 */
package com.privavio.hn_bleota.ota;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import com.privavio.hn_bleota.ble.Peripheral;
import com.privavio.hn_bleota.ble.UIUtils;
import com.realsil.android.blehub.dfu.DfuService;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Timer;
import java.util.UUID;

public class OTAClient {
    private static final String TAG = OTAClient.class.getSimpleName ();

    /**
     * Reports progress to the caller: onGetFileVersion after an image is parsed, onSendAUnit after
     * each acknowledged data chunk, and onOTAFinishedWithStatus with 0 when loading or the start
     * write fails, or with the device's result byte when validation is answered.
     */
    public interface Callback {
        public void onReadFWVersion(short patchVer);

        public void onGetFileVersion(short firmwareVersion, int fileSize);

        public void onOTAFinishedWithStatus(int state);


        public void onSendAUnit(int sended, int total);
    }


    public static final UUID SERVICE_UUID = UUID.fromString ("0000E0FF-3c17-d293-8e48-14fe2e4da212");
    public static final UUID SERVICE_OTA_INTERFACE = UUID.fromString ("0000d0ff-3C17-D293-8E48-14FE2E4DA212");
    public static final UUID CHAR_OTA_ENTER = UUID.fromString ("0000ffd1-0000-1000-8000-00805f9b34fb");
    public static final UUID CHAR_OTA_BDADDR = UUID.fromString ("0000ffd2-0000-1000-8000-00805f9b34fb");
    public static final UUID CHAR_OTA_PATCH_VERSION = UUID.fromString ("0000ffd3-0000-1000-8000-00805f9b34fb");
    public static final UUID CHAR_OTA_APP_VERSION = UUID.fromString ("0000ffd4-0000-1000-8000-00805f9b34fb");

    public static final UUID SERVICE_DFU = UUID.fromString ("00006287-3C17-D293-8E48-14FE2E4DA212");
    public static final UUID AN_DEVICE_DFU_DATA = UUID.fromString ("00006387-3c17-d293-8e48-14fe2e4da212");
    public static final UUID AN_DEVICE_FIRMWARE_UPDATE_CHAR = UUID.fromString ("00006487-3c17-d293-8e48-14fe2e4da212");

    /**
     * Result codes sent back by the device as the third byte of a response notification; only the
     * success value is compared by name.
     */
    public static final int ERROR_STATE_SUCCESS = 0x01;
    public static final int ERROR_STATE_OPCODE_NOT_SUPPORTED = 0x02;
    public static final int ERROR_STATE_INVALID_PARA = 0x03;
    public static final int ERROR_STATE_OPRERATION_FAILED = 0x04;
    public static final int ERROR_STATE_DATA_SIZE_EXCEEDS = 0x05;
    public static final int ERROR_STATE_CRC_ERROR = 0x06;

    /**
     * First byte of each control-point frame written to the device; OPCODE_DFU_RESPONSE_CODE is
     * instead the first byte of a notification from the device, whose second byte names the
     * request being answered.
     */
    public static final int OPCODE_DFU_START_DFU = 0x01;
    public static final int OPCODE_DFU_RECEIVE_FW_IMAGE = 0x02;
    public static final int OPCODE_DFU_VALIDATE_FW_IMAGE = 0x03;
    public static final int OPCODE_DFU_ACTIVE_IMAGE_RESET = 0x04;
    public static final int OPCODE_DFU_RESET_SYSTEM = 0x05;
    public static final int OPCODE_DFU_REPORT_RECEIVED_IMAGE_INFO = 0x06;
    public static final int OPCODE_DFU_PACKET_RECEIPT_NOTIFICATION_REQUEST = 0x07;
    public static final int OPCODE_DFU_RESPONSE_CODE = 0x10;
    public static final int OPCODE_DFU_PACKET_RECEIPT_NOTIFICATION = 0x11;

    /**
     * Milliseconds slept between data chunk writes in onCharacteristicWrite; being static,
     * setUpdateInterval changes it for every instance.
     */
    private static int mUpdateInterval = 15;//Ota更新的间隔时间

    private File mImageFile;
    private ImageHeader mImageHeader;
    /**
     * mBuffer holds the whole image file; mDataBuf is the part of it from offset onward that is
     * actually streamed.
     */
    private byte[] mBuffer;
    private byte[] mDataBuf;

    /**
     * Set when the push-image command is written and cleared once all bytes are acknowledged or
     * the connection is lost; it decides whether a completed control write starts streaming.
     */
    private boolean mOtaing;
    /**
     * Count of data bytes the device has acknowledged, which is also the index of the next chunk
     * to send.
     */
    private int mSendedFileSize;

    private BufferedInputStream mBufferedInputStream;
    private Timer mTimer;
    private Callback mCallback;

    private Peripheral mPeripheral;

    public OTAClient(Peripheral peripheral) {
        mPeripheral = peripheral;
    }

    public static void setUpdateInterval(int updateInterval) {
        mUpdateInterval = updateInterval;
    }

    /**
     * Must run before otaStartDFU, or the device's responses to control writes never arrive as
     * notifications here.
     */
    public void otaInit() {
        Log.d(TAG, "OTA Step1: Enable Notify");
        otaSetNotifyOfControlPoint(true);
    }

    public void otaSetNotifyOfControlPoint(boolean set) {
        mPeripheral.setNotify (SERVICE_DFU, AN_DEVICE_FIRMWARE_UPDATE_CHAR, set);
    }

    /**
     * Initialises AES with the DfuService key, then reads the whole file in one read call, sized
     * by available(), which for a file stream is the remaining file length; a missing or
     * unreadable file is only printed and no callback fires.
     */
    public void otaLoadFMImageFromFile(File file) {
        mImageFile = file;
        try {
            if(!DfuService.aesInit(3,DfuService.mSecretkey)){
                Log.e(TAG, "encrpt initial error, key length is: "+DfuService.mSecretkey.length);}
            else {
                Log.d(TAG, "aes init success with key length: "+DfuService.mSecretkey.length);
            }
            mBufferedInputStream = new BufferedInputStream (new FileInputStream (mImageFile));
            try {
                mBuffer = new byte[mBufferedInputStream.available ()];       //mBuffer:整个bin文件数据流
                mBufferedInputStream.read (mBuffer);                        //mImageHeader:bin文件头部12个字节的数据，包括了关于整个文件的信息和内容
            } finally {
                mBufferedInputStream.close ();
            }
            // The first 12 bytes are five little-endian shorts followed by two single bytes; for
            // example, leading bytes 0x0C 0x00 give offset 12.
            ByteBuffer buffer = ByteBuffer.wrap (mBuffer, 0, 12);
            buffer.order (ByteOrder.LITTLE_ENDIAN);
            mImageHeader = new ImageHeader ();
            mImageHeader.offset = buffer.getShort (); //2
            mImageHeader.signature = buffer.getShort ();//4
            mImageHeader.version = buffer.getShort ();//6
            mImageHeader.checksum = buffer.getShort ();//8
            mImageHeader.length = buffer.getShort ();//10
            mImageHeader.otaFlag = buffer.get ();//11
            mImageHeader.reserved8 = buffer.get ();//12
            Log.d (TAG, mImageHeader.offset + " " + mImageHeader.signature + " " + mImageHeader.version + " " + mImageHeader.checksum + " " +
                mImageHeader.length + " " + mImageHeader.otaFlag + " " + mImageHeader.reserved8);
            // The header length counts 4-byte words, so a length of 256 is reported as a file size
            // of 1024 bytes.
            if(mCallback != null) mCallback.onGetFileVersion (mImageHeader.version, mImageHeader.length * 4);
        } catch (FileNotFoundException e) {
            e.printStackTrace ();
        } catch (IOException e) {
            e.printStackTrace ();
        }
    }

    public void otaStartDFU(){
        // An image that could not be loaded fails the update as a refused write does.
        if (mBuffer == null) {
            if (mCallback != null) mCallback.onOTAFinishedWithStatus (0);
            return;
        }
        byte[] startdfu=new byte[17];
        startdfu[0]=OPCODE_DFU_START_DFU;
        // Bytes 12 to 27 of the image are copied after the start opcode, giving a 17-byte frame;
        // the image must be at least 28 bytes long.
        startdfu[1]=mBuffer[12];
        startdfu[2]=mBuffer[13];
        startdfu[3]=mBuffer[14];
        startdfu[4]=mBuffer[15];

        startdfu[5]=mBuffer[16];
        startdfu[6]=mBuffer[17];
        startdfu[7]=mBuffer[18];
        startdfu[8]=mBuffer[19];
        startdfu[9]=mBuffer[20];
        startdfu[10]=mBuffer[21];
        startdfu[11]=mBuffer[22];
        startdfu[12]=mBuffer[23];
        startdfu[13]=mBuffer[24];
        startdfu[14]=mBuffer[25];
        startdfu[15]=mBuffer[26];
        startdfu[16]=mBuffer[27];

        Log.d (TAG, "The Start DFU" + Arrays.toString (startdfu));

        // The file is reopened only to read its header fields, and the stream is closed before
        // binFileOffset and the other accessors are called.
        BinInputStream bf=null;
        try {
            bf = openInputStream (mImageFile.getPath ());
            bf.close ();
        } catch (IOException e) {
            e.printStackTrace ();
            if (mCallback != null) mCallback.onOTAFinishedWithStatus (0);
            return;
        }

        // The frame sent is the opcode followed by the header fields in little-endian order; bytes
        // 13 to 16 stay zero, so bytes 1 to 16 form exactly one 16-byte block, e.g. version 0x0203
        // fills bytes 5 and 6 with 0x03 and 0x02.
        byte[] newstartdfu=new byte[17];
        newstartdfu[0]=OPCODE_DFU_START_DFU;
        newstartdfu[1]=(byte)(bf.binFileOffset ()&0xFF);
        newstartdfu[2]=(byte)(bf.binFileOffset ()>>8&0xFF);
        newstartdfu[3]=(byte) (bf.binFileSignature ()&0xFF);
        newstartdfu[4]=(byte) (bf.binFileSignature ()>>8&0xFF);
        newstartdfu[5]=(byte) (bf.binFileVersion ()&0xFF);
        newstartdfu[6]=(byte) (bf.binFileVersion ()>>8&0xFF);

        newstartdfu[7]=(byte) (bf.binFileChecksum ()&0xFF);
        newstartdfu[8]=(byte) (bf.binFileChecksum ()>>8&0xFF);
        newstartdfu[9]=(byte) (bf.binFileLength ()&0xFF);
        newstartdfu[10]=(byte) (bf.binFileLength ()>>8&0xFF);
        newstartdfu[11]=bf.binFileOtaFlag ();
        newstartdfu[12]=bf.binFileReserved8 ();

        //AES encryption of the start DFU header
        byte[] input = new byte[16];
        byte[] output = new byte[16];
        // Only the 16 bytes after the opcode are encrypted and written back in place, so the
        // opcode byte stays readable by the device.
        for (int i = 0; i < 16; i++) {
            input[i] = newstartdfu[i+1];
        }
        Log.i(TAG, "The original data is1: "+Arrays.toString(input));
        Log.d(TAG, "The original data is2: "+ UIUtils.byte2hex(input));

        DfuService.aes_encrypt(input, output);

        Log.i(TAG, "The encrypted data is1: "+Arrays.toString(output));
        Log.d(TAG, "The encrypted data is2: "+ UIUtils.byte2hex(output));

        for (int i = 0; i < 16; i++) {
            newstartdfu[i+1] = output[i];

        }

        // The encrypted start frame is written here; a failed write reports status 0 to the
        // callback, which is not one of the ERROR_STATE codes.
        if(!mPeripheral.write(SERVICE_DFU,AN_DEVICE_FIRMWARE_UPDATE_CHAR,newstartdfu,true)){
            Log.d(TAG, "otaStartDFU: write false");
            if (mCallback != null) mCallback.onOTAFinishedWithStatus (0);
        }
    }

    /**
     * Throws if the path cannot be opened, which otaStartDFU turns into a status-0 finish.
     */
    private BinInputStream openInputStream (String filePath) throws IOException {
        Log.d(TAG, "openInputStream()");
        return new BinInputStream(new FileInputStream(filePath));
    }

    /**
     * mOtaing is set before the write so that the write-completion callback for this command
     * starts streaming data.
     */
    public void otaPushImageToTarget() {
        mOtaing = true;
        // The frame is the opcode, the header signature in little-endian order and the data start
        // position; the last three bytes stay zero.
        byte[] pushImg = new byte[7];
        pushImg[0] = OPCODE_DFU_RECEIVE_FW_IMAGE;
        pushImg[1] = (byte) (mImageHeader.signature & 0xFF);
        pushImg[2] = (byte) (mImageHeader.signature >> 8 & 0xFF);
        pushImg[3] = 12;//bin文件数据流中固件数据的实际起始位置（数据流中的第13位开始就是固件数据）（0x0C 00 00 00）
        mPeripheral.write(SERVICE_DFU, AN_DEVICE_FIRMWARE_UPDATE_CHAR, pushImg, true);
    }

    /**
     * Start index in mBuffer for streaming; at 0 the header bytes are sent along with the
     * firmware, e.g. a 1036-byte file yields a 1036-byte mDataBuf.
     */
    int offset=0;

    public void startSendData() {
        mDataBuf=new byte[mBuffer.length-offset];
        System.arraycopy(mBuffer,offset,mDataBuf,0,mBuffer.length-offset);

        int dataSize=mImageHeader.length*4;

        Log.d(TAG, "data len: "+dataSize+" buffer len: "+mDataBuf.length);
        // The counter restarts at zero so the first chunk comes from the start of mDataBuf; later
        // chunks are sent from onCharacteristicWrite.
        mSendedFileSize = 0;
        Log.d(TAG, Arrays.toString(mDataBuf));
        sendData();
    }


    public void sendData () {
        // Chunks are 20 bytes until fewer remain: with 45 bytes, chunks start at 0, 20 and 40, and
        // the last one is 45 - 40 = 5 bytes; when exactly 20 remain, the else branch also gives
        // 20.
        int sendLen = (mSendedFileSize + 20) < mDataBuf.length ? 20 : (mDataBuf.length - mSendedFileSize);
        byte[] sendData = new byte[sendLen];
        System.arraycopy(mDataBuf, mSendedFileSize, sendData, 0, sendLen);
        Log.d (TAG, "send:" + Arrays.toString (sendData));

        // Data goes to the data characteristic with the last argument false, unlike the control
        // writes, which pass true.
        mPeripheral.write(SERVICE_DFU, AN_DEVICE_DFU_DATA, sendData, false);

        // Any state other than connected stops the timer and clears the in-progress flag, but the
        // chunk has already been queued.
        if(mPeripheral.getState()!= Peripheral.STATE_CONNECTED) {
            if (mTimer != null) mTimer.cancel(); mOtaing = false;
        }
    }

    /**
     * Sent after the last data chunk is acknowledged; the frame is the opcode followed by the
     * header signature in little-endian order.
     */
    public void otaValidFW() {
        byte[] validFW = new byte[3];
        validFW[0] = OPCODE_DFU_VALIDATE_FW_IMAGE;
        validFW[1] = (byte) (mImageHeader.signature & 0xFF);
        validFW[2] = (byte) (mImageHeader.signature >> 8 & 0xFF);
        mPeripheral.write(SERVICE_DFU, AN_DEVICE_FIRMWARE_UPDATE_CHAR, validFW, true);
    }

    public void otaActiveAndReset() {
        byte[] cmd=new byte[1];
        cmd[0] = OPCODE_DFU_ACTIVE_IMAGE_RESET;
        mPeripheral.write(SERVICE_DFU, AN_DEVICE_FIRMWARE_UPDATE_CHAR, cmd, true);
    }

    /**
     * Resets the device without the activate step; it is sent when validation is answered with a
     * failure.
     */
    public void otaImmediatelyReset() {
        byte[] cmd=new byte[1];
        cmd[0] = OPCODE_DFU_RESET_SYSTEM;
        mPeripheral.write(SERVICE_DFU, AN_DEVICE_FIRMWARE_UPDATE_CHAR, cmd, true);
    }

    /**
     * Handles a control-point notification: a successful start response leads to the push-image
     * command, and a validation response is reported to the callback before the activate or reset
     * command is written; a failed start response does nothing.
     */
    public void otaProcessControlPointResponse(byte[] value) {
        // Values shorter than 3 bytes leave every field at 0, which matches no opcode, so they are
        // ignored.
        ResponseHeader rh = new ResponseHeader(value);
        if (rh.opcode == OPCODE_DFU_RESPONSE_CODE) {
            if (rh.reqOpcode == OPCODE_DFU_REPORT_RECEIVED_IMAGE_INFO) {
                // image info reports are ignored
            } else if (rh.reqOpcode == OPCODE_DFU_START_DFU) {
                if (rh.rspValue == ERROR_STATE_SUCCESS) {
                    Log.d(TAG, "OTA Step5: otaPushImageToTarget");
                    otaPushImageToTarget();
                }
            } else if (rh.reqOpcode == OPCODE_DFU_VALIDATE_FW_IMAGE) {
                if (rh.rspValue == ERROR_STATE_SUCCESS) {
                    Log.d (TAG, "OTA Step7: otaActiveAndReset");
                    if (mCallback != null) mCallback.onOTAFinishedWithStatus (rh.rspValue);
                    otaActiveAndReset();
                } else {
                    Log.e(TAG, "OTA otaValidFW fail code: " + rh.rspValue);
                    if (mCallback != null) mCallback.onOTAFinishedWithStatus (rh.rspValue);
                    otaImmediatelyReset();
                }
            }
        }
    }

    /**
     * Each data write completion advances the counter and either sends the next chunk after
     * mUpdateInterval ms or, once all bytes are acknowledged, waits 500 ms and requests
     * validation. The sleeps block the thread delivering the callback.
     */
    public void onCharacteristicWrite (Peripheral peripheral, BluetoothGattCharacteristic characteristic, int status) {
        if (characteristic.getUuid ().equals (OTAClient.AN_DEVICE_DFU_DATA)) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // The characteristic still holds the chunk just written, so its length is the
                // number of bytes acknowledged.
                mSendedFileSize += characteristic.getValue ().length;
                Log.e(TAG, "write: "+mSendedFileSize+" total: "+mDataBuf.length);
                if (mCallback != null) mCallback.onSendAUnit (mSendedFileSize, mDataBuf.length);
            }
            // A failed write leaves the counter unchanged, so the same chunk is sent again after
            // the delay.
            if (mSendedFileSize >= mDataBuf.length) {
                mOtaing = false;
                mSendedFileSize = 0;
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                otaValidFW();
            } else {
                try {
                    Thread.sleep (mUpdateInterval);
                } catch (InterruptedException e) {
                    e.printStackTrace ();
                }
                sendData();
            }
        } else if (characteristic.getUuid ().equals (OTAClient.AN_DEVICE_FIRMWARE_UPDATE_CHAR)) {
            // The start and validation writes also complete here, but mOtaing is false then, so
            // only the push-image write starts streaming.
            if (mOtaing) {
                startSendData();
            }
        }
    }

    public Callback getCallback() {
        return mCallback;
    }

    public void setCallback(Callback mCallback) {
        this.mCallback = mCallback;
    }

    public boolean isOtaing () {
        return mOtaing;
    }

    public void setOtaing (boolean otaing) {
        mOtaing = otaing;
    }

    public void otaGetTargetImageInfo() {
    }

    /**
     * Fields of the 12-byte image header in file order; length is in 4-byte words.
     */
    public static class ImageHeader {

        public short offset;
        public short signature;
        public short version;
        public short checksum;
        public short length;
        public byte otaFlag;
        public byte reserved8;

    }

    /**
     * The three leading bytes of a control-point notification: notification opcode, the request
     * opcode being answered and its result code.
     */
    public static class ResponseHeader {

        byte opcode;
        byte reqOpcode;
        byte rspValue;

        public ResponseHeader(byte[] array) {
            if (array.length >= 3) {
                opcode = array[0];
                reqOpcode = array[1];
                rspValue = array[2];
            }
        }

    }
}
