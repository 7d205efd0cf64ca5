package com.qualalor.smartplug;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.time.Duration;

import gateway.GatewayStandIn;

/**
 * Runs the app's screens under Robolectric against the gateway stand-in on a loopback port,
 * with password 1234 and Wi-Fi password wifi-pass, the phone on Wi-Fi "HomeNet".
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final String LOOPBACK = InetAddress.getLoopbackAddress().getHostAddress();
    GatewayStandIn gateway;
    ActivityController<SmpMainActivity> main;

    @Before
    public void startGateway() throws Exception {
        gateway = new GatewayStandIn(0, "1234", "wifi-pass");
        Udp.devInfos.clear();
        Udp.password = "0000";
        Udp.commStatus = 0;
        Udp.pd = null;
        Udp.GTW_PORT = "7001";
        SmpDialog.onErrorDialog = false;
        Do.mExitSkip = false;
        SmpMainActivity.mNewDevice = false;
        wifi(true);
    }

    /** Udp.SendPacket closes its progress dialog from a thread 200 ms later: let that land in this test. */
    @After
    public void stopGateway() throws InterruptedException {
        gateway.close();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void wifi(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, on);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info);
        shadowOf(cm).setActiveNetworkInfo(on ? info : null);
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setSSID("HomeNet");
        shadowOf(wifiInfo).setBSSID("02:00:00:00:00:01");
        shadowOf((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
    }

    static void pref(String key, String value) {
        app().getSharedPreferences(SharedPref.PREF_NAME, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    static String pref(String key) {
        return app().getSharedPreferences(SharedPref.PREF_NAME, Context.MODE_PRIVATE).getString(key, null);
    }

    /** The gateway's address as the internal one; the external IP is left for #13. */
    void storeGateway() {
        pref(SharedPref.KEY_INTERNAL_IP, LOOPBACK);
        pref(SharedPref.KEY_INTERNAL_PORT, "" + gateway.port());
        pref(SharedPref.KEY_EXTERNAL_PORT, "" + gateway.port());
    }

    /** Runs the main looper past posted delays (the splash, the 500 ms button lock). */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /** Launches the app through its launcher activity and runs the start-up sequence. */
    static SmpInitActivity startApp() {
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        SmpInitActivity a = Robolectric.buildActivity(SmpInitActivity.class, intent).setup().get();
        idle();
        return a;
    }

    /** Starts the app, answers the password dialog with the gateway's password, opens the main screen. */
    SmpMainActivity openMain() {
        storeGateway();
        startApp();
        Dialog d = dialog();
        enter(d, R.id.pass_edit, "1234");
        click(d, Dialog.BUTTON_POSITIVE);
        main = next(SmpMainActivity.class);
        return main.get();
    }

    /** Builds the activity that the app started last, which must be of this class. */
    static <T extends Activity> ActivityController<T> next(Class<T> cls) {
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        idle();
        return c;
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    /** The dialog that opened last and still shows, progress dialogs aside. */
    static Dialog dialog() {
        Dialog last = null;
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && !(d instanceof ProgressDialog)) last = d;
        return last;
    }

    static void enter(Dialog d, int id, String text) {
        ((TextView) d.findViewById(id)).setText(text);
    }

    static void click(Dialog d, int which) {
        if (d instanceof android.support.v7.app.AlertDialog)
            ((android.support.v7.app.AlertDialog) d).getButton(which).performClick();
        else
            ((android.app.AlertDialog) d).getButton(which).performClick();
        idle();
    }

    /** All the text that a window shows, one line each. */
    static String shown(Dialog d) {
        return shown(d.getWindow().getDecorView());
    }

    static String shown(View v) {
        StringBuilder s = new StringBuilder();
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView) s.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s.append(shown(((ViewGroup) v).getChildAt(i)));
        return s.toString();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }
}
