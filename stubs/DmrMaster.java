// Stand-in for the DMR master network (Homebrew/HBP master for HbpClient.kt and the terminal
// protocol, ODTP over Rewind), which cannot be reached here.
// Usage: java stubs/DmrMaster.java [hbpPort=62031] [odtpPort=54006] [password=secreto]
// Both UDP, 127.0.0.1 only. Relays calls between logged-in clients of the same protocol (terminals
// get the group calls of the TGs they subscribed to and the private calls to their ID) and
// echoes calls to TG 9990 back to their sender about 1 s after they end (60 ms per packet).
package stubs;

import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.*;

public class DmrMaster {
    static String pass;
    static DatagramSocket hbp, odtp;
    static final SecureRandom rnd = new SecureRandom();
    static final ScheduledExecutorService ex = Executors.newSingleThreadScheduledExecutor();

    static class Echo { final List<byte[]> pk = new ArrayList<>(); final List<Integer> types = new ArrayList<>(); long last; SocketAddress to; }
    static class Peer { int id, state, lastSid; byte[] salt; } // state 0 salted, 1 key ok, 2 logged in
    static class Term { SocketAddress addr; int id, seq, rtSeq, dst; byte[] salt; boolean auth, inCall, unit; Echo echo; final Set<Integer> subs = new HashSet<>(); }

    static final Map<SocketAddress, Peer> peers = new HashMap<>();
    static final Map<Integer, Echo> hbpEcho = new HashMap<>();          // by stream id
    static final Set<Integer> doneSids = Collections.newSetFromMap(new LinkedHashMap<>() {
        protected boolean removeEldestEntry(Map.Entry<Integer, Boolean> e) { return size() > 256; }
    });
    static final Map<SocketAddress, Term> terms = new HashMap<>();

    public static void main(String[] a) throws Exception {
        int hp = a.length > 0 ? Integer.parseInt(a[0]) : 62031;
        int op = a.length > 1 ? Integer.parseInt(a[1]) : 54006;
        pass = a.length > 2 ? a[2] : "secreto";
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        hbp = new DatagramSocket(new InetSocketAddress(lo, hp));
        odtp = new DatagramSocket(new InetSocketAddress(lo, op));
        ex.scheduleAtFixedRate(DmrMaster::sweep, 100, 100, TimeUnit.MILLISECONDS);
        loop(hbp, true);
        loop(odtp, false);
        log("DmrMaster listening on 127.0.0.1 hbp " + hp + " odtp " + op);
    }

    static void loop(DatagramSocket s, boolean isHbp) {
        new Thread(() -> {
            DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
            while (true) try {
                s.receive(p);
                byte[] d = Arrays.copyOf(p.getData(), p.getLength());
                if (isHbp) onHbp(d, p.getSocketAddress()); else onOdtp(d, p.getSocketAddress());
            } catch (Exception e) { log("error: " + e); }
        }).start();
    }

    // ---------------- HBP ----------------
    static synchronized void onHbp(byte[] d, SocketAddress from) throws Exception {
        String tag = new String(d, 0, Math.min(d.length, 7), StandardCharsets.ISO_8859_1);
        Peer p = peers.get(from);
        if (tag.startsWith("DMRD")) { if (p != null && p.state == 2 && d.length >= 53) dmrd(p, d, from); return; }
        int off = tag.startsWith("RPTPING") ? 7 : tag.startsWith("RPTCL") ? 5 : 4;
        if (d.length < off + 4) return;
        int id = be32(d, off);
        if (tag.startsWith("RPTPING")) {
            boolean ok = p != null && p.state == 2;
            hbpSend(ok ? "MSTPONG" : "MSTNAK", be(id), from);
            if (!ok) log("HBP ping from unknown peer " + id + " -> MSTNAK");
        } else if (tag.startsWith("RPTCL")) {
            peers.remove(from);
            if (p != null && p.state == 2) log("HBP peer " + id + " closed (RPTCL)");
        } else if (tag.startsWith("RPTL")) {
            p = new Peer();
            p.id = id; p.salt = new byte[4]; rnd.nextBytes(p.salt);
            peers.put(from, p);
            hbpSend("RPTACK", p.salt, from);
            log("HBP RPTL peer " + id + " from " + from + " -> salt " + HexFormat.of().formatHex(p.salt));
        } else if (tag.startsWith("RPTK")) {
            boolean ok = p != null && p.state == 0 && d.length >= 40
                    && Arrays.equals(Arrays.copyOfRange(d, 8, 40), sha(p.salt, pass));
            if (ok) { p.state = 1; hbpSend("RPTACK", be(id), from); }
            else { peers.remove(from); hbpSend("MSTNAK", be(id), from); }
            log("HBP RPTK peer " + id + (ok ? " key OK" : " wrong key -> MSTNAK, peer forgotten"));
        } else if (tag.startsWith("RPTC")) {
            boolean ok = p != null && p.state >= 1;
            if (ok) p.state = 2;
            hbpSend(ok ? "RPTACK" : "MSTNAK", be(id), from);
            log("HBP RPTC peer " + id + (ok ? " logged in" : " without key -> MSTNAK"));
        }
    }

    static void dmrd(Peer p, byte[] d, SocketAddress from) throws Exception {
        int src = be24(d, 5), dst = be24(d, 8), flags = d[15] & 0xFF, sid = be32(d, 16);
        int n = 0;
        for (Map.Entry<SocketAddress, Peer> e : peers.entrySet())
            if (e.getValue().state == 2 && !e.getKey().equals(from)) { hbp.send(new DatagramPacket(d, d.length, e.getKey())); n++; }
        if (sid != p.lastSid) { p.lastSid = sid; log("HBP stream " + Integer.toHexString(sid) + " " + src + "->" + dst + " from peer " + p.id + ", relayed to " + n); }
        if (dst != 9990 || doneSids.contains(sid)) return;
        Echo e = hbpEcho.computeIfAbsent(sid, k -> new Echo());
        e.to = from; e.last = System.currentTimeMillis(); e.pk.add(d);
        if ((flags & 0x3F) == 0x22) hbpReplay(sid);
    }

    static void hbpReplay(int sid) {
        Echo e = hbpEcho.remove(sid);
        doneSids.add(sid);
        int nsid = 0;
        while (nsid == 0) nsid = rnd.nextInt();
        log("HBP echo 9990: " + e.pk.size() + " packets, replay to " + e.to + " as stream " + Integer.toHexString(nsid));
        for (int i = 0; i < e.pk.size(); i++) {
            byte[] d = e.pk.get(i).clone();
            System.arraycopy(be(nsid), 0, d, 16, 4);
            ex.schedule(() -> { try { hbp.send(new DatagramPacket(d, d.length, e.to)); } catch (Exception x) { log("send: " + x); } },
                    1000 + 60L * i, TimeUnit.MILLISECONDS);
        }
    }

    static void hbpSend(String tag, byte[] b, SocketAddress to) throws Exception {
        byte[] t = tag.getBytes(StandardCharsets.ISO_8859_1), d = Arrays.copyOf(t, t.length + b.length);
        System.arraycopy(b, 0, d, t.length, b.length);
        hbp.send(new DatagramPacket(d, d.length, to));
    }

    // ---------------- terminal protocol (ODTP over Rewind, little-endian) ----------------
    static synchronized void onOdtp(byte[] d, SocketAddress from) throws Exception {
        if (d.length < 18 || !new String(d, 0, 8, StandardCharsets.ISO_8859_1).equals("REWIND01")) return;
        int type = le16(d, 8), flags = le16(d, 10), len = le16(d, 16);
        if (18 + len > d.length) return;
        byte[] pl = Arrays.copyOfRange(d, 18, 18 + len);
        Term t = terms.get(from);
        boolean auth = t != null && t.auth;
        switch (type) {
            case 0x0000 -> {
                if (auth) { odtpSend(t, 0, 0, new byte[0], false); return; }
                if (t == null) { t = new Term(); t.addr = from; terms.put(from, t); }
                t.id = pl.length >= 4 ? le32(pl, 0) : 0;
                t.salt = new byte[4]; rnd.nextBytes(t.salt);
                String name = pl.length > 5 ? new String(pl, 5, pl.length - 5, StandardCharsets.UTF_8) : "";
                log("ODTP hello id " + t.id + " '" + name + "' from " + from + " -> CHALLENGE");
                odtpSend(t, 0x0002, 0, t.salt, false);
            }
            case 0x0003 -> {
                if (t == null || t.salt == null || auth) return;
                t.auth = Arrays.equals(pl, sha(t.salt, pass));
                log("ODTP id " + t.id + (t.auth ? " authenticated" : " wrong password -> no reply"));
                if (t.auth) odtpSend(t, 0, 0, new byte[0], false);
            }
            case 0x0001 -> { terms.remove(from); if (auth) log("ODTP id " + t.id + " closed"); }
            case 0x0900, 0x0901, 0x0902 -> {
                if (!auth) return;
                log("ODTP id " + t.id + " message 0x0" + Integer.toHexString(type) + " " + HexFormat.of().formatHex(pl) + " -> echoed");
                if (type == 0x0902) t.subs.clear();
                if (type == 0x0901 && pl.length >= 8) t.subs.add(le32(pl, 4));
                odtpSend(t, type, flags, pl, false);
            }
            case 0x0911, 0x0920, 0x0912 -> { if (auth) call(t, type, flags, pl); }
        }
    }

    static void call(Term t, int type, int flags, byte[] pl) throws Exception {
        if (type == 0x0911 && pl.length >= 9) { t.dst = be24(pl, 3); t.unit = (pl[0] & 0x3F) == 3; }
        int n = 0;
        for (Term o : terms.values())
            if (o != t && o.auth && (t.unit ? o.id == t.dst : o.subs.contains(t.dst))) { odtpSend(o, type, flags, pl, true); n++; }
        if (type == 0x0911 && pl.length >= 9) {
            int dst = be24(pl, 3), src = be24(pl, 6);
            if (!t.inCall) log("ODTP call " + src + "->" + dst + " from id " + t.id + ", relayed to " + n);
            t.inCall = true;
            if (dst == 9990 && t.echo == null) { t.echo = new Echo(); t.echo.types.add(type); t.echo.pk.add(pl); }
        } else if (type == 0x0920 && t.echo != null) { t.echo.types.add(type); t.echo.pk.add(pl); }
        if (type == 0x0912) t.inCall = false;
        if (t.echo == null) return;
        t.echo.last = System.currentTimeMillis();
        if (type == 0x0912) { t.echo.types.add(type); t.echo.pk.add(pl); odtpReplay(t); }
    }

    static void odtpReplay(Term t) {
        Echo e = t.echo;
        t.echo = null;
        if (e.types.get(e.types.size() - 1) != 0x0912) { e.types.add(0x0912); e.pk.add(e.pk.get(0)); }
        log("ODTP echo 9990: " + (e.pk.size() - 2) + " audio frames, replay to id " + t.id);
        for (int i = 0; i < e.pk.size(); i++) {
            int type = e.types.get(i);
            byte[] pl = e.pk.get(i);
            ex.schedule(() -> {
                synchronized (DmrMaster.class) {
                    try { if (terms.get(t.addr) == t) odtpSend(t, type, 1, pl, true); } catch (Exception x) { log("send: " + x); }
                }
            }, 1000 + 60L * i, TimeUnit.MILLISECONDS);
        }
    }

    static void odtpSend(Term t, int type, int flags, byte[] pl, boolean realTime) throws Exception {
        byte[] d = new byte[18 + pl.length];
        System.arraycopy("REWIND01".getBytes(StandardCharsets.ISO_8859_1), 0, d, 0, 8);
        le(d, 8, type, 2); le(d, 10, flags, 2); le(d, 12, realTime ? t.rtSeq++ : t.seq++, 4); le(d, 16, pl.length, 2);
        System.arraycopy(pl, 0, d, 18, pl.length);
        odtp.send(new DatagramPacket(d, d.length, t.addr));
    }

    // Ends echo recordings that have been quiet for 1.5 s.
    static synchronized void sweep() {
        long now = System.currentTimeMillis();
        for (Integer sid : new ArrayList<>(hbpEcho.keySet())) if (now - hbpEcho.get(sid).last > 1500) hbpReplay(sid);
        for (Term t : terms.values()) if (t.echo != null && now - t.echo.last > 1500) { t.inCall = false; odtpReplay(t); }
    }

    // ---------------- helpers ----------------
    static byte[] sha(byte[] salt, String pw) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        md.update(salt);
        return md.digest(pw.getBytes(StandardCharsets.UTF_8));
    }
    static byte[] be(int v) { return new byte[] { (byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v }; }
    static int be24(byte[] b, int o) { return (b[o] & 0xFF) << 16 | (b[o + 1] & 0xFF) << 8 | (b[o + 2] & 0xFF); }
    static int be32(byte[] b, int o) { return (b[o] & 0xFF) << 24 | be24(b, o + 1); }
    static int le16(byte[] b, int o) { return (b[o] & 0xFF) | (b[o + 1] & 0xFF) << 8; }
    static int le32(byte[] b, int o) { return le16(b, o) | le16(b, o + 2) << 16; }
    static void le(byte[] b, int o, int v, int n) { for (int i = 0; i < n; i++) b[o + i] = (byte) (v >>> (8 * i)); }
    static void log(String s) { System.out.println(java.time.LocalTime.now() + " DmrMaster " + s); }
}
