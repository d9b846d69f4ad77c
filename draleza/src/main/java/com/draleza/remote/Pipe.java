package com.draleza.remote;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Pipe implements the communications mechanism between a
 * TCA component running on the client machine, and the corresponding
 * TCA server using the Socket interface.
 * 
 * The pipe can be used as a connection on the server, 
 * <pre>
 *       ServerSocket s = new ServerSocket(port)
 *       Pipe connection = new Pipe(s.accept())
 * </pre>
 * 
 * with the client side
 * <pre>
 * 
 *        Pipe connection = new Pipe(new Socket(hostname, port))
 * </pre>
 * 
 * The protocol used defines three fields that make up a request:
 * <UL>
 * <LI>A single byte type to indicate if this is a client request,
 * a service request or some other thing.
 * <LI>A command or service name.
 * <LI>An unknown number of items, depending on type.
 * </UL>
 * 
 * To send this a method must 
 * <OL>
 * <LI>reset the pipe.
 * <LI>set the request type.
 * <LI>send the request to send.
 * <LI>send in order the items that form the request.
 * <LI>call the exchange() method, which will write the request to
 * the socket and then wait for a result.
 * </OL>
 * 
 * The Pipe can also be used for other stuff, such as for the 
 * client and server to exchange messages used to control the whole
 * process.
 */
final class Pipe extends Object
{
	private Socket socket;
	private InputStream input;
	private OutputStream output;
	private String ErrorMsg;
	private PipeBuffer buffer;
	private int status;
	private int MAXBUF = 4000;
	
	/**
	 * Create a new Pipe connection, which is not connected yet.
	 */
	public Pipe() {
		this.buffer = new PipeBuffer();
	}
	
	/**
	 * Create the Pipe communications.
	 * 
	 * @param s Socket The Socket to use for communication.
	 */
	public Pipe(Socket s) throws IOException {
		this.socket = s;
		this.buffer = new PipeBuffer();
		this.input = socket.getInputStream();
		this.output = socket.getOutputStream();
	}
	
	/**
	 * Connect to the specified host and port number.
	 */
	public void connect(String server, int port) throws IOException {
		this.socket = new Socket(server, port);
		this.socket.setTcpNoDelay(true);
		this.input = socket.getInputStream();
		this.output = socket.getOutputStream();
	}
	
	/**
	 * Get the error message if there was an error
	 */
	public String getErrorMsg() {
		return ErrorMsg;
	}

	/**
	 * Append the passed byte array to the buffer
	 * 
	 * @param b byte[] An array of bytes to send
	 */
	public void putBytes(byte[] b) {
		buffer.putBytes(b);
	}
	
	/**
	 * Store a string as the next item in the buffer. This automatically
	 * adds a null byte on the end of the string.
	 * 
	 * @param s String The String to convert.
	 */
	public void putStr(String s) {
		putBytes(Convert.StrToBytes(s));
		buffer.putByte((byte)0);
	}
	
	/**
	 * Put a byte into the buffer
	 * 
	 * @param b byte The byte to appedn to the buffer.
	 */
	public void putByte(byte b) {
		buffer.putByte(b);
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
	 * Reset the buffer and append the command string.
	 * 
	 * @param cmd String The command name.
	 */
	public void putCmd(String cmd) {
		reset();
		putStr(cmd);
	}

	/**
	 * Get the next record length
	 * @return int The length of the record.
	 */
	public int getRecLen() {
		return buffer.getRecLen();
	}
	
	/**
	 * Put a record length.  This method checks if the size of the buffer
	 * to fit the next record of this length.  If it doesn't write the buffer
	 * and start a new one.
	 * @param rlen int The record length
	 */
	public void putRecLen(int rlen) throws IOException {
		if (buffer.Length() + rlen + 2 > MAXBUF) {
			write(buffer);
		}
		buffer.putRecLen(rlen);
	}

	/**
	 * Return true if a record of this length would not fit in the buffer.
	 */
	public boolean wontTake(int rlen) {
		return (buffer.Length() + rlen + 2 > MAXBUF);
	}
	
	/**
	 * Set the package type.
	 */
	public void setType(int type) {
		buffer.Buffer()[0] = (byte) (48 + type);
	}
	
	/**
	 * Get the length of the current buffer.
	 * 
	 * @return int The length of the current buffer.
	 */
	public int Length() {
		return buffer.Length();
	}

	/**
	 * Get the next buffer item converted as an int.  This uses getBytes() to
	 * retrieve the next buffer item and then converts it appropriately for
	 * an int type.
	 * @return int The next buffer item converted to an int type
	 */
	public int getInt() {
		return Convert.BytesToInt(getBytes());
	}

	/**
	 * Get the result as an array of bytes. This just the next item in the buffer
	 * converted into an array of bytes.
	 * 
	 * @return byte[] An array of bytes of the next buffer item.
	 */
	public byte[] getBytes() {
		return buffer.getBytes();
	}
	
	/**
	 * Get the result as a string. This just uses the getBytes() method to
	 * retrieve the next buffer item and then returns the item as a string.
	 * 
	 * @return String The next buffer item as a string.
	 */
	public String getStr() {
		return Convert.BytesToStr(getBytes());
	}

	/**
	 * Write the contents to the socket, and then wait for the result.
	 */
	public void exchange() throws IOException {
		write(buffer);
		buffer.Reset();
		read(buffer);
	}

	/**
	 * Write the contents to the socket, and then wait for the result.
	 */
	public void exchange(PipeBuffer pbuf) throws IOException {
		write(pbuf);
		pbuf.Reset();
		read(pbuf);
	}

	/**
	 * Reset the buffer.
	 */
	public void reset() {
		buffer.Reset();
	}
	
	/**
	 * Write a buffer contents to output
	 * @param pbuf PipeBuffer The buffer to write
	 */
	private void write(PipeBuffer pbuf) throws IOException {
		int m, n = pbuf.Length();
		m = n;
		byte[] head = new byte[6];
		head[0] = (byte)(48 + status);
		head[5] = 0;
		// Four digits and a zero, or five digits over 9999.
		int digits = n > 9999 ? 5 : 4;
		for (int i = 0; i < digits; i++) {
			head[digits - i] = (byte)(48 + (m % 10));
			m /= 10;
		}
		output.write(head, 0, 6);
		output.write(pbuf.Buffer(), 0, n);
		output.flush();
		pbuf.Reset();
	}
	
	/**
	 * Read a buffer contents from input
	 * @param pbuf PipeBuffer The buffer to read into
	 */
	private void read(PipeBuffer pbuf) throws IOException {
		byte[] head = new byte[6];
		int n = 0, numRead;
		int i;
		int off = 0;
		
		// The header may arrive in several reads.
		while (off < head.length && (numRead = input.read(head, off, head.length - off)) > 0)
			off += numRead;
		if (off != head.length)
			throw new TCARemoteException("Pipe Error: header length");

		off = 0;
		status = head[0] - 48;
		for (i = 0; i < 5 && head[1 + i] >= 48; i++) {
			n *= 10;
			n += head[1 + i] - 48;
		}
		
		pbuf.Allow(n);
		
		while (n > 0) {
			numRead = input.read(pbuf.Buffer(), off, n);
			if (numRead < 0)
				throw new TCARemoteException("Pipe Error: buffer length");
			off += numRead;
			n -= numRead;
		}
		
		if (status != 0) {
			ErrorMsg = new String(pbuf.getBytes());
			throw new TCARemoteException(ErrorMsg);
		}
	}
	
	/**
	 * Read a buffer contents from input.
	 * If they are no more data then an InterruptedIOException
	 * will be thrown, but will be caught and reflected in the return
	 * value of the function.
	 * 
	 * @return boolean True if the read was successful, false if nothing to read
	 * @throws IOException
	 */
	public boolean Read() throws IOException {
		buffer.Reset();
		try {
			read(buffer);
			return true;
		} catch (InterruptedIOException e) {
			return false;
		}
	}

	/**
	 * Write the standard buffer contents to output.
	 */
	public void Write() throws IOException {
		write(buffer);
	}

	/**
	 * Flush (ie: write) the contents of the buffer iff anything is
	 * in it.
	 */
	public void Flush() throws IOException {
		if (buffer.Length() > 0)
			write(buffer);
	}
	
	/*
	 * Return true if the standard buffer is empty
	 */
	public boolean Empty() {
		return buffer.Empty();
	}
}
