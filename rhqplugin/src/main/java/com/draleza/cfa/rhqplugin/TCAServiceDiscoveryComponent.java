/*
 * Discovers the services that run under a parent TCA component so they can be added to the RHQ
 * inventory. discoverResources takes the server URL from the parent component's broker and the
 * parent's resource key, then passes them to discoverServices. discoverServices queries the
 * server's services list for that component and collects the name column of each row through
 * TcaXmlHelper. Each name becomes one resource with that name as key and display name and a fixed
 * version. Failures in either step are logged and produce an empty result, not an exception.
 */
package com.draleza.cfa.rhqplugin;

import com.draleza.cfa.rhqplugin.util.TcaXmlHelper;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.rhq.core.pluginapi.inventory.DiscoveredResourceDetails;
import org.rhq.core.pluginapi.inventory.ResourceDiscoveryComponent;
import org.rhq.core.pluginapi.inventory.ResourceDiscoveryContext;
import org.xml.sax.SAXException;

public class TCAServiceDiscoveryComponent implements ResourceDiscoveryComponent {
    private final Log log = LogFactory.getLog(TCAServiceDiscoveryComponent.class);
    
    public TCAServiceDiscoveryComponent(){
        log.debug("TCA Service discovery component started...");
    }
    
    public Set<DiscoveredResourceDetails> discoverResources(ResourceDiscoveryContext context) {
        log.debug("Discovering TCA Services");
        
        // The parent must be a TCAComponentComponent; this cast runs before the try, so a
        // different parent type throws out of discovery instead of being logged.
        TCAComponentComponent parentComponent = (TCAComponentComponent)context.getParentResourceComponent();
        Set<DiscoveredResourceDetails> set = new HashSet<DiscoveredResourceDetails>();        
        
        try {        
            URL serverUrl = parentComponent.getBroker().getServerUrl();
            // The parent's resource key is used as the component identifier in the services query.
            String parentKey = context.getParentResourceContext().getResourceKey();
            
            log.debug("Discovering services for TCA component "+parentKey);

            for (String serviceName:discoverServices(serverUrl,parentKey)) {               
                
                String key = serviceName;
                String name = serviceName;
                String version = "1.0";
                String description = "Service "+serviceName;
                DiscoveredResourceDetails resource = new DiscoveredResourceDetails(context.getResourceType(), key, name, version, description, null, null);
                
                set.add(resource);
            }
            
        } catch(Exception ex) {
            // Any failure here, including a null broker or URL, is logged and whatever was
            // collected so far is returned.
            log.error("Problem attempting to obtain TCA component details",ex);
        }
        
        return set;
    }
    
    private String[] discoverServices(URL serverUrl,String component) {
        try {
            URL u = new URL(serverUrl,"/services?sver="+component);

            ArrayList<String> services = new ArrayList<String>();

            for(String[] row:TcaXmlHelper.listResultSet(u)) {
                services.add(row[1]);  // item 1 holds the service name
            }
            
            return services.toArray(new String[services.size()]);
            
        } catch (IOException ex) {
            log.error("Error discovering services",ex);
        } catch (SAXException ex) {
            log.error("Error parsing services",ex);
        } catch (ParserConfigurationException ex) {
            log.error("Error parsing services",ex);
        }
        // Reached only after a logged failure, so the caller sees no services.
        return new String[0];        
    }
}
