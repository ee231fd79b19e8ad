package dratanix.com.applisend;

import static dratanix.com.applisend.Fakes.click;
import static dratanix.com.applisend.Fakes.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.widget.ImageButton;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

/** Start, pages, the update intent and the permission chain (MainActivity, SplashScreen). */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = Fakes.phone();
    }

    /**
     * Page indexes the tests rely on: the activity opens on 1, lblEditPhones goes to 0 and
     * cmdSettings goes to 2.
     */
    private static int page(MainActivity main) {
        return ((ViewPager) main.findViewById(R.id.container)).getCurrentItem();
    }

    /**
     * The resource id the settings button's drawable was created from, read through its shadow,
     * tells the settings icon from the close icon.
     */
    private static int icon(MainActivity main) {
        return shadowOf(((ImageButton) main.findViewById(R.id.cmdSettings)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void launcherShowsSplashThenMainPage() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // The launcher query checks that the manifest makes SplashScreen the entry point before
        // the splash is driven directly.
        assertEquals(SplashScreen.class.getName(), app.getPackageManager().queryIntentActivities(launcher, 0).get(0).activityInfo.name);
        ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class, launcher).setup();
        // The splash must not hand over within the first second; waitFor then allows up to 20 s
        // for MainActivity to be started.
        Thread.sleep(1000);
        assertEquals(null, shadowOf(splash.get()).peekNextStartedActivity());
        Fakes.waitFor(() -> shadowOf(splash.get()).peekNextStartedActivity() != null);
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        splash.pause();
        assertTrue(splash.get().isFinishing());
        assertEquals(1, page(start(next)));
    }

    @Test
    public void settingsButtonBackAndEditPhonesMovePages() {
        // Settings toggles between pages 2 and 1 and swaps settings_he for close_icon and back.
        // Back from page 0 returns to page 1, and only Back on page 1 finishes the activity.
        MainActivity main = start(null);
        assertEquals(R.drawable.settings_he, icon(main));
        click(main, R.id.cmdSettings);
        assertEquals(2, page(main));
        assertEquals(R.drawable.close_icon, icon(main));
        click(main, R.id.cmdSettings);
        assertEquals(1, page(main));
        assertEquals(R.drawable.settings_he, icon(main));
        click(main, R.id.lblEditPhones);
        assertEquals(0, page(main));
        main.onBackPressed();
        assertEquals(1, page(main));
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void updateIntentOpensSettingsAndStartsTheUpdate() {
        AppSettings settings = new AppSettings(app);
        settings.setlatestVersion(47);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // With installs allowed, the two extras land on the settings page, switch the service on
        // and queue exactly one DownloadManager request.
        MainActivity main = start(new Intent(app, MainActivity.class).putExtra("startUpdate", true).putExtra("mustInstall", true));
        assertEquals(2, page(main));
        assertTrue(settings.bIsActive());
        DownloadManager downloads = app.getSystemService(DownloadManager.class);
        assertEquals(1, shadowOf(downloads).getRequestCount());

        // Delivered again to the running activity, without the grant: the grant screen opens first
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        // The click returns to page 1 and the flag is cleared, so the redelivered intent must
        // reopen settings yet leave the service off.
        click(main, R.id.cmdSettings);
        settings.setbIsActive(false);
        main.onNewIntent(new Intent(app, MainActivity.class).putExtra("startUpdate", true));
        assertEquals(2, page(main));
        assertFalse(settings.bIsActive());
        // Lacking the install grant, the activity starts the unknown-sources screen for its own
        // package instead.
        Intent grant = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, grant.getAction());
        assertEquals("package:dratanix.com.applisend.full", grant.getDataString());
    }

    /**
     * Answers the latest request as the system would: asserts which permission it asked for,
     * grants it and reports success under the same request code, after which the activity asks for
     * the next one.
     */
    private static void grant(MainActivity main, String permission) {
        PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(permission, request.requestedPermissions[0]);
        shadowOf(main.getApplication()).grantPermissions(permission);
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
    }

    @Test
    public void permissionChainAsksOneAtATimeThenOverlayAndBattery() throws Exception {
        // INTERNET and BROADCAST_STICKY are granted beforehand, so the chain begins at SEND_SMS
        // and asks for the four runtime permissions singly, in this order.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.BROADCAST_STICKY);
        MainActivity main = start(null);
        grant(main, Manifest.permission.SEND_SMS);
        grant(main, Manifest.permission.READ_CONTACTS);
        grant(main, Manifest.permission.READ_CALL_LOG);
        grant(main, Manifest.permission.READ_PHONE_STATE);
        assertTrue(Fakes.message(Fakes.dialog()).contains("הצגה על אפליקציות אחרות"));
        Fakes.press(Fakes.dialog(), android.content.DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(main).getNextStartedActivity().getAction());

        ShadowSettings.setCanDrawOverlays(true);
        // With overlays allowed, calling CheckPermissions again resumes the chain at
        // WRITE_EXTERNAL_STORAGE and then asks for the battery-optimisation exemption.
        main.CheckPermissions();
        grant(main, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent battery = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        // Drains every activity started so far, so the final check sees only what the last
        // CheckPermissions starts, which must be nothing once everything is granted.
        while (shadowOf(main).getNextStartedActivity() != null) {
        }
        main.CheckPermissions();
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void xiaomiChainChecksAppOpsToo() throws Exception {
        // A different maker name in Build.MANUFACTURER takes the branch that also checks app-ops;
        // the finally block restores Robolectric's default for later tests.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Xiaomi");
        try {
            MainActivity main = start(null);
            assertEquals(21, shadowOf(main).getLastRequestedPermission().requestCode);
            grant(main, Manifest.permission.SEND_SMS);
            // Granted, but its app-op is off on this phone: asked again
            shadowOf(app.getSystemService(android.app.AppOpsManager.class)).setMode(
                    android.app.AppOpsManager.OPSTR_READ_CONTACTS, android.os.Process.myUid(), app.getPackageName(), android.app.AppOpsManager.MODE_IGNORED);
            grant(main, Manifest.permission.READ_CONTACTS);
            // grant asserts the permission each time, so this second call proves the repeated
            // request is for READ_CONTACTS again rather than for the next permission.
            grant(main, Manifest.permission.READ_CONTACTS);
        } finally {
            ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "robolectric");
        }
    }
}
