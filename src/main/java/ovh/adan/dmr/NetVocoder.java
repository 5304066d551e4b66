/*
 * Runs a remote AMBE vocoder over a connected UDP socket, turning 160-sample PCM frames into
 * 9-byte codes and back. Each request is built by pkt, and ensure must succeed before each batch:
 * it reopens the socket and waits for a READY reply, with ok recording that the link is up. encode
 * and decode send a whole batch, then read the replies in order under the shared lock. Errors
 * clear ok so the next call reconnects.
 */
package ovh.adan.dmr;

import kotlin.collections.ArraysKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Vocoder AMBE remoto por UDP. La trama UDP es 'a' | longitud(2 BE) | tipo | carga | '/' | paridad.
 * Reconecta si la conexión cae y degrada a nulos si el servidor no responde.
 */
public final class NetVocoder implements VocoderBackend {

  private final String host;
  private final int port;
  private final Function1 log;
  private final Object lock = new Object();
  private DatagramSocket sock;
  /**
   * ok means the last connect got READY; warned limits the user flash to once until init clears
   * it.
   */
  private volatile boolean ok, warned;
  /**
   * Shared receive buffer; replies over 512 bytes are cut short.
   */
  private final byte[] rx = new byte[512];

  /**
   * When mask has the 4 bit set, SilentLogger replaces the given logger.
   */
  public NetVocoder(String host, int port, Function1 log, int mask, DefaultConstructorMarker marker) {
    this(host, port, (mask & 4) != 0 ? SilentLogger.INSTANCE : log);
  }
  public NetVocoder(String host, int port, Function1 log) {
    Intrinsics.checkNotNullParameter(host, "host");
    Intrinsics.checkNotNullParameter(log, "log");
    this.host = host;
    this.port = port;
    this.log = log;
  }

  private byte[] pkt(int type, byte[] p) {
    // Length counts the payload plus the trailing '/' and parity bytes. Example: type 0, payload
    // {51} gives len 3 and header a,0,3,0; f = 0^3^0^51 = 48, so the XOR of every byte after 'a'
    // comes out zero.
    int len = p.length + 2;
    byte[] h = { 'a', (byte) ((len >>> 8) & 0xFF), (byte) (len & 0xFF), (byte) type };
    byte f = (byte) (h[1] ^ h[2] ^ h[3]);
    for (byte b : p) f ^= b;
    return ArraysKt.plus(ArraysKt.plus(h, p), new byte[] { (byte) '/', (byte) (f ^ '/') });
  }

  private byte[] recv() {
    try {
      DatagramPacket pk = new DatagramPacket(rx, rx.length);
      sock.receive(pk);
      // Returns a copy so later receives into rx cannot change it; any failure, including the 300
      // ms timeout, yields null.
      return Arrays.copyOf(rx, pk.getLength());
    } catch (Exception e) {
      return null;
    }
  }

  private byte[] req(byte[] packet) throws IOException {
    DatagramSocket s = sock;
    if (s != null) s.send(new DatagramPacket(packet, packet.length));
    return recv();
  }

  private boolean ensure() {
    synchronized (lock) {
      if (ok) return true;
      try {
        // Closes any earlier socket first, ignoring errors.
        if (sock != null) sock.close();
      } catch (Exception e) {
      }
      try {
        DatagramSocket s = new DatagramSocket();
        sock = s;
        s.connect(new InetSocketAddress(host, port));
        s.setSoTimeout(300);
        byte[] p = req(pkt(0, new byte[] { 51 }));
        // The reply must carry 0 at byte 3 and 57 at byte 4.
        ok = p != null && p.length >= 5 && (p[3] & 0xFF) == 0 && (p[4] & 0xFF) == 57; // READY
        log.invoke(ok ? ("AMBE-UDP OK " + host + ":" + port) : ("AMBE-UDP sin READY de " + host + ":" + port));
      } catch (Exception e) {
        log.invoke("AMBE-UDP conectar: " + e.getMessage());
        ok = false;
      }
      if (!ok && !warned) {
        warned = true;
        AppState.INSTANCE.flash("Servidor AMBE no responde (" + host + ":" + port + ")");
      }
      return ok;
    }
  }

  /** PCM s16 -> código AMBE 9 B. tipo 2 = ENCODE (160 muestras BE). */
  public byte[][] encode(short[][] frames) {
    Intrinsics.checkNotNullParameter(frames, "frames");
    if (!ensure()) {
      byte[][] n = new byte[frames.length][];
      for (int i = 0; i < n.length; i++) n[i] = null;
      return n;
    }
    synchronized (lock) {
      DatagramSocket s = sock;
      if (s == null) {
        byte[][] n = new byte[frames.length][];
        for (int i = 0; i < n.length; i++) n[i] = null;
        return n;
      }
      byte[][] out = new byte[frames.length][];
      try {
        // All requests go out before any reply is read, so replies match frames only by arrival
        // order.
        for (short[] f : frames) {
          byte[] p = new byte[322];
          p[0] = 0;
          p[1] = (byte) 0xA0; // 160 muestras
          // A frame over 160 samples overflows and lands in the catch; a shorter one leaves the
          // rest zero.
          ByteBuffer.wrap(p, 2, 320).order(ByteOrder.BIG_ENDIAN).asShortBuffer().put(f);
          byte[] pk = pkt(2, p);
          s.send(new DatagramPacket(pk, pk.length));
        }
        for (int i = 0; i < frames.length; i++) {
          byte[] p = recv();
          // The first missing reply stops reading and leaves the remaining slots null.
          if (p == null) break;
          // A valid reply has type 1 and a bit count of 72; bytes 6 to 14 hold the code.
          if (p.length >= 15 && (p[3] & 0xFF) == 1 && (p[5] & 0xFF) == 72) out[i] = ArraysKt.copyOfRange(p, 6, 15);
        }
      } catch (Exception e) {
        log.invoke("AMBE-UDP enc: " + e.getMessage());
        ok = false;
      }
      return out;
    }
  }

  /** 9 B AMBE -> PCM s16. tipo 1 = DECODE. */
  public short[][] decode(byte[][] frames) {
    Intrinsics.checkNotNullParameter(frames, "frames");
    if (!ensure()) {
      short[][] n = new short[frames.length][];
      for (int i = 0; i < n.length; i++) n[i] = null;
      return n;
    }
    synchronized (lock) {
      DatagramSocket s = sock;
      if (s == null) {
        short[][] n = new short[frames.length][];
        for (int i = 0; i < n.length; i++) n[i] = null;
        return n;
      }
      short[][] out = new short[frames.length][];
      try {
        for (byte[] f : frames) {
          byte[] p = new byte[11];
          p[0] = 1;
          p[1] = 0x48; // 9 B -> 72 bits
          // Shorter codes are zero-padded; extra bytes are dropped.
          System.arraycopy(f, 0, p, 2, Math.min(9, f.length));
          byte[] pk = pkt(1, p);
          s.send(new DatagramPacket(pk, pk.length));
        }
        for (int i = 0; i < frames.length; i++) {
          byte[] p = recv();
          if (p == null) break;
          if (p.length >= 6 && (p[3] & 0xFF) == 2) {
            // Byte 5 gives the sample count, and the reply is used only if it holds that many
            // samples.
            int cnt = p[5] & 0xFF;
            if (p.length >= 6 + cnt * 2) {
              short[] o = new short[cnt];
              ByteBuffer.wrap(p, 6, cnt * 2).order(ByteOrder.BIG_ENDIAN).asShortBuffer().get(o);
              out[i] = o;
            }
          }
        }
      } catch (Exception e) {
        log.invoke("AMBE-UDP dec: " + e.getMessage());
        ok = false;
      }
      return out;
    }
  }

  @Override
  public boolean init() {
    // The next encode or decode then reconnects and can flash the warning again.
    ok = false;
    warned = false;
    return true;
  }

  @Override
  public void release() {
    synchronized (lock) {
      try {
        if (sock != null) sock.close();
      } catch (Exception e) {
      }
      // With sock null and ok false, the next ensure opens a fresh socket.
      sock = null;
      ok = false;
    }
  }
}
