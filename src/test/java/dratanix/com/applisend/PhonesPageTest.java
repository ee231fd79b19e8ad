/*
 * Drives the phones page of MainActivity under Robolectric against a database seeded with three
 * numbers. It checks row order, contact names, the bold pending mark, row selection and the
 * toolbar buttons for WhatsApp, SMS, add-to-contacts, delete and delete-all. setUp grants two
 * permissions, registers one contact name and inserts the rows before any activity exists, so each
 * test's open() builds a fresh MainActivity that loads them. The helpers read the RecyclerView's
 * bound rows and each button's background resource, so the tests assert what the user sees rather
 * than internal state.
 */
package dratanix.com.applisend;

import static dratanix.com.applisend.Fakes.click;
import static dratanix.com.applisend.Fakes.dialog;
import static dratanix.com.applisend.Fakes.press;
import static dratanix.com.applisend.Fakes.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.TextView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

/** The phones page: the list of numbers sent to and the row buttons. */
@RunWith(RobolectricTestRunner.class)
public class PhonesPageTest {
    /**
     * The three numbers play fixed roles: DANA is the only one with a contact name, PENDING is the
     * only row flagged pendingWA and has the newest lastdate, and OLDEST has the oldest lastdate
     * and no contact.
     */
    private static final String DANA = "+972541111111";
    private static final String PENDING = "+972542222222";
    private static final String OLDEST = "+972543333333";
    private Application app;
    private AppSettings settings;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        app = Fakes.phone(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE);
        // The settings are kept so tests can change language, WhatsApp type or SIM slot before
        // calling open().
        settings = Fakes.connected(app);
        Fakes.contacts.put(DANA, "Dana");
        // Rows are written before open() because the page loads the list when it is shown, and
        // this handle is closed before the activity opens its own.
        dbHan db = new dbHan(app, false);
        // Ordering by lastdate newest first gives PENDING at position 0, DANA at 1 and OLDEST at
        // 2, which the tests index by.
        db.getWritableDatabase().execSQL("INSERT INTO PHONES (pn, lastdate, pendingWA) VALUES (?, '2026-01-01 10:00:00', 0),"
                + " (?, '2026-03-01 10:00:00', 0), (?, '2026-05-01 10:00:00', 1)", new Object[] {OLDEST, DANA, PENDING});
        db.close();
    }

    /**
     * Starts MainActivity with no intent and taps the label that shows the phones page; settings
     * must be changed before this, since the page reads them when built.
     */
    private void open() {
        main = start(null);
        click(main, R.id.lblEditPhones);
    }

    /**
     * findViewHolderForAdapterPosition returns null for a position with no bound holder, so
     * callers may only ask for rows the list has laid out.
     */
    private View row(int position) {
        return ((RecyclerView) main.findViewById(R.id.rvPhones)).findViewHolderForAdapterPosition(position).itemView;
    }

    private String rowText(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    /**
     * A number counts as bold whether the adapter set fake bold on the paint or a bold typeface,
     * so the check does not depend on one styling method.
     */
    private boolean bold(int position) {
        TextView number = row(position).findViewById(R.id.tvPhoneNumber);
        return number.getPaint().isFakeBoldText() || (number.getTypeface() != null && number.getTypeface().getStyle() == Typeface.BOLD);
    }

    /**
     * Robolectric records the resource id a drawable was inflated from, which tells the enabled
     * and disabled button images apart.
     */
    private int button(int id) {
        return shadowOf(main.findViewById(id).getBackground()).getCreatedFromResId();
    }

    @Test
    public void listShowsNewestFirstWithNamesAndPendingInBoldAndTapsSelect() {
        open();
        // In the default Hebrew UI the count label reports all 3 seeded rows, and PENDING, having
        // no contact, shows the unknown-name text.
        assertEquals("3 מספרים שנשלחו", ((TextView) main.findViewById(R.id.lblPhonesList)).getText().toString());
        assertEquals(PENDING, rowText(0, R.id.tvPhoneNumber));
        assertEquals("לא ידוע", rowText(0, R.id.tvContactName));
        assertTrue(bold(0));
        assertEquals("Dana", rowText(1, R.id.tvContactName));
        assertFalse(bold(1));
        assertEquals(OLDEST, rowText(2, R.id.tvPhoneNumber));
        // With no row selected, the SMS button shows its disabled image.
        assertEquals(R.drawable.tb_sms_disabled, button(R.id.cmdSendSMS));

        // Tapping DANA's row selects it: the row takes the selected colour, SMS is enabled, and
        // add-to-contacts stays disabled because DANA already has a contact; idle runs the queued
        // UI work first.
        row(1).performClick();
        Fakes.idle();
        assertEquals(main.getColor(R.color.colorSelectedPhone), ((ColorDrawable) row(1).getBackground()).getColor());
        assertEquals(R.drawable.tb_sms, button(R.id.cmdSendSMS));
        assertEquals(R.drawable.tb_add_to_contacts_disabled, button(R.id.cmdAddToContacts));
        // A second tap on the selected row deselects it, restoring the disabled SMS image and
        // removing the button's click listener.
        row(1).performClick();
        Fakes.idle();
        assertEquals(R.drawable.tb_sms_disabled, button(R.id.cmdSendSMS));
        assertFalse(main.findViewById(R.id.cmdSendSMS).hasOnClickListeners());
    }

    @Test
    public void whatsAppToTheRowClearsItsPendingMarkAndOpensTheChosenApp() throws Exception {
        // English and WhatsApp Business are set before open(), so the texts are English and the
        // Business package is the one looked for.
        settings.setbIsHebrew(false);
        settings.setbIsWhatsAppBusiness(true);
        open();
        assertEquals("Unknown", rowText(0, R.id.tvContactName));
        row(0).performClick();
        click(main, R.id.cmdSendWhatsApp);
        // The pending mark is cleared when the WhatsApp button is tapped, before the dialog is
        // confirmed and even though the app is then not found.
        assertTrue(new dbHan(app, false).getAllPendingWhatsAppNumbersTable("").isEmpty());
        assertEquals("Send WhatsApp to " + PENDING + " ?", Fakes.message(dialog()));
        // With no Business package installed, confirming shows the not-found toast instead of
        // starting a chat.
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("Whatsapp Business application not found", ShadowToast.getTextOfLatestToast());

        // Installing a package with that name lets the second attempt start a chat; the added "&
        // #1" checks that characters with a meaning in a query string survive encoding into the
        // text parameter.
        PackageInfo business = new PackageInfo();
        business.packageName = "com.whatsapp.w4b";
        shadowOf(app.getPackageManager()).installPackage(business);
        settings.setClientMessage(settings.ClientMessage() + "& #1");
        click(main, R.id.cmdSendWhatsApp);
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals("com.whatsapp.w4b", chat.getPackage());
        // getQueryParameter decodes the text, which is the client message, a space, the card link,
        // CRLF and the sent-using signature.
        assertTrue(chat.getDataString().startsWith("whatsapp://send?phone=" + PENDING + "&text="));
        assertEquals("Hi and thanks for calling.\nCheck out my digital business card, keep in touch: & #1 https://cards.example/card/acme/\r\n- sent using Applisend",
                chat.getData().getQueryParameter("text"));
    }

    @Test
    public void smsToTheRowGoesFromTheChosenSim() throws Exception {
        // Slot 1 is chosen before open(); the message is then read from the shadow of a
        // per-subscription SmsManager rather than the default one.
        settings.setiSimSlotIndex(1);
        open();
        row(1).performClick();
        click(main, R.id.cmdSendSMS);
        // The confirmation names both the contact and the number.
        assertEquals("שלח SMS אל Dana ?\n" + DANA, Fakes.message(dialog()));
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        ShadowSmsManager.TextMultipartParams sms = shadowOf(SmsManager.getSmsManagerForSubscriptionId(12)).getLastSentMultipartTextMessageParams();
        assertEquals(DANA, sms.getDestinationAddress());
        // The parts are joined because the message is sent as multipart text; together they equal
        // the client message, card link and signature.
        assertEquals(settings.ClientMessage() + " https://cards.example/card/acme/\r\n- sent using Applisend", String.join("", sms.getParts()));
        assertEquals("SMS נשלח", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addToContactsOpensTheEditorForNumbersWithNoContact() {
        open();
        row(1).performClick();
        Fakes.idle();
        assertEquals(R.drawable.tb_add_to_contacts_disabled, button(R.id.cmdAddToContacts));
        assertFalse(main.findViewById(R.id.cmdAddToContacts).hasOnClickListeners());
        // Tapping OLDEST moves the selection straight to a number with no contact, which enables
        // the button.
        row(2).performClick();
        click(main, R.id.cmdAddToContacts);
        Intent editor = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, editor.getAction());
        // The contacts editor opens with ACTION_INSERT and the selected number prefilled as the
        // phone extra.
        assertEquals(OLDEST, editor.getStringExtra(ContactsContract.Intents.Insert.PHONE));
    }

    @Test
    public void deleteRemovesTheRowAfterConfirming() throws Exception {
        open();
        row(1).performClick();
        click(main, R.id.cmdDelete);
        // Cancelling leaves DANA in the table; the same button then asks again, and confirming
        // deletes it.
        press(dialog(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(new dbHan(app, false).FindNumber(DANA));
        click(main, R.id.cmdDelete);
        assertEquals("האם למחוק מהרשימה את Dana ?\n" + DANA, Fakes.message(dialog()));
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertFalse(new dbHan(app, false).FindNumber(DANA));
        // After the delete the adapter holds 2 rows and OLDEST has moved up to position 1, so the
        // list was reloaded.
        assertEquals(2, ((RecyclerView) main.findViewById(R.id.rvPhones)).getAdapter().getItemCount());
        assertEquals(OLDEST, rowText(1, R.id.tvPhoneNumber));
    }

    @Test
    public void deleteAllEmptiesTheTable() throws Exception {
        open();
        // On this page the delete-all action sits on lblResetSettings; confirming empties the
        // table, shows a toast and resets the count label to 0.
        click(main, R.id.lblResetSettings);
        assertEquals("למחוק את כל המספרים?", Fakes.message(dialog()));
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(new dbHan(app, false).getAllNumbers().isEmpty());
        assertEquals("המספרים נמחקו בהצלחה", ShadowToast.getTextOfLatestToast());
        assertEquals("0 מספרים שנשלחו", ((TextView) main.findViewById(R.id.lblPhonesList)).getText().toString());
    }
}
