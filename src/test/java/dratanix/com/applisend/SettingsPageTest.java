/*
 * Drives the settings page of MainActivity under Robolectric with a fresh AppSettings bound to
 * client id acme. It checks that each control writes its setting and that the page shows stored
 * values when opened. It covers the language switch, which stores a stock message and schedules a
 * restart, right-to-left layout in Hebrew, the six send switches, and the SIM, WhatsApp type and
 * wait spinners. It also covers the version label and the update flow, from the install-permission
 * prompt through the download to the signature check that decides whether the installer opens.
 */
package dratanix.com.applisend;

import static dratanix.com.applisend.Fakes.click;
import static dratanix.com.applisend.Fakes.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;

/** The settings page: language, send switches, SIM, WhatsApp, version and update, website. */
@RunWith(RobolectricTestRunner.class)
public class SettingsPageTest {
    private static final String HEBREW_STOCK = "שלום ותודה שהתקשרת. זהו כרטיס הביקור הדיגיטלי שלי, אשמח שנהיה בקשר: ";
    private Application app;
    private AppSettings settings;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        app = Fakes.phone(Manifest.permission.READ_PHONE_STATE);
        // Apart from the client id, settings keep their defaults, under which Hebrew is the
        // current language.
        settings = new AppSettings(app);
        settings.setApplicardId("acme");
    }

    /**
     * Starts MainActivity and taps the settings button; settings must be changed before this,
     * because the page reads them when built.
     */
    private void open() {
        main = start(null);
        click(main, R.id.cmdSettings);
    }

    @Test
    public void languageIsSavedWithItsStockMessageAndTheAppRestarts() {
        open();
        // Choosing the current language does not exit the app; choosing the other one saves it,
        // stores that language's stock message, schedules an alarm that restarts MainActivity, and
        // exits.
        assertFalse(Fakes.exits(() -> click(main, R.id.lblHebrew)));
        assertTrue(Fakes.exits(() -> click(main, R.id.lblEnglish)));
        assertFalse(settings.bIsHebrew());
        assertEquals("Hi and thanks for calling.\nCheck out my digital business card, keep in touch: ", settings.ClientMessage());
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        Intent restart = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());

        // A message the user wrote survives the switch back to Hebrew.
        settings.setClientMessage("My own words");
        assertTrue(Fakes.exits(() -> click(main, R.id.lblHebrew)));
        assertTrue(settings.bIsHebrew());
        assertEquals("My own words", settings.ClientMessage());
    }

    @Test
    public void hebrewMirrorsEveryPage() {
        // Under default settings the layouts are mirrored: labels are aligned to the opposite
        // parent edges and the phone list runs right to left.
        main = start(null);
        assertEquals(RelativeLayout.TRUE, rule(R.id.lblVersion, RelativeLayout.ALIGN_PARENT_LEFT));
        assertEquals(RelativeLayout.TRUE, rule(R.id.swtCallEnded, RelativeLayout.ALIGN_PARENT_LEFT));
        assertEquals(RelativeLayout.TRUE, rule(R.id.lblYourMessage, RelativeLayout.ALIGN_PARENT_RIGHT));
        assertEquals(View.LAYOUT_DIRECTION_RTL, main.findViewById(R.id.rvPhones).getRawLayoutDirection());
        assertEquals("אפשרויות שליחה", ((TextView) main.findViewById(R.id.lblSendingSettings)).getText().toString());
    }

    /**
     * Reads one RelativeLayout rule of a view; TRUE means the view is aligned to that parent edge.
     */
    private int rule(int id, int verb) {
        return ((RelativeLayout.LayoutParams) main.findViewById(id).getLayoutParams()).getRules()[verb];
    }

    @Test
    public void sendSwitchesAreSavedAndSwitchingOnRestartsFromNow() throws Exception {
        // Each switch is paired with the getter of the setting it controls, so one loop checks all
        // six.
        Object[][] switches = {
                {R.id.swtCallEnded, (BooleanSupplier) settings::bSendToCallEnd},
                {R.id.swtOutgoingCall, (BooleanSupplier) settings::bSendToOutgoingCallEnd},
                {R.id.swtMissedCall, (BooleanSupplier) settings::bSendToMissedCall},
                {R.id.swtCallEndedWA, (BooleanSupplier) settings::bSendToCallEndWA},
                {R.id.swtOutgoingCallWA, (BooleanSupplier) settings::bSendToOutgoingCallEndWA},
                {R.id.swtMissedCallWA, (BooleanSupplier) settings::bSendToMissedCallWA}};
        open();
        for (Object[] row : switches) {
            Switch view = main.findViewById((int) row[0]);
            BooleanSupplier stored = (BooleanSupplier) row[1];
            assertEquals(stored.getAsBoolean(), view.isChecked());
            // Each switch is clicked twice, so it is tested in both directions. Before each click
            // the last call date is set to 5; turning a switch on resets it to within 5000 ms of
            // now, while turning it off leaves 5.
            for (int i = 0; i < 2; i++) {
                settings.setLastCallDate(5L);
                boolean on = !view.isChecked();
                view.performClick();
                assertEquals(on, stored.getAsBoolean());
                assertEquals(on, System.currentTimeMillis() - settings.getLastCallDate() < 5000);
            }
        }
    }

    @Test
    public void simWhatsAppTypeAndWaitAreSaved() {
        // Stored slot 1 and a wait of 12 must preselect SIM B and 12 when the page opens.
        settings.setiSimSlotIndex(1);
        settings.setsecondsToWaitWA(12);
        open();
        Spinner sim = main.findViewById(R.id.spnDualSim);
        Spinner type = main.findViewById(R.id.spnWhatsAppType);
        Spinner wait = main.findViewById(R.id.spnWhatsAppWait);
        assertEquals("SIM B", sim.getSelectedItem().toString());
        assertEquals("12", wait.getSelectedItem().toString());
        // The wait spinner has 16 choices; the first stores 5 and the last shows 20.
        assertEquals(16, wait.getCount());
        assertEquals("20", wait.getItemAtPosition(15).toString());
        sim.setSelection(0);
        type.setSelection(1);
        wait.setSelection(0);
        // Spinner selections reach their listeners through posted callbacks, so idle runs them
        // before the settings are read.
        Fakes.idle();
        assertEquals(0, settings.iSimSlotIndex());
        assertTrue(settings.bIsWhatsAppBusiness());
        assertEquals(5, settings.secondsToWaitWA());
    }

    @Test
    public void versionLabelShowsTheNewerVersionAndShakes() {
        open();
        // The label shows the installed version 46 while no newer version is stored.
        assertEquals("V46", ((TextView) main.findViewById(R.id.lblVersion)).getText().toString());
        settings.setlatestVersion(47);
        // A new activity is started because the label is filled when the page is built; with 47
        // stored, it shows both versions in green with an animation running.
        main = start(null);
        main.findViewById(R.id.cmdSettings).performClick();
        TextView version = main.findViewById(R.id.lblVersion);
        assertEquals("V46(V47 עדכן לגירסה)", version.getText().toString());
        assertEquals(main.getColor(android.R.color.holo_green_light), version.getCurrentTextColor());
        assertNotNull(version.getAnimation());
    }

    @Test
    public void updateDownloadsAndHandsOnlyAnApkSignedLikeTheAppToTheInstaller() throws Exception {
        settings.setlatestVersion(47);
        open();
        // Without permission to install unknown apps, tapping the version opens the system screen
        // that grants it instead of downloading.
        click(main, R.id.lblVersion);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(main).getNextStartedActivity().getAction());

        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Applisend-Release-V47.apk");
        // As on a phone, the public Downloads folder lies in external storage
        ShadowEnvironment.setExternalStorageDirectory(apk.getParentFile().getParentFile().toPath());
        ShadowDownloadManager downloads = shadowOf(app.getSystemService(DownloadManager.class));
        // With permission, the tap enqueues a DownloadManager request for the APK named after
        // version 47, saved to that Downloads file.
        click(main, R.id.lblVersion);
        DownloadManager.Request request = downloads.getRequest(0);
        assertEquals("https://downloads.example/app/Applisend-Release-V47.apk", shadowOf(request).getUri().toString());
        assertEquals(Uri(apk), shadowOf(request).getDestination().toString());

        // Robolectric reads no signatures from an archive: the downloaded file's are given here
        PackageManager packages = app.getPackageManager();
        // The installed app is given one signature so the downloaded archive can be compared with
        // it.
        shadowOf(packages).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] {new Signature("0a0b")};
        apk.getParentFile().mkdirs();
        // First an archive with a different signature, then one with the same signature. On
        // completion, a mismatch deletes the file and leaves the activity running, while a match
        // keeps the file and finishes the activity after starting the installer.
        for (String key : new String[] {"0c0d", "0a0b"}) {
            // The file is rewritten each round because the mismatching round deletes it.
            Files.write(apk.toPath(), new byte[] {1, 2, 3});
            PackageInfo archive = new PackageInfo();
            archive.packageName = app.getPackageName();
            archive.signatures = new Signature[] {new Signature(key)};
            shadowOf(packages).setPackageArchiveInfo(apk.getPath(), archive);
            app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            Fakes.idle();
            assertEquals(key.equals("0a0b"), apk.exists());
            assertEquals(key.equals("0a0b"), main.isFinishing());
            click(main, R.id.lblVersion);
        }
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        // The installer gets a content URI from the app's FileProvider rather than a file URI.
        assertEquals("content://dratanix.com.applisend.full.fileprovider/downloads/Applisend-Release-V47.apk", install.getDataString());
    }

    /**
     * Builds the file URI expected as the download destination.
     */
    private static String Uri(File file) {
        return "file://" + file.getPath();
    }

    @Test
    public void websiteLabelOpensTheProductSite() {
        open();
        click(main, R.id.lblWebsite);
        // Tapping the website label starts an activity that views the product site.
        assertEquals("http://www.product-info.example", shadowOf(main).getNextStartedActivity().getDataString());
    }
}
