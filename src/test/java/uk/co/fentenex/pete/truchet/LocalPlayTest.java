/*
 * Drives the start screen, a game against the droid, the settings screen and the games list under
 * Robolectric with native graphics, so drawn pixels can be read back. start() and playDroid()
 * build fresh activities, so each test starts from the start screen. Support taps in window
 * coordinates and reads the board's game through reflection. Board checks rest on a 7 by 7 opening
 * board laid out as a checkerboard, with tile (x, y) set when x + y is even, and drawn 448 units
 * wide at 64 units a tile.
 */
package uk.co.fentenex.pete.truchet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.fentenex.pete.truchet.Support.boardView;
import static uk.co.fentenex.pete.truchet.Support.game;
import static uk.co.fentenex.pete.truchet.Support.next;
import static uk.co.fentenex.pete.truchet.Support.tap;
import static uk.co.fentenex.pete.truchet.Support.tapTile;
import static uk.co.fentenex.pete.truchet.Support.waitFor;

import android.app.AlertDialog;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import uk.co.fentenex.pete.truchet.drawing.MainBoardView;
import uk.co.fentenex.pete.truchet.util.ColourListPreference;
import uk.co.fentenex.pete.truchet.util.IGame;

/** The start screen, the game against the droid, the settings, and online play with no server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocalPlayTest {

    private MainButtonScreen start() {
        return Robolectric.buildActivity(MainButtonScreen.class).setup().get();
    }

    /**
     * Clicks the droid button, then builds the board activity from the intent that click queued.
     */
    private MainBoardActivity playDroid() {
        MainButtonScreen start = start();
        start.findViewById(R.id.play_droid_button).performClick();
        return next(start, MainBoardActivity.class);
    }

    @Test
    public void startScreenStoresNameAndOpensEachScreen() {
        MainButtonScreen start = start();
        // Only creating the start screen has run, so this default name is written by the start
        // screen itself, before settings are ever opened.
        assertEquals("Puny Human",
                PreferenceManager.getDefaultSharedPreferences(start).getString("username", null));

        start.findViewById(R.id.play_droid_button).performClick();
        // The default of true makes the assertion fail if the extra is absent, so the droid button
        // has to send online=false.
        assertFalse(shadowOf(start).getNextStartedActivity().getBooleanExtra("online", true));
        start.findViewById(R.id.play_online_button).performClick();
        assertEquals(GamesListActivity.class.getName(),
                shadowOf(start).getNextStartedActivity().getComponent().getClassName());
        start.findViewById(R.id.options_button).performClick();
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void droidGameDealsAndBothSidesFlipATile() {
        MainBoardActivity board = playDroid();
        IGame game = game(board);
        assertEquals(3, game.userCards().size());
        // The third entry is the deck count, which GameRulesTest shows dropping to 45 once a card
        // is dealt.
        assertEquals(Arrays.asList("Puny Human: 0", "Droid: 0", "[ 46 ]"), game.getScores(false));
        boolean before = game.getState(3, 3);

        // The player's flip happens during the tap, so the state has changed before the droid
        // moves.
        tapTile(boardView(board), 3, 3);
        assertNotEquals(before, game.getState(3, 3));
        // The droid plays on another thread; turn() returning to 0 shows its go has finished.
        waitFor("the droid's go", () -> game.turn() == 0);
        int changed = 0;
        for (int x = 0; x < 7; x++) {
            for (int y = 0; y < 7; y++) {
                // Counts tiles that differ from the opening checkerboard. A count of 2 shows two
                // different tiles flipped; had the droid flipped the player's tile back, the count
                // would be 0.
                if (game.getState(x, y) != ((x + y) % 2 == 0)) {
                    changed++;
                }
            }
        }
        assertEquals("the player's tile and the droid's", 2, changed);
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void tapOnTheScoreStripRestarts() {
        MainBoardActivity board = playDroid();
        IGame game = game(board);
        tapTile(boardView(board), 0, 0);
        waitFor("the droid's go", () -> game.turn() == 0);
        // Kept to show that the restart deals a new hand rather than keeping the old one.
        Object firstCard = game.userCards().get(0);

        // The strip runs from the top down to the board, 64 pixels below the status bar.
        tap(boardView(board), 10, boardView(board).getStatusBarHeight() + 32);
        // Every tile must be back on the opening checkerboard, undoing both moves.
        for (int x = 0; x < 7; x++) {
            for (int y = 0; y < 7; y++) {
                assertEquals(game.getState(x, y), (x + y) % 2 == 0);
            }
        }
        assertEquals(3, game.userCards().size());
        assertFalse(game.userCards().contains(firstCard));
        // A count back at 46 shows the deck was rebuilt rather than carried over.
        assertEquals("[ 46 ]", game.getScores(false).get(2));
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void boardOptionsIconAndMenuItemOpenSettings() {
        MainBoardActivity board = playDroid();
        MainBoardView view = boardView(board);
        // Taps 32 pixels in from the bottom-right corner, where the settings icon sits; next()
        // fails unless SettingsActivity was the activity requested.
        tap(view, view.getWidth() - 32, view.getHeight() - 32);
        next(board, SettingsActivity.class);
        // The menu item has to open the same screen, which the second next() checks.
        shadowOf(board).clickMenuItem(R.id.settingsMenuItem);
        next(board, SettingsActivity.class);
    }

    @Test
    public void onlinePlayWithTheServerDownOpensAnEmptyList() {
        MainButtonScreen start = start();
        start.findViewById(R.id.play_online_button).performClick();
        GamesListActivity list = next(start, GamesListActivity.class);
        // The chat button getting its listener is what this test takes as the sign that the list's
        // setup has run, whether or not login worked.
        waitFor("the chat hook", () -> list.findViewById(R.id.send_msg).hasOnClickListeners());
        // Flushes list updates posted after that, so a count of 0 means no rows came rather than
        // rows not yet handled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.adapter.getCount());
    }

    @Test
    public void colourChosenInSettingsIsTheBoardsTileColour() {
        MainButtonScreen start = start();
        start.findViewById(R.id.options_button).performClick();
        SettingsActivity settings = next(start, SettingsActivity.class);
        // All five keys must be in the screen loaded from R.xml.preferences; a renamed key fails
        // here and its name is the message.
        for (String key : new String[] {"username", "tableColour", "animation", "playSounds", "aiLevel"}) {
            assertTrue(key, settings.findPreference(key) != null);
        }
        ColourListPreference colour = (ColourListPreference) settings.findPreference("tableColour");
        ListView list = settings.getListView();
        // Lets the list lay out and draw, so the icon in row 1 has a measured size; a width above
        // 1 shows that a colour swatch is drawn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue("a swatch", list.getChildAt(1).findViewById(android.R.id.icon).getWidth() > 1);
        // A one-element array, so that the anonymous observer can change the count.
        int[] rebinds = {0};
        list.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                rebinds[0]++;
            }
        });
        assertEquals("Grey", colour.getSummary());
        // Computing the summary must not notify the adapter, which would rebuild every row.
        assertEquals("reading the summary binds no row again", 0, rebinds[0]);
        // Row 1 is the colour preference; the click opens its list dialog.
        list.performItemClick(list.getChildAt(1), 1, 1);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog is drawn before it is tapped: the list dismisses it through its window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Entry 2 is stored as the comma-separated RGB string "70,110,200", and the summary
        // becomes "Blue".
        dialog.getListView().performItemClick(null, 2, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("70,110,200",
                PreferenceManager.getDefaultSharedPreferences(settings).getString("tableColour", null));
        assertEquals("Blue", colour.getSummary());

        // A board built after the choice draws its tiles in the new colour.
        MainBoardView view = boardView(playDroid());
        Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(screen));
        // Board unit (48, 16) of tile (0, 0) lies between its arcs in either orientation.
        float scale = view.getWidth() / 448f;
        // The board starts 64 pixels below the status bar, and scale turns board units into
        // pixels. For a view 896 pixels wide, scale is 2 and the pixel read is (96, status bar +
        // 96).
        int pixel = screen.getPixel((int) (48 * scale), (int) (view.getStatusBarHeight() + 64 + 16 * scale));
        assertEquals(Color.rgb(70, 110, 200), pixel);
    }
}
