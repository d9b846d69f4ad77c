package com.draleza.cfa.component;

import java.io.ByteArrayOutputStream;

/*
 * Utility class that writes a byte buffer to be sent to the TCA server.
 */
class SendBuffer {

	ByteArrayOutputStream baos = new ByteArrayOutputStream();
	
	SendBuffer() {
	}
	
	byte[] toBuffer() {
		// The extra zero marks the end. Example: segments "a" and "b" give a\0b\0\0. Each call
		// appends another zero.
		baos.write(0);
		return baos.toByteArray();
	}
	
	// append a segment followed by a zero terminator
	void putBuf(byte[] b) {
		baos.write(b, 0, b.length);
		baos.write(0);
	}
}
