/*
 * Holds one account while the setup wizard fills it in. The constructor fixes id, label and
 * address, and setters fill in the rest as the wizard learns it. setPlantType and setDeviceType
 * each parse the server's text into an enum and also keep the raw text, so getPlantType and
 * getPlantTypeText answer from the same call. toString returns the label, so list views that
 * render items through toString show it.
 */
package org.linphone.videoentry;

/**
 * The account the auto-configuration wizard sets up: the one picked from the server's list (id,
 * label, SIP user name as address), the password given for it and the plant's properties from the
 * device info. The constructor sets the string fields to "" and the flags to false; plantType and
 * deviceType stay null until their setters run.
 */
public class WizardAccount {

    private String address;
    private String label;
    private String description;
    /**
     * Null until setPlantType runs; after it, one of PLXX2WIFI, XTSX2WIFI or NONE.
     */
    private PlantType plantType;
    /**
     * Null until setDeviceType runs; after it, one of KIT, BUS or NONE.
     */
    private DeviceType deviceType;
    private String plantTypeText;
    private String deviceTypeText;
    private String bptlAddr;
    private String sipUri;
    /**
     * Boxed, so the constructor stores a null id as given.
     */
    private Integer id;
    private String callCode;
    /**
     * Boxed like selected, so setActive(null) is stored and getActive then returns null.
     */
    private Boolean active;
    private Boolean selected;
    private String password;
    private String newPassword;
    private String remoteProxy;
    private String keycode;
    private Boolean connectServiceEnabled;
    /**
     * A primitive, unlike connectServiceEnabled, so it can never hold null.
     */
    private boolean remoteEnabled;

    public WizardAccount(Integer id, String label, String address) {
        this.id = id;
        this.label = label;
        this.address = address;
        this.description = "";
        this.callCode = "";
        this.sipUri = "";
        this.bptlAddr =  "";
        this.plantTypeText = "";
        this.deviceTypeText = "";
        this.active = false;
        this.selected = false;
        this.password = "";
        this.newPassword = "";
        this.remoteProxy = "";
        this.keycode = "";
        this.connectServiceEnabled = false;
        this.remoteEnabled = false;
    }

    /**
     * Gives the label, the text a list row shows when it renders this object by toString.
     */
    @Override
    public String toString() {
        return label;
    }

    public Integer getId() { return id; }

    public String getCallCode() { return callCode; }

    public Boolean getActive() { return active; }

    public String getSipUri() { return sipUri; }

    public String getAddress() {
        return address;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Null until setDeviceType has run; never null after it.
     */
    public DeviceType getDeviceType() {
        return deviceType;
    }

    /**
     * Returns NONE for null or unrecognized text, never null.
     */
    private PlantType parsePlantType(String text) {

        // The first matching constant wins, so the order of these tests decides any text that both
        // would match.
        if (PlantType.PLXX2WIFI.matches(text))
           return PlantType.PLXX2WIFI;
        if (PlantType.XTSX2WIFI.matches(text))
            return PlantType.XTSX2WIFI;

        return PlantType.NONE;
    }

    /**
     * Returns NONE for null or unrecognized text, never null.
     */
    private DeviceType parseDeviceType(String text) {
        // Same order rule: KIT is tried before BUS.
        if (DeviceType.KIT.matches(text))
            return DeviceType.KIT;
        if (DeviceType.BUS.matches(text))
            return DeviceType.BUS;

        return DeviceType.NONE;
    }

    /**
     * Null until setPlantType has run; never null after it, since the parser falls back to NONE.
     */
    public PlantType getPlantType() {
        return plantType;
    }

    public Boolean getSelected() { return selected; }

    public void setSelected(Boolean selected) {
        this.selected = selected;
    }

    public void setCallCode(String callCode) {
        this.callCode = callCode;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Stores the parsed type, so "kit-local" becomes KIT and any unknown value becomes NONE, and the
     * text as given.
     */
    public void setDeviceType(String deviceType) {
        this.deviceType = parseDeviceType(deviceType);
        // The raw text is kept even when the parsed type is NONE, so getDeviceTypeText still
        // returns the unrecognized value.
        this.deviceTypeText = deviceType;
    }

    /**
     * Stores the parsed type, so "xtsx2-wifi" becomes XTSX2WIFI and null or unknown text becomes
     * NONE, and the text as given.
     */
    public void setPlantType(String plantType) {
        this.plantType = parsePlantType(plantType);
        // As with the device type, an unknown text leaves NONE in plantType but the text itself in
        // plantTypeText.
        this.plantTypeText = plantType;
    }

    /**
     * The power mode as the server wrote it ("bus", "kit-local"): the form pref_plant_mode holds.
     */
    public String getDeviceTypeText() {
        return deviceTypeText;
    }

    /**
     * The plant type as the server wrote it ("xtsx2-wifi" ...): the form pref_plant_type holds.
     */
    public String getPlantTypeText() {
        return plantTypeText;
    }

    public String getBptlAddr() {
        return bptlAddr;
    }

    public void setBptlAddr(String bptlAddr) {
        this.bptlAddr = bptlAddr;
    }

    public void setSipUri(String sipUri) {
        this.sipUri = sipUri;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getNewPassword() {
        return newPassword;
    }

    public void setNewPassword(String newPassword) {
        this.newPassword = newPassword;
    }

    public String getRemoteProxy() {
        return remoteProxy;
    }

    public void setRemoteProxy(String remoteProxy) {
        this.remoteProxy = remoteProxy;
    }

    public String getKeycode() {
        return keycode;
    }

    public void setKeycode(String keycode) {
        this.keycode = keycode;
    }

    /**
     * Whether the plant offers the remote (CameConnect) service.
     */
    public boolean isConnectServiceEnabled() {
        return connectServiceEnabled;
    }

    public void setConnectServiceEnabled(Boolean connectServiceEnabled) {
        this.connectServiceEnabled = connectServiceEnabled;
    }

    /**
     * Whether this phone uses the remote service: the user's answer, or forced where the plant
     * allows no choice.
     */
    public boolean isRemoteEnabled() {
        return remoteEnabled;
    }

    public void setRemoteEnabled(boolean remoteEnabled) {
        this.remoteEnabled = remoteEnabled;
    }
}
