/*
 * An RHQ resource component for one TCA broker. start builds the broker's base URL from the plugin
 * configuration's host and port, and getAvailability and getValues query its status page through
 * TcaStatus. The static availability and report helpers take an optional component name, so they
 * can serve a single component of the broker as well as the broker itself, which passes null.
 */
package com.draleza.cfa.rhqplugin;

import com.draleza.cfa.rhqplugin.util.TcaStatus;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.rhq.core.domain.configuration.Configuration;
import org.rhq.core.domain.measurement.AvailabilityType;
import org.rhq.core.domain.measurement.MeasurementDataNumeric;
import org.rhq.core.domain.measurement.MeasurementReport;
import org.rhq.core.domain.measurement.MeasurementScheduleRequest;
import org.rhq.core.pluginapi.inventory.ResourceComponent;
import org.rhq.core.pluginapi.inventory.ResourceContext;
import org.rhq.core.pluginapi.measurement.MeasurementFacet;

/**
 * A TCA broker, reached at http://host:port/. Its metrics are the lines of its status page.
 */
public class TCABrokerComponent implements ResourceComponent<ResourceComponent<?>>, MeasurementFacet {
    /**
     * Set by start, and null until it has run.
     */
    private URL serverUrl;

    public void start(ResourceContext<ResourceComponent<?>> context) throws Exception {
        Configuration configuration = context.getPluginConfiguration();
        // The host defaults to localhost, but the port has no default, so a missing port makes
        // parseInt throw NumberFormatException and start fails.
        serverUrl = new URL("http", configuration.getSimpleValue("host", "localhost"),
            Integer.parseInt(configuration.getSimpleValue("port", null)), "/");
    }

    public void stop() {
    }

    public URL getServerUrl() {
        return serverUrl;
    }

    public AvailabilityType getAvailability() {
        return availability(serverUrl, null);
    }

    public void getValues(MeasurementReport report, Set<MeasurementScheduleRequest> metrics) throws Exception {
        report(report, metrics, serverUrl, null);
    }

    /** UP while the status page of the broker, or of one of its components, answers. */
    static AvailabilityType availability(URL serverUrl, String component) {
        // Any exception while reading the status page, including a bad URL or an unreachable host,
        // counts as DOWN.
        try {
            TcaStatus.getStatus(serverUrl, component);
            return AvailabilityType.UP;
        } catch (Exception ex) {
            return AvailabilityType.DOWN;
        }
    }

    /** Each metric is the status line of the same name. */
    static void report(MeasurementReport report, Set<MeasurementScheduleRequest> metrics, URL serverUrl,
        String component) throws Exception {
        Map<String, String> names = new HashMap<String, String>();
        // Each metric name maps to itself, so the returned values are keyed by the same names the
        // schedule requests use.
        for (MeasurementScheduleRequest metric : metrics)
            names.put(metric.getName(), metric.getName());
        Map<String, Number> values = TcaStatus.mapValues(TcaStatus.getStatus(serverUrl, component), names);
        // Metrics with no value in the status are left out of this report, with no data point and
        // no error.
        for (MeasurementScheduleRequest metric : metrics)
            if (values.containsKey(metric.getName()))
                report.addData(new MeasurementDataNumeric(metric, values.get(metric.getName()).doubleValue()));
    }
}
