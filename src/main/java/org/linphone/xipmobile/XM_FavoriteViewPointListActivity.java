/*
 * Configures the shared favorite list for contact types 1 and 2 on the favorites view uri.
 */
package org.linphone.xipmobile;

import org.linphone.AppProvider;
import org.linphone.videoentry.VE_FavoriteListActivity;

/**
 * Favorite list activity showing the viewpoint contacts.
 */
public class XM_FavoriteViewPointListActivity extends VE_FavoriteListActivity {

    public XM_FavoriteViewPointListActivity() {
        // VIEWPOINT_TYPES is already filled here, since the static block runs at class load,
        // before any constructor.
        super(AppProvider.FAVORITES_VIEW_URI, 1, VIEWPOINT_TYPES);
    }

    public static int[] VIEWPOINT_TYPES = new int[2];

    static {
        VIEWPOINT_TYPES[0] = 1;
        VIEWPOINT_TYPES[1] = 2;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
