/*
 * Shows a splash screen with the app version, then 100 ms later runs initSmartPlug on the UI
 * thread to sync the port, the external address and the device status with the gateway over UDP.
 * initSmartPlug is static and is also run from SmpPairingActivity. It relies on the static UDP
 * field that onCreate assigns, so an instance of this activity must have been created first. Each
 * step reads its reply from Udp.mReceiveD1 after a send reports success, and a failed send ends or
 * skips the steps that depend on it. onPause hands off to Do.Exit.
 */
package com.qualalor.smartplug;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.TextView;

public class SmpInitActivity extends Activity
{
    private Context thisContext;
    public static Activity mActivity;

    private static Udp UDP;

    private static int SPLASH_TIME_OUT =100;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smart_plug_init);

        TextView ver = findViewById(R.id.txtVersion);

        thisContext = this;
        mActivity= this;
        UDP = new Udp(this);

        SmpDialog.onErrorDialog = false;
        ver.setText(GetVersion());

        // Create a new Handler to post actions to the UI thread.  Using this Handler, we can
        // post a Runnable that will execute once the specified amount of time elapses.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run() {
                initSmartPlug(mActivity);

            }
        }, SPLASH_TIME_OUT);
     }

    /**
     * Steps run in a fixed order: port migration, then the external IP lookup, then a chained
     * status query that ends in the password dialog. Stored values are written through mActivity,
     * not through the activity passed in.
     */
    public static void initSmartPlug(Activity a){

        Log.e("------", "SmpInitActivity");

        SmpDialog.onErrorDialog = false;
        Udp.onSendPacket = false;

        SharedPref.Init(a);

        Udp.commStatus = 0;

        // Runs only while the stored internal port still equals Udp.GTW_PORT. It fetches a new
        // port and sends it back, and on RET_OK stores it as both the internal and the external
        // port. Either failed send returns before any later step.
        if ((SharedPref.GetString(a, SharedPref.KEY_INTERNAL_PORT)).equals(Udp.GTW_PORT)) {
            // Change Smart Plug Port
            if (!UDP.Send(a, Udp.GET_GTW_NEWPORT)) return;
            String newPort = Udp.mReceiveD1;
            if (!UDP.Send(a, Udp.SET_GTW_NEWPORT + newPort)) return;
            if (Udp.mReceiveD1.equals(Udp.RET_OK)) {
                SharedPref.SetString(mActivity, SharedPref.KEY_INTERNAL_PORT, newPort);
                SharedPref.SetString(mActivity, SharedPref.KEY_EXTERNAL_PORT, newPort);
                try {
                    Thread.sleep(100);
                }
                catch (Exception e1){
                }
            }
        }

        // External IP
        if (Do.readPairingIp(a, SmpDialog.EXTERNAL_IP_PAIRING).equals("0.0.0.0")) {
            // Asked only while the external address reads 0.0.0.0. A failed send leaves the stored
            // value unchanged.
            if (UDP.Send(a, Udp.GET_GTW_EXTIP)) {
                SharedPref.SetString(mActivity, SharedPref.KEY_EXTERNAL_IP, Udp.mReceiveD1);
            }
        }

        // Each query runs only if the previous one succeeded, so the password dialog appears only
        // after all four return true.
        if (UDP.Send(a, Udp.GET_GTW_PORT)){
            if (UDP.Send(a, Udp.GET_DEV_STAT)) {
                if (UDP.Send(a, Udp.GET_DEV_ONSTAT)) {
                    if (UDP.Send(a, Udp.GET_GTW_PWD)) {
                        SmpDialog.passwordAlertDialog(a);
                    }
                }
            }
        }

    }

    @Override
    protected void onStart(){
        super.onStart();
        // Do.mExitSkip is cleared on start; SmpMainActivity raises it before opening its own
        // screens.
        Do.mExitSkip=false;
        overridePendingTransition(0,0);
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();

        finish();

    }

    @Override
    protected void onPause(){

        Do.Exit(mActivity);

    super.onPause();
    }

    private String GetVersion(){
        PackageManager m = getPackageManager();
        PackageInfo pi = null;
        try {
            pi = m.getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
        } ;
        String appVersion = "v" + pi.versionName;
        return appVersion;
    }
}
