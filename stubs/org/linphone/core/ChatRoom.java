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

    /** Keeps the message in the history. */
    public void sendChatMessage(ChatMessage message) {
        synchronized (core) {
            history.add(message);
        }
    }

    public ChatMessage getLastMessageInHistory() {
        synchronized (core) {
            return history.isEmpty() ? null : history.get(history.size() - 1);
        }
    }
}
