package cn.fenvolin.rpg.anheijianxia.host;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Stand-in for the NTP servers the start screen asks (host stand-in, not part of the app): a small SNTP
 * server on this machine's loopback, port 123, that answers each request from this machine's clock.
 */
public final class SntpServer extends Thread {
    private static final long OFFSET_1900_TO_1970 = 2208988800L;
    private final DatagramSocket socket;

    public SntpServer() throws Exception {
        super("sntp-stand-in");
        setDaemon(true);
        socket = new DatagramSocket(123, InetAddress.getByName("127.0.0.1"));
    }

    /** Starts the server once per JVM; later calls, or a port already taken, leave it as it is. */
    public static synchronized void ensureRunning() {
        if (running) return;
        try {
            new SntpServer().start();
            running = true;
        } catch (Exception e) {
            System.err.println("SNTP stand-in not started: " + e);
        }
    }
    private static boolean running;

    @Override public void run() {
        byte[] buf = new byte[48];
        while (true) {
            try {
                DatagramPacket request = new DatagramPacket(buf, buf.length);
                socket.receive(request);
                long now = System.currentTimeMillis();
                byte[] reply = new byte[48];
                reply[0] = 0x24; // LI 0, version 4, mode 4 (server)
                reply[1] = 2;    // stratum
                reply[2] = buf[2];
                reply[3] = (byte) 0xEC;
                System.arraycopy(buf, 40, reply, 24, 8); // originate = client's transmit
                writeTime(reply, 32, now);               // receive
                writeTime(reply, 40, now);               // transmit
                writeTime(reply, 16, now);               // reference
                socket.send(new DatagramPacket(reply, reply.length, request.getAddress(), request.getPort()));
            } catch (Exception e) {
                return;
            }
        }
    }

    private static void writeTime(byte[] b, int off, long millis) {
        long seconds = millis / 1000 + OFFSET_1900_TO_1970;
        long fraction = (millis % 1000) * 0x100000000L / 1000;
        for (int i = 0; i < 4; i++) b[off + i] = (byte) (seconds >> (24 - 8 * i));
        for (int i = 0; i < 4; i++) b[off + 4 + i] = (byte) (fraction >> (24 - 8 * i));
    }
}
