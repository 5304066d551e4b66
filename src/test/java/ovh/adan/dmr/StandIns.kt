package ovh.adan.dmr

import java.io.File
import java.net.Socket

/** Starts the stand-ins of stubs/ on loopback once per JVM (a running set is reused) and stops them at exit; their log goes to target/stubs.log. */
object StandIns {
    const val PASSWORD = "secreto"
    private val file = File("target/stubs.log")
    fun log(): List<String> = file.readLines()

    fun start() { synchronized(Runtime::class.java) {
        if (System.getProperty("standins.up") != null || answers()) return
        // A file, not a pipe: the JDK closes a child's pipe when start.sh exits, and the stand-ins go on logging.
        val p = ProcessBuilder("bash", "stubs/start.sh").redirectErrorStream(true).redirectOutput(file).start()
        var line: String? = null
        while (line == null) {
            val alive = p.isAlive
            Thread.sleep(100)
            line = log().firstOrNull { it.startsWith("stubs up") }
            check(line != null || alive) { "stubs/start.sh ended early" }
        }
        println(line)
        val pids = Regex("pid (\\d+)").findAll(line).map { it.groupValues[1] }.toList()
        Runtime.getRuntime().addShutdownHook(Thread { ProcessBuilder(listOf("kill") + pids).start().waitFor() })
        System.setProperty("standins.up", "1")
    } }

    private fun answers() = try { Socket("127.0.0.1", 8780).close(); true } catch (_: Exception) { false }
}
