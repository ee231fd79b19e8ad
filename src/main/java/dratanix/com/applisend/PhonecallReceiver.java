package dratanix.com.applisend;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

/**
 * Phone state listener
 */

public abstract class PhonecallReceiver extends BroadcastReceiver {
    private final static String MODULE_NAME = "PhonecallReceiver";
    protected void onIncomingCallStarted(Context ctx) {
    }
    protected void onOutgoingCallStarted(Context ctx) {
    }
    protected void onIncomingCallEnded(Context ctx) {
    }
    protected void onOutgoingCallEnded(Context ctx) {
    }
    protected void onMissedCall(Context ctx) {
    }
    //Derived classes should override this to implement an auto sending after a call ends
    protected void processLogs(Context context){
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        AppSettings appSettings = new AppSettings(context);
        // An unrecognized state leaves state at CALL_STATE_IDLE, so it counts as a call end.
        String stateStr = intent.getExtras().getString(TelephonyManager.EXTRA_STATE);
        int state = TelephonyManager.CALL_STATE_IDLE;
        if (stateStr.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
            state = TelephonyManager.CALL_STATE_IDLE;
        } else if (stateStr.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
            state = TelephonyManager.CALL_STATE_OFFHOOK;
        } else if (stateStr.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
            state = TelephonyManager.CALL_STATE_RINGING;
        }
        //Call our own state processor
        onCallStateChanged(context, state, "");
    }
    //Deals with actual events
    public void onCallStateChanged(Context context, int state, String number) {
        //Safeguard from duplications
        AppSettings appSettings = new AppSettings(context);
        // The last state is persisted because each broadcast may reach a new receiver object. A
        // repeated state, such as a second IDLE broadcast, is ignored.
        if(appSettings.getLastState() == state){
            //No Change
            return;
        }
        boolean bIsCallEnded = false;
        //Mark The State
        if(state == TelephonyManager.CALL_STATE_IDLE){
            // The number is cleared and not used further.
            bIsCallEnded = true;
            number = "";
        }
        appSettings.setLastState(state); //RESET the state anyway
        switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:
                // Only a change into IDLE triggers processLogs, whether the call was answered,
                // dialled or missed.
                if( bIsCallEnded){
                    // Call Ended by the Other Side or By You
                    processLogs(context);
                }
                break;
        }
    }

    /**
     * Same rules as CallReceiver.NormalizeNumber; private and not called in this class.
     */
    private String NormalizeNumber(String sNumber, Context context) {
        //Clean up all the except numeric
        AppSettings appSettings = new AppSettings(context);
        if (TextUtils.isEmpty(sNumber)) {
            return "";
        }
        sNumber = sNumber.trim();
        String sReturn = "";
        String sCleaned = "";
        for(int i = 0 ; i < sNumber.length(); i++){
            if("+*0123456789".indexOf(sNumber.charAt(i)) >= 0) {
                sCleaned += sNumber.charAt(i);
            }
        }
        if (TextUtils.isEmpty(sCleaned)) {
            return "";
        }

        //Numbers starting with * or + are kept as they are
        if(sCleaned.substring(0,1).equals("*") || sCleaned.substring(0,1).equals("+")){
            //NO VALIDATION YET
            sReturn = sCleaned;
        }else//Convert local and 00972 numbers to +972 format
        {
            if(sCleaned.length() >= 5){
                if(sCleaned.substring(0,5).equals("00972")){
                    if(sCleaned.length() > 5) {
                        sReturn = "+972" + sCleaned.substring(5);
                    }
                }
                else{
                    if(sCleaned.substring(0,1).equals("0")){
                        sReturn = "+972" + sCleaned.substring(1);
                    }else
                    {
                        sReturn = "+972" + sCleaned;
                    }
                }
            }
        }
        return sReturn;
    }

}
