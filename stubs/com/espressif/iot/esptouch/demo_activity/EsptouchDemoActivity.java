// Stand-in for the ESPTouch library's demo screen: a plain screen that only says what it is.
package com.espressif.iot.esptouch.demo_activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class EsptouchDemoActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("ESPTouch demo");
        setContentView(text);
    }
}
