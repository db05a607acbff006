// Stand-in for the pjsua2 SIP engine (native, not served): plain and in memory.
package org.pjsip.pjsua2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The library: its state moves through create, init, start and destroy; each transport gets an id.
 * incomingCall is the network side, an INVITE reaching an account.
 */
public class Endpoint {
    private static Endpoint instance;
    private pjsua_state state = pjsua_state.PJSUA_STATE_NULL;
    private final List<pjsip_transport_type_e> transports = new ArrayList<>();
    private final Map<Integer, String> incomingUris = new HashMap<>();
    private final List<Account> accounts = new ArrayList<>();
    private final AudDevManager audDevManager = new AudDevManager();
    private int nextCallId;

    public Endpoint() {
        instance = this;
    }

    /**
     * Gives null when no Endpoint exists, where pjsua2's instance() throws an Error.
     */
    public static Endpoint instance() {
        return instance;
    }

    private void require(pjsua_state expected) {
        if (state != expected) throw new IllegalStateException("library is " + state + ", not " + expected);
    }

    public void libCreate() {
        require(pjsua_state.PJSUA_STATE_NULL);
        state = pjsua_state.PJSUA_STATE_CREATED;
    }

    public void libRegisterThread(String name) {
        if (state == pjsua_state.PJSUA_STATE_NULL) throw new IllegalStateException("library not created");
    }

    public void libInit(EpConfig config) {
        require(pjsua_state.PJSUA_STATE_CREATED);
        state = pjsua_state.PJSUA_STATE_INIT;
    }

    public int transportCreate(pjsip_transport_type_e type, TransportConfig config) {
        if (state != pjsua_state.PJSUA_STATE_INIT && state != pjsua_state.PJSUA_STATE_RUNNING) {
            throw new IllegalStateException("library not initialised");
        }
        transports.add(type);
        return transports.size() - 1;
    }

    public void libStart() {
        require(pjsua_state.PJSUA_STATE_INIT);
        if (transports.isEmpty()) throw new IllegalStateException("no transport");
        state = pjsua_state.PJSUA_STATE_RUNNING;
    }

    public pjsua_state libGetState() {
        return state;
    }

    /**
     * Returns a new default Version rather than the version of the built library, which pjsua2
     * reports.
     */
    public Version libVersion() {
        return new Version();
    }

    public AudDevManager audDevManager() {
        return audDevManager;
    }

    public void libDestroy() {
        state = pjsua_state.PJSUA_STATE_CLOSING;
        transports.clear();
        incomingUris.clear();
        accounts.clear();
        state = pjsua_state.PJSUA_STATE_NULL;
    }

    public void delete() {
        if (instance == this) instance = null;
    }

    boolean isRunning() {
        return state == pjsua_state.PJSUA_STATE_RUNNING;
    }

    boolean hasTransport(int id) {
        return id >= 0 && id < transports.size();
    }

    void addAccount(Account account) {
        if (!accounts.contains(account)) accounts.add(account);
    }

    void removeAccount(Account account) {
        accounts.remove(account);
    }

    int newCallId() {
        return nextCallId++;
    }

    String takeIncomingUri(int callId) {
        return incomingUris.remove(callId);
    }

    /** An INVITE from remoteUri reaches the account with that id URI; returns the new call id. */
    public int incomingCall(String accountUri, String remoteUri) {
        require(pjsua_state.PJSUA_STATE_RUNNING);
        Account account = null;
        for (Account candidate : accounts) {
            if (candidate.isValid() && candidate.getConfig().getIdUri().equals(accountUri)) account = candidate;
        }
        if (account == null) throw new IllegalArgumentException("no account " + accountUri);
        int id = newCallId();
        incomingUris.put(id, remoteUri);
        OnIncomingCallParam param = new OnIncomingCallParam();
        param.setCallId(id);
        account.onIncomingCall(param);
        return id;
    }
}
