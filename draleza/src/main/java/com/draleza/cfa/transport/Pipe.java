/*
 * Frames request and reply messages over one TCP socket. A caller starts a request with putCmd,
 * which resets the shared PipeBuffer, appends zero-terminated fields with put calls, then calls
 * exchange: the message goes out behind a 6-byte header, the buffer is reset, and the reply is
 * read into the same buffer so get calls read its fields in order. A non-zero status in a reply
 * header becomes a CFAException carrying the reply text. Optional logging copies raw received and
 * sent bytes to the files net.in and net.out.
 */
package com.draleza.cfa.transport;

import com.draleza.cfa.CFAException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.Socket;

public final class Pipe implements Serializable {
    private Socket socket = null;
    private InputStream input;
    private OutputStream output;
    private String ErrorMsg;
    PipeBuffer buffer;
    private int status;
    private boolean logging = false;
    private OutputStream logInput;
    private OutputStream logOutput;

    public Pipe() {
	buffer = new PipeBuffer();
    }

    public void connect(String server, int port) throws CFAException {
	connect(server, port, 0);
    }

    /**
     * A timeout of 0 makes socket reads block without limit.
     */
    public void connect(String server, int port, int timeout) throws CFAException {
	Socket s;

	try {
	    s = new Socket(server, port);
	    s.setSoTimeout(timeout);
	    connect(s);
	} catch (CFAException ex) {
	    throw ex;
	} catch (Exception ex) {
	    throw new CFAException("Connect Failed", ex);
	}
    }

    public void connect(String server, int port, String uniqueId) throws CFAException {
    }

    public void connect(Socket s) throws CFAException {
	try {
	    socket = s;
	    // Disabling Nagle's algorithm keeps small request frames from waiting to be coalesced
	    // before they are sent.
	    socket.setTcpNoDelay(true);
	    input = socket.getInputStream();
	    output = socket.getOutputStream();
	} catch (Exception ex) {
	    throw new CFAException("Connect Failed", ex);
	}
    }

    public void disconnect() throws CFAException {
	try {
	    socket.close();
	    if (logging) {
		logInput.close();
		logOutput.close();
	    }
	} catch (IOException ex) {
	    throw new CFAException("Disconnect failed", ex);
	}
    }

    public String getErrorMsg() {
	return ErrorMsg;
    }

    public void putBytes(byte[] buf) {
	buffer.putBytes(buf);
    }

    /**
     * Each string ends with a zero byte, which PipeBuffer.getBytes uses to find the end of a
     * field.
     */
    public void putStr(String s) {
	putBytes(Convert.StrToBytes(s));
	buffer.putByte((byte) 0);
    }

    public void putByte(byte b) {
	buffer.putByte(b);
    }

    public void putInt(int n) {
	putStr(Convert.IntToStr(n));
    }

    public void putCmd(String cmd) {
	reset();
	putStr(cmd);
    }

    public void putRecLen(int rlen) {
	buffer.putRecLen(rlen);
    }

    public int getInt() {
	return Convert.BytesToInt(getBytes());
    }

    public byte[] getBytes() {
	return buffer.getBytes();
    }

    public String getStr() {
	return Convert.BytesToStr(getBytes());
    }

    /**
     * The buffer is reset between write and read because write takes the byte count from the write
     * position.
     */
    public void exchange() throws CFAException {
	write(buffer);
	buffer.Reset();
	read(buffer);
    }

    public void exchange(PipeBuffer pbuf) throws CFAException {
	write(pbuf);
	pbuf.Reset();
	read(pbuf);
    }

    public void reset() {
	buffer.Reset();
    }

    /**
     * The header is a status digit followed by the body length as zero-padded decimal digits: 4
     * digits plus a zero byte up to 9999, otherwise 5 digits filling all six bytes. Example: 123
     * bytes give '0','0','1','2','3',0, and 12345 bytes give '0','1','2','3','4','5'.
     */
    private void write(PipeBuffer pbuf) throws CFAException {
	byte[] head = new byte[6];
	int i, n, m, digits;

	n = pbuf.Length();
	m = n;
	digits = n > 9999 ? 5 : 4;
	// status holds the status digit of the last reply, reset to zero after an error reply, and
	// goes out as the first header byte.
	head[0] = (byte) ('0' + status);
	head[5] = 0;
	for (i = 0; i < digits; i++) {
	    head[digits - i] = (byte) ('0' + m % 10);
	    m /= 10;
	}
	try {
	    logWrite(output, head, 0, 6);
	    logWrite(output, pbuf.Buffer(), 0, n);
	    output.flush();
	} catch (java.io.IOException ex) {
	    throw new CFAException("Pipe Error: write failed", ex);
	}
    }

    private void read(PipeBuffer pbuf) throws CFAException {
	byte[] head = new byte[6];
	int n, m, cc;

	n = 0;
	try {
	    // The header may arrive in several reads; the end of the stream before 6 bytes fails the
	    // exchange.
	    for (cc = 0; cc < head.length && (m = logRead(input, head, cc, head.length - cc)) > 0; cc += m)
		;
	    if (cc != head.length)
		throw new CFAException("Pipe Error: header length");

	    status = head[0] - '0';

	    // Length digits are read until the zero byte that ends a 4-digit length, or through all
	    // five places.
	    for (int i = 1; i < 6 && head[i] >= '0'; i++) {
		n *= 10;
		n += head[i] - '0';
	    }

	    // Reset left position at zero, so Allow makes the readable size exactly the body length,
	    // and get calls start at the body's first byte.
	    pbuf.Allow(n);
	    m = 0;
	    while (n > 0) {
		// A single read may return fewer bytes than asked for, so the loop keeps filling from
		// offset m until n bytes have arrived.
		cc = logRead(input, pbuf.Buffer(), m, n);
		if (cc < 0)
		    throw new CFAException("Pipe Error: buffer length");
		m += cc;
		n -= cc;
	    }
	    if (status != 0) {
		// Only the body text up to its first zero byte becomes the message; status is cleared
		// before throwing, so the next request header again carries zero.
		ErrorMsg = new String(pbuf.getBytes());
		status = 0;
		throw new CFAException(ErrorMsg);
	    }
	} catch (CFAException ex) {
	    throw ex;
	} catch (java.io.IOException ex) {
	    throw new CFAException("Pipe Error: read failed", ex);
	}
    }

    /**
     * Log files are opened in the working directory and only before a socket exists.
     */
    public void setLogging(boolean b) throws CFAException {
	if (b) {
	    if (socket != null) {
		throw new CFAException("Cannot set logging on once connection has been established");
	    }
	    try {
		logInput = new FileOutputStream("net.in");
		logOutput = new FileOutputStream("net.out");
	    } catch (IOException ex) {
		throw new CFAException("Couldn't open log file:", ex);
	    }
	} else {
	    logInput = null;
	    logOutput = null;
	}

	logging = b;
    }

    public boolean getLogging() {
	return logging;
    }

    private int logRead(InputStream is, byte[] b) throws IOException {
	int ret;

	ret = is.read(b);
	if (logging && ret > 0)
	    logInput.write(b, 0, ret);

	return ret;
    }

    private int logRead(InputStream is, byte[] b, int off, int len) throws IOException {
	int ret;

	ret = is.read(b, off, len);

	if (logging && ret > 0)
	    logInput.write(b, off, ret);

	return ret;
    }

    private void logWrite(OutputStream os, byte[] b) throws IOException {
	os.write(b);
	if (logging)
	    logOutput.write(b);
    }

    private void logWrite(OutputStream os, byte[] b, int off, int len) throws IOException {
	os.write(b, off, len);
	if (logging)
	    logOutput.write(b, off, len);
    }

    Socket getSocket() {
	return socket;
    }
}
