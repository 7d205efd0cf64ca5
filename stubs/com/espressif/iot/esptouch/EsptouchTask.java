// Stand-in for the ESPTouch library, which no registry here serves: only what Pairing calls.
// Instead of ESPTouch's encoding it sends the SSID, BSSID and Wi-Fi password in one UDP datagram
// ("ESPTOUCH\n<ssid>\n<bssid>\n<password>") to the gateway stand-in on this machine, whose host
// and port are the settings esptouch.host and esptouch.port (system properties), and waits up to
// esptouch.timeout ms for answers; the sender of each answer is the device.
package com.espressif.iot.esptouch;

import android.content.Context;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class EsptouchTask implements IEsptouchTask {
    private final String mSsid, mBssid, mPassword;
    private IEsptouchListener mListener;
    private volatile boolean mInterrupted = false;
    private DatagramSocket mSocket;

    public EsptouchTask(String apSsid, String apBssid, String apPassword, boolean isSsidHidden, Context context) {
        mSsid = apSsid;
        mBssid = apBssid;
        mPassword = apPassword;
    }

    @Override
    public void setEsptouchListener(IEsptouchListener listener) {
        mListener = listener;
    }

    @Override
    public List<IEsptouchResult> executeForResults(int expectTaskResultCount) {
        List<IEsptouchResult> results = new ArrayList<>();
        long end = System.currentTimeMillis() + Long.getLong("esptouch.timeout", 5000);
        try (DatagramSocket socket = new DatagramSocket()) {
            mSocket = socket;
            byte[] msg = ("ESPTOUCH\n" + mSsid + "\n" + mBssid + "\n" + mPassword).getBytes(StandardCharsets.UTF_8);
            socket.send(new DatagramPacket(msg, msg.length,
                    InetAddress.getByName(System.getProperty("esptouch.host", "localhost")),
                    Integer.getInteger("esptouch.port", 7001)));
            byte[] buf = new byte[128];
            long left;
            while (!mInterrupted && results.size() < expectTaskResultCount
                    && (left = end - System.currentTimeMillis()) > 0) {
                DatagramPacket answer = new DatagramPacket(buf, buf.length);
                socket.setSoTimeout((int) left);
                try {
                    socket.receive(answer);
                } catch (SocketTimeoutException e) {
                    break;
                }
                Result r = new Result(true, false,
                        new String(buf, 0, answer.getLength(), StandardCharsets.UTF_8).trim(), answer.getAddress());
                results.add(r);
                if (mListener != null) mListener.onEsptouchResultAdded(r);
            }
        } catch (IOException e) {
            // a closed socket (interrupt) or a failed send ends the wait
        }
        if (results.isEmpty()) results.add(new Result(false, mInterrupted, null, null));
        return results;
    }

    @Override
    public void interrupt() {
        mInterrupted = true;
        if (mSocket != null) mSocket.close();
    }

    private static class Result implements IEsptouchResult {
        private final boolean suc, cancelled;
        private final String bssid;
        private final InetAddress address;

        Result(boolean suc, boolean cancelled, String bssid, InetAddress address) {
            this.suc = suc;
            this.cancelled = cancelled;
            this.bssid = bssid;
            this.address = address;
        }

        @Override public boolean isSuc() { return suc; }
        @Override public String getBssid() { return bssid; }
        @Override public InetAddress getInetAddress() { return address; }
        @Override public boolean isCancelled() { return cancelled; }
    }
}
