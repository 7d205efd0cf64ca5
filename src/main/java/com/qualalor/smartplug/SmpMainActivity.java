/*
 * Main control screen for the smart plug switches: the user picks one switch at a time (index
 * switchNo) with seven switch buttons, the arrow buttons or a spoken command, and toggles it or
 * turns all devices off. Actions go through setSwitch or devOnOff, which read Udp.devInfos, send a
 * UDP command built as a command string plus the switch index, and redraw through Do helpers.
 * Static fields (mActivity, UDP, switchNo) are shared with the static all-off dialog. The
 * text-to-speech engine lives in Udp.tts; it is created in onCreate, shut down in onDestroy, and
 * speaks only when the stored CHECK_VOICE_OUT setting is "ON".
 */
package com.qualalor.smartplug;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SmpMainActivity extends Activity implements TextToSpeech.OnInitListener {

    private final String TAG = "MAIN";
    public static Activity mActivity;
    private static Udp UDP;
    private Context thisContext;
    private ImageButton btnRetry;
    private ImageButton btnSwitch1, btnSwitch2,btnSwitch3,btnSwitch4;
    private ImageButton btnSwitch5, btnSwitch6,btnSwitch7,btnSwitch8;
    private ImageButton btnSetting;
    private ImageButton btnLeftArrow,btnRightArrow;
    public static ImageButton btnOnOff;
    public static TextView devWatt;
    public static TextView devName;
    public static TextView txtAll;

    /**
     * When this is true, onRestart reselects switch 0 and reloads all device status before
     * redrawing.
     */
    public static boolean mNewDevice = false;

    /**
     * Handler for the delayed power announcement from SayDevOn; devOnOff clears its pending
     * callbacks before each toggle.
     */
    private static Handler mOnHandler;
    private static boolean sayOnFlag = false;
    /**
     * Switch index captured when the announcement is scheduled, compared with switchNo when it
     * fires.
     */
    private static int prSwNo;

    private static final int ACTIVE_DELAY = 500;

    private ImageButton btnVoiceRecogn;
    private static final int VOICE_RECOGNITION_REQUEST_CODE = 1001;
    private boolean voiceRecognInstalled = true;

    private ImageButton btnSchedule;

    public static int switchNo;   // Switch Number 0~6

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smart_plug_main);


        thisContext = this;
        mActivity= this;
        UDP = new Udp(this);

        sayOnFlag = false;

        // A failure while checking for a recognizer or creating the TTS engine is only printed, so
        // the screen still loads; onInit reports engine errors later.
        try {
            // Voice Recognition
            checkVoiceRecognition();
            // TTS
            Udp.tts = new TextToSpeech(this, this);
        }
        catch(Exception e){
            e.printStackTrace();
        }

        btnRetry = findViewById(R.id.btn_exit);
        btnSwitch1 = findViewById(R.id.switch_1);
        btnSwitch2 = findViewById(R.id.switch_2);
        btnSwitch3 = findViewById(R.id.switch_3);
        btnSwitch4 = findViewById(R.id.switch_4);
        btnSwitch5 = findViewById(R.id.switch_5);
        btnSwitch6 = findViewById(R.id.switch_6);
        btnSwitch7 = findViewById(R.id.switch_7);
        btnSwitch8 = findViewById(R.id.switch_8);
        btnLeftArrow = findViewById(R.id.left_arrow);
        btnRightArrow = findViewById(R.id.right_arrow);
        btnOnOff = findViewById(R.id.sw_on_off);
        devWatt = findViewById(R.id.pwr_consum);
        txtAll = findViewById(R.id.switch_txt8);
        btnSetting = findViewById(R.id.btn_setting);
        btnVoiceRecogn = findViewById(R.id.btn_voice_recogn);
        btnSchedule = findViewById(R.id.btn_schedule);

        // Device Information Check
        mNewDevice = false;
        // Restores the saved switch and falls back to index 0 when that device is not active, so a
        // saved index 3 that is inactive becomes 0. Both lookups need Udp.devInfos to already hold
        // those entries.
        switchNo = Do.GetSwitchNo(this);
        if(!Udp.devInfos.get(switchNo).getDevActive()){
            switchNo = 0;
        }
        if (Udp.devInfos.get(switchNo).getDevOnOff()) {
            // Power is requested only for a switch that is on; the command is the string plus the
            // index, e.g. GET_DEV_WATT + 2 for the third switch.
            UDP.Send(mActivity,Udp.GET_DEV_WATT + switchNo);
        }
        Do.ViewDevInfo(mActivity);


        // Retry Button
        btnRetry.setOnClickListener(new View.OnClickListener() {
            synchronized public void onClick(View v) {
                // Rapid taps are filtered: the handler returns at once when Do.ButtonDClick(v,
                // 500) reports false. A refresh reloads status and on-state, then the power of the
                // selected switch if it is on.
                if(!Do.ButtonDClick(v,ACTIVE_DELAY)) return;
                UDP.Send(mActivity,Udp.GET_DEV_STAT);
                UDP.Send(mActivity,Udp.GET_DEV_ONSTAT);
                if (Udp.devInfos.get(switchNo).getDevOnOff()) {
                    UDP.Send(mActivity,Udp.GET_DEV_WATT + switchNo);
                }
                Do.ViewDevInfo(mActivity);
            }
        });

        // Smart Plug Switch 1
        btnSwitch1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeDev(0);
            }
        });

        // Smart Plug Switch 2
        btnSwitch2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeDev(1);
            }
        });

        // Smart Plug Switch 3
        btnSwitch3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeDev(2);
            }
        });

        // Smart Plug Switch 4
        btnSwitch4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeDev(3);
            }
        });

        // Smart Plug Switch 5
        btnSwitch5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeDev(4);
            }
        });

        // Smart Plug Switch 6
        btnSwitch6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeDev(5);
            }
        });

        // Smart Plug Switch 7
        btnSwitch7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeDev(6);
            }
        });

        // Smart Plug All Off
        btnSwitch8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The eighth button selects no switch; it asks for confirmation and then turns
                // every device off.
                AllOffDialog();
            }
        });

        btnOnOff.setOnClickListener(new View.OnClickListener() {
            synchronized public void onClick(View v) {
            if(!Do.ButtonDClick(v,ACTIVE_DELAY)) return;
                devOnOff(switchNo);
            }
        });

        // Previous Button
        btnLeftArrow.setOnClickListener(new View.OnClickListener() {
            synchronized public void onClick(View v) {
                if(!Do.ButtonDClick(v,ACTIVE_DELAY)) return;

                if(Udp.devInfos.size() == 0){
                    Do.ShowToast(mActivity, R.string.no_active_device);
                }else {
                    // The index is stepped down before the lookup, so from switch 3
                    // Do.getPrevActiveDev starts at 2. Its result is stored in switchNo even when
                    // setSwitch then refuses it.
                    switchNo = Do.getPrevActiveDev(--switchNo);
                    setSwitch(switchNo);
                }
            }
        });

        // Next Button
        btnRightArrow.setOnClickListener(new View.OnClickListener() {
            synchronized public void onClick(View v) {
                if(!Do.ButtonDClick(v,ACTIVE_DELAY)) return;

                if(Udp.devInfos.size() == 0){
                    Do.ShowToast(mActivity, R.string.no_active_device);
                }else {
                    // Same as the left arrow but stepping up: from switch 3 the search starts at
                    // 4.
                    switchNo = Do.getNextActiveDev(++switchNo);
                    setSwitch(switchNo);
                }
            }
        });

        // Setting Button
        btnSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Do.mExitSkip is raised before leaving for another screen; onResume clears it
                // when this screen returns.
                Do.mExitSkip=true;
                Do.startSettingActivity(mActivity);
            }
        });

        // Voice Recognition Button
        btnVoiceRecogn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (voiceRecognInstalled)
                    Speak(mActivity);
                else
                    Do.ShowToast(mActivity, R.string.error_voice_recogn_not);
            }
        });

        // Schedule Button
        btnSchedule.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Do.mExitSkip = true;
                Intent intent= new Intent(mActivity,ScheduleActivity.class);
                mActivity.startActivity(intent);
            }
        });

    }

    /**
     * YES sends SET_DEV_ALLOFF only when Do.DevAllOff returns true, and speaks a confirmation only
     * when voice output is ON; NO closes without action.
     */
    public static void AllOffDialog(){
        AlertDialog.Builder ab = new AlertDialog.Builder(mActivity);
        ab.setTitle("ALL OFF").setMessage(R.string.all_off_msg)
                .setPositiveButton("YES",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if(Do.DevAllOff(mActivity)) {
                            UDP.Send(mActivity, Udp.SET_DEV_ALLOFF);
                            if (SharedPref.GetString(mActivity, SharedPref.CHECK_VOICE_OUT).equals("ON")) {
                                Do.sayTTS("switch off all devices");
                            }
                        }
                    }
                }).setNegativeButton("NO",new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        ab.show();
        ab.create();
    }

    public static void Refresh() {}

    // Voice Confirm
    private void SayDevOn(){

        // Waits 2000 ms, then announces power only if the switch is still on and still selected.
        // For example, turning switch 2 on and selecting switch 4 within two seconds leaves prSwNo
        // 2 and switchNo 4, so nothing is sent or spoken. A new handler is created on each call.
        mOnHandler = new Handler();
        mOnHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(Udp.devInfos.get(switchNo).getDevOnOff() && (switchNo == prSwNo) ) {
                    UDP.Send(mActivity, Udp.GET_DEV_WATT+prSwNo);
                    Do.PutWatt(mActivity, switchNo,true);
                    if (SharedPref.GetString(mActivity, SharedPref.CHECK_VOICE_OUT).equals("ON")) {
                        String watt = Udp.devInfos.get(switchNo).getDevWatt();
                        String name = Udp.devInfos.get(switchNo).getDevName();
                        Do.sayTTS(name+" power consumption is "+ watt + " watt.");
                    }
                }
                sayOnFlag =false;
            }
        }, 2000);
        sayOnFlag =true;
        // prSwNo is set after posting but long before the 2000 ms delay ends, so the check inside
        // run sees this call's index.
        prSwNo = switchNo;
    }

    /**
     * Toggles switch no if it is active and makes it the selected switch; an inactive index is
     * silently ignored and an empty list shows a toast. Any pending announcement is cancelled
     * first, so only turning a switch on schedules a new one.
     */
    synchronized private void devOnOff(int no) {
        if(Udp.devInfos.size() == 0){
            Do.ShowToast(mActivity, R.string.no_active_device);
        }else {
            if(mOnHandler != null) mOnHandler.removeCallbacksAndMessages(null);
            if(Udp.devInfos.get(no).getDevActive()) {
                switchNo = no;
                if (Udp.devInfos.get(no).getDevOnOff()) {
                    UDP.Send(mActivity, Udp.SET_DEV_OFF + no);
                    Do.PutDevOnOff(mActivity, false, no, false);
                } else {
                    UDP.Send(mActivity, Udp.SET_DEV_ON + no);
                    Do.PutDevOnOff(mActivity, true, no, false);
                    // TTS confirm
                    SayDevOn();
                }
            }
        }
    }

    private void changeDev(int no){
        // switchNo changes only when setSwitch accepts the index.
        if (setSwitch(no) ) switchNo = no;
    }

    /**
     * Returns true only for a non-negative index of an active device, and a negative index returns
     * false before the list is touched. On success it redraws the device and button info, speaks
     * the name when voice output is ON, and requests power only if the switch is on.
     */
    private boolean setSwitch(int no){
        if(no < 0 ) return false;
        if(Udp.devInfos.size() == 0){
            Do.ShowToast(mActivity, R.string.no_active_device);
        }else {
            if (Udp.devInfos.get(no).getDevActive()) {
                Do.dspDevInfo(mActivity, no);
                Do.dspPButtonInfo(mActivity, no);
                // TTS Device Name
                if(SharedPref.GetString(mActivity, SharedPref.CHECK_VOICE_OUT).equals("ON")){
                    Do.sayTTS(Udp.devInfos.get(no).getDevName());
                }
                if(Udp.devInfos.get(no).getDevOnOff()){
                    UDP.Send(mActivity,Udp.GET_DEV_WATT+no);
                    Do.PutWatt(mActivity, no, true);
                } else {
                    Do.PutWatt(mActivity, no, false);
                }
                return true;
            }
        }
        return false;
    }

    public void checkVoiceRecognition() {
        // Check if voice recognition is present
        PackageManager pm = getPackageManager();
        List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
        // When no activity handles ACTION_RECOGNIZE_SPEECH, the voice button shows a toast instead
        // of launching Speak.
        if (activities.size() == 0) voiceRecognInstalled = false;
    }

    //Listen to speech
    public void Speak(Activity a) {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE,
                this.getClass().getPackage().getName());
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-US");
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Speak");
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        Do.mExitSkip = true;
        int noOfMatches =1;

        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, noOfMatches);
        // Launches the system recognizer for US English, free-form, with one result; the reply
        // arrives in onActivityResult under request code 1001. mExitSkip is raised first because
        // this screen is being left.
        startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == VOICE_RECOGNITION_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                ArrayList<String> textMatchList = data
                        .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                if (!textMatchList.isEmpty()){
                    // Only the first match is used, split on spaces: the first word is the device
                    // name and the second is the command, so "lamp on" gives name "lamp" and cmd
                    // "on". Further words are ignored, and fewer than two words show the failure
                    // toast.
                    String [] t = textMatchList.get(0).split(" ");
                    if (t.length >=2) {
                        String name = t[0];
                        String cmd = t[1];
                        int no = Do.findDevName(name);
                        if(no >= 0 ) {
                            String dname = Udp.devInfos.get(no).getDevName();
                            boolean onoff = Udp.devInfos.get(no).getDevOnOff();
                            // Matching is by substring, case-sensitive, and tests "on" first. "on"
                            // turns the device on, while "off" or "of" turn it off because neither
                            // contains "on". A request that matches the current state is spoken
                            // and toasted instead of sent.
                            if (cmd.contains("on")) {
                                if(onoff) {
                                    String msg = dname + " was already switched on.";
                                    Do.sayTTS(msg);
                                    Do.ShowToast(mActivity,msg);
                                }
                                else{
                                    switchNo = no;
                                    UDP.Send(mActivity, Udp.SET_DEV_ON + switchNo);
                                    // The voice path passes true as the last PutDevOnOff argument,
                                    // where the button path in devOnOff passes false.
                                    Do.PutDevOnOff(mActivity, true, switchNo,true);
                                    // TTS confirm
                                    SayDevOn();
                                }
                            }
                            else if (cmd.contains("off")||cmd.contains("of")) {
                                if(!onoff) {
                                    String msg = dname + " was already switched off.";
                                    Do.sayTTS(msg);
                                    Do.ShowToast(mActivity,msg);
                                }
                                else   {
                                switchNo = no;
                                UDP.Send(mActivity, Udp.SET_DEV_OFF + switchNo);
                                Do.PutDevOnOff(mActivity, false, switchNo,true);
                            }
                            } else
                                Do.ShowToast(mActivity,R.string.voice_rec_fail);
                        } else
                            Do.ShowToast(mActivity,R.string.no_suc_dev);
                    } else
                        Do.ShowToast(mActivity,R.string.voice_rec_fail);

                }

            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            // The engine language is set only once the engine reports SUCCESS.
            Udp.tts.setLanguage(Locale.ENGLISH);
        } else if(status == TextToSpeech.ERROR) {
            Do.ShowToast(mActivity,R.string.error_tts_engine);
        }
    }


    @Override
    protected void onStart() {
        thisContext = this;
        mActivity= this;
        // Udp's static activity and context are repointed to this screen each time it starts, and
        // Udp.pd is dismissed if set.
        Udp.mActivity = this;
        Udp.mContext = this;
        if(Udp.pd != null ) Udp.pd.dismiss();
        // mExitSkip stays true from start until onResume clears it.
        Do.mExitSkip=true;
        super.onStart();
    }

    @Override
    protected void onRestart(){
        super.onRestart();
        // After a new device is added, the selection resets to switch 0 and its status is
        // reloaded; the screen is redrawn on every restart either way.
        if(mNewDevice){
            switchNo=0;
            UDP.Send(mActivity,Udp.GET_DEV_STAT);
            UDP.Send(mActivity,Udp.GET_DEV_ONSTAT);
            if (Udp.devInfos.get(0).getDevOnOff()) {
                UDP.Send(mActivity,Udp.GET_DEV_WATT + "0");
            }
            mNewDevice = false;
        }
        Do.ViewDevInfo(mActivity);
    }

    private long backPressedTime=0;
    // 2번 눌러야 실행됨.
    @Override
    public void onBackPressed() {
        long tempTime = System.currentTimeMillis();
        long intervalTime = tempTime - backPressedTime;
        // Two presses within 2000 ms exit: a press at t and another at t+1500 ms exits, but a
        // second press at t+2500 ms only rearms. backPressedTime starts at 0, so the first press
        // always shows the hint; a negative gap also rearms.
        if (0 <= intervalTime && 2000 >= intervalTime) {
            Do.Exit(this);
            super.onBackPressed();
        }
        else {
            backPressedTime = tempTime;
            Do.ShowToast(mActivity,"Please click BACK again to exit");

        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The engine created in onCreate is released here; Udp.tts still refers to it afterwards.
        if (Udp.tts != null) {
            Udp.tts.shutdown();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Do.mExitSkip = false;

    }

    @Override
    protected void onPause() {
        // Do.Exit runs on every pause, before the framework's own handling.
        Do.Exit(mActivity);
        super.onPause();
    }

}
