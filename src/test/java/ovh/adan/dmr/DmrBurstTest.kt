/*
 * Checks DmrBurst's encoders and decoders against fixed expected values: the link-control layout,
 * header and terminator bursts, a six-burst voice superframe, embedded link-control reassembly and
 * the DMRD packet. The helpers read bits straight out of the 33-byte bursts, so raw fields can be
 * compared without going through DmrBurst.
 */
package ovh.adan.dmr

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class DmrBurstTest {
    /**
     * Parses the hex string two digits per byte, and an odd trailing digit is dropped.
     */
    private fun hex(s: String) = ByteArray(s.length / 2) { s.substring(2 * it, 2 * it + 2).toInt(16).toByte() }
    /**
     * Reads n bits starting at bit offset at into a Long, taking the most significant bit of each
     * byte first.
     */
    private fun bits(b: ByteArray, at: Int, n: Int) =
        (at until at + n).fold(0L) { v, i -> v * 2 + ((b[i / 8].toInt() shr (7 - i % 8)) and 1) }
    // Bit de la ráfaga que lleva el bit de información k (0..95) del bloque BPTC(196,96).
    private fun infoBit(k: Int): Int {
        val p = if (k < 8) 4 + k else 1 + 15 * (1 + (k - 8) / 11) + (k - 8) % 11
        // Example: k = 0 gives p = 4, and 4 * 181 % 196 = 136, which is 98 or more, so the burst
        // bit is 136 + 68 = 204.
        return (p * 181 % 196).let { if (it < 98) it else it + 68 }
    }
    /**
     * Collects info bits 72 to 95 into one 24-bit value.
     */
    private fun rsBytes(b: ByteArray) = (72 until 96).fold(0L) { v, k -> v * 2 + bits(b, infoBit(k), 1) }

    private val lc = hex("001020000C302F9BE5")
    private val frames = arrayOf(hex("B9E881526173002A6B"), hex("0123456789ABCDEF01"), hex("FEDCBA987654321000"))
    private val sf = (0..5).map { DmrBurst.voice(frames, it, lc) }

    @Test fun lcLayout() {
        assertArrayEquals(hex("030000123456ABCDEF"), DmrBurst.lc(3, 0x123456, 0xABCDEF))
    }

    @Test fun headerAndTerminator() {
        val h = DmrBurst.header(lc); val t = DmrBurst.terminator(lc)
        // Joins the ten bits at 98 with the ten bits at 156 into one 20-bit number.
        assertEquals(0x11B8CL, bits(h, 98, 10) * 1024 + bits(h, 156, 10))
        assertEquals(0x12A59L, bits(t, 98, 10) * 1024 + bits(t, 156, 10))
        assertEquals(0xDFF57D75DF5DL, bits(h, 108, 48))
        assertEquals(0xDAD45AL, rsBytes(h))
        assertEquals(0xD5DB55L, rsBytes(t))
        assertArrayEquals(lc, DmrBurst.fullLc(h))
        assertArrayEquals(lc, DmrBurst.fullLc(t))
        // Flipping a single info bit must make fullLc return null rather than a wrong LC.
        val bad = h.copyOf(); val i = infoBit(20)
        bad[i / 8] = (bad[i / 8].toInt() xor (0x80 ushr (i % 8))).toByte()
        assertNull(DmrBurst.fullLc(bad))
    }

    @Test fun voiceSuperframe() {
        assertEquals(0x755FD7DF75F7L, bits(sf[0], 108, 48))
        assertEquals(listOf(0x1391L, 0x1774L, 0x1774L, 0x1507L, 0x11E2L),
            sf.drop(1).map { bits(it, 108, 8) * 256 + bits(it, 148, 8) })
        assertEquals(listOf("4E0F0606", "17110047", "0C03181B", "175A0F4E", "00000000"),
            sf.drop(1).map { DmrBurst.embedded(it).joinToString("") { b -> "%02X".format(b) } })
        sf.forEach { b -> DmrBurst.ambe(b).forEachIndexed { i, f -> assertArrayEquals(frames[i], f) } }
    }

    @Test fun embeddedLc() {
        val frags = sf.subList(1, 5).map { DmrBurst.embedded(it) }
        assertArrayEquals(lc, DmrBurst.embeddedLc(frags))
        val bad = frags.map { it.copyOf() }
        bad[1][2] = (bad[1][2].toInt() xor 0x10).toByte()
        assertNull(DmrBurst.embeddedLc(bad))
    }

    @Test fun dmrdPacket() {
        val p = DmrBurst.dmrd(0x105, 0x302F9B, 9, 0x11223344, 0xA1, 0xCAFEBABE.toInt(), sf[0])
        assertEquals(55, p.size)
        assertArrayEquals(hex("444D52440530" + "2F9B000009112233" + "44A1CAFEBABE"), p.copyOf(20))
        assertArrayEquals(sf[0], p.copyOfRange(20, 53))
        assertEquals(0L, bits(p, 53 * 8, 16))
    }
}
