// Stand-in for the pjsua2 SIP engine (native, not served): plain and in memory.
package org.pjsip.pjsua2;

public class CallInfo {
    private final int id;
    private final pjsip_inv_state state;
    private final String remoteUri;

    CallInfo(int id, pjsip_inv_state state, String remoteUri) {
        this.id = id;
        this.state = state;
        this.remoteUri = remoteUri;
    }

    public int getId() { return id; }
    public pjsip_inv_state getState() { return state; }
    public String getRemoteUri() { return remoteUri; }
}
