/*
 * Tests the plug-in's discovery and status parsing without the container. They cover broker
 * discovery from plugin configurations and the status page parser and value mapping against a
 * local Page. They also cover service discovery under a fake component whose broker URL points
 * either at a Page or at a closed port.
 */
package com.draleza.cfa.rhqplugin;

import static org.junit.jupiter.api.Assertions.*;

import com.draleza.cfa.rhqplugin.util.TcaStatus;
import java.net.ServerSocket;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.junit.jupiter.api.Test;
import org.rhq.core.domain.configuration.Configuration;
import org.rhq.core.domain.resource.Resource;
import org.rhq.core.domain.resource.ResourceCategory;
import org.rhq.core.domain.resource.ResourceType;
import org.rhq.core.pluginapi.inventory.DiscoveredResourceDetails;
import org.rhq.core.pluginapi.inventory.ResourceContext;
import org.rhq.core.pluginapi.inventory.ResourceDiscoveryContext;
import org.rhq.core.system.SystemInfoFactory;

class PluginTest {

    /**
     * Only keys are compared, since the tests check which resources were found, not their other
     * details.
     */
    private static Set<String> keys(Set<DiscoveredResourceDetails> found) {
        Set<String> keys = new HashSet<String>();
        for (DiscoveredResourceDetails d : found)
            keys.add(d.getResourceKey());
        return keys;
    }

    /**
     * Builds the plugin configuration that a broker is discovered from; instance may be null, as
     * in the added configuration.
     */
    private static Configuration broker(String host, String port, String instance) {
        Configuration c = new Configuration();
        c.setSimpleValue("host", host);
        c.setSimpleValue("port", port);
        c.setSimpleValue("instance", instance);
        return c;
    }

    @Test
    void brokersFromDefaultAndAddedConfigurations() {
        ResourceType type = new ResourceType("TCA Broker", "TCA", ResourceCategory.SERVER, null);
        Configuration byDefault = broker("localhost", "7080", "main");
        // The default configuration is overridden so discovery sees one default broker plus one
        // added configuration, and the result keys have the form host:port.
        ResourceDiscoveryContext context = new ResourceDiscoveryContext(type, null, null,
            SystemInfoFactory.createJavaSystemInfo(), null, List.of(broker("other", "81", null)), "test", null) {
            public Configuration getDefaultPluginConfiguration() {
                return byDefault;
            }
        };
        Set<DiscoveredResourceDetails> found = new TCABrokerDiscoveryComponent().discoverResources(context);
        assertEquals(Set.of("localhost:7080", "other:81"), keys(found), "no registry off Windows");
    }

    @Test
    void statusLinesAndTheirMapping() throws Exception {
        // The page mixes good and malformed lines: the expected result keeps only clients=3 and
        // requests=7, the last requests line, with nothing from the line without "=", the indented
        // line or load=1.5.
        try (Page page = new Page("clients=3\nnot a status\n requests=1\nrequests=5\nrequests=7\nload=1.5\n")) {
            Map<String, String> status = TcaStatus.getStatus(page.url(), null);
            assertEquals(Map.of("clients", "3", "requests", "7"), status);
            // Without a component the status comes from /__status; with one, the name goes in the
            // c query parameter.
            assertEquals("/__status", page.asked);
            TcaStatus.getStatus(page.url(), "Calc");
            assertEquals("/__status?c=Calc", page.asked);
            // Only keys present in both maps come out, under their display names. The twenty-digit
            // value is too large for a long and is dropped, and errors has no status value. So
            // only Clients mapped to the Long 3 remains.
            Map<String, Number> values = TcaStatus.mapValues(
                Map.of("clients", "3", "huge", "99999999999999999999"),
                Map.of("clients", "Clients", "huge", "Huge", "errors", "Errors"));
            assertEquals(Map.of("Clients", 3L), values);
        }
    }

    /** A service discovery context under component Calc of a broker at url. */
    private static ResourceDiscoveryContext services(URL url) {
        // Anonymous subclasses replace the broker and the component so no container is needed;
        // because getBroker is overridden, the component's unset context is never read.
        TCABrokerComponent broker = new TCABrokerComponent() {
            public URL getServerUrl() {
                return url;
            }
        };
        TCAComponentComponent component = new TCAComponentComponent() {
            public TCABrokerComponent getBroker() {
                return broker;
            }
        };
        Resource calc = new Resource("Calc", "Calc", new ResourceType("TCA Component", "TCA", ResourceCategory.SERVICE, null));
        // Only the parent resource is filled in, and its key Calc names the component whose
        // services are wanted.
        ResourceContext parent = new ResourceContext(calc, null, null, null, null, null, null, null, null, null, null,
            null, null, null);
        return new ResourceDiscoveryContext(new ResourceType("TCA Service", "TCA", ResourceCategory.SERVICE, null),
            component, parent, null, null, "test", null);
    }

    @Test
    void servicesOfAComponentAndTheirFailures() throws Exception {
        // Two rows for Calc, one with service Add and one lacking item 1; only Add is expected, so
        // a row without a service value yields no service.
        String xml = "<service><resultset><rowdef><itemdef id=\"0\"/><itemdef id=\"1\"/></rowdef>"
            + "<resultrow><item id=\"0\"><value>Calc</value></item><item id=\"1\"><value>Add</value></item></resultrow>"
            + "<resultrow><item id=\"0\"><value>Calc</value></item></resultrow></resultset></service>";
        try (Page page = new Page(xml)) {
            assertEquals(Set.of("Add"), keys(new TCAServiceDiscoveryComponent().discoverResources(services(page.url()))));
            // Services are requested for one component through the sver query parameter.
            assertEquals("/services?sver=Calc", page.asked);
        }
        // Binding and then closing a socket gives a local port nothing listens on, so the request
        // fails to connect; the expected empty set shows discovery returns nothing rather than
        // throwing.
        int closed;
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        assertEquals(Set.of(), new TCAServiceDiscoveryComponent().discoverResources(
            services(new URL("http://localhost:" + closed + "/"))));
    }
}
