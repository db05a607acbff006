// Stand-in for the pjsua2 SIP engine (native, not served): plain and in memory.
package org.pjsip.pjsua2;

public class EpConfig {
    private final UaConfig uaConfig = new UaConfig();
    private final MediaConfig medConfig = new MediaConfig();
    private final LogConfig logConfig = new LogConfig();

    public UaConfig getUaConfig() { return uaConfig; }
    public MediaConfig getMedConfig() { return medConfig; }
    public LogConfig getLogConfig() { return logConfig; }
}
