/*
 * Defines the wizard's steps and, for each step, its title, icon and description resources, its
 * fragment tag name and class, and the step after it. PlxConfigActivity uses getFragmentClass,
 * getFragmentName and next to build and advance the screens. PlxFragment turns the name stored in
 * its arguments back into a step with fromFragmentName. next walks the constants in declaration
 * order from RETURN_WELCOME to RETURN_ACCOUNTS, and RETURN_PLX_ERROR has no successor.
 */
package org.linphone.plx;

import androidx.annotation.NonNull;

import com.came.videoentry.R;

public enum PlxWizardStep {

    // Supported wizard steps
    RETURN_WELCOME,
    RETURN_PLX_CONNECT_1,
    RETURN_PLX_CONNECT_2,
    RETURN_PLX_WIFI_START,
    RETURN_PLX_WIFI_CODE,
    RETURN_PLX_WIFI_SSID,
    RETURN_PLX_WIFI_PWD,
    RETURN_PLX_WIFI_DONE,
    RETURN_DEV_WIFI_DONE,
    RETURN_ACCOUNTS,
    RETURN_PLX_ERROR;

    /**
     * Returns -1, which is not a valid resource id, for the code, SSID, password and accounts
     * steps. Every step shown by PlxDiscoveryFragment, which passes this value to setText, has a
     * real text.
     */
    public int getDescriptionRes() {
        switch (this) {
            case RETURN_WELCOME:
                return R.string.desc_welcome;
            case RETURN_PLX_CONNECT_1:
                return R.string.desc_wifi_1;
            case RETURN_PLX_CONNECT_2:
                return R.string.desc_wifi_2;
            case RETURN_PLX_WIFI_START:
                return R.string.plx_wifi_connection_content_text;
            case RETURN_PLX_WIFI_DONE:
                return R.string.desc_plx_wifi_done;
            case RETURN_DEV_WIFI_DONE:
                return R.string.desc_checkmark;
            case RETURN_PLX_ERROR:
                return R.string.connection_error;
            default:
                return -1;
        }
    }

    /**
     * Every step has a title; only the welcome step's differs.
     */
    public int getTitleRes() {
        switch (this) {
            case RETURN_WELCOME:
                return R.string.title_welcome;
            default:
                return R.string.plx_wifi_wizard_title;
        }
    }

    /**
     * Only the four steps handled by PlxDiscoveryFragment have icons, which matches its
     * setImageResource call; the others return -1.
     */
    public int getIconRes() {
        switch (this) {
            case RETURN_WELCOME:
                return R.drawable.plx_wizard_welcome;
            case RETURN_PLX_CONNECT_1:
                return R.drawable.plx_wizard_menu_button;
            case RETURN_PLX_CONNECT_2:
                return R.drawable.plx_wizard_wifi_set_start;
            case RETURN_DEV_WIFI_DONE:
                return R.drawable.plx_wizard_checkmark;
            default:
                return -1;
        }
    }

    /**
     * The name serves both as the fragment transaction tag and as the "FragmentInfo" argument, so
     * it must stay in step with fromFragmentName. Every constant has a case.
     */
    public String getFragmentName() {
        switch (this) {
            case RETURN_WELCOME:
                return "PlxWelcomeFragment";
            case RETURN_PLX_CONNECT_1:
                return "PlxConnect1Fragment";
            case RETURN_PLX_CONNECT_2:
                return "PlxConnect2Fragment";
            case RETURN_PLX_WIFI_START:
                return "PlxWifiSelectFragment";
            case RETURN_PLX_WIFI_CODE:
                return "PlxWifiCodeFragment";
            case RETURN_PLX_WIFI_SSID:
                return "PlxWifiSSIDFragment";
            case RETURN_PLX_WIFI_PWD:
                return "PlxWifiPwdFragment";
            case RETURN_PLX_WIFI_DONE:
                return "PlxWifiCompletedFragment";
            case RETURN_DEV_WIFI_DONE:
                return "PlxDeviceCompletedFragment";
            case RETURN_ACCOUNTS:
                return  "PlxAccountsFragment";
            case RETURN_PLX_ERROR:
                return "PlxConnectionErrorFragment";
            default:
                return null;
        }
    }

    /**
     * Several steps share one fragment class and tell themselves apart by the name argument.
     * RETURN_ACCOUNTS has no class, and PlxConfigActivity takes that as the end of the wizard.
     */
    public Class getFragmentClass() {
        switch (this) {
            case RETURN_WELCOME:
            case RETURN_PLX_CONNECT_1:
            case RETURN_PLX_CONNECT_2:
            case RETURN_DEV_WIFI_DONE:
                return PlxDiscoveryFragment.class;
            case RETURN_PLX_WIFI_START:
            case RETURN_PLX_WIFI_DONE:
                return WifiSettingsFragment.class;
            case RETURN_PLX_WIFI_CODE:
                return PinCheckFragment.class;
            case RETURN_PLX_WIFI_SSID:
                return WifiSsidFragment.class;
            case RETURN_PLX_WIFI_PWD:
                return PlxDevPasswordFragment.class;
            case RETURN_PLX_ERROR:
                return PlxConnectionErrorFragment.class;
            default:
                return null;
        }
    }

    /**
     * Example: RETURN_PLX_WIFI_START goes to the code step, then the SSID step, then the password
     * step. RETURN_ACCOUNTS and RETURN_PLX_ERROR both give null.
     */
    public PlxWizardStep next() {
        switch (this) {
            case RETURN_WELCOME:
                return PlxWizardStep.RETURN_PLX_CONNECT_1;
            case RETURN_PLX_CONNECT_1:
                return PlxWizardStep.RETURN_PLX_CONNECT_2;
            case RETURN_PLX_CONNECT_2:
                return PlxWizardStep.RETURN_PLX_WIFI_START;
            case RETURN_PLX_WIFI_SSID:
                return PlxWizardStep.RETURN_PLX_WIFI_PWD;
            case RETURN_PLX_WIFI_CODE:
                return PlxWizardStep.RETURN_PLX_WIFI_SSID;
            case RETURN_PLX_WIFI_DONE:
                return PlxWizardStep.RETURN_DEV_WIFI_DONE;
            case RETURN_PLX_WIFI_PWD:
                return PlxWizardStep.RETURN_PLX_WIFI_DONE;
            case RETURN_PLX_WIFI_START:
                return PlxWizardStep.RETURN_PLX_WIFI_CODE;
            case RETURN_DEV_WIFI_DONE:
                return  PlxWizardStep.RETURN_ACCOUNTS;
            case RETURN_ACCOUNTS:
            default:
                return null;
        }
    }

    /**
     * Inverse of getFragmentName: each name returned there maps back to its constant. An unknown
     * name gives null, and a null name makes the string switch throw NullPointerException.
     */
    public static PlxWizardStep fromFragmentName(@NonNull String stepName) {
        switch (stepName) {
            case "PlxWelcomeFragment":
                return RETURN_WELCOME;
            case "PlxConnect1Fragment":
                return RETURN_PLX_CONNECT_1;
            case "PlxConnect2Fragment":
                return RETURN_PLX_CONNECT_2;
            case "PlxWifiSelectFragment":
                return RETURN_PLX_WIFI_START;
            case "PlxWifiCodeFragment":
                return RETURN_PLX_WIFI_CODE;
            case "PlxWifiSSIDFragment":
                return RETURN_PLX_WIFI_SSID;
            case "PlxWifiPwdFragment":
                return RETURN_PLX_WIFI_PWD;
            case "PlxWifiCompletedFragment":
                return RETURN_PLX_WIFI_DONE;
            case "PlxDeviceCompletedFragment":
                return RETURN_DEV_WIFI_DONE;
            case "PlxAccountsFragment":
                return  RETURN_ACCOUNTS;
            case "PlxConnectionErrorFragment":
                return RETURN_PLX_ERROR;
            default:
                return null;
        }
    }
}
