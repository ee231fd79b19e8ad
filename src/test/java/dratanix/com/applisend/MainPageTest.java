package dratanix.com.applisend;

import static dratanix.com.applisend.Fakes.click;
import static dratanix.com.applisend.Fakes.dialog;
import static dratanix.com.applisend.Fakes.press;
import static dratanix.com.applisend.Fakes.start;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import stubs.StandInServers;

/** The main page: connecting a card id, the message, the link and the Active switch. */
@RunWith(RobolectricTestRunner.class)
public class MainPageTest {
    private static byte[] IMAGE;
    private Application app;
    private AppSettings settings;

    @Before
    public void setUp() throws Exception {
        app = Fakes.phone();
        settings = new AppSettings(app);
        IMAGE = app.getResources().openRawResource(R.drawable.logo_notext).readAllBytes();
    }

    /**
     * Waits for the top dialog, types the id into its input and presses the positive button, then
     * returns that dialog so callers can tell prompts apart.
     */
    private static AlertDialog connect(String id) throws Exception {
        AlertDialog prompt = dialog();
        ((EditText) prompt.findViewById(R.id.editTextDialogUserInput)).setText(id);
        press(prompt, AlertDialog.BUTTON_POSITIVE);
        return prompt;
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void connectingAKnownIdFillsTheFormAndSwitchesOn() throws Exception {
        StandInServers.addCard(StandInServers.CARD, "acme", "Acme Ltd", IMAGE, "20991231");
        MainActivity main = start(null);
        // The spaces around the id are trimmed before it is looked up and stored.
        connect("  acme ");
        assertEquals("acme", settings.ApplicardId());
        assertEquals("Acme Ltd", text(main, R.id.lblUserName));
        assertEquals("https://cards.example/card/$$KEY$$/", settings.ClientUrl());
        // The shown link is ClientUrl with $$KEY$$ replaced by the id, followed by CRLF and the
        // signature line.
        assertEquals("https://cards.example/card/acme/\r\n- sent using Applisend", text(main, R.id.txtMessageURL));
        assertArrayEquals(IMAGE, Files.readAllBytes(new File(app.getFilesDir(), "ClientImage.jpg").toPath()));
        assertTrue(settings.bIsActive());
        // The period end, given by the page as text, is stored as the number 20991231.
        assertEquals(20991231, settings.getServicePeriodEndDate());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void eachCardSiteGivesItsLinkAndTappingTheIdAsksAgain() throws Exception {
        // The three names test decoding: %20 becomes a space, surrounding spaces are trimmed, and
        // a % that starts no escape stays as written.
        StandInServers.addCard(StandInServers.PROFILE, "p1", "Profile%20Co", IMAGE, "20991231");
        StandInServers.addCard(StandInServers.LEGACY, "old1", " Legacy Co ", IMAGE, "20991231");
        StandInServers.addCard(StandInServers.CARD, "pure", "100% Pure", IMAGE, "20991231");
        MainActivity main = start(null);
        connect("p1");
        assertEquals("Profile Co", settings.ClientName());
        assertEquals("http://profiles.example/$$KEY$$/", settings.ClientUrl());
        click(main, R.id.txtId);
        connect("old1");
        assertEquals("old1", settings.ApplicardId());
        assertEquals("Legacy Co", settings.ClientName());
        assertEquals("http://www.legacy-site.example/card/$$KEY$$.html", settings.ClientUrl());
        // The legacy URL is stored with http but shown with https.
        assertEquals("https://www.legacy-site.example/card/old1.html\r\n- sent using Applisend", text(main, R.id.txtMessageURL));
        click(main, R.id.txtId);
        connect("pure");
        assertEquals("100% Pure", text(main, R.id.lblUserName));
    }

    @Test
    public void unknownOrBlankIdAsksAgainAndCancelEndsOrRedraws() throws Exception {
        MainActivity main = start(null);
        // An unknown id and a blank one each lead to a new prompt, and another prompt follows the
        // blank one; no id is stored.
        AlertDialog first = connect("nobody");
        AlertDialog second = connect("   ");
        assertNotSame(first, second);
        assertNotSame(second, dialog());
        assertEquals("", settings.ApplicardId());
        AlertDialog third = dialog();
        // Cancelling while no id is stored ends the process; Fakes.exits catches the System.exit.
        assertTrue(Fakes.exits(() -> press(third, AlertDialog.BUTTON_NEGATIVE)));

        settings.setApplicardId("acme");
        settings.setClientName("Stored Co");
        click(main, R.id.txtId);
        // With an id stored, cancelling only closes the prompt, and the page is redrawn from
        // settings.
        press(dialog(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Stored Co", text(main, R.id.lblUserName));
        assertEquals("acme", text(main, R.id.txtId));
    }

    @Test
    public void connectingACardWhosePeriodEndedShowsContactUs() throws Exception {
        StandInServers.addCard(StandInServers.CARD, "late", "Late Co", IMAGE, "20200101");
        start(null);
        connect("late");
        // The period 20200101 is past, so connecting shows the contact dialog and leaves the
        // service off.
        assertEquals("צרו קשר להמשך השימוש בשירותי אפליסנד", Fakes.message(dialog()));
        assertFalse(settings.bIsActive());
    }

    @Test
    public void editingTheMessageSavesItTrimmedAndBlankGivesTheDefault() throws Exception {
        settings.setApplicardId("acme");
        MainActivity main = start(null);
        click(main, R.id.txtMessage);
        EditText input = dialog().findViewById(R.id.editTextDialogUserInputHE);
        // The prompt opens filled with the current message; the saved message is trimmed and shown
        // on the page.
        assertEquals(settings.ClientMessage(), input.getText().toString());
        input.setText("  Call me back  ");
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("Call me back", settings.ClientMessage());
        assertEquals("Call me back", text(main, R.id.txtMessage));

        click(main, R.id.lblYourMessage);
        ((EditText) dialog().findViewById(R.id.editTextDialogUserInputHE)).setText("changed");
        // The negative button drops the edit.
        press(dialog(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Call me back", settings.ClientMessage());

        click(main, R.id.txtMessage);
        ((EditText) dialog().findViewById(R.id.editTextDialogUserInputHE)).setText("   ");
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        // Blank input stores the default message instead.
        assertTrue(settings.ClientMessage().startsWith("שלום ותודה שהתקשרת"));
    }

    @Test
    public void tappingTheLinkOpensItWithTheId() {
        settings.setApplicardId("a b");
        settings.setClientUrl("http://profiles.example/$$KEY$$/");
        MainActivity main = start(null);
        click(main, R.id.txtMessageURL);
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The id is encoded as a%20b, and the link opens with https although ClientUrl holds http.
        assertEquals("https://profiles.example/a%20b/", browser.getDataString());
    }

    @Test
    public void activeNeedsAServicePeriodThatHolds() throws Exception {
        Fakes.connected(app);
        settings.setbIsActive(true);
        MainActivity main = start(null);
        click(main, R.id.cmdNotActive);
        assertFalse(settings.bIsActive());
        // After Not active is pressed, that button shows the red-left background, checked by its
        // resource id.
        assertEquals(R.drawable.round_shape_layer_list_red_left, background(main, R.id.cmdNotActive));
        click(main, R.id.cmdActive);
        assertTrue(settings.bIsActive());
        click(main, R.id.cmdNotActive);

        // The stored period has ended and the client page says so too: contact us
        settings.setServicePeriodEndDate(20200101);
        StandInServers.addCard(StandInServers.CARD, "acme", "Acme Ltd", IMAGE, "20200101");
        // Active looks at the client page again; the page also reports an ended period, so the
        // service stays off and a dialog is shown.
        click(main, R.id.cmdActive);
        assertFalse(settings.bIsActive());
        press(dialog(), AlertDialog.BUTTON_POSITIVE);

        // The client page has a new period: switched on
        StandInServers.addCard(StandInServers.CARD, "acme", "Acme Ltd", IMAGE, "20991231");
        click(main, R.id.cmdActive);
        assertTrue(settings.bIsActive());
        // A later end date on the client page is stored and switches the service on.
        assertEquals(20991231, settings.getServicePeriodEndDate());
        assertEquals(R.drawable.round_shape_layer_list_green_right, background(main, R.id.cmdActive));
    }

    private static int background(MainActivity main, int id) {
        // Resource id the view's background drawable was created from, read through its shadow.
        return shadowOf(main.findViewById(id).getBackground()).getCreatedFromResId();
    }
}
