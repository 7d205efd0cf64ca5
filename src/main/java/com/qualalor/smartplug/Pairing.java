/*
 * Runs ESP-Touch provisioning to send Wi-Fi credentials to a gateway and records the address the
 * gateway answers from. startGwPairing reads the connected access point's BSSID and starts
 * EspPlugApiTask, which shows a progress dialog, builds an EsptouchTask in the background and
 * waits for one result. Each result reaches espPlugApiListener, which moves to the UI thread to
 * save the gateway IP and Udp.GTW_PORT on success or to show a failure dialog. onPostExecute then
 * closes the progress dialog and shows the failure dialog when the first result failed, unless the
 * user pressed CANCEL.
 */
package com.qualalor.smartplug;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import com.espressif.iot.esptouch.EsptouchTask;
import com.espressif.iot.esptouch.IEsptouchListener;
import com.espressif.iot.esptouch.IEsptouchResult;
import com.espressif.iot.esptouch.IEsptouchTask;
import com.qualalor.smartplug.NetUtils.WifiAdminSimple;

import java.util.List;

public class Pairing {
    private static final String TAG = "PUGAPI";
    /**
     * The activity is used for dialogs, SharedPref writes and posting work to the UI thread.
     */
    private Activity mActivity;

    public Pairing(Activity a) {
        mActivity = a;
    }

    public void startGwPairing(String apSsid, String password) {
        WifiAdminSimple mWifiAdmin = new WifiAdminSimple(mActivity);
        String apBssid = mWifiAdmin.getWifiConnectedBssid();

        if (apSsid == null || apSsid.equals("")) {
            Do.ShowToast(mActivity, R.string.pairing_fail_msg);
            return;
        }

        // The leading "false" is a marker that tells doInBackground to shift the remaining
        // parameters by one.
        new EspPlugApiTask().execute("false", apSsid, apBssid, password);
    }

    private IEsptouchListener espPlugApiListener = new IEsptouchListener() {

        @Override
        public void onEsptouchResultAdded(IEsptouchResult result) {
            onEsptouchResultAddedPerform(result);
        }


    };

    /**
     * The listener is called off the UI thread, so the preference writes and dialogs are posted to
     * the UI thread.
     */
    private void onEsptouchResultAddedPerform(final IEsptouchResult result) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (result.isSuc()) {
                    result.getBssid();
                    String ipAddr = result.getInetAddress().getHostAddress();

                    // A success replaces any earlier pairing: the external IP is cleared and both
                    // ports are set to the gateway port.
                    SharedPref.SetString(mActivity, SharedPref.KEY_INTERNAL_IP, ipAddr);
                    SharedPref.SetString(mActivity, SharedPref.KEY_EXTERNAL_IP, "");
                    SharedPref.SetString(mActivity, SharedPref.KEY_INTERNAL_PORT, Udp.GTW_PORT);
                    SharedPref.SetString(mActivity, SharedPref.KEY_EXTERNAL_PORT, Udp.GTW_PORT);

                    SmpDialog.gwPairingOkAlertDialog(mActivity);
                } else {
                    SmpDialog.gwPairingFailAlertDialog(mActivity);
                }
            }
        });

    }


    public class EspPlugApiTask extends AsyncTask<String, Void, List<IEsptouchResult>> {
        /**
         * The lock makes the cancel listener wait while mEsptouchTask is being created, so it
         * interrupts either nothing or the finished task.
         */
        private final Object mLock = new Object();
        private ProgressDialog mProgressDialog;
        private IEsptouchTask mEsptouchTask;
        /**
         * The CANCEL button sets this flag so onPostExecute skips the failure dialog. A back-press
         * cancel does not set it.
         */
        private boolean mCancel = false;

        @Override
        protected void onPreExecute() {
            // A dialog left from an earlier run is closed first, so only one stays on screen.
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
            mProgressDialog = new ProgressDialog(mActivity);
            mProgressDialog.setTitle(R.string.gw_pairing);
            mProgressDialog.setMessage(mActivity.getString(R.string.req_smare_plug_api));
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    synchronized (mLock) {

                        if (mEsptouchTask != null) {
                            mEsptouchTask.interrupt();
                        }
                    }
                }
            });
            mCancel = false;
            mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "CANCEL", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    mCancel = true;
                    if (mEsptouchTask != null) {
                        mEsptouchTask.interrupt();
                    }
                }
            });
            mProgressDialog.show();
        }

        @Override
        protected List<IEsptouchResult> doInBackground(String... params) {
            int taskResultCount = -1;
            synchronized (mLock) {
                String apSsid = params[0];
                String apBssid = params[1];
                String apPassword = params[2];

                // With the "false" marker, params[1] is the SSID, params[2] the BSSID and
                // params[3] the password. Without it, the first three parameters are used in that
                // order.
                if (apSsid != null && apSsid.equals("false")) {
                    apSsid = params[1];
                    apBssid = params[2];
                    apPassword = params[3];
                }

                // Wait for one device to answer.
                taskResultCount = 1;
                mEsptouchTask = new EsptouchTask(apSsid, apBssid, apPassword, true, mActivity);
                mEsptouchTask.setEsptouchListener(espPlugApiListener);
            }
            // This call blocks the worker thread outside the lock, so a cancel can take the lock
            // and interrupt the task.
            return mEsptouchTask.executeForResults(taskResultCount);
        }

        @Override
        protected void onPostExecute(List<IEsptouchResult> result) {
            mProgressDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
            mProgressDialog.getButton(DialogInterface.BUTTON_POSITIVE).setText("Confirm");
            IEsptouchResult firstResult = result.get(0);
            // check whether the task is cancelled
            if (!firstResult.isCancelled()) {
                int count = 0;
                // at most this many results are logged
                final int maxDisplayCount = 5;
                // Only the IP addresses are logged here; saving them was already done by the
                // listener.
                if (firstResult.isSuc()) {
                    for (IEsptouchResult resultInList : result) {
                        String ipAddr = resultInList.getInetAddress().getHostAddress();
                        Log.w(TAG, "GW Pairing --> IP ADDR: " + ipAddr);

                        if (++count >= maxDisplayCount) {
                            break;
                        }
                    }
                } else {
                    mProgressDialog.setMessage("plugApi: FAIL");
                }
            }

            if (mProgressDialog != null)
                mProgressDialog.dismiss();

            // The failure dialog appears only when the user did not press CANCEL and the first
            // result did not succeed.
            if (!mCancel && !firstResult.isSuc())
                SmpDialog.gwPairingFailAlertDialog(mActivity);
        }
    }


}
