package dratanix.com.applisend;

import static dratanix.com.applisend.Fakes.click;
import static dratanix.com.applisend.Fakes.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.provider.CallLog;
import android.support.v7.widget.RecyclerView;
import java.io.File;
import java.nio.file.Files;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubs.StandInServers;

/** Log entries (logHan): kept while the vendor server has logging on, sent at start and after calls. */
@RunWith(RobolectricTestRunner.class)
public class LogTest {
    private static final String LOGS = "/cardapp/TransmitLogs/";
    private Application app;
    private AppSettings settings;
    private File log;

    @Before
    public void setUp() throws Exception {
        // READ_PHONE_STATE is not granted, which is what makes the SMS path below fail.
        app = Fakes.phone(Manifest.permission.READ_CALL_LOG);
        settings = Fakes.connected(app);
        new dbHan(app, false).AddNumber("+972541234567", true);
        log = new File(app.getFilesDir(), "applisend.log");
    }

    /** An error path: an SMS from the phones page while the SIMs can't be read. */
    private void smsWithoutPhoneState() throws Exception {
        MainActivity main = start(null);
        click(main, R.id.lblEditPhones);
        ((RecyclerView) main.findViewById(R.id.rvPhones)).findViewHolderForAdapterPosition(0).itemView.performClick();
        click(main, R.id.cmdSendSMS);
        // Confirming the send makes getSimsInfo fail for lack of READ_PHONE_STATE, and that
        // failure is logged.
        Fakes.press(Fakes.dialog(), AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void errorsAreKeptAndSentWithThePhonesDataAtTheNextStart() throws Exception {
        settings.setbShouldLog(true);
        smsWithoutPhoneState();
        Fakes.waitFor(() -> StandInServers.received(LOGS).size() == 1);
        String entry = new String(Files.readAllBytes(log.toPath()), "UTF-8");
        assertTrue(entry.endsWith(" MainActivity.getSimsInfo (13): Error: no permissions for READ_PHONE_STATE\r\n"));

        start(null);
        Fakes.waitFor(() -> StandInServers.received(LOGS).size() == 2);
        String sent = StandInServers.received(LOGS).get(1);
        // The next start posts the whole file between the log markers, followed by the phones
        // block, in which the stored number shows PendingWA: 1.
        assertTrue(sent.startsWith("Begin Log Data\r\n" + entry + "End Log Data\r\nBegin Phones Data\r\n+972541234567 "));
        assertTrue(sent.endsWith(" PendingWA: 1\r\nEnd Phones Data\r\n"));
        // Once the server accepts the post, the sent bytes are cut from the file's start; nothing
        // was added meanwhile, so the file ends empty.
        Fakes.waitFor(() -> log.length() == 0);
    }

    @Test
    public void nothingIsKeptOrSentWhileLoggingIsOff() throws Exception {
        smsWithoutPhoneState();
        assertFalse(log.exists());
        settings.setLastCallDate(1000L);
        Fakes.call("0541234567", CallLog.Calls.INCOMING_TYPE, 2000L);
        Fakes.callEnds(app);
        Fakes.waitFor(() -> StandInServers.received("/cardapp/QueryLatestVersion/").size() == 1);
        Thread.sleep(500);
        // The half-second sleep gives a late post time to arrive before asserting there was none.
        assertEquals(0, StandInServers.received(LOGS).size());

        settings.setbShouldLog(true);
        settings.setLastUpdateNotifyDate(0);
        Fakes.call("0541234567", CallLog.Calls.MISSED_TYPE, 3000L);
        Fakes.callEnds(app);
        // A post comes even though no log file exists; its log data is then empty.
        Fakes.waitFor(() -> StandInServers.received(LOGS).size() == 1);
    }
}
