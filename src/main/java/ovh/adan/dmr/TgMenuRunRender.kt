package ovh.adan.dmr

import kotlin.jvm.internal.Ref

class TgMenuRunRender(
    private val render: Ref.ObjectRef<*>,
) : () -> Unit {

    /**
     * Reads render.element at call time, so reassignment takes effect; it must hold a () -> Unit.
     */
    override fun invoke() {
        (render.element as () -> Unit).invoke()
    }
}
