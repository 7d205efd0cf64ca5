/*
 * Drives the settings screen, reached from the main screen, and the address dialog of the pairing
 * screen, against the test gateway. The tests tap through the dialogs and then check the stored
 * preferences and the toasts. They also check the gateway's password and slot arrays, and the
 * state kept in Udp.devInfos and SmpMainActivity. The last test calls the dialog builders and
 * Do.startEspActivity directly.
 */
package com.qualalor.smartplug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import com.espressif.iot.esptouch.demo_activity.EsptouchDemoActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppTest {
    /**
     * Opens the main screen, taps its settings button and returns the settings activity built from
     * the intent that was started.
     */
    SmpSettingActivity openSettings() {
        click(openMain(), R.id.btn_setting);
        return next(SmpSettingActivity.class).get();
    }

    @Test
    public void settingsStoreVoiceOutAndGoBack() {
        SmpSettingActivity s = openSettings();
        // Each tap of the voice-output box stores ON or OFF in the preferences at once.
        click(s, R.id.cb_voice_out);
        assertEquals("ON", pref(SharedPref.CHECK_VOICE_OUT));
        click(s, R.id.cb_voice_out);
        assertEquals("OFF", pref(SharedPref.CHECK_VOICE_OUT));
        // Tapping the logo finishes the screen, like back.
        click(s, R.id.logo);
        assertTrue(s.isFinishing());
    }

    @Test
    public void renamedSlotIsShownAtOnceAndAfterRestart() {
        gateway.active[0] = '1';
        SmpSettingActivity s = openSettings();
        click(s, R.id.btn_set_name);
        // Slot 1 is not active, so tapping it opens nothing: the top dialog is still the slot
        // grid, whose text begins with Device Name. Tapping the active slot 0 then opens the name
        // entry.
        dialog().findViewById(R.id.switch_2).performClick();
        idle();
        assertTrue(shown(dialog()).startsWith("Device Name"));
        dialog().findViewById(R.id.switch_1).performClick();
        idle();
        enter(dialog(), R.id.name_edit, "lamp");
        click(dialog(), Dialog.BUTTON_POSITIVE);
        assertEquals("lamp", pref("KEY_SWITCH_1"));
        // The new name is saved under KEY_SWITCH_1 and shows on the grid straight away; a fresh
        // start of the app then shows it on the main screen.
        assertEquals("lamp", text(dialog(), R.id.switch_txt1));

        assertEquals("lamp", text(openMain(), R.id.switch_txt1));
    }

    @Test
    public void newPasswordNeedsTheSavedOneAndTwoEqualEntries() {
        // The old-password field is checked against this saved password.
        pref(SharedPref.KEY_PASSWORD, "1234");
        SmpSettingActivity s = openSettings();
        // Each row holds the old, new and confirm entries and the expected toast, and neither try
        // reaches the gateway, whose password stays 1234. The try after the loop has the right old
        // password and two equal new ones, and it changes the gateway's password to 5678.
        String[][] tries = {{"0000", "5678", "5678", "Wrong password"},
                {"1234", "5678", "5679", "The new password must be 4 characters, entered twice"}};
        for (String[] t : tries) {
            click(s, R.id.btn_new_pass);
            enter(dialog(), R.id.old_pass_edit, t[0]);
            enter(dialog(), R.id.new_pass_edit, t[1]);
            enter(dialog(), R.id.confirm_pass_edit, t[2]);
            click(dialog(), Dialog.BUTTON_POSITIVE);
            assertEquals(t[3], ShadowToast.getTextOfLatestToast());
            assertEquals("1234", gateway.password);
        }
        click(s, R.id.btn_new_pass);
        enter(dialog(), R.id.old_pass_edit, "1234");
        enter(dialog(), R.id.new_pass_edit, "5678");
        enter(dialog(), R.id.confirm_pass_edit, "5678");
        click(dialog(), Dialog.BUTTON_POSITIVE);
        assertEquals("5678", gateway.password);
    }

    @Test
    public void ipSettingIsPrefilledCheckedAndStored() {
        SmpPairingActivity p = Robolectric.buildActivity(SmpPairingActivity.class).setup().get();
        click(p, R.id.btn_ex_ip_setting);
        Dialog d = dialog();
        assertEquals("0.0.0.0", text(d, R.id.ip_edit));
        assertEquals("7001", text(d, R.id.port_edit));
        assertEquals(View.VISIBLE, d.findViewById(R.id.ip_http).getVisibility());
        assertEquals("http://0.0.0.0", text(d, R.id.ip_http));
        // Port 999 is refused with a toast and nothing is stored. A valid address with port 9999
        // stores the external IP and sets both ports to 9999.
        enter(d, R.id.port_edit, "999");
        click(d, Dialog.BUTTON_POSITIVE);
        assertEquals("Invalid IP address or port (1000 to 9999)", ShadowToast.getTextOfLatestToast());
        assertEquals(null, pref(SharedPref.KEY_EXTERNAL_PORT));
        click(p, R.id.btn_ex_ip_setting);
        d = dialog();
        enter(d, R.id.ip_edit, LOOPBACK);
        enter(d, R.id.port_edit, "9999");
        click(d, Dialog.BUTTON_POSITIVE);
        assertEquals(LOOPBACK, pref(SharedPref.KEY_EXTERNAL_IP));
        assertEquals("9999", pref(SharedPref.KEY_INTERNAL_PORT));
        assertEquals("9999", pref(SharedPref.KEY_EXTERNAL_PORT));
    }

    @Test
    public void devicePairingPairsASlotAndTheMainScreenReloads() {
        SmpSettingActivity s = openSettings();
        click(s, R.id.btn_dev_pairing);
        Dialog grid = dialog();
        // The grid's eighth label reads RMC. Tapping the first slot opens nothing new, while
        // tapping the fourth asks to pair No.3; after yes, slot 3 is active on the gateway.
        assertEquals("RMC", text(grid, R.id.switch_txt8));
        grid.findViewById(R.id.switch_1).performClick();
        idle();
        assertEquals(grid, dialog());
        grid.findViewById(R.id.switch_4).performClick();
        idle();
        assertTrue(shown(dialog()).startsWith("No.3 Device Pairing"));
        click(dialog(), Dialog.BUTTON_POSITIVE);
        assertEquals('1', gateway.active[3]);

        s.finish();
        // Once the main screen restarts, Udp.devInfos has slot 3 active and mNewDevice reads
        // false.
        main.pause().stop().restart();
        assertTrue(Udp.devInfos.get(3).getDevActive());
        assertFalse(SmpMainActivity.mNewDevice);
    }

    @Test
    public void deviceInfoReloadsOnStateAndShowsTheAddresses() {
        gateway.active[2] = '1';
        SmpSettingActivity s = openSettings();
        // The gateway turns slot 2 on only after settings open, so the selected slot in the
        // device-info dialog shows that the button read the new state. The dialog also shows the
        // internal IP and port stored by storeGateway.
        gateway.on[2] = '1';
        click(s, R.id.btn_dev_info);
        assertTrue(Udp.devInfos.get(2).getDevOnOff());
        Dialog d = dialog();
        assertTrue(d.findViewById(R.id.switch_3).isSelected());
        assertEquals(LOOPBACK, text(d, R.id.internal_ip_val));
        assertEquals("" + gateway.port(), text(d, R.id.external_port_val));
    }

    @Test
    public void callsNoScreenMakesYetOpenWhenCalled() {
        SmpMainActivity s = openMain();
        // Each call is made directly. The new-device dialog sets mNewDevice after yes,
        // startEspActivity starts EsptouchDemoActivity, and confirming the exit dialog finishes
        // the main screen.
        SmpDialog.newDevConfirmAlertDialog(s);
        idle();
        assertTrue(shown(dialog()).startsWith("New Device ID"));
        click(dialog(), Dialog.BUTTON_POSITIVE);
        assertTrue(SmpMainActivity.mNewDevice);

        Do.startEspActivity(s);
        next(EsptouchDemoActivity.class);

        SmpDialog.exitAlertDialog(s, "");
        idle();
        assertTrue(shown(dialog()).contains("Do you want to exit SmartPlug?"));
        click(dialog(), Dialog.BUTTON_POSITIVE);
        assertTrue(s.isFinishing());
    }
}
