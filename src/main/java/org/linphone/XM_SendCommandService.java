package org.linphone;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import org.linphone.core.Address;
import org.linphone.core.ChatMessage;
import org.linphone.core.ChatRoom;
import org.linphone.core.Core;
import org.linphone.core.Factory;

public class XM_SendCommandService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Handles one command per start: sends it to "to" as a text/xml chat message, then stops
     * itself. A missing command, recipient or core, or a recipient that is no address and has no
     * chat room, sends nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String command = intent.getStringExtra("command");
        String to = intent.getStringExtra("to");

        if (command != null) {
            Core core = LinphoneManager.getCore();

            if (core != null && to != null) {
                Address addrTo = Factory.instance().createAddress(to);
                // An address that cannot be parsed falls back to looking up an existing chat room
                // by the raw URI.
                ChatRoom chatRoom = (addrTo != null ? core.createChatRoom(addrTo) : core.getChatRoomFromUri(to));
                if (chatRoom != null) {
                    ChatMessage msg = chatRoom.createEmptyMessage();
                    msg.addTextContent(command);
                    msg.setContentType("text/xml");
                    chatRoom.sendChatMessage(msg);
                }
            }
        }

        stopSelf();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
    }
}
