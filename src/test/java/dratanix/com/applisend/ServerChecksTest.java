/*
 * Exercises updHan's two checks against the StandInServers test servers. The version query's
 * answer sets logging, activation, the stored latest version and an update notification. The
 * service-period check reads an end date from the client's card page and either warns or switches
 * the service off. Some tests call the checks directly; others log a fake incoming call, end it
 * and wait for the notification the app's after-call work posts. Each check remembers its last
 * run, so a second call on the same day is skipped unless a test resets that date.
 */
package dratanix.com.applisend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.provider.CallLog;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;
import stubs.StandInServers;

/** The daily checks against the vendor server and the client page (updHan). */
@RunWith(RobolectricTestRunner.class)
public class ServerChecksTest {
    /**
     * Path the version query posts to; StandInServers.received returns the bodies sent there.
     */
    private static final String QUERY = "/cardapp/QueryLatestVersion/";
    private Application app;
    private AppSettings settings;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        app = Fakes.phone(Manifest.permission.READ_CALL_LOG);
        settings = Fakes.connected(app);
        settings.setbIsActive(true);
        // The faked call is logged with date 2000, later than this, so it counts as a new call.
        settings.setLastCallDate(1000L);
        notifications = shadowOf(app.getSystemService(NotificationManager.class));
    }

    /**
     * Formats today plus an offset in days as yyyyMMdd, the form written on the card page and
     * returned as a number by getServicePeriodEndDate; for example, day(-1) is yesterday.
     */
    private static String day(int fromToday) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, fromToday);
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(day.getTime());
    }

    /**
     * Returns null when no notification with that id is posted, so table rows expecting none can
     * compare with null.
     */
    private String text(int id, String key) {
        Notification notification = notifications.getNotification(id);
        return notification == null ? null : notification.extras.getCharSequence(key).toString();
    }

    /**
     * Logs an incoming call, then signals that a call ended, which starts the app's after-call
     * work including the server checks.
     */
    private void callEnds() {
        Fakes.call("0541234567", CallLog.Calls.INCOMING_TYPE, 2000L);
        Fakes.callEnds(app);
    }

    @Test
    public void versionAnswerAfterACallCanRequireAnUpdate() throws Exception {
        StandInServers.setVersionAnswer("OK-USAF47");
        callEnds();
        // The after-call checks finish asynchronously, so the test polls until notification 77 is
        // posted.
        Fakes.waitFor(() -> notifications.getNotification(77) != null);
        assertEquals("עדכון חובה ל-Applisend", text(77, Notification.EXTRA_TITLE));
        // The notification opens MainActivity with startUpdate and mustInstall set; this answer
        // also switches the service off, stores 47 and turns logging on.
        Intent update = shadowOf(notifications.getNotification(77).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), update.getComponent().getClassName());
        assertTrue(update.getBooleanExtra("startUpdate", false));
        assertTrue(update.getBooleanExtra("mustInstall", false));
        assertFalse(settings.bIsActive());
        assertEquals(47, settings.latestVersion());
        assertTrue(settings.bShouldLog());
        // The first body posted is the user-data report, framed by begin and end lines and
        // carrying the client id and installed version 46.
        String userData = StandInServers.received(QUERY).get(0);
        assertTrue(userData.startsWith("Begin User Data\r\nApplicardId: acme\r\n"));
        assertTrue(userData.contains("ApplisendVersion=46\r\n"));
        assertTrue(userData.endsWith("End User Data"));
    }

    @Test
    public void versionFlagsSetLoggingActivationAndNotification() {
        // Each row pairs an answer with its expected outcome. For example, OK-USAV47 turns logging
        // on, keeps the service active, stores 47 and posts the new-update notification, while
        // OK-USAF46 stores nothing newer than 46 and so posts none. A bare OK or no answer fails
        // and changes nothing.
        Object[][] answers = {
                // answer, success, logging, active, latest version, notification title
                {"OK-USAV47", true, true, true, 47, "עדכון חדש ל-Applisend"},
                {"OK-USAf48", true, false, false, 48, "עדכון חובה ל-Applisend"},
                {"OK-USAF46", true, true, false, 46, null},
                {"OK-USAX45", true, false, true, 45, null},
                {"OK-USAV", true, false, true, 46, null},
                {"OK", false, false, true, 46, null},
                {null, false, false, true, 46, null}};
        // Settings and notifications are reset before each row so one row's result cannot leak
        // into the next.
        for (Object[] answer : answers) {
            settings.setbIsActive(true);
            settings.setbShouldLog(false);
            settings.setlatestVersion(46);
            settings.setLastUpdateNotifyDate(0);
            app.getSystemService(NotificationManager.class).cancelAll();
            StandInServers.setVersionAnswer((String) answer[0]);
            assertEquals(answer[1], new updHan().CheckLatestVersion(app, settings));
            assertEquals(answer[2], settings.bShouldLog());
            assertEquals(answer[3], settings.bIsActive());
            assertEquals(answer[4], settings.latestVersion());
            assertEquals(answer[5], text(77, Notification.EXTRA_TITLE));
        }
    }

    @Test
    public void versionIsAskedOnceADay() {
        StandInServers.setVersionAnswer("OK-USAV46");
        assertTrue(new updHan().CheckLatestVersion(app, settings));
        // The second call on the same day returns false without contacting the server, so one body
        // is recorded; since each call uses a new updHan, that gate is not kept in the instance.
        assertFalse(new updHan().CheckLatestVersion(app, settings));
        assertEquals(1, StandInServers.received(QUERY).size());
    }

    @Test
    public void servicePeriodPastItsEndSwitchesTheServiceOffAfterACall() throws Exception {
        // An end date of yesterday makes the after-call check post notification 78, switch the
        // service off and store that date.
        StandInServers.addCard(StandInServers.CARD, "acme", "Acme Ltd", new byte[0], day(-1));
        callEnds();
        Fakes.waitFor(() -> notifications.getNotification(78) != null);
        assertEquals("תקופת השירות שלך הסתיימה, צרו קשר להמשך השימוש בשירותי אפליסנד", text(78, Notification.EXTRA_TEXT));
        assertFalse(settings.bIsActive());
        assertEquals(Long.parseLong(day(-1)), settings.getServicePeriodEndDate());
    }

    @Test
    public void servicePeriodDatesWarnFromFourteenDaysAndBadDatesClearTheEnd() {
        // Rows: 20 days ahead gives no warning, 14, 1 and 0 days each give a warning text, and
        // dates with month 13 or letters succeed with no warning. The service stays active
        // throughout, and after the last malformed date the stored end date is 0.
        Object[][] pages = {
                // end date, check result, warning text
                {day(20), true, null},
                {day(14), true, "נשארו 14 ימים לסיום תקופת השירות. צרו איתנו קשר להארכת תקופת השירות"},
                {day(1), true, "נשאר יום אחד לסיום תקופת השירות. צרו איתנו קשר להארכת תקופת השירות"},
                {day(0), true, "תקופת השירות שלך מסתיימת היום. צרו איתנו קשר להארכת תקופת השירות"},
                {"20991340", true, null},
                {"2099ab31", true, null}};
        for (Object[] page : pages) {
            app.getSystemService(NotificationManager.class).cancelAll();
            StandInServers.addCard(StandInServers.CARD, "acme", "Acme Ltd", new byte[0], (String) page[0]);
            assertEquals(page[1], new updHan().CheckServicePeriod(app, settings, true));
            assertEquals(page[2], text(78, Notification.EXTRA_TEXT));
            assertTrue(settings.bIsActive());
        }
        assertEquals(0, settings.getServicePeriodEndDate());
    }

    @Test
    public void servicePeriodIsFetchedOnceADayAndNetworkErrorsDifferByCaller() {
        // The first check stores day(30); the second runs on the same day, so the page's new
        // day(40) is not read and day(30) remains.
        StandInServers.addCard(StandInServers.CARD, "acme", "Acme Ltd", new byte[0], day(30));
        assertTrue(new updHan().CheckServicePeriod(app, settings, false));
        StandInServers.addCard(StandInServers.CARD, "acme", "Acme Ltd", new byte[0], day(40));
        assertTrue(new updHan().CheckServicePeriod(app, settings, false));
        assertEquals(Long.parseLong(day(30)), settings.getServicePeriodEndDate());

        // A host the test servers do not serve makes the fetch fail. With true as the last
        // argument, failure returns false and keeps the end date; with false, after the check date
        // is reset, it returns true, clears the end date to 0 and posts no warning.
        settings.setClientUrl("https://unknown.example/$$KEY$$/");
        assertFalse(new updHan().CheckServicePeriod(app, settings, true));
        assertEquals(Long.parseLong(day(30)), settings.getServicePeriodEndDate());
        settings.setLastSericePeriodCheckDate(0);
        assertTrue(new updHan().CheckServicePeriod(app, settings, false));
        assertEquals(0, settings.getServicePeriodEndDate());
        assertNull(notifications.getNotification(78));
    }
}
