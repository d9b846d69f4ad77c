package com.draleza.remote;

public interface Messages {
    
    // Messages from TCS
    public final static int MSG_HELLO = 1;
    public final static int MSG_SERVICE = 2;
    public final static int MSG_RESULTS = 3;
    public final static int MSG_EOD = 4;
    public final static int MSG_CONTEXT = 5;
    public final static int MSG_ERROR = 8;
    public final static int MSG_BYE = 9;
    public final static int MSG_ENDALL = 99;

    // status codes
    public final static int ST_INIT = 0;
    public final static int ST_START_EXEC = 1;
    public final static int ST_END_EXEC = 2;
    public final static int ST_START_RESULTS = 3;
    public final static int ST_END_RESULTS = 4;
    public final static int ST_ERROR = 5;
    
    // flags
    public final static int LOCK    = 2;
    public final static int UNLOCK  = 4;
    /**
     * Every bit set except LOCK and UNLOCK, so ANDing with it clears exactly those two.
     */
    public final static int REMLOCK = ~(LOCK | UNLOCK);
    
    
} // end Messages
