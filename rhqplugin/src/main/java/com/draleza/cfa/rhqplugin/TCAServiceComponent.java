package com.draleza.cfa.rhqplugin;

import org.rhq.core.domain.measurement.AvailabilityType;
import org.rhq.core.pluginapi.inventory.ResourceComponent;
import org.rhq.core.pluginapi.inventory.ResourceContext;

/**
 * A service of a TCA component; it is available while its component is.
 */
public class TCAServiceComponent implements ResourceComponent<TCAComponentComponent> {
    private ResourceContext<TCAComponentComponent> context;

    public void start(ResourceContext<TCAComponentComponent> context) {
        this.context = context;
    }

    public void stop() {
    }

    public AvailabilityType getAvailability() {
        return context.getParentResourceComponent().getAvailability();
    }
}
