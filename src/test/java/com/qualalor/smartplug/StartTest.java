/*
 * Robolectric tests drive the start screen, its password and connection-failure dialogs, and the
 * pairing screen against the gateway held by AppTest. Each test starts the app, looks up the
 * dialog then shown, types into it or clicks its buttons, and checks the next activity, the stored
 * preferences or the static Udp fields. Tests that call storeGateway first reach the password
 * prompt, and the test that skips it sees the connection failure.
 */
package com.qualalor.smartplug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.CheckBox;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class StartTest extends AppTest {
    @Test
    public void startUpMovesTheGatewayOffItsFirstPortAndAsksForThePassword() {
        int firstPort = gateway.port();
        // Set before startApp, so the app starts with the static Udp.GTW_PORT holding the
        // gateway's current port.
        Udp.GTW_PORT = "" + firstPort;
        storeGateway();
        SmpInitActivity a = startApp();
        assertEquals("v1.0", text(a, R.id.txtVersion));
        // Start-up must leave the gateway on a different port, and the app must store that new
        // port rather than the first one.
        assertNotEquals(firstPort, gateway.port());
        assertEquals("" + gateway.port(), pref(SharedPref.KEY_INTERNAL_PORT));
        assertEquals(LOOPBACK, pref(SharedPref.KEY_EXTERNAL_IP));
        assertEquals("1234", Udp.password);
        assertTrue(shown(dialog()).startsWith("Enter Password"));
    }

    @Test
    public void connectionFailureOffersPairingOrExit() {
        // Without storeGateway, start-up ends in the connection-failure dialog instead of the
        // password prompt.
        SmpInitActivity a = startApp();
        assertTrue(shown(dialog()).startsWith("Connection failed"));
        click(dialog(), Dialog.BUTTON_NEGATIVE);
        assertTrue(a.isFinishing());

        startApp();
        click(dialog(), Dialog.BUTTON_POSITIVE);
        next(SmpPairingActivity.class);
    }

    @Test
    public void passwordDialogChecksAndSavesThePassword() {
        storeGateway();
        startApp();
        Dialog d = dialog();
        enter(d, R.id.pass_edit, "9999");
        click(d, Dialog.BUTTON_POSITIVE);
        assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());
        // After the wrong password the dialog is looked up again before the retry.
        d = dialog();
        ((CheckBox) d.findViewById(R.id.cb_save)).setChecked(true);
        enter(d, R.id.pass_edit, "1234");
        click(d, Dialog.BUTTON_POSITIVE);
        next(SmpMainActivity.class);

        // Because Save was checked, the next start fills the password field with the stored value.
        startApp();
        assertEquals("1234", text(dialog(), R.id.pass_edit));

        // The dialog that comes after the screen's state was saved still asks, once the screen is back
        ActivityController<SmpInitActivity> c = Robolectric.buildActivity(SmpInitActivity.class).setup();
        Do.mExitSkip = true;
        c.pause().stop().saveInstanceState(new Bundle());
        idle();
        // While the screen is stopped with its state saved, the queued work must not start another
        // activity.
        assertNull(shadowOf(app()).getNextStartedActivity());
        c.restart().resume();
        assertTrue(shown(dialog()).startsWith("Enter Password"));
    }

    // The pairing screen's internal IP setting, then Connect
    @Test
    public void pairingScreenConnectsToTheAddressEnteredInItsIpSetting() {
        startApp();
        click(dialog(), Dialog.BUTTON_POSITIVE);
        SmpPairingActivity p = next(SmpPairingActivity.class).get();
        click(p, R.id.btn_in_ip_setting);
        Dialog d = dialog();
        enter(d, R.id.ip_edit, LOOPBACK);
        // The gateway's loopback address and current port let Connect reach it and bring up the
        // password prompt.
        enter(d, R.id.port_edit, "" + gateway.port());
        click(d, Dialog.BUTTON_POSITIVE);
        click(p, R.id.btn_in_ip_connection);
        assertTrue(shown(dialog()).startsWith("Enter Password"));

        p.onBackPressed();
        p.onBackPressed();
        assertTrue(p.isFinishing());
    }
}
