/*
 * Converts between the text form used on the wire and Java ints, doubles and byte arrays; numbers
 * travel as decimal strings and bytes use the platform default charset.
 */
package com.draleza.remote;

class Convert {

    public static String BytesToStr(byte[] b) {
        return new String(b);
    }

    public static int BytesToInt(byte[] b) {
        return StrToInt(new String(b));
    }
    
    public static double BytesToDbl(byte[] b) {
        return StrToDbl(new String(b));
    }
    
    public static byte[] StrToBytes(String s) {
        return s.getBytes();
    }
    
    /**
     * An empty string counts as 0, so a blank field reads as zero instead of failing to parse.
     */
    public static int StrToInt(String s) {
        return s.length() == 0 ? 0 : Integer.parseInt(s);
    }
    
    public static double StrToDbl(String s) {
        return s.length() == 0 ? 0D : Double.valueOf(s).doubleValue();
    }

    public static byte[] IntToBytes(int i) {
        return String.valueOf(i).getBytes();
    }
    
    public static String IntToStr(int i) {
        return String.valueOf(i);
    }
    
    public static double IntToDbl(int i) {
        return i;
    }
    
    public static byte[] DblToBytes(double d) {
        return String.valueOf(d).getBytes();
    }

    public static String DblToStr(double d) {
        return String.valueOf(d);
    }
    
    /**
     * The cast truncates toward zero: DblToInt(-2.7) is -2.
     */
    public static int DblToInt(double d) {
        return (int)d;
    }

} // end Convert
