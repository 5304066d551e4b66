package ovh.adan.dmr;

final class DmrServiceTick {
    private DmrServiceTick() {}

    // Tick of 1 s while the service runs: notification text and the RX meter after a call.
    static void runStep(DmrService service) {
        if (!service.getRunning()) return;
        service.updateNotification();
        if (!AppState.INSTANCE.rxBusy()) AppState.INSTANCE.setRxLevel(0f);
        service.getMain().postDelayed(new DmrServiceTask(service, 0), 1000);
    }
}
