package welsazo.nlt.com.welsazo.model;

import java.io.Serializable;

/**
 * Progress of a video arriving from an assistant (bytes so far of fullSize, for a grid slot) or of
 * a clip being converted (currentSize is the position reached in ms, fullSize 1 once finished,
 * else 0; the id is the clip index, -1 for the final video).
 */
public class VideoReceivingProgress implements Serializable {
    /**
     * Public, so currentSize can be updated in place; the other fields are fixed at construction.
     */
    public long currentSize;
    private long fullSize;
    /**
     * Passed in by the sender; it is not worked out from the two sizes here.
     */
    private int progressPrecentage;
    private int assistantId;

    public VideoReceivingProgress(long currentSize, long fullSize, int progressPrecentage, int assistantId) {
        this.currentSize = currentSize;
        this.fullSize = fullSize;
        this.progressPrecentage = progressPrecentage;
        this.assistantId = assistantId;
    }

    public long getFullSize() {
        return fullSize;
    }

    public int getAssistantId() {
        return assistantId;
    }

    public int getProgressPrecentage() {
        return progressPrecentage;
    }
}
