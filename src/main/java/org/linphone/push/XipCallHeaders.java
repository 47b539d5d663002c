/*
 * Classifies an FCM message by its data map: xip-callstate "0" means remote and "1" means local,
 * while xip-calltype "2" means parallel. A missing key makes each test false.
 */
package org.linphone.push;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class XipCallHeaders {
    public static boolean isRemoteCall(RemoteMessage message) {
        Map<String, String> data = message.getData();

        return "0".equals(data.get("xip-callstate"));
    }

    public static boolean isParallelCall(RemoteMessage message) {
        Map<String, String> data = message.getData();

        return "2".equals(data.get("xip-calltype"));
    }

    public static boolean isLocalCall(RemoteMessage message) {
        Map<String, String> data = message.getData();

        return "1".equals(data.get("xip-callstate"));
    }
}
