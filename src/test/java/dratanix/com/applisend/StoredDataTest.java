/*
 * Checks that data left by older versions carries over: a marker-delimited settings.txt in the
 * app's files directory must move into AppSettings once and then be deleted, and a version 1
 * DB_APPLISEND database must be upgraded without losing rows. Each test writes the old data before
 * the first AppSettings or MainActivity touches it.
 */
package dratanix.com.applisend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What older versions left: the settings file and the version 1 database. */
@RunWith(RobolectricTestRunner.class)
public class StoredDataTest {
    private Application app;
    /**
     * The legacy settings file; tests check that it exists or is gone to tell whether a migration
     * ran.
     */
    private File old;

    @Before
    public void setUp() throws Exception {
        app = Fakes.phone();
        old = new File(app.getFilesDir(), "settings.txt");
    }

    /**
     * Takes id/value pairs, so params needs an even length or params[i + 1] overflows; ("0",
     * "acme") writes the line $$PARAM0$$acme$$PARAM0$$.
     */
    private void oldFile(String... params) throws Exception {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < params.length; i += 2) {
            text.append("$$PARAM").append(params[i]).append("$$").append(params[i + 1]).append("$$PARAM").append(params[i]).append("$$\n");
        }
        Files.write(old.toPath(), text.toString().getBytes("UTF-8"));
    }

    @Test
    public void oldSettingsFileMovesIntoThePreferencesOnce() throws Exception {
        // Id 7 holds only a space, yet the asserted message below is the English text, not that
        // space.
        oldFile("0", "acme", "1", "0", "2", "1", "3", "1", "4", "0", "6", "Old Co", "7", " ",
                "8", "http://profiles.example/$$KEY$$/", "9", "1", "10", "1", "11", "0", "12", "1");
        MainActivity main = Fakes.start(null);
        AppSettings settings = main.appSettings;
        assertFalse(old.exists());
        assertEquals("acme", settings.ApplicardId());
        assertEquals("Old Co", ((TextView) main.findViewById(R.id.lblUserName)).getText().toString());
        assertFalse(settings.bSendToCallEnd());
        assertTrue(settings.bSendToMissedCall());
        assertTrue(settings.bIsActive());
        assertFalse(settings.bIsHebrew());
        assertEquals("Hi and thanks for calling.\nCheck out my digital business card, keep in touch: ", settings.ClientMessage());
        assertEquals("http://profiles.example/$$KEY$$/", settings.ClientUrl());
        assertTrue(settings.bSendToOutgoingCallEnd());
        assertTrue(settings.bSendToCallEndWA());
        assertFalse(settings.bSendToMissedCallWA());
        assertTrue(settings.bSendToOutgoingCallEndWA());

        // A second file written after migration must be ignored: the id stays "acme" and the file
        // is left in place.
        oldFile("0", "other", "1", "1", "2", "1", "3", "1", "4", "1");
        assertEquals("acme", new AppSettings(app).ApplicardId());
        assertTrue(old.exists());
    }

    @Test
    public void oldSettingsMarkersAreReadExactlyAndMissingOnesKeepDefaults() throws Exception {
        // The malformed entries are deliberate: PARAM1 has no closing marker, PARAM3 carries a
        // leading space, PARAM7 is empty, and ids 6 and 8 to 10 and 12 are absent.
        Files.write(old.toPath(), ("$$PARAM0$$acme$$PARAM0$$\n$$PARAM1$$1\n$$PARAM2$$1$$PARAM2$$\n$$PARAM3$$ 1$$PARAM3$$\n"
                + "$$PARAM4$$1$$PARAM4$$\n$$PARAM7$$$$PARAM7$$\n$$PARAM11$$1$$PARAM11$$\n").getBytes("UTF-8"));
        AppSettings settings = new AppSettings(app);
        assertFalse(settings.bSendToCallEnd());
        assertTrue(settings.bSendToMissedCall());
        // " 1" is not trimmed into a true value.
        assertFalse(settings.bIsActive());
        assertEquals("Applicard User", settings.ClientName());
        assertTrue(settings.ClientMessage().startsWith("שלום ותודה שהתקשרת"));
        assertFalse(settings.bSendToMissedCallWA());
        assertFalse(old.exists());
    }

    @Test
    public void versionOneDatabaseIsUpgradedAndKeepsItsRows() {
        SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("DB_APPLISEND"), null);
        // Only the pn and lastdate columns, with user_version set to 1, so opening through dbHan
        // has to run the upgrade.
        v1.execSQL("create table PHONES (pn TEXT PRIMARY KEY, lastdate DATETIME DEFAULT CURRENT_TIMESTAMP);");
        v1.execSQL("INSERT INTO PHONES (pn) VALUES ('+972541234567')");
        v1.setVersion(1);
        v1.close();
        // Sets a card id before starting the activity, so that it can open the phone list.
        new AppSettings(app).setApplicardId("acme");
        MainActivity main = Fakes.start(null);
        Fakes.click(main, R.id.lblEditPhones);
        assertEquals("1 מספרים שנשלחו", ((TextView) main.findViewById(R.id.lblPhonesList)).getText().toString());
        dbHan db = new dbHan(app, false);
        db.AddNumber("+972529999999", true);
        List<SavedPhoneNumberInfo> rows = db.getAllNumbersTable("");
        assertEquals(2, rows.size());
        // Only the row added after the upgrade was flagged as pending for WhatsApp.
        assertEquals(1, rows.stream().filter(SavedPhoneNumberInfo::getIsPendingWA).count());
    }
}
