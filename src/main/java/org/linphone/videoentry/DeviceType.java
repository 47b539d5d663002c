/*
 * Device kinds matched against text without regard to case, where "kit-local" counts as KIT and
 * null or unknown text matches nothing.
 */
package org.linphone.videoentry;

import java.util.Locale;

public enum DeviceType {

    KIT,
    BUS,
    NONE;

    public boolean matches(String other) {
        if (other == null)
            return false;
        DeviceType otherType;
        try {
            // Only the exact lowercase "kit-local" is mapped to KIT.
            String v = (other.equals("kit-local")) ? "KIT" : other;
            otherType = DeviceType.valueOf(v.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return false;
        }
        return this.equals(otherType);
    }
}
