package app.api;

import java.util.List;

import app.pbx.Queue;
import app.pbx.User;

/**
 * Receives the events socket's updates: the user's calls, one queue, and one user's status.
 */
public interface ChannelEventListener {
    void onCallsUpdated(List<app.pbx.CallInfo> calls);
    void onQueueUpdated(app.pbx.Queue queue);
    void onUserStatusChanged(String userId, String status);
}
