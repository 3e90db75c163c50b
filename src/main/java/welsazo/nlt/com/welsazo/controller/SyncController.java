package welsazo.nlt.com.welsazo.controller;

/**
 * Clock sync between the director and each assistant, and the synced start of a recording.
 */
public class SyncController {
    private static SyncController instance;
    private final SyncDevice syncDevice = new SyncDevice();

    public static SyncController get() {
        if (instance == null) {
            instance = new SyncController();
        }
        return instance;
    }

    private SyncController() {
    }

    public void sendStartCommand(long directorPressNanos) {
    }

    public void cleanTrimMarks() {
    }

    public long getTimeDiff() {
        return syncDevice.getTimeDiff();
    }

    public SyncDevice getSyncDevice() {
        return syncDevice;
    }

    /**
     * The director as seen by an assistant: its clock minus the director's.
     */
    public static class SyncDevice {
        private long timeDiff;

        public long getTimeDiff() {
            return timeDiff;
        }
    }
}
