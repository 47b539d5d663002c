// Replacement for the Fast Android Networking library's request priority; see README.
package com.androidnetworking.common;

public enum Priority {
    /**
     * Only MEDIUM exists in this stub; the library's Priority also has LOW, HIGH and IMMEDIATE.
     */
    MEDIUM
}
