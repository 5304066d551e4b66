// Stand-in for the networked AMBE vocoder hardware (NetVocoder.java), which is not available here.
// Usage: java stubs/AmbeServer.java [port=2460]     (UDP, 127.0.0.1 only)
// Framing: 'a' | u16 BE (payload length + 2) | type | payload | '/' | XOR of every byte after 'a'.
// type 0 {51} -> type 0 {57} (READY); type 2 {0,0xA0,160 BE samples} -> type 1 {0,72,9-byte code};
// type 1 {1,0x48,9-byte code} -> type 2 {0,160,160 BE samples}.
// Not AMBE: a toy codec. Code = level byte (1 + 16*log2(RMS), 0 = silence), u16 BE pitch in Hz
// (from zero crossings), 6 zero bytes. Decode plays a sine at that pitch and RMS. An all-zero code
// or the DMR silence frame B9E881526173002A6B decodes to silence.
package stubs;

import java.net.*;
import java.util.*;

public class AmbeServer {
    static final byte[] SILENCE = HexFormat.of().parseHex("B9E881526173002A6B");
    static final Map<SocketAddress, Double> phase = new HashMap<>();
    static long encoded, decoded;

    public static void main(String[] a) throws Exception {
        int port = a.length > 0 ? Integer.parseInt(a[0]) : 2460;
        DatagramSocket s = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        log("AmbeServer listening on 127.0.0.1:" + port);
        byte[] buf = new byte[2048];
        while (true) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            s.receive(p);
            byte[] d = Arrays.copyOf(buf, p.getLength());
            SocketAddress from = p.getSocketAddress();
            int len = d.length >= 4 ? (d[1] & 0xFF) << 8 | (d[2] & 0xFF) : -1;
            if (d.length < 6 || d[0] != 'a' || len < 2 || d.length < len + 4 || d[len + 2] != '/') { log("malformed packet from " + from + " (" + d.length + " B)"); continue; }
            byte x = 0;
            for (int i = 1; i <= len + 2; i++) x ^= d[i];
            if (x != d[len + 3]) { log("bad parity from " + from); continue; }
            int type = d[3] & 0xFF;
            byte[] pl = Arrays.copyOfRange(d, 4, len + 2);
            byte[] out;
            if (type == 0 && pl.length >= 1 && pl[0] == 51) {
                log("READY from " + from);
                out = pkt(0, new byte[] { 57 });
            } else if (type == 2 && pl.length >= 4) {
                short[] smp = new short[(pl.length - 2) / 2];
                for (int i = 0; i < smp.length; i++) smp[i] = (short) ((pl[2 + 2 * i] & 0xFF) << 8 | (pl[3 + 2 * i] & 0xFF));
                byte[] r = new byte[11];
                r[1] = 72;
                System.arraycopy(encode(smp), 0, r, 2, 9);
                out = pkt(1, r);
                if (encoded++ % 250 == 0) log("encode #" + encoded + " from " + from + " code " + HexFormat.of().formatHex(r, 2, 11));
            } else if (type == 1 && pl.length >= 11) {
                short[] smp = decode(Arrays.copyOfRange(pl, 2, 11), from);
                byte[] r = new byte[2 + 2 * smp.length];
                r[1] = (byte) smp.length;
                for (int i = 0; i < smp.length; i++) { r[2 + 2 * i] = (byte) (smp[i] >> 8); r[3 + 2 * i] = (byte) smp[i]; }
                out = pkt(2, r);
                if (decoded++ % 250 == 0) log("decode #" + decoded + " from " + from + " code " + HexFormat.of().formatHex(pl, 2, 11));
            } else { log("unknown request type " + type + " (" + pl.length + " B) from " + from); continue; }
            s.send(new DatagramPacket(out, out.length, from));
        }
    }

    static byte[] encode(short[] s) {
        double e = 0;
        int zc = 0;
        for (int i = 0; i < s.length; i++) {
            e += (double) s[i] * s[i];
            if (i > 0 && (s[i - 1] < 0) != (s[i] < 0)) zc++;
        }
        double rms = Math.sqrt(e / Math.max(1, s.length));
        byte[] c = new byte[9];
        if (rms < 1) return c;
        int q = (int) Math.min(255, 1 + Math.round(16 * Math.log(rms) / Math.log(2)));
        int hz = (int) Math.round(zc * 4000.0 / Math.max(1, s.length)); // zc/2 periods in s.length/8000 s
        c[0] = (byte) q; c[1] = (byte) (hz >> 8); c[2] = (byte) hz;
        return c;
    }

    static short[] decode(byte[] c, SocketAddress from) {
        short[] o = new short[160];
        int q = c[0] & 0xFF;
        if (q == 0 || Arrays.equals(c, SILENCE)) return o;
        double amp = Math.min(32767, Math.pow(2, (q - 1) / 16.0) * Math.sqrt(2));
        int hz = Math.max(100, Math.min(3800, (c[1] & 0xFF) << 8 | (c[2] & 0xFF)));
        double ph = phase.getOrDefault(from, 0.0), step = 2 * Math.PI * hz / 8000;
        for (int i = 0; i < o.length; i++) { o[i] = (short) Math.round(amp * Math.sin(ph)); ph += step; }
        phase.put(from, ph % (2 * Math.PI));
        return o;
    }

    static byte[] pkt(int type, byte[] p) {
        int len = p.length + 2;
        byte[] d = new byte[p.length + 6];
        d[0] = 'a'; d[1] = (byte) (len >> 8); d[2] = (byte) len; d[3] = (byte) type;
        System.arraycopy(p, 0, d, 4, p.length);
        d[d.length - 2] = '/';
        byte x = 0;
        for (int i = 1; i < d.length - 1; i++) x ^= d[i];
        d[d.length - 1] = x;
        return d;
    }

    static void log(String s) { System.out.println(java.time.LocalTime.now() + " AmbeServer " + s); }
}
