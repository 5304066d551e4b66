/*
 * Collects a talker alias from up to four link-control blocks. A header block sets format, length
 * and slot 0, and blocks typed 5 to 7 fill slots 1 to 3. Each feed call decodes the stored slots
 * again and returns the trimmed alias once at least length characters exist. State lasts until
 * reset, so a new header keeps earlier slots 1 to 3.
 */
package ovh.adan.dmr;

import kotlin.collections.ArraysKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

// Automaton of TA (Talker Alias) embedded in LC (data type 4..7).
// Reassemble 4 LC blocks and decode the message according to the format.
public final class TalkerAlias {

    private int format = -1;      // 0 = 7-bit packed, other values are byte-oriented
    private int length = 0;       // number of characters
    private final byte[][] blocks = new byte[4][];

    /** Loads an LC (at least 9 bytes). Returns the final TA if complete, otherwise null. */
    public String feed(byte[] lc) throws IOException {
        if (lc.length < 9) return null;
        int dt = lc[0] & 0x3F;
        if (dt == 4) {
            format = (lc[2] & 0xFF) >> 6;
            length = ((lc[2] & 0xFF) >> 1) & 0x1F;
            // In format 0 the low bit of lc[2] starts the 7-bit stream, so block 0 carries 1 + 48
            // = 49 bits.
            blocks[0] = (format == 0)
                    ? ArraysKt.plus(new byte[]{(byte) (lc[2] & 0x01)}, ArraysKt.copyOfRange(lc, 3, 9))
                    : ArraysKt.copyOfRange(lc, 3, 9);
        } else {
            int idx = dt - 4;
            if (idx < 0 || idx > 3) return null;
            blocks[idx] = ArraysKt.copyOfRange(lc, 2, 9);
        }
        if (format < 0 || length == 0) return null;
        String msg = decode();
        if (msg == null || msg.length() < length) return null;
        return StringsKt.trim((CharSequence) msg.substring(0, Math.min(length, msg.length()))).toString();
    }

    public void reset() {
        format = -1;
        length = 0;
        ArraysKt.fill(blocks, null, 0, blocks.length);
    }

    private String decode() throws IOException {
        if (format == 0) {
            StringBuilder bits = new StringBuilder();
            byte[] b = blocks[0];
            if (b != null) {
                bits.append(b[0] & 0x01);
                for (int i = 1; i < b.length; i++) bits.append(bin(b[i]));
            } else return null;
            for (int k = 1; k < 4; k++) {
                b = blocks[k];
                if (b != null) for (byte x : b) bits.append(bin(x));
                else break;
            }
            // Leftover bits are dropped. The header alone gives 49/7 = 7 chars, adding block 1
            // gives 105/7 = 15, and all four give 217/7 = 31, so a 10-char alias completes after
            // block 1.
            int chars = bits.length() / 7;
            char[] o = new char[chars];
            for (int i = 0; i < chars; i++) {
                o[i] = (char) Integer.parseInt(bits.substring(7 * i, 7 * i + 7), 2);
            }
            return new String(o);
        } else {
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            for (int k = 0; k < 4; k++) {
                byte[] b = blocks[k];
                if (b != null) o.write(b); else break;
            }
            byte[] d = o.toByteArray();
            switch (format) {
                case 1: return new String(d, Charsets.ISO_8859_1);
                case 2: return new String(d, Charsets.UTF_8);
                // A trailing odd byte is dropped for UTF-16BE. Header plus block 1 is 13 bytes,
                // decoded as 12 bytes, which makes 6 chars.
                default: return new String(Arrays.copyOf(d, d.length & ~1), Charsets.UTF_16BE);
            }
        }
    }

    private String bin(byte b) {
        // OR-ing 0x100 forces nine digits, so substring(1) keeps leading zeros. For example 5
        // becomes 100000101, then 00000101.
        String s = Integer.toBinaryString((b & 0xFF) | 0x100);
        return s.substring(1);
    }
}
