/*
 * Carries one Wi-Fi network row, an SSID, a selected flag and a numeric id, so it can travel
 * through a Bundle as a Parcelable. CREATOR rebuilds it through the protected Parcel constructor.
 */
package org.linphone.plx;

import android.os.Parcel;
import android.os.Parcelable;

class WifiItem implements Parcelable {
    private String ssid = null;
    private boolean selected = false;
    private int id;
    public static final Creator<WifiItem> CREATOR = new Creator<WifiItem>() {
        @Override
        public WifiItem createFromParcel(Parcel in) {
            return new WifiItem(in);
        }

        @Override
        public WifiItem[] newArray(int size) {
            return new WifiItem[size];
        }
    };

    public WifiItem(String ssid, boolean selected, int id) {
        this.ssid = ssid;
        this.selected = selected;
        this.id = id;
    }

    public String getSsid() {
        return ssid;
    }

    public int getId() {
        return id;
    }

    public boolean isSelected() {
        return selected;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor must read in this exact order, string, byte, int, or the fields
        // come back shifted.
        dest.writeString(ssid);
        dest.writeByte((byte) (selected ? 1 : 0));
        dest.writeInt(id);
    }

    @Override
    public int describeContents() {
        return 0;
    }
    protected WifiItem(Parcel in) {
        ssid = in.readString();
        // Any nonzero byte reads as selected, matching the 1 or 0 written by writeToParcel.
        selected = in.readByte() != 0;
        id = in.readInt();
    }
}
