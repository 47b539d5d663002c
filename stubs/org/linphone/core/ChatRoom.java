// Stand-in for the SIP engine's ChatRoom: keeps the messages sent in it, no network; see README.
package org.linphone.core;

import java.util.ArrayList;
import java.util.List;

public class ChatRoom {
    private final Core core;
    private final Address peerAddress;
    private final List<ChatMessage> history = new ArrayList<>();

    ChatRoom(Core core, Address peerAddress) {
        this.core = core;
        this.peerAddress = peerAddress;
    }

    public Address getPeerAddress() {
        return peerAddress;
    }

    public ChatMessage createEmptyMessage() {
        return new ChatMessage();
    }

    /** Keeps the message in the history and tells the listeners (onMessageSent) at the next iterate(). */
    public void sendChatMessage(ChatMessage message) {
        synchronized (core) {
            history.add(message);
        }
        core.queue(l -> l.onMessageSent(core, this, message));
    }

    /** The last nb messages, oldest first; all of them when nb is 0. */
    public ChatMessage[] getHistory(int nb) {
        synchronized (core) {
            int from = nb <= 0 ? 0 : Math.max(0, history.size() - nb);
            return history.subList(from, history.size()).toArray(new ChatMessage[0]);
        }
    }

    public ChatMessage getLastMessageInHistory() {
        synchronized (core) {
            return history.isEmpty() ? null : history.get(history.size() - 1);
        }
    }
}
