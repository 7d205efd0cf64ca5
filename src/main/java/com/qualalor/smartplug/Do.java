/*
 * Static helpers that drive the switch screens from the shared list Udp.devInfos, which
 * InitDevActiveStat fills with eight DevInfo entries indexed 0 to 7. Display methods look up each
 * slot's button and label ids through getDevBtnRid and getDevNameRid and paint them from that
 * list. Click listeners map a pressed button back to its index with getDevNo. Other helpers check
 * IP, port and password input, read pairing addresses from SharedPref, step through active slots,
 * start activities, debounce buttons and exit. Most methods index Udp.devInfos directly, so
 * InitDevActiveStat must succeed before any of them run.
 */
package com.qualalor.smartplug;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Process;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.espressif.iot.esptouch.demo_activity.EsptouchDemoActivity;

import java.util.regex.Pattern;

public class Do {
    private static final String TAG = "API";
    private static String port;
    private static int retryDelay = 0;
    /**
     * When true, Exit does nothing and the activity stays open.
     */
    public static boolean mExitSkip = false;
    private static final Pattern IP_PATTERN = Pattern.compile("^(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5])$");
    private static Thread mRetryThread = null;
    private static long mLastClickTime = 0;

    /**
     * Repaints every slot on the main screen, then the large switch area for
     * SmpMainActivity.switchNo, showing that slot's wattage when it is on.
     */
    public static void ViewDevInfo(Activity a) {
        for (int i = 0; i < Udp.devInfos.size(); i++) {
            dspDevInfo(a, i);
        }

        dspPButtonInfo(a, SmpMainActivity.switchNo);
        PutWatt(a, SmpMainActivity.switchNo, true);

    }

    /**
     * Labels each slot inside v with its index and attaches a listener with an empty body, so taps
     * on these buttons have no effect.
     */
    public static void ViewDevInfo(Activity a, View v) {
        OnClickListener devInfoClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        };

        for (int i = 0; i < Udp.devInfos.size(); i++) {
            dspDevInfo(v, devInfoClickListener, i, false);
        }
    }

    /**
     * Clears the on flag of every slot, repaints, and returns true if at least one slot had been
     * on before the call.
     */
    public static boolean DevAllOff(Activity a) {
        boolean on = false;

        for (int i = 0; i < Udp.devInfos.size(); i++) {
            if (Udp.devInfos.get(i).getDevOnOff()) {
                Udp.devInfos.get(i).setDevOnOff(false);
                on = true;
            }
        }

        ViewDevInfo(a);

        return on;
    }

    /**
     * The index no must be 0 to 7 so that both id lookups find views. An active slot shows the
     * power selector, selected when it is on, and an inactive slot shows a plus icon.
     */
    public static void dspDevInfo(Activity a, int no) {
        int devBtnRid = getDevBtnRid(no);
        int devNameRid = getDevNameRid(no);
        ImageButton devBtn = a.findViewById(devBtnRid);
        TextView devNameText = a.findViewById(devNameRid);

        boolean devActive = Udp.devInfos.get(no).getDevActive();
        boolean devOnOff = Udp.devInfos.get(no).getDevOnOff();
        String devName;
        // Slot 7 is drawn as the ALL OFF button, so its stored name, active flag and on flag are
        // all ignored here.
        if (no == 7) {
            devName = "ALL OFF";
            devBtn.setImageResource(R.drawable.btn_power_selector);
        } else {
            devName = Udp.devInfos.get(no).getDevName();
            if (devActive) {
                devBtn.setImageResource(R.drawable.btn_power_selector);
                devBtn.setSelected(devOnOff);
            } else {
                devBtn.setImageResource(R.drawable.ic_power_plus);
            }
        }

        devNameText.setText(devName);
    }

    /**
     * Paints the same way as the Activity version, but inside v and without the ALL OFF case for
     * slot 7. The name flag chooses between the stored name and the index as the label, and l
     * becomes the button's click handler.
     */
    public static void dspDevInfo(View v, OnClickListener l, int no, boolean name) {
        int devBtnRid = getDevBtnRid(no);
        int devNameRid = getDevNameRid(no);
        ImageButton devBtn = v.findViewById(devBtnRid);
        TextView devNameText = v.findViewById(devNameRid);

        Boolean devActive = Udp.devInfos.get(no).getDevActive();
        Boolean devOnOff = Udp.devInfos.get(no).getDevOnOff();
        String devName;

        if (name)
            devName = Udp.devInfos.get(no).getDevName();
        else
            devName = "" + no;

        if (devActive) {
            devBtn.setImageResource(R.drawable.btn_power_selector);
            devBtn.setSelected(devOnOff);
        } else {
            devBtn.setImageResource(R.drawable.ic_power_plus);
        }

        devNameText.setText(devName);

        devBtn.setOnClickListener(l);
    }

    /**
     * Shows slot no as unassigned, with a plus icon and its index as the label, without reading
     * Udp.devInfos.
     */
    public static void dspDefaultInfo(Activity a, int no) {
        int devBtnRid = getDevBtnRid(no);
        int devNameRid = getDevNameRid(no);
        ImageButton devBtn = a.findViewById(devBtnRid);
        TextView devNameText = a.findViewById(devNameRid);

        devBtn.setImageResource(R.drawable.ic_power_plus);
        devNameText.setText("" + no);
    }

    /**
     * Shows the stored wattage only when the slot is on and puton is true, and 0 otherwise. For
     * example, an on slot holding "35" shows "35 w/h". PutDevOnOff passes false, so after a state
     * change this shows "0 w/h".
     */
    public static void PutWatt(Activity a, int no, boolean puton) {
        TextView devWatt = a.findViewById(R.id.pwr_consum);
        String watt = "0";

        if (Udp.devInfos.get(no).getDevOnOff()) {
            if (puton) watt = Udp.devInfos.get(no).getDevWatt();
            else watt = "0";
        } else watt = "0";

        devWatt.setText(watt + " w/h");
    }

    /**
     * Fills the large name label and the on/off button for slot no. Through SetSwitchNo it also
     * saves no as the current switch, so every repaint stores the selection.
     */
    public static void dspPButtonInfo(Activity a, int no) {
        TextView devName = a.findViewById(R.id.dev_name);
        ImageButton devOnOff = a.findViewById(R.id.sw_on_off);

        devName.setText(Udp.devInfos.get(no).getDevName());
        SetSwitchNo(a, no);
        devOnOff.setSelected(Udp.devInfos.get(no).getDevOnOff());
    }

    /**
     * Tapping an active slot opens the rename dialog for that slot; taps on inactive slots are
     * ignored.
     */
    public static void initDevNaming(Activity a, View v) {
        OnClickListener newNameClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The list is empty until InitDevActiveStat has run, and getDevNo's index would
                // then point past its end.
                if (Udp.devInfos.size() == 0) {
                    ShowToast(a, R.string.no_active_device);
                } else {
                    int no = getDevNo(v);
                    if (Udp.devInfos.get(no).getDevActive()) {
                        SmpDialog.newDevNameAlertDialog(a, no);
                    }
                }
            }
        };

        for (int i = 0; i < Udp.devInfos.size(); i++) {
            dspDevInfo(v, newNameClickListener, i, true);
        }
    }

    public static void initDevPairing(Activity a, View v) {
        OnClickListener devPairingClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Udp.devInfos.size() == 0)
                    ShowToast(a, R.string.no_active_device);
                else {
                    int no = getDevNo(v);
                    // Slot 0 never opens the pairing dialog. getDevNo returns 0 both for the first
                    // button and for any view it cannot match.
                    if (no != 0) {
                        SmpDialog.devPairIdAlertDialog(a, no);
                    }
                }
            }
        };

        for (int i = 0; i < Udp.devInfos.size(); i++) {
            dspDevPair(v, devPairingClickListener, i, false);
        }
    }

    /**
     * Every active slot is shown unselected whatever its on/off state, and the label is always the
     * index whatever the name flag says.
     */
    public static void dspDevPair(View v, OnClickListener l, int no, boolean name) {
        int devBtnRid = getDevBtnRid(no);
        int devNameRid = getDevNameRid(no);
        ImageButton devBtn = v.findViewById(devBtnRid);
        TextView devNameText = v.findViewById(devNameRid);

        Boolean devActive = Udp.devInfos.get(no).getDevActive();
        String devName = "" + no;


        if (devActive == false) {
            devBtn.setImageResource(R.drawable.ic_power_plus);
        } else {
            devBtn.setImageResource(R.drawable.btn_power_selector);
            devBtn.setSelected(false);
        }

        devNameText.setText(devName);

        devBtn.setOnClickListener(l);
    }

    /**
     * Each lookup runs on the clicked button itself. View.findViewById returns the view when its
     * own id matches, so exactly one of these equals v for a switch button. A view that matches
     * none yields 0.
     */
    private static int getDevNo(View v) {
        ImageButton btnSwitch1 = v.findViewById(R.id.switch_1);
        ImageButton btnSwitch2 = v.findViewById(R.id.switch_2);
        ImageButton btnSwitch3 = v.findViewById(R.id.switch_3);
        ImageButton btnSwitch4 = v.findViewById(R.id.switch_4);
        ImageButton btnSwitch5 = v.findViewById(R.id.switch_5);
        ImageButton btnSwitch6 = v.findViewById(R.id.switch_6);
        ImageButton btnSwitch7 = v.findViewById(R.id.switch_7);
        ImageButton btnSwitch8 = v.findViewById(R.id.switch_8);

        int no = 0;

        if (v == btnSwitch1) no = 0;
        else if (v == btnSwitch2) no = 1;
        else if (v == btnSwitch3) no = 2;
        else if (v == btnSwitch4) no = 3;
        else if (v == btnSwitch5) no = 4;
        else if (v == btnSwitch6) no = 5;
        else if (v == btnSwitch7) no = 6;
        else if (v == btnSwitch8) no = 7;

        return no;
    }

    public static boolean ipValidate(String ip) {
        return IP_PATTERN.matcher(ip).matches();
    }

    /**
     * Accepts only four-digit ports, 1000 to 9999. Text that is not a number makes
     * Integer.parseInt throw NumberFormatException instead of returning false.
     */
    public static boolean portValidate(String port) {
        int p = Integer.parseInt(port);
        return p >= 1000 && p < 10000;
    }

    public static boolean checkIpPort(String ip, String port) {
        // Null and empty values are rejected first, so portValidate never parses an empty string.
        if (ip == null || port == null || "".equals(ip) || "".equals(port)) {
            return false;
        }
        if (!ipValidate(ip)) {
            return false;
        }
        if (!portValidate(port)) {
            return false;
        }

        return true;
    }

    public static boolean checkPassword(Activity a, String pass) {
        // A password must have exactly four characters and equal Udp.password exactly.
        if (pass == null || "".equals(pass) || pass.length() != 4) {
            return false;
        }

        return pass.equals(Udp.password);
    }

    public static String readPairingIp(Activity a, int type) {
        String ip = "0.0.0.0";

        switch (type) {
            case SmpDialog.INTERNAL_IP_PAIRING:
                ip = SharedPref.GetString(a, SharedPref.KEY_INTERNAL_IP);
                port = SharedPref.GetString(a, SharedPref.KEY_INTERNAL_PORT);
                break;
            case SmpDialog.EXTERNAL_IP_PAIRING:
                ip = SharedPref.GetString(a, SharedPref.KEY_EXTERNAL_IP);
                port = SharedPref.GetString(a, SharedPref.KEY_EXTERNAL_PORT);
                break;
            case 3:
                break;
        }

        if (ip == null || "".equals(ip)) ip = "0.0.0.0";
        if (port == null || "".equals(port))
            port = "7001";


        return ip;
    }

    /**
     * Returns the value left by the last readPairingIp call, whatever type is passed. It is null
     * if readPairingIp has never run.
     */
    public static String readPairingPort(Activity a, int type) {
        return port;
    }

    public static boolean checkNewPassword(String newPass, String confirmPass) {
        if ("".equals(newPass) || "".equals(confirmPass) || newPass == null || confirmPass == null) {
            return false;
        }

        // Both entries must have exactly four characters and be equal.
        if (newPass.length() != 4 || confirmPass.length() != 4 || !newPass.equals(confirmPass)) {
            return false;
        }

        return true;
    }

    /**
     * Rebuilds Udp.devInfos from an eight-character mask with one character per slot, where '1'
     * means active. It returns true on failure and false on success. For example, "10100000" makes
     * slots 0 and 2 active with their saved names for switch 1 and switch 3, and the other slots
     * inactive, named "1", "3", "4" and so on. Any other length returns true and leaves the list
     * untouched.
     */
    public static boolean InitDevActiveStat(Activity a, String state) {
        boolean initFail = true;
        boolean active = false;
        char c = '0';

        if (state.length() != 8) return initFail;

        if (Udp.devInfos != null) {
            Udp.devInfos.clear();
        }

        String devName = null;

        for (int i = 0; i < 8; i++) {
            if (i < state.length()) c = state.charAt(i);
            else c = '0';

            active = false;
            if (c == '1') {
                active = true;
                devName = SharedPref.GetString(a, SharedPref.KEY_SWITCH + (i + 1));
            }

            // An active slot without a saved name also falls back to its index as the name.
            if (devName == null || devName.equals(""))
                devName = "" + i;

            DevInfo devInfo = new DevInfo(devName, "", active);
            Udp.devInfos.add(devInfo);

            // The reset keeps an inactive slot from inheriting the saved name of the slot before
            // it.
            devName = null;
        }

        initFail = false;

        return initFail;
    }

    /**
     * Returns -1 when no slot is active or the list is empty.
     */
    public static int getFirstActiveDev() {
        for (int i = 0; i < Udp.devInfos.size(); i++) {
            if (Udp.devInfos.get(i).getDevActive()) return i;
        }

        return -1;
    }

    /**
     * Searches upward from no, counting no itself, then wraps around to slot 0. With slots 2 and 5
     * active, no=6 returns 2, and no=8 becomes 0 and also returns 2.
     */
    public static int getNextActiveDev(int no) {
        if (no > 7) no = 0;
        for (int i = no; i < Udp.devInfos.size(); i++) {
            if (Udp.devInfos.get(i).getDevActive()) return i;
        }
        for (int i = 0; i < no; i++) {
            if (Udp.devInfos.get(i).getDevActive()) return i;
        }

        return -1;
    }

    /**
     * Searches downward from no, counting no itself, then wraps down from slot 7, so the list
     * needs all eight entries. With slots 2 and 5 active, no=1 returns 5, and no=-1 starts at 7
     * and also returns 5.
     */
    public static int getPrevActiveDev(int no) {
        if (no < 0) no = 7;
        for (int i = no; i >= 0; i--) {
            if (Udp.devInfos.get(i).getDevActive()) return i;
        }
        for (int i = 7; i > no; i--) {
            if (Udp.devInfos.get(i).getDevActive()) return i;
        }

        return -1;
    }

    /**
     * Returns the first slot whose name appears anywhere inside name, so an earlier, shorter name
     * wins over a later one. For example, with slot 1 named "lamp", "turn on lamp" returns 1.
     * Index names such as "3" match any text containing that digit.
     */
    public static int findDevName(String name) {
        for (int i = 0; i < Udp.devInfos.size(); i++) {
            String devName = Udp.devInfos.get(i).getDevName();
            if (devName != null && name.contains(devName)) return i;
        }

        return -1;
    }

    /**
     * Copies an eight-character mask onto the existing entries, with '1' meaning on, and returns
     * true on failure. It only sets flags and does not repaint.
     */
    public static boolean SetDevOnStat(Activity a, String state) {
        boolean initFail = true;
        boolean onOff = false;

        if (state.length() != 8) return initFail;

        for (int i = 0; i < state.length(); i++) {
            if (state.charAt(i) == '1') onOff = true;
            else onOff = false;
            Udp.devInfos.get(i).setDevOnOff(onOff);
        }

        initFail = false;

        return initFail;
    }

    /**
     * The slot index no is decimal text, for example "3".
     */
    public static void SetDevOnOff(Activity a, boolean onoff, String no) {
        int dno = Integer.parseInt(no);
        Udp.devInfos.get(dno).setDevOnOff(onoff);
    }

    /**
     * The onoff flag only chooses the spoken phrase, because the repaint reads the entry's stored
     * state, so set that state first. Speech plays when tts is set or the voice-out setting is
     * "ON", and a toast is shown only when tts is set. The message is the on or off phrase, a
     * space, then the slot name.
     */
    public static void PutDevOnOff(Activity a, boolean onoff, int dno, boolean tts) {
        String devName = Udp.devInfos.get(dno).getDevName();

        dspDevInfo(a, dno);
        dspPButtonInfo(a, dno);
        PutWatt(a, dno, false);

        if (tts || SharedPref.GetString(a, SharedPref.CHECK_VOICE_OUT).equals("ON")) {
            String msg = "";
            if (onoff) msg = a.getString(R.string.voice_rec_on);
            else msg = a.getString(R.string.voice_rec_off);
            msg += " " + devName;

            sayTTS(msg);

            if (tts) ShowToast(a, msg);
        }
    }

    /**
     * Ignores slot numbers that getDevNameRid reports as -1.
     */
    public static void refreshDevName(Activity a, int no, String name) {
        int rid = getDevNameRid(no);

        if (rid != -1) {
            TextView devNameView = a.findViewById(rid);
            devNameView.setText(name);
        }
    }

    /**
     * Maps slot 0 to 7 to its label id; any other number gives -1.
     */
    public static int getDevNameRid(int no) {
        int rid = -1;

        switch (no) {
            case 0:
                rid = R.id.switch_txt1;
                break;
            case 1:
                rid = R.id.switch_txt2;
                break;
            case 2:
                rid = R.id.switch_txt3;
                break;
            case 3:
                rid = R.id.switch_txt4;
                break;
            case 4:
                rid = R.id.switch_txt5;
                break;
            case 5:
                rid = R.id.switch_txt6;
                break;
            case 6:
                rid = R.id.switch_txt7;
                break;
            case 7:
                rid = R.id.switch_txt8;
                break;
            default:
                break;
        }

        return rid;
    }

    /**
     * Maps slot 0 to 7 to its button id; any other number gives -1.
     */
    public static int getDevBtnRid(int no) {
        int rid = -1;

        switch (no) {
            case 0:
                rid = R.id.switch_1;
                break;
            case 1:
                rid = R.id.switch_2;
                break;
            case 2:
                rid = R.id.switch_3;
                break;
            case 3:
                rid = R.id.switch_4;
                break;
            case 4:
                rid = R.id.switch_5;
                break;
            case 5:
                rid = R.id.switch_6;
                break;
            case 6:
                rid = R.id.switch_7;
                break;
            case 7:
                rid = R.id.switch_8;
                break;
            default:
                break;
        }

        return rid;
    }

    /**
     * Saves the same port for both the internal and the external address.
     */
    public static void SetPort(Activity a, String port) {
        SharedPref.SetString(a, SharedPref.KEY_INTERNAL_PORT, port);
        SharedPref.SetString(a, SharedPref.KEY_EXTERNAL_PORT, port);
    }

    /**
     * Only changes the in-memory password that checkPassword compares against; nothing is written
     * to SharedPref here.
     */
    public static void SetPass(Activity a, String pass) {
        Udp.password = pass;
    }

    public static void doDevAll(Activity a, String dev) {

    }

    /**
     * The devId argument is a decimal slot index. The stored wattage is shown later by PutWatt.
     */
    public static void SetDevWatt(Activity a, String devId, String watt) {
        int id = Integer.parseInt(devId);

        Udp.devInfos.get(id).setDevWatt(watt);
    }

    /**
     * Only raises SmpMainActivity.mNewDevice, the same as doNewDevId.
     */
    public static void doDevPair(Activity a) {
        SmpMainActivity.mNewDevice = true;
    }

    public static void doNewDevId(Activity a) {
        SmpMainActivity.mNewDevice = true;
    }

    /**
     * QUEUE_FLUSH drops any speech still queued so the newest message plays at once. Nothing is
     * spoken while Udp.tts is null.
     */
    public static void sayTTS(String msg) {
        if (Udp.tts != null) Udp.tts.speak(msg, TextToSpeech.QUEUE_FLUSH, null);
    }

    public static void startInitActivity(Activity a) {
        Intent intent = new Intent(a, SmpInitActivity.class);
        // Clearing the activities above the init screen and finishing the caller means Back cannot
        // return to the caller.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        a.startActivity(intent);
        a.finish();
    }

    public static void startPairingActivity(Context cx) {
        Intent intent = new Intent(cx, SmpPairingActivity.class);
        cx.startActivity(intent);
    }

    public static void startMainActivity(Context cx) {
        Intent intent = new Intent(cx, SmpMainActivity.class);
        // CLEAR_TOP brings back an existing main screen by closing the activities above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        cx.startActivity(intent);
    }

    public static void startSettingActivity(Context cx) {
        Intent intent = new Intent(cx, SmpSettingActivity.class);
        cx.startActivity(intent);
    }

    public static void startEspActivity(Context cx) {
        Intent intent = new Intent(cx, EsptouchDemoActivity.class);
        cx.startActivity(intent);
    }

    public static void SetSwitchNo(Activity a, int no) {
        SharedPref.SetString(a, SharedPref.KEY_SWITCH_NO, "" + no);
    }

    /**
     * Parses the number saved by SetSwitchNo. Text that is not a number makes Integer.parseInt
     * throw NumberFormatException.
     */
    public static int GetSwitchNo(Activity a) {
        String no = SharedPref.GetString(a, SharedPref.KEY_SWITCH_NO);
        return Integer.parseInt(no);
    }

    public static void ShowToast(Activity a, String msg) {
        Toast.makeText(a, msg, Toast.LENGTH_SHORT).show();
    }

    public static void ShowToast(Activity a, int msg) {
        Toast.makeText(a, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Finishes the activity at once, then kills the whole process 500 ms later through a Handler
     * on the calling thread's looper.
     */
    public static void Exit(final Activity a) {
        if (!mExitSkip) {
            Handler hd = new Handler();
            hd.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Process.killProcess(Process.myPid());
                }
            }, 500);
            a.finish();
        }


    }

    /**
     * Works as a debounce. The first call disables v, re-enables it after delay ms and returns
     * true, while calls during that time return false, so a double tap runs the action once. It
     * must run on a thread with a Looper, such as the UI thread.
     */
    public static boolean ButtonDClick(final View v, int delay) {
        boolean ButtonEnable = false;

        if (v.isEnabled()) {
            v.setEnabled(false);
            Handler hd = new Handler();
            hd.postDelayed(new Runnable() {
                @Override
                public void run() {
                    v.setEnabled(true);
                }

            }, delay);

            ButtonEnable = true;
        }

        return ButtonEnable;
    }
}
