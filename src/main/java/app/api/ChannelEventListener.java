package app.api;

import java.util.List;

import app.pbx.Queue;
import app.pbx.User;

/**
 * Receives agent updates, channel events and single key/value property changes.
 */
public interface ChannelEventListener {
    void onAgentsUpdated(List<app.pbx.CallInfo> list);
    void onChannelEvent(app.pbx.Queue queue);
    void onPropertyChanged(String key, String value);
}
