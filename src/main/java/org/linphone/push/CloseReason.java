/*
 * Maps the xip-closereason value of a push to an enum. Matching is on exact strings, so "01" or an
 * Integer 1 both give UNKNOWN.
 */
package org.linphone.push;

public enum CloseReason {

    TIMEOUT, ANSWERED, UNKNOWN;

    /**
     * Codes of xip-closereason: 0 timeout (nobody answered), 1 answered. Null, non-String or
     * unknown values give UNKNOWN.
     */
    public static CloseReason fromValue(Object value) {
        if (value instanceof String) {
            switch ((String) value) {
                case "0":
                    return TIMEOUT;
                case "1":
                    return ANSWERED;
            }
        }

        return UNKNOWN;
    }
}
