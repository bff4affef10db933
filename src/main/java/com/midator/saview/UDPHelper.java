/*
 * Owns one UDP socket that both listens for device replies and sends the discovery query. run
 * loops on receive, parses each datagram as JSON into a device record and posts it to the handler.
 * Scan, called from another thread, sends the query to every other host in the /24 of the given
 * address. stop closes the socket, which ends the loop.
 */
package com.midator.saview;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.midator.sAnalyzor.IDNInf;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class UDPHelper implements Runnable {
    static final String TAG = "UDPMintor";
    // 目标端口，通信用。监听端口，可以在MainActivity里用。
    static final int TargetPort = 7081;

    private Boolean isRun=false;

    DatagramSocket udpSocket = null;
    /**
     * Replies are read into this 1024-byte buffer, reused for every receive.
     */
    byte[] msgBuf = new byte[1024];

    private Gson gson = new Gson();

    DatagramPacket datagramPacket = new DatagramPacket(msgBuf, msgBuf.length);

    private Handler handler;

    public UDPHelper(Handler handler, int port) throws SocketException {
        this.udpSocket = new DatagramSocket(port);
        this.handler = handler;
    }

    @Override
    public void run() {
        String json;
        IDNInf idnInf;
        IDNInf.DevInf devInf;
        isRun=true;
        // stop closes the socket, which breaks a blocked receive with an IOException caught below,
        // and clears isRun so the loop ends.
        while (isRun) {
            try {
                udpSocket.receive(datagramPacket);
                json = new String(datagramPacket.getData(), 0, datagramPacket.getLength()).trim();
                idnInf = gson.fromJson(json, IDNInf.class);
                if (idnInf == null) {
                    continue;
                }
                // Accepts both a reply that nests the device under Data and one that is the device
                // object itself.
                if (idnInf.Data == null) {
                    devInf = gson.fromJson(json, IDNInf.DevInf.class);
                } else {
                    devInf = idnInf.Data;
                }
                // Replies without a serial number are dropped.
                if ((devInf != null) && (devInf.SN!=null) && !devInf.SN.isEmpty()) {
                    devInf.IP = datagramPacket.getAddress().getHostAddress();
                    devInf.ID = ((datagramPacket.getAddress().getAddress()[2] & 0xff) << 8) +
                            (datagramPacket.getAddress().getAddress()[3] & 0xff);
                    Message message = handler.obtainMessage();
                    message.what=1;
                    message.obj = devInf;
                    handler.sendMessage(message);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
        }
        udpSocket.close();
    }

    /**
     * Sends one query per host from .1 to .254, skipping the local host's own last octet, with a
     * 10 ms pause after each send, so a sweep of 253 packets takes over 2.5 s; any send or lookup
     * error ends the sweep, and a non-IPv4 address sends nothing.
     */
    public void Scan(byte[]IP, String message) {
        if (IP.length == 4) {
            final String sIP = String.format("%d.%d.%d.", IP[0]&0xff, IP[1]&0xff, IP[2]&0xff);

            byte[] msgSend = message.getBytes();

            DatagramPacket p;
            int iDex = 1;
            while (iDex < 255) {
                try {
                    if (iDex != (IP[3]&0xff)) {
                        InetAddress host = InetAddress.getByName(String.format("%s%d", sIP, iDex));
                        p = new DatagramPacket(msgSend, msgSend.length, host, TargetPort);
                        udpSocket.send(p);
                        SystemClock.sleep(10);
                    }
                    iDex += 1;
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
    }

    public void stop() {
        if (!udpSocket.isClosed()) udpSocket.close();
        isRun = false;
    }

}
