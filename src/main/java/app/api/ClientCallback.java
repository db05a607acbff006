package app.api;

import java.util.List;

import app.pbx.CallInfo;
import app.pbx.Contact;
import app.pbx.Queue;
import app.pbx.User;

/**
 * What the call screen gets: the PBX's lists from the managers, and the digit, transfer and wait
 * choices from the dial pads and lists.
 */
public interface ClientCallback {
    public void onCalls(List<CallInfo> calls);
    public void onContacts(List<Contact> contacts);
    public void onTransfer(String number);
    public void onQueues(List<Queue> queues);
    public void onWaitOnUser(String userId);
    public void onUsers(List<User> users);
    public void onDigit(String digit);
    public void onAttendedTransfer(String number);
}
