/*
 * Monitors one broker component by asking the parent broker component for its server URL and
 * passing that URL, together with this resource's key, to the broker's static availability and
 * report helpers. The broker and its components therefore read status the same way. Every other
 * method reads the context that start stores, so start must run before getBroker, getAvailability
 * or getValues.
 */
package com.draleza.cfa.rhqplugin;

import java.util.Set;

import org.rhq.core.domain.measurement.AvailabilityType;
import org.rhq.core.domain.measurement.MeasurementReport;
import org.rhq.core.domain.measurement.MeasurementScheduleRequest;
import org.rhq.core.pluginapi.inventory.ResourceComponent;
import org.rhq.core.pluginapi.inventory.ResourceContext;
import org.rhq.core.pluginapi.measurement.MeasurementFacet;

/**
 * A component of a TCA broker; its resource key is the component name.
 */
public class TCAComponentComponent implements ResourceComponent<TCABrokerComponent>, MeasurementFacet {
    /**
     * Null until start is called; stop leaves it in place.
     */
    private ResourceContext<TCABrokerComponent> context;

    public void start(ResourceContext<TCABrokerComponent> context) {
        this.context = context;
    }

    public void stop() {
    }

    public TCABrokerComponent getBroker() {
        return context.getParentResourceComponent();
    }

    public AvailabilityType getAvailability() {
        return TCABrokerComponent.availability(getBroker().getServerUrl(), context.getResourceKey());
    }

    public void getValues(MeasurementReport report, Set<MeasurementScheduleRequest> metrics) throws Exception {
        TCABrokerComponent.report(report, metrics, getBroker().getServerUrl(), context.getResourceKey());
    }
}
