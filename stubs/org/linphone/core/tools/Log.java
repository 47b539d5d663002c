// Stand-in for the SIP engine's logger: writes to android.util.Log under the tag "SipEngine"; see README.
package org.linphone.core.tools;

public final class Log {
    private static final String TAG = "SipEngine";

    private Log() {
    }

    /** The arguments written one after the other; a Throwable among them also gives its stack trace. */
    private static void write(int priority, Object... objects) {
        StringBuilder text = new StringBuilder();
        Throwable thrown = null;
        for (Object o : objects) {
            if (o instanceof Throwable) {
                thrown = (Throwable) o;
            }
            text.append(o);
        }
        if (thrown != null) {
            text.append('\n').append(android.util.Log.getStackTraceString(thrown));
        }
        android.util.Log.println(priority, TAG, text.toString());
    }

    public static void d(Object... objects) {
        write(android.util.Log.DEBUG, objects);
    }

    public static void i(Object... objects) {
        write(android.util.Log.INFO, objects);
    }

    public static void e(Object... objects) {
        write(android.util.Log.ERROR, objects);
    }
}
