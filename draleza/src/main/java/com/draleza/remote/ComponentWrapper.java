/*
 * Serves one TCS server connection on its own thread and runs Java component code for each service
 * request read from the pipe. run() dispatches on message type: a hello stores the context layout
 * and replies with a start status, and a service message makes processService read inputs and
 * context, invoke the component method, then write back outputs, queued result rows and the
 * context. Component code works through getInputs, getOutputs, getResults, sendResults and
 * sendError, which refer to the request currently being processed.
 */
package com.draleza.remote;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

class ComponentWrapper implements Runnable, Messages {

    private Pipe pipe;
    private Logger l = Logger.getReference();
    private TCARemoteServer server;
    private TCARemoteComponent[] components;
    private TCAMap context;
    private TCAMap inputs, outputs, results;
    private ArrayList resultList;
    private String emsg;
    private Map svcDetails;
    /**
     * Lock and unlock bits requested by component code; each status header written to the pipe
     * carries them and then clears them.
     */
    private int flags = 0;
    private boolean mustWait = false;
    private RemoteServerListener listener = null;
    
    class Params {
        TCAMap inputs;
        TCAMap outputs;
        TCAMap results;
    } // end Params
    
    public ComponentWrapper(Pipe p, TCARemoteComponent[] c) {
        server = TCARemoteServer.getReference();
        pipe = p;
        components = c;
        for (int i = 0; i < components.length; i++) {
           components[i].setOwner(this);
        };
        svcDetails = new HashMap();
        init();
    }

    public void init() {
        return;
    }
    
    public TCAMap getContext() {
        return context;
    }

    public TCAMap getInputs() {
       return inputs;
    };

    public TCAMap getOutputs() {
       return outputs;
    };

    public TCAMap getResults() {
       return results;
    };

    /**
     * Snapshots the current results row into resultList and blanks it, so each call adds one row;
     * throws when the service's result layout has no columns.
     */
    public void sendResults() {
        if(results.size() == 0)
          throw new RuntimeException("Service does not have a results set");
        resultList.add(results.clone());
        // this is in case the user code doesn't clear the result set
        // after calling sendResults().
        results.clearValues();
    };
    
    public void sendError(String e) {
       l.log(Logger.ERROR,"Sending user error: " + e);
       emsg = e;
    };

    /**
     * Example: lock() makes flags 2, the next status header sends 2, then flags &= REMLOCK makes
     * it 0, so the request is reported only once.
     */
    public void lock() {
       flags |= LOCK;
    };

    public void unlock() {
       flags |= UNLOCK;
    };

    /**
     * Loops until an end message, an interrupt or an I/O error; a read returning false skips
     * dispatch and goes straight to the interrupt check, and unknown message types are ignored.
     */
    public void run() {
       try {
           for (;;) {
             if (pipe.Read()) {
                int msgType = pipe.getInt();
                switch (msgType) {
                  case MSG_ENDALL:
                     notifyComponentEnding(true);
                     return;
                  case MSG_BYE:
                     notifyComponentEnding(false);
                     return;
                  case MSG_HELLO:
                     setUp();
                     break;
                  case MSG_SERVICE:
                     processService();
                     break;
                };
             };
             l.log(Logger.SYSTEM,"Checking thread status");
             // check if termination was requested
             if (Thread.interrupted()) {
                l.log(Logger.DEBUG,"Thread interrupted!");
                notifyComponentEnding(false);
                return;
             }
           }
       } catch (IOException e) {
           l.log(Logger.ERROR,e);
       } finally {
           l.log(Logger.INFO,"Component ending");
       }
    };

    /**
     * Reads the argument string (only logged), the context layout and the wait flag, then replies
     * with the start status and two fixed strings.
     */
    private void setUp() throws IOException {
        l.log(Logger.DEBUG,"Setting up component");
        String args = pipe.getStr();
        l.log(Logger.DEBUG,"Args are : " + args);
        context = new TCAMap(pipe.getStr());
        mustWait = (pipe.getInt() != 0);
        pipe.putInt(ST_START_EXEC);
        pipe.putStr("99999");
        pipe.putStr("Java Component");
        pipe.Write();
    };

    private void processService() throws IOException {
        int client = pipe.getInt();
        l.log(Logger.DEBUG,"Client ID is " + client);
        // Names are lowercased, so caching and method lookup ignore case; a cached name reads no
        // layout strings from the message.
        String sname = pipe.getStr().toLowerCase();
        l.log(Logger.INFO,"Called service " + sname);
        // get service parameter and results details - do it only once
        // for each different service called
        if (svcDetails.containsKey(sname)) {
            Params p = (Params)svcDetails.get(sname);
            inputs = p.inputs;
            outputs = p.outputs;
            results = p.results;
        }
        else {
             inputs = new TCAMap(pipe.getStr());
             outputs = new TCAMap(pipe.getStr());
             results = new TCAMap(pipe.getStr());
             Params p = new Params();
             p.inputs = inputs;
             p.outputs = outputs;
             p.results = results;
             svcDetails.put(sname,p);
        };
        resultList = new ArrayList();
        getData(inputs);
        // When the context layout has fields, a separate context message must follow; any other
        // message type aborts with a runtime exception.
        if (context.size() > 0) {
           pipe.Read();
           int mtype = pipe.getInt();
           if (mtype != MSG_CONTEXT) {
             throw new RuntimeException("TCA Error! illegal message type " + mtype);
           };
           getData(context);
        };
        // Outputs, results and the error are reset before invoking, so values from the previous
        // call don't carry into this one.
        outputs.clearValues();
        results.clearValues();
        emsg = null;
        doExecute(sname);
        // An error replaces the normal reply: only the flags and the message are sent, with no
        // outputs, results or context.
        if (emsg != null) {
           pipe.putInt(MSG_ERROR);
           pipe.putInt(flags);
           flags &= REMLOCK;
           pipe.putStr(emsg);
           pipe.Write();
           return;
        }
        pipe.putInt(ST_END_EXEC);
        pipe.putInt(flags);
        flags &= REMLOCK;
        putData(outputs);
        pipe.Write();
        outputs.clearValues();
        if (results.size() > 0) {
            TCAMap m;
            int rlen;
            Iterator i = resultList.iterator();
            while (i.hasNext()) {
               m = (TCAMap) i.next();
               rlen = m.recordLength();
               // Rows are packed into pipe-sized batches: when the next row won't fit, the current
               // batch is written, and each empty buffer opens a new batch with a start-results
               // header and the flags, after a read first if mustWait is set.
               if (pipe.wontTake(rlen)) pipe.Write();
               if (pipe.Length() == 0) {
                  if (mustWait) pipe.Read();
                  pipe.putInt(ST_START_RESULTS);
                  pipe.putInt(flags);
                  flags &= REMLOCK;
               }
               pipe.putRecLen(rlen);
               putData(m);
            };
               // The end marker goes through the same check, so it either joins the last batch or
               // opens its own with an end-results header; record length -1 marks the end of rows.
               if (pipe.wontTake(0)) pipe.Write();
               if (pipe.Length() == 0) {
                  if (mustWait) pipe.Read();
                  pipe.putInt(ST_END_RESULTS);
                  pipe.putInt(flags);
                  flags &= REMLOCK;
               }
            pipe.putRecLen(-1);
            pipe.setType(ST_END_RESULTS);
            pipe.Write();
        };
        if (context.size() > 0) {
            pipe.putInt(MSG_CONTEXT);
            putData(context);
            pipe.Write();
        };
    };

    private void doExecute(String svc) {
        // Every failure, including a missing method or component, ends up in emsg through
        // sendError; an exception thrown by the method itself is unwrapped from
        // InvocationTargetException.
        Method m = server.getSvcMethod(svc);
        if (m == null) {
           sendError("Error! no method supplied for service " + svc);
           return;
        }
        try {
           // Get the component for the service
           TCARemoteComponent component = findComponent(svc);
           m.invoke(component);
        } catch (InvocationTargetException e) {
           sendError("Service Error: " + e.getTargetException().toString());
           l.log(Logger.ERROR,e.getTargetException());
        } catch (Exception e) {
           sendError("Internal Error: " + e.toString());
           l.log(Logger.ERROR,e);
        }
    };
    
    private void getData(TCAMap m) {
        for (int i = 0; i < m.size(); i++) {
            m.putString(i,pipe.getStr());
        };
    };
    
    /**
     * Writes fields in index order, the same order getData reads them in.
     */
    private void putData(TCAMap m) {
      String s;
      for (int i = 0; i < m.size(); i++) {
         s = m.getString(i);
         l.log(Logger.DEBUG,"ComponentWrapper: Sending " + s);
         pipe.putStr(s);
      }
    };

    public void addRemoteServerListener(RemoteServerListener l) {
         listener = l;
    } 

    private void notifyComponentEnding(boolean endAll) {
       if (listener != null) listener.componentEnding(new RemoteServerEvent(this,endAll));
    };

    /**
     * Returns the first component that is an instance of the class registered for the service, or
     * throws when no class or no instance is found.
     */
    private TCARemoteComponent findComponent(String svcname) throws TCARemoteException
    {
       Class c = server.getSvcClass(svcname);
       if (c == null)
          throw new TCARemoteException("Couldn't find a component for "+svcname);
       for (int i = 0; i < components.length; i++) {
          if (c.isInstance(components[i])) return components[i];
       }
       throw new TCARemoteException("Couldn't find instance of "+c);
    }
}
