/*
 * Calls the static rule checks in Do directly, without any screen. They cover address and password
 * format, the eight-character masks that fill Udp.devInfos, arrow movement over active slots, and
 * matching spoken text to slot names. Slot names come from the KEY_SWITCH_n preferences, which are
 * stored before a mask is loaded.
 */
package com.qualalor.smartplug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class RulesTest extends AppTest {
    /**
     * A bare Activity serves as the Context that the mask loaders are given.
     */
    static Activity activity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void addressNeedsAnIpv4AddressAndAPortOf1000To9999() {
        // Ports 1000 and 9999 are the inclusive limits, so 999 and 10000 fail. An address also
        // fails with an octet of 256, with only three octets, or when it is empty.
        assertTrue(Do.checkIpPort(LOOPBACK, "1000"));
        assertTrue(Do.checkIpPort("255.255.255.255", "9999"));
        for (String ip : new String[] {"256.0.0.1", "1.2.3", ""})
            assertFalse(ip, Do.checkIpPort(ip, "5000"));
        for (String port : new String[] {"999", "10000"})
            assertFalse(port, Do.checkIpPort(LOOPBACK, port));
    }

    @Test
    public void passwordsHaveFourCharacters() {
        Udp.password = "1234";
        // The entry must equal Udp.password, here "1234"; a wrong, five-character or null entry
        // fails. A new password must be four characters and typed twice alike.
        assertTrue(Do.checkPassword(null, "1234"));
        for (String p : new String[] {"4321", "12345", null})
            assertFalse(p, Do.checkPassword(null, p));
        assertTrue(Do.checkNewPassword("5678", "5678"));
        assertFalse(Do.checkNewPassword("5678", "5679"));
        assertFalse(Do.checkNewPassword("567", "567"));
        assertFalse(Do.checkNewPassword(null, "5678"));
    }

    @Test
    public void slotMasksNeedEightCharacters() {
        Activity a = activity();
        pref("KEY_SWITCH_2", "fan");
        // A result of false means the mask was taken: with "01000001", unnamed slot 0 is named
        // "0", slot 1 is named "fan" and slot 7 is active. The seven-character mask returns true
        // and leaves the eight slots as they were.
        assertFalse(Do.InitDevActiveStat(a, "01000001"));
        assertEquals("0", Udp.devInfos.get(0).getDevName());
        assertEquals("fan", Udp.devInfos.get(1).getDevName());
        assertTrue(Udp.devInfos.get(7).getDevActive());
        assertTrue(Do.InitDevActiveStat(a, "1000000"));
        assertEquals(8, Udp.devInfos.size());
        assertTrue(Udp.devInfos.get(1).getDevActive());

        // SetDevOnStat keeps the same convention: nine characters are refused and slot 1 stays
        // off, while eight characters are applied.
        assertTrue(Do.SetDevOnStat(a, "010000001"));
        assertFalse(Udp.devInfos.get(1).getDevOnOff());
        assertFalse(Do.SetDevOnStat(a, "01000000"));
        assertTrue(Udp.devInfos.get(1).getDevOnOff());
    }

    @Test
    public void arrowsWrapAroundTheActiveSlots() {
        Activity a = activity();
        Do.InitDevActiveStat(a, "00100100");
        // Mask "00100100" activates slots 2 and 5. Next from 3 gives 5, and from 6 or the
        // out-of-range 8 it wraps to 2. Previous from 4 gives 2, and from 1 or -1 it wraps to 5.
        // With no slot active, both return -1.
        assertEquals(5, Do.getNextActiveDev(3));
        assertEquals(2, Do.getNextActiveDev(6));
        assertEquals(2, Do.getNextActiveDev(8));
        assertEquals(2, Do.getPrevActiveDev(4));
        assertEquals(5, Do.getPrevActiveDev(1));
        assertEquals(5, Do.getPrevActiveDev(-1));
        Do.InitDevActiveStat(a, "00000000");
        assertEquals(-1, Do.getNextActiveDev(0));
        assertEquals(-1, Do.getPrevActiveDev(7));
    }

    @Test
    public void spokenTextMatchesTheFirstSlotNamedInIt() {
        pref("KEY_SWITCH_1", "lamp");
        pref("KEY_SWITCH_2", "fan");
        Do.InitDevActiveStat(activity(), "11000000");
        // Slot 2 has no stored name, so its name is "2", which the text "12" contains. It matches
        // even though the mask leaves slot 2 inactive, while "sofa" names no slot.
        assertEquals(0, Do.findDevName("lamp"));
        assertEquals(1, Do.findDevName("fan"));
        assertEquals(2, Do.findDevName("12"));
        assertEquals(-1, Do.findDevName("sofa"));
    }
}
