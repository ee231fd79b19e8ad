package dratanix.com.applisend;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.util.ReflectionHelpers;
import stubs.StandInServers;

/**
 * What the phone itself holds, given to Robolectric as input (call log, contacts, SIMs), and the
 * steps the tests share to work the screens.
 */
public class Fakes {
    static final List<Object[]> calls = new ArrayList<>();
    static final Map<String, String> contacts = new HashMap<>();

    /**
     * A fresh phone, as a new process finds it: registers the providers, grants the permissions,
     * puts SIMs in slots 0 (id 11) and 1 (id 12) and empties the stand-in servers.
     */
    static Application phone(String... permissions) throws Exception {
        calls.clear();
        contacts.clear();
        ReflectionHelpers.setStaticField(MainActivity.class, "_mainActivity", null);
        StandInServers.start();
        StandInServers.reset();
        Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(permissions);
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfoList(Arrays.asList(
                SubscriptionInfoBuilder.newBuilder().setId(11).setSimSlotIndex(0).setDisplayName("SIM A").setCountryIso("il").buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(12).setSimSlotIndex(1).setDisplayName("SIM B").setCountryIso("il").buildSubscriptionInfo()));
        return app;
    }

    /** Settings of a user connected to card "acme" on cards.example. */
    static AppSettings connected(Application app) {
        AppSettings settings = new AppSettings(app);
        settings.setApplicardId("acme");
        settings.setClientUrl("https://cards.example/card/$$KEY$$/");
        return settings;
    }

    static void call(String number, int type, long date) {
        calls.add(new Object[] {number, type, date});
    }

    /** Starts MainActivity as the launcher's hand-over does and lets its pages draw. */
    static MainActivity start(Intent intent) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().visible().get();
        idle();
        return main;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
    }

    static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The dialog on top, from whichever thread showed it, once it shows. */
    static AlertDialog dialog() throws InterruptedException {
        waitFor(() -> latestDialog() != null && latestDialog().isShowing());
        return latestDialog();
    }

    static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(R.id.textView2)).getText().toString();
    }

    static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** The PHONE_STATE broadcasts of a call that rings and ends. */
    static void callEnds(Application app) {
        for (String state : new String[] {TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.EXTRA_STATE_IDLE}) {
            app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
            idle();
        }
    }

    /** Runs what ends in System.exit without ending the test JVM; tells whether it exited. */
    static boolean exits(Runnable action) {
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit");
            }

            @Override
            public void checkPermission(java.security.Permission permission) {
            }
        });
        try {
            action.run();
            return false;
        } catch (SecurityException exit) {
            return true;
        } finally {
            System.setSecurityManager(null);
        }
    }

    /** Waits up to 20 s for what another thread of the app does. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        if (!done.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    /** The call log, answering "date > ?" in date order as the system's does. */
    public static class CallLogProvider extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[] {CallLog.Calls.NUMBER, CallLog.Calls.TYPE, CallLog.Calls.DATE});
            calls.stream().filter(row -> (long) row[2] > Long.parseLong(args[0]))
                    .sorted((a, b) -> Long.compare((long) a[2], (long) b[2])).forEach(cursor::addRow);
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** Contacts, answering a phone lookup by number. */
    public static class ContactsProvider extends CallLogProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            String name = contacts.get(uri.getLastPathSegment());
            if (name != null) {
                cursor.addRow(new Object[] {1, uri.getLastPathSegment(), name});
            }
            return cursor;
        }
    }
}
