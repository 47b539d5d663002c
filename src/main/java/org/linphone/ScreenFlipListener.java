/*
 * The callback the detector invokes from its sensor event, once for each turn to face down.
 */
package org.linphone;

/**
 * Told by ScreenFlipDetector when the phone is turned face down.
 */
public interface ScreenFlipListener {
    void onScreenFlipDown();
}
