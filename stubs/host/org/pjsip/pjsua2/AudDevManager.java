// Stand-in for the pjsua2 SIP engine (native, not served): plain and in memory.
package org.pjsip.pjsua2;

public class AudDevManager {
}
