package welsazo.nlt.com.welsazo.controller;

import welsazo.nlt.com.welsazo.controller.MessageUtils.ChatManagerChief;
import welsazo.nlt.com.welsazo.model.WiFiP2pService;
import welsazo.nlt.com.welsazo.model.enums.Action;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Clock sync between the director and each assistant, and the synced start of a recording. The
 * director sends its time, the assistant sends it back with its own; the round trip that took the
 * shortest time gives the offset (assistant minus director), which is then sent to the assistant.
 */
public class SyncController {
    /**
     * Number of round trips per assistant; the shortest of them sets the offset.
     */
    public static final int ROUNDS = 10;
    /** Recording starts this long after the director's press, in ns. */
    public static final long START_DELAY = 3000000000L;
    private static SyncController instance;

    private final SyncDevice syncDevice = new SyncDevice();
    /**
     * Keyed by the chief object itself rather than by equals(). Every access holds the map's own
     * lock, because answers, starts and link ends can come on different threads.
     */
    private final Map<ChatManagerChief, Round> rounds = new IdentityHashMap<>();

    public static SyncController get() {
        if (instance == null) {
            instance = new SyncController();
        }
        return instance;
    }

    private SyncController() {
    }

    /** Director: begins the round trips with a newly connected assistant. */
    public void startSync(ChatManagerChief chief) {
        synchronized (rounds) {
            // Replaces any earlier round for the same chief, so a restarted sync counts from zero
            // and forgets the old shortest trip.
            rounds.put(chief, new Round());
        }
        // Sent outside the lock so a slow write doesn't block other assistants' answers.
        sendRound(chief);
    }

    private void sendRound(ChatManagerChief chief) {
        chief.write(MessageController.get().prepareMessage(MessageController.MESSAGE_SYNC_SEND_BACK,
                String.valueOf(System.nanoTime())));
    }

    /** Director: an assistant's answer to a round trip, received at receivedNanos. */
    public void onSendBack(ChatManagerChief chief, long sentNanos, long assistantNanos, long receivedNanos) {
        Round round;
        synchronized (rounds) {
            round = rounds.get(chief);
        }
        // Answers from a chief that was forgotten or never started are dropped.
        if (round == null) {
            return;
        }
        long roundTrip = receivedNanos - sentNanos;
        if (roundTrip < round.shortestRoundTrip) {
            round.shortestRoundTrip = roundTrip;
            // This assumes the assistant read its clock halfway through the trip. For example,
            // sent 1000, received 1200 and assistant 5100 give 5100 - 1000 - 100 = 4000.
            round.offset = assistantNanos - sentNanos - roundTrip / 2;
        }
        // The count includes this answer, so exactly ROUNDS answers are taken before the result
        // goes out.
        if (++round.count < ROUNDS) {
            sendRound(chief);
            return;
        }
        chief.setTimeDiff(round.offset);
        // The offset is written before FINISHED, so the assistant has its diff when it learns sync
        // is done.
        chief.write(MessageController.get().prepareMessage(MessageController.MESSAGE_SYNC_TIME_DIFF, round.offset));
        chief.write(MessageController.get().prepareMessage(MessageController.MESSAGE_SYNC_FINISHED, ""));
        round.synced = true;
        WiFiP2pDirector.get().setDeviceStatus(chief.getService(), WiFiP2pService.SYNCRONIZED);
        // The start button, disabled while the assistant joined, may be used again.
        BroadcastManager.get().sendBroadcast(Action.COMM_ENABLE_REC.name());
    }

    /** Director: the assistant's link has ended. */
    public void forget(ChatManagerChief chief) {
        synchronized (rounds) {
            rounds.remove(chief);
        }
    }

    /**
     * Director: tells every synced assistant to start 3 s after the press, in the assistant's own
     * clock.
     */
    public void sendStartCommand(long directorPressNanos) {
        synchronized (rounds) {
            for (Map.Entry<ChatManagerChief, Round> entry : rounds.entrySet()) {
                if (entry.getValue().synced) {
                    // The start is in the assistant's clock. With a press at 10 000 000 000 and an
                    // offset of 4000, the start is 13 000 004 000.
                    long start = directorPressNanos + START_DELAY + entry.getKey().getTimeDiff();
                    entry.getKey().write(MessageController.get().prepareMessage(MessageController.MESSAGE_START, start));
                }
            }
        }
    }

    /** Nothing is kept from one recording's start to the next, so there is nothing to clear. */
    public void cleanTrimMarks() {
    }

    /** Assistant: its clock minus the director's. */
    public long getTimeDiff() {
        return syncDevice.getTimeDiff();
    }

    public SyncDevice getSyncDevice() {
        return syncDevice;
    }

    /**
     * One assistant's sync state. It stays in the map after sync so start commands can reach it.
     */
    private static class Round {
        int count;
        long shortestRoundTrip = Long.MAX_VALUE;
        long offset;
        boolean synced;
    }

    /**
     * The director as seen by an assistant: the assistant's clock minus the director's.
     */
    public static class SyncDevice {
        /**
         * Volatile so a value set on one thread is seen by getTimeDiff() callers on another.
         */
        private volatile long timeDiff;

        public long getTimeDiff() {
            return timeDiff;
        }

        public void setTimeDiff(long timeDiff) {
            this.timeDiff = timeDiff;
        }
    }
}
