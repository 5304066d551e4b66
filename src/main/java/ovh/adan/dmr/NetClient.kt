package ovh.adan.dmr

interface NetClient {
    val connected: Boolean
    fun runOnce()
    fun sendDmrd(packet: ByteArray): Boolean
    fun stop()
}
