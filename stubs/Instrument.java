// Stand-in for a network instrument on the LAN: answers "*IDN?" on UDP port 7081 of the address
// that it is given with {"Error":0,"Data":{"SN":..,"IDN":..}} built from its arguments.
// Run as a single-file program: java stubs/Instrument.java <address> <SN> <IDN>
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class Instrument {
    public static void main(String[] args) throws Exception {
        byte[] answer = String.format("{\"Error\":0,\"Data\":{\"SN\":\"%s\",\"IDN\":\"%s\"}}", args[1], args[2])
                .getBytes(StandardCharsets.UTF_8);
        try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(args[0]), 7081))) {
            byte[] buf = new byte[1024];
            while (true) {
                DatagramPacket query = new DatagramPacket(buf, buf.length);
                socket.receive(query);
                if (new String(buf, 0, query.getLength(), StandardCharsets.UTF_8).trim().equals("*IDN?")) {
                    socket.send(new DatagramPacket(answer, answer.length, query.getSocketAddress()));
                }
            }
        }
    }
}
