package ovh.adan.dmr

/**
 * Does nothing; fits any slot expecting a no-argument callback.
 */
object HwPttRefreshLambda : () -> Unit {

    override fun invoke() {}
}
