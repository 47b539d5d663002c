/*
 * Checks how pushes are read from their data fields. RemoteMessageAcceptance must reject a push
 * whose call state is missing or is neither of the two known codes. CallSource and XipCallHeaders
 * must map the call type and state codes. push builds each message with only the fields it is
 * given, so a null argument leaves that field out.
 */
package org.linphone.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.cache.RemoteMessageCacheImpl;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RemoteMessageAcceptanceTest {
    /**
     * Every case uses a fresh RemoteMessageCacheImpl, and all pushes share notification id 7, so
     * they differ only in their call fields.
     */
    private final RemoteMessageAcceptance acceptance = new RemoteMessageAcceptance(new RemoteMessageCacheImpl());

    /** callstate "0" = incoming call, "1" = call ended; calltype "0" remote, "1" local, "2" parallel. */
    private static RemoteMessage push(String id, String callState, String callType) {
        RemoteMessage.Builder builder = new RemoteMessage.Builder("to").addData("fcm-notification-id", id);
        if (callState != null) builder.addData("xip-callstate", callState);
        if (callType != null) builder.addData("xip-calltype", callType);
        return builder.build();
    }

    @Test
    public void pushWithoutAKnownCallStateIsRejected() {
        assertFalse(acceptance.shouldAccept(false, push("7", null, "0")));
        // State "2" is neither incoming nor ended, so it is treated like a missing state.
        assertFalse(acceptance.shouldAccept(false, push("7", "2", "0")));
    }

    @Test
    public void callSourceAndHeadersReadTheXipCodes() {
        assertEquals(CallSource.REMOTE, CallSource.fromValue("0"));
        assertEquals(CallSource.LOCAL, CallSource.fromValue("1"));
        assertEquals(CallSource.PARALLEL, CallSource.fromValue("2"));
        // Any code outside 0–2 maps to UNDEFINED, and so does null. An int 2 also maps to
        // UNDEFINED, while the string "2" maps to PARALLEL.
        assertEquals(CallSource.UNDEFINED, CallSource.fromValue("3"));
        assertEquals(CallSource.UNDEFINED, CallSource.fromValue(null));
        assertEquals(CallSource.UNDEFINED, CallSource.fromValue(2));

        // One message can pass two checks at once: an incoming parallel push counts as both remote
        // and parallel.
        RemoteMessage incomingParallel = push("7", "0", "2");
        assertTrue(XipCallHeaders.isRemoteCall(incomingParallel));
        assertFalse(XipCallHeaders.isLocalCall(incomingParallel));
        assertTrue(XipCallHeaders.isParallelCall(incomingParallel));

        RemoteMessage endedLocal = push("7", "1", "1");
        assertTrue(XipCallHeaders.isLocalCall(endedLocal));
        assertFalse(XipCallHeaders.isRemoteCall(endedLocal));
        assertFalse(XipCallHeaders.isParallelCall(endedLocal));

        // When neither call field is present, every check is false.
        RemoteMessage bare = push("7", null, null);
        assertFalse(XipCallHeaders.isRemoteCall(bare) || XipCallHeaders.isLocalCall(bare) || XipCallHeaders.isParallelCall(bare));
    }
}
