// Stand-in for the ESPTouch library, which no registry here serves: only what Pairing calls.
package com.espressif.iot.esptouch;

public interface IEsptouchListener {
    /** Called, from the task's thread, for each device that answers. */
    void onEsptouchResultAdded(IEsptouchResult result);
}
