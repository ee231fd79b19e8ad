/*
 * Checks a remote server for a newer app build and checks the client's web page for a
 * service-period end date, storing what it learns in AppSettings and raising system notifications.
 * CheckLatestVersion posts a plain-text report of settings and device facts, then reads a one-line
 * reply that can switch logging, deactivate the app and announce an update. CheckServicePeriod
 * fetches the client URL, takes an eight-digit date from a meta tag, records it, and deactivates
 * the app or warns when the end is past or near. Each check runs at most once per calendar day,
 * unless the UI forces the period check, and both swallow network and parse failures.
 */
package dratanix.com.applisend;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.telephony.SubscriptionManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Date;

/**
 * Stateless helper: all persistent state lives in the AppSettings passed to each call, so one
 * instance can be used many times.
 */
public class updHan {
    private static final String MODULE_NAME = "updHan";
    /**
     * Channel id used by every notification built here.
     */
    private static final String CHANNEL_ID = "APPLISEND_CHANNEL_NOTIFY";

    /**
     * Returns true only when the server's first reply line starts with "OK-USA". A false result
     * can also mean the check already ran today or the request failed. The reply's tail is applied
     * to settings whether or not the prefix matched.
     */
    public boolean CheckLatestVersion(Context ctx, AppSettings settings)
    {
        boolean bSucc = false;

        //Check only once a day
        java.util.Calendar cal = java.util.Calendar.getInstance();
        // Builds a yyyyMMdd integer from the local date; the month is shifted by one because
        // Calendar months are zero-based. The key is only compared for equality, so it never needs
        // to be turned back into a date.
        int intCurrentDay = Integer.valueOf(String.format("%04d",cal.get(java.util.Calendar.YEAR)) + String.format("%02d",(cal.get(java.util.Calendar.MONTH) + 1)) + String.format("%02d",cal.get(java.util.Calendar.DAY_OF_MONTH)));
        if (settings.getLastUpdateNotifyDate() == intCurrentDay)
            return bSucc;
        // Stored before the request is made, so a failed or timed-out request is not retried until
        // the next calendar day.
        settings.setLastUpdateNotifyDate(intCurrentDay);

        // Request body: one "key: value" or "key=value" pair per CRLF-terminated line, framed by
        // begin and end marker lines.
        String strUserData = "Begin User Data\r\n";
        strUserData += "ApplicardId: " + settings.ApplicardId() + "\r\n";
        strUserData += "ClientName: " + settings.ClientName() + "\r\n";
        strUserData += "ClientUrl: " + settings.ClientUrl() + "\r\n";
        if (settings.bIsActive())
            strUserData += "Application is active\r\n";
        else
            strUserData += "Application is not active\r\n";
        if (settings.bIsHebrew())
            strUserData += "UI is in Hebrew\r\n";
        else
            strUserData += "UI is in English\r\n";
        if (settings.bSendToCallEnd())
            strUserData += "bSendToCallEnd=True\r\n";
        else
            strUserData += "bSendToCallEnd=False\r\n";
        if (settings.bSendToCallEndWA())
            strUserData += "bSendToCallEndWA=True\r\n";
        else
            strUserData += "bSendToCallEndWA=False\r\n";
        if (settings.bSendToMissedCall())
            strUserData += "bSendToMissedCall=True\r\n";
        else
            strUserData += "bSendToMissedCall=False\r\n";
        if (settings.bSendToOutgoingCallEnd())
            strUserData += "bSendToOutgoingCallEnd=True\r\n";
        else
            strUserData += "bSendToOutgoingCallEnd=False\r\n";
        if (settings.bSendToOutgoingCallEndWA())
            strUserData += "bSendToOutgoingCallEndWA=True\r\n";
        else
            strUserData += "bSendToOutgoingCallEndWA=False\r\n";
        if (settings.bSendToMissedCallWA())
            strUserData += "bSendToMissedCallWA=True\r\n";
        else
            strUserData += "bSendToMissedCallWA=False\r\n";
        strUserData += "ClientMessage: " + settings.ClientMessage() + "\r\n";
        strUserData += "SecondsToWaitWA=" + String.valueOf(settings.secondsToWaitWA()) + "\r\n";
        // 46 is the build number this code reports as its own, both here and in the "aver" header.
        // It is compared below with the server's version.
        strUserData += "ApplisendVersion=" + String.valueOf(46) + "\r\n";

        // Dual-SIM detection needs READ_PHONE_STATE; without that permission the report says
        // False.
        if (isDualSim(ctx))
            strUserData += "isDualSim=True\r\n";
        else
            strUserData += "isDualSim=False\r\n";
        strUserData += "SI_OSName=" + System.getProperty("os.name") + "\r\n";
        strUserData += "SI_OSVersion=" + System.getProperty("os.version") + "(" + Build.VERSION.INCREMENTAL + ")\r\n";
        strUserData += "SI_OSAPILevel=" + String.valueOf(Build.VERSION.SDK_INT) + "\r\n";
        strUserData += "SI_Device=" + Build.DEVICE + "\r\n";
        strUserData += "SI_ModelProduct=" + Build.MODEL + " (" + Build.PRODUCT + ")\r\n";
        strUserData += "SI_Release=" + Build.VERSION.RELEASE + "\r\n";
        strUserData += "SI_Brand=" + Build.BRAND + "\r\n";
        strUserData += "SI_Display=" + Build.DISPLAY + "\r\n";
        strUserData += "SI_Hardware=" + Build.HARDWARE + "\r\n";
        strUserData += "SI_ID=" + Build.ID + "\r\n";
        strUserData += "SI_Manufacturer=" + Build.MANUFACTURER + "\r\n";
        strUserData += "SI_Serial=" + Build.SERIAL + "\r\n";

        strUserData += "End User Data";

        URL url;
        try {
            url = new URL("https://vendor-updates.example/cardapp/QueryLatestVersion/");
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(15000);
            urlConnection.setReadTimeout(95000);
            urlConnection.setUseCaches(false);
            // setDoOutput must be set before connect so the body can be written to the POST.
            urlConnection.setDoOutput(true);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("pk", "PK_PLACEHOLDER");
            urlConnection.setRequestProperty("aid", settings.ApplicardId());
            urlConnection.setRequestProperty("aver", String.valueOf(46));
            urlConnection.setRequestProperty("Accept", "text/html");
            urlConnection.setRequestProperty("Accept-Encoding", "identity");
            urlConnection.setRequestProperty("Accept-Language", "en-US,en;q=0.9");
            urlConnection.setRequestProperty("Connection", "keep-alive");
            urlConnection.setRequestProperty("Host", "vendor-updates.example");
            urlConnection.setRequestProperty("Upgrade-Insecure-Requests", "1");
            urlConnection.setRequestProperty("User-Agent", System.getProperty("http.agent"));
            urlConnection.connect();
            OutputStream oStream = urlConnection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(oStream, "UTF-8"));
            writer.write(strUserData);
            writer.flush();
            // Closing the writer before getResponseCode finishes the body; reading the response
            // code then sends the request and waits for the reply.
            writer.close();
            oStream.close();
            int responseCode=urlConnection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                StringBuffer result = new StringBuffer("");
                String line;
                // Only the first line of the reply is read; any further lines are ignored.
                if ((line = in.readLine()) != null) {
                    result.append(line);
                }
                in.close();
                if (result.toString().startsWith("OK-USA"))
                    bSucc = true;
                // "OK-USA" is six characters, so a longer reply carries a one-letter flag followed
                // by a version number in the tail.
                if (result.toString().length() > 6)
                {
                    // This substring is taken after the sixth character of any reply longer than
                    // six, even when the reply does not start with "OK-USA".
                    String strResultRest = result.toString().substring(6);
                    // Everything after the flag letter must be a plain integer, else the rest is
                    // ignored. A response like "OK-USAF47" gives flag F and version 47.
                    int intVersionRest = Integer.valueOf(strResultRest.substring(1));
                    // Flag V turns logging on and every other flag turns it off. F and f then
                    // override this below.
                    if (strResultRest.substring(0,1).equals("V"))
                        settings.setbShouldLog(true);
                    else
                        settings.setbShouldLog(false);
                    // The parsed number is stored as the latest version whatever the flag. For
                    // "OK-USAV50", logging is on, latestVersion becomes 50, and since 50 > 46 an
                    // optional-update notification is shown.
                    settings.setlatestVersion(intVersionRest);
                    // F and f both deactivate the app and make a newer version a required update;
                    // they differ only in whether logging stays on.
                    if (strResultRest.substring(0,1).equals("F"))
                    {
                        settings.setbIsActive(false);
                        settings.setbShouldLog(true);
                        if (intVersionRest > 46)
                            ShowUpdateNotification(ctx,settings,true);
                    }
                    else if (strResultRest.substring(0,1).equals("f"))
                    {
                        settings.setbIsActive(false);
                        settings.setbShouldLog(false);
                        if (intVersionRest > 46)
                            ShowUpdateNotification(ctx,settings,true);
                    }
                    else
                    {
                        if (intVersionRest > 46)
                            ShowUpdateNotification(ctx,settings,false);
                    }
                }
            }
        } catch (IOException | NumberFormatException lException) {
        }

        return bSucc;
    }

    /**
     * Returns false only when the service period has ended, or when a UI-triggered check hits a
     * bad URL or an I/O error. A skipped check, a non-200 reply or an unparsable page all return
     * true.
     */
    public boolean CheckServicePeriod(Context ctx, AppSettings settings, boolean bByUI)
    {
        int intCurrentDay = 0;
        boolean bReturn = true;
        boolean bSucc = false;
        int intServicePeriod = 0;

        java.util.Calendar cal = java.util.Calendar.getInstance();
        intCurrentDay = Integer.valueOf(String.format("%04d",cal.get(java.util.Calendar.YEAR)) + String.format("%02d",(cal.get(java.util.Calendar.MONTH) + 1)) + String.format("%02d",cal.get(java.util.Calendar.DAY_OF_MONTH)));
        // Captured before the network call; it is compared below with the end date.
        Date Today = cal.getTime();

        // The UI path bypasses the once-a-day guard but still records today as checked.
        if (bByUI || settings.getLastSericePeriodCheckDate() != intCurrentDay) {
            settings.setLastSericePeriodCheckDate(intCurrentDay);

            String clientUrlString = "";
            try {
                // The ApplicardId is URL encoded with its spaces as %20, as a path needs them.
                if (settings.ClientUrl().toString().indexOf("$$KEY$$") > 0)
                    clientUrlString = settings.ClientUrl().toString().replace("$$KEY$$", URLEncoder.encode(settings.ApplicardId(), "utf8").replace("+", "%20"));
                else
                    clientUrlString = settings.ClientUrl().toString();
            } catch (Exception lException) {
            }

            // The Host header is chosen by a case-insensitive substring match on the client URL,
            // falling back to the default host name.
            String applicardHostName = "www.cardsite.example";

            if (settings.ClientUrl().toLowerCase().contains("my.webportal.example"))
                applicardHostName = "my.webportal.example";
            else if (settings.ClientUrl().toLowerCase().contains("mycardsite.example"))
                applicardHostName = "mycardsite.example";

            URL url;
            String strServicePeriod = "";

            try {
                url = new URL(clientUrlString);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setConnectTimeout(15000);
                urlConnection.setReadTimeout(95000);
                urlConnection.setUseCaches(false);
                urlConnection.setRequestMethod("GET");
                urlConnection.setRequestProperty("Accept", "text/html");
                urlConnection.setRequestProperty("Accept-Encoding", "identity");
                urlConnection.setRequestProperty("Accept-Language", "en-US,en;q=0.9");
                urlConnection.setRequestProperty("Connection", "keep-alive");
                urlConnection.setRequestProperty("Host", applicardHostName);
                urlConnection.setRequestProperty("Upgrade-Insecure-Requests", "1");
                urlConnection.setRequestProperty("User-Agent", System.getProperty("http.agent"));
                urlConnection.connect();
                int responseCode = urlConnection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    String line;
                    while ((line = in.readLine()) != null) {
                        if (line.length() > 0) {
                            // Lines are lowercased before matching, so the tag and attribute names
                            // match in any case; the date digits are not affected.
                            line = line.toLowerCase();
                            if (line.indexOf("<meta property=\"applisend:serviceperiod\"") >= 0) {
                                strServicePeriod = line;
                                // Only the first matching line is kept, and the tag must sit on a
                                // single line for its content to be found.
                                break;
                            }
                        }
                    }
                    in.close();
                    if (strServicePeriod != null && strServicePeriod.length() > 0) {

                        int intFirstIndex = 0;
                        intFirstIndex = strServicePeriod.toLowerCase().indexOf("<meta property=\"applisend:serviceperiod\"");
                        if (intFirstIndex >= 0) {
                            intFirstIndex = strServicePeriod.indexOf("content=\"", intFirstIndex + 1);
                            if (intFirstIndex >= 0) {
                                // Nine is the length of content=" so the index moves to the first
                                // character of the value. For example, if content=" starts at
                                // index 40, the value starts at 49 and the closing quote is
                                // searched for from 50.
                                intFirstIndex = intFirstIndex + 9;
                                int intEndIndex = 0;
                                intEndIndex = strServicePeriod.indexOf("\"", intFirstIndex + 1);
                                if (intEndIndex > 0) {
                                    bSucc = true;
                                    strServicePeriod = strServicePeriod.substring(intFirstIndex, intEndIndex);
                                    if (bSucc) {
                                        try {
                                            strServicePeriod = strServicePeriod.trim();
                                        } catch (Exception lException) {
                                            bSucc = false;
                                        }
                                    }
                                    int intYear = 0;
                                    int intMonth = 0;
                                    int intDay = 0;

                                    // Expected content format: yyyyMMdd
                                    if (bSucc && strServicePeriod.matches("\\d{8}")) {
                                        intYear = Integer.valueOf(strServicePeriod.substring(0, 4));
                                        if (intYear < 2020 || intYear > 2100)
                                            bSucc = false;
                                        else {
                                            intMonth = Integer.valueOf(strServicePeriod.substring(4, 6));
                                            if (intMonth <= 0 || intMonth > 12)
                                                bSucc = false;
                                            else {
                                                intDay = Integer.valueOf(strServicePeriod.substring(6));
                                                if (intDay <= 0 || intDay > 31)
                                                    bSucc = false;
                                            }
                                        }
                                    } else
                                        bSucc = false;
                                    if (bSucc)
                                        intServicePeriod = Integer.valueOf(strServicePeriod);
                                }
                            }
                        }
                    }
                    // On a 200 reply with no valid date, the stored end date is cleared to 0.
                    if (!bSucc)
                        settings.setServicePeriodEndDate(0);
                }
            } catch (MalformedURLException e) {
                bSucc = false;
                // A background failure clears the stored end date. A UI failure leaves it as it is
                // and instead reports false.
                if (!bByUI) settings.setServicePeriodEndDate(0);
                else bReturn = false;
            } catch (IOException e) {
                bSucc = false;
                if (!bByUI) settings.setServicePeriodEndDate(0);
                else bReturn = false;
            }

            if (bSucc) {
                settings.setServicePeriodEndDate(intServicePeriod);
                cal = java.util.Calendar.getInstance();
                // Calendar.set with three fields keeps the current time of day, so SPEnd is the
                // end day at roughly this moment. Because SPEnd is taken slightly later than
                // Today, the end day itself still counts as active, and only the following day
                // counts as ended. With the default lenient Calendar, a day such as 31 in a 30-day
                // month rolls into the next month.
                cal.set(Integer.valueOf(strServicePeriod.substring(0, 4)), Integer.valueOf(strServicePeriod.substring(4, 6)) - 1, Integer.valueOf(strServicePeriod.substring(6)));
                Date SPEnd = cal.getTime();
                // Ending the period deactivates the app, but the "finished" notification is shown
                // only for background checks.
                if (Today.after(SPEnd)) {
                    settings.setbIsActive(false);
                    if (!bByUI)
                        ShowServicePeriodFinishedNotification(ctx,settings,SPEnd);
                    bReturn = false;
                }
                else
                {
                    // cal was read after Today, so diff is a whole number of days plus a few
                    // milliseconds. Dividing by the milliseconds in a day and truncating gives N
                    // for an end date N days ahead, and 0 on the end day.
                    long diff = cal.getTimeInMillis() - Today.getTime();
                    int numOfDays = (int) (diff / (1000f * 60 * 60 * 24));
                    // Fewer than 15 days left triggers the warning on both the UI and background
                    // paths.
                    if (numOfDays < 15)
                    {
                        ShowServicePeriodFinishingNotification(ctx,settings,numOfDays);
                    }
                }
            }
        }
        return bReturn;
    }

    /**
     * The date argument is not used in the message. The Hebrew or English text is chosen by the
     * UI-language setting.
     */
    private void ShowServicePeriodFinishedNotification(Context ctx, AppSettings settings, Date dtServicePeriod)
    {
        try {
            String strTitle = "";
            String strMessage = "";

            if (settings.bIsHebrew())
            {
                strTitle = "הודעה חשובה מאפליכארד";
                strMessage = "תקופת השירות שלך הסתיימה, צרו קשר להמשך השימוש בשירותי אפליסנד";
            }
            else
            {
                strTitle = "Important message from Applicard";
                strMessage = "Your service period has ended, contact us to continue using Applisend services";
            }

            NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, CHANNEL_ID)
                    .setContentTitle(strTitle)
                    .setSmallIcon(R.drawable.logo_notext)
                    .setContentText(strMessage)
                    .setAutoCancel(true);
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(ctx);
            // Id 78 is shared with the finishing notice, so whichever is posted later replaces the
            // other.
            notificationManager.notify(78, builder.build());
        } catch (Exception lException) { }
    }

    /**
     * Builds the days-left message: 0 means today, 1 has its own wording, and any other count is
     * put into the text. The Hebrew branch also has separate wording for two days.
     */
    private void ShowServicePeriodFinishingNotification(Context ctx, AppSettings settings, int intNumOfDays)
    {
        try {
            String strTitle = "";
            String strMessage = "";

            if (settings.bIsHebrew())
            {
                strTitle = "הודעה חשובה מאפליכארד";
                if (intNumOfDays == 0)
                    strMessage = "תקופת השירות שלך מסתיימת היום";
                else if (intNumOfDays == 1)
                    strMessage = "נשאר יום אחד לסיום תקופת השירות";
                else if (intNumOfDays == 2)
                    strMessage = "נשארו יומיים לסיום תקופת השירות";
                else
                    strMessage = "נשארו " + String.valueOf(intNumOfDays) + " ימים לסיום תקופת השירות";
                strMessage = strMessage + ". צרו איתנו קשר להארכת תקופת השירות";
            }
            else
            {
                strTitle = "Important message from Applicard";
                if (intNumOfDays == 0)
                    strMessage = "Your service period ends today";
                else if (intNumOfDays == 1)
                    strMessage = "One day left for your service period";
                else
                    strMessage = String.valueOf(intNumOfDays) + " days left for your service period";
                strMessage = strMessage + ". Contact us to extend the service period";
            }

            NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, CHANNEL_ID)
                    .setContentTitle(strTitle)
                    .setSmallIcon(R.drawable.logo_notext)
                    .setContentText(strMessage)
                    .setAutoCancel(true);
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(ctx);
            // Same id as the ended notice, so the two never show at the same time.
            notificationManager.notify(78, builder.build());
        } catch (Exception lException) { }
    }

    /**
     * Tapping this notification opens MainActivity with startUpdate set to true and mustInstall
     * set to the required flag.
     */
    private void ShowUpdateNotification(Context ctx, AppSettings settings, boolean bRequiredUpdate)
    {
        try {
            String strTitle = "";
            String strMessage = "";

            if (settings.bIsHebrew())
            {
                if (bRequiredUpdate)
                    strTitle = "עדכון חובה ל-Applisend";
                else
                    strTitle = "עדכון חדש ל-Applisend";
                strMessage = "לחצ/י להתקנה";
            }
            else
            {
                if (bRequiredUpdate)
                    strTitle = "Applisend has a required update";
                else
                    strTitle = "Applisend has a new update";
                strMessage = "Click to install";
            }

            Intent startIntent= new Intent (ctx, MainActivity.class);
            // NEW_TASK is required when starting an activity from a non-activity context.
            // CLEAR_TASK clears any existing task before MainActivity starts.
            startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startIntent.putExtra("startUpdate",true);
            startIntent.putExtra("mustInstall",bRequiredUpdate);

            // Request code 0 with FLAG_CANCEL_CURRENT cancels any earlier pending intent for this
            // component, so the newest extras take effect.
            PendingIntent pendingIntent = PendingIntent.getActivity(ctx, 0,
                    startIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, CHANNEL_ID)
                    .setContentTitle(strTitle)
                    .setSmallIcon(R.drawable.logo_notext)
                    .setContentText(strMessage)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true);
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(ctx);
            // Id 77 keeps the update notice apart from the service-period notices, and a later
            // update notice replaces an earlier one.
            notificationManager.notify(77, builder.build());
        } catch (Exception lException) { }
    }

    /**
     * Reports true when more than one SIM subscription is active. It reports false when
     * READ_PHONE_STATE is not granted, or when the subscription call throws anything, since
     * Throwable is caught.
     */
    public static boolean isDualSim(Context ctx) {
        boolean retVal = false;
        try {
            SubscriptionManager subscriptionManager = SubscriptionManager.from(ctx);
            if (ActivityCompat.checkSelfPermission(ctx, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
            if (subscriptionManager.getActiveSubscriptionInfoCount() > 1)
                retVal = true;
        } catch (Throwable e) {
        }
        return retVal;
    }
}
