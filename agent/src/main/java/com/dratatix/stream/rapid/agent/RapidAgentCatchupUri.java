/*
 * Describes a catchup stream by content id, EPG start and EPG duration strings, with an optional
 * time-shift flag and delay. The four-argument constructor turns time-shift on, and the
 * three-argument one leaves it false with a delay of 0. RapidAgentCall.requestTimeShiftData acts
 * only when isTimeShift is true. copySelf builds a new instance with the same EPG, flag and delay
 * values and then hands it to the base-class copy.
 */
package com.dratatix.stream.rapid.agent;

import androidx.annotation.NonNull;

// 回看/时移流地址
public final class RapidAgentCatchupUri extends RapidAgentUri {
    private String epgStart;
    private String epgDuration;
    private boolean isTimeShift;
    private long timeShiftDelay;

    public RapidAgentCatchupUri(@NonNull final String contentId,
                                @NonNull final String epgStart,
                                @NonNull final String epgDuration) {
        super(contentId);
        this.epgStart = epgStart;
        this.epgDuration = epgDuration;
    }

    /**
     * Using this constructor is what marks the URI as time-shifted.
     */
    public RapidAgentCatchupUri(@NonNull final String contentId,
                                @NonNull final String epgStart,
                                @NonNull final String epgDuration,
                                long timeShiftDelay) {
        super(contentId);
        this.epgStart = epgStart;
        this.epgDuration = epgDuration;
        this.isTimeShift = true;
        this.timeShiftDelay = timeShiftDelay;
    }

    @Override
    public RapidAgentUri copySelf() {
        // The constructor is chosen by isTimeShift. A delay set while isTimeShift is false is
        // carried into the copy as well.
        RapidAgentCatchupUri tempUri = isTimeShift ? new RapidAgentCatchupUri(this.streamId, this.epgStart, this.epgDuration, this.timeShiftDelay) : new RapidAgentCatchupUri(this.streamId, this.epgStart, this.epgDuration);
        tempUri.timeShiftDelay = this.timeShiftDelay;
        copySelf(tempUri);
        return tempUri;
    }

    public String getEpgStart() {
        return this.epgStart;
    }

    public void setEpgStart(String epgStart) {
        this.epgStart = epgStart;
    }

    public String getEpgDuration() {
        return this.epgDuration;
    }

    public void setEpgDuration(String epgDuration) {
        this.epgDuration = epgDuration;
    }

    /**
     * The flag and the delay are set independently, so turning the flag off keeps the stored
     * delay.
     */
    public void setTimeShift(boolean isTimeShift) {
        this.isTimeShift = isTimeShift;
    }

    public boolean isTimeShift() {
        return this.isTimeShift;
    }

    public void setTimeShiftDelay(long timeShiftDelay) {
        this.timeShiftDelay = timeShiftDelay;
    }

    public long getTimeShiftDelay(){
        return this.timeShiftDelay;
    }
    @NonNull
    @Override
    public String toString() {
        // Every value is quoted, including the boolean and the long, for example
        // isTimeShift='true'.
        return "RapidAgentCatchupUri{streamId='" + this.streamId + '\'' + ", epgStart='" + this.epgStart + '\'' + ", epgDuration='" + this.epgDuration + '\'' + ", isTimeShift='" + this.isTimeShift + '\'' + ", timeShiftDelay='" + this.timeShiftDelay + '\'' + ", drmType='" + this.drmType + '\'' + ", customInfo='" + this.customInfo + '\'' + '}';
    }
}
