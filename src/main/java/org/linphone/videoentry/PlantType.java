/*
 * Plant kinds matched against text after removing hyphens and ignoring case, so "xtsx2-wifi"
 * matches XTSX2WIFI, while null or unknown text matches nothing.
 */
package org.linphone.videoentry;

import java.util.Locale;

public enum PlantType {

    PLXX2WIFI,
    XTSX2WIFI,
    NONE;

    public boolean matches(String other) {
        if (other == null)
            return false;
        PlantType otherType;
        try {
            String v = other.replace("-", "").toUpperCase(Locale.ROOT);
            otherType = PlantType.valueOf(v);
        } catch (IllegalArgumentException ignored) {
            return false;
        }
        return this.equals(otherType);
    }
}
