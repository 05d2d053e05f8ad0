/*
 * Checks that device-name formatting drops symbols, trims outer spaces and keeps the spaces
 * between words.
 */
package com.aldevo.appcontrol.util;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class StringUtilTest {
    @Test
    public void deviceNameLosesSymbolsButKeepsLettersAndInnerSpaces() {
        assertEquals("Pickup map Key", StringUtil.formatDeviceName(" Pickup <map> Key* "));
    }
}
