package com.draleza.cfa.transport;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Date;
import org.junit.jupiter.api.Test;

class WireRulesTest {

    @Test
    void binaryEncodingEscapesZerosAndOnes() {
        byte[] plain = {0, 0, 0, 1, 7};
        byte[] coded = Convert.encodeBinary(plain);
        assertArrayEquals(new byte[] {1, 4, 1, 1, 7}, coded);
        assertArrayEquals(plain, Convert.decodeBinary(coded));

        byte[] zeros = new byte[300];
        coded = Convert.encodeBinary(zeros);
        // a run stops at 254 zeros, so 300 zeros take two runs
        assertArrayEquals(new byte[] {1, (byte) 255, 1, 47}, coded);
        assertArrayEquals(zeros, Convert.decodeBinary(coded));
    }

    @Test
    void recordLengthRoundTripsAndMarksTheEnd() {
        PipeBuffer b = new PipeBuffer();
        b.putRecLen(300);
        b.putRecLen(-1);
        b.putByte((byte) 7);
        assertArrayEquals(new byte[] {1, 44, (byte) 255, (byte) 255, 7},
            java.util.Arrays.copyOf(b.Buffer(), b.Length()));
        int n = b.Length();
        b.Reset();
        b.Allow(n);
        assertEquals(300, b.getRecLen());
        assertEquals(-1, b.getRecLen());
        assertEquals(-1, b.getRecLen(), "one byte left is not a length");
        assertTrue(b.Empty());
    }

    private static Object value(int type, int prec, int scale, String text) {
        DataItem d = new DataItem("x", type, prec, scale);
        d.setBytes(text.getBytes());
        return d.getValueObj();
    }

    @Test
    void valueObjectFollowsTypeCode() {
        assertEquals("abc", value(DataItem.Constants.CHARACTER, 10, 0, "abc"));
        assertEquals(Integer.valueOf(42), value(DataItem.Constants.NUMBER, 5, 0, "42"));
        assertEquals(Double.valueOf(4.5), value(DataItem.Constants.NUMBER, 5, 2, "4.5"));
        assertEquals("12345678901", value(DataItem.Constants.NUMBER, 11, 0, "12345678901"));
        assertEquals(new Date(0), value(DataItem.Constants.DATE, 8, 0, "bad"));
        assertTrue(((Date) value(DataItem.Constants.DATE, 8, 0, "20240131")).toString().contains("Jan 31"));
        assertEquals(Boolean.TRUE, value(DataItem.Constants.BOOLEAN, 1, 0, "1"));
        assertEquals(Boolean.FALSE, value(DataItem.Constants.BOOLEAN, 1, 0, "0"));
        assertArrayEquals(new byte[] {0, 0, '5'}, (byte[]) value(DataItem.Constants.BINARY, 3, 0, "\u0001\u00035"));
        assertEquals("\u00e9", value(DataItem.Constants.UNICHAR, 2, 0, "\u00e9"));
        assertNull(value(99, 1, 0, "x"));
    }
}
