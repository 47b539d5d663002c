package org.linphone.videoentry;

public class CallRecord {

    private String name;
    private String number;
    private Integer contactType;
    private Integer extensionId;
    private Integer contactId;

    /**
     * Empty record: blank name and number, contact type 0, and -1 for both ids.
     */
    public CallRecord() {
        this.name = "";
        this.number = "";
        this.contactType = 0;
        this.extensionId = -1;
        this.contactId = -1;
    }

    public CallRecord(String name, String number, Integer contactType, Integer extensionId,
                      Integer contactId) {
        this.name = name;
        this.number = number;
        this.contactType = contactType;
        this.extensionId = extensionId;
        this.contactId = contactId;
    }

    /**
     * Returns only the name, so list widgets display the name.
     */
    @Override
    public String toString() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public Integer getContactId() {
        return contactId;
    }

    public String getName() {
        return name;
    }

}
