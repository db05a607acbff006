// Stand-in for the pjsua2 SIP engine (native, not served): plain and in memory.
package org.pjsip.pjsua2;

public enum pjsip_status_code {
    PJSIP_SC_OK(200), PJSIP_SC_UNAUTHORIZED(401), PJSIP_SC_REQUEST_TERMINATED(487), PJSIP_SC_SERVICE_UNAVAILABLE(503);

    private final int value;

    pjsip_status_code(int value) {
        this.value = value;
    }

    public int swigValue() {
        return value;
    }
}
