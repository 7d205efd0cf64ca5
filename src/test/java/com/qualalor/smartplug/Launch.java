package com.qualalor.smartplug;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;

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
        SmpInitActivity a = AppTest.startApp();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.print("screen:\n" + AppTest.shown(a.getWindow().getDecorView()));
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing()) System.out.print("dialog:\n" + AppTest.shown(d));
        gateway.close();
    }
}
