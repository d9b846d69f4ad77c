/*
 * Stand-in for the TCS server (not the real one): a client session with its service handles,
 * its connections to the component servers and its context values. A detached session is kept
 * until a client connects again with its unique id.
 */
package tcsstub;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

class Session {
    final int handle = TcsServer.handles.incrementAndGet();
    final Map<Integer, Call> calls = new ConcurrentHashMap<>();
    private final Map<String, Link> links = new ConcurrentHashMap<>();
    private final byte[][] context = new byte[TcsServer.contextFields][];

    Session() {
        java.util.Arrays.fill(context, new byte[0]);
        TcsServer.count(null, "clients", 1);
    }

    static class Call {
        final Svc svc;
        List<byte[][]> rows = new ArrayList<>();
        int next;
        Future<Result> pending;

        Call(Svc svc) {
            this.svc = svc;
        }
    }

    record Result(byte[][] outputs, List<byte[][]> rows) {
    }

    /** Forwards one call to the component that owns the service. */
    Result run(Svc svc, byte[][] inputs) throws IOException {
        TcsServer.count(svc.component, "requests", 1);
        try {
            List<byte[][]> rows = new ArrayList<>();
            Link link;
            synchronized (links) {
                link = links.get(svc.component);
                if (link == null) {
                    links.put(svc.component, link = new Link(svc.component));
                    TcsServer.count(svc.component, "clients", 1);
                }
            }
            synchronized (context) {
                return new Result(link.call(handle, svc, inputs, context, rows), rows);
            }
        } catch (IOException e) {
            TcsServer.count(svc.component, "errors", 1);
            throw e;
        }
    }

    void end() {
        for (Map.Entry<String, Link> e : links.entrySet()) {
            e.getValue().close();
            TcsServer.count(e.getKey(), "clients", -1);
        }
        TcsServer.count(null, "clients", -1);
    }
}
