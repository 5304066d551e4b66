package ovh.adan.dmr

import kotlin.jvm.internal.Ref

class TgMenuRunRender(
    private val render: Ref.ObjectRef<() -> Unit>,
) : () -> Unit {

    /**
     * Reads render.element at call time, so reassignment takes effect.
     */
    override fun invoke() {
        render.element()
    }
}
