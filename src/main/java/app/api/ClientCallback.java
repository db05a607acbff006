package app.api;

import java.util.List;

import app.pbx.CallInfo;
import app.pbx.Contact;
import app.pbx.Queue;
import app.pbx.User;

/**
 * Each method receives one kind of update; element types are as declared and differ from the
 * method names.
 */
public interface ClientCallback {
    public void onAgents(List<CallInfo> agents);
    public void onChannels(List<Contact> channels);
    public void onError(String error);
    public void onEvents(List<Queue> events);
    public void onMessage(String message);
    public void onProfiles(List<User> profiles);
    public void onStatus(String status);
    public void onNotice(String notice);
}
