/*
 * Builds the info-and-help menu from the items in an XML resource, followed by four items added in
 * code: about, disclaimer, troubleshooting link and close. The disclaimer and troubleshooting
 * items share the clickAllowed flag. That flag blocks a second launch until a handler callback
 * restores it one second later. The about and close items are not gated.
 */
package org.linphone.videoentry;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import com.came.videoentry.R;

import org.linphone.AboutActivity;

public class VE_ActivityInfoAndHelp extends PreferenceActivity
{
    /**
     * Set in onCreate and not cleared anywhere in this class.
     */
    private static VE_ActivityInfoAndHelp instance;
    PreferenceScreen preferenceScreen;
    /**
     * Created with the activity, so the delayed reset callbacks run on the thread that created it,
     * the UI thread.
     */
    private Handler handler = new Handler();
    /**
     * Debounce flag for the two outside launches; it is false between a click and the delayed
     * reset.
     */
    private boolean clickAllowed = true;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.ve_info_and_help);

        instance = this;
        preferenceScreen = getPreferenceScreen();

        // Set again on each creation, so a new instance always starts clickable.
        clickAllowed = true;

        Preference about = new Preference(this);
        about.setTitle(getString(R.string.menu_about));
        about.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                // Opens AboutActivity with no extras; repeated taps are not debounced.
                Intent intent = new Intent(Intent.ACTION_MAIN).setClass(VE_ActivityInfoAndHelp.this, AboutActivity.class);
                startActivity(intent);

                return true;
            }
        });

        Preference disclaimer = new Preference(this);
        disclaimer.setTitle(getString(R.string.menu_disclaimer));
        disclaimer.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                if(clickAllowed)
                {
                    clickAllowed = false;
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    // The read extra opens the disclaimer in read mode, so it shows a close label
                    // and back can leave once the disclaimer has already been accepted.
                    intent.putExtra("read", true);
                    intent.setClass(VE_ActivityInfoAndHelp.this, VE_ActivityDisclaimer.class);
                    VE_ActivityInfoAndHelp.this.startActivity(intent);

                    // Example: a tap at t=0 launches once, and further taps before t=1000 ms are
                    // ignored but still return true as handled.
                    handler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run() { clickAllowed = true;}
                    }, 1000);
                }

                return true;
            }
        });

        Preference youtubeChannel = new Preference(this);
        youtubeChannel.setTitle(getString(R.string.menu_troubleshooting));
        youtubeChannel.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                if(clickAllowed)
                {
                    clickAllowed = false;
                    String url = getString(R.string.link_troubleshooting);
                    // The link comes from a string resource and opens with ACTION_VIEW;
                    // startActivity throws ActivityNotFoundException when no installed app can
                    // view it.
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(i);

                    handler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run() { clickAllowed = true;}
                    }, 1000);
                }

                return true;
            }
        });

        Preference close = new Preference(this);
        close.setTitle(getString(R.string.close_button_text));
        close.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                VE_ActivityInfoAndHelp.this.finish();

                return true;
            }
        });

        // Added after the XML items and in this order, so they appear at the end of the screen.
        getPreferenceScreen().addPreference(about);
        getPreferenceScreen().addPreference(disclaimer);
        getPreferenceScreen().addPreference(youtubeChannel);
        getPreferenceScreen().addPreference(close);
    }
}
