/*
 * Lists a broker's components by reading the rows of the broker's services page and turning each
 * distinct first-column value into one discovered resource.
 */
package com.draleza.cfa.rhqplugin;

import com.draleza.cfa.rhqplugin.util.TcaXmlHelper;

import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import org.rhq.core.pluginapi.inventory.DiscoveredResourceDetails;
import org.rhq.core.pluginapi.inventory.ResourceDiscoveryComponent;
import org.rhq.core.pluginapi.inventory.ResourceDiscoveryContext;

/**
 * Discovers the components of a TCA broker: the distinct item-0 values of its services list.
 */
public class TCAComponentDiscoveryComponent implements ResourceDiscoveryComponent<TCABrokerComponent> {

    public Set<DiscoveredResourceDetails> discoverResources(ResourceDiscoveryContext<TCABrokerComponent> context)
        throws Exception {
        // Rows repeat a component once per service, so names are gathered in a set first; a
        // component with three services becomes one resource.
        Set<String> names = new HashSet<String>();
        // Resolving the absolute path "/services" against the server URL replaces that URL's path
        // and query, keeping only scheme, host and port.
        for (String[] row : TcaXmlHelper.listResultSet(new URL(context.getParentResourceComponent().getServerUrl(), "/services")))
            names.add(row[0]);
        Set<DiscoveredResourceDetails> set = new HashSet<DiscoveredResourceDetails>();
        for (String name : names)
            set.add(new DiscoveredResourceDetails(context.getResourceType(), name, name, "1.0", "Component " + name, null, null));
        return set;
    }
}
