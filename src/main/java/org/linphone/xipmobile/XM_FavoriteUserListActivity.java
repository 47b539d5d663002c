/*
 * Configures the shared favorite list for six contact types, passing the favorites view uri, the
 * value 2 and a table filled in a static block.
 */
package org.linphone.xipmobile;

import org.linphone.AppProvider;
import org.linphone.videoentry.VE_FavoriteListActivity;

public class XM_FavoriteUserListActivity extends VE_FavoriteListActivity {
    public XM_FavoriteUserListActivity() {
        // The static block runs when the class loads, before any instance is built, so the
        // superclass receives all six types.
        super(AppProvider.FAVORITES_VIEW_URI, 2, CONTACT_TYPES);
    }

    // Contact types shown in this list
    private static int[] CONTACT_TYPES = new int[6];

    static {
        CONTACT_TYPES[0] = 0;
        CONTACT_TYPES[1] = 5;
        CONTACT_TYPES[2] = 3;
        CONTACT_TYPES[3] = 4;
        CONTACT_TYPES[4] = 7;
        CONTACT_TYPES[5] = 6;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
