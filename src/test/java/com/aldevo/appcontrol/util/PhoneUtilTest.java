/*
 * Runs under Robolectric so that PhoneUtil reads the app's default SharedPreferences. It checks
 * that command codes and phone identities come from stored text when present, and otherwise from
 * built-in defaults or the phone's own identity.
 */
package com.aldevo.appcontrol.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class PhoneUtilTest {

    private static SharedPreferences settings() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void codeIsTheStoredHexTextElseItsDefault() {
        assertEquals((byte) 0x80, PhoneUtil.getCmd("up_code"));
        assertEquals((byte) 0x17, PhoneUtil.getCmd("study_code"));
        // commit writes synchronously, so the reads below see the new values; "21" reads as 0x21,
        // showing that stored codes parse as hex with or without a 0x prefix.
        settings().edit().putString("up_code", "0x3A").putString("lock_code", "21").commit();
        assertEquals((byte) 0x3A, PhoneUtil.getCmd("up_code"));
        assertEquals((byte) 0x21, PhoneUtil.getCmd("lock_code"));
    }

    @Test
    public void identityIsTheSlotsStoredOneElseThePhonesOwn() {
        byte[] own1 = PhoneUtil.getIdentifyId(1);
        assertEquals(5, own1.length);
        assertArrayEquals(own1, PhoneUtil.getIdentifyId(1));
        // The phone's own identity is stable across calls for a slot but differs between slots 1
        // and 2.
        assertFalse(java.util.Arrays.equals(own1, PhoneUtil.getIdentifyId(2)));
        assertArrayEquals(own1, PhoneUtil.getPhoneIdentity(1));
        assertEquals(StringUtil.formatPhoneIdentity(own1), PhoneUtil.getPhoneIdentityStr(1));

        // Stored identities are comma-separated hex bytes; setting slot 2 leaves slot 1 on the
        // phone's own identity.
        settings().edit().putString("phone_identity2", "AA,BB,CC,DD,0E").commit();
        assertArrayEquals(new byte[]{(byte) 0xAA, (byte) 0xBB, (byte) 0xCC, (byte) 0xDD, 0x0E}, PhoneUtil.getPhoneIdentity(2));
        assertArrayEquals(own1, PhoneUtil.getPhoneIdentity(1));
    }
}
