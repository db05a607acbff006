// Stand-in for the pjsua2 SIP engine (native, not served): plain and in memory.
package org.pjsip.pjsua2;

public class TransportConfig {
    private long port;
    private pj_qos_type qosType = pj_qos_type.PJ_QOS_TYPE_BEST_EFFORT;

    public void setPort(long value) { port = value; }
    public void setQosType(pj_qos_type value) { qosType = value; }
}
