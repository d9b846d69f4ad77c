/*
 * Fetches a plain-text status page from a TCA server and turns it into numeric measurements.
 * getStatus requests __status, optionally for one component, and keeps each line of the form
 * word=digits as a string pair. mapValues then renames the wanted keys and converts their values
 * to Long. The two are meant to be chained: the output of getStatus is the first argument to
 * mapValues.
 */
package com.draleza.cfa.rhqplugin.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Extracts and maps TCA status messages. 
 */
public class TcaStatus {

    private static Log log = LogFactory.getLog(TcaStatus.class);
    
    /**
     * The whole line must match, so "Requests=42" is kept, while "Requests = 42" or "Load=1.5" is
     * logged and skipped.
     */
    static Pattern statusLine = Pattern.compile("(\\w+)=(\\d+)");
    
    /**
     * Extract status for the Appserver 
     */
    public static Map<String,String> getStatus(String host,int port,String component) throws IOException {
        // The empty path makes the status path below resolve against the server root.
        return getStatus(new URL("http",host,port,""),component);
    }

    /**
     * Extract status from the server url. If component is specified then obtains the status for that
     * component only. 
     */
    public static Map<String,String> getStatus(URL serverUrl,String component) throws IOException {

                URL u = new URL(serverUrl,"__status");
                
                // When a component is given, this URL replaces the plain one; the component is not
                // encoded.
                if (component!=null)
                    u = new URL(serverUrl,"__status?c="+component);
                
                log.debug("TCA: Requesting status from "+u);
                
                InputStream is = u.openStream();
                
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));

                HashMap<String,String> status = new HashMap<String,String>();

                String line;
                
                try {
                    while((line=reader.readLine())!=null) {
                        Matcher m = statusLine.matcher(line);
                        if (m.matches()) {
                            log.debug("TCA: Got status "+m.group(1)+" "+m.group(2));
                            // If a key repeats, the later line overwrites the earlier value.
                            status.put(m.group(1),m.group(2));
                        } else {
                            log.debug("TCA: Status couldn't match "+line);
                        }
                    }
                } finally {
                    // Closing the reader closes the stream and lets the connection go.
                    reader.close();
                }
        return status;

    }
    
    /**
     * Maps the statusMap to the Measurements we are collecting.
     */
    public static Map<String, Number> mapValues(Map<String, String> statusValues, Map<String, String> mapNames) {
        // Only keys present in both maps appear in the result. For example, status {req=42} with
        // names {req=requests, err=errors} gives {requests=42}.
        HashMap<String, Number> measurements = new HashMap<String, Number>();

        for (String s : mapNames.keySet()) {
            if (statusValues.containsKey(s)) {
                try {
                    // A digit string too large for a long throws here and that measurement is
                    // silently dropped.
                    measurements.put(mapNames.get(s), new Long(statusValues.get(s)));
                } catch (NumberFormatException ex) {
                }
            }
        }
        return measurements;
    }

}
