/*
 * Holds one SIM subscription's slot index, subscription id, display name and country code, and
 * prints as its display name.
 */
package dratanix.com.applisend;

public class SimcardInfo {
    private static final String MODULE_NAME = "simcardInfo";
    private int mSimSlotIndex;
    private int mSubscriptionId;
    private String mDisplayName;
    private String mCountryIso;

    public String getDisplayName() {
        return mDisplayName;
    }
    public void setDisplayName(String p) {
        mDisplayName = p;
    }


    public int getSimSlotIndex() {
        return mSimSlotIndex;
    }
    public void setSimSlotIndex(int p) {
        mSimSlotIndex = p;
    }


    public int getSubscriptionId() {
        return mSubscriptionId;
    }
    public void setSubscriptionId(int p) {
        mSubscriptionId = p;
    }

    public String getCountryIso() {
        return mCountryIso;
    }
    public void setCountryIso(String p) {
        mCountryIso = p;
    }

    /**
     * Compares the country code in lowercase with spaces trimmed, so " IL " returns true and any
     * other code returns false. A null country code throws NullPointerException.
     */
    public boolean IsRecommended() {
        boolean bRes = false;
        if (mCountryIso.toLowerCase().trim().equals("il")) {
            bRes = true;
        }
        return bRes;
    }

    @Override
    public String toString() {
        return mDisplayName;
    }
}
