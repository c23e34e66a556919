/*
 * Wraps a firmware image stream and consumes its header in the constructor, so later reads through
 * the wrapper begin at the first byte after the header. The header fields stay available through
 * getters as raw signed values.
 */
package com.privavio.hn_bleota.ota;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Stream over a firmware image. Opening it reads the 12-byte little-endian header: offset,
 * signature, version, checksum and length (shorts), then the OTA flag and a reserved byte.
 */
public class BinInputStream extends FilterInputStream {

    private static final int HEADER_SIZE = 12;

    private short mOffset, mSignature, mVersion, mChecksum, mLength;
    private byte mOtaFlag, mReserved8;

    public BinInputStream(InputStream in) throws IOException {
        super(in);
        byte[] header = new byte[HEADER_SIZE];
        // readFully throws EOFException when the stream holds fewer than 12 bytes, so a short
        // image fails here instead of leaving some fields unset.
        new DataInputStream(in).readFully(header);
        ByteBuffer buffer = ByteBuffer.wrap(header);
        // Without this call ByteBuffer reads big-endian, so the bytes 0x34, 0x12 would give 0x3412
        // instead of 0x1234.
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        mOffset = buffer.getShort();
        mSignature = buffer.getShort();
        mVersion = buffer.getShort();
        mChecksum = buffer.getShort();
        mLength = buffer.getShort();
        mOtaFlag = buffer.get();
        mReserved8 = buffer.get();
    }

    /**
     * Header fields above 0x7FFF come back negative; for example, (short) 0xFFFF is -1 and becomes
     * 65535 here.
     */
    public static int toUnsigned(short value) {
        return value & 0xFFFF;
    }

    public short binFileOffset() {
        return mOffset;
    }

    public short binFileSignature() {
        return mSignature;
    }

    public short binFileVersion() {
        return mVersion;
    }

    public short binFileChecksum() {
        return mChecksum;
    }

    public short binFileLength() {
        return mLength;
    }

    public byte binFileOtaFlag() {
        return mOtaFlag;
    }

    public byte binFileReserved8() {
        return mReserved8;
    }
}
