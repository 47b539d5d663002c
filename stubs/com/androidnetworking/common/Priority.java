// Replacement for the Fast Android Networking library's request priority; see README.
package com.androidnetworking.common;

/** Waiting requests are sent highest priority first. */
public enum Priority {
    LOW, MEDIUM, HIGH, IMMEDIATE
}
