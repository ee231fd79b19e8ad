/*
 * Keeps the app's configuration and call-tracking values in two private SharedPreferences stores:
 * "applisendSettings" holds options, client details and dates, and "applisendCallStatus" holds the
 * last call state and time. Each accessor opens its store through the application context on every
 * call and writes with a synchronous commit, so the object caches no values. The constructor runs
 * a once-per-version check; when it finds a first run and a legacy settings.txt, it copies that
 * file's marker-delimited values into the preferences through the ordinary setters and then
 * deletes it. Dates for logs, update notices and the service period are yyyymmdd integers, while
 * the last call date is epoch milliseconds.
 */
package dratanix.com.applisend;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Date;

public class AppSettings
{
    private Context _context; // Used to access phone memory via preferences
    private static final String MODULE_NAME = "AppSettings";
    /**
     * Name of the legacy settings file, resolved against the app's files directory by the
     * file-based methods below; it is set in the constructor.
     */
    private String SettingsFileName;

    /**
     * Builds a Date in the default time zone; m goes straight into Calendar.MONTH, so it is
     * zero-based (0 is January). The Calendar is lenient by default, so out-of-range values roll
     * over: d = 32 with m = 0 gives the first day of the second month.
     */
    public static java.util.Date getDate(int y, int m, int d, int h, int min, int sec)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, y);
        calendar.set(Calendar.MONTH, m);
        calendar.set(Calendar.DATE, d);

        calendar.set(Calendar.HOUR_OF_DAY, h);
        calendar.set(Calendar.MINUTE, min);
        calendar.set(Calendar.SECOND, sec);
        // Without this line the result would carry the millisecond of the instant getInstance was
        // called.
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar.getTime();
    }

    public AppSettings(Context context)
    {
        SettingsFileName = "settings.txt";

        // Only the application context is kept, so this object does not hold a shorter-lived
        // context such as the one passed in.
        this._context = context.getApplicationContext();

        // On the first run of this version, migrate the old settings file if there is one
        boolean bStat = loadSettings();
        // loadSettings must run first, because it sets this version's flag and returns false only
        // on the first run; the old file is looked for only then.
        if (!bStat && OldSettingsExist())
        {
            loadOldSettings();
            // Deleting after the copy stops a later version's first run from importing the file
            // again over newer preferences.
            DeleteOldSettings();
            // The flag is now set, so this call just reads it and returns true without resetting
            // the call status a second time.
            loadSettings();
        }
    }

    // Save the last state
    public void setLastState(int iState)
    {
        // Call status uses its own store, separate from the settings store; commit's boolean
        // result is not checked.
        SharedPreferences settings = _context.getSharedPreferences("applisendCallStatus", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("lastState", iState); // Key and corresponding value
        editor.commit();
    }


    // Get the last state
    public int getLastState()
    {
        SharedPreferences settings = _context.getSharedPreferences("applisendCallStatus", Context.MODE_PRIVATE);
        // A missing value reads as 0, the same value loadSettings writes when it resets the call
        // status.
        int iState = settings.getInt("lastState", 0); // Default is 0
        return iState;
    }


    // Save the last call date
    public void setLastCallDate(Long callDate)
    {
        SharedPreferences settings = _context.getSharedPreferences("applisendCallStatus", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = settings.edit();
        // The boxed Long is unboxed here, so a null argument throws NullPointerException.
        editor.putLong("lastCallDate", callDate); // Key and corresponding value
        editor.commit();
    }


    // Will return True if "Service Period End Date" has not passed yet
    public boolean isServicePeriodOK()
    {
        // The stored end date must use the same yyyymmdd integer form that is built below, or the
        // comparison is meaningless.
        long endDate = getServicePeriodEndDate();
        if (endDate == 0) return true; // End date not set yet, OK by default

        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1; // Jan is 0
        int day = calendar.get(Calendar.DATE);

        // Padding keeps the digits aligned: month 3 and day 7 become "03" and "07", so the
        // eight-digit numbers order the same way the calendar does.
        String sYear = String.format("%04d", year);
        String sMonth = String.format("%02d", month);
        String sDay = String.format("%02d", day);

        // Concatenation then parsing turns the padded parts into one int, for example "2031" +
        // "05" + "09" gives 20310509.
        int nWantedDate = Integer.valueOf(sYear + sMonth + sDay);

        // The comparison is inclusive, so the service period is still OK on the end date itself.
        if (endDate >= nWantedDate) return true; // Still good
        return false;
    }


    // Returns 0 if no service period end date was saved
    public long getServicePeriodEndDate()
    {
        SharedPreferences settings = _context.getSharedPreferences("applisendSettings", Context.MODE_PRIVATE);
        // Stored as a long, though isServicePeriodOK compares it with an int built from the
        // yyyymmdd form.
        long endDate = settings.getLong("servicePeriodEndDate", 0);

        return endDate;
    }


    // Saves the service period end date
    public void setServicePeriodEndDate(long endDate)
    {
        SharedPreferences settings = _context.getSharedPreferences("applisendSettings", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = settings.edit();
        editor.putLong("servicePeriodEndDate", endDate); // Key and corresponding value
        editor.commit();
    }


    // If we don't have a saved "last call date" return now
    public long getLastCallDate()
    {
        SharedPreferences settings = _context.getSharedPreferences("applisendCallStatus", Context.MODE_PRIVATE);
        // The default is evaluated on each call, so with no saved date every read returns the
        // current time, as if a call had just happened.
        long iDate = settings.getLong("lastCallDate", new Date().getTime());

        return iDate;
    }


    // Save the date of the last log
    public void setLastLogTDate(int LogDate)
    {
        SharedPreferences settings = _context.getSharedPreferences("applisendSettings", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("lastLogDate", LogDate); // Key and corresponding value
        editor.commit();
    }


    // If we don't have a saved last log date we will return a much older date
    public int getLastLogTDate()
    {
        SharedPreferences settings = _context.getSharedPreferences("applisendSettings", Context.MODE_PRIVATE);
        // The default is an earlier yyyymmdd value, so with nothing saved the last log looks old.
        int iDate = settings.getInt("lastLogDate", 20200101);
        return iDate;
    }


    // Save the date of the last update notification
    public void setLastUpdateNotifyDate(int LogDate)
    {
        SharedPreferences settings = _context.getSharedPreferences("applisendSettings", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("lastUpdateNotifyDate", LogDate); // Key and corresponding value
        editor.commit();
    }

    // Save the date of the last service period check
    public void setLastSericePeriodCheckDate(int LogDate)
    {
        SharedPreferences settings = _context.getSharedPreferences("applisendSettings", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("lastServicePeriodCheckDate", LogDate); // Key and corresponding value
        editor.commit();
    }


    // If we don't have a saved date, return a date already passed.
    public int getLastUpdateNotifyDate()
    {
        SharedPreferences settings = _context.getSharedPreferences("applisendSettings", Context.MODE_PRIVATE);
        // The default is an earlier yyyymmdd value, so a missing entry counts as a notice that was
        // shown long ago.
        int iDate = settings.getInt("lastUpdateNotifyDate", 20201125);
        return iDate;
    }

    // If we don't have a saved date, return a date already passed.
    public int getLastSericePeriodCheckDate()
    {
        SharedPreferences settings = _context.getSharedPreferences("applisendSettings", Context.MODE_PRIVATE);
        // Like the update-notice date, the default is an earlier yyyymmdd value, so a missing
        // entry reads as a check that is already due.
        int iDate = settings.getInt("lastServicePeriodCheckDate", 20201201);
        return iDate;
    }


    public String ApplicardId()
    {
        SharedPreferences settings = _context.getSharedPreferences("applisendSettings", Context.MODE_PRIVATE);
        String ApplicardId = settings.getString("ApplicardId", "");
        return ApplicardId;
    }


    public boolean bSendToCallEnd()
    {
        SharedPreferences settings = _context.getSharedPreferences("applisendSettings", Context.MODE_PRIVATE);
        // Call end and missed call default to enabled; every other send option below defaults to
        // disabled.
        boolean bSendToCallEnd = settings.getBoolean("bSendToCallEnd", true);
        return bSendToCallEnd;
    }


    public boolean bSendToMissedCall()
    {
        SharedPreferences settings = _context.getSharedPreferences("applisendSettings", Context.MODE_PRIVATE);
        boolean bSendToMissedCall = settings.getBoolean("bSendToMissedCall", true);
        return bSendToMissedCall;
    }


    public boolean bSendToOutgoingCallEnd()
    {
        SharedPreferences settings = _context.getSharedPreferences("applisendSettings", Context.MODE_PRIVATE);
        // Defaults to disabled, unlike the two options above it.
        boolean bSendToOutgoingCallEnd = settings.getBoolean("bSendToOutgoingCallEnd", false);
        return bSendToOutgoingCallEnd;
    }


    public boolean bSendToCallEndWA()
    {
        SharedPreferences settings = _context.getSharedPreferences("applisendSettings", Context.MODE_PRIVATE);
        boolean bSendToCallEndWA = settings.getBoolean("bSendToCallEndWA", false);
        return bSendToCallEndWA;
    }


    public boolean bSendToMissedCallWA()
    {
        SharedPreferences settings = _context.getSharedPreferences("applisendSettings", Context.MODE_PRIVATE);
        boolean bSendToMissedCallWA = settings.getBoolean("bSendToMissedCallWA", false);
        return bSendToMissedCallWA;
    }


    public boolean bSendToOutgoingCallEndWA()
    {
        SharedPreferences settings = _context.getSharedPreferences("applisendSettings", Context.MODE_PRIVATE);
        boolean bSendToOutgoingCallEndWA = settings.getBoolean("bSendToOutgoingCallEndWA", false);
        return bSendToOutgoingCallEndWA;
    }


    public void setApplicardId(String id)
    {
        SharedPreferences settings = _context.getSharedPreferences("applisendSettings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("ApplicardId", id); // Key and corresponding value
        editor.commit();
    }


    public void setbSendToCallEnd(boolean b)
    {
        SharedPreferences settings = _context.getSharedPreferences("applisendSettings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("bSendToCallEnd", b); // Key and corresponding value
        editor.commit();
    }


    public void setbSendToMissedCall(boolean b)
    {
        SharedPreferences settings = _context.getSharedPreferences("applisendSettings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("bSendToMissedCall", b); // Key and corresponding value
        editor.commit();
    }


    public void setbSendToOutgoingCallEnd(boolean b)
    {
        SharedPreferences settings = _context.getSharedPreferences("applisendSettings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("bSendToOutgoingCallEnd", b); // Key and corresponding value
        editor.commit();
    }


    public void setbSendToCallEndWA(boolean b)
    {
        SharedPreferences settings = _context.getSharedPreferences("applisendSettings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("bSendToCallEndWA", b); // Key and corresponding value
        editor.commit();
    }


    public void setbSendToMissedCallWA(boolean b)
    {
        SharedPreferences settings = _context.getSharedPreferences("applisendSettings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("bSendToMissedCallWA", b); // Key and corresponding value
        editor.commit();
    }


    public void setbSendToOutgoingCallEndWA(boolean b)
    {
        SharedPreferences settings = _context.getSharedPreferences("applisendSettings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("bSendToOutgoingCallEndWA", b); // Key and corresponding value
        editor.commit();
    }


    public boolean bIsActive()
    {
        SharedPreferences settings = _context.getSharedPreferences("applisendSettings", Context.MODE_PRIVATE);
        // A fresh install reads as inactive until setbIsActive(true) is stored.
        boolean bIsActive = settings.getBoolean("bIsActive", false);
        return bIsActive;
    }


    public boolean bIsHebrew()
    {
        SharedPreferences settings = _context.getSharedPreferences("applisendSettings", Context.MODE_PRIVATE);
        // The language flag defaults to true. ClientMessage and setClientMessage read it to pick
        // their default text.
        boolean bIsHebrew = settings.getBoolean("bIsHebrew", true);
        return bIsHebrew;
    }


    public void setbIsActive(boolean b)
    {
        SharedPreferences settings = _context.getSharedPreferences("applisendSettings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("bIsActive", b); // Key and corresponding value
        editor.commit();
    }


    public void setbIsHebrew(boolean b)
    {
        SharedPreferences settings = _context.getSharedPreferences("applisendSettings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("bIsHebrew", b); // Key and corresponding value
        editor.commit();
    }


    public void setClientName(String s)
    {
        SharedPreferences settings = _context.getSharedPreferences("applisendSettings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Blank or whitespace-only names are replaced by the same text that ClientName returns
        // when nothing is stored, so an unset name and a blank one read alike; a null argument
        // throws on trim.
        if (s.trim().length() == 0) s = "Applicard User";
        editor.putString("ClientName", s); // Key and corresponding value
        editor.commit();
    }


    public void setClientMessage(String s)
    {
        SharedPreferences settings = _context.getSharedPreferences("applisendSettings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // The default message is chosen by the language flag at save time and then stored, so
        // changing the language later does not change a message that was saved blank.
        if (s.trim().length() == 0)
        {
            if (bIsHebrew())
                s = "שלום ותודה שהתקשרת. זהו כרטיס הביקור הדיגיטלי שלי, אשמח שנהיה בקשר: ";
            else
                s = "Hi and thanks for calling.\nCheck out my digital business card, keep in touch: ";
        }
        editor.putString("ClientMessage", s); // Key and corresponding value
        editor.commit();
    }


    public String ClientMessage()
    {
        SharedPreferences settings = _context.getSharedPreferences("applisendSettings", Context.MODE_PRIVATE);
        String ClientMessage;

        // These defaults apply only when no message was ever saved; in that case the language in
        // effect at read time decides the text.
        if (bIsHebrew())
            ClientMessage = settings.getString("ClientMessage", "שלום ותודה שהתקשרת. זהו כרטיס הביקור הדיגיטלי שלי, אשמח שנהיה בקשר: ");
        else
            ClientMessage = settings.getString("ClientMessage", "Hi and thanks for calling.\nCheck out my digital business card, keep in touch: ");

        return ClientMessage;
    }

    public void setClientUrl(String s)
    {
        SharedPreferences settings = _context.getSharedPreferences("applisendSettings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // A blank URL is replaced by a fixed default when saving, whereas ClientUrl's own default
        // for a missing key is an empty string.
        if (s.trim().length() == 0) s = "https://cards.example/";
        editor.putString("ClientUrl", s); // Key and corresponding value
        editor.commit();
    }


    public String ClientName()
    {
        SharedPreferences settings = _context.getSharedPreferences("applisendSettings", Context.MODE_PRIVATE);
        String ClientName = settings.getString("ClientName", "Applicard User");
        return ClientName;
    }


    public String ClientUrl()
    {
        SharedPreferences settings = _context.getSharedPreferences("applisendSettings", Context.MODE_PRIVATE);
        String ClientUrl = settings.getString("ClientUrl", "");
        return ClientUrl;
    }


    public String ClientUrlHTTPS()
    {
        String sUrl = ClientUrl();
        if (sUrl.length() < 5) return sUrl; // Too short to start with "http:"
        String sTemp = sUrl.substring(0, 5).toLowerCase();
        if (!sTemp.equals("http:")) return sUrl;
        return "https:" + sUrl.substring(5);
    }


    public boolean bShouldLog()
    {
        SharedPreferences settings = _context.getSharedPreferences("applisendSettings", Context.MODE_PRIVATE);
        boolean bShouldLog = settings.getBoolean("bShouldLog", false);
        return bShouldLog;
    }


    public void setbShouldLog(boolean b)
    {
        SharedPreferences settings = _context.getSharedPreferences("applisendSettings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("bShouldLog", b); // Key and corresponding value
        editor.commit();
    }


    public boolean bIsWhatsAppBusiness()
    {
        SharedPreferences settings = _context.getSharedPreferences("applisendSettings", Context.MODE_PRIVATE);
        boolean bIsWhatsApp = settings.getBoolean("bIsWhatsAppBusiness", false);
        return bIsWhatsApp;
    }


    public void setbIsWhatsAppBusiness(boolean b)
    {
        SharedPreferences settings = _context.getSharedPreferences("applisendSettings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("bIsWhatsAppBusiness", b); // Key and corresponding value
        editor.commit();
    }

    public int iSimSlotIndex()
    {
        SharedPreferences settings = _context.getSharedPreferences("applisendSettings", Context.MODE_PRIVATE);
        // The slot index defaults to 0, so an unset value selects the first slot.
        int iSimSlotIndex = settings.getInt("iSimSlotIndex", 0);
        return iSimSlotIndex;
    }


    public void setiSimSlotIndex(int iSimSlotIndex)
    {
        SharedPreferences settings = _context.getSharedPreferences("applisendSettings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("iSimSlotIndex", iSimSlotIndex); // Key and corresponding value
        editor.commit();
    }


    public int secondsToWaitWA()
    {
        SharedPreferences settings = _context.getSharedPreferences("applisendSettings", Context.MODE_PRIVATE);
        // Defaults to 10 seconds when nothing is stored.
        int iSecondsToWaitWA = settings.getInt("secondsToWaitWA", 10);
        return iSecondsToWaitWA;
    }


    public void setsecondsToWaitWA(int seconds)
    {
        SharedPreferences settings = _context.getSharedPreferences("applisendSettings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("secondsToWaitWA", seconds); // Key and corresponding value
        editor.commit();
    }


    public int latestVersion()
    {
        SharedPreferences settings = _context.getSharedPreferences("applisendSettings", Context.MODE_PRIVATE);
        // Default is the installed version, the same number as in the first-run flag key.
        int latestVersion = settings.getInt("latestVersion", BuildConfig.VERSION_CODE);
        return latestVersion;
    }


    public void setlatestVersion(int version)
    {
        SharedPreferences settings = _context.getSharedPreferences("applisendSettings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("latestVersion", version); // Key and corresponding value
        editor.commit();
    }


    // Returns false on the first run of this version
    private boolean loadSettings()
    {
        SharedPreferences settings = _context.getSharedPreferences("applisendSettings", Context.MODE_PRIVATE);

        // The flag key carries the version code, so each new version makes every install take the
        // first-run path once more: call status reset and old-file check.
        String sFirstTime = "firstTime" + String.valueOf(BuildConfig.VERSION_CODE);
        // A missing key reads as false, so any version that has never run takes the first-run
        // path.
        boolean bFirstTime = settings.getBoolean(sFirstTime, false);
        if (!bFirstTime)
        {
            // Mark that this version has run once
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean(sFirstTime, true); // Key and corresponding value
            // The flag is committed before the reset below, so even if the reset fails this
            // version is not treated as new again.
            editor.commit();

            // Also reset the last call date to now and the last state to 0
            SharedPreferences settings2 = _context.getSharedPreferences("applisendCallStatus", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor2 = settings2.edit();
            // The reset writes the same values the call-status getters use as their defaults: the
            // current time, and state 0.
            editor2.putLong("lastCallDate", new Date().getTime()); // Key and corresponding value
            editor2.putInt("lastState", 0);
            editor2.commit();

            // false tells the constructor that this is the first run of the version, which is the
            // only case in which it checks for the old file.
            return false;
        }

        return true;
    }


    /**
     * Reads the flag that loadSettings writes. Because the constructor always calls loadSettings
     * first, an instance normally sees true here; false means the flag's commit failed.
     */
    public boolean isFirstTimeSet()
    {
        SharedPreferences settings = _context.getSharedPreferences("applisendSettings", Context.MODE_PRIVATE);
        boolean bFirstTime;
        String sFirstTime = "firstTime" + String.valueOf(BuildConfig.VERSION_CODE);
        bFirstTime = settings.getBoolean(sFirstTime, false);
        if (bFirstTime) return true;
        return false;
    }


    public boolean OldSettingsExist()
    {
        try
        {
            File file = new File(_context.getFilesDir(), SettingsFileName);
            // A missing file means there is nothing to migrate.
            if (!file.exists()) return false;
            return true;
        }
        catch (Exception e)
        {
            // Any error while checking, such as a security failure, is treated as if the file is
            // absent.
            return false;
        }
    }


    public boolean DeleteOldSettings()
    {
        // The result depends only on whether an exception is thrown; the boolean returned by
        // delete is not consulted.
        File file = new File(_context.getFilesDir(), SettingsFileName);
        try
        {
            file.delete();
        }
        catch (Exception e)
        {
            return false;
        }

        return true;
    }


    // Moves the settings from the old settings file into the preferences
    public void loadOldSettings()
    {
        // If opening the file fails, ret stays empty and nothing is imported. If reading fails
        // partway, the lines read so far are still parsed below.
        String ret = "";
        try
        {
            File file = new File(_context.getFilesDir(), SettingsFileName);
            InputStream inputStream = new BufferedInputStream(new FileInputStream(file));
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            String receiveString = "";

            while ( (receiveString = bufferedReader.readLine()) != null )
                ret += receiveString + "\r\n";

            bufferedReader.close();
            inputStream.close();
        }
        catch (Exception e) { e.printStackTrace(); }

        if (ret.length() > 0)
        {
            String[] data;
            // split returns the text before the first marker as data[0]; data[1] is the text from
            // that marker to the next copy of the same marker, or to the end. Because the pattern
            // requires "$$" right after the digits, "$$PARAM1$$" does not match "$$PARAM10$$".
            data = ret.split("\\$\\$PARAM0\\$\\$");
            // These first five fields have no try block, so a missing marker throws
            // ArrayIndexOutOfBoundsException out of this method and out of the constructor, before
            // the old file is deleted. The same happens when a marker ends the text, because split
            // drops trailing empty strings.
            setApplicardId(data[1]);

            data = ret.split("\\$\\$PARAM1\\$\\$");
            // Only the exact piece "1" counts as enabled; any other text, including "1" followed
            // by a line break, stores false.
            if (data[1].equals("1"))
                setbSendToCallEnd(true);
            else
                setbSendToCallEnd(false);

            data = ret.split("\\$\\$PARAM2\\$\\$");
            if (data[1].equals("1"))
                setbSendToMissedCall(true);
            else
                setbSendToMissedCall(false);

            data = ret.split("\\$\\$PARAM3\\$\\$");
            if (data[1].equals("1"))
                setbIsActive(true);
            else
                setbIsActive(false);

            data = ret.split("\\$\\$PARAM4\\$\\$");
            if (data[1].equals("1"))
                setbIsHebrew(true);
            else
                setbIsHebrew(false);

            // From here on, each field is optional: a missing marker is silently skipped and that
            // preference keeps its prior value.
            try
            {
                data = ret.split("\\$\\$PARAM6\\$\\$");
                // An empty or blank piece is stored as the default name by setClientName.
                setClientName(data[1]);
            }
            catch (Exception e) {}

            try
            {
                data = ret.split("\\$\\$PARAM7\\$\\$");
                // A blank piece makes setClientMessage store the default message for whatever
                // language was imported above.
                setClientMessage(data[1]);
            }
            catch (Exception e) {}

            try
            {
                data = ret.split("\\$\\$PARAM8\\$\\$");
                setClientUrl(data[1]);
            }
            catch (Exception e) {}

            try
            {
                data = ret.split("\\$\\$PARAM9\\$\\$");
                if (data[1].equals("1"))
                    setbSendToOutgoingCallEnd(true);
                else
                    setbSendToOutgoingCallEnd(false);
            }
            catch (Exception e) {}

            // The three fields share one try block, so a missing PARAM10 skips PARAM11 and PARAM12
            // too, and a missing PARAM11 still keeps the PARAM10 value already committed.
            try
            {
                data = ret.split("\\$\\$PARAM10\\$\\$");
                if (data[1].equals("1"))
                    setbSendToCallEndWA(true);
                else
                    setbSendToCallEndWA(false);

                data = ret.split("\\$\\$PARAM11\\$\\$");
                if (data[1].equals("1"))
                    setbSendToMissedCallWA(true);
                else
                    setbSendToMissedCallWA(false);

                data = ret.split("\\$\\$PARAM12\\$\\$");
                if (data[1].equals("1"))
                    setbSendToOutgoingCallEndWA(true);
                else
                    setbSendToOutgoingCallEndWA(false);
            }
            catch (Exception e) {}
        }
    }
}
