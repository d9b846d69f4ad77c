/*
 * Stand-in for the TCS server (not the real one): one session's connection to the remote
 * component server (TCARemoteServer) of one component, in the messages that it reads.
 */
package tcsstub;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class Link {
    static final int HELLO = 1, SERVICE = 2, RESULTS = 3, CONTEXT = 5, ERROR = 8, BYE = 9;

    private final Socket socket;
    private final InputStream in;
    private final OutputStream out;
    /** Services whose descriptors this connection has already sent. */
    private final Set<String> described = new HashSet<>();

    Link(String component) throws IOException {
        String where = TcsServer.settings.getProperty("component." + component);
        if (where == null)
            throw new IOException("No host:port for component " + component);
        int colon = where.lastIndexOf(':');
        socket = new Socket(where.substring(0, colon).trim(), Integer.parseInt(where.substring(colon + 1).trim()));
        socket.setTcpNoDelay(true);
        in = socket.getInputStream();
        out = socket.getOutputStream();
        new Frame().add(HELLO).add(component).add(TcsServer.contextDesc).add(TcsServer.mustWait ? 1 : 0).send(out, 0);
        Frame.read(in);
    }

    /**
     * Runs one service call: returns its outputs, adds its rows to rows and replaces the values in
     * context with those the component sends back. An error from the component is thrown.
     */
    synchronized byte[][] call(int client, Svc svc, byte[][] inputs, byte[][] context, List<byte[][]> rows)
            throws IOException {
        Frame f = new Frame().add(SERVICE).add(client).add(svc.name);
        if (described.add(svc.name))
            f.add(svc.inMap).add(svc.outMap).add(svc.rsetMap);
        for (byte[] v : inputs)
            f.add(v);
        f.send(out, 0);
        if (context.length > 0) {
            Frame c = new Frame().add(CONTEXT);
            for (byte[] v : context)
                c.add(v);
            c.send(out, 0);
        }
        Frame r = Frame.read(in);
        int type = r.num();
        int flags = r.num();
        if (type == ERROR)
            throw new IOException(r.str());
        System.out.println("Service " + svc.name + " done, flags " + flags);
        byte[][] outputs = fields(r, svc.outputs);
        if (svc.columns > 0)
            for (boolean end = false; !end;) {
                if (TcsServer.mustWait)
                    new Frame().add(RESULTS).send(out, 0);
                Frame b = Frame.read(in);
                b.num();
                b.num();
                while (!end && b.more())
                    if (b.recLen() < 0)
                        end = true;
                    else
                        rows.add(fields(b, svc.columns));
            }
        if (context.length > 0) {
            Frame c = Frame.read(in);
            c.num();
            for (int i = 0; i < context.length; i++)
                context[i] = c.next();
        }
        return outputs;
    }

    private static byte[][] fields(Frame f, int n) {
        byte[][] v = new byte[n][];
        for (int i = 0; i < n; i++)
            v[i] = f.next();
        return v;
    }

    void close() {
        try (Socket s = socket) {
            new Frame().add(BYE).send(out, 0);
        } catch (IOException e) {
            // the component server is gone already
        }
    }
}
