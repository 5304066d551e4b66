/*
 * Formats one byte as two lowercase hex digits: -1 gives ff.
 */
package ovh.adan.dmr

internal object ByteHexFormatter : (Byte) -> CharSequence {
    override fun invoke(b: Byte): CharSequence = "%02x".format(b.toInt() and 0xFF)
}
