package com.draleza.remote;

/**
 * The PipeBuffer handles the holding of the contents of a Pipe.  It is 
 * used to allow there to be efficient writes to the socket.
 */
final class PipeBuffer extends Object
{
	private int size = 0;
	private int position = 0;
	private byte[] buffer;
	private int mode;
	private static int READING = 1;
	private static int WRITING = 2;
	
	// Default number of bytes to expand the buffer by when it is too small.
	private static final int INC_SIZE = 256;
	
	/*
	 * Default constructor, has no buffer.
	 */
	public PipeBuffer() {
		buffer = null;
	}
	
	/**
	 * Construct a buffer with the specified array length.
	 */
	public PipeBuffer(int n) {
		buffer = new byte[n];
	}

	/**
	 * Read the next null terminated item from the buffer as a byte array
	 * (without the terminating null).
	 */
	public byte[] getBytes() {
		if (mode == WRITING)
			position = 0;
		
		mode = READING;
		
		int n = 0;
		int off = position;
		while (position < size && buffer[position++] != 0)
			n++;
			
		byte[] b = new byte[n];
		
		for (int i = 0; i < n; i++)
			b[i] = buffer[off + i];
		
		return b;
	}
	
	/**
	 * Get the buffer.
	 */
	public byte[] Buffer() {
		return buffer;
	}
	
	/**
	 * Get the amount of the buffer that is currently in use.
	 */
	public int Length() {
		return position;
	}

	/**
	 * Get the next record length.
	 */
	public int getRecLen() {
		if (mode == WRITING)
			position = 0;
			
		mode = READING;
		if (position < size) {
			byte hiByte = buffer[position++];
			if (position < size) {
				byte loByte = buffer[position++];
				int hi = hiByte & 0x00ff;
				int lo = loByte & 0x00ff;
				if (hi == 255 && lo == 255)
					return -1;
				else
					return (hi * 256 + lo);
			} else {
				return 0;
			}
		} else {
			return 0;
		}
	}

	/**
	 * Put a record length.  This method writes two bytes to the buffer.
	 * These represent the length of the next item to put in the buffer.
	 * 
	 * @param rlen int The length of the next item.
	 */
	public void putRecLen(int rlen) {
		byte hiByte;
		byte loByte;
		
		if (rlen < 0) {
			hiByte = (byte)-1;
			loByte = (byte)-1;
		} else {
			hiByte = (byte)(rlen / 256);
			loByte = (byte)(rlen % 256);
		}
		
		putByte(hiByte);
		putByte(loByte);
	}
	
	/**
	 * Append a byte[] to the end of the buffer.
	 * 
	 * @param b byte[] The byte array to append
	 */
	public void putBytes(byte[] b) {
		int i, len = b.length;
		
		Allow(len);
		for (i = 0; i < len; i++)
			buffer[position++] = b[i];
	}

	/**
	 * Append a byte to the end of the buffer.
	 * 
	 * @param b byte The byte array to append
	 */
	public void putByte(byte b) {
		Allow(1);
		buffer[position++] = b;
	}
	
	/**
	 * Store a string as the next item in the buffer. This automatically
	 * adds a null byte on the end of the string.
	 * 
	 * @param s String The String to convert.
	 */
	public void putStr(String s) {
		putBytes(Convert.StrToBytes(s));
		putByte((byte)0);
	}

	/**
	 * Concatenate an integer to the buffer.
	 * 
	 * @param n int The int to convert an send.
	 */
	public void putInt(int n) {
		putStr(Convert.IntToStr(n));
	}

	/**
	 * Reset the buffer and append the command string
	 * 
	 * @param cmd String The command name.
	 */
	public void putCmd(String cmd) {
		Reset();
		putStr(cmd);
	}

	/**
	 * Allow for n more bytes in this buffer.
	 */
	public void Allow(int n) {
		byte[] b1;
		int i, bufsize = 0;
		
		if (mode == READING)
			position = 0;
		mode = WRITING;
		
		if (buffer != null)
			bufsize = buffer.length;
		size = position + n;
			
		int free = bufsize - position;
		
		int inc = INC_SIZE;
		
		if (free >= n)
			return;
		if (free + inc < n)
			inc = n - free;
		bufsize += inc;
		b1 = new byte[bufsize];
		for (i = 0; i < position; i++)
			b1[i] = buffer[i];
		buffer = b1;
	}
	
	/**
	 * Reset this buffer back to the start (ready for overwriting contents).
	 * This sets position and size to 0.
	 */
	public void Reset() {
		position = 0;
		size = 0;
	}
	
	/**
	 * Return true if this buffer is empty.
	 */
	public boolean Empty() {
		return position >= size;
	}
}
