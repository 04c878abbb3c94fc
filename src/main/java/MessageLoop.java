final class MessageLoop implements Runnable {

    // Waits on the shared lock and dispatches the pending event each time it is signalled.
    public final void run() {
        while (null != GameBase.getInstance()) {
            synchronized (GameBase.getLock()) {
                try {
                    GameBase.getLock().wait();
                    GameBase.handleEvent(GameBase.getPendingEvent());
                    GameBase.setPendingEvent(-1);
                } catch (Exception ignored) {
                }
            }
        }
    }
}
