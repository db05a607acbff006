// Stand-in for the pjsua2 SIP engine (native, not served): plain and in memory.
package org.pjsip.pjsua2;

public class MediaConfig {
    private boolean hasIoqueue;
    private long clockRate;
    private long quality;
    private long ecOptions;
    private long ecTailLen;
    private long threadCnt;

    public void setHasIoqueue(boolean value) { hasIoqueue = value; }
    public void setClockRate(long value) { clockRate = value; }
    public void setQuality(long value) { quality = value; }
    public void setEcOptions(long value) { ecOptions = value; }
    public void setEcTailLen(long value) { ecTailLen = value; }
    public void setThreadCnt(long value) { threadCnt = value; }
}
