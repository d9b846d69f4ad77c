package com.draleza.cfa.component;

/*
 * Utility class that reads a byte buffer produced by the TCA server.
 * The bytesToXXX functions don't work on buffers as delivered by the
 * nextService() function, but rather on separate zero terminated portions
 * of the buffer: the latter need to be unpacked using this utility class
 * first.
 */
class ReceiveBuffer {
	
	int bufpos;
	byte buf[];

	ReceiveBuffer(byte[] buffer) {
		setBuffer(buffer);
	}
	
	void setBuffer(byte[] buffer) {
		this.buf = buffer;
		this.bufpos = 0;
	}
		
	/**
	 * Returns the bytes up to the next zero and moves past that zero. Example: "ab\0c" gives "ab",
	 * then null, because no zero follows "c".
	 */
	byte[] nextBuf() {
		for(int i = bufpos; i < buf.length ; i++) {
			if(buf[i] == 0) {
				byte result[] = copyRange(buf, bufpos, i);
				// skip the zero terminator of this segment
				bufpos = i + 1;
				return result;
			}			
		}
		return null;
	}
	
	private byte[] copyRange(byte[] buf, int from, int to) {
		// to is exclusive, so two adjacent zeros give an empty array.
		byte[] b = new byte[to - from];
		for(int i = 0; i < b.length; i++) {
			b[i] = buf[from + i];
		}
		return b;
	}
	
}
