/*
 * Sends a follow-up message to callers after a call ends, working from the call log. The base
 * receiver calls processLogs when the call state turns idle, and processLogs hands off to
 * DoProcessLogs on a worker thread. DoProcessLogs polls the log for entries newer than the stored
 * last call date, normalizes each number and keeps those whose call type is enabled. New numbers
 * beginning with +9725 get an SMS through newSendSMS and are recorded in dbHan. StartWAThread then
 * prompts for pending WhatsApp numbers one dialog at a time, and openWhatsApp opens each accepted
 * one.
 */
package dratanix.com.applisend;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.CallLog;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Call listener that sends a message after a call ends
 */

public class CallReceiver extends PhonecallReceiver {
    //Globals
    private final static String MODULE_NAME = "CallReceiver";
    private static final String CHANNEL_ID = "APPLISEND_CHANNEL_NOTIFY";
    /**
     * Reassigned by openWhatsApp, newSendSMS, getSubscriptionId and StartSendingWA.
     * PromptWhatsAppSend and its click handler read whichever instance was assigned last, so
     * StartSendingWA must set it before the dialog is built.
     */
    private AppSettings appSettings = null;
    //Listener implementation
    @Override
    protected void onIncomingCallStarted(Context ctx) {
    }
    /**
     * The call-start and call-end hooks stay empty because the base onCallStateChanged only ever
     * calls processLogs.
     */
    @Override
    protected void onOutgoingCallStarted(Context ctx) {
    }
    @Override
    protected void onIncomingCallEnded(Context ctx) {
    }
    @Override
    protected void onOutgoingCallEnded(Context ctx) {
    }
    @Override
    protected void onMissedCall(Context ctx) {
    }
    private static boolean isDeviceLocked(Context context) {
        //Treats the device as locked when it is not interactive
        boolean isLocked = false;
        // API 20 and above use isInteractive, and older releases fall back to isScreenOn. Either
        // way a screen that is merely on but showing the keyguard counts as unlocked.
        if (android.os.Build.VERSION.SDK_INT >= 20) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            isLocked = !powerManager.isInteractive();
        }
        else{
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            isLocked = !powerManager.isScreenOn();
        }
        return isLocked;
    }
    /**
     * On API 20 and above the screen counts as on if any display is in a state other than
     * STATE_OFF. For example, one display in STATE_DOZE makes the result true. Older releases ask
     * PowerManager instead.
     */
    public boolean isScreenOn(Context context){
        boolean bOn = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH){
            DisplayManager dm = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
            bOn = false;
            for (Display display : dm.getDisplays()) {
                if (display.getState() != Display.STATE_OFF) {
                    bOn = true;
                }
            }
        } else {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            bOn = pm.isScreenOn();
        }
        return bOn;
    }

    /**
     * Probes the package through getPackageInfo. Only NameNotFoundException maps to false, so any
     * other exception reaches the caller.
     */
    public boolean doesPackageExist(Context context, String targetPackage) {

        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(targetPackage, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    /**
     * Builds the message from AppSettings and targets either the WhatsApp Business package or the
     * regular WhatsApp package, depending on bIsWhatsAppBusiness. It starts the view intent only
     * when that package is installed. Otherwise it shows a Hebrew or English toast and sends
     * nothing.
     */
    private void openWhatsApp(String phoneNumber, Context context) {
        String toNumber = phoneNumber;
        try {
            appSettings = new AppSettings(context);
            // The key is substituted only when "$$KEY$$" appears after index 0 of ClientUrl.
            // The id is URL encoded with spaces as %20, so "A B" ends up as "A%20B".
            Uri uri = Uri.parse("whatsapp://send?phone=" + toNumber + "&text=" + Uri.encode(appSettings.ClientUrl().indexOf("$$KEY$$") > 0 ? appSettings.ClientMessage() + " " + appSettings.ClientUrlHTTPS().replace("$$KEY$$", java.net.URLEncoder.encode(appSettings.ApplicardId(), "utf8").replace("+", "%20")) + "\r\n- sent using Applisend" : appSettings.ClientMessage() + " " + appSettings.ClientUrlHTTPS() + "\r\n- sent using Applisend"));
            Intent sendIntent = new Intent(Intent.ACTION_VIEW, uri);
            boolean okToGo = false;

            // okToGo stays false when the chosen package is missing, so the intent is never
            // started without an explicit package.
            if (appSettings.bIsWhatsAppBusiness()) {
                if (!doesPackageExist(context,"com.whatsapp.w4b")) {
                    if (appSettings.bIsHebrew()) {
                        Toast.makeText(context, "אפליקציית Whatsapp Business לא נמצאה", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(context, "Whatsapp Business application not found", Toast.LENGTH_LONG).show();
                    }
                } else {
                    sendIntent.setPackage("com.whatsapp.w4b");
                    okToGo = true;
                }
            } else {
                if (!doesPackageExist(context,"com.whatsapp")) {
                    if (appSettings.bIsHebrew()) {
                        Toast.makeText(context, "אפליקציית Whatsapp לא נמצאה", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(context, "Whatsapp application not found", Toast.LENGTH_LONG).show();
                    }
                } else {
                    sendIntent.setPackage("com.whatsapp");
                    okToGo = true;
                }
            }
            if (okToGo) {
                context.startActivity(sendIntent);
            }
        } catch (Exception ex) {
            // Any failure while building the URI or starting the activity is logged at level 9 and
            // shown to the user as a toast with the exception text.
            new logHan().AddToLog(context, MODULE_NAME, "openWhatsApp", 9, "Error: " + ex.toString());
            if (appSettings.bIsHebrew()) {
                Toast.makeText(context, "לא ניתן להפעיל את אפליקציית השליחה. " + ex.toString(), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(context, "Unable to launch the sending application. " + ex.toString(), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Sends the same text that openWhatsApp builds as a plain SMS. The message is split into
     * parts, and the same sent and delivered PendingIntents are attached to every part. Failures
     * are logged at level 14 and not rethrown, so DoProcessLogs carries on with the next number.
     */
    private void newSendSMS(String toNumber, Context context) {
        appSettings = new AppSettings(context);
        try {
            String strMessage;
            strMessage = appSettings.ClientUrl().indexOf("$$KEY$$") > 0 ? appSettings.ClientMessage() + " " + appSettings.ClientUrlHTTPS().replace("$$KEY$$", java.net.URLEncoder.encode(appSettings.ApplicardId(), "utf8").replace("+", "%20")) + "\r\n- sent using Applisend" : appSettings.ClientMessage() + " " + appSettings.ClientUrlHTTPS() + "\r\n- sent using Applisend";

            //---when the SMS has been sent---
            Intent intentSMS = new Intent("SENT_SMS_ACTION");
            // Both PendingIntents use request code 0 and fixed actions, so every message and every
            // part shares the same two intents.
            PendingIntent sentPI = PendingIntent.getBroadcast(context, 0, intentSMS, 0);
            PendingIntent deliveredPI = PendingIntent.getBroadcast(context, 0, new Intent("DELIVERED_SMS_ACTION"), 0);

            SmsManager sm = null;
            try {
                // getSubscriptionId returns 0 when no SIM matches the configured slot. Only an
                // exception from this call switches to the default SmsManager.
                sm = SmsManager.getSmsManagerForSubscriptionId(getSubscriptionId(context));
            } catch (Exception subscriptionIdEx) {
                new logHan().AddToLog(context, MODULE_NAME, "newSendSMS", 9, "Error, setting default smsManager, error=" + subscriptionIdEx.toString());
                sm = SmsManager.getDefault();
            }
            //Split messages longer than a single SMS
            ArrayList<String> parts = sm.divideMessage(strMessage);

            int msgCount = parts.size();
            ArrayList<PendingIntent> sentPIs = new ArrayList<PendingIntent>(msgCount);
            ArrayList<PendingIntent> deliveredPIs = new ArrayList<PendingIntent>(msgCount);
            for (int i = 0; i < msgCount; i++) {
                sentPIs.add(sentPI);
                deliveredPIs.add(deliveredPI);
            }

            // No service centre address is passed, so the platform default is used.
            sm.sendMultipartTextMessage(toNumber, null, parts, sentPIs, deliveredPIs);
        } catch (Exception ex) {
            new logHan().AddToLog(context, MODULE_NAME, "newSendSMS", 14, "Error: " + ex.toString());
        }
    }


    /**
     * Returns an empty array when READ_PHONE_STATE is not granted. Otherwise it returns one
     * SimcardInfo per non-null active subscription, in the order the SubscriptionManager lists
     * them.
     */
    public static SimcardInfo[] getSimsInfo(Context context) {
        SubscriptionManager subscriptionManager = SubscriptionManager.from(context);
        List<SimcardInfo> simcardInfos = new ArrayList<>();
        SimcardInfo simInfo = null;
        if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            List<SubscriptionInfo> subInfoList = subscriptionManager.getActiveSubscriptionInfoList();
            for (int index = 0; index < subInfoList.size(); index++) {
                SubscriptionInfo sir = subInfoList.get(index);
                if (sir != null) {
                    simInfo = new SimcardInfo();
                    simInfo.setDisplayName(sir.getDisplayName().toString());
                    simInfo.setSimSlotIndex(sir.getSimSlotIndex());
                    simInfo.setCountryIso(sir.getCountryIso());
                    simInfo.setSubscriptionId(sir.getSubscriptionId());
                    simcardInfos.add(simInfo);
                }
            }
        }
        return simcardInfos.toArray(new SimcardInfo[0]);
    }

    /**
     * Matches the slot index stored in AppSettings against the active SIMs. For example, with a
     * stored slot of 1 and SIMs in slots 0 and 1, it returns the subscription id of the second
     * entry. With no match or no permission it returns 0.
     */
    public int getSubscriptionId(Context context) {
        appSettings = new AppSettings(context);
        SimcardInfo simcardInfos[] = getSimsInfo(context);
        for(int index = 0 ; index < simcardInfos.length ; index++) {
            if(simcardInfos[index].getSimSlotIndex() == appSettings.iSimSlotIndex()) {
                return simcardInfos[index].getSubscriptionId();
            }
        }
        return 0;
    }

    @Override
    protected void processLogs(final Context context){
        // This first one-second sleep runs on the broadcast's own thread, before the worker is
        // started.
        try {
            //break here to avoid high loading
            Thread.sleep(1000);
        }catch(Exception ex)
        {}
        //Start a thread to do the actual processing as the OS has an implicit 10 second limit for the BROADCAST to get executed
        Thread t = new Thread(){
            @Override
            public void run(){
                try {
                    //break here to avoid high loading
                    sleep(1000);
                }catch(InterruptedException ex) {
                }finally{
                    // Placed in finally so the logs are processed even if the worker's sleep is
                    // interrupted.
                    DoProcessLogs(context);
                }
            }
        };
        t.start();
    }
    /**
     * Runs on the worker thread started by processLogs. It returns at once, changing nothing,
     * until the first-time setup flag is set. Otherwise it collects call-log rows newer than the
     * saved date, sends SMSs and stores numbers. It then saves the new last date and starts the
     * WhatsApp prompt and the background update and log threads.
     */
    void DoProcessLogs(final Context context){
        //Flag to Loop on the CallLog
        Boolean bWaitingForData = true;
        AppSettings appSettings = new AppSettings(context);
        Boolean shouldLog = appSettings.bShouldLog();
        dbHan db = null;
        Long tLastCallDate = appSettings.getLastCallDate();
        Cursor cursor = null;
        Uri allCalls = CallLog.Calls.CONTENT_URI;
        ArrayList<PhoneNumber> lPhoneNumbers = new ArrayList<>();
        //Wait up to 30 seconds for new call log entries
        int iTimeoutCounter = 0;
        if(appSettings.isFirstTimeSet()){
            //We are OK to process logs
            db = new dbHan(context, shouldLog);

            // Polls up to 30 times, one second apart, because the new call may not be in the log
            // yet when the idle state arrives. The loop stops at the first non-empty query.
            while (bWaitingForData && iTimeoutCounter < 30){
                if (ContextCompat.checkSelfPermission(context,
                        android.Manifest.permission.READ_CALL_LOG)
                        == PackageManager.PERMISSION_GRANTED) {
                    try {
                        // An empty cursor from the last poll is closed before the next query
                        if (cursor != null) {
                            cursor.close();
                            cursor = null;
                        }
                        //Only query calls newer than the last processed one
                        cursor = context.getContentResolver().query(allCalls, null, android.provider.CallLog.Calls.DATE + " > ?", new String[]{String.valueOf(tLastCallDate)}, android.provider.CallLog.Calls.DATE + " ASC");
                    } catch (Exception ex) {

                    }
                } else {
                    new logHan().AddToLog(context, MODULE_NAME, "ProcessLogs", 6, "no permission for Manifest.permission.READ_CALL_LOG");
                }
                if (cursor != null && cursor.getCount() > 0) {
                    bWaitingForData = false;
                }
                iTimeoutCounter++;
                // The sleep is skipped after the 30th attempt so a timeout does not add an extra
                // second.
                if (iTimeoutCounter < 30)
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ex) {
                    }
            }

            // On timeout nothing is read, and the later setLastCallDate writes back the unchanged
            // date.
            if(iTimeoutCounter < 30) {
                if (cursor.getCount() > 0) {
                    int number   = cursor.getColumnIndex(CallLog.Calls.NUMBER);
                    int type     = cursor.getColumnIndex(CallLog.Calls.TYPE);
                    int date     = cursor.getColumnIndex(CallLog.Calls.DATE);

                    boolean bRunning = true;
                    int callType = 0;
                    String sNorm = "";
                    cursor.moveToFirst();
                    while(bRunning){
                        // When the service is inactive, rows are still walked and the last date
                        // still advances. Those calls are therefore consumed without any message.
                        if(appSettings.bIsActive()) //check is active
                        {
                            callType = 0;
                            String phoneNumber = cursor.getString(number);
                            sNorm = "";
                            try {
                                sNorm = NormalizeNumber(phoneNumber, context);
                            } catch (Exception ey) {
                                new logHan().AddToLog(context, MODULE_NAME, "ProcessLogs", 9, "Error normalizing number [" + phoneNumber + "], " + ey.toString());
                            }
                            // NormalizeNumber returns an empty string for hidden, blank or
                            // too-short numbers, and for numbers that fail to normalize. Such rows
                            // are skipped.
                            if (sNorm.length() > 0) //Validate us and the number this is not a dummy number
                            {
                                PhoneNumber pn = null;
                                String callTypeCode = cursor.getString(type);
                                String callDate = cursor.getString(date);
                                Long.valueOf(callDate);
                                callType = Integer.parseInt(callTypeCode);
                                // Each enabled call type yields one PhoneNumber carrying that
                                // type's SMS and WhatsApp flags. Rejected, blocked, voicemail,
                                // externally answered and unknown types produce nothing.
                                switch (callType) {
                                    case CallLog.Calls.OUTGOING_TYPE:
                                        if (appSettings.bSendToOutgoingCallEnd() || appSettings.bSendToOutgoingCallEndWA()) {
                                            pn = new PhoneNumber();
                                            pn.setIsAdded(false);
                                            pn.setNumber(sNorm);
                                            pn.setSendSMS(appSettings.bSendToOutgoingCallEnd());
                                            pn.setSendWhatsApp(appSettings.bSendToOutgoingCallEndWA());
                                            lPhoneNumbers.add(pn);
                                        }
                                        break;
                                    case CallLog.Calls.INCOMING_TYPE:
                                        if (appSettings.bSendToCallEnd() || appSettings.bSendToCallEndWA()) {
                                            pn = new PhoneNumber();
                                            pn.setIsAdded(false);
                                            pn.setNumber(sNorm);
                                            pn.setSendSMS(appSettings.bSendToCallEnd());
                                            pn.setSendWhatsApp(appSettings.bSendToCallEndWA());
                                            lPhoneNumbers.add(pn);
                                        }
                                        break;
                                    case CallLog.Calls.MISSED_TYPE:
                                        if (appSettings.bSendToMissedCall()  || appSettings.bSendToMissedCallWA()) {
                                            pn = new PhoneNumber();
                                            pn.setIsAdded(false);
                                            pn.setNumber(sNorm);
                                            pn.setSendSMS(appSettings.bSendToMissedCall());
                                            pn.setSendWhatsApp(appSettings.bSendToMissedCallWA());
                                            lPhoneNumbers.add(pn);
                                        }
                                        break;
                                    case CallLog.Calls.REJECTED_TYPE:
                                    case CallLog.Calls.BLOCKED_TYPE:
                                    case CallLog.Calls.VOICEMAIL_TYPE:
                                    case CallLog.Calls.ANSWERED_EXTERNALLY_TYPE:
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                        // Rows are sorted by date in ascending order, so the last row holds the
                        // newest date. Storing it keeps the next run from seeing these calls
                        // again.
                        if(cursor.isLast()) {
                            //Remember the newest processed call
                            tLastCallDate = Long.valueOf(cursor.getString(date));
                            bRunning = false;
                        }
                        else{
                            cursor.moveToNext();
                        }
                    }
                }
            }
        }
        else {
            return;
        }

        if(cursor != null){
            cursor.close();
        }
        // Saved before any sending. A failure during sending therefore does not cause these calls
        // to be processed twice.
        appSettings.setLastCallDate(tLastCallDate);
        if(lPhoneNumbers.size() > 0){
            //first loop marks numbers as added and send SMSs
            for(PhoneNumber pn : lPhoneNumbers){
                if(pn.getSendSMS()) { // verify settings gave us ok to go ahead
                    if (pn.getNumber().length() >= 5) {
                        if (pn.getNumber().substring(0, 5).equals("+9725")) {
                            if(!db.FindNumber(pn.getNumber())){
                                db.AddNumber(pn.getNumber(), pn.getSendWhatsApp());
                                pn.setIsAdded(true);
                                newSendSMS(pn.getNumber(), context);
                            }
                        }
                    }
                }
            }
            //second loop marks numbers not previously marked as added by SMS
            for(PhoneNumber pn : lPhoneNumbers){
                // This pass stores WhatsApp numbers that the SMS pass did not add and that are not
                // already in the database. For example, a number already in the database with both
                // flags on is skipped by both passes. A WhatsApp-only new number is added here
                // with the flag set to true.
                if(pn.getSendWhatsApp()) { // verify user settings are ok to go ahead
                    if (pn.getNumber().length() >= 5) {
                        if (pn.getNumber().substring(0, 5).equals("+9725")) {
                            if(!pn.getIsAdded() && db.FindNumber(pn.getNumber())){
                                ;
                            }else
                                if(!pn.getIsAdded()) {
                                    db.AddNumber(pn.getNumber(), true);
                                }
                        }
                    }
                }
            }
        }
        //Present numbers selection for sending in WA
        StartWAThread(context);
        // The version check runs on its own thread, and its exceptions are swallowed so they
        // cannot reach the receiver.
        Thread updVersionCheckThread = new Thread() {
            @Override
            public void run() {
                updHan uh = new updHan();
                try {
                    uh.CheckLatestVersion(context, appSettings);
                }catch(Exception ex) {}
            }
        }; //Thread End
        updVersionCheckThread.start();
        //also terminate the service if period is over
        Thread updServicePeriodCheckThread = new Thread() {
            @Override
            public void run() {
                updHan uh = new updHan();
                try {
                    // The service-period check runs in parallel with the version check. Both
                    // threads read the same appSettings instance.
                    uh.CheckServicePeriod(context, appSettings, false);
                }catch(Exception ex) {
                    Log.d("", "");
                }
            }
        }; //Thread End
        updServicePeriodCheckThread.start();
        // Logs are transmitted only when logging was enabled at the start of this run, and a
        // transmit failure is itself logged at level 42.
        if(shouldLog){
            Thread logThread = new Thread() {
                @Override
                public void run() {
                    logHan lh = new logHan();
                    try {
                        lh.TransmitLogs(context, false);
                    } catch (Exception ex) {
                        lh.AddToLog(context, MODULE_NAME, "ProcessLogs", 42, "Transmit logs exception " + ex.toString());
                    }
                }
            }; //Thread End
            logThread.start();
        }
    }

    /**
     * The dialog is built on this new thread, so it needs its own Looper. Looper.loop keeps the
     * thread alive to deliver button callbacks until the looper quits: when the prompt closes, or
     * at once when there is no number to prompt for.
     */
    private void StartWAThread(final Context context) {
        //mark numbers for which WA messages needs to be sent as pending until their message has been sent
        Thread tSendWAThread = new Thread() {
            @Override
            public void run() {
                try {
                    Looper.prepare();
                    StartSendingWA(context);
                    Looper.loop();
                } catch (Exception e) {
                    // An exception here ends the thread without any prompt, and the pending
                    // numbers remain for the next run.
                    new logHan().AddToLog(context, MODULE_NAME, "tSendWAThread", 1, "StartWAThread exception " + e.getMessage());
                }
            }
        }; //Thread End
        tSendWAThread.start();

    }


    /**
     * Shows a Yes or No overlay dialog for one number in Hebrew or English, and shows the contact
     * name on its own line when one is given. Either button clears the pending mark in a fresh
     * dbHan before any further step. When more numbers are pending, a new WA thread is started for
     * the next one. Dismissing the dialog quits the current thread's looper.
     */
    public void PromptWhatsAppSend(final Context context, final String sNumber, final String sContactName, final boolean bHasMoreThanOneNumber) {
        DialogInterface.OnKeyListener onKeyListener = new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // The dialog is not cancelable, so this listener is the only way to cancel it with
                // the back key. Cancelling clears nothing, and the number stays pending without a
                // next prompt.
                if(keyCode == KeyEvent.KEYCODE_BACK)
                {
                    dialog.cancel();
                    return true;
                }
                return false;
            }
        };
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    // Yes opens WhatsApp and then waits secondsToWaitWA seconds before prompting
                    // again, giving the user time in WhatsApp. The next prompt comes from a new
                    // thread, because cancelling this dialog quits the current looper.
                    case DialogInterface.BUTTON_POSITIVE:
                        dbHan tdb = new dbHan(context, false);
                                        tdb.setPendingWA(sNumber, 0); //   does not really matter
                                        tdb.close();
                                        dialog.cancel();
                                        openWhatsApp(sNumber, context);
                        if(bHasMoreThanOneNumber){
                            try {
                                Thread.sleep(appSettings.secondsToWaitWA() * 1000);
                            }catch(Exception ex){}
                            StartWAThread(context); //Prompt for next number
                        }
                        break;

                    // No clears the pending mark just as Yes does, but it moves straight to the
                    // next number without opening WhatsApp or waiting.
                    case DialogInterface.BUTTON_NEGATIVE:
                                        //No button clicked
                        dbHan mdb = new dbHan(context, false);
                                        mdb.setPendingWA(sNumber, 0); //   does not really matter
                                        mdb.close();
                                        dialog.cancel();
                                        if(bHasMoreThanOneNumber) {
                                            StartWAThread(context); //Prompt for next number
                                        }
                        break;
                }
            }
        };
        String yes;
        String no;
        String message;
        if(appSettings.bIsHebrew()){
            yes = "כן";
            no = "לא";
            if(sContactName.length() > 0)
                message = "שלח וואטסאפ אל " + sContactName + " ?\n" + sNumber;
            else
                message = "שלח וואטסאפ אל " + sNumber + " ?";
        }else{
            yes = "Yes";
            no = "No";
            if(sContactName.length() > 0)
                message = "Send WhatsApp to " + sContactName + " ?\n" + sNumber;
            else
                message = "Send WhatsApp to " + sNumber + " ?";
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message).setPositiveButton(yes, dialogClickListener)
                .setNegativeButton(no, dialogClickListener).setIcon(R.drawable.logo_notext).setCancelable(false).setOnKeyListener(onKeyListener).setTitle("Applisend");
        AlertDialog mAlert = builder.create();
        // Quitting this looper lets Looper.loop in StartWAThread return, so each prompt thread
        // ends when its dialog closes.
        mAlert.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Looper.myLooper().quitSafely();
            }
        });
        // The overlay window type lets the dialog appear from a non-activity context over other
        // apps. It needs API 26 or later and the draw-over-other-apps permission.
        mAlert.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        mAlert.show();

    }

    /**
     * Reads the pending WhatsApp numbers and prompts only for the first, passing a localized
     * "Unknown" label. Returns without a prompt, quitting the thread's looper, when the list is null
     * or empty.
     */
    private void StartSendingWA(final Context context) {
        appSettings = new AppSettings(context);
        // The database is closed before the dialog is shown. The click handlers therefore open
        // their own dbHan instances.
        dbHan db = new dbHan(context.getApplicationContext(), appSettings.bShouldLog());
        List<SavedPhoneNumberInfo> pendingWhatsAppNumbers;
        if(appSettings.bIsHebrew())
            pendingWhatsAppNumbers = db.getAllPendingWhatsAppNumbersTable("לא ידוע");
        else
            pendingWhatsAppNumbers = db.getAllPendingWhatsAppNumbersTable("Unknown");
        db.close();
        if (pendingWhatsAppNumbers == null){
            Looper.myLooper().quit();
            return;
        }
        if (pendingWhatsAppNumbers.size() == 0) {
            Looper.myLooper().quit();
            return;
        } else {
            //Prompt for the first pending number
            PromptWhatsAppSend(context, pendingWhatsAppNumbers.get(0).getPhoneNumber(), pendingWhatsAppNumbers.get(0).getContactName(), pendingWhatsAppNumbers.size() > 1);
        }
    }

    /**
     * Keeps only the characters +, * and digits. Results starting with + or * are returned
     * unchanged, for example "+1 555-0100" becomes "+15550100". Otherwise numbers shorter than
     * five digits yield an empty string. 00972 becomes +972, a leading 0 is replaced by +972, and
     * any other number gets +972 prepended. For example, "054-123 4567" becomes "+972541234567".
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
                    // Exactly "00972" with nothing after it yields an empty string, so the row is
                    // skipped.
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
