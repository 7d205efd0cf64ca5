/*
 * Setup screen for the first connection. One shared click listener dispatches by view id to the
 * gateway pairing dialog, to the IP setting dialogs in SmpDialog, or to a fresh run of
 * SmpInitActivity.initSmartPlug against this activity. UDP receiving is cancelled as the screen is
 * created. The external IP button gets its own listener, which opens the same dialog as the shared
 * case. Leaving by the back key needs two presses within two seconds.
 */
package com.qualalor.smartplug;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

public class SmpPairingActivity extends Activity {

    private Activity mActivity;
    private Context thisContext;
    public static Udp UDP;
    private Button btnTesting;

    View.OnClickListener btnListener=new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {

            // The text label and the image fall through to one case, so either opens the gateway
            // pairing dialog.
            switch(v.getId())
            {

                // GateWay Pairing
                case R.id.btn_gw_pairing:
                    // Request pairing mode
                case R.id.btn_gw_pairing_img:
                    SmpDialog.gwPairingAlertDialog(mActivity);
                    break;

                //internal IP setting
                case R.id.btn_in_ip_setting:
                    // The external setting is the same slot that initSmartPlug reads with
                    // Do.readPairingIp(a, SmpDialog.EXTERNAL_IP_PAIRING).
                    SmpDialog.ipSettingAlertDialog(mActivity, SmpDialog.INTERNAL_IP_PAIRING);
                    break;

                // external IP setting
                case R.id.btn_ex_ip_setting:
                    SmpDialog.ipSettingAlertDialog(mActivity, SmpDialog.EXTERNAL_IP_PAIRING);
                    break;

                // Connect Internal IP
                case R.id.btn_in_ip_connection:
                    // A connect tap goes ahead only when Do.ButtonDClick(v, 500) returns true.
                    // initSmartPlug then rereads the stored port and external address and, if
                    // every query succeeds, shows the password dialog over this screen.
                    if(Do.ButtonDClick(v,500))
                        SmpInitActivity.initSmartPlug(mActivity);
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smart_plug_pairing);

        thisContext = this;
        mActivity= this;
        UDP = new Udp(this);

        ImageView btnGwPairing = findViewById(R.id.btn_gw_pairing_img);
        TextView txtGwPairing = findViewById(R.id.btn_gw_pairing);

        ImageButton btnRetry = findViewById(R.id.btn_exit);
        Button btnInIpConn = findViewById(R.id.btn_in_ip_connection);
        Button btnInIpSetting = findViewById(R.id.btn_in_ip_setting);
        Button btnExIpSetting = findViewById(R.id.btn_ex_ip_setting);
        btnRetry.setVisibility(View.INVISIBLE);

        // Stop UDP Receiving
        Udp.Cancel();

        txtGwPairing.setOnClickListener(btnListener);
        btnGwPairing.setOnClickListener(btnListener);
        btnInIpConn.setOnClickListener(btnListener);
        btnInIpSetting.setOnClickListener(btnListener);
        btnExIpSetting.setOnClickListener(new View.OnClickListener() {

            @Override

            public void onClick(View v) {
                SmpDialog.ipSettingAlertDialog(mActivity, SmpDialog.EXTERNAL_IP_PAIRING);

            }

        });

    }


    @Override
    protected void onStart(){
        overridePendingTransition(0,0);

        super.onStart();
    }

    private long backPressedTime=0;
    // 2번 눌러야 실행됨.
    @Override
    public void onBackPressed() {
        long tempTime = System.currentTimeMillis();
        long intervalTime = tempTime - backPressedTime;
        // The first press finds a large gap because backPressedTime starts at 0, so it stores the
        // time and shows the hint. A second press within 2000 ms calls Do.Exit and then the
        // default back action.
        if (0 <= intervalTime && 2000 >= intervalTime) {
            Do.Exit(this);
            super.onBackPressed();
        }
        else {
            backPressedTime = tempTime;
            Do.ShowToast(mActivity,"Please click BACK again to exit");

        }

    }

}
