/*
 * Holds one saved phone number row for display: the number, the contact name or a placeholder,
 * whether it is a saved contact, whether a WhatsApp send is pending, and the formatted last date.
 */
package dratanix.com.applisend;

public class SavedPhoneNumberInfo {
    private static final String MODULE_NAME = "SavedPhoneNumberInfo";
    private boolean mHasContact;
    private String mPhoneNumber;
    private String mContactName;
    private boolean mIsPendingWA;
    private String mLastDate;

    public boolean getHasContact() {
        return mHasContact;
    }
    public void setHasContact(boolean b) { mHasContact = b; }

    public String getPhoneNumber() {
        return mPhoneNumber;
    }
    public void setPhoneNumber(String p) {
        mPhoneNumber = p;
    }

    public boolean getIsPendingWA() {
        return mIsPendingWA;
    }
    public void setIsPendingWA(boolean b) {
        mIsPendingWA = b;
    }

    public String getContactName() {
        return mContactName;
    }
    public void setContactName(String p) {
        mContactName = p;
    }

    public String getLastDate() {return mLastDate;}
    public void setLastDate(String d) {mLastDate = d;}


    @Override
    public String toString() {
        // Contact name if it exists or phone number if it's not saved in contacts.
        // In other words, prefer contact name.
        if (mContactName !=null && mContactName.length() >0) {
            return mContactName + " " + mLastDate;
        }
        else {
            // A null or empty name falls back to the number, so a number 555 with date d prints as
            // "555 d". A null date prints as "null" after the space.
            return mPhoneNumber + " " + mLastDate;
        }
    }

}
