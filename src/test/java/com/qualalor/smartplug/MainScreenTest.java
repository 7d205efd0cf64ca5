/*
 * Drives the main screen against the test gateway. Each test sets the gateway's active and on
 * arrays, opens the main screen through openMain, taps buttons and then checks both the screen and
 * the gateway's arrays. Slot n of those arrays belongs to the button switch_(n+1), and a slot with
 * no stored name shows its index as its name. The voice test also stores a slot name and the
 * voice-output preference. It drives speech recognition through Robolectric's package manager and
 * activity-result shadows.
 */
package com.qualalor.smartplug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.speech.RecognizerIntent;
import android.widget.ImageButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

public class MainScreenTest extends AppTest {
    /**
     * Returns the resource id that the button's drawable was created from, which tells a paired
     * slot's power icon apart from an empty slot's plus icon.
     */
    static int icon(Activity a, int id) {
        return shadowOf(((ImageButton) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void mainScreenSelectsSwitchesAndRefreshes() {
        gateway.active[0] = gateway.active[1] = '1';
        gateway.on[1] = '1';
        SmpMainActivity m = openMain();
        assertEquals(R.drawable.btn_power_selector, icon(m, R.id.switch_2));
        assertTrue(m.findViewById(R.id.switch_2).isSelected());
        assertEquals(R.drawable.ic_power_plus, icon(m, R.id.switch_3));
        assertEquals("ALL OFF", text(m, R.id.switch_txt8));

        // Slot 2 is not active here, so after tapping its button the panel shows slot 0, named by
        // its index.
        click(m, R.id.switch_3);
        assertEquals("0", text(m, R.id.dev_name));
        click(m, R.id.switch_2);
        assertEquals("1", text(m, R.id.dev_name));
        assertEquals("10 w/h", text(m, R.id.pwr_consum));
        // The power toggle writes to the gateway at once: slot 1's on flag becomes '0' and the
        // button loses its selected state.
        click(m, R.id.sw_on_off);
        assertEquals('0', gateway.on[1]);
        assertFalse(m.findViewById(R.id.sw_on_off).isSelected());
        // Only slots 0 and 1 are active, so the right arrow from slot 1 wraps round to slot 0, and
        // the left arrow comes back to slot 1.
        click(m, R.id.right_arrow);
        assertEquals("0", text(m, R.id.dev_name));
        click(m, R.id.left_arrow);
        assertEquals("1", text(m, R.id.dev_name));

        // The gateway's state is changed behind the screen's back; the exit button then reloads
        // it, so slot 1 shows as on again with its power reading.
        gateway.on[1] = '1';
        click(m, R.id.btn_exit);
        assertTrue(m.findViewById(R.id.switch_2).isSelected());
        assertEquals("10 w/h", text(m, R.id.pwr_consum));

        // A first back press alone does not finish the screen; the second one does.
        m.onBackPressed();
        assertFalse(m.isFinishing());
        m.onBackPressed();
        assertTrue(m.isFinishing());
    }

    @Test
    public void allOffSwitchesEverySlotOffAfterYes() {
        gateway.active[0] = gateway.active[1] = '1';
        gateway.on[0] = gateway.on[1] = '1';
        SmpMainActivity m = openMain();
        // The eighth button asks for confirmation first; after yes, every on flag on the gateway
        // is '0', and the local copy in Udp.devInfos agrees.
        click(m, R.id.switch_8);
        assertTrue(shown(dialog()).contains("Switch off all devices?"));
        click(dialog(), Dialog.BUTTON_POSITIVE);
        assertEquals("00000000", new String(gateway.on));
        assertFalse(Udp.devInfos.get(1).getDevOnOff());
    }

    @Test
    public void voiceCommandsSwitchNamedSlots() {
        gateway.active[0] = '1';
        pref(SharedPref.KEY_SWITCH_1, "lamp");
        pref(SharedPref.CHECK_VOICE_OUT, "ON");
        SmpMainActivity m = openMain();
        click(m, R.id.switch_1);
        // With voice output ON, tapping a named slot speaks its name through the shared Udp.tts.
        assertEquals("lamp", shadowOf(Udp.tts).getLastSpokenText());
        click(m, R.id.btn_voice_recogn);
        // No activity handles the speech intent yet, so the app shows a toast instead of
        // listening.
        assertEquals("Voice recognition is not installed", ShadowToast.getTextOfLatestToast());

        Intent listen = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        ResolveInfo recognizer = new ResolveInfo();
        recognizer.activityInfo = new ActivityInfo();
        recognizer.activityInfo.packageName = "recognizer";
        recognizer.activityInfo.name = "Recognizer";
        // Registering a resolver for the speech action makes recognition available; the voice
        // button is then used on a newly built main screen.
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(listen, recognizer);
        m = Robolectric.buildActivity(SmpMainActivity.class).setup().get();
        // Each row pairs a recognised phrase with the toast it must produce. A name plus on or off
        // switches that slot, and a repeat reports the current state. An unknown name, a name with
        // no command and a name with another command each get their own message.
        String[][] heard = {
                {"lamp on", "Switched on lamp"},
                {"lamp on", "lamp was already switched on."},
                {"sofa on", "No device with that name"},
                {"lamp", "Say a device name, then on or off"},
                {"lamp dim", "Say a device name, then on or off"},
                {"lamp off", "Switched off lamp"},
        };
        for (String[] h : heard) {
            ShadowToast.reset();
            click(m, R.id.btn_voice_recogn);
            // Each tap starts the recognizer for a result; the result handed back carries the
            // phrase as the only entry of EXTRA_RESULTS.
            Intent request = shadowOf(m).getNextStartedActivityForResult().intent;
            Intent result = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                    new ArrayList<>(Arrays.asList(h[0])));
            shadowOf(m).receiveResult(request, Activity.RESULT_OK, result);
            idle();
            assertEquals(h[0], h[1], ShadowToast.getTextOfLatestToast());
            // Only the first "lamp on" row actually switches, so the gateway flag and the spoken
            // confirmation are checked there.
            if (h[0].equals("lamp on") && h[1].startsWith("Switched")) {
                assertEquals('1', gateway.on[0]);
                ShadowTextToSpeech tts = shadowOf(Udp.tts);
                assertTrue(tts.getSpokenTextList().contains("Switched on lamp"));
            }
        }
        // The final "lamp off" row leaves slot 0 off on the gateway.
        assertEquals('0', gateway.on[0]);
    }
}
