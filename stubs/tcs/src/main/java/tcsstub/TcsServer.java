/*
 * Stand-in for the TCS server, for running and testing this project where no TCS server can be
 * had. It is not the real server: it answers the commands of the client library, forwards each
 * service call to the remote component server that owns it, and serves the status and services
 * pages that the RHQ plug-in reads, all from its own settings file and counters.
 *
 *   java -cp tcs-stub.jar tcsstub.TcsServer tcs.properties
 *
 * Settings: client.port, http.port (optional), context (optional, in TCAMap form "count;name;type;
 * prec;scale..."), mustwait (optional, 1 or 0), component.NAME=host:port for each component and
 * service.NAME=COMPONENT,DESCRIPTOR for each service.
 */
package tcsstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class TcsServer {
    static final Properties settings = new Properties();
    static final Map<String, Svc> services = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    static final Map<String, Session> detached = new ConcurrentHashMap<>();
    static final AtomicInteger handles = new AtomicInteger();
    static final ExecutorService pool = Executors.newCachedThreadPool();
    /** Counters by "name" for the whole server and "component.name" for one component. */
    static final Map<String, AtomicLong> counters = new ConcurrentHashMap<>();
    static String contextDesc, applicationInfo;
    static int contextFields;
    static boolean mustWait;

    public static void main(String[] args) throws IOException {
        try (InputStream in = new FileInputStream(args[0])) {
            settings.load(in);
        }
        Map<String, StringBuilder> byComponent = new TreeMap<>();
        for (String key : settings.stringPropertyNames())
            if (key.startsWith("service.")) {
                Svc svc = new Svc(key.substring(8), settings.getProperty(key));
                services.put(svc.name, svc);
            }
        for (Svc svc : services.values()) {
            StringBuilder names = byComponent.computeIfAbsent(svc.component, c -> new StringBuilder());
            names.append(names.length() > 0 ? ";" : "").append(svc.name);
            for (String name : new String[] {"clients", "requests", "errors"}) {
                count(null, name, 0);
                count(svc.component, name, 0);
            }
        }
        StringBuilder info = new StringBuilder();
        for (Map.Entry<String, StringBuilder> e : byComponent.entrySet())
            info.append(info.length() > 0 ? "." : "").append(e.getKey()).append('.').append(e.getValue());
        applicationInfo = info.toString();
        contextDesc = settings.getProperty("context", "0");
        contextFields = Integer.parseInt(contextDesc.split(";")[0]);
        mustWait = settings.getProperty("mustwait", "0").equals("1");

        if (settings.getProperty("http.port") != null) {
            HttpServer http = HttpServer.create(new InetSocketAddress(Integer.parseInt(settings.getProperty("http.port"))), 0);
            http.createContext("/__status", x -> page(x, status(query(x, "c="))));
            http.createContext("/services", x -> page(x, servicesXml(query(x, "sver="))));
            http.setExecutor(pool);
            http.start();
        }
        ServerSocket listener = new ServerSocket(Integer.parseInt(settings.getProperty("client.port", "7000")));
        System.out.println("TCS stand-in: clients on port " + listener.getLocalPort() + ", application " + applicationInfo);
        for (;;)
            pool.execute(new Client(listener.accept()));
    }

    /** Requests and errors of a component count for the whole server too; its clients are its links. */
    static void count(String component, String name, int delta) {
        counters.computeIfAbsent(component == null ? name : component + "." + name, k -> new AtomicLong()).addAndGet(delta);
        if (component != null && !name.equals("clients"))
            count(null, name, delta);
    }

    private static String query(HttpExchange x, String prefix) {
        String q = x.getRequestURI().getQuery();
        return q != null && q.startsWith(prefix) ? q.substring(prefix.length()) : null;
    }

    /** name=digits lines, for the whole server or for one component. */
    private static String status(String component) {
        StringBuilder page = new StringBuilder();
        for (Map.Entry<String, AtomicLong> e : new TreeMap<>(counters).entrySet()) {
            String key = e.getKey();
            if (component == null ? key.indexOf('.') < 0 : key.startsWith(component + "."))
                page.append(key.substring(key.indexOf('.') + 1)).append('=').append(e.getValue()).append('\n');
        }
        return page.toString();
    }

    /** Item 0 is the component and item 1 the service. */
    private static String servicesXml(String component) {
        StringBuilder page = new StringBuilder("<service><resultset><rowdef><itemdef id=\"0\"/><itemdef id=\"1\"/></rowdef>");
        for (Svc svc : services.values())
            if (component == null || svc.component.equals(component))
                page.append("<resultrow><item id=\"0\"><value>").append(svc.component)
                    .append("</value></item><item id=\"1\"><value>").append(svc.name).append("</value></item></resultrow>");
        return page.append("</resultset></service>").toString();
    }

    private static void page(HttpExchange x, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        x.sendResponseHeaders(200, body.length);
        try (OutputStream os = x.getResponseBody()) {
            os.write(body);
        }
    }
}
