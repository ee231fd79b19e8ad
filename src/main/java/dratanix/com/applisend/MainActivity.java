/*
 * Runs a three-page screen for sending a configured message with a card link to phone numbers by
 * SMS or WhatsApp, for editing the list of numbers already sent to, and for changing send
 * settings. The activity owns the shared AppSettings object and the pager. Its nested fragments
 * build each page and write some of their views (the list, the row buttons and the settings
 * spinners) back into activity fields, so activity methods such as LoadPhoneNumbersList and
 * setDualSimSpinner work only after the matching fragment has created its view. Permissions are
 * requested one at a time in a fixed chain: each check method stops at the first missing item, and
 * onRequestPermissionsResult calls the chain again once a request is granted. Client details are
 * scraped from web pages on the calling thread, which onCreate allows by lifting StrictMode
 * checks. The in-app update downloads a package, compares its signature with the installed app and
 * then hands it to the installer.
 */
package dratanix.com.applisend;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.os.StrictMode;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * The fragments reach back into this activity through the static _mainActivity or through
 * getActivity(), and they read and write its package-private fields directly. A field added here
 * that a fragment needs must therefore be set before that fragment's onCreateView runs.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * The label, list and four row buttons below are found in PhonesFragment's layout and stored
     * here by its onCreateView. They stay null until that page has built its view, so any activity
     * method that uses them fails before then.
     */
    private TextView lblPhonesList;
    public Button tb_sms;
    public Button tb_add_to_contacts;
    public Button tb_delete;
    public Button tb_whatsapp;
    private RecyclerView rvPhones;
    private RvPhonesAdapter rvAdapter;
    private RecyclerView.LayoutManager rvLayoutManager;
    /**
     * Tag passed to logHan.AddToLog together with a per-call number, such as 11 for a failed SMS
     * send or 13 and 14 for SIM reading, to mark where each logged error came from.
     */
    private final static String MODULE_NAME = "MainActivity";

    /**
     * Id of the notification channel made in createNotificationChannel. Calling create again with
     * the same id does not add a second channel, so running it on every onCreate is harmless.
     */
    private static final String CHANNEL_ID = "APPLISEND_CHANNEL_NOTIFY";

    private SectionsPagerAdapter mSectionsPagerAdapter;
    private ViewPager mViewPager;
    /**
     * Shared activity instance used by the dialogs and fragments. onStart sets it only while it is
     * still null, and PhonesFragment.onCreateView overwrites it with its host activity each time
     * that page builds its view.
     */
    private static MainActivity _mainActivity;
    /**
     * Request codes for the generic CheckPermissions chain. onRequestPermissionsResult switches on
     * these values to learn which step was answered and whether to call CheckPermissions again.
     */
    private static final int PERM_REQ_SEND_SMS = 1;
    private static final int PERM_REQ_READ_CONTACTS = 2;
    private static final int PERM_REQ_INTERNET = 4;
    private static final int PERM_REQ_READ_CALL_LOG = 5;
    private static final int PERM_REQ_READ_PHONE_STATE = 6;
    private static final int PERM_REQ_SYSTEM_ALERT_WINDOW = 10;
    private static final int PERM_REQ_BROADCAST_STICKY = 11;
    private static final int PERM_REQ_WRITE_EXTERNAL_STORAGE = 12;

    // Request codes used for the Xiaomi permission checks
    private static final int PERMX_REQ_SEND_SMS = 21;
    /**
     * These codes lie in the twenties and thirties, apart from the PERM_REQ set, so a result can
     * be sent back to CheckPermissionsXiaomi instead of CheckPermissions. Any new code must not
     * clash with either set.
     */
    private static final int PERMX_REQ_INTERNET = 24;
    private static final int PERMX_REQ_READ_PHONE_STATE = 26;
    private static final int PERMX_REQ_SYSTEM_ALERT_WINDOW = 30;
    private static final int PERMX_REQ_BROADCAST_STICKY = 31;
    private static final int PERMX_REQ_READ_CALL_LOG = 32;
    private static final int PERMX_REQ_READ_CONTACTS = 33;
    private static final int PERMX_REQ_WRITE_EXTERNAL_STORAGE = 34;

    /**
     * Settings-page spinners. SettingsFragment stores them here so the phone-state result handler
     * can refill spnDualSim once that permission has been granted.
     */
    private Spinner spnDualSim;
    private Spinner spnWhatsAppType;
    private Spinner spnWhatsAppWait;
    /**
     * Each counter counts the selection callbacks caused by filling its spinner, and a selection
     * is written to appSettings only once the counter has reached 2. The setters start it at 1
     * when the saved position is 0 and at 0 otherwise, because a move to a non-zero position
     * causes one extra callback.
     */
    private int iSpinnerCount_simid = 0;
    private int iSpinnerCount_watype = 0;
    private int iSpinnerCount_wawait = 0;

    /**
     * Permission names by index, as the check methods use them: 0 SMS, 1 contacts, 2 internet, 3
     * phone state, 4 overlay, 5 sticky broadcast, 6 call log, 7 storage. Both chains pick entries
     * by index rather than by walking the array, so reordering the array changes which permission
     * each step tests.
     */
    private static String[] MIN_SDK_PERMISSIONS = new String[]{
            "android.permission.SEND_SMS",
            "android.permission.READ_CONTACTS",
            "android.permission.INTERNET",
            "android.permission.READ_PHONE_STATE",
            "android.permission.SYSTEM_ALERT_WINDOW",
            "android.permission.BROADCAST_STICKY",
            "android.permission.READ_CALL_LOG",
            "android.permission.WRITE_EXTERNAL_STORAGE"
    };

    /**
     * Raw app-op codes that CheckPermissionsXiaomi hands to CheckPermUsingReflection, which passes
     * them unchanged to the hidden checkOp overload.
     */
    private int OP_SYSTEM_ALERT_WINDOW = 24;
    private int OP_POPUP_WINDOW = 10021;
    private int OP_AUTOSTART = 10008;

    /**
     * Settings object read by every page and dialog. newSendSMS, getSubscriptionId and
     * openWhatsApp each replace it with a freshly built AppSettings when they run, so other code
     * holding the old reference keeps reading the old object.
     */
    public AppSettings appSettings;

    /**
     * Back on the main page leaves the activity through the default handler. Back on the phones or
     * settings page returns to the main page instead. The page indices 0, 1 and 2 come from
     * SectionsPagerAdapter.getItem.
     */
    public void onBackPressed() {
        if (mViewPager.getCurrentItem() == 1) {
            super.onBackPressed();
        } else {
            mViewPager.setCurrentItem(1);
        }
    }

    /**
     * Starts the in-app update only when the server-reported latestVersion is above
     * BuildConfig.VERSION_CODE, the version built into this code.
     */
    private void StartUpdate(MainActivity mainActivity) {
        if (mainActivity.appSettings.latestVersion() > BuildConfig.VERSION_CODE) {
            // From Android O the app needs the grant to install unknown apps. Without it the user
            // is sent to that settings screen for the fixed package name in the URI and no
            // download starts, so the update has to be started again later, for example by tapping
            // the version label.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                if (!mainActivity.getPackageManager().canRequestPackageInstalls()) {
                    startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:dratanix.com.applisend.full")));
                } else { // install permission already granted
                    mainActivity.DownloadAndInstallUpdate(mainActivity, mainActivity.appSettings.latestVersion());
                }
            } else {
                // Below O this check is skipped and the download starts at once.
                mainActivity.DownloadAndInstallUpdate(mainActivity, mainActivity.appSettings.latestVersion());
            }
        }
    }

    /**
     * Fills the WhatsApp type spinner with two entries, where position 1 means the Business app.
     * The listener is attached before the adapter so that the callbacks caused by setup are
     * counted by iSpinnerCount_watype. The saved position is applied in a posted Runnable, after
     * the spinner's first layout.
     */
    private void setWhatsAppTypeSpinner(MainActivity mainActivity, Spinner spnWhatsAppType) {

        String[] spinnerItemsWhatsAppType = new String[]{
                "Standard",
                "Business"
        };

        ArrayAdapter<String> adapter = new ArrayAdapter<>(mainActivity, R.layout.list_text_view, spinnerItemsWhatsAppType);
        adapter.setDropDownViewResource(R.layout.list_text_view);

        // The stored flag maps to a position: false gives 0 (Standard) and true gives 1
        // (Business).
        int foundPosition = 0;
        if (mainActivity.appSettings.bIsWhatsAppBusiness()) {
            foundPosition = 1;
        }

        // Example: a saved Business choice gives position 1 and a counter of 0. The callback for
        // the adapter's default position 0 makes it 1, the posted setSelection(1) makes it 2, and
        // the next pick by the user is stored.
        if (foundPosition == 0)
            iSpinnerCount_watype = 1;
        else
            iSpinnerCount_watype = 0;

        spnWhatsAppType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Skips the callbacks caused by setup. After that, position 1 stores true and any
                // other position stores false.
                if (iSpinnerCount_watype < 2) {
                    iSpinnerCount_watype++;
                } else {
                    mainActivity.appSettings.setbIsWhatsAppBusiness(position == 1);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {

            }

        });

        spnWhatsAppType.setAdapter(adapter);
        final int SelectedPosition = foundPosition;
        // Posting puts the selection after the view's layout, so it arrives after the adapter's
        // own first callback and is counted second.
        spnWhatsAppType.post(new Runnable() {
            @Override
            public void run() {
                spnWhatsAppType.setSelection(SelectedPosition);
            }
        });

    }

    /**
     * Offers waits of 5 to 20 seconds, one per item, and keeps secondsToWaitWA in step with the
     * user's choice. Uses the same two-callback skip as the other spinners.
     */
    private void setWhatsAppWaitSpinner(MainActivity mainActivity, Spinner spnWhatsAppWait) {
        String[] spinnerItemsWhatsAppWait = new String[16];
        int i;
        // Item i shows i + 5, so the 16 items read 5, 6, and so on up to 20.
        for (i = 0; i < 16; i++) {
            spinnerItemsWhatsAppWait[i] = String.valueOf(i + 5);
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(mainActivity, R.layout.list_text_view, spinnerItemsWhatsAppWait);
        adapter.setDropDownViewResource(R.layout.list_text_view);

        // Maps the saved seconds back to an index. For example, 8 seconds gives 8 - 5 = 3, the
        // fourth item. This assumes the stored value lies between 5 and 20.
        final int foundPosition = mainActivity.appSettings.secondsToWaitWA() - 5;

        if (foundPosition == 0)
            iSpinnerCount_wawait = 1;
        else
            iSpinnerCount_wawait = 0;

        spnWhatsAppWait.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                if (iSpinnerCount_wawait < 2) {
                    iSpinnerCount_wawait++;
                } else {
                    // Stores the item's text parsed as an int, so the saved value is the number of
                    // seconds shown, not the list index.
                    mainActivity.appSettings.setsecondsToWaitWA(Integer.valueOf(parentView.getItemAtPosition(position).toString()));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {

            }

        });

        // The adapter is set after the listener, so the first callback it causes is counted.
        spnWhatsAppWait.setAdapter(adapter);
        spnWhatsAppWait.post(new Runnable() {
            @Override
            public void run() {
                spnWhatsAppWait.setSelection(foundPosition);
            }
        });
    }

    /**
     * Lists the active SIM cards and selects the one whose slot matches the saved iSimSlotIndex.
     * SettingsFragment calls it when READ_PHONE_STATE is already granted, and
     * onRequestPermissionsResult calls it again once that permission arrives.
     */
    private void setDualSimSpinner(MainActivity mainActivity, Spinner spnDualSim) {

        final SimcardInfo[] spinnerArray = getSimsInfo(mainActivity);
        int foundSimPosition = -1;

        ArrayAdapter<SimcardInfo> adapter = new ArrayAdapter<>(mainActivity, R.layout.list_text_view, spinnerArray);
        adapter.setDropDownViewResource(R.layout.list_text_view);

        int i;
        // Linear scan over the cards. If two entries share a slot, the later one wins.
        for (i = 0; i < spinnerArray.length; i++) {
            if (spinnerArray[i].getSimSlotIndex() == mainActivity.appSettings.iSimSlotIndex()) {
                foundSimPosition = i;
            }
        }

        // When nothing matches, the saved slot is reset to the first card's slot, or to 0 when no
        // cards were read, and the spinner shows position 0. With an empty list the spinner has no
        // items, and the reset slot 0 is what getSubscriptionId later searches for.
        if (foundSimPosition < 0) {
            if (spinnerArray.length > 0) {
                mainActivity.appSettings.setiSimSlotIndex(spinnerArray[0].getSimSlotIndex());
            } else {
                mainActivity.appSettings.setiSimSlotIndex(0);
            }
            foundSimPosition = 0;
        }

        if (foundSimPosition == 0)
            iSpinnerCount_simid = 1;
        else
            iSpinnerCount_simid = 0;

        spnDualSim.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                if (iSpinnerCount_simid < 2) {
                    iSpinnerCount_simid++;
                } else {
                    // Stores the slot index of the picked card, not its list position.
                    // getSubscriptionId later maps that slot back to a subscription id.
                    mainActivity.appSettings.setiSimSlotIndex(((SimcardInfo) parentView.getItemAtPosition(position)).getSimSlotIndex());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {

            }

        });

        spnDualSim.setAdapter(adapter);

        final int SelectedPosition = foundSimPosition;
        // Example: a saved slot found at position 1 sets the counter to 0. The callback for the
        // default position 0 and the posted setSelection(1) bring it to 2, and later picks by the
        // user are saved.
        spnDualSim.post(new Runnable() {
            @Override
            public void run() {
                spnDualSim.setSelection(SelectedPosition);
            }
        });
    }

    /**
     * Reloads the sent-numbers list from the database into a new adapter, updates the count label
     * and returns the number of rows. It needs the views that PhonesFragment stored on
     * mainActivity. The count is read through this activity's rvAdapter, which is the new adapter
     * only when mainActivity is this same activity.
     */
    public int LoadPhoneNumbersList(MainActivity mainActivity, int selected_position) {
        dbHan myDbHan = new dbHan(mainActivity.getApplicationContext(), mainActivity.appSettings.bShouldLog());
        List<SavedPhoneNumberInfo> myList = null;

        // A selected_position of NO_POSITION means nothing is selected. The four row-action
        // buttons get their disabled images and lose their click listeners.
        if (selected_position == RecyclerView.NO_POSITION) {
            mainActivity.tb_whatsapp.setBackground(mainActivity.getResources().getDrawable(R.drawable.tb_whatsapp_disabled, null));
            mainActivity.tb_whatsapp.setOnClickListener(null);
            mainActivity.tb_sms.setBackground(mainActivity.getResources().getDrawable(R.drawable.tb_sms_disabled, null));
            mainActivity.tb_sms.setOnClickListener(null);
            mainActivity.tb_add_to_contacts.setBackground(mainActivity.getResources().getDrawable(R.drawable.tb_add_to_contacts_disabled, null));
            mainActivity.tb_add_to_contacts.setOnClickListener(null);
            mainActivity.tb_delete.setBackground(mainActivity.getResources().getDrawable(R.drawable.tb_delete_disabled, null));
            mainActivity.tb_delete.setOnClickListener(null);
        }
        // The language flag picks a Hebrew or an English label for unknown entries, and that label
        // is passed to getAllNumbersTable.
        if (mainActivity.appSettings.bIsHebrew()) {
            myList = myDbHan.getAllNumbersTable("לא ידוע");
        } else {
            myList = myDbHan.getAllNumbersTable("Unknown");
        }
        // The database handle is closed before the list is given to the adapter, so the adapter
        // works only from the returned List.
        myDbHan.close();

        mainActivity.rvPhones.setHasFixedSize(true);
        // A new layout manager and adapter are made on every call, which resets the list's scroll
        // position.
        mainActivity.rvLayoutManager = new LinearLayoutManager(mainActivity);
        mainActivity.rvPhones.setLayoutManager(mainActivity.rvLayoutManager);
        mainActivity.rvAdapter = new RvPhonesAdapter(mainActivity, myList);
        mainActivity.rvPhones.setAdapter(mainActivity.rvAdapter);
        // Passes the caller's row index, or NO_POSITION, to the new adapter's selected_position
        // field.
        mainActivity.rvAdapter.selected_position = selected_position;
        int icount = rvAdapter.getItemCount();
        // Example: three rows with English selected give the label "3 Phones Sent".
        if (mainActivity.appSettings.bIsHebrew()) {
            mainActivity.lblPhonesList.setText(String.valueOf(icount) + " מספרים שנשלחו");
        } else {
            mainActivity.lblPhonesList.setText(String.valueOf(icount) + " Phones Sent");
        }
        return icount;
    }

    /**
     * Builds the client message with the card link and sends it as a multipart SMS on the SIM
     * chosen in settings. The Toast reports only the hand-off to SmsManager; send and delivery
     * results come later through the two pending broadcasts.
     */
    public void newSendSMS(String strPhoneNumber, MainActivity mainActivity) {
        // send the client message as SMS to the given number, using the selected SIM

        appSettings = new AppSettings(mainActivity);

        // If building the text throws, strMessage keeps its empty start value and the send below
        // still runs.
        String strMessage = "";
        try {
            // The choice is made on ClientUrl, but the text comes from ClientUrlHTTPS. The id is
            // URL encoded with spaces as %20; for example, the id "a b" appears in the link as
            // a%20b. The placeholder is only replaced when indexOf finds it after position 0.
            if (appSettings.ClientUrl().indexOf("$$KEY$$") > 0) {
                strMessage = appSettings.ClientMessage() + " " + appSettings.ClientUrlHTTPS().replace("$$KEY$$", URLEncoder.encode(appSettings.ApplicardId(), "utf8").replace("+", "%20")) + "\r\n- sent using Applisend";
            } else {
                strMessage = appSettings.ClientMessage() + " " + appSettings.ClientUrlHTTPS() + "\r\n- sent using Applisend";
            }
        } catch (Exception ex) {
        }

        try {
            // Both pending intents use request code 0 and no flags, so every send shares the same
            // two PendingIntent tokens. Receivers tell them apart only by their action strings.
            Intent sentIntent = new Intent("SENT_SMS_ACTION");
            PendingIntent sentPI = PendingIntent.getBroadcast(mainActivity, 0, sentIntent, 0);

            Intent deliveredIntent = new Intent("DELIVERED_SMS_ACTION");
            PendingIntent deliveredPI = PendingIntent.getBroadcast(mainActivity, 0, deliveredIntent, 0);

            SmsManager smsManager = null;
            try {
                // getSubscriptionId returns the id for the saved slot, or 0 when no card matches.
                // If the lookup throws, the default SIM's manager is used instead.
                smsManager = SmsManager.getSmsManagerForSubscriptionId(getSubscriptionId(mainActivity));
            } catch (Exception ex) {
                smsManager = SmsManager.getDefault();
            }

            // divideMessage splits the text into SMS-sized parts; a short text gives a single
            // part. Each part gets the same sent and delivered intent, because the intent lists
            // must be as long as the part list.
            ArrayList<String> divide = smsManager.divideMessage(strMessage);
            int c = divide.size();
            ArrayList<PendingIntent> sentPIList = new ArrayList<>(c);
            ArrayList<PendingIntent> deliveredPIList = new ArrayList<>(c);
            for (int i = 0; i < c; i++) {
                sentPIList.add(sentPI);
                deliveredPIList.add(deliveredPI);
            }

            // The second argument is the service-centre address; null uses the default one.
            smsManager.sendMultipartTextMessage(strPhoneNumber, null, divide, sentPIList, deliveredPIList);

            if (appSettings.bIsHebrew()) {
                Toast.makeText(mainActivity, "SMS נשלח", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(mainActivity, "SMS Sent", Toast.LENGTH_LONG).show();
            }
        } catch (Exception ex) {
            // Failures are logged under number 11 and shown to the user with the exception text.
            logHan LogHandler = new logHan();
            LogHandler.AddToLog(mainActivity, MODULE_NAME, "newSendSMS", 11, "Error: " + ex.toString());

            Toast.makeText(mainActivity, "Error\n" + ex.toString(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the subscription id of the active card in the saved slot, or 0 when none matches.
     * This includes the case where phone-state permission is missing and getSimsInfo returns an
     * empty array.
     */
    public int getSubscriptionId(MainActivity mainActivity) {

        appSettings = new AppSettings(mainActivity);

        SimcardInfo[] myInfo = getSimsInfo(mainActivity);
        int i;
        for (i = 0; i < myInfo.length; i++) {
            if (myInfo[i].getSimSlotIndex() == appSettings.iSimSlotIndex()) {
                return myInfo[i].getSubscriptionId();
            }
        }

        return 0;
    }

    /**
     * Reads the active subscriptions into SimcardInfo objects in list order. It returns an empty
     * array, never null. Without READ_PHONE_STATE it logs number 13 and shows a Toast. On any
     * exception it logs number 14 and returns whatever it had gathered.
     */
    public static SimcardInfo[] getSimsInfo(MainActivity mainActivity) {

        List<SimcardInfo> simcardInfos = new ArrayList<>();

        try {

            // The manager is created before the permission check; only reading the subscription
            // list needs the permission.
            SubscriptionManager subscriptionManager = SubscriptionManager.from(mainActivity);

            if (ActivityCompat.checkSelfPermission(mainActivity, Manifest.permission.READ_PHONE_STATE) ==
                    PackageManager.PERMISSION_GRANTED) {
                List<SubscriptionInfo> myList = subscriptionManager.getActiveSubscriptionInfoList();

                int i;
                for (i = 0; i < myList.size(); i++) {
                    SubscriptionInfo mySubscriptionInfo = myList.get(i);
                    // Null entries in the list are skipped rather than copied.
                    if (mySubscriptionInfo != null) {
                        SimcardInfo simcardInfo = new SimcardInfo();
                        // The display name is a CharSequence and is stored as a String.
                        simcardInfo.setDisplayName(mySubscriptionInfo.getDisplayName().toString());
                        simcardInfo.setSimSlotIndex(mySubscriptionInfo.getSimSlotIndex());
                        simcardInfo.setCountryIso(mySubscriptionInfo.getCountryIso());
                        simcardInfo.setSubscriptionId(mySubscriptionInfo.getSubscriptionId());
                        simcardInfos.add(simcardInfo);
                    }
                }
            } else {
                logHan LogHandler = new logHan();
                LogHandler.AddToLog(mainActivity, MODULE_NAME, "getSimsInfo", 13, "Error: no permissions for READ_PHONE_STATE");

                // The Toast text reads mainActivity.appSettings, so that field must be set before
                // this method runs.
                if (mainActivity.appSettings.bIsHebrew()) {
                    Toast.makeText(mainActivity,
                            "אין הרשאות מתאימות לקריאת כרטיס הסים",
                            Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(mainActivity,
                            "No permissions to read Simcard info",
                            Toast.LENGTH_LONG).show();

                }
            }

        } catch (Exception ex) {
            logHan LogHandler = new logHan();
            LogHandler.AddToLog(mainActivity, MODULE_NAME, "getSimsInfo", 14, "Error: " + ex.toString());
        }

        return simcardInfos.toArray(new SimcardInfo[0]);
    }

    /**
     * Opens a chat in WhatsApp or WhatsApp Business with the same message text that newSendSMS
     * sends. The app is chosen by bIsWhatsAppBusiness. If that package is not installed, only a
     * Toast is shown and nothing is launched.
     */
    public void openWhatsApp(String strPhoneNumber, Context context) {
        try {
            boolean shouldIOpenWhatsApp = false;

            appSettings = new AppSettings(context);

            String strMessage = "";
            if (appSettings.ClientUrl().indexOf("$$KEY$$") > 0) {
                strMessage = appSettings.ClientMessage() + " " + appSettings.ClientUrlHTTPS().replace("$$KEY$$", URLEncoder.encode(appSettings.ApplicardId(), "utf8").replace("+", "%20")) + "\r\n- sent using Applisend";
            } else {
                strMessage = appSettings.ClientMessage() + " " + appSettings.ClientUrlHTTPS() + "\r\n- sent using Applisend";
            }

            Uri uri = Uri.parse("whatsapp://send?phone=" + strPhoneNumber + "&text=" + Uri.encode(strMessage));
            Intent sendIntent = new Intent(Intent.ACTION_VIEW, uri);
            // setPackage pins the intent to the chosen app, so the other WhatsApp variant is never
            // offered.
            if (appSettings.bIsWhatsAppBusiness()) {
                if (doesPackageExist("com.whatsapp.w4b")) {
                    sendIntent.setPackage("com.whatsapp.w4b");
                    shouldIOpenWhatsApp = true;
                } else {
                    if (appSettings.bIsHebrew()) {
                        Toast.makeText(context, "אפליקציית Whatsapp Business לא נמצאה", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(context, "Whatsapp Business application not found", Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                if (doesPackageExist("com.whatsapp")) {
                    sendIntent.setPackage("com.whatsapp");
                    shouldIOpenWhatsApp = true;
                } else {
                    if (appSettings.bIsHebrew()) {
                        Toast.makeText(context, "אפליקציית Whatsapp לא נמצאה", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(context, "Whatsapp application not found", Toast.LENGTH_LONG).show();
                    }
                }
            }

            // Launches only when the chosen package was found. An error anywhere above ends in a
            // Toast with the exception text.
            if (shouldIOpenWhatsApp) {
                context.startActivity(sendIntent);
            }
        } catch (Exception ex) {
            Toast.makeText(context, "Error\n" + ex.toString(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns whether the package is installed. getPackageInfo throws NameNotFoundException when
     * it is not.
     */
    public boolean doesPackageExist(String targetPackage) {
        PackageManager pm = getPackageManager();
        try {
            pm.getPackageInfo(targetPackage, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }

        return true;
    }

    /**
     * Handles a new launch intent while the activity already exists. setIntent must come first so
     * that the getIntent calls read the new extras. An update intent opens the settings page and
     * starts the update.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        setIntent(intent);
        boolean bIsUpdateIntent = getIntent().getBooleanExtra("startUpdate", false);
        boolean bIsMustUpdate = getIntent().getBooleanExtra("mustInstall", false);
        if (bIsUpdateIntent) {
            // With mustInstall set, an inactive app is switched to active before the update
            // starts.
            if (bIsMustUpdate && !appSettings.bIsActive()) {
                appSettings.setbIsActive(true);
            }
            mViewPager.setCurrentItem(2);
            StartUpdate(this);
        }
    }

    /**
     * Runs the permission chain on every start: CheckPermissionsXiaomi when the manufacturer check
     * matches and the SDK is M or later, otherwise CheckPermissions. It then reloads the phones
     * list if an id is stored. Any exception is swallowed, including the one raised while the row
     * buttons are still null because PhonesFragment has not built its view.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Only the first instance is stored here; PhonesFragment.onCreateView later points the
        // field at its own host.
        if (_mainActivity == null)
            _mainActivity = this;

        try {
            if (android.os.Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")) {
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
                    CheckPermissions();
                } else {
                    CheckPermissionsXiaomi(_mainActivity);
                }
            } else {
                CheckPermissions(); // Not Xiaomi
            }

            // With no stored id, the list is not loaded.
            if (_mainActivity.appSettings.ApplicardId().length() > 0) {
                LoadPhoneNumbersList(_mainActivity, RecyclerView.NO_POSITION);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Order matters here: appSettings is created before the pager adapter, so the fragments, which
     * read mainActivity.appSettings in onCreateView, find it already set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // permitAll lifts the StrictMode checks on this thread. That lets the fragments' page and
        // image downloads run on the main thread from dialog clicks without raising
        // NetworkOnMainThreadException.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        setContentView(R.layout.activity_main);

        appSettings = new AppSettings(MainActivity.this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        mViewPager = findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        try {
            // Transmit logs
            logHan LogHandler = new logHan();
            // Any exception from the log upload is caught, so startup continues.
            LogHandler.TransmitLogs(getApplicationContext(), true);
        } catch (Exception e) {
        }

        // Launch extras: startUpdate opens the settings page (index 2) and starts the update;
        // otherwise the main page (index 1) is shown.
        boolean bIsUpdateIntent = getIntent().getBooleanExtra("startUpdate", false);
        boolean bIsMustUpdate = getIntent().getBooleanExtra("mustInstall", false);
        if (bIsUpdateIntent) {
            if (bIsMustUpdate && !appSettings.bIsActive()) {
                appSettings.setbIsActive(true);
            }
            mViewPager.setCurrentItem(2);
            StartUpdate(this);
        } else {
            mViewPager.setCurrentItem(1); // open main form
        }

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int i) {
                // Page 1 shows the settings icon in the current language. Any other page shows a
                // close icon, because the same button then returns to page 1.
                if (i == 1) {
                    ImageButton settingsButton = findViewById(R.id.cmdSettings);
                    settingsButton.setImageResource(0);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        if (appSettings.bIsHebrew()) {
                            settingsButton.setImageDrawable(getResources().getDrawable(R.drawable.settings_he, getApplicationContext().getTheme()));
                        } else {
                            settingsButton.setImageDrawable(getResources().getDrawable(R.drawable.settings_en, getApplicationContext().getTheme()));
                        }
                    } else {
                        if (appSettings.bIsHebrew()) {
                            settingsButton.setImageDrawable(getResources().getDrawable(R.drawable.settings_he));
                        } else {
                            settingsButton.setImageDrawable(getResources().getDrawable(R.drawable.settings_en));
                        }
                    }

                } else {

                    if (i == 2) {
                        TextView lblVersion = findViewById(R.id.lblVersion);
                        // The version label is green only when SettingsFragment found a newer
                        // version, so the shake runs only then. Changing that colour in
                        // SettingsFragment also stops this animation.
                        if (lblVersion.getCurrentTextColor() == getResources().getColor(android.R.color.holo_green_light, null)) {
                            lblVersion.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake));
                        }
                    }

                    ImageButton settingsButton = findViewById(R.id.cmdSettings);
                    settingsButton.setImageResource(0);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        settingsButton.setImageDrawable(getResources().getDrawable(R.drawable.close_icon, getApplicationContext().getTheme()));
                    } else {
                        settingsButton.setImageDrawable(getResources().getDrawable(R.drawable.close_icon));
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });

        // Sets the starting icon. Only Hebrew replaces the drawable; otherwise the button keeps
        // whatever the layout gives it.
        ImageButton settingsButton = findViewById(R.id.cmdSettings);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (appSettings.bIsHebrew()) {
                settingsButton.setImageDrawable(getResources().getDrawable(R.drawable.settings_he, getApplicationContext().getTheme()));
            }
        } else {
            if (appSettings.bIsHebrew()) {
                settingsButton.setImageDrawable(getResources().getDrawable(R.drawable.settings_he));
            }
        }

        // Toggles between the main page and the settings page. From the phones page it goes to the
        // main page.
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mViewPager.getCurrentItem() != 1) {
                    mViewPager.setCurrentItem(1);
                } else {
                    mViewPager.setCurrentItem(2);
                }
            }
        });

        // The channel is created only from Android O, where notification channels exist.
        createNotificationChannel(getApplicationContext());
    }

    private void createNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, "Applisend-Notify", NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription("Applisend-Notify");
            NotificationManager nm = context.getSystemService(NotificationManager.class);
            nm.createNotificationChannel(notificationChannel);
        }
    }

    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap bitmap = null;
            try {
                InputStream in = new java.net.URL(urldisplay).openStream();
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return bitmap;
        }

        protected void onPostExecute(Bitmap result) {
            bmImage.setImageBitmap(result);
        }
    }

    /**
     * Calls AppOpsManager.checkOp(int, int, String) through reflection, because that raw-code
     * overload is not in the public API, and returns true only for MODE_ALLOWED. Any failure,
     * including a missing method, gives false, which the caller treats as not granted and answers
     * with a prompt.
     */
    public static boolean CheckPermUsingReflection(Context context, int OpItem) {
        boolean bRet = false;
        try {
            AppOpsManager checker = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            Class clazz = AppOpsManager.class;
            Method method = clazz.getMethod("checkOp", int.class, int.class, String.class);
            int result;
            // Outside a binder call, Binder.getCallingUid returns this process's uid, so the check
            // is made for this app.
            result = (int) (method.invoke(checker, OpItem, Binder.getCallingUid(), context.getApplicationContext().getPackageName()));
            if (result == AppOpsManager.MODE_ALLOWED) {
                bRet = true;
            }

        } catch (Exception ex) {

        }
        return bRet;
    }

    /**
     * Treats a permission as granted only when both the runtime grant and its app-op mode allow
     * it. For a permission that maps to no app op, the method returns true without using the
     * runtime result.
     */
    @TargetApi(23)
    private boolean checkSelfPermissionForXiaomi(Context context, String permission) {
        boolean bRet = true;
        int result;
        result = ContextCompat.checkSelfPermission(this, permission);

        AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        // permissionToOp gives the app-op name for a runtime permission, or null when the
        // permission has none.
        String op = AppOpsManager.permissionToOp(permission);
        if (op != null) {
            int opResult = appOpsManager.checkOp(op, android.os.Process.myUid(), context.getPackageName());
            bRet = (result == PackageManager.PERMISSION_GRANTED) && (opResult == AppOpsManager.MODE_ALLOWED);
        }
        return bRet;
    }

    /**
     * Each goTo helper builds an explicit intent for one vendor settings screen, starts it only if
     * something resolves it, and returns whether it started. FLAG_ACTIVITY_NEW_TASK lets it start
     * from any Context, not only an activity.
     */
    private static boolean goToMiuiAutostartActivity_V7(Context context) {
        Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
        intent.setClassName("com.miui.securitycenter", "com.miui.appmanager.ApplicationsDetailsActivity");
        intent.putExtra("package_name", context.getPackageName());
        intent.putExtra("package_label", context.getApplicationInfo().name);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (isIntentAvailable(intent, context)) {
            context.startActivity(intent);
            return true;
        }
        return false;
    }

    /**
     * Opens the vendor permission editor for this package, which is named by the extra_pkgname
     * extra.
     */
    private static boolean goToMiuiPermissionActivity_V7(Context context) {
        Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
        intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.AppPermissionsEditorActivity");
        intent.putExtra("extra_pkgname", context.getPackageName());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (isIntentAvailable(intent, context)) {
            context.startActivity(intent);
            return true;
        }
        return false;
    }

    /**
     * Opens the vendor battery-saver screen for this app, passing the same package_name and
     * package_label extras as the autostart screen.
     */
    private static boolean goToMiuiBattery_V7(Context context) {
        Intent intent = new Intent();
        intent.setClassName("com.miui.powerkeeper", "com.miui.powerkeeper.ui.HiddenAppsConfigActivity");
        intent.putExtra("package_name", context.getPackageName());
        intent.putExtra("package_label", context.getApplicationInfo().name);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (isIntentAvailable(intent, context)) {
            context.startActivity(intent);
            return true;
        }
        return false;
    }

    /**
     * Fallback that XIAOMI_PromptForAutostart tries when the first autostart helper finds no
     * matching activity.
     */
    private static boolean goToMiuiAutostartActivity_V8(Context context) {
        Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
        intent.setClassName("com.miui.securitycenter", "com.miui.appmanager.ApplicationsDetailsActivity");
        intent.putExtra("package_name", context.getPackageName());
        intent.putExtra("package_label", context.getApplicationInfo().name);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (isIntentAvailable(intent, context)) {
            context.startActivity(intent);
            return true;
        }
        return false;
    }

    /**
     * Fallback used when goToMiuiPermissionActivity_V7 finds nothing. It targets a different
     * editor activity in the same package.
     */
    private static boolean goToMiuiPermissionActivity_V8(Context context) {
        Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
        intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
        intent.putExtra("extra_pkgname", context.getPackageName());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (isIntentAvailable(intent, context)) {
            context.startActivity(intent);
            return true;
        }
        return false;
    }

    /**
     * Returns true when at least one activity matches with MATCH_DEFAULT_ONLY, so the helpers
     * never start an intent that nothing can handle.
     */
    private static boolean isIntentAvailable(Intent intent, Context context) {
        if (intent == null) {
            return false;
        }
        final PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> list =
                packageManager.queryIntentActivities(intent,
                        PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    /**
     * Shows a localized confirmation. Open sends the user to the system overlay-permission screen
     * for this package. The dialog cannot be dismissed by touching outside it.
     */
    private void ANDROID_PromptForOverlayPermissions(Context context) {
        LayoutInflater li = LayoutInflater.from(context);
        View promptsView;
        String confirmOpen, confirmCancel;

        if (appSettings.bIsHebrew()) {
            promptsView = li.inflate(R.layout.confirmation_prompt_he, null);
            TextView confirmMessage = promptsView.findViewById(R.id.textView2);
            confirmMessage.setText("במסך הבא, נא לאפשר הצגה על אפליקציות אחרות");
            confirmOpen = "פתח";
            confirmCancel = "בטל";
        } else {
            promptsView = li.inflate(R.layout.confirmation_prompt_en, null);
            TextView confirmMessage = promptsView.findViewById(R.id.textView2);
            confirmMessage.setText("In the next screen, please enable Display over other apps");
            confirmOpen = "Open";
            confirmCancel = "Cancel";
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
        alertDialogBuilder.setView(promptsView);

        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton(confirmOpen, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + getPackageName()));
                        startActivity(intent);
                    }
                })
                .setNegativeButton(confirmCancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

        AlertDialog alertDialog = alertDialogBuilder.create();

        // Returning true for every key means no other key reaches the dialog; Back still closes it
        // through cancel. The other prompts in this class use the same listener.
        alertDialog.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode,
                                 KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    arg0.cancel();
                }
                return true;
            }
        });

        alertDialog.show();
    }

    /**
     * Open tries the first autostart screen and falls back to the second when the first does not
     * resolve. If neither resolves, nothing opens.
     */
    private void XIAOMI_PromptForAutostart(Context context) {
        LayoutInflater li = LayoutInflater.from(context);
        View promptsView;
        String confirmOpen, confirmCancel;

        if (appSettings.bIsHebrew()) {
            promptsView = li.inflate(R.layout.confirmation_prompt_he, null);
            TextView confirmMessage = promptsView.findViewById(R.id.textView2);
            confirmMessage.setText("במסך הבא, נא לאפשר הפעלה אוטומטית");
            confirmOpen = "פתח";
            confirmCancel = "בטל";
        } else {
            promptsView = li.inflate(R.layout.confirmation_prompt_en, null);
            TextView confirmMessage = promptsView.findViewById(R.id.textView2);
            confirmMessage.setText("In the next screen, please enable Autostart permissions");
            confirmOpen = "Open";
            confirmCancel = "Cancel";
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
        alertDialogBuilder.setView(promptsView);

        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton(confirmOpen,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if (!goToMiuiAutostartActivity_V7(context)) {
                                    goToMiuiAutostartActivity_V8(context);
                                }
                            }
                        })
                .setNegativeButton(confirmCancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

        AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode,
                                 KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    arg0.cancel();
                }
                return true;
            }
        });

        alertDialog.show();
    }

    /**
     * Used for both the system-alert-window op and the popup op. Open tries the two
     * permission-editor screens in turn.
     */
    private void XIAOMI_PromptForPopupWindows(Context context) {
        LayoutInflater li = LayoutInflater.from(context);
        View promptsView;
        String confirmOpen, confirmCancel;

        if (appSettings.bIsHebrew()) {
            promptsView = li.inflate(R.layout.confirmation_prompt_he, null);
            TextView confirmMessage = promptsView.findViewById(R.id.textView2);
            confirmMessage.setText("במסך הבא, נא לאפשר הרשאות להצגת חלונות קופצים וחלון קופץ ברקע");
            confirmOpen = "פתח";
            confirmCancel = "בטל";
        } else {
            promptsView = li.inflate(R.layout.confirmation_prompt_en, null);
            TextView confirmMessage = promptsView.findViewById(R.id.textView2);
            confirmMessage.setText("In the next screen, please enable permissions for popup windows and popup window running in background");
            confirmOpen = "Open";
            confirmCancel = "Cancel";
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
        alertDialogBuilder.setView(promptsView);

        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton(confirmOpen,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if (!goToMiuiPermissionActivity_V7(context)) {
                                    goToMiuiPermissionActivity_V8(context);
                                }
                            }
                        })
                .setNegativeButton(confirmCancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

        AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode,
                                 KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    arg0.cancel();
                }
                return true;
            }
        });

        alertDialog.show();
    }

    /**
     * Explains the battery step. Open goes to the vendor battery screen, and nothing happens if
     * that screen does not resolve.
     */
    private void XIAOMI_PromptForBatteryOptimization(Context context) {
        LayoutInflater li = LayoutInflater.from(context);
        View promptsView;
        String confirmOpen, confirmCancel;

        if (appSettings.bIsHebrew()) {
            promptsView = li.inflate(R.layout.confirmation_prompt_he, null);
            TextView confirmMessage = promptsView.findViewById(R.id.textView2);
            confirmMessage.setText("במסך הבא, נא לבטל הגבלות או חסכון בסוללה");
            confirmOpen = "פתח";
            confirmCancel = "בטל";
        } else {
            promptsView = li.inflate(R.layout.confirmation_prompt_en, null);
            TextView confirmMessage = promptsView.findViewById(R.id.textView2);
            confirmMessage.setText("In the next screen, please disable battery saver and/or restrictions");
            confirmOpen = "Open";
            confirmCancel = "Cancel";
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
        alertDialogBuilder.setView(promptsView);

        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton(confirmOpen,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                goToMiuiBattery_V7(context);
                            }
                        })
                .setNegativeButton(confirmCancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

        AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode,
                                 KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    arg0.cancel();
                }
                return true;
            }
        });

        alertDialog.show();
    }

    /**
     * Vendor variant of the permission chain. Each step tests one item, asks for it and returns,
     * and onRequestPermissionsResult calls this method again after a grant to test the next item.
     * Runtime permissions come first, then three app ops checked by reflection, then battery
     * optimisation. A refused step ends the chain until the next onStart or the next creation of
     * the settings page.
     */
    public void CheckPermissionsXiaomi(Context context) // For Xiaomi only !!!
    {
        // SMS
        if (!checkSelfPermissionForXiaomi(context, MIN_SDK_PERMISSIONS[0])) {
            String[] myPermission = new String[1];
            myPermission[0] = Manifest.permission.SEND_SMS;
            ActivityCompat.requestPermissions(MainActivity.this, myPermission, PERMX_REQ_SEND_SMS);
            return;
        }

        // READ_CONTACTS
        if (!checkSelfPermissionForXiaomi(context, MIN_SDK_PERMISSIONS[1])) {
            String[] myPermission = new String[1];
            myPermission[0] = Manifest.permission.READ_CONTACTS;
            ActivityCompat.requestPermissions(MainActivity.this, myPermission, PERMX_REQ_READ_CONTACTS);
            return;
        }

        // INTERNET
        if (!checkSelfPermissionForXiaomi(context, MIN_SDK_PERMISSIONS[2])) {
            String[] myPermission = new String[1];
            myPermission[0] = Manifest.permission.INTERNET;
            ActivityCompat.requestPermissions(MainActivity.this, myPermission, PERMX_REQ_INTERNET);
            return;
        }

        // READ_PHONE_STATE
        if (!checkSelfPermissionForXiaomi(context, MIN_SDK_PERMISSIONS[3])) {
            String[] myPermission = new String[1];
            myPermission[0] = Manifest.permission.READ_PHONE_STATE;
            ActivityCompat.requestPermissions(MainActivity.this, myPermission, PERMX_REQ_READ_PHONE_STATE);
            return;
        }

        // BROADCAST_STICKY
        if (!checkSelfPermissionForXiaomi(context, MIN_SDK_PERMISSIONS[5])) {
            String[] myPermission = new String[1];
            myPermission[0] = Manifest.permission.BROADCAST_STICKY;
            // The result handler does not call back for this code, so the chain pauses after this
            // request until the next start.
            ActivityCompat.requestPermissions(MainActivity.this, myPermission, PERMX_REQ_BROADCAST_STICKY);
            return;
        }

        // READ_CALL_LOG
        if (!checkSelfPermissionForXiaomi(context, MIN_SDK_PERMISSIONS[6])) {
            String[] myPermission = new String[1];
            myPermission[0] = Manifest.permission.READ_CALL_LOG;
            ActivityCompat.requestPermissions(MainActivity.this, myPermission, PERMX_REQ_READ_CALL_LOG);
            return;
        }

        // WRITE_EXTERNAL_STORAGE
        if (!checkSelfPermissionForXiaomi(context, MIN_SDK_PERMISSIONS[7])) {
            String[] myPermission = new String[1];
            myPermission[0] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
            ActivityCompat.requestPermissions(MainActivity.this, myPermission, PERMX_REQ_WRITE_EXTERNAL_STORAGE);
            return;
        }

        // ENABLE SYSTEM ALERT WINDOWS
        if (!CheckPermUsingReflection(context, OP_SYSTEM_ALERT_WINDOW)) {
            XIAOMI_PromptForPopupWindows(context);
            return;
        }

        // ENABLE POPUP
        if (!CheckPermUsingReflection(context, OP_POPUP_WINDOW)) {
            XIAOMI_PromptForPopupWindows(context);
            return;
        }

        // ENABLE AUTOSTART
        if (!CheckPermUsingReflection(context, OP_AUTOSTART)) {
            XIAOMI_PromptForAutostart(context);
            return;
        }

        // DISABLE BATTERY OPTIMISATION
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            String packageName = context.getPackageName();
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            Intent intent = new Intent();

            // When the app is still battery-optimised, both the system exemption request and the
            // vendor battery dialog are started. The dialog is built on _mainActivity.
            if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + packageName));
                startActivity(intent);
                XIAOMI_PromptForBatteryOptimization(_mainActivity);
            }
        }
    }

    /**
     * Generic chain, used on other devices and on that vendor below Android M. Each step returns
     * after one request, and onRequestPermissionsResult calls this method again after a grant.
     */
    public void CheckPermissions() {
        // Permission are granted in the following order :
        // 1. SEND_SMS
        // 2. READ_CONTACTS
        // 3. INTERNET
        // 4. READ_CALL_LOG
        // 5. READ_PHONE_STATE
        // 6. SYSTEM_ALERT_WINDOW
        // 7. BROADCAST_STICKY
        // 8. EXTERNAL STORAGE
        // 9. DISABLE BATTERY OPTIMISATIONS

        // SEND_SMS
        if (ContextCompat.checkSelfPermission(this, MIN_SDK_PERMISSIONS[0]) != PackageManager.PERMISSION_GRANTED) {
            // The PERM_REQ code sent with each request tells the result handler which step
            // answered.
            ActivityCompat.requestPermissions(MainActivity.this, new String[]{MIN_SDK_PERMISSIONS[0]}, PERM_REQ_SEND_SMS);
            return;
        }

        // READ_CONTACTS
        if (ContextCompat.checkSelfPermission(this, MIN_SDK_PERMISSIONS[1]) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(MainActivity.this, new String[]{MIN_SDK_PERMISSIONS[1]}, PERM_REQ_READ_CONTACTS);
            return;
        }

        // INTERNET
        if (ContextCompat.checkSelfPermission(this, MIN_SDK_PERMISSIONS[2]) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(MainActivity.this, new String[]{MIN_SDK_PERMISSIONS[2]}, PERM_REQ_INTERNET);
            return;
        }

        // READ_CALL_LOG
        if (ContextCompat.checkSelfPermission(this, MIN_SDK_PERMISSIONS[6]) != PackageManager.PERMISSION_GRANTED) {
            // Index 6 (call log) is tested before index 3 (phone state), following the numbered
            // order above rather than the array order.
            ActivityCompat.requestPermissions(MainActivity.this, new String[]{MIN_SDK_PERMISSIONS[6]}, PERM_REQ_READ_CALL_LOG);
            return;
        }

        // READ_PHONE_STATE
        if (ContextCompat.checkSelfPermission(this, MIN_SDK_PERMISSIONS[3]) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(MainActivity.this, new String[]{MIN_SDK_PERMISSIONS[3]}, PERM_REQ_READ_PHONE_STATE);
            return;
        }

        // SYSTEM_ALERT_WINDOW
        if (ContextCompat.checkSelfPermission(this, MIN_SDK_PERMISSIONS[4]) != PackageManager.PERMISSION_GRANTED) {
            // Overlay access is granted in system settings, not in a runtime dialog. When
            // canDrawOverlays is false, a prompt opens that screen and the chain stops; with
            // overlay access already granted, the chain goes on.
            if (!Settings.canDrawOverlays(this)) {
                ANDROID_PromptForOverlayPermissions(this);
                return;
            }
        }

        // BROADCAST_STICKY
        if (ContextCompat.checkSelfPermission(this, MIN_SDK_PERMISSIONS[5]) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(MainActivity.this, new String[]{MIN_SDK_PERMISSIONS[5]}, PERM_REQ_BROADCAST_STICKY);
            return;
        }

        // WRITE_EXTERNAL_STORAGE
        if (ContextCompat.checkSelfPermission(this, MIN_SDK_PERMISSIONS[7]) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(MainActivity.this, new String[]{MIN_SDK_PERMISSIONS[7]}, PERM_REQ_WRITE_EXTERNAL_STORAGE);
            return;
        }

        // DISABLE BATTERY OPTIMISATION
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            // Last step, from Android M: asks the system to exempt the app from battery
            // optimisation when it is not exempt yet. Nothing follows, so the chain ends here.
            Intent intent = new Intent();
            String packageName = getPackageName();
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + packageName));
                startActivity(intent);
            }
        }
    }

    /**
     * Sends each answered request back to the chain that made it: PERM_REQ codes to
     * CheckPermissions and PERMX codes to CheckPermissionsXiaomi. The chain continues only when
     * the first result is granted. An empty result array counts as not granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERM_REQ_SEND_SMS: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    CheckPermissions();
                }
                return;
            }
            case PERM_REQ_READ_CONTACTS: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    CheckPermissions();
                }
                return;
            }
            // Sticky-broadcast results never call the chain again, whether granted or not.
            case PERM_REQ_BROADCAST_STICKY: {
                return;
            }
            case PERM_REQ_WRITE_EXTERNAL_STORAGE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    CheckPermissions();
                }
                return;
            }
            case PERM_REQ_INTERNET: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    CheckPermissions();
                }
                return;
            }
            case PERM_REQ_READ_CALL_LOG: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    CheckPermissions();
                }
                return;
            }
            case PERM_REQ_READ_PHONE_STATE: {
                // Phone-state access is what getSimsInfo needs, so the dual-SIM spinner is filled
                // now, before the chain moves on.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setDualSimSpinner(this, spnDualSim);
                    CheckPermissions();
                }
                return;
            }
            case PERM_REQ_SYSTEM_ALERT_WINDOW: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    CheckPermissions();
                }
                return;
            }
            case PERMX_REQ_SEND_SMS: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    CheckPermissionsXiaomi(this);
                }
                return;
            }
            case PERMX_REQ_READ_CONTACTS: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    CheckPermissionsXiaomi(this);
                }
                return;
            }
            case PERMX_REQ_INTERNET: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    CheckPermissionsXiaomi(this);
                }
                return;
            }
            case PERMX_REQ_READ_PHONE_STATE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setDualSimSpinner(this, spnDualSim);
                    CheckPermissionsXiaomi(this);
                }
                return;
            }
            case PERMX_REQ_SYSTEM_ALERT_WINDOW: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    CheckPermissionsXiaomi(this);
                }
                return;
            }
            case PERMX_REQ_BROADCAST_STICKY: {
                return;
            }
            case PERMX_REQ_READ_CALL_LOG: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    CheckPermissionsXiaomi(this);
                }
                return;
            }
            case PERMX_REQ_WRITE_EXTERNAL_STORAGE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    CheckPermissionsXiaomi(this);
                }
                return;
            }
        }
    }

    /**
     * Asks before deleting one number. The question names the contact when name is not empty and
     * shows the number in both cases. Yes deletes pn from the database and reloads the list with
     * no selection, which also disables the row buttons.
     */
    public void PromptForPhoneNumberDelete(final String pn, String name) {
        LayoutInflater li = LayoutInflater.from(this);
        View promptsView;
        String strQuestion, confirmYes, confirmNo;

        if (appSettings.bIsHebrew()) {
            // Example in English: name "Office" with number 15550100 gives "Delete Office from
            // list?" with the number on the next line. An empty name gives "Delete 15550100 from
            // list?".
            if (name.length() > 0) {
                strQuestion = "האם למחוק מהרשימה את " + name + " ?" + "\n" + pn;
            } else {
                strQuestion = "האם למחוק מהרשימה את" + "\n" + pn + " ?";
            }
            promptsView = li.inflate(R.layout.confirmation_prompt_he, null);
            confirmYes = "כן";
            confirmNo = "לא";
        } else {
            if (name.length() > 0) {
                strQuestion = "Delete " + name + " from list?" + "\n" + pn;
            } else {
                strQuestion = "Delete " + pn + " from list?";
            }
            promptsView = li.inflate(R.layout.confirmation_prompt_en, null);
            confirmYes = "Yes";
            confirmNo = "No";
        }

        TextView confirmMessage = promptsView.findViewById(R.id.textView2);
        confirmMessage.setText(strQuestion);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);

        alertDialogBuilder.setView(promptsView);

        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton(confirmYes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Uses the static _mainActivity rather than this, so the reload
                                // works on the activity whose views the phones page stored.
                                dbHan myDbHan = new dbHan(_mainActivity.getApplicationContext(), _mainActivity.appSettings.bShouldLog());
                                myDbHan.DeleteNumber(pn);
                                myDbHan.close();
                                LoadPhoneNumbersList(_mainActivity, RecyclerView.NO_POSITION);
                            }
                        })
                .setNegativeButton(confirmNo,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

        AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode,
                                 KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    arg0.cancel();
                }
                return true;
            }
        });

        alertDialog.show();
    }

    /**
     * Same confirmation pattern as the delete prompt. Yes calls newSendSMS for pn on
     * _mainActivity, and No or Back only closes the dialog.
     */
    public void PromptForSMSSend(final String pn, String name) {
        LayoutInflater li = LayoutInflater.from(this);
        View promptsView;
        String strQuestion, confirmYes, confirmNo;

        if (appSettings.bIsHebrew()) {
            if (name.length() > 0) {
                strQuestion = "שלח SMS אל " + name + " ?" + "\n" + pn;
            } else {
                strQuestion = "שלח SMS אל" + "\n" + pn + " ?";
            }
            promptsView = li.inflate(R.layout.confirmation_prompt_he, null);
            confirmYes = "כן";
            confirmNo = "לא";
        } else {
            if (name.length() > 0) {
                strQuestion = "Send SMS to " + name + " ?" + "\n" + pn;
            } else {
                strQuestion = "Send SMS to " + pn + " ?";
            }
            promptsView = li.inflate(R.layout.confirmation_prompt_en, null);
            confirmYes = "Yes";
            confirmNo = "No";
        }

        TextView confirmMessage = promptsView.findViewById(R.id.textView2);
        confirmMessage.setText(strQuestion);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        alertDialogBuilder.setView(promptsView);

        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton(confirmYes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                newSendSMS(pn, _mainActivity);
                            }
                        })
                .setNegativeButton(confirmNo,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

        AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode,
                                 KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    arg0.cancel();
                }
                return true;
            }
        });

        alertDialog.show();
    }

    /**
     * Yes calls openWhatsApp for pn, which picks the standard or Business app from settings.
     */
    public void PromptForWhatsAppSend(final String pn, String name) {
        LayoutInflater li = LayoutInflater.from(this);
        View promptsView;
        String strQuestion, confirmYes, confirmNo;

        if (appSettings.bIsHebrew()) {
            if (name.length() > 0) {
                strQuestion = "שלח וואטסאפ אל " + name + " ?" + "\n" + pn;
            } else {
                strQuestion = "שלח וואטסאפ אל " + pn + " ?";
            }
            promptsView = li.inflate(R.layout.confirmation_prompt_he, null);
            confirmYes = "כן";
            confirmNo = "לא";
        } else {
            if (name.length() > 0) {
                strQuestion = "Send WhatsApp to " + name + " ?" + "\n" + pn;
            } else {
                strQuestion = "Send WhatsApp to " + pn + " ?";
            }
            promptsView = li.inflate(R.layout.confirmation_prompt_en, null);
            confirmYes = "Yes";
            confirmNo = "No";
        }

        TextView confirmMessage = promptsView.findViewById(R.id.textView2);
        confirmMessage.setText(strQuestion);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        alertDialogBuilder.setView(promptsView);

        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton(confirmYes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                openWhatsApp(pn, _mainActivity);
                            }
                        })
                .setNegativeButton(confirmNo,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

        AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.cancel();
                }
                return true;
            }
        });

        alertDialog.show();
    }

    /**
     * Queues the update package download into the public Downloads folder and registers a receiver
     * that installs the file when a download finishes. The file name is built from the version
     * number: 42 gives a name ending in -V42.apk.
     */
    private void DownloadAndInstallUpdate(MainActivity mainActivity, int latestUpdate) {
        // PATH ends with a slash, so appending the file name gives the full path.
        String PATH = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/";
        final String fileName = "Applisend-Release-V" + String.valueOf(latestUpdate) + ".apk";
        String folderAndFileName = PATH + fileName;

        // The destination is a file URI to the same path that the receiver later rebuilds.
        Uri uri = Uri.parse("file://" + folderAndFileName);

        File file = new File(folderAndFileName);
        // Any earlier copy at that path is removed before the download is queued.
        if (file.exists())
            file.delete();

        String url = "https://downloads.example/app/" + fileName;

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setDescription("Download Complete");
        request.setTitle("Applisend");
        request.setDestinationUri(uri);
        final DownloadManager downloadManager = (DownloadManager) mainActivity.getSystemService(Context.DOWNLOAD_SERVICE);
        // The enqueue id is not kept; the receiver works only from the fixed path.
        downloadManager.enqueue(request);

        // set BroadcastReceiver to install app when Downloaded .
        BroadcastReceiver onComplete = new BroadcastReceiver() {

            // Runs on a download-complete broadcast. From Android O it installs through the
            // package installer; below O it only tells the user to install the file from
            // Downloads. Every branch that finishes unregisters the receiver, so it acts at most
            // once.
            public void onReceive(Context ctxt, Intent intent) {
                // in app update - start
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    Intent install = new Intent(Intent.ACTION_INSTALL_PACKAGE);

                    // sPath is rebuilt from the same folder and the captured fileName, so it
                    // equals the download destination.
                    String sPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString();

                    sPath = sPath + "/" + fileName;

                    // The package must carry this app's package name and the same signatures as
                    // the installed app. Otherwise the file is deleted and nothing is installed.
                    if (!isSignedLikeInstalledApp(mainActivity, sPath)) {
                        new File(sPath).delete();
                        mainActivity.unregisterReceiver(this);
                        return;
                    }

                    // The file is shared through the FileProvider authority with a read grant,
                    // because the installer receives a content URI, not the file path.
                    install.setDataAndType(FileProvider.getUriForFile(mainActivity, "dratanix.com.applisend.full.fileprovider", new File(sPath)), "application/vnd.android.package-archive");
                    install.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(install);

                    // in app update - stop
                    mainActivity.unregisterReceiver(this);
                    // The activity finishes after handing the package to the installer.
                    mainActivity.finish();
                } else {
                    if (mainActivity.appSettings.bIsHebrew()) {
                        Toast.makeText(mainActivity, "התקן מתיקיית ההורדות את " + fileName, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(mainActivity, "Install the file " + fileName + " from Downloads folder", Toast.LENGTH_LONG).show();
                    }
                    mainActivity.unregisterReceiver(this);
                }
            }
        };

        //register receiver for when .apk download is compete
        mainActivity.registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    /**
     * Returns true only when the archive parses, names this app's package, has at least one
     * signature, and its signature array equals the installed app's element by element. Any
     * exception gives false.
     */
    private static boolean isSignedLikeInstalledApp(Context context, String apkPath) {
        try {
            PackageManager pm = context.getPackageManager();
            // GET_SIGNATURES fills the signatures array for both the archive and the installed
            // package.
            PackageInfo archiveInfo = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
            if (archiveInfo == null || !context.getPackageName().equals(archiveInfo.packageName)) {
                return false;
            }
            PackageInfo installedInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            return archiveInfo.signatures != null && archiveInfo.signatures.length > 0
                    && Arrays.equals(archiveInfo.signatures, installedInfo.signatures);
        } catch (Exception ex) {
            return false;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Page 0: the sent-numbers list with its row buttons. Its onCreateView stores the list, the
     * label and the buttons on the activity, so LoadPhoneNumbersList and the activity's prompts
     * work on this page's views.
     */
    public static class PhonesFragment extends Fragment {
        /**
         * Bundle key for the section number. Each fragment class uses its own key string.
         */
        private static final String ARG_SECTION_NUMBER = "0";

        public ArrayList mobileContacts;

        public PhonesFragment() {
        }

        public static PhonesFragment newInstance(int sectionNumber) {
            PhonesFragment fragment = new PhonesFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * Switches the page texts to Hebrew and lays the label and the list out right to left. It
         * is called only when the Hebrew flag is set, and nothing switches the views back, so a
         * language change needs new views.
         */
        private void SetHebrewUI(View rootView) {
            String strTemp;

            TextView lblResetSettings = rootView.findViewById(R.id.lblResetSettings);
            TextView lblPhonesList = rootView.findViewById(R.id.lblPhonesList);
            RecyclerView rvPhones = rootView.findViewById(R.id.rvPhones);

            strTemp = "מחק את כל המספרים";
            lblResetSettings.setText(strTemp);
            lblResetSettings.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            lblResetSettings.setTextDirection(View.TEXT_DIRECTION_ANY_RTL);

            strTemp = "מספרים שנשלחו";
            lblPhonesList.setText(strTemp);
            lblPhonesList.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            lblPhonesList.setTextDirection(View.TEXT_DIRECTION_ANY_RTL);

            rvPhones.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }

        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView;
            // Overwrites the static _mainActivity with the host activity, which the dialogs and
            // onStart then use.
            _mainActivity = (MainActivity) getActivity();
            rootView = inflater.inflate(R.layout.fragment_phones, container, false);

            _mainActivity.lblPhonesList = rootView.findViewById(R.id.lblPhonesList);
            _mainActivity.rvPhones = rootView.findViewById(R.id.rvPhones);
            _mainActivity.rvPhones.setLayoutManager(new LinearLayoutManager(getActivity()));
            // The divider is added each time the view is created. The layout manager set here is
            // replaced on every LoadPhoneNumbersList call.
            _mainActivity.rvPhones.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));

            _mainActivity.tb_whatsapp = rootView.findViewById(R.id.cmdSendWhatsApp);
            _mainActivity.tb_sms = rootView.findViewById(R.id.cmdSendSMS);
            _mainActivity.tb_add_to_contacts = rootView.findViewById(R.id.cmdAddToContacts);
            _mainActivity.tb_delete = rootView.findViewById(R.id.cmdDelete);

            if (_mainActivity.appSettings.bIsHebrew()) {
                SetHebrewUI(rootView);
            }

            registerForContextMenu(_mainActivity.rvPhones);

            TextView lblResetSettings = rootView.findViewById(R.id.lblResetSettings);
            lblResetSettings.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PromptForPhonesDeleteConfirmation();
                }
            });

            // Loads with no selected row, which also disables the four row buttons.
            _mainActivity.LoadPhoneNumbersList(_mainActivity, RecyclerView.NO_POSITION);

            return rootView;
        }

        /**
         * Confirms clearing the whole list. Delete calls ClearList, shows a success Toast and
         * reloads the now empty list; Cancel and Back only close the dialog.
         */
        private void PromptForPhonesDeleteConfirmation() {
            LayoutInflater li = LayoutInflater.from(getContext());
            View promptsView;
            String confirmYes, confirmNo, sToastMessageOK;

            if (_mainActivity.appSettings.bIsHebrew()) {
                promptsView = li.inflate(R.layout.confirmation_prompt_he, null);
                confirmYes = "מחק";
                confirmNo = "בטל";
                sToastMessageOK = "המספרים נמחקו בהצלחה";
            } else {
                promptsView = li.inflate(R.layout.confirmation_prompt_en, null);
                confirmYes = "Delete";
                confirmNo = "Cancel";
                sToastMessageOK = "Numbers deleted successfully";
            }

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext(), R.style.AlertDialogTheme);
            alertDialogBuilder.setView(promptsView);
            alertDialogBuilder
                    .setCancelable(false)
                    .setPositiveButton(confirmYes,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    MainActivity mainActivity = (MainActivity) getActivity();

                                    // The database handle is opened with the logging flag from
                                    // settings.
                                    dbHan myDbHan = new dbHan(getActivity().getApplicationContext(), mainActivity.appSettings.bShouldLog());
                                    myDbHan.ClearList();

                                    Toast.makeText(mainActivity, sToastMessageOK, Toast.LENGTH_LONG).show();

                                    mainActivity.LoadPhoneNumbersList(mainActivity, RecyclerView.NO_POSITION);
                                }
                            })
                    .setNegativeButton(confirmNo,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });

            AlertDialog alertDialog = alertDialogBuilder.create();

            alertDialog.setOnKeyListener(new Dialog.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface arg0, int keyCode,
                                     KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        arg0.cancel();
                    }
                    return true;
                }
            });

            alertDialog.show();
        }

    }

    /**
     * Page 1: the client's card id, name, image, message, link and the active switch. The id is
     * checked by scraping the card pages, and what they yield is written into appSettings.
     */
    public static class MainFragment extends Fragment {
        private static final String ARG_SECTION_NUMBER = "1";

        public MainFragment() {
        }

        private TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };

        public static MainFragment newInstance(int sectionNumber) {
            MainFragment fragment = new MainFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * Finds the client's image URL by trying three sources in turn: the profile page's meta
         * tag, then the card page's meta tag, then the legacy page's logo image. Returns an empty
         * string when none of them matches, which BringClientDetails treats as an unknown id.
         */
        private String getClientImageUrl(String applicardId) {
            boolean bWasFound = false;
            byte[] tempBuffer = new byte[0];
            String imageUrl = "";

            try {
                // A blocking download on the calling thread. An encoding failure leaves tempBuffer
                // empty, and the parse below is skipped.
                tempBuffer = DownloadFileFromInternet("https://profiles.example/" + URLEncoder.encode(applicardId, "utf8") + "/", "profiles.example");
            } catch (UnsupportedEncodingException e) {
            }
            try {
                String html = new String(tempBuffer, "UTF-8");
                if (html.length() > 0) {
                    // The tag is searched case-insensitively, but its index is used on the
                    // original text. startPos must be above 0, so a tag at the very start of the
                    // page is not accepted.
                    int startPos = html.toLowerCase().indexOf("<meta property=\"applisend:companyimageurl\"");
                    if (startPos > 0) {
                        // Example: for a tag ending in content="img.png">, pos1 moves past
                        // content=" to the i, pos2 finds the closing quote, and the substring is
                        // img.png.
                        int pos1 = html.indexOf("content=\"", startPos + 1);
                        if (pos1 >= 0) {
                            pos1 = pos1 + "content=\"".length();
                            int pos2 = html.indexOf("\"", pos1 + 1);
                            if (pos2 > 0) {
                                imageUrl = html.substring(pos1, pos2);
                                bWasFound = true;
                            }
                        }
                    }
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            if (!bWasFound) {
                try {
                    // Second source, reached only when the first gave no URL. The same meta-tag
                    // parse is applied to the card page.
                    tempBuffer = DownloadFileFromInternet("https://cards.example/card/" + URLEncoder.encode(applicardId, "utf8") + "/", "cards.example");
                } catch (UnsupportedEncodingException e) {
                }
                try {
                    String html = new String(tempBuffer, "UTF-8");
                    if (html.length() > 0) {
                        int startPos = html.toLowerCase().indexOf("<meta property=\"applisend:companyimageurl\"");
                        if (startPos > 0) {
                            int pos1 = html.indexOf("content=\"", startPos + 1);
                            if (pos1 >= 0) {
                                pos1 = pos1 + "content=\"".length();
                                int pos2 = html.indexOf("\"", pos1 + 1);
                                if (pos2 > 0) {
                                    imageUrl = html.substring(pos1, pos2);
                                    bWasFound = true;
                                }
                            }
                        }
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            if (!bWasFound) {
                try {
                    // Third source: the logo is the src of the first img after the logo_preview
                    // div. bWasFound is not set here, because nothing follows this step.
                    tempBuffer = DownloadFileFromInternet("http://www.legacy-site.example/card/" + URLEncoder.encode(applicardId, "utf8") + ".html", "www.legacy-site.example");
                } catch (UnsupportedEncodingException e) {
                }
                try {
                    String html = new String(tempBuffer, "UTF-8");
                    if (html.length() > 0) {
                        int startPos = html.indexOf("<div class=\"logo_preview preview enable\" id=\"logo_preview\">");
                        if (startPos > 0) {
                            int pos1 = html.indexOf("<img src=\"", startPos + 1);
                            if (pos1 >= 0) {
                                pos1 = pos1 + "<img src=\"".length();
                                int pos2 = html.indexOf("\"", pos1 + 1);
                                if (pos2 > 0) {
                                    imageUrl = html.substring(pos1, pos2);
                                }
                            }
                        }
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            return imageUrl;
        }

        /**
         * Finds the company name from the same three sources in the same order. As a side effect,
         * the first source that yields a non-empty name sets ClientUrl to that source's link
         * template with the $$KEY$$ placeholder, which the message builders later fill with the
         * id.
         */
        private String getClientCompany_Preview(MainActivity mainActivity, String applicardId) {

            boolean bWasFound = false;
            byte[] tempBuffer = new byte[0];
            String companyName = "";

            try {
                tempBuffer = DownloadFileFromInternet("https://profiles.example/" + URLEncoder.encode(applicardId, "utf8") + "/", "profiles.example");
            } catch (UnsupportedEncodingException e) {
            }
            try {
                String html = new String(tempBuffer, "UTF-8");
                if (html.length() > 0) {
                    int startPos = html.toLowerCase().indexOf("<meta property=\"applisend:companyname\"");
                    if (startPos > 0) {
                        int pos1 = html.indexOf("content=\"", startPos + 1);
                        if (pos1 >= 0) {
                            pos1 = pos1 + "content=\"".length();
                            int pos2 = html.indexOf("\"", pos1 + 1);
                            if (pos2 > 0) {
                                companyName = html.substring(pos1, pos2);
                                if (companyName.length() > 0) {
                                    bWasFound = true;
                                    // Each stored template puts $$KEY$$ after position 0, so the
                                    // indexOf(...) > 0 checks in the message builders pass for it.
                                    mainActivity.appSettings.setClientUrl("http://profiles.example/$$KEY$$/");
                                }
                            }
                        }
                    }
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            if (!bWasFound) {
                try {
                    tempBuffer = DownloadFileFromInternet("https://cards.example/card/" + URLEncoder.encode(applicardId, "utf8") + "/", "cards.example");
                } catch (UnsupportedEncodingException e) {
                }
                try {
                    String html = new String(tempBuffer, "UTF-8");
                    if (html.length() > 0) {
                        int startPos = html.toLowerCase().indexOf("<meta property=\"applisend:companyname\"");
                        if (startPos > 0) {
                            int pos1 = html.indexOf("content=\"", startPos + 1);
                            if (pos1 >= 0) {
                                pos1 = pos1 + "content=\"".length();
                                int pos2 = html.indexOf("\"", pos1 + 1);
                                if (pos2 > 0) {
                                    companyName = html.substring(pos1, pos2);
                                    if (companyName.length() > 0) {
                                        bWasFound = true;
                                        mainActivity.appSettings.setClientUrl("https://cards.example/card/$$KEY$$/");
                                    }
                                }
                            }
                        }
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            if (!bWasFound) {
                try {
                    tempBuffer = DownloadFileFromInternet("http://www.legacy-site.example/card/" + URLEncoder.encode(applicardId, "utf8") + ".html", "www.legacy-site.example");
                } catch (UnsupportedEncodingException e) {
                }
                try {
                    String html = new String(tempBuffer, "UTF-8");
                    if (html.length() > 0) {
                        // Legacy page: the name is the text of the first span after the
                        // company_preview div, trimmed. Example: a span holding " Bakery " gives
                        // Bakery.
                        int startPos = html.indexOf("<div class=\"company_preview");
                        if (startPos > 0) {
                            int pos1 = html.indexOf("<span>", startPos + 1);
                            if (pos1 >= 0) {
                                pos1 += "<span>".length();
                                int pos2 = html.indexOf("</span>", pos1 + 1);
                                if (pos2 > 0) {
                                    companyName = html.substring(pos1, pos2).trim();
                                    if (companyName.length() > 0) {
                                        bWasFound = true;
                                        mainActivity.appSettings.setClientUrl("http://www.legacy-site.example/card/$$KEY$$.html");
                                    }
                                }
                            }
                        }
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            return companyName;
        }

        /**
         * Fetches a URL with GET and returns the body bytes, or an empty array for any status
         * other than 200 and for any I/O error. It blocks for up to 15 seconds to connect and up
         * to 15 seconds on each read.
         */
        private byte[] DownloadFileFromInternet(String location, String strHost) {

            byte[] retVal = new byte[0];
            try {
                URL url = new URL(location);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                urlConnection.setConnectTimeout(15 * 1000);
                urlConnection.setReadTimeout(15 * 1000);
                urlConnection.setUseCaches(false);

                urlConnection.setRequestMethod("GET");
                urlConnection.setRequestProperty("Accept", "text/html");
                // identity asks for an uncompressed body, so the bytes are the page text as sent.
                urlConnection.setRequestProperty("Accept-Encoding", "identity");
                urlConnection.setRequestProperty("Accept-Language", "en-US,en;q=0.9");
                urlConnection.setRequestProperty("Connection", "keep-alive");
                // The Host header is set from strHost, which each caller passes to match the URL
                // it requests.
                urlConnection.setRequestProperty("Host", strHost);
                urlConnection.setRequestProperty("Upgrade-Insecure-Requests", "1");

                // The user agent is the platform's default http.agent string.
                urlConnection.setRequestProperty("User-Agent", System.getProperty("http.agent"));

                urlConnection.connect();

                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream inputStream = urlConnection.getInputStream();
                    BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

                    // Reads the stream in 1024-byte chunks into memory; the whole body is held in
                    // the returned array.
                    byte[] buffer = new byte[1024];
                    int bufferLength;

                    while ((bufferLength = bufferedInputStream.read(buffer)) != -1) {
                        byteArrayOutputStream.write(buffer, 0, bufferLength);
                    }
                    byteArrayOutputStream.close();
                    bufferedInputStream.close();

                    retVal = byteArrayOutputStream.toByteArray();
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return retVal;
        }

        /**
         * Looks up the id online. When an image URL is found, it stores the id, the image and the
         * company name in settings and shows the image. It returns false when no image URL is
         * found, which sends PromptForApplicardId back to asking; the stored id is left unchanged
         * in that case.
         */
        public boolean BringClientDetails(MainActivity mainActivity, View rootView, String applicardId) {

            String clientImageUrl = getClientImageUrl(applicardId);
            // Picks the Host header from the image URL: the profile host if the URL contains it,
            // else the card host if it contains that, else the legacy host. Example: an image URL
            // containing the card host gets that host.
            String strHost = "profiles.example";

            if (!clientImageUrl.toLowerCase().contains(strHost)) {
                if (clientImageUrl.toLowerCase().contains("cards.example")) {
                    strHost = "cards.example";
                } else {
                    strHost = "www.legacy-site.example";
                }
            }

            if (clientImageUrl.length() > 0) {

                // The id is stored before the company lookup, because that lookup reads it back
                // from settings.
                mainActivity.appSettings.setApplicardId(applicardId);

                // Going to read the image (if it exists)
                byte[] tempBuffer = DownloadFileFromInternet(clientImageUrl, strHost);

                // Saving it as a file on the local device
                File file = new File(mainActivity.getFilesDir(), "ClientImage.jpg");
                // The old file is deleted first, so opening in append mode writes a fresh copy. If
                // the image download failed, an empty file is written and the decoded bitmap is
                // null, which clears the image view.
                if (file.exists()) {
                    file.delete();
                }
                FileOutputStream fop;
                try {
                    fop = new FileOutputStream(file, true);
                    fop.write(tempBuffer);
                    fop.flush();
                    fop.close();
                } catch (IOException e) {
                }

                // Converting it to bitmap
                Bitmap bmap = BitmapFactory.decodeByteArray(tempBuffer, 0, tempBuffer.length);
                ImageView imgClientImage = rootView.findViewById(R.id.cmdUserImage);
                imgClientImage.setImageBitmap(bmap);

                // A second round of page downloads, which also sets ClientUrl as a side effect. An
                // empty name leaves the stored ClientName as it was, and true is still returned.
                String companyName = getClientCompany_Preview(mainActivity, mainActivity.appSettings.ApplicardId()).trim();
                if (companyName.length() > 0) {
                    // Names containing % are treated as URL-encoded and decoded. A name that does
                    // not decode, such as "100% Pure", is stored as it is.
                    if (companyName.contains("%")) {
                        try {
                            mainActivity.appSettings.setClientName(URLDecoder.decode(companyName, "utf8"));
                        } catch (UnsupportedEncodingException e) {
                        } catch (IllegalArgumentException e) {
                            mainActivity.appSettings.setClientName(companyName);
                        }
                    } else {
                        mainActivity.appSettings.setClientName(companyName);
                    }
                }
                return true;
            }
            return false;
        }

        /**
         * Copies the stored settings into the main page: id, message, name, link text, the active
         * and inactive buttons, and the saved client image.
         */
        private void ShowDetailsFromSettings(MainActivity mainActivity, View rootView) {
            // Getting the views from the form
            EditText txtId = rootView.findViewById(R.id.txtId);
            TextView txtMessage = rootView.findViewById(R.id.txtMessage);
            TextView txtMessageURL = rootView.findViewById(R.id.txtMessageURL);
            TextView lblUserName = rootView.findViewById(R.id.lblUserName);
            Button cmdActive = rootView.findViewById(R.id.cmdActive);
            Button cmdNotActive = rootView.findViewById(R.id.cmdNotActive);
            ImageView cmdUserImage = rootView.findViewById(R.id.cmdUserImage);

            txtId.setText(mainActivity.appSettings.ApplicardId());
            txtMessage.setText(mainActivity.appSettings.ClientMessage());

            lblUserName.setText(mainActivity.appSettings.ClientName());

            try {
                // The link text matches the message link: the placeholder is replaced with the id,
                // URL-encoded with %20 for spaces, and the signature line follows. On any
                // exception the plain HTTPS link is shown.
                if (mainActivity.appSettings.ClientUrl().indexOf("$$KEY$$") > 0) {
                    txtMessageURL.setText(mainActivity.appSettings.ClientUrlHTTPS().replace("$$KEY$$", URLEncoder.encode(mainActivity.appSettings.ApplicardId(), "utf8").replace("+", "%20")) + "\r\n- sent using Applisend");
                } else {
                    txtMessageURL.setText(mainActivity.appSettings.ClientUrlHTTPS() + "\r\n- sent using Applisend");
                }
            } catch (Exception e) {
                txtMessageURL.setText(mainActivity.appSettings.ClientUrlHTTPS() + "\r\n- sent using Applisend");
            }

            Configuration conf = getResources().getConfiguration();
            if (mainActivity.appSettings.bIsActive()) {
                // In right-to-left layouts the rounded shapes swap sides, so each coloured half
                // stays on its own button. Active paints cmdActive green with white text; inactive
                // paints cmdNotActive red.
                if (conf.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                    cmdActive.setBackgroundResource(R.drawable.round_shape_layer_list_green_left);
                    cmdNotActive.setBackgroundResource(R.drawable.round_shape_layer_list_white_right);
                } else {
                    cmdActive.setBackgroundResource(R.drawable.round_shape_layer_list_green_right);
                    cmdNotActive.setBackgroundResource(R.drawable.round_shape_layer_list_white_left);
                }
                cmdActive.setTextColor(Color.parseColor("#FFFFFF"));
                cmdNotActive.setTextColor(Color.parseColor("#000000"));
            } else {
                if (conf.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                    cmdActive.setBackgroundResource(R.drawable.round_shape_layer_list_white_left);
                    cmdNotActive.setBackgroundResource(R.drawable.round_shape_layer_list_red_right);
                } else {
                    cmdActive.setBackgroundResource(R.drawable.round_shape_layer_list_white_right);
                    cmdNotActive.setBackgroundResource(R.drawable.round_shape_layer_list_red_left);
                }
                cmdActive.setTextColor(Color.parseColor("#000000"));
                cmdNotActive.setTextColor(Color.parseColor("#FFFFFF"));
            }

            try {
                // Loading the image
                File file = new File(mainActivity.getFilesDir(), "ClientImage.jpg");
                if (file.exists()) {
                    byte[] tempBuffer;
                    // The file is read whole into a buffer of its length and scaled to 105 by 105
                    // pixels. An empty file decodes to null, the scaling then throws, and the
                    // catch leaves the view's current image in place.
                    int iFileSize = (int) file.length();
                    tempBuffer = new byte[iFileSize];
                    FileInputStream inputStream = new FileInputStream(file);
                    inputStream.read(tempBuffer);
                    inputStream.close();
                    // Converting it to bitmap
                    Bitmap bmap = BitmapFactory.decodeByteArray(tempBuffer, 0, tempBuffer.length);
                    bmap = Bitmap.createScaledBitmap(bmap, 105, 105, true);
                    cmdUserImage.setImageBitmap(bmap);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Asks for the card id and keeps asking until one is found. A blank entry or a failed
         * lookup opens a fresh prompt. Success shows the details, makes the app active and checks
         * the service period. Cancel with no stored id ends the process; with one stored, it shows
         * the stored details again.
         */
        private void PromptForApplicardId(MainActivity mainActivity, View rootView) {
            LayoutInflater li = LayoutInflater.from(getContext());
            View promptsView;
            String confirmYes, confirmCancel;

            if (mainActivity.appSettings.bIsHebrew()) {
                promptsView = li.inflate(R.layout.applicard_id_prompt_he, null);
                confirmYes = "התחבר";
                confirmCancel = "ביטול";
            } else {
                promptsView = li.inflate(R.layout.applicard_id_prompt_en, null);
                confirmYes = "Connect";
                confirmCancel = "Cancel";
            }

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext(), R.style.AlertDialogTheme);
            alertDialogBuilder.setView(promptsView);

            final EditText userInput = promptsView.findViewById(R.id.editTextDialogUserInput);

            alertDialogBuilder
                    .setCancelable(false)
                    .setPositiveButton(confirmYes,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    // get user input and set it to result
                                    String strResult = userInput.getText().toString();

                                    if (strResult == null) {
                                        PromptForApplicardId(mainActivity, rootView);
                                    } else {
                                        if (strResult.trim().length() == 0) {
                                            PromptForApplicardId(mainActivity, rootView);
                                        } else {

                                            strResult = strResult.trim();
                                            // The trimmed input goes to BringClientDetails, which
                                            // downloads pages on this thread while the click is
                                            // being handled.
                                            boolean bResult = BringClientDetails(mainActivity, rootView, strResult);

                                            if (!bResult) {
                                                PromptForApplicardId(mainActivity, rootView);
                                            } else {

                                                ShowDetailsFromSettings(mainActivity, rootView);

                                                MainActivity mainActivity = (MainActivity) getActivity();

                                                Button cmdActive = rootView.findViewById(R.id.cmdActive);
                                                Button cmdNotActive = rootView.findViewById(R.id.cmdNotActive);

                                                // A newly connected id makes the app active and
                                                // paints the buttons the same way
                                                // ShowDetailsFromSettings does.
                                                if (!mainActivity.appSettings.bIsActive()) {
                                                    mainActivity.appSettings.setbIsActive(true);

                                                    Configuration conf = getResources().getConfiguration();
                                                    if (conf.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                                                        cmdActive.setBackgroundResource(R.drawable.round_shape_layer_list_green_left);
                                                        cmdNotActive.setBackgroundResource(R.drawable.round_shape_layer_list_white_right);
                                                    } else {
                                                        cmdActive.setBackgroundResource(R.drawable.round_shape_layer_list_green_right);
                                                        cmdNotActive.setBackgroundResource(R.drawable.round_shape_layer_list_white_left);
                                                    }
                                                    cmdActive.setTextColor(Color.parseColor("#FFFFFF"));
                                                    cmdNotActive.setTextColor(Color.parseColor("#000000"));
                                                }

                                                updHan myUpdater = new updHan();
                                                // When updHan.CheckServicePeriod returns false, a
                                                // contact notice is shown and the page is refreshed
                                                // from settings.
                                                if (!myUpdater.CheckServicePeriod(mainActivity, mainActivity.appSettings, true)) {
                                                    PromptForServicePeriodInvalidMessage(mainActivity, rootView);
                                                    ShowDetailsFromSettings(mainActivity, rootView);
                                                }
                                            }
                                        }
                                    }
                                }
                            })
                    .setNegativeButton(confirmCancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    // Cancel with no stored id leaves nothing to show, so
                                    // System.exit(0) ends the process.
                                    if (mainActivity.appSettings.ApplicardId().trim().length() == 0)
                                        System.exit(0);
                                    else
                                        ShowDetailsFromSettings(mainActivity, rootView);
                                }
                            });

            AlertDialog alertDialog = alertDialogBuilder.create();

            // back key exits the app
            alertDialog.setOnKeyListener(new Dialog.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface arg0, int keyCode,
                                     KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        System.exit(0);
                    }
                    return true;
                }
            });

            alertDialog.show();
        }

        /**
         * Edits the client message. The layouts differ by language, so the id of the input field
         * is chosen to match. Save trims the text, stores it even when it is empty, and refreshes
         * the page; both buttons hide the keyboard first.
         */
        private void PromptForClientMessage(MainActivity mainActivity, View rootView) {
            LayoutInflater li = LayoutInflater.from(mainActivity);
            View promptsView;
            String confirmSave, confirmCancel;

            if (mainActivity.appSettings.bIsHebrew()) {
                promptsView = li.inflate(R.layout.client_message_prompt_he, null);
                confirmSave = "שמור";
                confirmCancel = "ביטול";
            } else {
                promptsView = li.inflate(R.layout.client_message_prompt_en, null);
                confirmSave = "Save";
                confirmCancel = "Cancel";
            }

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext(), R.style.AlertDialogTheme);
            alertDialogBuilder.setView(promptsView);

            final EditText userInput;
            if (mainActivity.appSettings.bIsHebrew()) {
                userInput = promptsView.findViewById(R.id.editTextDialogUserInputHE);
            } else {
                userInput = promptsView.findViewById(R.id.editTextDialogUserInputEN);
            }

            // The field starts with the stored message.
            userInput.setText(mainActivity.appSettings.ClientMessage());

            alertDialogBuilder
                    .setCancelable(false)
                    .setPositiveButton(confirmSave,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    try {
                                        InputMethodManager imm = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                        imm.hideSoftInputFromWindow(promptsView.getWindowToken(), 0);
                                    } catch (Exception e) {

                                    }

                                    // get user input and set it to result
                                    String strResult = userInput.getText().toString().trim();
                                    mainActivity.appSettings.setClientMessage(strResult);

                                    ShowDetailsFromSettings(mainActivity, rootView);
                                }
                            })
                    .setNegativeButton(confirmCancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    try {
                                        InputMethodManager imm = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                        imm.hideSoftInputFromWindow(promptsView.getWindowToken(), 0);
                                    } catch (Exception e) {

                                    }
                                    dialog.cancel();
                                }
                            });

            AlertDialog alertDialog = alertDialogBuilder.create();
            // When the dialog shows, the input gets focus and the keyboard is forced open. The try
            // blocks ignore any failure of the keyboard calls.
            alertDialog.setOnShowListener(new Dialog.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    try {
                        userInput.requestFocus();
                        InputMethodManager imm = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                    } catch (Exception e) {

                    }
                }
            });

            alertDialog.setOnKeyListener(new Dialog.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface arg0, int keyCode,
                                     KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        arg0.cancel();
                    }
                    return true;
                }
            });

            alertDialog.show();
        }

        /**
         * Single-button notice shown when the service-period check fails; Close and Back both
         * cancel it.
         */
        private void PromptForServicePeriodInvalidMessage(MainActivity mainActivity, View rootView) {
            LayoutInflater li = LayoutInflater.from(mainActivity);
            View promptsView;
            String strQuestion, messageClose;

            if (mainActivity.appSettings.bIsHebrew()) {
                strQuestion = "צרו קשר להמשך השימוש בשירותי אפליסנד";
                promptsView = li.inflate(R.layout.confirmation_prompt_he, null);
                messageClose = "סגור";
            } else {
                strQuestion = "Contact us to continue using Applisend services";
                promptsView = li.inflate(R.layout.confirmation_prompt_en, null);
                messageClose = "Close";
            }

            TextView confirmMessage = promptsView.findViewById(R.id.textView2);
            confirmMessage.setText(strQuestion);

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mainActivity, R.style.AlertDialogTheme);

            alertDialogBuilder.setView(promptsView);

            alertDialogBuilder
                    .setCancelable(false)
                    .setPositiveButton(messageClose,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });

            AlertDialog alertDialog = alertDialogBuilder.create();

            alertDialog.setOnKeyListener(new Dialog.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface arg0, int keyCode,
                                     KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        arg0.cancel();
                    }
                    return true;
                }
            });

            alertDialog.show();

        }

        /**
         * Hebrew texts and right-to-left placement for the main page. The RelativeLayout rules are
         * swapped from parent-left to parent-right so the labels sit on the right.
         */
        private void SetHebrewUI(View rootView) {
            String strTemp;

            TextView lblYourMessage = rootView.findViewById(R.id.lblYourMessage);
            TextView lblYourLink = rootView.findViewById(R.id.lblYourLink);
            Button cmdNotActive = rootView.findViewById(R.id.cmdNotActive);
            Button cmdActive = rootView.findViewById(R.id.cmdActive);
            TextView lblEditPhones = rootView.findViewById(R.id.lblEditPhones);

            strTemp = "ההודעה שלך (לחץ/י לעריכה)";
            lblYourMessage.setText(strTemp);
            lblYourMessage.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            lblYourMessage.setTextDirection(View.TEXT_DIRECTION_ANY_RTL);
            RelativeLayout.LayoutParams rlMessageParams = (RelativeLayout.LayoutParams) lblYourMessage.getLayoutParams();
            rlMessageParams.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
            rlMessageParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            lblYourMessage.setLayoutParams(rlMessageParams);

            strTemp = "מזהה Applicard:";
            lblYourLink.setText(strTemp);
            lblYourLink.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            lblYourLink.setTextDirection(View.TEXT_DIRECTION_RTL);
            RelativeLayout.LayoutParams rlLinkParams = (RelativeLayout.LayoutParams) lblYourLink.getLayoutParams();
            rlLinkParams.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
            rlLinkParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            lblYourLink.setLayoutParams(rlLinkParams);

            strTemp = "ערוך מספרים שנשלחו";
            lblEditPhones.setText(strTemp);
            lblEditPhones.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            lblEditPhones.setTextDirection(View.TEXT_DIRECTION_ANY_RTL);

            strTemp = "לא פעיל";
            cmdNotActive.setText(strTemp);
            cmdNotActive.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            cmdNotActive.setTextDirection(View.TEXT_DIRECTION_ANY_RTL);

            strTemp = "פעיל";
            cmdActive.setText(strTemp);
            cmdActive.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            cmdActive.setTextDirection(View.TEXT_DIRECTION_ANY_RTL);
        }

        /**
         * Builds the main page and wires its clicks. If no id is stored it opens the id prompt at
         * once; otherwise it shows the stored details.
         */
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView;
            final MainActivity mainActivity = (MainActivity) getActivity();
            rootView = inflater.inflate(R.layout.fragment_main, container, false);

            if (mainActivity.appSettings.bIsHebrew()) {
                SetHebrewUI(rootView);
            }

            EditText txtId = rootView.findViewById(R.id.txtId);
            TextView txtMessage = rootView.findViewById(R.id.txtMessage);
            TextView lblUserName = rootView.findViewById(R.id.lblUserName);
            TextView lblEditPhones = rootView.findViewById(R.id.lblEditPhones);

            // Name and message are filled in before the id check below decides between showing all
            // details and prompting for an id.
            lblUserName.setText(mainActivity.appSettings.ClientName());
            txtMessage.setText(mainActivity.appSettings.ClientMessage());

            final Button cmdActive = rootView.findViewById(R.id.cmdActive);
            final Button cmdNotActive = rootView.findViewById(R.id.cmdNotActive);

            TextView lblYourMessage = rootView.findViewById(R.id.lblYourMessage);
            TextView txtMessageURL = rootView.findViewById(R.id.txtMessageURL);

            // Tapping either the message label or the message text opens the message editor.
            lblYourMessage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PromptForClientMessage(mainActivity, rootView);
                }
            });

            txtMessage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PromptForClientMessage(mainActivity, rootView);
                }
            });

            // Opens the link in a browser: the same URL as in the message, without the signature
            // line.
            txtMessageURL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String url = "";
                    try {
                        if (mainActivity.appSettings.ClientUrl().indexOf("$$KEY$$") > 0) {
                            url = mainActivity.appSettings.ClientUrlHTTPS().replace("$$KEY$$", URLEncoder.encode(mainActivity.appSettings.ApplicardId(), "utf8").replace("+", "%20"));
                        } else {
                            url = mainActivity.appSettings.ClientUrlHTTPS();
                        }
                    } catch (Exception e) {
                        url = mainActivity.appSettings.ClientUrlHTTPS();
                    }
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    startActivity(i);
                }
            });

            lblEditPhones.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MainActivity mainActivity = (MainActivity) getActivity();
                    // Index 0 is the phones page in SectionsPagerAdapter.
                    mainActivity.mViewPager.setCurrentItem(0);

                }
            });

            // Acts only when the app is inactive. If the stored service period is not OK, updHan
            // is asked again: a pass activates the app and paints the buttons, and a fail shows
            // the contact notice and leaves the app inactive.
            cmdActive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MainActivity mainActivity = (MainActivity) getActivity();

                    if (!mainActivity.appSettings.bIsActive()) {

                        if (!mainActivity.appSettings.isServicePeriodOK()) {
                            updHan myUpdateHandler = new updHan();

                            if (myUpdateHandler.CheckServicePeriod(mainActivity, mainActivity.appSettings, true)) {
                                mainActivity.appSettings.setbIsActive(true);

                                Configuration conf = getResources().getConfiguration();
                                if (conf.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                                    cmdActive.setBackgroundResource(R.drawable.round_shape_layer_list_green_left);
                                    cmdNotActive.setBackgroundResource(R.drawable.round_shape_layer_list_white_right);
                                } else {
                                    cmdActive.setBackgroundResource(R.drawable.round_shape_layer_list_green_right);
                                    cmdNotActive.setBackgroundResource(R.drawable.round_shape_layer_list_white_left);
                                }
                                cmdActive.setTextColor(Color.parseColor("#FFFFFF"));
                                cmdNotActive.setTextColor(Color.parseColor("#000000"));

                            } else {
                                PromptForServicePeriodInvalidMessage(mainActivity, rootView);
                            }
                        } else {
                            mainActivity.appSettings.setbIsActive(true);

                            Configuration conf = getResources().getConfiguration();
                            if (conf.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                                cmdActive.setBackgroundResource(R.drawable.round_shape_layer_list_green_left);
                                cmdNotActive.setBackgroundResource(R.drawable.round_shape_layer_list_white_right);
                            } else {
                                cmdActive.setBackgroundResource(R.drawable.round_shape_layer_list_green_right);
                                cmdNotActive.setBackgroundResource(R.drawable.round_shape_layer_list_white_left);
                            }
                            cmdActive.setTextColor(Color.parseColor("#FFFFFF"));
                            cmdNotActive.setTextColor(Color.parseColor("#000000"));
                        }
                    }
                }
            });

            // Acts only when the app is active: it clears the flag and paints cmdNotActive red.
            cmdNotActive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MainActivity mainActivity = (MainActivity) getActivity();
                    if (mainActivity.appSettings.bIsActive()) {
                        mainActivity.appSettings.setbIsActive(false);

                        Configuration conf = getResources().getConfiguration();
                        if (conf.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                            cmdActive.setBackgroundResource(R.drawable.round_shape_layer_list_white_left);
                            cmdNotActive.setBackgroundResource(R.drawable.round_shape_layer_list_red_right);
                        } else {
                            cmdActive.setBackgroundResource(R.drawable.round_shape_layer_list_white_right);
                            cmdNotActive.setBackgroundResource(R.drawable.round_shape_layer_list_red_left);
                        }
                        cmdActive.setTextColor(Color.parseColor("#000000"));
                        cmdNotActive.setTextColor(Color.parseColor("#FFFFFF"));
                    }
                }
            });

            // Tapping the id field opens the id prompt rather than editing the field in place.
            txtId.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MainActivity mainActivity = (MainActivity) getActivity();
                    PromptForApplicardId(mainActivity, rootView);
                }
            });

            // An id made only of spaces counts as no id.
            if (mainActivity.appSettings.ApplicardId().trim().length() > 0) {
                ShowDetailsFromSettings(mainActivity, rootView);
            } else {
                PromptForApplicardId(mainActivity, rootView);
            }

            return rootView;
        }
    }

    /**
     * Page 2: language, send triggers for SMS and WhatsApp, SIM choice, WhatsApp wait and type,
     * and the version and update label. Its onCreateView also runs the permission chain again.
     */
    public static class SettingsFragment extends Fragment {
        final static String MODULE_NAME = "CLASS:SettingsFragment";
        logHan LogHandler;

        public SettingsFragment() {
        }

        private static final String ARG_SECTION_NUMBER = "2";

        public static SettingsFragment newInstance(int sectionNumber) {
            SettingsFragment fragment = new SettingsFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * Moves labels to the right and the switches, spinners and icons to the left for Hebrew;
         * margins move to the new side as well.
         */
        private void SetHebrewUI(View rootView) {
            String strTemp;

            TextView lblLanguage = rootView.findViewById(R.id.lblLanguage);
            LinearLayout pnlLanguage = rootView.findViewById(R.id.pnlLanguage);

            TextView lblSendingSettings = rootView.findViewById(R.id.lblSendingSettings);
            ImageView imgSendingSettingsWA = rootView.findViewById(R.id.imgSendingSettingsWA);
            ImageView imgSendingSettingsSMS = rootView.findViewById(R.id.imgSendingSettingsSMS);

            TextView lblHebrew = rootView.findViewById(R.id.lblHebrew);
            TextView lblEnglish = rootView.findViewById(R.id.lblEnglish);

            TextView lblWebsite = rootView.findViewById(R.id.lblWebsite);

            TextView lblCallEnded = rootView.findViewById(R.id.lblCallEnded);
            TextView lblOutgoingCallEnded = rootView.findViewById(R.id.lblOutgoingCallEnded);
            TextView lblMissedCall = rootView.findViewById(R.id.lblMissedCall);

            TextView lblDualSim = rootView.findViewById(R.id.lblDualSim);
            Spinner spnDualSim = rootView.findViewById(R.id.spnDualSim);

            TextView lblWhatsAppWait = rootView.findViewById(R.id.lblWhatsAppWait);
            Spinner spnWhatsAppWait = rootView.findViewById(R.id.spnWhatsAppWait);

            TextView lblWhatsAppType = rootView.findViewById(R.id.lblWhatsAppType);
            Spinner spnWhatsAppType = rootView.findViewById(R.id.spnWhatsAppType);

            Switch swtCallEnded = rootView.findViewById(R.id.swtCallEnded);
            Switch swtOutgoingCall = rootView.findViewById(R.id.swtOutgoingCall);
            Switch swtMissedCall = rootView.findViewById(R.id.swtMissedCall);

            Switch swtCallEndedWA = rootView.findViewById(R.id.swtCallEndedWA);
            Switch swtOutgoingCallWA = rootView.findViewById(R.id.swtOutgoingCallWA);
            Switch swtMissedCallWA = rootView.findViewById(R.id.swtMissedCallWA);

            TextView lblAbout = rootView.findViewById(R.id.lblAbout);
            TextView lblVersion = rootView.findViewById(R.id.lblVersion);
            // In Hebrew the version label moves to the parent's left edge.
            lblVersion.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            RelativeLayout.LayoutParams rlParams0 = (RelativeLayout.LayoutParams) lblVersion.getLayoutParams();
            rlParams0.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            rlParams0.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            lblVersion.setLayoutParams(rlParams0);

            pnlLanguage.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            pnlLanguage.setTextDirection(View.TEXT_DIRECTION_ANY_RTL);
            RelativeLayout.LayoutParams rlParams1 = (RelativeLayout.LayoutParams) pnlLanguage.getLayoutParams();
            rlParams1.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
            rlParams1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            pnlLanguage.setLayoutParams(rlParams1);

            strTemp = "שפה:";
            lblLanguage.setText(strTemp);
            lblLanguage.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            lblLanguage.setTextDirection(View.TEXT_DIRECTION_ANY_RTL);

            lblHebrew.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            lblHebrew.setTextDirection(View.TEXT_DIRECTION_ANY_RTL);

            lblEnglish.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            lblEnglish.setTextDirection(View.TEXT_DIRECTION_ANY_RTL);

            LinearLayout.LayoutParams llParams0 = (LinearLayout.LayoutParams) lblHebrew.getLayoutParams();
            // Swaps the margin side: the old left margin becomes the right margin and the left
            // margin is cleared.
            llParams0.rightMargin = llParams0.leftMargin;
            llParams0.leftMargin = 0;
            lblHebrew.setLayoutParams(llParams0);

            LinearLayout.LayoutParams llParams1 = (LinearLayout.LayoutParams) lblEnglish.getLayoutParams();
            llParams1.rightMargin = llParams1.leftMargin;
            llParams1.leftMargin = 0;
            lblEnglish.setLayoutParams(llParams1);

            strTemp = "אפשרויות שליחה";
            lblSendingSettings.setText(strTemp);
            lblSendingSettings.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            lblSendingSettings.setTextDirection(View.TEXT_DIRECTION_ANY_RTL);
            RelativeLayout.LayoutParams rlSSParams = (RelativeLayout.LayoutParams) lblSendingSettings.getLayoutParams();
            rlSSParams.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
            rlSSParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            lblSendingSettings.setLayoutParams(rlSSParams);

            RelativeLayout.LayoutParams siwaParams = (RelativeLayout.LayoutParams) imgSendingSettingsWA.getLayoutParams();
            siwaParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            siwaParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            siwaParams.rightMargin = 0;
            // 85 dp is converted to pixels with applyDimension; at a display density of 2.0 that
            // is 170 px.
            siwaParams.leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 85, getResources().getDisplayMetrics());
            imgSendingSettingsWA.setLayoutParams(siwaParams);

            imgSendingSettingsSMS.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            RelativeLayout.LayoutParams siparams = (RelativeLayout.LayoutParams) imgSendingSettingsSMS.getLayoutParams();
            siparams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            siparams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            // The start margin takes the old end margin, so the SMS icon keeps its gap on the
            // mirrored side.
            int startMargin = siparams.getMarginEnd();
            siparams.setMarginEnd(0);
            siparams.setMarginStart(startMargin);
            imgSendingSettingsSMS.setLayoutParams(siparams);

            strTemp = "סיום שיחה נכנסת";
            lblCallEnded.setText(strTemp);
            lblCallEnded.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            lblCallEnded.setTextDirection(View.TEXT_DIRECTION_ANY_RTL);
            RelativeLayout.LayoutParams rlCallEndedParams = (RelativeLayout.LayoutParams) lblCallEnded.getLayoutParams();
            rlCallEndedParams.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
            rlCallEndedParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            lblCallEnded.setLayoutParams(rlCallEndedParams);
            RelativeLayout.LayoutParams sceParams = (RelativeLayout.LayoutParams) swtCallEnded.getLayoutParams();
            sceParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            sceParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            swtCallEnded.setLayoutParams(sceParams);
            RelativeLayout.LayoutParams sceParamsWA = (RelativeLayout.LayoutParams) swtCallEndedWA.getLayoutParams();
            sceParamsWA.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            sceParamsWA.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            sceParamsWA.rightMargin = 0;
            int iMargin;
            iMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 85, getResources().getDisplayMetrics());
            sceParamsWA.leftMargin = iMargin;
            swtCallEndedWA.setLayoutParams(sceParamsWA);

            strTemp = "סיום שיחה יוצאת";
            lblOutgoingCallEnded.setText(strTemp);
            lblOutgoingCallEnded.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            lblOutgoingCallEnded.setTextDirection(View.TEXT_DIRECTION_ANY_RTL);
            RelativeLayout.LayoutParams rlOutgoingParams = (RelativeLayout.LayoutParams) lblOutgoingCallEnded.getLayoutParams();
            rlOutgoingParams.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
            rlOutgoingParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            lblOutgoingCallEnded.setLayoutParams(rlOutgoingParams);
            RelativeLayout.LayoutParams socParams = (RelativeLayout.LayoutParams) swtOutgoingCall.getLayoutParams();
            socParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            socParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            swtOutgoingCall.setLayoutParams(socParams);
            RelativeLayout.LayoutParams socParamsWA = (RelativeLayout.LayoutParams) swtOutgoingCallWA.getLayoutParams();
            socParamsWA.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            socParamsWA.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            socParamsWA.rightMargin = 0;
            socParamsWA.leftMargin = iMargin;
            swtOutgoingCallWA.setLayoutParams(socParamsWA);

            strTemp = "שיחה שלא נענתה";
            lblMissedCall.setText(strTemp);
            lblMissedCall.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            lblMissedCall.setTextDirection(View.TEXT_DIRECTION_ANY_RTL);
            RelativeLayout.LayoutParams rlMissedParams = (RelativeLayout.LayoutParams) lblMissedCall.getLayoutParams();
            rlMissedParams.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
            rlMissedParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            lblMissedCall.setLayoutParams(rlMissedParams);

            strTemp = "כרטיס סים לשליחת SMS";
            lblDualSim.setText(strTemp);
            lblDualSim.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            lblDualSim.setTextDirection(View.TEXT_DIRECTION_ANY_RTL);
            RelativeLayout.LayoutParams rlParams2 = (RelativeLayout.LayoutParams) lblDualSim.getLayoutParams();
            rlParams2.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
            rlParams2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            lblDualSim.setLayoutParams(rlParams2);
            RelativeLayout.LayoutParams dsParams2 = (RelativeLayout.LayoutParams) spnDualSim.getLayoutParams();
            dsParams2.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
            dsParams2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            spnDualSim.setLayoutParams(dsParams2);

            strTemp = "שניות בין שליחות";
            lblWhatsAppWait.setText(strTemp);
            lblWhatsAppWait.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            lblWhatsAppWait.setTextDirection(View.TEXT_DIRECTION_ANY_RTL);
            RelativeLayout.LayoutParams rlParams3 = (RelativeLayout.LayoutParams) lblWhatsAppWait.getLayoutParams();
            rlParams3.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
            rlParams3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            rlParams3.rightMargin = rlParams3.leftMargin;
            rlParams3.leftMargin = 0;
            lblWhatsAppWait.setLayoutParams(rlParams3);
            RelativeLayout.LayoutParams spnWaitParams = (RelativeLayout.LayoutParams) spnWhatsAppWait.getLayoutParams();
            spnWaitParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            spnWaitParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            spnWhatsAppWait.setLayoutParams(spnWaitParams);

            strTemp = "גירסת וואטסאפ";
            lblWhatsAppType.setText(strTemp);
            lblWhatsAppType.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            lblWhatsAppType.setTextDirection(View.TEXT_DIRECTION_ANY_RTL);
            RelativeLayout.LayoutParams rlParams4 = (RelativeLayout.LayoutParams) lblWhatsAppType.getLayoutParams();
            rlParams4.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
            rlParams4.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            lblWhatsAppType.setLayoutParams(rlParams4);
            RelativeLayout.LayoutParams spnTypeParams = (RelativeLayout.LayoutParams) spnWhatsAppType.getLayoutParams();
            spnTypeParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            spnTypeParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            spnWhatsAppType.setLayoutParams(spnTypeParams);

            RelativeLayout.LayoutParams smcParams = (RelativeLayout.LayoutParams) swtMissedCall.getLayoutParams();
            smcParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            smcParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            swtMissedCall.setLayoutParams(smcParams);
            RelativeLayout.LayoutParams smcParamsWA = (RelativeLayout.LayoutParams) swtMissedCallWA.getLayoutParams();
            smcParamsWA.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            smcParamsWA.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            smcParamsWA.rightMargin = 0;
            smcParamsWA.leftMargin = iMargin;
            swtMissedCallWA.setLayoutParams(smcParamsWA);

            strTemp = "Applisend היא האפליקציה הטובה ביותר לשמירה על קשר עם לקוחותיך להגדלת הפעילות העסקית";
            lblAbout.setText(strTemp);
            lblAbout.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            lblAbout.setTextDirection(View.TEXT_DIRECTION_ANY_RTL);

            strTemp = "הכנסו ל-product-info.example";
            lblWebsite.setText(strTemp);
            lblWebsite.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            lblWebsite.setTextDirection(View.TEXT_DIRECTION_ANY_RTL);

        }

        /**
         * Builds the settings page, puts the stored values into its controls and attaches the
         * listeners.
         */
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView;
            final MainActivity mainActivity = (MainActivity) getActivity();

            rootView = inflater.inflate(R.layout.fragment_settings, container, false);

            TextView lblVersion = rootView.findViewById(R.id.lblVersion);

            lblVersion.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // StartUpdate checks again whether a newer version exists, so a tap does
                    // nothing when there is no update.
                    mainActivity.StartUpdate(mainActivity);
                }
            });

            // The spinners are stored on the activity before they are filled, because the
            // phone-state result handler refills spnDualSim through these fields.
            mainActivity.spnDualSim = rootView.findViewById(R.id.spnDualSim);
            mainActivity.spnWhatsAppWait = rootView.findViewById(R.id.spnWhatsAppWait);
            mainActivity.spnWhatsAppType = rootView.findViewById(R.id.spnWhatsAppType);

            // Without phone-state permission the SIM spinner is left empty here and is filled when
            // the permission is granted.
            if (ActivityCompat.checkSelfPermission(mainActivity, Manifest.permission.READ_PHONE_STATE) ==
                    PackageManager.PERMISSION_GRANTED) {
                mainActivity.setDualSimSpinner(mainActivity, mainActivity.spnDualSim);
            }
            mainActivity.setWhatsAppTypeSpinner(mainActivity, mainActivity.spnWhatsAppType);
            mainActivity.setWhatsAppWaitSpinner(mainActivity, mainActivity.spnWhatsAppWait);

            final TextView lblHebrew = rootView.findViewById(R.id.lblHebrew);
            final TextView lblEnglish = rootView.findViewById(R.id.lblEnglish);

            final TextView lblWebsite = rootView.findViewById(R.id.lblWebsite);

            final Switch swtCallEnded = rootView.findViewById(R.id.swtCallEnded);
            final Switch swtOutgoingCallEnded = rootView.findViewById(R.id.swtOutgoingCall);
            final Switch swtMissedCall = rootView.findViewById(R.id.swtMissedCall);
            final Switch swtCallEndedWA = rootView.findViewById(R.id.swtCallEndedWA);
            final Switch swtOutgoingCallEndedWA = rootView.findViewById(R.id.swtOutgoingCallWA);
            final Switch swtMissedCallWA = rootView.findViewById(R.id.swtMissedCallWA);

            if (mainActivity.appSettings.bIsHebrew()) {
                SetHebrewUI(rootView);

                // The current language's label is drawn red (#DC0025) and the other one black.
                lblHebrew.setTextColor(Color.parseColor("#DC0025"));
                lblEnglish.setTextColor(Color.parseColor("#000000"));
            } else {
                lblHebrew.setTextColor(Color.parseColor("#000000"));
                lblEnglish.setTextColor(Color.parseColor("#DC0025"));
            }

            // Example: installed version 40 with latest 42 gives "V40(Update to V42)" in green.
            // The page-change listener shakes the label whenever it is green.
            if (mainActivity.appSettings.latestVersion() > BuildConfig.VERSION_CODE) {
                lblVersion.setTextColor(getResources().getColor(android.R.color.holo_green_light, null));

                if (mainActivity.appSettings.bIsHebrew()) {
                    lblVersion.setText("V" + String.valueOf(BuildConfig.VERSION_CODE) + "(V" + String.valueOf(mainActivity.appSettings.latestVersion()) + " עדכן לגירסה)");
                } else {
                    lblVersion.setText("V" + String.valueOf(BuildConfig.VERSION_CODE) + "(Update to V" + String.valueOf(mainActivity.appSettings.latestVersion()) + ")");
                }
            } else {
                lblVersion.setText("V" + String.valueOf(BuildConfig.VERSION_CODE));
            }

            lblHebrew.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MainActivity mainActivity = (MainActivity) getActivity();
                    // Acts only when the language actually changes. A message that still equals
                    // the English default is swapped for the Hebrew default; a custom message is
                    // kept. The process then exits, and an alarm restarts MainActivity 100 ms
                    // later, so every page is rebuilt in the new language.
                    if (!mainActivity.appSettings.bIsHebrew()) {
                        mainActivity.appSettings.setbIsHebrew(true);
                        lblHebrew.setTextColor(Color.parseColor("#DC0025"));
                        lblEnglish.setTextColor(Color.parseColor("#000000"));

                        if (mainActivity.appSettings.ClientMessage().equals("Hi and thanks for calling.\nCheck out my digital business card, keep in touch: ")) {
                            mainActivity.appSettings.setClientMessage("שלום ותודה שהתקשרת. זהו כרטיס הביקור הדיגיטלי שלי, אשמח שנהיה בקשר: ");
                        }

                        // restart the app shortly after exiting
                        Intent mStartActivity = new Intent(mainActivity, MainActivity.class);
                        // The fixed request code with FLAG_CANCEL_CURRENT replaces any restart
                        // intent still pending from an earlier tap.
                        int mPendingIntentId = 123456;
                        PendingIntent mPendingIntent = PendingIntent.getActivity(mainActivity, mPendingIntentId, mStartActivity,
                                PendingIntent.FLAG_CANCEL_CURRENT);
                        AlarmManager mgr = (AlarmManager) mainActivity.getSystemService(Context.ALARM_SERVICE);
                        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
                        System.exit(0);
                    }
                }
            });

            lblEnglish.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MainActivity mainActivity = (MainActivity) getActivity();

                    // Mirror of the Hebrew handler: it swaps the Hebrew default message back to
                    // the English default and restarts the same way.
                    if (mainActivity.appSettings.bIsHebrew()) {
                        mainActivity.appSettings.setbIsHebrew(false);
                        lblHebrew.setTextColor(Color.parseColor("#000000"));
                        lblEnglish.setTextColor(Color.parseColor("#DC0025"));

                        if (mainActivity.appSettings.ClientMessage().equals("שלום ותודה שהתקשרת. זהו כרטיס הביקור הדיגיטלי שלי, אשמח שנהיה בקשר: ")) {
                            mainActivity.appSettings.setClientMessage("Hi and thanks for calling.\nCheck out my digital business card, keep in touch: ");
                        }

                        // restart the app shortly after exiting
                        Intent mStartActivity = new Intent(mainActivity, MainActivity.class);
                        int mPendingIntentId = 123456;
                        PendingIntent mPendingIntent = PendingIntent.getActivity(mainActivity, mPendingIntentId, mStartActivity,
                                PendingIntent.FLAG_CANCEL_CURRENT);
                        AlarmManager mgr = (AlarmManager) mainActivity.getSystemService(Context.ALARM_SERVICE);
                        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
                        System.exit(0);
                    }
                }
            });

            lblWebsite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse("http://www.product-info.example"));
                    startActivity(i);
                }
            });

            // The switch states are set before the click listeners are attached, and click
            // listeners fire only on user taps, so these calls save nothing.
            if (mainActivity.appSettings.bSendToOutgoingCallEnd()) {
                swtOutgoingCallEnded.setChecked(true);
            } else {
                swtOutgoingCallEnded.setChecked(false);
            }

            if (mainActivity.appSettings.bSendToCallEnd()) {
                swtCallEnded.setChecked(true);
            } else {
                swtCallEnded.setChecked(false);
            }

            if (mainActivity.appSettings.bSendToMissedCall()) {
                swtMissedCall.setChecked(true);
            } else {
                swtMissedCall.setChecked(false);
            }

            swtCallEnded.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MainActivity mainActivity = (MainActivity) getActivity();
                    // Saves only on an actual change. Turning a trigger on also stamps
                    // lastCallDate with the current time.
                    if (mainActivity.appSettings.bSendToCallEnd() != swtCallEnded.isChecked()) {
                        mainActivity.appSettings.setbSendToCallEnd(swtCallEnded.isChecked());
                        if (swtCallEnded.isChecked()) {
                            SetLastCallDateToNow(mainActivity);
                        }
                    }
                }
            });

            swtOutgoingCallEnded.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MainActivity mainActivity = (MainActivity) getActivity();
                    if (mainActivity.appSettings.bSendToOutgoingCallEnd() != swtOutgoingCallEnded.isChecked()) {
                        mainActivity.appSettings.setbSendToOutgoingCallEnd(swtOutgoingCallEnded.isChecked());
                        if (swtOutgoingCallEnded.isChecked()) {
                            SetLastCallDateToNow(mainActivity);
                        }
                    }
                }
            });

            swtMissedCall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MainActivity mainActivity = (MainActivity) getActivity();
                    if (mainActivity.appSettings.bSendToMissedCall() != swtMissedCall.isChecked()) {
                        mainActivity.appSettings.setbSendToMissedCall(swtMissedCall.isChecked());
                        if (swtMissedCall.isChecked()) {
                            SetLastCallDateToNow(mainActivity);
                        }
                    }
                }
            });

            if (mainActivity.appSettings.bSendToOutgoingCallEndWA()) {
                swtOutgoingCallEndedWA.setChecked(true);
            } else {
                swtOutgoingCallEndedWA.setChecked(false);
            }

            if (mainActivity.appSettings.bSendToCallEndWA()) {
                swtCallEndedWA.setChecked(true);
            } else {
                swtCallEndedWA.setChecked(false);
            }

            if (mainActivity.appSettings.bSendToMissedCallWA()) {
                swtMissedCallWA.setChecked(true);
            } else {
                swtMissedCallWA.setChecked(false);
            }

            // The WhatsApp triggers follow the same rule as the SMS ones and share the same
            // lastCallDate stamp.
            swtCallEndedWA.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MainActivity mainActivity = (MainActivity) getActivity();
                    if (mainActivity.appSettings.bSendToCallEndWA() != swtCallEndedWA.isChecked()) {
                        mainActivity.appSettings.setbSendToCallEndWA(swtCallEndedWA.isChecked());
                        if (swtCallEndedWA.isChecked()) {
                            SetLastCallDateToNow(mainActivity);
                        }
                    }
                }
            });

            swtOutgoingCallEndedWA.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MainActivity mainActivity = (MainActivity) getActivity();
                    if (mainActivity.appSettings.bSendToOutgoingCallEndWA() != swtOutgoingCallEndedWA.isChecked()) {
                        mainActivity.appSettings.setbSendToOutgoingCallEndWA(swtOutgoingCallEndedWA.isChecked());
                        if (swtOutgoingCallEndedWA.isChecked()) {
                            SetLastCallDateToNow(mainActivity);
                        }
                    }
                }
            });

            swtMissedCallWA.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MainActivity mainActivity = (MainActivity) getActivity();
                    if (mainActivity.appSettings.bSendToMissedCallWA() != swtMissedCallWA.isChecked()) {
                        mainActivity.appSettings.setbSendToMissedCallWA(swtMissedCallWA.isChecked());
                        if (swtMissedCallWA.isChecked()) {
                            SetLastCallDateToNow(mainActivity);
                        }
                    }
                }
            });

            // Opening the settings page runs the same permission chain as onStart; the vendor
            // branch passes the static _mainActivity.
            if (android.os.Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")) {
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
                    mainActivity.CheckPermissions();
                } else {
                    mainActivity.CheckPermissionsXiaomi(_mainActivity);
                }
            } else {
                mainActivity.CheckPermissions(); // Not Xiaomi
            }

            return rootView;
        }

        /**
         * Writes the current time in milliseconds to lastCallDate in the applisendCallStatus
         * preferences. commit writes synchronously, and any failure is ignored.
         */
        private void SetLastCallDateToNow(Context context) {
            try {
                SharedPreferences myPrefs;
                SharedPreferences.Editor myEditor;
                myPrefs = context.getSharedPreferences("applisendCallStatus", Context.MODE_PRIVATE);
                myEditor = myPrefs.edit();
                Date curDate = new Date();
                long curDateLong = curDate.getTime();
                myEditor.putLong("lastCallDate", curDateLong);
                myEditor.commit();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Maps pager positions to pages: 0 is phones, 1 is main, and any other position is settings.
     * Other code uses these indices directly in setCurrentItem, onPageSelected and onBackPressed,
     * so changing the order means updating those places too.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            if (position == 0) {
                return PhonesFragment.newInstance(0);
            } else if (position == 1) {
                return MainFragment.newInstance(1);
            } else {
                return SettingsFragment.newInstance(2);
            }
        }

        @Override
        public int getCount() {
            // Three pages, so positions run from 0 to 2.
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return "Phones";
                case 1:
                    return "Main";
                case 2:
                    return "Settings";
            }
            return null;
        }
    }
}
