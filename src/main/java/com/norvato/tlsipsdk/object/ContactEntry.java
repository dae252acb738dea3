/*
 * Plain holder for one contact: an entry ID, display name, phone number, group ID, sort order and
 * avatar URL, each with a getter and setter and no validation.
 */
package com.norvato.tlsipsdk.object;

public class ContactEntry {

    private int entryId;
    private String displayName, phoneNumber, avatarUrl;
    private int groupId, sortOrder;

    /**
     * The parameter order is entryId, displayName, phoneNumber, groupId, sortOrder, avatarUrl,
     * which differs from the field declarations. groupId and sortOrder are both ints, so swapping
     * them still compiles.
     */
    public ContactEntry(int entryId, String displayName, String phoneNumber, int groupId, int sortOrder, String avatarUrl) {
        this.entryId = entryId;
        this.displayName = displayName;
        this.phoneNumber = phoneNumber;
        this.groupId = groupId;
        this.sortOrder = sortOrder;
        this.avatarUrl = avatarUrl;
    }

    public int getEntryId() {
        return entryId;
    }

    public void setEntryId(int entryId) {
        this.entryId = entryId;
    }

    /**
     * The parameter is named contactName, but it sets displayName.
     */
    public void setDisplayName(String contactName) {
        this.displayName = contactName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setPhoneNumber(String phoneNum) {
        this.phoneNumber = phoneNum;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public int getGroupId() {
        return groupId;
    }

    /**
     * sortOrder is only stored, and no ordering logic in this class uses it.
     */
    public int getSortOrder() {
        return sortOrder;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }
}
