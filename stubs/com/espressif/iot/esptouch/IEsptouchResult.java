// Stand-in for the ESPTouch library, which no registry here serves: only what Pairing calls.
package com.espressif.iot.esptouch;

import java.net.InetAddress;

public interface IEsptouchResult {
    boolean isSuc();

    /** What the device answered with; null for a failed or cancelled result. */
    String getBssid();

    /** The address the device answered from; null for a failed or cancelled result. */
    InetAddress getInetAddress();

    boolean isCancelled();
}
