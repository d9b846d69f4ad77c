/*
 * Growable byte buffer shared by the writing and reading sides of a Pipe message, with one cursor.
 * put calls append at position, so Length reports the bytes written; after Reset and Allow on a
 * reply, get calls read forward from position up to size, the end of the valid data.
 */
package com.draleza.cfa.transport;

public final class PipeBuffer {
    private int size = 0;
    private int position = 0;
    private byte[] buffer;

    private static final int INC_SIZE = 256;

    public PipeBuffer() {
	buffer = null;
    }

    public PipeBuffer(int n) {
	buffer = new byte[n];
    }

    /**
     * Returns the bytes up to the next zero and skips past that terminator; at the end of the data
     * it returns an empty array. Example: "ab\0c" read from position 0 gives "ab" and leaves
     * position at 3.
     */
    public byte[] getBytes() {
	int i, n, off;
	byte[] b;

	n = 0;
	off = position;
	while (position < size && buffer[position++] != 0)
	    n++;

	b = new byte[n];
	for (i = 0; i < n; i++)
	    b[i] = buffer[off + i];

	return b;
    }

    public byte[] Buffer() {
	return buffer;
    }

    public int Length() {
	return position;
    }

    /**
     * Reads a big-endian two-byte length: bytes 1 and 44 give 300. The pair 255,255 or fewer than
     * two remaining bytes gives -1.
     */
    public int getRecLen() {
	byte hiByte, loByte;
	int hi, lo;

	if (position < size) {
	    hiByte = buffer[position++];
	    if (position < size) {
		loByte = buffer[position++];

		hi = hiByte & 0xFF;
		lo = loByte & 0xFF;

		if (hi == 255 && lo == 255)
		    return -1;
		return hi * 256 + lo;
	    }
	    return -1;
	}
	return -1;
    }

    /**
     * The reverse of getRecLen: 300 is written as 1,44, and any negative length as 255,255.
     */
    public void putRecLen(int rlen) {
	byte hiByte, loByte;

	if (rlen < 0) {
	    hiByte = (byte) 255;
	    loByte = (byte) 255;
	} else {
	    hiByte = (byte) (rlen / 256);
	    loByte = (byte) (rlen % 256);
	}

	putByte(hiByte);
	putByte(loByte);
    }

    public void putBytes(byte[] b) {
	int len, i;

	len = b.length;
	Allow(len);

	for (i = 0; i < len; i++)
	    buffer[position++] = b[i];
    }

    public void putByte(byte b) {
	Allow(1);

	buffer[position++] = b;
    }

    public void putStr(String s) {
	putBytes(Convert.StrToBytes(s));
	putByte((byte) 0);
    }

    public void putInt(int n) {
	putStr(Convert.IntToStr(n));
    }

    public void putCmd(String cmd) {
	Reset();
	putStr(cmd);
    }

    /**
     * Also sets size to position plus n on every call. The array grows by 256 bytes, or by exactly
     * the shortfall when that is larger; for example, an empty buffer asked for 1000 bytes gets
     * exactly 1000. The first position bytes are copied into the new array.
     */
    public void Allow(int n) {
	int bufsize, free, inc;
	byte[] cpybuf;

	bufsize = 0;
	if (buffer != null)
	    bufsize = buffer.length;

	size = position + n;
	free = bufsize - position;
	inc = INC_SIZE;
	if (free >= n)
	    return;
	else if (free + inc < n)
	    inc = n - free;
	bufsize = bufsize + inc;

	cpybuf = new byte[bufsize];
	for (int i = 0; i < position; i++)
	    cpybuf[i] = buffer[i];
	buffer = cpybuf;
    }

    /**
     * Keeps the array so the next message reuses its capacity.
     */
    public void Reset() {
	position = 0;
	size = 0;
    }

    public boolean Empty() {
	return position >= size;
    }
}
