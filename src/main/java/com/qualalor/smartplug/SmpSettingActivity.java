/*
 * Settings screen for the smart plug: every setting row has a text label and an icon, and both are
 * routed through one shared click listener that opens the matching SmpDialog. The voice-output
 * checkbox reads its state from SharedPref and writes it back as "ON" or "OFF" on each toggle. The
 * logo closes the screen. The device-info row first queries the gateway through Udp and waits for
 * the reply, then shows its dialog.
 */
package com.qualalor.smartplug;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

public class SmpSettingActivity extends AppCompatActivity{

    private Context         thisContext;
    /**
     * Same object as thisContext; this reference is the one the handlers pass to SmpDialog,
     * SharedPref and Udp.
     */
    private AppCompatActivity mActivity;
    /**
     * All of Udp's working state is static, so each new instance only re-points that shared state
     * at this activity.
     */
    private static Udp      UDP;

    private ImageButton     btnExit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smart_plug_setting);

        thisContext     = this;
        mActivity       = this;
        // Creating the Udp stores this activity in Udp's static mActivity and mContext. The static
        // send path uses them for the progress dialog, the connectivity check and the SharedPref
        // address lookups, so this must happen before any send.
        UDP             = new Udp(mActivity);

        getLayoutInflater().inflate(R.layout.activity_smart_plug_setting, null);

        // The logo image acts as the back control.
        ImageView   btnBack             = findViewById(R.id.logo);

        ImageButton btnSetName          = findViewById(R.id.btn_set_name_img);
        ImageButton btnNewPass          = findViewById(R.id.btn_new_pass_img);
        ImageButton btnInternalIp       = findViewById(R.id.btn_internal_ip_img);
        ImageButton btnExternalIp       = findViewById(R.id.btn_external_ip_img);
        ImageButton btnGwPairing        = findViewById(R.id.btn_gw_pairing_img);
        ImageButton btnDevPairing       = findViewById(R.id.btn_dev_pairing_img);
        ImageButton btnDevInfo          = findViewById(R.id.btn_dev_info_img);

        CheckBox    checkbox            = findViewById(R.id.cb_voice_out);
        TextView    txtSetName           = findViewById(R.id.btn_set_name);
        TextView    txtNewPass          = findViewById(R.id.btn_new_pass);
        TextView    txtInternalIp       = findViewById(R.id.btn_internal_ip);
        TextView    txtExternalIp       = findViewById(R.id.btn_external_ip);
        TextView    txtGwPairing        = findViewById(R.id.btn_gw_pairing);
        TextView    txtDevPairing       = findViewById(R.id.btn_dev_pairing);
        TextView    txtDevInfo          = findViewById(R.id.btn_dev_info);

        btnExit                         = findViewById(R.id.btn_exit);

        // Labels and icons share btnListener, so tapping either part of a row has the same effect.
        txtSetName.setOnClickListener(btnListener);
        txtNewPass.setOnClickListener(btnListener);
        txtInternalIp.setOnClickListener(btnListener);
        txtExternalIp.setOnClickListener(btnListener);
        txtGwPairing.setOnClickListener(btnListener);
        txtDevPairing.setOnClickListener(btnListener);
        txtDevInfo.setOnClickListener(btnListener);

        btnSetName.setOnClickListener(btnListener);
        btnNewPass.setOnClickListener(btnListener);
        btnInternalIp.setOnClickListener(btnListener);
        btnExternalIp.setOnClickListener(btnListener);
        btnGwPairing.setOnClickListener(btnListener);
        btnDevPairing.setOnClickListener(btnListener);
        btnDevInfo.setOnClickListener(btnListener);

        // Only the exact stored value "ON" checks the box, and any other value leaves it
        // unchecked. The state is restored before the listener is attached, so restoring it does
        // not write back to SharedPref.
        if(SharedPref.GetString(mActivity, SharedPref.CHECK_VOICE_OUT).equals("ON")) checkbox.setChecked(true);

        checkbox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener(){
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Written on every toggle, so the choice persists without a separate save step.
                if(isChecked) SharedPref.SetString(mActivity, SharedPref.CHECK_VOICE_OUT, "ON");
                else SharedPref.SetString(mActivity, SharedPref.CHECK_VOICE_OUT, "OFF");
            }
        });

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        btnExit.setVisibility(View.GONE);
        btnExit.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view){
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Dispatches on the tapped view's id, and each label/icon pair shares one case. Ids not listed
     * fall to default and do nothing.
     */
    View.OnClickListener btnListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_gw_pairing:
                case R.id.btn_gw_pairing_img:
                    SmpDialog.gwPairingAlertDialog(mActivity);
                    break;
                case R.id.btn_set_name:
                case R.id.btn_set_name_img:
                    SmpDialog.devNamingAlertDialog(mActivity);
                    break;
                case R.id.btn_new_pass:
                case R.id.btn_new_pass_img:
                    SmpDialog.newPasswordAlertDialog(mActivity);
                    break;
                case R.id.btn_internal_ip:
                case R.id.btn_internal_ip_img:
                    // Internal and external address setup share one dialog; the mode constant
                    // selects which address it edits.
                    SmpDialog.ipSettingAlertDialog(mActivity, SmpDialog.INTERNAL_IP_PAIRING);
                    break;
                case R.id.btn_external_ip:
                case R.id.btn_external_ip_img:
                    SmpDialog.ipSettingAlertDialog(mActivity, SmpDialog.EXTERNAL_IP_PAIRING);
                    break;
                case R.id.btn_dev_pairing:
                case R.id.btn_dev_pairing_img:
                    SmpDialog.devPairingAlertDialog(mActivity);
                    break;
                case R.id.btn_dev_info:
                case R.id.btn_dev_info_img:
                    // The fresh Udp re-binds the shared state to this activity before sending.
                    // Send blocks until the worker thread returns, so the GET_DEV_ONSTAT reply has
                    // already been handled by Do.SetDevOnStat when the info dialog is built. Its
                    // boolean result is ignored, so the dialog opens even after an error dialog.
                    UDP = new Udp(mActivity);
                    UDP.Send(mActivity, Udp.GET_DEV_ONSTAT);
                    SmpDialog.devInfoAlertDialog(mActivity);
                    break;
                default:
                    break;
            }
        }
    };
}
