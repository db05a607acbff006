// Stand-in for the pjsua2 SIP engine (native, not served): plain and in memory.
package org.pjsip.pjsua2;

public class LogConfig {
    private long level = 5;
    private long consoleLevel = 4;

    public void setLevel(long value) { level = value; }
    public void setConsoleLevel(long value) { consoleLevel = value; }
}
