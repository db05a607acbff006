// Stand-in for the pjsua2 SIP engine (native, not served): plain and in memory.
package org.pjsip.pjsua2;

public enum pjsip_status_code { PJSIP_SC_OK, PJSIP_SC_UNAUTHORIZED, PJSIP_SC_SERVICE_UNAVAILABLE }
