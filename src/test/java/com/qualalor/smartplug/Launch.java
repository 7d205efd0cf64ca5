package com.qualalor.smartplug;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;
import java.time.Duration;

import gateway.GatewayStandIn;

/**
 * The start (README): runs the gateway stand-in, launches the app as Android does, through the
 * manifest's MAIN/LAUNCHER activity, under Robolectric, and prints what the screen then shows.
 * mvn -q test -Dtest=Launch [-Dgateway.port=N]
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() throws Exception {
        GatewayStandIn gateway = new GatewayStandIn(Integer.getInteger("gateway.port", 0), "1234", "wifi-pass");
        System.out.println("gateway stand-in on " + InetAddress.getLoopbackAddress().getHostAddress() + ":" + gateway.port());
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity a = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(300);
        }
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("screen " + a.getClass().getSimpleName() + ":");
        print(a.getWindow().getDecorView());
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (!d.isShowing()) continue;
            System.out.println("dialog:");
            print(d.getWindow().getDecorView());
        }
        gateway.close();
    }

    private static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            System.out.println("  " + ((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
    }
}
