/*
 * Runs a blocking SSDP discovery on the calling thread, so it belongs off the main thread.
 * SendMSearchMessage sends an M-SEARCH for upnp:rootdevice to the "ssdpAddress" host and port,
 * then loops on receive. The static socket field lets closeSSDP close the socket from another
 * thread; the blocked receive then throws and the loop ends. Setting isstop only takes effect
 * after the next packet arrives.
 */
package evbenor.com.mkslaser.SSDP;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import evbenor.com.mkslaser.Utils.PrefUtil;

/**
 * SSDP search: sends one M-SEARCH and hands every answering address to the handler (what 1)
 * until isstop is set or closeSSDP closes the socket. The target is the "ssdpAddress" setting.
 */
public class mySSDP {
    private static final String TAG = "mySSDP";
    public static volatile boolean isstop = false;
    private static DatagramSocket socket;

    public static void SendMSearchMessage(Handler handler) {
        String target = PrefUtil.getInstance().get("ssdpAddress", "239.255.255.250:1900");
        String host = target.substring(0, target.lastIndexOf(':'));
        int port = Integer.parseInt(target.substring(target.lastIndexOf(':') + 1));
        String search = "M-SEARCH * HTTP/1.1\r\n" +
                "HOST: " + target + "\r\n" +
                "MAN: \"ssdp:discover\"\r\n" +
                "MX: 3\r\n" +
                "ST: upnp:rootdevice\r\n\r\n";
        DatagramSocket s = null;
        try {
            s = new DatagramSocket();
            socket = s;
            byte[] data = search.getBytes();
            s.send(new DatagramPacket(data, data.length, InetAddress.getByName(host), port));
            Log.i(TAG, "M-SEARCH sent to " + target);
            // One buffer is reused for every packet; an answer longer than 1024 bytes is cut, and
            // only its start is checked.
            byte[] buf = new byte[1024];
            while (!isstop && !s.isClosed()) {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                s.receive(packet);
                String answer = new String(packet.getData(), 0, packet.getLength());
                // Only 200 OK answers are forwarded, with the sender's InetAddress in msg.obj; a
                // device that answers twice is sent twice.
                if (answer.startsWith("HTTP/1.1 200 OK")) {
                    Log.i(TAG, "answer from " + packet.getAddress());
                    Message msg = new Message();
                    msg.what = 1;
                    msg.obj = packet.getAddress();
                    handler.sendMessage(msg);
                }
            }
        } catch (Exception e) {
            // Any exception ends the search, including the one thrown when closeSSDP closes the
            // socket.
            Log.i(TAG, "SendMSearchMessage ended: " + e.getMessage());
        }
        if (s != null) {
            s.close();
        }
    }

    public static void closeSSDP() {
        if (socket != null) {
            socket.close();
        }
    }
}
