/*
 * Holds one normalized call-log number and its flags. The flags say whether it should get an SMS
 * or a WhatsApp prompt, and whether the SMS pass in CallReceiver already added it to the database.
 * The WhatsApp pass checks that last flag so it does not add the same number twice.
 */
package dratanix.com.applisend;

public class PhoneNumber {
    private final static String MODULE_NAME = "PhoneNumber";
    private String mNumber;
    private boolean mAdded;
    private boolean mSendWhatsApp;
    private boolean mSendSMS;

    public String getNumber() {
        return mNumber;
    }

    public void setNumber(String number) {
        this.mNumber = number;
    }

    public boolean getIsAdded() {
        return mAdded;
    }

    public void setIsAdded(boolean added) {
        this.mAdded = added;
    }

    public boolean getSendWhatsApp() { return mSendWhatsApp; }

    public void setSendWhatsApp(boolean sendWhatsApp) { this.mSendWhatsApp = sendWhatsApp; }

    public boolean getSendSMS() { return mSendSMS; }

    public void setSendSMS(boolean sendSMS) { this.mSendSMS = sendSMS; }

    @Override
    public String toString() {
        return mNumber;
    }
}
