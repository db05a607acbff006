// Stand-in for the pjsua2 SIP engine (native, not served): plain and in memory.
package org.pjsip.pjsua2;

public class AccountConfig {
    private String idUri = "";
    private final AccountRegConfig regConfig = new AccountRegConfig();
    private final AccountSipConfig sipConfig = new AccountSipConfig();

    public void setIdUri(String value) { idUri = value; }
    public String getIdUri() { return idUri; }
    public AccountRegConfig getRegConfig() { return regConfig; }
    public AccountSipConfig getSipConfig() { return sipConfig; }
}
