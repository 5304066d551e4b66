package ovh.adan.dmr

// Codificación de las ráfagas DMR de 33 bytes (264 bits, bit 0 = MSB del byte 0) para HBP:
// cabecera/terminador con LC completo (RS(12,9) + BPTC(196,96)), supertrama de voz A..F con
// EMB (QR(16,7)) y LC embebido (BPTC(128,77)), y el paquete DMRD de 55 bytes.
object DmrBurst {
    const val CC = 1

    private const val BS_VOICE = 0x755FD7DF75F7L
    private const val BS_DATA = 0xDFF57D75DF5DL
    private val HAM = intArrayOf(0x1AF, 0x35E, 0x6BC, 0x4D7, 0x765)   // p0..p4 sobre d0..d10 (bit i = d_i)
    private val HAM13 = intArrayOf(0x6B, 0xD7, 0x1AF, 0x135)           // q0..q3 sobre d0..d8
    private val LCSS = intArrayOf(0, 1, 3, 3, 2, 0)

    // Posiciones en el bloque BPTC(196,96) de los 96 bits de información.
    private val INFO = buildList { for (r in 0..8) for (c in (if (r == 0) 3 else 0)..10) add(1 + 15 * r + c) }
    // Posiciones en la matriz 8x16 del LC embebido de los 72 bits del LC.
    private val EMB_LC = buildList { for (r in 0..6) for (c in 0 until if (r < 2) 11 else 10) add(16 * r + c) }

    private fun get(b: ByteArray, i: Int) = (b[i shr 3].toInt() shr (7 - (i and 7))) and 1
    private fun put(b: ByteArray, i: Int, v: Int) {
        val m = 0x80 ushr (i and 7)
        val x = b[i shr 3].toInt()
        b[i shr 3] = (if (v != 0) x or m else x and m.inv()).toByte()
    }
    private fun putBits(b: ByteArray, at: Int, v: Long, n: Int) {
        for (i in 0 until n) put(b, at + i, ((v shr (n - 1 - i)) and 1L).toInt())
    }
    private fun par(v: Int) = Integer.bitCount(v) and 1
    private fun word(n: Int, bit: (Int) -> Int) = (0 until n).sumOf { bit(it) shl it }

    // Resto de v·x^deg módulo g (g de grado deg).
    private fun pmod(v: Int, deg: Int, g: Int): Int {
        var r = v shl deg
        for (b in 30 downTo deg) if ((r shr b) and 1 != 0) r = r xor (g shl (b - deg))
        return r
    }

    private fun gmul(a: Int, b: Int): Int {
        var x = a; var y = b; var r = 0
        while (y != 0) {
            if (y and 1 != 0) r = r xor x
            x = x shl 1; if (x and 0x100 != 0) x = x xor 0x11D
            y = y shr 1
        }
        return r
    }

    // Paridad RS(12,9) sin máscara: términos x², x¹, x⁰.
    private fun rs(lc: ByteArray): IntArray {
        val r = IntArray(3)
        for (i in 0 until 9) {
            val f = (lc[i].toInt() and 0xFF) xor r[0]
            r[0] = r[1] xor gmul(f, 0x0E); r[1] = r[2] xor gmul(f, 0x38); r[2] = gmul(f, 0x40)
        }
        return r
    }

    private fun slotType(dt: Int): Int {
        val v = CC * 16 + dt
        val r = pmod(v, 11, 0xC75)
        return (v shl 12) or (r shl 1) or par((v shl 11) or r)
    }

    private fun emb(lcss: Int): Int {
        val c = ((CC * 8 + lcss) shl 8) or pmod(CC * 8 + lcss, 8, 0x139)
        return (c shl 1) or par(c)
    }

    // Índice del bloque BPTC -> bit de la ráfaga (entrelazado y hueco de slot type + sync).
    private fun txBit(i: Int) = (i * 181 % 196).let { if (it < 98) it else it + 68 }
    // Bit de carga útil de voz (0..215) -> bit de la ráfaga.
    private fun pay(p: Int) = if (p < 108) p else p + 48
    // Bit k del flujo del LC embebido -> índice en la matriz 8x16 (se envía por columnas).
    private fun mIdx(k: Int) = 16 * (k % 8) + k / 8

    fun lc(flco: Int, dst: Int, src: Int): ByteArray = byteArrayOf(
        flco.toByte(), 0, 0, (dst shr 16).toByte(), (dst shr 8).toByte(), dst.toByte(),
        (src shr 16).toByte(), (src shr 8).toByte(), src.toByte())

    private fun lcBurst(lc: ByteArray, mask: Int, dt: Int): ByteArray {
        val info = lc.copyOf(12)
        rs(lc).forEachIndexed { i, p -> info[9 + i] = (p xor mask).toByte() }
        val m = IntArray(196)
        INFO.forEachIndexed { k, p -> m[p] = get(info, k) }
        for (r in 0..8) {
            val d = word(11) { m[1 + 15 * r + it] }
            for (k in 0..3) m[1 + 15 * r + 11 + k] = par(d and HAM[k])
        }
        for (c in 0..14) {
            val d = word(9) { m[1 + 15 * it + c] }
            for (k in 0..3) m[1 + 15 * (9 + k) + c] = par(d and HAM13[k])
        }
        val b = ByteArray(33)
        for (i in 0 until 196) put(b, txBit(i), m[i])
        val st = slotType(dt)
        putBits(b, 98, (st shr 10).toLong(), 10)
        putBits(b, 108, BS_DATA, 48)
        putBits(b, 156, (st and 0x3FF).toLong(), 10)
        return b
    }

    fun header(lc: ByteArray): ByteArray = lcBurst(lc, 0x96, 1)

    fun terminator(lc: ByteArray): ByteArray = lcBurst(lc, 0x99, 2)

    fun fullLc(burst: ByteArray): ByteArray? {
        val info = ByteArray(12)
        INFO.forEachIndexed { k, p -> put(info, k, get(burst, txBit(p))) }
        val lc = info.copyOf(9)
        val p = rs(lc)
        val ok = intArrayOf(0x96, 0x99).any { m -> (0..2).all { (info[9 + it].toInt() and 0xFF) == p[it] xor m } }
        return if (ok) lc else null
    }

    private fun embMatrix(lc: ByteArray): IntArray {
        val m = IntArray(128)
        EMB_LC.forEachIndexed { i, p -> m[p] = get(lc, i) }
        val cs = lc.take(9).sumOf { it.toInt() and 0xFF } % 31
        for (r in 2..6) m[16 * r + 10] = (cs shr (6 - r)) and 1
        for (r in 0..6) {
            val d = word(11) { m[16 * r + it] }
            for (k in 0..4) m[16 * r + 11 + k] = par(d and HAM[k])
        }
        for (c in 0..15) m[112 + c] = (0..6).sumOf { m[16 * it + c] } and 1
        return m
    }

    fun voice(frames: Array<ByteArray>, n: Int, lc: ByteArray): ByteArray {
        val b = ByteArray(33)
        for (f in 0..2) for (j in 0 until 72) put(b, pay(72 * f + j), get(frames[f], j))
        if (n == 0) {
            putBits(b, 108, BS_VOICE, 48)
        } else {
            val e = emb(LCSS[n])
            putBits(b, 108, (e shr 8).toLong(), 8)
            putBits(b, 148, (e and 0xFF).toLong(), 8)
            if (n < 5) {
                val m = embMatrix(lc)
                for (j in 0 until 32) put(b, 116 + j, m[mIdx(32 * (n - 1) + j)])
            }
        }
        return b
    }

    fun ambe(burst: ByteArray): Array<ByteArray> = Array(3) { f ->
        ByteArray(9).also { for (j in 0 until 72) put(it, j, get(burst, pay(72 * f + j))) }
    }

    fun embedded(burst: ByteArray): ByteArray =
        ByteArray(4).also { for (j in 0 until 32) put(it, j, get(burst, 116 + j)) }

    fun embeddedLc(fragments: List<ByteArray>): ByteArray? {
        if (fragments.size != 4) return null
        val m = IntArray(128)
        for (k in 0 until 128) m[mIdx(k)] = get(fragments[k / 32], k % 32)
        for (r in 0..6) {
            val d = word(11) { m[16 * r + it] }
            for (k in 0..4) if (m[16 * r + 11 + k] != par(d and HAM[k])) return null
        }
        val lc = ByteArray(9)
        EMB_LC.forEachIndexed { i, p -> put(lc, i, m[p]) }
        val cs = (2..6).fold(0) { v, r -> v * 2 + m[16 * r + 10] }
        return if (cs == lc.sumOf { it.toInt() and 0xFF } % 31) lc else null
    }

    fun dmrd(seq: Int, src: Int, dst: Int, peer: Int, flags: Int, stream: Int, burst: ByteArray): ByteArray {
        val p = ByteArray(55)
        "DMRD".toByteArray().copyInto(p)
        p[4] = seq.toByte()
        for (i in 0..2) { p[5 + i] = (src shr (16 - 8 * i)).toByte(); p[8 + i] = (dst shr (16 - 8 * i)).toByte() }
        for (i in 0..3) { p[11 + i] = (peer shr (24 - 8 * i)).toByte(); p[16 + i] = (stream shr (24 - 8 * i)).toByte() }
        p[15] = flags.toByte()
        burst.copyInto(p, 20, 0, 33)
        return p
    }
}
