package com.draleza.cfa.transport;

import com.draleza.cfa.CFAException;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * Abstraction used for service communication between a CFA
 * application and a TCS server.
 * 
 */
public final class Service {

    // owning application
    private Application application;

    // service parameters
    private String name;
    /**
     * These are the caller's own arrays, in the order the caller declared them. After initGeneric
     * they are the very arrays received from the server.
     */
    private DataItem[] Inputs;
    private DataItem[] Outputs;
    private DataItem[] Results;

    // parameters on server side (filled by initGeneric or on first execute)
    private DataItem[] serverInputs  = null;
    /**
     * A null here means the caller's items have not yet been matched to the server's. The first
     * execute does this matching once, and its result is kept for the life of the service.
     */
    private DataItem[] serverOutputs = null;
    private DataItem[] serverResults = null;

    // service handle
    private int handle;
    
    // pipe instance used for communication with server
    private Pipe pipe;

    // Pipe buffer to be used when fetching from result set
    private PipeBuffer fetch_buf;
    
    // execution status
    private String ErrorMsg;
    /**
     * This is set true when outputs arrive and cleared when fetch meets the end-of-rows record.
     * While it is false, fetch throws.
     */
    private boolean haveMoreData = false;
    
    // service parameters and results accounting
    private ServiceDetails serviceDetails = null;
    /**
     * Once set, every later command through checkDropped throws. It is set only after the server
     * has answered the drop.
     */
    private boolean dropped = false;

    // Private ctor not allowed
    private Service() {
        // may never be called
    }

    /**
     * Either init or initGeneric must run before anything else. They set the pipe, the handle and
     * the server's parameter descriptions.
     */
    protected Service(Application app) {
        application = app;
        ErrorMsg = "";
    }

    /**
     * Maps this service's DataItems to the ones retrieved from
     * the server.  For each DataItem of the server side service,
     * use the proxy's same-named DataItem.  If there's no
     * corresponding DataItem, use an empty one.
     *
     * @param proxy   the Services side's DataItem array
     * @param server  the server side's DataItem array
     */
    private DataItem[] mapItems(DataItem[] proxy, DataItem[] server)
    {
        // The result has the server's length and order, and holds the caller's own DataItem
        // objects rather than copies. Values set through setInput* are therefore what gets sent,
        // and received outputs land in the caller's items. Names match ignoring case, and the
        // first match wins. For example, proxy {"B","a"} and server {"A","C"} give {proxy "a",
        // placeholder}, and "B" is never sent.
        DataItem di[] = new DataItem[ server.length ];
        for (int i = 0; i < server.length; i++) {
            boolean found = false;
            for (int j = 0; j < proxy.length; j++) {
                if (proxy[j].getName().equalsIgnoreCase(server[i].getName())) {
                    di[i] = proxy[j];
                    found = true;
                    break;
                };
            };
            if (!found) {
                // The placeholder keeps one slot per server parameter, so the field count sent and
                // received still matches the server's description.
                di[i] = new DataItem("", DataItem.Constants.CHARACTER, 1, 0);
                di[i].setValueStr("");
            };
        };

        return di;
    }
    
    /**
     * Initialize this object. Sends the service request
     * to the server.
     *
     * @param n     service name
     * 
     * @exception CFAException   if any error occurred
     */
    private void initService(String n) throws CFAException
    {
        pipe = application.getPipe();
        name = n;
        synchronized (pipe) {
            checkDropped(); // if this Service has been dropped, can't re-use
            pipe.putCmd("service");
            pipe.putInt(application.getHandle());
            pipe.putStr(n);
            pipe.exchange();
            // The reply carries the service handle first, then the descriptor string parsed by
            // ServiceDetails.
            handle = pipe.getInt();
            String serviceInfo = pipe.getStr();
            // A malformed descriptor throws NoSuchElementException or NumberFormatException. Both
            // are unchecked, so they escape despite the CFAException signature.
            serviceDetails = new ServiceDetails(serviceInfo);
        };
    }
                        
    /**
     * Initialize this object. Sends the service request
     * to the TCS server.  Uses the retrieved service
     * parameters and results as this service's DataItems.
     *
     * @param n     service name
     *
     * @exception CFAException   if any error occurred
     */    
    public void initGeneric(String n) throws CFAException
    {
        // Because the server arrays are reused, execute skips mapItems, and the indexes for
        // setInput* and get* follow the server's declaration order.
        initService(n);
        Inputs  = serviceDetails.getInputParams();
        Outputs = serviceDetails.getOutputParams();
        Results = serviceDetails.getRsetParams();
        serverInputs = Inputs;
        serverOutputs = Outputs;
        serverResults = Results;
        // Create a pipe buffer object for results fetch
        // only if service has at least one result column.
        if (Results.length > 0) fetch_buf = new PipeBuffer();
    }
    

    /**
     * Initialize this object. Sends the service request
     * to the TCS server and define the service's input,
     * output set size and results set size.
     *
     * @param n     service name
     * @param nip   number of input parameters
     * @param nop   number of output parameters
     * @param nr    service result set size
     *
     * @exception CFAException   if any error occurred
     */
    public void init(String n, int nip, int nop, int nr) throws CFAException
    {
        initService(n);
        // These slots start out null. Every slot must be filled through initInParameter,
        // initOutParameter or initResultParameter before the first execute, because mapItems reads
        // the name of each element.
        Inputs  = new DataItem[nip];
        Outputs = new DataItem[nop];
        Results = new DataItem[nr];
        // Create a pipe buffer object for results fetch
        // only if service has at least one result column.
        if (Results.length > 0) fetch_buf = new PipeBuffer();
    }


    /**
     * Drop this service.
     * 
     * @exception CFAException
     */
    public void drop() throws CFAException
    {
        // If the exchange throws, dropped stays false and the service stays registered with the
        // application.
        checkDropped(); // drop clears pipe, so this comes before locking it
        synchronized (pipe) {
            checkDropped(); // if this object has already been dropped, can't re-drop
            pipe.putCmd("drop");
            pipe.putInt(handle);
            pipe.exchange();
            dropped = true;
        };
        application.removeService(this);
        application = null;
        pipe = null;
        fetch_buf = null;
        haveMoreData = false;
    }
    

    /**
     * Defines and configure a service's input,
     * output or result set parameter.
     * This method is always to be called
     * following Service.init() for each
     * parameter and result set column declared.
     * 
     * @param i     index of the parameter
     * @param nm    parameter name
     * @param t     parameter type
     *                 (TCA_TYPE_INT,
     *                  TCA_TYPE_DOUBLE,
     *                  TCA_TYPE_STRING,
     *                  TCA_TYPE_CPOINTER)
     * @param p     floating-point precision
     *                 (sig. digits for value rounding)
     * @param s     string length
     */
    private void add_data(DataItem[] d, int i, String nm, int t, int p, int s)
    {
        // The index must lie within the size given to init, or an ArrayIndexOutOfBoundsException
        // is thrown.
        d[i] = new DataItem(nm, t, p, s);
    }
    

    /**
     * Initialize a service input parameter.
     * Must be used after init() and before execute().
     * 
     * @param i     index of the parameter in service declaration
     * @param nm    parameter name
     * @param t     parameter type
     *                 (TCA_TYPE_INT,
     *                  TCA_TYPE_DOUBLE,
     *                  TCA_TYPE_STRING,
     *                  TCA_TYPE_CPOINTER)
     * @param p     floating-point precision
     *                 (sig. digits for value rounding)
     * @param s     string length
     */
    public void initInParameter(int i, String nm, int t, int p, int s)
    {
        add_data(Inputs, i, nm, t, p, s);
    }


    /**
     * Initialize a service output parameter.
     * Must be used after init() and before execute().
     *
     * @param i     index of the parameter in service declaration
     * @param nm    parameter name
     * @param t     parameter type
     *                 (TCA_TYPE_INT,
     *                  TCA_TYPE_DOUBLE,
     *                  TCA_TYPE_STRING,
     *                  TCA_TYPE_CPOINTER)
     * @param p     floating-point precision
     *                 (sig. digits for value rounding)
     * @param s     string length
     */    
    public void initOutParameter(int i, String nm, int t, int p, int s)
    {
        add_data(Outputs, i, nm, t, p, s);
    }


    /**
     * Initialize a service result set column.
     * Must be used after init() and before execute().
     *
     * @param i     index of the column in result set
     * @param nm    column name
     * @param t     parameter type
     *                 (TCA_TYPE_INT,
     *                  TCA_TYPE_DOUBLE,
     *                  TCA_TYPE_STRING,
     *                  TCA_TYPE_CPOINTER)
     * @param p     floating-point precision
     *                 (sig. digits for value rounding)
     * @param s     string length
     */        
    public void initResultParameter(int i, String nm, int t, int p, int s)
    {
        add_data(Results, i, nm, t, p, s);
    }
    

    /**
     * Set the value of a service string input parameter.
     *
     * @param i     index of the parameter
     * @param v     parameter string value
     */    
    public void setInputStr(int i, String v)
    {
        // A null value becomes "", so the item always has bytes to send.
        if (v != null) {
            Inputs[i].setValueStr(v);
        }
        else Inputs[i].setValueStr("");
    }
    
    /**
     * Set the value of a service input parameter
     * with a byte array.
     *
     * @param i     index of the parameter
     * @param v     parameter byte array value
     */    
    public void setInputBin(int i, byte[] v)
    {
        // A null value becomes a zero-length array.
        if (v != null) {
            Inputs[i].setValueBin(v);
        }
        else Inputs[i].setValueBin((new String()).getBytes());
    }
    
    /**
     * Set the value of a service integer input parameter.
     *
     * @param i     index of the parameter
     * @param v     parameter integer value
     */    
    public void setInputInt(int i, int v)
    {
        Inputs[i].setValueInt(v);
    }
    
    /**
     * Set the value of a service float input parameter.
     *
     * @param i     index of the parameter
     * @param v     parameter float value
     */    
    public void setInputDbl(int i, double v)
    {
        Inputs[i].setValueDbl(v);
    }
    
    /**
     * Set the value of a service boolean input parameter.
     *
     * @param i     index of the parameter
     * @param v     parameter boolean value
     */    
    public void setInputBool(int i, boolean v)
    {
        Inputs[i].setValueBool(v);
    }
    
    /**
     * Set the value of a service input parameter
     * with a pointer.
     *
     * @param i     index of the parameter
     * @param o     parameter object value
     */    
    public void setInputObj(int i, Object o)
    {
        Inputs[i].setValueObj(o);
    }
    
    /**
     * Get the value of service string output parameter.
     *
     * @param i     index of the parameter
     *
     * @return              parameter string value
     */    
    public String getOutputStr(int i)
    {
        // An output whose name matches no server output parameter is never written by execute, so
        // it keeps its earlier value.
        return Outputs[i].getValueStr();
    }
    
    
    /**
     * Get the value of service output parameter
     * as a byte array.
     *
     * @param i     index of the parameter
     *
     * @return              parameter byte array value
     */    
    public byte[] getOutputBin(int i)
    {
        return Outputs[i].getValueBin();
    }
    
    
    /**
     * Get the value of service integer output parameter.
     *
     * @param i     index of the parameter
     *
     * @return              parameter integer value
     */    
    public int getOutputInt(int i)
    {
        return Outputs[i].getValueInt();
    }
    
    
    /**
     * Get the value of service float output parameter.
     *
     * @param i     index of the parameter
     *
     * @return              parameter float value
     */    
    public double getOutputDbl(int i)
    {
        return Outputs[i].getValueDbl();
    }
    
    
    /**
     * Get the value of service boolean output parameter.
     *
     * @param i     index of the parameter
     *
     * @return              parameter boolean value
     */    
    public boolean getOutputBool(int i)
    {
        return Outputs[i].getValueBool();
    }
    
    /**
     * Get the value of service output parameter
     * as a pointer.
     *
     * @param i     index of the parameter
     *
     * @return              parameter pointer reference
     */    
    public Object getOutputObj(int i)
    {
        return Outputs[i].getValueObj();
    }
    
    
    /**
     * Get the value of service string result column.
     *
     * @param i     index of the column in result set
     *
     * @return              column string value
     */    
    public String getResultStr(int i)
    {
        // Result getters show the row most recently loaded by fetch. Executing only requests the
        // first block of rows, so fetch must be called before the first row can be read.
        return Results[i].getValueStr();
    }
    
    
    /**
     * Get the value of service result column
     * as a byte array.
     *
     * @param i     index of the column in result set
     *
     * @return              column byte array value
     */    
    public byte[] getResultBin(int i)
    {
        return Results[i].getValueBin();
    }
    
    
    /**
     * Get the value of service integer result column.
     *
     * @param i     index of the column in result set
     *
     * @return              column integer value
     */    
    public int getResultInt(int i)
    {
        return Results[i].getValueInt();
    }
    
    
    /**
     * Get the value of service float result column.
     *
     * @param i     index of the column in result set
     *
     * @return              column float value
     */    
    public double getResultDbl(int i)
    {
        return Results[i].getValueDbl();
    }
    
    
    /**
     * Get the value of service boolean result column.
     *
     * @param i     index of the column in result set
     *
     * @return              column boolean value
     */    
    public boolean getResultBool(int i)
    {
        return Results[i].getValueBool();
    }
    
    /**
     * Get the value of service result column
     * as a pointer.
     *
     * @param i     index of the column in result set
     *
     * @return              column pointer reference
     */    
    public Object getResultObj(int i)
    {
        return Results[i].getValueObj();
    }
    
    
    /**
     * Execute the service with the assigned
     * parameter values.  Waits until service 
     * completes.
     * 
     * @exception CFAException   if error occurs
     */    
    public void execute() throws CFAException
    {
        execute(false);
    }

    
    /**
     * Execute the service asynchronously with the
     * assigned parameter values.  Does not wait for completion.
     *
     * @exception CFAException   if error occurs
     */
    public void executeAsync() throws CFAException
    {
        execute(true);
    }
    
    
    /**
     * The whole request and its reply happen inside one hold of the pipe's monitor. reset discards
     * anything left in the pipe by an earlier command.
     */
    private void execute(boolean async) throws CFAException
    {
        checkDropped(); // drop clears pipe, so this comes before locking it
        synchronized (pipe) {
            checkDropped(); // force an exception if the service has been dropped
            pipe.reset();
            pipe.putCmd(async ? "execasync" : "execute");
            pipe.putInt(handle);
            // will be done once, upon first execute request
            if (serverInputs == null) {
                serverInputs = mapItems(Inputs, serviceDetails.getInputParams());
                serverOutputs = mapItems(Outputs, serviceDetails.getOutputParams());
                serverResults = mapItems(Results, serviceDetails.getRsetParams());
            }
            for (int i = 0; i < serverInputs.length; i++) {
                // Each input goes in server order, and each value is followed by a single zero
                // byte.
                pipe.putBytes(serverInputs[i].getBytes());
                pipe.putByte((byte)0);
            }
            pipe.exchange();
            // In async mode outputs are not read here. poll reads them from its reply once the
            // server reports completion.
            if (async) return;
            fetchOutputParams();
        };
    }

    
    /**
     * Check for completion of an asynchronous service request.
     *
     * @return            false if service is finished, true
     *                       if service is still not done.
     *
     * @exception CFAException   if error occurs
     */
    public boolean poll() throws CFAException
    {
        checkDropped(); // drop clears pipe, so this comes before locking it
        synchronized (pipe) {
            checkDropped(); // force an exception if the service has been dropped
            pipe.putCmd("poll");
            pipe.putInt(handle);
            pipe.exchange();
            int ret = pipe.getInt();
            // A zero means the service has finished, and the same reply carries the output values.
            if (ret == 0) {
                fetchOutputParams();
                return false;
            }
            return true;
        }
    }
    

    /**
     * Cancel an asynchronous service request currently in progress.
     *
     * @exception CFAException   if error occurs
     */
    public void cancel() throws CFAException
    {
        checkDropped(); // drop clears pipe, so this comes before locking it
        synchronized (pipe) {
            checkDropped(); // force an exception if the service has been dropped
            pipe.putCmd("cancel");
            pipe.putInt(handle);
            pipe.exchange();
        };
    }

    
    /**
     * This method is called when service execution completes
     * to retrieve server-side out parameter values.
     *
     * @exception CFAException   if error occurs
     */
    private void fetchOutputParams() throws CFAException
    {
        // The pipe's monitor is re-entrant. Execute and poll already hold it when they call this.
        // Outputs are read one byte block each, in server order.
        synchronized (pipe) {
            for (int i = 0; i < serverOutputs.length; i++) {
                serverOutputs[i].setBytes(pipe.getBytes());
            }
            // result set data may now be fetched
            haveMoreData = true;
            // if a result set has been defined, immediately fetch first record
            if (fetch_buf != null) {
                // Reset drops any rows left from the previous execution before the first block of
                // the new result set is requested.
                fetch_buf.Reset();
                check_fetch_buf();
            }
        };
    }

    
    /**
     * This method is called to retrieve the next row of data
     * from the result set associated to this service
     * 
     * @return       false if no more data to fetch
     * 
     * @exception CFAException
     */
    public boolean fetch() throws CFAException
    {
        // This method takes no lock itself. check_fetch_buf holds the locks while it talks to the
        // server, and rows are then read from fetch_buf.
        if (serverResults.length == 0)
            throw new CFAException("fetch: results not defined for this service");
        if (!haveMoreData)
            throw new CFAException("fetch: No more data to read");
        check_fetch_buf();
        // A record length of -1 marks the end of the result set. After that, fetch returns false
        // and any further call throws until the next execute.
        if (fetch_buf.getRecLen() == -1) {
            haveMoreData = false;
        }
        else {
            for (int i = 0; i < serverResults.length; i++) {
                // Columns are read in server order, one byte block per column.
                serverResults[i].setBytes(fetch_buf.getBytes());
            }
        };
        
        return haveMoreData;
    }

    // Requests the next block of result rows when the fetch buffer is empty
    private void check_fetch_buf() throws CFAException
    {
        // A new block is requested only when every buffered row has been consumed. Otherwise rows
        // come straight from fetch_buf. The request is written into fetch_buf and exchanged over
        // the pipe with that buffer, under the pipe's lock like every other command.
        synchronized (pipe) {
            if (fetch_buf.Empty()) {
                fetch_buf.putCmd("fetch");
                fetch_buf.putInt(handle);
                checkDropped();
                pipe.exchange(fetch_buf);
            }
        };
    }
    

    /**
     * Get the error string.
     * 
     * @return       the error string
     */
    public String getErrorMsg()
    {
        return ErrorMsg;
    }


    /**
     * Names come back in the array's order: server order after initGeneric, and the caller's
     * declared order after init.
     */
    private String[] getParamNames(DataItem[] di)
    {
        String s[] = new String[di.length];
        for (int i = 0; i < s.length; i++) {
            s[i] = di[i].getName();
        };

        return s;
    }

    /**
     * Returns an array of this service's input
     * parameter names.
     * 
     * @return   the parameter name array
     */
    public String[] getInParamNames()
    {
        return getParamNames(Inputs);
    }


    /**
     * Returns an array of this service's output
     * parameter names.
     * 
     * @return   the parameter name array
     */
    public String[] getOutParamNames()
    {
        return getParamNames(Outputs);
    }


    /**
     * Returns an array of this service's result
     * set column names.
     * 
     * @return   the column name array
     */
    public String[] getRsetParamNames()
    {
        return getParamNames(Results);
    }


    private void checkDropped() throws CFAException
    {
        if (dropped) throw new CFAException("Service is already dropped");
    }


    /**
     * This parses the ';'-separated descriptor. It holds a leading token, a parameter count, five
     * tokens per parameter (name, t, p, s, usage), a separator token, and optionally a column
     * count with four tokens per column. For example, "x;2;A;t;p;s;1;B;t;p;s;3;-;1;C;t;p;s" gives
     * inputs {A,B}, outputs {B} and columns {C}.
     */
    class ServiceDetails {

        private final static int USAGE_INPUT = 1;
        private final static int USAGE_OUTPUT = 2;
        /**
         * An in/out parameter is one DataItem object placed in both arrays, so a received output
         * overwrites the input value in the same item.
         */
        private final static int USAGE_INOUT = 3;
        
        private DataItem[] inputParams;
        private DataItem[] outputParams;
        private DataItem[] rsetParams;

        //
        // No default ctor for ServiceDetails
        //
        
        public ServiceDetails(String info)
        {
            // StringTokenizer skips empty fields, so an empty value between two ';' shifts every
            // later token.
            StringTokenizer st = new StringTokenizer(info, ";");
            try {
                st.nextToken(); // skip leading token
                int numParams = Integer.parseInt(st.nextToken());
                DataItem[] params = new DataItem[numParams];
                int[] usage = new int[numParams];

                int numInputParams = 0, numOutputParams = 0;

                for (int i = 0; i < numParams; i++) {
                    String name = st.nextToken();
                    int t = Integer.parseInt(st.nextToken());
                    int p = Integer.parseInt(st.nextToken());
                    int s = Integer.parseInt(st.nextToken());
                    int u = Integer.parseInt(st.nextToken());
                    // A usage value other than 1, 2 or 3 puts the parameter in neither array.
                    if ((u == USAGE_INPUT) || (u == USAGE_INOUT))
                        numInputParams++;
                    if ((u == USAGE_OUTPUT) || (u == USAGE_INOUT))
                        numOutputParams++;
                    usage[i] = u;
                    params[i] = new DataItem(name, t, p, s);
                };

                inputParams  = new DataItem[numInputParams];
                outputParams = new DataItem[numOutputParams];
                int j = 0, k = 0;
                for (int i = 0; i < numParams; i++) {
                    if ((usage[i] == USAGE_INPUT) || (usage[i] == USAGE_INOUT)) {
                        inputParams[j++] = params[i];
                    };
                    if ((usage[i] == USAGE_OUTPUT) || (usage[i] == USAGE_INOUT)) {
                        outputParams[k++] = params[i];
                    };
                };

                // A missing separator throws NoSuchElementException. A separator with nothing
                // after it yields an empty result set.
                st.nextToken(); // skip separating token
                if (st.hasMoreTokens()) {
                    int numRsetParams = Integer.parseInt(st.nextToken());
                    DataItem[] cols = new DataItem[numRsetParams];
                    for (int i = 0; i < numRsetParams; i++) {
                        String name = st.nextToken();
                        int t = Integer.parseInt(st.nextToken());
                        int p = Integer.parseInt(st.nextToken());
                        int s = Integer.parseInt(st.nextToken());
                        cols[i] = new DataItem(name, t, p, s);
                    };
                    rsetParams = cols;
                }
                else rsetParams = new DataItem[0];
            }
            catch (NoSuchElementException e) {
                throw e;
            };
        }
            
        public DataItem[] getInputParams()
        {
            return inputParams;
        }

        public DataItem[] getOutputParams()
        {
            return outputParams;
        }

        public DataItem[] getRsetParams()
        {
            return rsetParams;
        }

    } // end ServiceDetails
    
} // end Service
