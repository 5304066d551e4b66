package ovh.adan.dmr

class OdtpClient : NetClient {
    override val connected = false
    override fun runOnce() {}
    override fun sendDmrd(packet: ByteArray) = false
    override fun stop() {}

    companion object {
        @JvmStatic fun runTask(task: () -> Unit) = task()
    }
}
