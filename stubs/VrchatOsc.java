/*
 * Stand-in for VRChat's OSC receiver (not VRChat): listens on a UDP port on this machine
 * (9000 unless the first argument names another) and prints each OSC message that arrives,
 * its address and arguments, a line each. JavaOSC decodes the messages.
 */
import com.illposed.osc.OSCBadDataEvent;
import com.illposed.osc.OSCBundle;
import com.illposed.osc.OSCMessage;
import com.illposed.osc.OSCPacket;
import com.illposed.osc.OSCPacketEvent;
import com.illposed.osc.OSCPacketListener;
import com.illposed.osc.transport.OSCPortIn;

import java.net.InetAddress;
import java.net.InetSocketAddress;

public class VrchatOsc {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9000;
        OSCPortIn in = new OSCPortIn(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        in.addPacketListener(new OSCPacketListener() {
            @Override public void handlePacket(OSCPacketEvent e) { print(e.getPacket()); }
            @Override public void handleBadData(OSCBadDataEvent e) { System.out.println("bad data: " + e.getException()); }
        });
        in.setDaemonListener(false);
        in.startListening();
        System.out.println("VRChat stand-in listening on 127.0.0.1:" + port);
    }

    static synchronized void print(OSCPacket p) {
        if (p instanceof OSCBundle) {
            for (OSCPacket q : ((OSCBundle) p).getPackets()) print(q);
            return;
        }
        OSCMessage m = (OSCMessage) p;
        StringBuilder b = new StringBuilder(m.getAddress());
        for (Object a : m.getArguments()) {
            b.append(' ').append(a instanceof String ? "\"" + ((String) a).replace("\n", "\\n") + "\"" : a);
        }
        System.out.println(b);
    }
}
