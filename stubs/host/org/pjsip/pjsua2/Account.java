// Stand-in for the pjsua2 SIP engine (native, not served): plain and in memory.
package org.pjsip.pjsua2;

/**
 * An account registers when created, modified or renewed: the registrar answers 200 with the
 * configured expiry when the config names a registrar, a created transport and credentials.
 */
public class Account {
    private static int nextId;
    private final int id = nextId++;
    private AccountConfig config;

    public void create(AccountConfig config) {
        Endpoint endpoint = Endpoint.instance();
        if (endpoint == null || !endpoint.isRunning()) throw new IllegalStateException("library not running");
        this.config = config;
        endpoint.addAccount(this);
        register(true);
    }

    public void modify(AccountConfig config) {
        requireValid();
        this.config = config;
        register(true);
    }

    public void setRegistration(boolean renew) {
        requireValid();
        register(renew);
    }

    public int getId() {
        return id;
    }

    public boolean isValid() {
        return config != null;
    }

    public void delete() {
        config = null;
        Endpoint endpoint = Endpoint.instance();
        if (endpoint != null) endpoint.removeAccount(this);
    }

    AccountConfig getConfig() {
        return config;
    }

    public void onRegState(OnRegStateParam param) {
    }

    public void onIncomingCall(OnIncomingCallParam param) {
    }

    private void requireValid() {
        if (config == null) throw new IllegalStateException("account not created");
    }

    /**
     * Reports the result by calling onRegState synchronously inside create, modify or
     * setRegistration, whereas pjsua2 sends a REGISTER and calls onRegState later, when the
     * registrar answers.
     */
    private void register(boolean renew) {
        OnRegStateParam param = new OnRegStateParam();
        Endpoint endpoint = Endpoint.instance();
        if (!renew) {
            param.setExpiration(0);
        } else if (config.getRegConfig().getRegistrarUri().isEmpty() || endpoint == null
                || !endpoint.hasTransport(config.getSipConfig().getTransportId())) {
            param.setCode(pjsip_status_code.PJSIP_SC_SERVICE_UNAVAILABLE);
        } else if (config.getSipConfig().getAuthCreds().isEmpty()) {
            param.setCode(pjsip_status_code.PJSIP_SC_UNAUTHORIZED);
        } else {
            param.setExpiration(config.getRegConfig().getTimeoutSec());
        }
        onRegState(param);
    }
}
