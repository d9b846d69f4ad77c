/*
 * Stand-in for the TCS server (not the real one): the framing that the client library and the
 * remote component server both use. A frame is a 6-byte header, a status digit and then the body
 * length as 4 digits and a zero, or as 5 digits over 9999, followed by zero-terminated fields.
 */
package tcsstub;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

class Frame {
    final int status;
    private final byte[] body;
    private int pos;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    Frame() {
        this(0, new byte[0]);
    }

    private Frame(int status, byte[] body) {
        this.status = status;
        this.body = body;
    }

    static Frame read(InputStream in) throws IOException {
        byte[] head = new byte[6];
        new DataInputStream(in).readFully(head);
        int n = 0;
        for (int i = 1; i < 6 && head[i] >= '0'; i++)
            n = n * 10 + head[i] - '0';
        byte[] body = new byte[n];
        new DataInputStream(in).readFully(body);
        return new Frame(head[0] - '0', body);
    }

    boolean more() {
        return pos < body.length;
    }

    byte[] next() {
        int start = pos;
        while (pos < body.length && body[pos] != 0)
            pos++;
        return Arrays.copyOfRange(body, start, pos++);
    }

    String str() {
        return new String(next(), StandardCharsets.ISO_8859_1);
    }

    int num() {
        String s = str();
        return s.isEmpty() ? 0 : Integer.parseInt(s);
    }

    /** A two-byte record length; 255,255 (the end of the rows) gives -1. */
    int recLen() {
        int n = (body[pos] & 0xff) * 256 + (body[pos + 1] & 0xff);
        pos += 2;
        return n == 0xffff ? -1 : n;
    }

    Frame add(byte[] field) {
        out.write(field, 0, field.length);
        out.write(0);
        return this;
    }

    Frame add(Object field) {
        return add(String.valueOf(field).getBytes(StandardCharsets.ISO_8859_1));
    }

    Frame rec(int len) {
        out.write(len < 0 ? 255 : len / 256);
        out.write(len < 0 ? 255 : len % 256);
        return this;
    }

    int size() {
        return out.size();
    }

    /** Header and body go out in one write. */
    void send(OutputStream os, int status) throws IOException {
        int n = out.size();
        String len = n > 9999 ? String.format("%05d", n) : String.format("%04d", n) + '\0';
        ByteArrayOutputStream whole = new ByteArrayOutputStream();
        whole.write(('0' + status));
        whole.write(len.getBytes(StandardCharsets.ISO_8859_1));
        out.writeTo(whole);
        os.write(whole.toByteArray());
        os.flush();
    }
}
