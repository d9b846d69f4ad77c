/*
 * Process-wide logger writing to standard output or a file, filtering messages by a numeric level
 * where lower numbers are more severe.
 */
package com.draleza.remote;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;

public class Logger {
    
    public final static int ERROR = 1;
    public final static int WARNING = 2;
    public final static int INFO = 3;
    public final static int DEBUG = 4;
    public final static int SYSTEM = 5;
    
    private static Logger ref = null;
    
    private PrintStream out = System.out; 
    private int loglevel = DEBUG;
    
    public static Logger getReference() {
        if (ref == null)
           ref = new Logger();
        return ref;
    }

    /**
     * A message is written only when its level is at or below loglevel; with the default DEBUG
     * (4), SYSTEM (5) messages are dropped.
     */
    public void log(int level, Throwable t) {
        if (level > loglevel) return;
        logmsg(t.toString());
        t.printStackTrace(out);
    }
    
    public void log(int level, String s) {
        if (level > loglevel) return;
        logmsg(s);
    }

    /**
     * Synchronized so lines from different threads don't interleave; at DEBUG or above each line
     * is prefixed with the thread name.
     */
    synchronized private void logmsg(String s) {
        if (loglevel >= DEBUG)
            out.print("[" + Thread.currentThread().getName() + "] ");
        out.println(s);
    }
    
    public void setLoglevel(int l) {
        loglevel = l;
    }
    
    /**
     * If the file can't be opened, the error is logged and the previous stream stays in use.
     */
    public void setLogFile(String s) {
        try {
            out = new PrintStream(new FileOutputStream(s));
        } catch (FileNotFoundException e) {
            log(ERROR,e);
        }
    }
    
} // end Logger
