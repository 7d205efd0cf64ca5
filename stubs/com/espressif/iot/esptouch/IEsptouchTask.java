// Stand-in for the ESPTouch library, which no registry here serves: only what Pairing calls.
package com.espressif.iot.esptouch;

import java.util.List;

public interface IEsptouchTask {
    void setEsptouchListener(IEsptouchListener listener);

    /**
     * Blocks until expectTaskResultCount devices answered, the wait ran out or interrupt() was
     * called. The list is never empty: with no answer it holds one failed or cancelled result.
     */
    List<IEsptouchResult> executeForResults(int expectTaskResultCount);

    void interrupt();
}
