package com.qualalor.smartplug.NetUtils;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class UdpClient
{
	private static final String TAG = "UdpClient";
	private DatagramSocket clientSocket;



	/**
	 * Binds the local socket to this port; if binding fails, clientSocket stays null and
	 * sendData and receiveData do nothing.
	 */
	public UdpClient(int targetPort)
	{
		try {
			clientSocket = new DatagramSocket(targetPort);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void sendData(byte[] data, String targetHost, int targetPort, int interval)
	{
		byte[] sndBuff;
		DatagramPacket sendPacket;

		if (clientSocket == null) return;
		if (data!=null && data.length>0) {
			try {
				sndBuff = data;
				sendPacket = new DatagramPacket(sndBuff, sndBuff.length, InetAddress.getByName(targetHost), targetPort);
				clientSocket.send(sendPacket);
			}catch (Exception e)
			{
				e.printStackTrace();
				// The socket is closed after a failed send, so later sends and receives on this
				// instance also fail.
				clientSocket.close();
			}
		}else{
			Log.e(TAG, "sendData(): No Data");
		}
	}


	/**
	 * Waits for a single datagram, returns its text up to the first carriage return,
	 * and closes the socket afterwards in every case.
	 */
	public String receiveData(int timeout)
	{
		int rcvDataLength;
		byte[] rcvBuffer;
		DatagramPacket recvPacket;
		String rcvString = null;

		if (clientSocket == null) return rcvString;


		// Datagrams longer than 64 bytes are cut to 64 bytes.
		rcvBuffer = new byte[64];
		recvPacket = new DatagramPacket(rcvBuffer, rcvBuffer.length);
		{
			try {
				// 0 waits indefinitely; a timeout or other IOException returns null.
				clientSocket.setSoTimeout(timeout);
				clientSocket.receive(recvPacket);
				rcvBuffer = recvPacket.getData();
				rcvDataLength = recvPacket.getLength();

				// With no carriage return, the whole text is returned.
				rcvString = new String(rcvBuffer, 0, rcvDataLength);
				if ( rcvString.indexOf('\r') != -1 ) {
					rcvString = rcvString.substring(0, rcvString.indexOf('\r'));
					clientSocket.close();
					return rcvString;
				}
			} catch (IOException e1) {
				e1.printStackTrace();
				clientSocket.close();
			}
			finally {
				clientSocket.close();
			}
		}
		return rcvString;
	}
}
