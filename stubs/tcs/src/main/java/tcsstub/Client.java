/*
 * Stand-in for the TCS server (not the real one): one client connection, answering the commands
 * that the client library sends.
 */
package tcsstub;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

class Client implements Runnable {
    /** About this many bytes of rows go in one fetch reply. */
    static final int BLOCK = 4000;

    private final Socket socket;
    private Session session;
    private boolean detached;

    Client(Socket socket) {
        this.socket = socket;
    }

    public void run() {
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            for (;;) {
                Frame request = Frame.read(in);
                Frame reply = new Frame();
                int status = 0;
                try {
                    answer(request.str(), request, reply);
                } catch (Exception e) {
                    reply = new Frame().add(e instanceof ExecutionException ? e.getCause().getMessage() : e.getMessage());
                    status = 1;
                }
                reply.send(out, status);
            }
        } catch (IOException e) {
            // the client has gone
        } finally {
            if (session != null && !detached)
                session.end();
        }
    }

    private void answer(String cmd, Frame f, Frame reply) throws Exception {
        if (cmd.equals("connect")) {
            for (int i = 0; i < 8; i++)
                f.next();
            String id = f.str();
            session = id.isEmpty() ? new Session() : TcsServer.detached.remove(id);
            if (session == null)
                throw new IOException("Unknown unique id " + id);
            reply.add(session.handle).add(TcsServer.applicationInfo).add("");
            return;
        }
        if (session == null || (cmd.equals("service") || cmd.equals("disconnect") || cmd.equals("detach"))
                && f.num() != session.handle)
            throw new IOException("Not connected");
        switch (cmd) {
        case "service": {
            String name = f.str();
            Svc svc = TcsServer.services.get(name);
            if (svc == null)
                throw new IOException("Service " + name + " not found");
            int h = TcsServer.handles.incrementAndGet();
            session.calls.put(h, new Session.Call(svc));
            reply.add(h).add(svc.descriptor);
            return;
        }
        case "disconnect":
            return;
        case "detach":
            String id = UUID.randomUUID().toString();
            TcsServer.detached.put(id, session);
            detached = true;
            reply.add(id);
            return;
        }
        Session.Call c = session.calls.get(f.num());
        if (c == null)
            throw new IOException("Unknown service handle");
        switch (cmd) {
        case "execute":
        case "execasync":
            byte[][] inputs = new byte[c.svc.inputs][];
            for (int i = 0; i < inputs.length; i++)
                inputs[i] = f.next();
            if (cmd.equals("execasync")) {
                Session s = session;
                c.pending = TcsServer.pool.submit(() -> s.run(c.svc, inputs));
                return;
            }
            done(c, session.run(c.svc, inputs), reply);
            return;
        case "poll":
            if (c.pending == null)
                throw new IOException("No call is running");
            if (!c.pending.isDone()) {
                reply.add(1);
                return;
            }
            try {
                done(c, c.pending.get(), reply.add(0));
            } finally {
                c.pending = null;
            }
            return;
        case "cancel":
            if (c.pending != null)
                c.pending.cancel(false);
            c.pending = null;
            return;
        case "fetch":
            while (c.next < c.rows.size()) {
                byte[][] row = c.rows.get(c.next);
                int len = 0;
                for (byte[] v : row)
                    len += v.length + 1;
                if (reply.size() > 0 && reply.size() + len + 2 > BLOCK)
                    return;
                reply.rec(len);
                for (byte[] v : row)
                    reply.add(v);
                c.next++;
            }
            reply.rec(-1);
            return;
        case "drop":
            session.calls.values().remove(c);
            return;
        default:
            throw new IOException("Unknown command " + cmd);
        }
    }

    private static void done(Session.Call c, Session.Result r, Frame reply) {
        c.rows = r.rows();
        c.next = 0;
        for (byte[] v : r.outputs())
            reply.add(v);
    }
}
