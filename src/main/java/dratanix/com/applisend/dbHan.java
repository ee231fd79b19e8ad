package dratanix.com.applisend;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * SQLite helper for the PHONES table. Each public method opens the database itself, and most close
 * it before returning.
 */
public class dbHan extends SQLiteOpenHelper
{
    /**
     * Static, so every instance uses the context of the most recently constructed one for logging
     * and contact lookups.
     */
    private static Context _ctx;
    // If you change the database schema, you must increment the database version so onUpgrade will get called.
    private static final int DATABASE_VERSION = 2; // from v1 to v2
    /**
     * pn is the primary key, so there is at most one row per exact number string. "if not exists"
     * makes the statement harmless on an existing table.
     */
    public static final String CREATE_TABLE = "create table if not exists PHONES (pn TEXT PRIMARY KEY, lastdate DATETIME DEFAULT CURRENT_TIMESTAMP, pendingWA INTEGER DEFAULT 0);";
    private static final String DATABASE_ALTER_PHONES_1 = "ALTER TABLE PHONES ADD COLUMN pendingWA INTEGER DEFAULT 0;";
    private static final String DATABASE_NAME = "DB_APPLISEND";
    protected static final String TABLE_NAME = "PHONES";
    private static final String MODULE_NAME = "dbHan";
    private static boolean bShouldLog;

    public dbHan(Context context, boolean bShouldLogIn)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        _ctx = context;
        bShouldLog = bShouldLogIn;
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL(CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Guarding each step by oldVersion lets later steps run in sequence. A new column must be
        // added both here and in CREATE_TABLE.
        if (oldVersion < 2)
        {
            // From v1 to v2 adding the pendingWA column
            db.execSQL(DATABASE_ALTER_PHONES_1);
        }
    }

    // Add number to database
    // Returns: false if the insert fails, otherwise true
    public boolean AddNumber(String sPhoneNumber, boolean bPendingWA)
    {
        boolean bRet = true;
        SQLiteDatabase dbWritable = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("pn", sPhoneNumber);
        if (bPendingWA)
        {
            values.put("pendingWA", 1); // The default value is 0(not pending), so we don't need to do anything if it's not pending
        }
        try
        {
            // Because pn is the primary key, adding an existing number fails the insert and leaves
            // the old row and its lastdate unchanged; insert then returns -1.
            if (dbWritable.insert(TABLE_NAME, null, values) == -1)
                bRet = false;
        }
        catch (Exception exDB)
        {
            new logHan().AddToLog(_ctx, MODULE_NAME, "AddNumber", 5, "Error: " + exDB.toString());
            bRet = false;
        }
        dbWritable.close();
        return (bRet);
    } // end function AddNumber

    // Delete a phone number from database
    // Returns: true if a row was deleted, false otherwise
    public boolean DeleteNumber(String sPhoneNumber)
    {
        boolean bRet = false;
        SQLiteDatabase dbWritable = getWritableDatabase();
        try
        {
            // delete returns the number of affected rows, which is 0 when the number is not
            // stored.
            if (dbWritable.delete(TABLE_NAME, "pn=?", new String[] {sPhoneNumber}) > 0)
            {
                bRet = true;
            }
        }
        catch (Exception exDB)
        {
            new logHan().AddToLog(_ctx, MODULE_NAME, "DeleteNumber", 5, "Error: " + exDB.toString());
        }
        dbWritable.close();
        return (bRet);
    } // end function DeleteNumber

    public boolean FindNumber(String sPhoneNumber) {
        //Returns: true if found in database false if not found
        boolean bRet = false;
        int iSuccess = 0;
        SQLiteDatabase dbWritable = getWritableDatabase();
        String selectQuery = "SELECT  * FROM PHONES WHERE pn = ?";
        try {
            // The match is on the exact string, so the same number written in another format
            // counts as not found.
            Cursor c = dbWritable.rawQuery(selectQuery, new String[] {sPhoneNumber});
            if (c != null) {
                c.moveToFirst();
                // Only the row count decides the result; the moveToFirst result is not used.
                iSuccess = c.getCount();
                if (iSuccess > 0) {
                    bRet = true;
                }
                c.close();
            }
        }
        catch (Exception exDB)
        {
            new logHan().AddToLog(_ctx, MODULE_NAME, "FindNumber", 8, "Error: " + exDB.toString());
        }

        dbWritable.close();
        return (bRet);
    } // end function FindNumber

    public boolean ClearList()
    {
        // Delete all numbers from database
        // Returns: true if success false if it fails
        boolean bRet = true;
        SQLiteDatabase dbWritable = getWritableDatabase();
        try
        {
            // Removes every row but keeps the table and its schema.
            dbWritable.execSQL("DELETE FROM PHONES");
        }
        catch (Exception exDB)
        {
            new logHan().AddToLog(_ctx, MODULE_NAME, "ClearList", 5, "Error: " + exDB.toString());
            bRet = false;
        }
        dbWritable.close();
        return (bRet);
    } // end function ClearList

    // Get all saved phone numbers from database in an array list
    // Date is included in the list
    public List<String> getAllNumbers()
    {
        List<String> phoneNumbers = new ArrayList<>();

        // source phone numbers sql query
        String selectQuery = "SELECT pn,datetime(lastdate, 'localtime') AS lastdate,pendingWA FROM PHONES";
        SQLiteDatabase db = getReadableDatabase();
        // lastdate is stored by CURRENT_TIMESTAMP in UTC and converted to device local time for
        // display. Rows come back in no guaranteed order.
        Cursor c = db.rawQuery(selectQuery, null);
        if (c != null)
        {
            if (c.moveToFirst())
            {
                do
                {
                    // Each entry is the number, a space, the local date-time, then " PendingWA: "
                    // followed by the stored flag, 0 or 1.
                    phoneNumbers.add(  c.getString(c.getColumnIndex("pn")) + " " + c.getString(c.getColumnIndex("lastdate"))  + " PendingWA: " + String.valueOf(c.getInt(c.getColumnIndex("pendingWA"))));
                }
                while (c.moveToNext());
            }
            c.close();
        }
        db.close();
        return phoneNumbers;
    } // end getAllNumbers

    private String getCName(Context context, String phoneNumber)
    {
        // Get contact name by phone number
        String lookupCName = "";
        // Without READ_CONTACTS this returns "", so every number is then treated as having no
        // contact.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED)
        {
            // The number is URI-encoded because characters such as '+' or '#' would otherwise
            // change the lookup path.
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
            String[] projection = {ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.NUMBER,
                    ContactsContract.PhoneLookup.DISPLAY_NAME};

            Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
            try
            {
                // When several contacts share the number, only the first row's name is used.
                if (cursor.moveToFirst())
                {
                    lookupCName = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
                }
            }
            finally
            {
                if (cursor != null)
                {
                    cursor.close();
                }
            }
        }
        return lookupCName;
    }

    public List<SavedPhoneNumberInfo> getAllPendingWhatsAppNumbersTable(String sNoContact)
    {
        /* Builds a list of SavedPhoneNumberInfo from PHONES table
        for numbers pending a WhatsApp send. */
        List<SavedPhoneNumberInfo> phoneNumbers = new ArrayList<>();
        SQLiteDatabase db;
        db = getReadableDatabase();
        // ORDER BY uses the local-time alias. Its "YYYY-MM-DD HH:MM:SS" text sorts
        // chronologically, so the newest entries come first.
        String selectQuery = "SELECT pn,datetime(lastdate, 'localtime') AS lastdate,pendingWA FROM PHONES WHERE (pendingWA=1) ORDER BY lastdate DESC";
        Cursor c = db.rawQuery(selectQuery, null);
        if (c != null)
        {
            if (c.moveToFirst()) // If there is entry then loop (while) through them
            {
                do {
                    SavedPhoneNumberInfo phoneRow = new SavedPhoneNumberInfo();
                    phoneRow.setPhoneNumber(c.getString(c.getColumnIndex("pn")));
                    // Runs one contacts query per row, so load time grows with the table size.
                    String lookupCName = getCName(_ctx, phoneRow.getPhoneNumber());
                    if (lookupCName.trim().length() > 0)
                    {
                        phoneRow.setHasContact(true);
                    }
                    else
                    {
                        phoneRow.setHasContact(false);
                        // The placeholder takes the place of the name; hasContact=false is what
                        // marks it as not being a real contact.
                        lookupCName = sNoContact;
                    }
                    phoneRow.setContactName(lookupCName);
                    phoneRow.setLastDate(c.getString(c.getColumnIndex("lastdate")));
                    boolean bPendingWA = false;
                    // Any stored value other than 1 is read as not pending.
                    if (c.getInt(c.getColumnIndex("pendingWA")) == 1)
                    {
                        bPendingWA = true;
                    }
                    phoneRow.setIsPendingWA(bPendingWA);
                    phoneNumbers.add(phoneRow);
                }
                while (c.moveToNext()); // last row check
            }
            c.close();
        }
        db.close();
        return phoneNumbers;
    } // end getAllPendingWhatsAppNumbersTable

    public void setPendingWA(String sPhone, int iPendingWA)
    {
        SQLiteDatabase dbWritable = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("pendingWA", iPendingWA);
        // Changes only the row with this exact number; an unknown number updates nothing.
        dbWritable.update(TABLE_NAME, values, "pn=?",  new String[] {sPhone});
    }

    // Get all saved phone numbers from database
    // Date is included in the list
    public List<SavedPhoneNumberInfo> getAllNumbersTable(String sNoContact)
    {
        List<SavedPhoneNumberInfo> phoneNumbers = new ArrayList<>();
        SQLiteDatabase db;
        db = getReadableDatabase();
        // Same row mapping as getAllPendingWhatsAppNumbersTable, but without the pendingWA filter.
        String selectQuery = "SELECT pn,datetime(lastdate, 'localtime') AS lastdate,pendingWA FROM PHONES ORDER BY lastdate DESC";
        Cursor c = db.rawQuery(selectQuery, null);
        if (c != null)
        {
            if (c.moveToFirst()) // If there is entry then loop (while) through them
            {
                do {
                    SavedPhoneNumberInfo phoneRow = new SavedPhoneNumberInfo();
                    phoneRow.setPhoneNumber(c.getString(c.getColumnIndex("pn")));

                    String lookupCName = getCName(_ctx, phoneRow.getPhoneNumber());
                    if (lookupCName.trim().length() > 0)
                    {
                        phoneRow.setHasContact(true);
                    }
                    else
                    {
                        phoneRow.setHasContact(false);
                        lookupCName = sNoContact;
                    }
                    phoneRow.setContactName(lookupCName);

                    phoneRow.setLastDate(c.getString(c.getColumnIndex("lastdate")));
                    boolean bPendingWA = false;
                    if (c.getInt(c.getColumnIndex("pendingWA")) == 1)
                    {
                        bPendingWA = true;
                    }
                    phoneRow.setIsPendingWA(bPendingWA);

                    phoneNumbers.add(phoneRow);
                }
                while (c.moveToNext()); // last row check
            }
            c.close();
        }
        db.close();
        return phoneNumbers;
    } // end getAllNumbersTable

    // Get all saved phone numbers from database as a single text block
    public String getAllNumbersString()
    {
        String output = "";
        try
        {
            List<String> phoneNumbers = getAllNumbers();
            // An empty table yields "" rather than empty Begin/End markers.
            if (phoneNumbers.size() > 0)
            {
                output += "Begin Phones Data\r\n" + TextUtils.join("\r\n", phoneNumbers) + "\r\nEnd Phones Data\r\n";
            }
        }
        catch (Exception exDB)
        {
            // On error the message replaces any partial output.
            output = "getAllNumbersString Error: " + exDB.toString();
        }
        return output;
    } // end getAllNumbersString
} // end class
