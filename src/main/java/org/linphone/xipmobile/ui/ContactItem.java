/*
 * Holds one contact-list entry: display text, shown name, address, a lower-cased search key, type
 * flags and two ids, plus an optional extra description. Both constructors set every field the
 * same way, except extra, which defaults to the empty string. Several getters return the same
 * field under different names: getLabel and getCallCode give text, getSipUri and getAddress give
 * address, getType and getFlags give flags, and getCount and getContactId give contactId.
 */
package org.linphone.xipmobile.ui;

import org.linphone.LinphoneManager;

/**
 * An item holding a display text, displayed name, address and search data.
 *
 */
public class ContactItem implements LinphoneManager.AddressType {

     /**
      * Returns the lower-case name used for searching.
      */
     public String getSearchName() {
          return searchName;
     }

     /**
      * Returns the item text, which may be color-coded.
      */
     public CharSequence getLabel() {
          return getText();
     }

     public int getCount() {
          return contactId;
     }

     /**
      * The contact type, as passed to the constructor (flags).
      */
     public int getType() {
          return flags;
     }

     public int getExtensionId() {
          return extensionId;
     }

     public String getSipUri() {
          return address;
     }

     public CharSequence getCallCode() {
          return text;
     }

     public int getContactId() {
          return contactId;
     }

     public String getMainDescription() {
          return extra;
     }

     public String getAddress() {
          return address;
     }

     public int getFlags() {
          return flags;
     }

     public String getExtra() {
          return extra;
     }

     @Override
     public String getDisplayedName() {
          return displayedName;
     }

     @Override
     public CharSequence getText() {
          return text;
     }

     public ContactItem(CharSequence text, String displayedName,
               String address, String searchName, int flags, int extensionId,
               int contactId) {
          super();

          this.text = text;
          this.displayedName = displayedName;
          this.address = address;
          // Lower-casing once here lets getSearchName be matched against a lower-cased query; a
          // null searchName throws NullPointerException here.
          this.searchName = searchName.toLowerCase();
          this.flags = flags;
          this.extensionId = extensionId;
          this.contactId = contactId;
          // The shorter constructor leaves extra empty, so getExtra and getMainDescription never
          // return null for items built this way.
          this.extra = "";
     }

     public ContactItem(CharSequence text, String displayedName,
               String address, String searchName, int flags, int extensionId,
               int contactId, String extra) {
          super();

          this.text = text;
          this.displayedName = displayedName;
          this.address = address;
          this.searchName = searchName.toLowerCase();
          this.flags = flags;
          this.extensionId = extensionId;
          this.contactId = contactId;
          this.extra = extra;
     }

     private String displayedName;
     private String address;
     private int flags;
     private int extensionId;
     private int contactId;
     private CharSequence text;
     private String extra;
     private String searchName;
}
