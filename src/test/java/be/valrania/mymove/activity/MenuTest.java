/*
 * Signs a user in, builds the Bookings screen from the intent the login started, opens the
 * right-hand menu and tests its rows. Rows are read by asking the list's adapter for a fresh view
 * of a position, and clicks go through performItemClick with that view. What a click does is
 * judged by the next activity intent Bookings started.
 */
package be.valrania.mymove.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import be.valrania.mymove.R;
import be.valrania.mymove.TestSupport;

/**
 * The side menu of a signed-in screen (KeyzeeActivity): the call centre entry and the FAQ pages.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    /** Rows before the FAQ entries: account header, logged as, call centre header, call centre, help header. */
    private static final int FIRST_FAQ_ROW = 5;

    private Bookings bookings;
    private ListView menu;

    @Before
    public void signInAndOpenTheMenu() throws Exception {
        TestSupport.freshBackend();
        TestSupport.bindService();
        // Bookings is built from the very intent the login started, so it gets the same extras as
        // in the app.
        Intent toBookings = shadowOf(TestSupport.logIn("anna.peeters@example.org", "Anna-2024")).getNextStartedActivity();
        bookings = Robolectric.buildActivity(Bookings.class, toBookings).setup().get();
        TestSupport.idle();

        bookings.findViewById(R.id.menu_button_right).performClick();
        TestSupport.idle();
        // The fragment's list takes the id of its <fragment> tag.
        menu = (ListView) bookings.findViewById(R.id.menu);
    }

    @Test
    public void aFaqEntryOpensItsPage() {
        // The five rows before the FAQ take positions 0 to 4, so position 5 is the first FAQ entry
        // and FIRST_FAQ_ROW + 1 = 6 is the second.
        assertEquals("Key", row(FIRST_FAQ_ROW + 1));

        click(FIRST_FAQ_ROW + 1);

        ViewFaq page = Robolectric.buildActivity(ViewFaq.class, TestSupport.nextActivity(bookings)).setup().get();
        assertEquals("Key", ((TextView) page.findViewById(R.id.faq_title)).getText().toString());
        assertEquals("Near the car, open your booking and press the unlock button of the key.",
                ((TextView) page.findViewById(R.id.faq_content)).getText().toString());
    }

    @Test
    public void theCallCentreEntryDialsTheAccountNumber() {
        // Counting the rows from 0: account header 0, logged as 1, call centre header 2, so the
        // call centre entry is at 3.
        assertEquals(bookings.getString(R.string.menu_contactcallcenter), row(3));

        click(3);

        Intent dial = TestSupport.nextActivity(bookings);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+32 2 000 00 00", dial.getData().toString());
    }

    /**
     * Asks the adapter for a new view with no view to recycle, so the text comes straight from the
     * bound data and not from what is on screen.
     */
    private String row(int position) {
        return ((TextView) menu.getAdapter().getView(position, null, menu).findViewById(R.id.account_cell_message)).getText().toString();
    }

    private void click(int position) {
        // performItemClick needs the row view, its position and its id; the id is read from the
        // list so it matches what the listener would get.
        menu.performItemClick(menu.getAdapter().getView(position, null, menu), position, menu.getItemIdAtPosition(position));
    }
}
