/*
 * Runnable that calls BtPtt.reclaimFromPost for kind 0 or BtPtt.reclaimFromYield for any other
 * kind, passing the BtPtt given at construction.
 */
package ovh.adan.dmr;

public final class BtPttTask implements Runnable {
    private final int kind;
    private final BtPtt ptt;

    public BtPttTask(BtPtt ptt, int kind) {
        this.kind = kind;
        this.ptt = ptt;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                BtPtt.reclaimFromPost(this.ptt);
                return;
            default:
                BtPtt.reclaimFromYield(this.ptt);
                return;
        }
    }
}
