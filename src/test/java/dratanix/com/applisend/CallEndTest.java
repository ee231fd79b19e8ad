/*
 * Robolectric tests of the work after a call. A ringing-then-idle PHONE_STATE broadcast makes the
 * app read fake call-log rows newer than the stored last call date, normalise and store the
 * numbers, send SMS and raise WhatsApp prompts. That work runs off the test thread, so the tests
 * wait for the version-check request it makes after handling the log. Some tests also wait until
 * its threads end, so none runs into the next test.
 */
package dratanix.com.applisend;

import static dratanix.com.applisend.Fakes.call;
import static dratanix.com.applisend.Fakes.dialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.provider.CallLog;
import android.telephony.SmsManager;
import android.view.WindowManager;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;
import stubs.StandInServers;

/** After a call: the PHONE_STATE broadcast, the call log, SMS and the WhatsApp prompts. */
@RunWith(RobolectricTestRunner.class)
public class CallEndTest {
    private Application app;
    private AppSettings settings;
    /**
     * Shadow for subscription 11, the slot-0 SIM that Fakes.phone sets up; the SMS assertions
     * expect sends to go through it.
     */
    private ShadowSmsManager sms;

    @Before
    public void setUp() throws Exception {
        app = Fakes.phone(Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_PHONE_STATE);
        settings = Fakes.connected(app);
        settings.setbIsActive(true);
        // Every fake call below is dated 2000 or later, so all of them are newer than this stored
        // date.
        settings.setLastCallDate(1000L);
        sms = shadowOf(SmsManager.getSmsManagerForSubscriptionId(11));
        sms.clearLastSentMultipartTextMessageParams();
    }

    /** Ends a call and waits until the worker has handled the log: its version check comes after. */
    private void callEnds() throws Exception {
        Fakes.callEnds(app);
        Fakes.waitFor(() -> StandInServers.received("/cardapp/QueryLatestVersion/").size() > 0);
    }

    /**
     * Stored numbers, with " WA" on rows still pending a WhatsApp prompt, sorted so assertions
     * don't depend on insert order.
     */
    private List<String> stored() {
        List<String> numbers = new ArrayList<>();
        for (SavedPhoneNumberInfo row : new dbHan(app, false).getAllNumbersTable("")) {
            numbers.add(row.getPhoneNumber() + (row.getIsPendingWA() ? " WA" : ""));
        }
        numbers.sort(null);
        return numbers;
    }

    /** The threads the call job starts that are still running. */
    private static List<Thread> callThreads() {
        List<Thread> threads = new ArrayList<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Threads whose class is nested in CallReceiver; tests compare them with a snapshot
            // taken before the call.
            if (thread.getClass().getName().startsWith(CallReceiver.class.getName() + "$")) {
                threads.add(thread);
            }
        }
        return threads;
    }

    @Test
    public void callEndSendsSmsStoresNumbersAndPromptsWhatsAppOneAtATime() throws Exception {
        List<Thread> before = callThreads();
        // The space, the & and the # test escaping: the SMS keeps the text as written, with the id
        // as a%20b in the link, and the chat URI's text parameter must decode to the same text.
        settings.setApplicardId("a b");
        settings.setClientMessage("Hi & welcome #1");
        settings.setbSendToCallEndWA(true);
        settings.setsecondsToWaitWA(5);
        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        shadowOf(app.getPackageManager()).installPackage(whatsApp);
        call("054-123 4567", CallLog.Calls.INCOMING_TYPE, 2000L);
        call("052-888 8888", CallLog.Calls.INCOMING_TYPE, 3000L);
        callEnds();
        // The provider returns calls in date order, so the last SMS went to the 3000 call, and
        // that date also becomes the stored last call date.
        assertEquals("[+972528888888 WA, +972541234567 WA]", stored().toString());
        assertEquals(3000L, settings.getLastCallDate());
        assertEquals("+972528888888", sms.getLastSentMultipartTextMessageParams().getDestinationAddress());
        String text = "Hi & welcome #1 https://cards.example/card/a%20b/\r\n- sent using Applisend";
        assertEquals(text, String.join("", sms.getLastSentMultipartTextMessageParams().getParts()));

        AlertDialog prompt = dialog();
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, prompt.getWindow().getAttributes().type);
        String first = shadowOf(prompt).getMessage().toString();
        assertTrue(first.startsWith("שלח וואטסאפ אל "));
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Fakes.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent chat = shadowOf(app).getNextStartedActivity();
        assertEquals("com.whatsapp", chat.getPackage());
        // The number ends the message: +972528888888 is 13 characters, so the last 13 characters
        // are the number the chat must go to.
        String number = first.substring(first.length() - 13);
        assertTrue(chat.getDataString().startsWith("whatsapp://send?phone=" + number + "&text="));
        assertEquals(text, chat.getData().getQueryParameter("text"));

        // After the set wait, the next number; No skips it
        Fakes.waitFor(() -> Fakes.latestDialog() != prompt);
        AlertDialog second = dialog();
        assertTrue(!shadowOf(second).getMessage().toString().endsWith(number));
        // No skips this number; Yes already handled the other one, so both rows lose the WA mark
        // and no chat opens.
        second.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Fakes.waitFor(() -> stored().toString().equals("[+972528888888, +972541234567]"));
        assertNull(shadowOf(app).getNextStartedActivity());
        Fakes.waitFor(() -> before.containsAll(callThreads()));
    }

    @Test
    public void numbersAreNormalisedAndOnlyMobileNumbersAreKept() throws Exception {
        List<Thread> before = callThreads();
        // Worked cases: 054-123 4567 loses its separators and its leading 0 becomes +972;
        // 00972541234568 turns its 00 into +; the nine-digit 541234569 gets +972; the padded +972
        // number is trimmed. 03-1234567, *1234, the bare 00972 and 123 are not kept.
        call("054-123 4567", CallLog.Calls.INCOMING_TYPE, 2000L);
        call("00972541234568", CallLog.Calls.INCOMING_TYPE, 2001L);
        call("541234569", CallLog.Calls.INCOMING_TYPE, 2002L);
        call(" +972 52-111 1111 ", CallLog.Calls.INCOMING_TYPE, 2003L);
        call("03-1234567", CallLog.Calls.INCOMING_TYPE, 2004L);
        call("*1234", CallLog.Calls.INCOMING_TYPE, 2005L);
        call("00972", CallLog.Calls.INCOMING_TYPE, 2006L);
        call("123", CallLog.Calls.INCOMING_TYPE, 2007L);
        callEnds();
        assertEquals("[+972521111111, +972541234567, +972541234568, +972541234569]", stored().toString());
        // The last call date still moves to 2007 although that number was dropped, so these rows
        // are not read again.
        assertEquals(2007L, settings.getLastCallDate());
        Fakes.waitFor(() -> before.containsAll(callThreads()));
    }

    @Test
    public void eachCallTypeFollowsItsOwnSwitches() throws Exception {
        // With these switches only the outgoing call gets an SMS, the missed call is stored
        // pending WhatsApp, and neither the incoming nor the rejected call is stored.
        settings.setbSendToCallEnd(false);
        settings.setbSendToOutgoingCallEnd(true);
        settings.setbSendToMissedCall(false);
        settings.setbSendToMissedCallWA(true);
        call("0521111111", CallLog.Calls.INCOMING_TYPE, 2000L);
        call("0522222222", CallLog.Calls.OUTGOING_TYPE, 2001L);
        call("0523333333", CallLog.Calls.MISSED_TYPE, 2002L);
        call("0524444444", CallLog.Calls.REJECTED_TYPE, 2003L);
        callEnds();
        assertEquals("[+972522222222, +972523333333 WA]", stored().toString());
        assertEquals("+972522222222", sms.getLastSentMultipartTextMessageParams().getDestinationAddress());
    }

    @Test
    public void aNumberGetsOneSmsOnlyAndAnInactiveServiceSendsNothing() throws Exception {
        // Trace: 0529999999 gets an SMS at 2000 and 0527777777 at 2001, the missed repeat at 2002
        // gets none, and the already stored 0541234567 at 2003 gets none, so the last send is to
        // 0527777777.
        new dbHan(app, false).AddNumber("+972541234567", false);
        call("0529999999", CallLog.Calls.INCOMING_TYPE, 2000L);
        call("0527777777", CallLog.Calls.INCOMING_TYPE, 2001L);
        call("0529999999", CallLog.Calls.MISSED_TYPE, 2002L);
        call("0541234567", CallLog.Calls.INCOMING_TYPE, 2003L);
        callEnds();
        assertEquals("+972527777777", sms.getLastSentMultipartTextMessageParams().getDestinationAddress());
        assertEquals("[+972527777777, +972529999999, +972541234567]", stored().toString());

        settings.setbIsActive(false);
        // Resetting the notify date and the servers gives the second callEnds a fresh
        // version-check request to wait for.
        settings.setLastUpdateNotifyDate(0);
        StandInServers.reset();
        sms.clearLastSentMultipartTextMessageParams();
        call("0526666666", CallLog.Calls.INCOMING_TYPE, 3000L);
        callEnds();
        // While inactive, nothing is sent or stored, yet the last call date still moves on to
        // 3000.
        assertNull(sms.getLastSentMultipartTextMessageParams());
        assertEquals(3, stored().size());
        assertEquals(3000L, settings.getLastCallDate());
    }
}
