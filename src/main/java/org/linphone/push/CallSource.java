/*
 * Maps a call-source code to an enum constant: only the strings "0", "1" and "2" give REMOTE,
 * LOCAL and PARALLEL; anything else, null included, gives UNDEFINED.
 */
package org.linphone.push;

public enum CallSource {

    REMOTE, LOCAL, PARALLEL, UNDEFINED;

    public static CallSource fromValue(Object value) {
        if (value instanceof String) {
            String code = (String) value;
            switch (code) {
                case "0":
                    return REMOTE;
                case "1":
                    return LOCAL;
                case "2":
                    return PARALLEL;
            }
        }

        return UNDEFINED;
    }

}
