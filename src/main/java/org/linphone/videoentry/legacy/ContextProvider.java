/*
 * Supplies an Android Context to code that has none of its own.
 */
package org.linphone.videoentry.legacy;

import android.content.Context;

public interface ContextProvider {
    Context getContext();
}
