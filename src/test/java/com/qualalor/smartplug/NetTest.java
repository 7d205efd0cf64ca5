/*
 * Checks the network layer below the screens: preference values backed up to files, the raw UDP
 * client, and how Udp.Send reports a gateway error or a missing reply. Each test starts with the
 * gateway from AppTest's setup.
 */
package com.qualalor.smartplug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import com.qualalor.smartplug.NetUtils.UdpClient;

import org.junit.Test;

import java.io.File;
import java.net.DatagramSocket;

public class NetTest extends AppTest {
    @Test
    public void addressKeysAreBackedUpInExternalStorage() {
        SmpInitActivity a = startApp();
        SharedPref.SetString(a, SharedPref.KEY_INTERNAL_IP, LOOPBACK);
        SharedPref.SetString(a, SharedPref.KEY_SWITCH_1, "lamp");
        // Storing the internal IP also writes the file SmartPlug/KEY_INTERNAL_IP under external
        // storage. Once the preferences are wiped, that file still yields the IP, while the slot
        // name comes back null.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "SmartPlug/KEY_INTERNAL_IP").exists());
        app().getSharedPreferences(SharedPref.PREF_NAME, Context.MODE_PRIVATE).edit().clear().commit();
        assertEquals(LOOPBACK, SharedPref.GetString(a, SharedPref.KEY_INTERNAL_IP));
        assertNull(SharedPref.GetString(a, SharedPref.KEY_SWITCH_1));
        assertNull(SharedPref.GetString(a, SharedPref.KEY_EXTERNAL_IP));
    }

    @Test
    public void udpClientSendsAndReadsOneReplyUpToCarriageReturn() throws Exception {
        UdpClient client = new UdpClient(freePort());
        // The gateway answers "#01" with the command followed by its password, and receiveData
        // returns that reply within its 2000 ms wait.
        client.sendData("#01".getBytes(), LOOPBACK, gateway.port(), 0);
        assertEquals("#011234", client.receiveData(2000));

        client = new UdpClient(freePort());
        // Nothing listens on a fresh free port, so the read ends after 300 ms and gives null
        // rather than throwing.
        client.sendData("#01".getBytes(), LOOPBACK, freePort(), 0);
        assertNull(client.receiveData(300));

        // Binding the client to a port that another socket already holds also ends in null from
        // receiveData.
        try (DatagramSocket taken = new DatagramSocket()) {
            client = new UdpClient(taken.getLocalPort());
            client.sendData("#01".getBytes(), LOOPBACK, gateway.port(), 0);
            assertNull(client.receiveData(300));
        }
    }

    /**
     * Binds an ephemeral UDP socket only to learn a free port number, and closes it on return.
     */
    static int freePort() throws Exception {
        try (DatagramSocket s = new DatagramSocket()) {
            return s.getLocalPort();
        }
    }

    // Udp.Send: a device ERROR and no reply each show the connection-fail dialog
    @Test
    public void sendReportsDeviceErrorsAndSilence() {
        storeGateway();
        SmpInitActivity a = startApp();
        // Dismisses the dialog that the app opens at start, so dialog() later finds only the error
        // dialog.
        dialog().dismiss();
        Udp udp = new Udp(a);
        // "#99" makes the gateway answer with an error, so Send returns false and the error dialog
        // shows once the looper runs.
        assertFalse(udp.Send(a, "#99"));
        idle();
        assertTrue(shown(dialog()).contains("The smart plug gateway reported an error."));

        dialog().dismiss();
        // Reset to false between the two failures, as the setup does before each test.
        SmpDialog.onErrorDialog = false;
        // With the gateway closed no reply arrives, and the same false result shows the
        // cannot-connect text.
        gateway.close();
        assertFalse(udp.Send(a, "#01"));
        idle();
        assertTrue(shown(dialog()).contains("Cannot connect to the smart plug gateway."));
    }
}
