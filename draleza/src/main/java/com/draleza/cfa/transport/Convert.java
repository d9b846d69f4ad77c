/*
 * Static conversions between Java values and the byte forms carried in Pipe messages. Text uses
 * the charset named by ApplicationProxy, or the platform default when none is set or it is
 * unsupported; numbers travel as decimal text, dates as yyyyMMdd, booleans as a single '1' or '0'.
 * encodeBinary escapes arbitrary bytes so the result holds no zero byte and can sit in a
 * zero-terminated field, and decodeBinary reverses it.
 */
package com.draleza.cfa.transport;

import com.draleza.cfa.ApplicationProxy;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Convert /* static methods only */ {
    /**
     * Up to 29 fraction digits with no trailing zeros and no grouping; for example 2.50 formats as
     * "2.5" and 3.0 as "3", with a point as the separator whatever the default locale.
     */
    static DecimalFormat df = new DecimalFormat("#.#############################", DecimalFormatSymbols.getInstance(Locale.ROOT));
    static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
    static boolean encodingErrorReported = false;
    static String utf8 = "UTF-8";

    /**
     * An unsupported charset name is printed to stderr only the first time; this call and every
     * later one then fall back to the platform default.
     */
    public static String BytesToStr(byte[] b) {
        String cs = ApplicationProxy.getCharsetName();
        if (cs != null)
            try {
                return new String(b, cs);
            } catch (UnsupportedEncodingException ex) {
                if (!encodingErrorReported)
                    System.err.println(ex);
                encodingErrorReported = true;
            }

        return new String(b);
    }

    public static String BytesToUStr(byte[] b) {
        try {
            return new String(b, utf8);
        } catch (UnsupportedEncodingException ex) {
            if (!encodingErrorReported)
                System.err.println(ex);
            encodingErrorReported = true;
            return new String(b);
        }
    }

    public static int BytesToInt(byte[] b) {
        return StrToInt(new String(b));
    }

    public static double BytesToDbl(byte[] b) {
        return StrToDbl(new String(b));
    }

    public static BigDecimal BytesToDec(byte[] b) {
        return new BigDecimal(new String(b));
    }

    public static java.util.Date BytesToDate(byte[] b) throws java.text.ParseException {
        return dateFormat.parse(new String(b));
    }

    /**
     * Unlike BytesToStr, an unsupported charset falls back to the platform default without any
     * report.
     */
    public static byte[] StrToBytes(String s) {
        String cs = ApplicationProxy.getCharsetName();
        if (cs != null)
            try {
                return s.getBytes(cs);
            } catch (UnsupportedEncodingException ex) {
                // ignore
            }

        return s.getBytes();
    }

    public static byte[] UStrToBytes(String s) {
        try {
            return s.getBytes(utf8);
        } catch (UnsupportedEncodingException ex) {
            return s.getBytes();
        }
    }

    /**
     * An empty string gives 0; any other non-numeric text makes Integer.parseInt throw
     * NumberFormatException.
     */
    public static int StrToInt(String s) {
        return s.length() == 0 ? 0 : Integer.parseInt(s);
    }

    public static double StrToDbl(String s) {
        return s.length() == 0 ? 0 : Double.valueOf(s).doubleValue();
    }

    public static byte[] IntToBytes(int i) {
        return String.valueOf(i).getBytes();
    }

    public static byte[] IntToBytes(Integer i) {
        return IntToBytes(i.intValue());
    }

    public static String IntToStr(int i) {
        return String.valueOf(i);
    }

    public static double IntToDbl(int i) {
        return i;
    }

    public static byte[] DblToBytes(double d) {
        return DblToStr(d).getBytes();
    }

    /**
     * Uses the same pattern as DblToStr, so a BigDecimal with more than 29 fraction digits is
     * rounded and trailing zeros are dropped.
     */
    public static byte[] DecToBytes(java.math.BigDecimal d) {
        return df.format(d).getBytes();
    }

    public static byte[] DateToBytes(java.util.Date d) {
        return dateFormat.format(d).getBytes();
    }

    public static String DblToStr(double d) {
        return df.format(d);
    }

    /**
     * The cast truncates toward zero: 2.9 gives 2 and -2.7 gives -2.
     */
    public static int DblToInt(double d) {
        return (int) d;
    }

    public static byte[] BoolToBytes(boolean b) {
        byte[] result = new byte[1];

        result[0] = (byte) (b ? '1' : '0');
        return result;
    }

    public static byte[] BoolToBytes(Boolean b1) {
        return BoolToBytes(b1.booleanValue());
    }

    /**
     * Any first byte other than '0' counts as true; an empty array throws.
     */
    public static boolean BytesToBool(byte[] b) {
        return (b[0] != '0');
    }

    /**
     * Byte 1 is the escape marker. A run of k zero bytes (k up to 254) becomes 1 followed by k+1,
     * and a literal 1 becomes 1,1; every other byte is copied. Example: {0,0,0,5,1} gives
     * {1,4,5,1,1}. Written counts range from 2 to 255, so the output never contains a zero byte.
     */
    public static byte[] encodeBinary(byte[] b) {
        ByteArrayOutputStream os = new ByteArrayOutputStream(b.length);
        int nnull = 0;
        int c;
        for (int i = 0; i < b.length; i++) {
            c = b[i];
            // At the 255th zero in a row the else branch flushes the run as 1,255 and starts a new
            // run with this zero.
            if (c == 0 && nnull < 254)
                nnull++;
            else {
                if (nnull > 0) {
                    os.write(1);
                    os.write(nnull + 1);
                    nnull = 0;
                }
                if (c == 0)
                    nnull++;
                else if (c == 1) {
                    os.write(1);
                    os.write(1);
                } else
                    os.write(c);
            }
        }
        // A run that reaches the end of the input still has to be flushed.
        if (nnull > 0) {
            os.write(1);
            os.write(nnull + 1);
        }
        return os.toByteArray();
    }

    /**
     * Reverses encodeBinary: 1,1 gives a single 1, and 1,k gives k-1 zero bytes, so {1,4,5,1,1}
     * decodes to {0,0,0,5,1}. A lone marker as the last byte makes the read past the end throw
     * ArrayIndexOutOfBoundsException.
     */
    public static byte[] decodeBinary(byte[] b) {
        ByteArrayOutputStream os = new ByteArrayOutputStream(b.length);
        int c;
        for (int i = 0; i < b.length; i++) {
            c = b[i];
            if (c != 1)
                os.write(c);
            else {
                // run-length count is an unsigned byte
                c = b[++i] & 0xff;
                if (c == 1)
                    os.write(1);
                else
                    for (int j = 0; j < c - 1; j++)
                        os.write(0);
            }
        }
        return os.toByteArray();
    }

}
