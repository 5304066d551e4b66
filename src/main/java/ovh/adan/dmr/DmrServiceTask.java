package ovh.adan.dmr;

public final class DmrServiceTask implements Runnable {
    private final int kind;
    private final DmrService service;

    public DmrServiceTask(DmrService service, int kind) {
        this.kind = kind;
        this.service = service;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // kind 0 calls DmrServiceTick.runStep, and any other value calls
        // DmrService.runPostedTask, both with the held service.
        switch (this.kind) {
            case 0:
                DmrServiceTick.runStep(this.service);
                return;
            default:
                DmrService.runPostedTask(this.service);
                return;
        }
    }
}
