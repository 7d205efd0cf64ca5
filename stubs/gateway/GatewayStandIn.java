// Stand-in for the smart plug gateway, a device that is not here. It answers the app's UDP
// protocol (see shared/GUIDE.md) on a loopback port, one reply per datagram ended by '\r', and
// keeps its state in memory. It also answers the ESPTouch stand-in's provisioning datagram
// ("ESPTOUCH\n<ssid>\n<bssid>\n<password>"), only when the Wi-Fi password is its own.
// Run: java gateway.GatewayStandIn <port, 0 for any free> <password> <wifi password>
package gateway;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

public class GatewayStandIn implements Runnable {
    public final char[] active = "00000000".toCharArray();
    public final char[] on = "00000000".toCharArray();
    public final String[] schedule = new String[8];
    public final String[] lastEvent = new String[8];
    public final int[] watt = {5, 10, 15, 20, 25, 30, 35, 40};
    public volatile String password;
    public final String wifiPassword;
    private volatile DatagramSocket socket;
    private volatile boolean closed = false;
    private final Random random = new Random();

    public GatewayStandIn(int port, String password, String wifiPassword) throws SocketException {
        this.password = password;
        this.wifiPassword = wifiPassword;
        for (int i = 0; i < 8; i++) {
            schedule[i] = i + "0";
            lastEvent[i] = "00000000000";
        }
        socket = (port == 0) ? freeSocket(-1) : bind(port);
        Thread t = new Thread(this, "gateway stand-in");
        t.setDaemon(true);
        t.start();
    }

    public int port() {
        return socket.getLocalPort();
    }

    public void close() {
        closed = true;
        socket.close();
    }

    private static DatagramSocket bind(int port) throws SocketException {
        return new DatagramSocket(port, InetAddress.getLoopbackAddress());
    }

    /** A socket on a free port of 1000..9999 other than not. */
    private DatagramSocket freeSocket(int not) throws SocketException {
        for (int tries = 0; ; tries++) {
            int p = 1000 + random.nextInt(9000);
            if (p == not) continue;
            try {
                return bind(p);
            } catch (SocketException e) {
                if (tries > 100) throw e;
            }
        }
    }

    @Override
    public void run() {
        byte[] buf = new byte[256];
        while (!closed) {
            DatagramSocket s = socket;
            DatagramPacket in = new DatagramPacket(buf, buf.length);
            try {
                s.receive(in);
            } catch (IOException e) {
                continue;   // closed: either by close() or by a move to a new port
            }
            String msg = new String(buf, 0, in.getLength(), StandardCharsets.US_ASCII);
            if (msg.startsWith("ESPTOUCH\n")) {
                String[] f = msg.split("\n", -1);
                if (f.length == 4 && f[3].equals(wifiPassword)) reply(s, in, "ESPTOUCH OK");
                continue;
            }
            msg = msg.trim();
            String code = msg.length() < 3 ? msg : msg.substring(0, 3);
            String data = msg.length() < 3 ? "" : msg.substring(3);
            String answer;
            synchronized (this) {
                answer = answer(code, data);
            }
            reply(s, in, code + (answer == null ? "ERROR" : answer));
            if (code.equals("#81") && answer != null) {
                try {
                    socket = bind(Integer.parseInt(data));
                    s.close();
                } catch (SocketException e) {
                    // the new port is taken: stay where we are
                }
            }
        }
    }

    private static void reply(DatagramSocket s, DatagramPacket to, String text) {
        byte[] b = (text + "\r").getBytes(StandardCharsets.US_ASCII);
        try {
            s.send(new DatagramPacket(b, b.length, to.getSocketAddress()));
        } catch (IOException e) {
            // the app will time out and report the failure
        }
    }

    /** The reply's data, or null for ERROR. */
    private String answer(String code, String data) {
        int n = (data.length() == 1 && data.charAt(0) >= '0' && data.charAt(0) <= '7') ? data.charAt(0) - '0' : -1;
        switch (code) {
            case "#01": return data.isEmpty() ? password : null;
            case "#03": return data.isEmpty() ? "" + port() : null;
            case "#04": return data.isEmpty() ? new String(active) : null;
            case "#05": return data.isEmpty() ? new String(on) : null;
            case "#07": return n < 0 ? null : "" + (on[n] == '1' ? watt[n] : 0);
            case "#10": return n < 0 ? null : schedule[n];
            case "#11":
                if (!data.isEmpty()) return null;
                try (DatagramSocket probe = freeSocket(port())) {
                    return "" + probe.getLocalPort();
                } catch (SocketException e) {
                    return null;
                }
            case "#12": return n < 0 ? null : lastEvent[n];
            case "#13": return data.isEmpty() ? socket.getLocalAddress().getHostAddress() : null;
            case "#51":
                if (data.length() != 4) return null;
                password = data;
                return "OK";
            case "#53":
                if (n < 0) return null;
                active[n] = '1';
                return "OK";
            case "#55":
            case "#56":
                if (n < 0) return null;
                switchSlot(n, code.equals("#55"));
                return "OK";
            case "#59": return data.isEmpty() ? "OK" : null;
            case "#63":
                if (!data.equals("0")) return null;
                for (int i = 0; i < 8; i++) if (on[i] == '1') switchSlot(i, false);
                return "OK";
            case "#70": return storeSchedule(data) ? "OK" : null;
            case "#81":
                try {
                    int p = Integer.parseInt(data);
                    return (p >= 1000 && p <= 9999) ? "OK" : null;
                } catch (NumberFormatException e) {
                    return null;
                }
            default: return null;
        }
    }

    private void switchSlot(int n, boolean turnOn) {
        on[n] = turnOn ? '1' : '0';
        lastEvent[n] = new SimpleDateFormat("yyMMddHHmm").format(new Date()) + (turnOn ? "1" : "0");
    }

    /** "<slot><count>" then count entries of 7 characters: status digit, 2 hex day digits, hhmm. */
    private boolean storeSchedule(String s) {
        if (s.length() < 2 || s.charAt(0) < '0' || s.charAt(0) > '7' || !Character.isDigit(s.charAt(1))) return false;
        int count = s.charAt(1) - '0';
        if (count > 8 || s.length() != 2 + 7 * count || !s.substring(2).matches("([0-7][0-9A-F]{2}[0-9]{4})*")) return false;
        schedule[s.charAt(0) - '0'] = s;
        return true;
    }

    public static void main(String[] args) throws Exception {
        GatewayStandIn g = new GatewayStandIn(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("gateway stand-in on " + InetAddress.getLoopbackAddress().getHostAddress() + ":" + g.port());
        Thread.currentThread().join();
    }
}
