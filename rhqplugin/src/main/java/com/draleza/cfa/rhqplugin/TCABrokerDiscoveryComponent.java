/*
 * RHQ discovery for TCA brokers. It takes every plugin configuration in the context plus the
 * default one, reads each one's host, port and optional instance, and reports one resource keyed
 * as host:port. On Windows a named instance has its port looked up through WindowsAppserver and
 * stored back into that configuration, so the resource component later builds its URL from it.
 */
package com.draleza.cfa.rhqplugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.rhq.core.domain.configuration.Configuration;
import org.rhq.core.pluginapi.inventory.DiscoveredResourceDetails;
import org.rhq.core.pluginapi.inventory.ResourceComponent;
import org.rhq.core.pluginapi.inventory.ResourceDiscoveryComponent;
import org.rhq.core.pluginapi.inventory.ResourceDiscoveryContext;
import org.rhq.core.system.WindowsNativeSystemInfo;

/**
 * Discovers TCA brokers: one from the default plugin configuration and one from each configuration
 * added by hand. On Windows, a named instance takes its port from the registry.
 */
public class TCABrokerDiscoveryComponent implements ResourceDiscoveryComponent<ResourceComponent<?>> {
    private final Log log = LogFactory.getLog(TCABrokerDiscoveryComponent.class);

    public Set<DiscoveredResourceDetails> discoverResources(ResourceDiscoveryContext<ResourceComponent<?>> context) {
        // The list is copied so that adding the default configuration leaves the context's own
        // list as it was.
        List<Configuration> configurations = new ArrayList<Configuration>(context.getPluginConfigurations());
        configurations.add(context.getDefaultPluginConfiguration());
        Set<DiscoveredResourceDetails> set = new HashSet<DiscoveredResourceDetails>();
        for (Configuration configuration : configurations) {
            String host = configuration.getSimpleValue("host", "localhost");
            String port = configuration.getSimpleValue("port", null);
            String instance = configuration.getSimpleValue("instance", null);
            // The instance is used only when the system information is Windows native; on other
            // systems the configured port stands.
            if (instance != null && context.getSystemInformation() instanceof WindowsNativeSystemInfo) {
                port = String.valueOf(WindowsAppserver.getPort(context.getSystemInformation(), instance));
                // The looked-up port is stored in the configuration passed with the resource,
                // where TCABrokerComponent.start reads it.
                configuration.setSimpleValue("port", port);
            }
            // Host and port form the resource key, so a configuration with no port gives a key
            // ending in ":null".
            String key = host + ":" + port;
            log.debug("Discovered TCA broker " + key);
            set.add(new DiscoveredResourceDetails(context.getResourceType(), key, "TCA Broker " + key, "1.0",
                "TCA broker at " + key, configuration, null));
        }
        return set;
    }
}
