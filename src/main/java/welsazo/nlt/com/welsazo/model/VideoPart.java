/*
 * Describes one recorded segment by source id, start timestamp and duration. Start and end sample
 * positions are set afterwards through setters. The class is Serializable, so instances can be
 * written with Java object serialization.
 */
package welsazo.nlt.com.welsazo.model;

import java.io.Serializable;

public class VideoPart implements Serializable {
    private int sourceID;
    private long startSample;
    private long endSample;
    private long startTS;
    private long duration;

    /**
     * Two parts are equal when their start and end samples match; sourceID, startTS and duration
     * are ignored. For example, new VideoPart(1, 100, 50) and new VideoPart(2, 900, 10) are equal
     * while both samples are still 0.
     */
    public boolean equals(Object o) {
        boolean result = false;
        if (o == this) {
            result = true;
        }
        if (o instanceof VideoPart) {
            VideoPart item = (VideoPart) o;
            if ((startSample == item.getStartSample()) && (endSample == item.getEndSample())) {
                result = true;
            } else {
                result = false;
            }
        }
        return result;
    }

    /**
     * The sample fields are not set here, so they start at 0 until setStartSample and setEndSample
     * are called.
     */
    public VideoPart(int sourceID, long startRecTime, long duration) {
        this.sourceID = sourceID;
        this.startTS = startRecTime;
        this.duration = duration;
    }

    public long getStartTS() {
        return startTS;
    }

    public void setStartTS(long startTS) {
        this.startTS = startTS;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public int getSourceID() {
        return sourceID;
    }

    public void setSourceID(int sourceID) {
        this.sourceID = sourceID;
    }

    public long getStartSample() {
        return startSample;
    }

    public void setStartSample(long startSample) {
        this.startSample = startSample;
    }

    public long getEndSample() {
        return endSample;
    }

    public void setEndSample(long endSample) {
        this.endSample = endSample;
    }
}
