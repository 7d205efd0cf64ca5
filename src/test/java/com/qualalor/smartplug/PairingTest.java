/*
 * Runs gateway pairing from the pairing screen against the test gateway. After each attempt it
 * checks the dialogs, the toasts and the stored addresses. The helper pair drives a single attempt
 * and waits for its outcome while pumping the main looper.
 */
package com.qualalor.smartplug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class PairingTest extends AppTest {
    /** Enters the Wi-Fi password in the gateway pairing dialog, presses Start, waits for the answer. */
    static String pair(SmpPairingActivity p, String ssid, String wifiPassword) throws InterruptedException {
        // Toasts are reset so that the loop below reacts only to a toast from this attempt.
        ShadowToast.reset();
        click(p, R.id.btn_gw_pairing);
        Dialog d = dialog();
        if (ssid != null) enter(d, R.id.ssid_val, ssid);
        enter(d, R.id.pass_edit, wifiPassword);
        click(d, Dialog.BUTTON_POSITIVE);
        // Polls up to 100 times at 50 ms, about five seconds, until a dialog other than the input
        // one is on top, no dialog is shown, or a toast appears.
        for (int i = 0; i < 100 && (dialog() == null || dialog() == d) && ShadowToast.shownToastCount() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Returns an empty string when no dialog remains, as with the toast-only outcomes.
        return dialog() == null ? "" : shown(dialog());
    }

    @Test
    public void gatewayPairingStoresTheAnsweringGateway() throws Exception {
        System.setProperty("esptouch.port", "" + gateway.port());
        System.setProperty("esptouch.timeout", "1000");
        SmpPairingActivity p = Robolectric.buildActivity(SmpPairingActivity.class).setup().get();
        click(p, R.id.btn_gw_pairing);
        // The SSID field is prefilled with "HomeNet", the network that wifi(true) set up.
        assertEquals("HomeNet", text(dialog(), R.id.ssid_val));
        dialog().dismiss();

        assertTrue(pair(p, null, "wrong").startsWith("Pairing failed"));
        // The positive button of the failure dialog reopens the Gateway Pairing dialog for another
        // try.
        click(dialog(), Dialog.BUTTON_POSITIVE);
        assertTrue(shown(dialog()).startsWith("Gateway Pairing"));
        dialog().dismiss();

        String ok = pair(p, null, "wifi-pass");
        assertTrue(ok, ok.startsWith("Pairing succeeded") && ok.contains(LOOPBACK));
        // A successful pairing stores the answering address as the internal IP and an empty
        // external IP. Both ports are stored as 7001, the value that setup put in Udp.GTW_PORT.
        assertEquals(LOOPBACK, pref(SharedPref.KEY_INTERNAL_IP));
        assertEquals("", pref(SharedPref.KEY_EXTERNAL_IP));
        assertEquals("7001", pref(SharedPref.KEY_INTERNAL_PORT));
        assertEquals("7001", pref(SharedPref.KEY_EXTERNAL_PORT));
        dialog().dismiss();

        // An emptied SSID field, and then a phone off Wi-Fi, are each refused with a toast.
        pair(p, "", "wifi-pass");
        assertEquals("No Wi-Fi network name (SSID) to pair with", ShadowToast.getTextOfLatestToast());
        wifi(false);
        pair(p, null, "wifi-pass");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("For pairing"));
    }
}
