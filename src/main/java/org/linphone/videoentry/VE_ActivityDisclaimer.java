/*
 * Shows a localized HTML disclaimer in a WebView and records its acceptance in the default shared
 * preferences. onCreate reads the "read" intent extra into readMode and the disclaimer-request
 * preference (default true) into disclaimerRequest, loads the page for the device language, and
 * publishes the activity through the static instance field. A click on the frame stores false for
 * the request preference and finishes. onResume re-reads that preference so that onKeyDown's
 * back-key check sees its current value.
 */
package org.linphone.videoentry;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.came.videoentry.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import org.linphone.KeyUtils;

public class VE_ActivityDisclaimer extends Activity implements View.OnClickListener
{
    private FrameLayout frame;
    private TextView textView;
    private WebView webView;
    /**
     * Static handle to the running activity, set in onCreate and cleared to null by onClick, the
     * back-key path and onDestroy.
     */
    public static VE_ActivityDisclaimer instance;

    private SharedPreferences preferences;

    /**
     * True while the user has not yet accepted; it is read with a default of true, so acceptance
     * is required until the preference has been written.
     */
    private Boolean disclaimerRequest;
    /**
     * True when the activity was opened only to re-read the disclaimer, as the info-and-help
     * screen does with the "read" extra.
     */
    private Boolean readMode;

    /**
     * Copies the raw resource into memory one byte at a time and decodes it with the platform
     * default charset. On an IOException it logs and returns whatever was read so far, possibly an
     * empty string.
     */
    private String readRawResource(int resourceId)
    {
        InputStream inputStream = getResources().openRawResource(resourceId);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        int i;
        try
        {
            i = inputStream.read();
            while(i != -1)
            {
                byteArrayOutputStream.write(i);
                i = inputStream.read();
            }
            inputStream.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return byteArrayOutputStream.toString();
    }

    @Override
    public void onClick(View v)
    {
        // Accepting writes false under the request key with a synchronous commit, so a later
        // onResume or launch sees the disclaimer as no longer required.
        if (v.getId() == R.id.disclaimer_frame || v.getId() == R.id.disclaimer_text)
        {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(getResources().getString(R.string.pref_disclaimer_request) , false);
            editor.commit();
            instance = null;
            disclaimerRequest = false;
            readMode = false;

            this.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        readMode = false;
        Bundle extras = getIntent().getExtras();
        if(extras != null)
        {
            readMode = extras.getBoolean("read", false);
        }
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        disclaimerRequest = preferences.getBoolean(getResources().getString(R.string.pref_disclaimer_request) , true);

        instance = this;
        setContentView(R.layout.ve_activity_disclaimer);

        // In read mode the bottom text shows the close label instead of its layout text.
        if(readMode)
        {
            TextView textView = (TextView) findViewById(R.id.disclaimer_text);
            textView.setText(getResources().getString(R.string.close_button_text));
        }

        // A wide viewport plus overview mode fits the page to the screen width, and the zoom
        // controls let the user enlarge it.
        webView = (WebView) findViewById(R.id.disclaimer_webview);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAllowContentAccess(true);

        frame = (FrameLayout) findViewById(R.id.disclaimer_frame);
        textView = (TextView) findViewById(R.id.disclaimer_text);
        // Only the frame gets the click listener here, although onClick also accepts the text's
        // id.
        frame.setOnClickListener(this);

        // Chooses by language code only, so regional variants map the same way: fr_CA and fr_FR
        // both load the French page. A language with no page of its own, such as "de", falls back
        // to English.
        switch (Locale.getDefault().getLanguage())
        {
            case "it":
                // A null base URL loads the HTML as inline data, and "utf-8" tells the WebView how
                // to read the string passed in.
                webView.loadDataWithBaseURL(null, readRawResource(R.raw.webdisclaimer_it), "text/html", "utf-8", null);
                break;
            case "fr":
                webView.loadDataWithBaseURL(null, readRawResource(R.raw.webdisclaimer_fr), "text/html", "utf-8", null);
                break;
            case "ru":
                webView.loadDataWithBaseURL(null, readRawResource(R.raw.webdisclaimer_ru), "text/html", "utf-8", null);
                break;
            case "pt":
                webView.loadDataWithBaseURL(null, readRawResource(R.raw.webdisclaimer_pt), "text/html", "utf-8", null);
                break;
            case "pl":
                webView.loadDataWithBaseURL(null, readRawResource(R.raw.webdisclaimer_pl), "text/html", "utf-8", null);
                break;
            default:
                webView.loadDataWithBaseURL(null, readRawResource(R.raw.webdisclaimer_en), "text/html", "utf-8", null);
                break;
        }
    }

    @Override
    protected void onDestroy()
    {
        instance = null;
        disclaimerRequest = false;
        readMode = false;

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Keys that KeyUtils intercepts are consumed and do nothing.
        if (KeyUtils.isInterceptedKey(keyCode))
            return true;

        // Back only leaves when the disclaimer was opened for reading and is no longer required
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            if(readMode && !disclaimerRequest)
            {
                // Clearing the state before calling super.onKeyDown lets the default back handling
                // go ahead. Otherwise back returns false without reaching super, and the
                // disclaimer stays open.
                readMode = false;
                instance = null;
            }
            else
                return false;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() { super.onResume(); preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()); disclaimerRequest = preferences.getBoolean(getResources().getString(R.string.pref_disclaimer_request) , true);}
}
