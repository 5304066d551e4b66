package ovh.adan.dmr

import java.net.Socket

/** Starts the stand-ins of stubs/ on loopback once per JVM (a running set is reused) and stops them at exit. */
object StandIns {
    const val PASSWORD = "secreto"

    fun start() { synchronized(Runtime::class.java) {
        if (System.getProperty("standins.up") != null || answers()) return
        val p = ProcessBuilder("bash", "stubs/start.sh").redirectErrorStream(true).start()
        val out = p.inputStream.bufferedReader()
        var pids = emptyList<String>()
        while (true) {
            val line = out.readLine() ?: error("stubs/start.sh ended early")
            println(line)
            if (line.startsWith("stubs up")) { pids = Regex("pid (\\d+)").findAll(line).map { it.groupValues[1] }.toList(); break }
        }
        Thread { out.forEachLine { println(it) } }.apply { isDaemon = true }.start()
        Runtime.getRuntime().addShutdownHook(Thread { ProcessBuilder(listOf("kill") + pids).start().waitFor() })
        System.setProperty("standins.up", "1")
    } }

    private fun answers() = try { Socket("127.0.0.1", 8780).close(); true } catch (_: Exception) { false }
}
