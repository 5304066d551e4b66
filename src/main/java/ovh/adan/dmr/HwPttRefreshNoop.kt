/*
 * Singleton no-argument callback whose invoke does nothing when called.
 */
package ovh.adan.dmr

object HwPttRefreshNoop : () -> Unit {

    override fun invoke() {}
}
