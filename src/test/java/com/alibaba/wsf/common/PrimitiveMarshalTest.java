package com.alibaba.wsf.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class PrimitiveMarshalTest {

    /**
     * This checks the encoded length and that decoding gives back an equal value of the same
     * class.
     */
    private static void assertRoundTrip(Object value, int length) throws Exception {
        byte[] bytes = PrimitiveMarshal.marshal(value);
        assertEquals(value.getClass().getSimpleName(), length, bytes.length);
        assertEquals(value, PrimitiveMarshal.unmarshal(bytes, value.getClass()));
    }

    @Test
    public void everyListedTypeRoundTripsWithItsByteLengthAndOthersThrow() throws Exception {
        assertRoundTrip(true, 1);
        // A char takes 2 bytes, a double 8, a float 4 and a boolean 1.
        assertRoundTrip('\u9501', 2);
        assertRoundTrip(-2.5e300, 8);
        assertRoundTrip(3.25f, 4);
        // The high and low bytes are set, so a byte-order or sign error fails the round trip.
        assertRoundTrip(0x80FF0001, 4);
        assertRoundTrip(0x8000FF00000000FFL, 8);
        // One CJK character is 3 UTF-8 bytes, so a String carries no length prefix.
        assertRoundTrip("锁", 3);
        byte[] raw = {1, -2, 3};
        assertArrayEquals(raw, PrimitiveMarshal.unmarshal(PrimitiveMarshal.marshal(raw), byte[].class));

        // short is not listed, so both directions throw.
        assertThrows(UnsupportedOperationException.class, () -> PrimitiveMarshal.marshal((short) 1));
        assertThrows(UnsupportedOperationException.class, () -> PrimitiveMarshal.unmarshal(new byte[2], Short.class));
    }
}
