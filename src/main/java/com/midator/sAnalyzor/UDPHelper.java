/*
 * Finds devices over UDP. Scan sends one message to each host of a /24 subnet on port 7081, using
 * the same socket that run listens on. Run turns each JSON reply into a device record and posts it
 * to the handler. The socket is opened in the constructor and closed by stop. Since receive
 * blocks, run needs its own thread.
 */
package com.midator.sAnalyzor;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class UDPHelper implements Runnable {
    final static String TAG = "UDPMintor";
    final static int TargetPort = 7081;
    private Handler handler;
    private Boolean isRun = false;
    DatagramSocket udpSocket = null;
    /**
     * Reused by every receive; a datagram longer than 1024 bytes is cut to this size.
     */
    byte[] msgBuf = new byte[1024];
    DatagramPacket datagramPacket;
    private Gson gson = new Gson();

    public UDPHelper(Handler handle, int localPort) throws SocketException {
        datagramPacket = new DatagramPacket(msgBuf, msgBuf.length);
        udpSocket = new DatagramSocket(localPort);
        this.handler = handle;
    }

    @Override
    public void run() {
        String msg;
        isRun = true;
        while (isRun) {
            try {
                udpSocket.receive(datagramPacket);
                msg = new String(datagramPacket.getData(), 0, datagramPacket.getLength());
                msg = msg.trim();
                IDNInf idnInf = gson.fromJson(msg, IDNInf.class);
                if (idnInf == null) {
                    continue;
                }
                IDNInf.DevInf inf = idnInf.Data;
                // A reply may wrap the device in a Data field or be a bare device object, so the
                // whole text is parsed again as DevInf.
                if (inf == null) {
                    inf = gson.fromJson(msg, IDNInf.DevInf.class);
                }
                if (inf == null || inf.SN == null || inf.SN.isEmpty()) {
                    continue;
                }
                inf.IP = datagramPacket.getAddress().getHostAddress();
                inf.ID = ((datagramPacket.getAddress().getAddress()[2] & 0xff) << 8) + (datagramPacket.getAddress().getAddress()[3] & 0xff);
                Message message = handler.obtainMessage();
                // Marks a found-device message for the handler.
                message.what = 1;
                message.obj = inf;
                handler.sendMessage(message);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JsonSyntaxException err) {
                err.printStackTrace();
            }
        }
        udpSocket.close();
    }

    // Sends the message to every host of the /24 subnet except this one.
    public void Scan(byte[] lan, String message) {
        int i;
        if (lan.length != 4) {
            return;
        }
        String lanIP = String.format("%d.%d.%d.", lan[0]&0xff, lan[1]&0xff, lan[2]&0xff);
        byte[] buffer = message.getBytes();

        for(i = 1; i < 255; i++) {
            try {
                if(i != (lan[3]&0xff)) {
                    InetAddress inetAddress = InetAddress.getByName(String.format("%s%d", lanIP, i));
                    DatagramPacket datagramPacket = new DatagramPacket(buffer, buffer.length, inetAddress, TargetPort);
                    udpSocket.send(datagramPacket);
                    // With this 10 ms pause, a full scan blocks the caller for about 2.5 s.
                    SystemClock.sleep(10);
                }
            } catch (SocketException e) {
                e.printStackTrace();
                break;
            } catch (UnknownHostException e) {
                e.printStackTrace();
                break;
            } catch (IOException e) {
                e.printStackTrace();
                break;
            }
        }
    }

    public void stop() {
        // Closing makes a blocked receive throw, and clearing isRun then ends the loop.
        if(!udpSocket.isClosed()) {
            udpSocket.close();
        }
        isRun = false;
    }
}
