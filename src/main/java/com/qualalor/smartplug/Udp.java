/*
 * Sends text commands to the smart-plug gateway over UDP and applies the replies. A command is a
 * three-character code such as "#05", optionally followed by a payload, and a reply echoes a code
 * followed by data. Send calls SendPacket, which shows a progress dialog and waits on a worker
 * thread running SendPacketUDP. SendPacketUDP picks a route from the connectivity type,
 * SendPacketIntExt reads the address and port for that route from SharedPref and retries, and
 * SendPacketDatagram does one request/reply exchange. The shared state is static: the activity set
 * by the constructor, plus commStatus, which remembers the route that last answered.
 */
package com.qualalor.smartplug;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;

public class Udp {

    /**
     * Request codes are three characters long; Send splits every reply at index 3 into the echoed
     * code and its data.
     */
    public static final String GET_GTW_PWD          = "#01";
    public static final String GET_GTW_IP           = "#02";
    public static final String GET_GTW_PORT         = "#03";
    public static final String GET_DEV_STAT         = "#04";
    public static final String GET_DEV_ONSTAT       = "#05";
    public static final String GET_DEV_ONSTATN      = "#06";
    public static final String GET_DEV_WATT         = "#07";
    public static final String GET_GTW_SCHD         = "#10";
    public static final String GET_GTW_NEWPORT      = "#11";
    public static final String GET_GTW_HIST         = "#12";
    public static final String GET_GTW_EXTIP        = "#13";

    public static final String SET_GTW_PWD          = "#51";
    public static final String SET_GTW_IP           = "#52";
    public static final String SET_DEV_PAIR         = "#53";
    public static final String SET_GTW_NEWID        = "#59";
    public static final String SET_DEV_ON           = "#55";
    public static final String SET_DEV_OFF          = "#56";
    public static final String SET_DEV_INV          = "#57";
    public static final String SET_DEV_ALL          = "#58";
    public static final String SET_DEV_ALLOFF       = "#630";
    public static final String SET_GTW_SCHD         = "#70";
    public static final String SET_GTW_NEWPORT      = "#81";

    /**
     * RET_ERROR also serves as the "no usable reply" value returned by every send layer, so
     * callers compare against this one sentinel.
     */
    public static final String RET_START            = "START";
    public static final String RET_ERROR            = "ERROR";
    public static final String RET_OK               = "OK";

    public static final String VOICE_REC_ON         = "on";
    public static final String VOICE_REC_OFF        = "off";
    public static final String VOICE_REC_OFF2       = "of";

    public static String GTW_SSID                   = "ExampleGateway";

    /* Gateway Socket Port */
    public static String GTW_PORT                   = "7001";

    public static int    REQ_COMD_TIMEOUT           = 6000;
    public static int    REQ_COMD_RESET_TIME        = 10000;

    /**
     * Size of the receive buffer; anything past 128 bytes of a reply is dropped.
     */
    public static final int PACKET_SIZE             = 128;

    /**
     * Assigned by the constructor and read by the static send methods, so an Udp must have been
     * constructed first.
     */
    public static Activity mActivity;
    public static Context mContext;

    public static ArrayList<DevInfo> devInfos = new ArrayList<DevInfo>();

    public static String password       = "0000";

    public static String sendData, recvData;
    /**
     * Cleared by Cancel and by SendPacketAsync when its send finishes.
     */
    public static boolean onSendPacket  = false;
    public static boolean onFirst       = false;
    /**
     * 0 means the next Wi-Fi send tries the internal address first, and 1 means it tries the
     * external one first. The value survives between calls, so sends keep using the route that
     * last answered.
     */
    public static int commStatus        = 0;

    /**
     * Static reply buffer, reset at the start of each datagram exchange.
     */
    private static String recv          = "";
    private static boolean receiveOk    = false;

    private static SendPacketAsync UDP  = null;

    public static ProgressDialog pd;
    private static ProgressBar progs;

    public static TextToSpeech tts;

    /**
     * Code and data of the last reply that Send accepted, kept for other screens to read.
     */
    public static String mReceiveD0;
    public static String mReceiveD1;

    private int cnt = 0;

    public Udp(Activity activity) {
        mActivity = activity;
        mContext = activity;
    }

    /**
     * Acts only when an async task is held, and cancellation may interrupt it.
     */
    public static void Cancel() {
        if(UDP != null) {
            onSendPacket = false;
            UDP.cancel(true);
        }
    }

    /**
     * Performs one exchange: send the packet, wait up to one second for one reply, and return the
     * reply text or RET_ERROR. Every failure path ends with an empty recv, which becomes RET_ERROR
     * below.
     */
    private static String SendPacketDatagram(String serverip, String serverport, String packet) {
        byte[] message;
        byte[] rbuf = new byte[PACKET_SIZE];
        DatagramSocket socket = null;
        recv = "";
        try {
            // This early return is inside the try, so the finally block still runs; the socket is
            // still null there.
            if(serverip.isEmpty() || packet.isEmpty()) return RET_ERROR;
            message = packet.getBytes();
            InetAddress serverAddr = InetAddress.getByName(serverip);
            socket = new DatagramSocket();
            DatagramPacket recvPacket = new DatagramPacket(rbuf, PACKET_SIZE);
            // The port comes from a stored string; a non-numeric value throws
            // NumberFormatException, which is caught below and gives RET_ERROR.
            DatagramPacket sendPacket = new DatagramPacket(message, message.length, serverAddr, Integer.parseInt(serverport));
            // Packets may carry the gateway password, so only their size is logged
            Log.d("SMP", "Send:" + message.length + " bytes");
            socket.send(sendPacket);
            Log.d("SMP", "Done");
            // The timeout is set before receive, so receive blocks for at most 1000 ms.
            socket.setSoTimeout(1000);
            socket.receive(recvPacket);
            // Reply ends at the first carriage return
            for(int i=0; i < PACKET_SIZE; i++) {
                // Copies bytes until a carriage return; for example, a reply of "#05OK" followed
                // by 0x0d yields "#05OK".
                if(rbuf[i] == 0x0d) break;
                recv += Character.toString ((char) rbuf[i]);
            }
        } catch (Exception e) {
            // Catches everything, including an unknown host and the receive timeout.
            Log.e("SMP", "Error", e);
        } finally {
            if(socket != null) socket.close();
        }
        // Turns an empty reply or a failure into RET_ERROR, so callers never receive an empty
        // string.
        if(TextUtils.isEmpty(recv)) {
            recv = RET_ERROR;
        } else Log.d("SMP", "Receive:" + recv.length() + " chars");

        return recv;
    }

    /**
     * Returns 1 for Wi-Fi, 2 for mobile data, and 0 for no active network or any other network
     * type.
     */
    private static int GetConnect() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if(activeNetwork != null) {
            if(activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                return 1;
            } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                return 2;
            }
        }
        return 0;
    }

    /**
     * With intext false the command goes to the internal address, and with intext true to the
     * external one. It makes up to retry attempts and stops at the first reply that is not an
     * error; a retry of 0 sends nothing and returns RET_ERROR.
     */
    private static String SendPacketIntExt(boolean intext, String sendmsg, int retry){
        String recv = RET_ERROR;

        if(!intext) {
            String ip_int = SharedPref.GetString(mActivity, SharedPref.KEY_INTERNAL_IP);
            String port_int = SharedPref.GetString(mActivity, SharedPref.KEY_INTERNAL_PORT);

            for(int i=0; i<retry; i++) {
                recv = SendPacketDatagram(ip_int, port_int, sendmsg);
                if(!recv.equals(RET_ERROR)) break;
            }
        } else {
            String ip_ext = SharedPref.GetString(mActivity, SharedPref.KEY_EXTERNAL_IP);
            String port_ext = SharedPref.GetString(mActivity, SharedPref.KEY_EXTERNAL_PORT);

            for(int i=0; i<retry; i++) {
                recv = SendPacketDatagram(ip_ext, port_ext, sendmsg);
                if(!recv.equals(RET_ERROR)) break;
            }
        }

        return recv;
    }

    public static String SendPacketUDP(String sendmsg) {
        int connect;
        String recv = RET_ERROR;

        connect = GetConnect();
        // Returns without sending when there is no usable network or the message is empty.
        if(connect == 0 || sendmsg.isEmpty()) return recv;

        // On mobile data the internal address is not tried; the external one gets two attempts.
        if(connect == 2) {
            return SendPacketIntExt(true,sendmsg,2);
        }

        // On Wi-Fi, alternate between the internal and external address until one answers
        for(int i=0; i< 2; i++) {
            // Example: commStatus is 0 and the internal send fails, so commStatus becomes 1 and
            // the external address is tried in the same pass. If that also fails, the value goes
            // back to 0 and the loop repeats. The worst case is four datagrams, about four seconds
            // of timeouts.
            if(commStatus == 0) {
                recv = SendPacketIntExt(false, sendmsg,1);
                if(!recv.equals(RET_ERROR)) break;
                commStatus = 1;
            }
            if(commStatus == 1) {
                recv = SendPacketIntExt(true, sendmsg, 1);
                if(!recv.equals(RET_ERROR)) break;
                commStatus = 0;
            }
        }

        return recv;
    }

    /**
     * Static and synchronized, so only one send runs at a time, and the caller blocks until the
     * reply or RET_ERROR is available.
     */
    public synchronized static String SendPacket(String sendmsg) {
        sendData = sendmsg;

        // Dismisses any dialog still showing from an earlier send before the shared reference is
        // replaced.
        if(pd != null) {pd.dismiss();}

        // Not cancelable, so the user cannot dismiss it while the send is in progress.
        pd = new ProgressDialog(mActivity, R.style.ProgressTheme);
        pd.setCancelable(false);
        pd.show();

        Thread 	thread = new Thread(){
            public void run(){
                try {
                    recvData = SendPacketUDP(sendData);
                } catch(Exception e) {}
            }
        };
        thread.start();

        //Sync
        try {
            // Waiting for the worker here makes the call synchronous for the caller; an
            // interruption is ignored.
            thread.join();
        } catch (InterruptedException e) {
        }

        // Dismisses the dialog after a short delay on a separate thread, so this method returns
        // without waiting for it.
        Thread thread2 = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(200);	// interval
                    if(pd != null) pd.dismiss();
                } catch (Exception e) {
                }
            }
        });
        thread2.start();

        return recvData;
    }

    /**
     * Returns true only when a reply arrives, its data is not ERROR, and the reply handler reports
     * no error. Example: sending "#553" that gets the reply "#55OK" gives sn "3", r0 "#55" and r1
     * "OK", so Do.SetDevOnOff switches device "3" on.
     */
    public synchronized boolean Send(Activity activity, String sendm) {
        boolean result = false;
        String sn = "";
        String r0 = "";
        String r1 = "";
        String retm = "";
        boolean error = false;

        // Everything after the code is the payload, which identifies the device for the on, off
        // and watt handlers; commands of three characters or fewer leave sn empty.
        if(sendm.length() > 3)  sn = sendm.substring(3);
        retm = SendPacket(sendm);
        // RET_ERROR or a reply too short to hold a code counts as a connection failure.
        if (retm.equals(RET_ERROR) || retm.length() < 3) {
            SmpDialog.errorAlertDialog(activity, activity.getString(R.string.error_conn_msg));
        } else {
            r0 = retm.substring(0, 3);
            r1 = (retm.length() > 3) ? retm.substring(3) : "";
            // The gateway answered, but its data is ERROR; this is reported as a device-side
            // error.
            if (r1.equals(RET_ERROR)) {
                SmpDialog.errorAlertDialog(activity, activity.getString(R.string.error_conn_dev_msg));
            } else {
                mReceiveD0 = r0;
                mReceiveD1 = r1;
                // Dispatches on the code echoed in the reply, not on the code that was sent. Codes
                // with empty cases are accepted with no further action.
                switch(r0) {
                    case GET_GTW_PWD:
                        Do.SetPass(activity, r1);
                        break;
                    case GET_GTW_IP:
                        break;
                    case GET_GTW_PORT:
                        Do.SetPort(activity, r1);
                        break;
                    case GET_DEV_STAT:          // Dev Active Status
                        // Only this case and GET_DEV_ONSTAT can set error; they use the boolean
                        // returned by their handler.
                        error = Do.InitDevActiveStat(activity, r1);
                        break;
                    case GET_DEV_ONSTAT:        // Dev Power On Status(Active ID)
                        error = Do.SetDevOnStat(activity, r1);
                        break;
                    case GET_DEV_WATT:
                        Do.SetDevWatt(activity, sn,r1);
                        break;
                    case GET_GTW_SCHD:
                        break;
                    case GET_GTW_NEWPORT:
                        break;
                    case GET_GTW_HIST:
                        break;
                    case GET_GTW_EXTIP:
                        break;
                    case SET_GTW_PWD:
                        break;
                    case SET_GTW_IP:
                        break;
                    case SET_DEV_PAIR:
                        // The SET replies change local state only when the gateway answers OK.
                        if(r1.equals(RET_OK))  Do.doDevPair(activity);
                        break;
                    case SET_GTW_NEWID:
                        if(r1.equals(RET_OK))  Do.doNewDevId(activity);
                        break;
                    case SET_DEV_ON:
                        if(r1.equals(RET_OK))  Do.SetDevOnOff(activity,true,sn);
                        break;
                    case SET_DEV_OFF:
                        if(r1.equals(RET_OK))  Do.SetDevOnOff(activity,false,sn);
                        break;
                    case SET_DEV_INV:
                        break;
                    case SET_DEV_ALL:
                        if(r1.equals(RET_OK)) {
                        }
                        break;
                    case GET_DEV_ONSTATN:
                        break;
                    case SET_GTW_SCHD:
                        break;
                    case SET_GTW_NEWPORT:
                        break;
                    default:
                        break;
                }

                if(error) {
                    SmpDialog.errorAlertDialog(activity, activity.getString(R.string.error_conn_dev_msg));
                } else result = true;
            }
        }

        return result;
    }

    /**
     * Asynchronous form of the send. It runs SendPacketUDP off the UI thread and stores the result
     * in the shared recvData.
     */
    private static class SendPacketAsync extends AsyncTask<String, String, String> {
        public TextView textview;
        private ProgressDialog pd;
        private ProgressBar progs;

        @Override
        protected void onPreExecute() {}

        @Override
        protected String doInBackground(String... msg) {

            recvData = SendPacketUDP(msg[0]);

            // Clearing the flag here marks the send as finished.
            onSendPacket = false;

            return recvData;
        }

        @Override
        protected void onProgressUpdate(String... progress) {}

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }
}
