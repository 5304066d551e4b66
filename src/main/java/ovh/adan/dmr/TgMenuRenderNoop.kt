/*
 * Singleton no-argument renderer whose invoke has no effect.
 */
package ovh.adan.dmr

object TgMenuRenderNoop : () -> Unit {

    override fun invoke() {}
}
