/*
 * Checks the online games list, its chat and a name change against the StandInGameServer. Each
 * test opens the list through Support.openList, which logs in and creates one game for the named
 * player. server.send then replaces the whole games list to test the selection rules. select and
 * marked take list positions and subtract the first visible position, because the ListView only
 * holds views for the rows on screen. bubble reads the chat bubble's colour from one pixel of the
 * drawn slider.
 */
package uk.co.fentenex.pete.truchet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.fentenex.pete.truchet.Support.tap;
import static uk.co.fentenex.pete.truchet.Support.waitFor;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import uk.co.fentenex.pete.truchet.util.ViewsSlider;

/** The online games list, the chat and a name change, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OnlineTest extends OnlineBase {

    static void select(GamesListActivity list, int position) {
        // Position and id are passed the same, because a SimpleAdapter's item id is its position.
        list.lv.performItemClick(list.lv.getChildAt(position - list.lv.getFirstVisiblePosition()), position, position);
    }

    private static boolean marked(GamesListActivity list, int position) {
        View row = list.lv.getChildAt(position - list.lv.getFirstVisiblePosition());
        // SelectorSimpleAdapter sets a plain colour background on each row, and LTGRAY marks the
        // selected row.
        return ((ColorDrawable) row.getBackground()).getColor() == Color.LTGRAY;
    }

    @Test
    public void gamesListCreatesJoinsLeavesAndStarts() {
        GamesListActivity list = Support.openList("Ann");
        int mine = Support.row(list, "Ann");
        HashMap<String, String> game = list.fillMaps.get(mine);
        // A newly created game is listed as "open".
        assertEquals("open", game.get("state"));
        select(list, mine);
        // The mark is set when the row is bound again, so the test waits for it.
        waitFor("the row marked", () -> marked(list, mine));

        list.findViewById(R.id.leave).performClick();
        // Leaving empties the row's users, and joining puts the player back; each waits for the
        // list the server sends back.
        waitFor("Ann leaving", () -> "".equals(list.fillMaps.get(mine).get("users")));
        list.findViewById(R.id.join).performClick();
        waitFor("Ann joining", () -> "Ann".equals(list.fillMaps.get(mine).get("users")));

        list.findViewById(R.id.start).performClick();
        Intent board = shadowOf(list).getNextStartedActivity();
        assertEquals(MainBoardActivity.class.getName(), board.getComponent().getClassName());
        assertTrue(board.getBooleanExtra("online", false));
        // The gameid extra is the row's "id" string parsed to an int.
        assertEquals(Integer.parseInt(game.get("id")), board.getIntExtra("gameid", -1));
    }

    @Test
    public void selectionFallsBackWhenTheListShrinks() {
        GamesListActivity list = Support.openList("Bob");
        // Replaces the list with the ids 71, 72 and 73; the selection goes to position 2, id 73.
        server.send("games list", Arrays.asList(row(71), row(72), row(73)));
        waitFor("three rows", () -> list.adapter.getCount() == 3);
        select(list, 2);

        server.send("games list", Arrays.asList(row(71)));
        waitFor("one row", () -> list.adapter.getCount() == 1);
        // Position 2 is gone from a one-row list, so the selection drops to -1. Join, leave and
        // start then do nothing, and no activity is started.
        assertEquals(-1, list.getSelectedId());
        list.findViewById(R.id.join).performClick();
        list.findViewById(R.id.leave).performClick();
        list.findViewById(R.id.start).performClick();
        assertNull(shadowOf(list).getNextStartedActivity());

        server.send("games list", Arrays.asList(row(72), row(73)));
        waitFor("two rows", () -> list.adapter.getCount() == 2);
        list.findViewById(R.id.start).performClick();
        // With rows back, start opens position 0, id 72, so with no selection start falls back to
        // the first row.
        assertEquals(72, shadowOf(list).getNextStartedActivity().getIntExtra("gameid", -1));
    }

    private static List<Object> row(int id) {
        // A row in the order the server's games list uses: id, users, state.
        return Arrays.asList(id, "x", "open");
    }

    /** The bubble's colour: the bubble is drawn bottom left, 48 high. */
    private static int bubble(ViewsSlider slider) {
        Bitmap screen = Bitmap.createBitmap(slider.getWidth(), slider.getHeight(), Bitmap.Config.ARGB_8888);
        slider.draw(new Canvas(screen));
        // The point 20 pixels in from the left and 44 pixels above the bottom lies inside the
        // 48-pixel-high bubble.
        return screen.getPixel(20, slider.getHeight() - 44);
    }

    @Test
    public void chatMessagesComeBackOnTopAndTurnTheBubbleRed() {
        GamesListActivity list = Support.openList("Cat");
        ViewsSlider slider = list.findViewById(R.id.slider_view);
        TextView messages = list.findViewById(R.id.messages_text);
        EditText text = list.findViewById(R.id.chat_text);
        // Blue outweighs red while no message is unread.
        assertTrue(Color.blue(bubble(slider)) > Color.red(bubble(slider)));

        text.setText("hello");
        list.findViewById(R.id.send_msg).performClick();
        // The field is emptied as soon as the message is sent, before the server echoes it back.
        assertEquals("", text.getText().toString());
        waitFor("the message back", () -> messages.getText().toString().startsWith("Cat: hello\n"));
        // An unread message turns the bubble red.
        assertTrue(Color.red(bubble(slider)) > Color.blue(bubble(slider)));

        text.setText("again");
        list.findViewById(R.id.send_msg).performClick();
        // Each new message goes above the earlier ones.
        waitFor("the second on top", () -> messages.getText().toString().equals("Cat: again\nCat: hello\n"));

        // Tapping the bubble opens the chat. The second child is shown, the board slides right,
        // and the bubble goes back to blue.
        tap(slider, 20, slider.getHeight() - 10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, slider.getChildAt(1).getVisibility());
        assertTrue("the board slides aside", slider.getChildAt(0).getLeft() > 0);
        assertTrue(Color.blue(bubble(slider)) > Color.red(bubble(slider)));
    }

    @Test
    public void nameChangedTwiceInSettingsRenamesThePlayer() {
        GamesListActivity list = Support.openList("Dan");
        MainButtonScreen start = Robolectric.buildActivity(MainButtonScreen.class).setup().get();
        start.findViewById(R.id.options_button).performClick();
        SettingsActivity settings = Support.next(start, SettingsActivity.class);
        ListView prefs = settings.getListView();
        for (String name : new String[] {"Eve", "Fay"}) {
            // Row 0 is the username preference; clicking it opens its text dialog.
            prefs.performItemClick(prefs.getChildAt(0), 0, 0);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            // Lets the dialog be shown so that its edit field can be found.
            shadowOf(Looper.getMainLooper()).idle();
            ((EditText) dialog.findViewById(android.R.id.edit)).setText(name);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Each save has to rename the player on the server. Doing it twice shows that a second
            // rename also reaches the server.
            waitFor("the player renamed " + name, () -> Support.row(list, name) >= 0);
        }
        // The old name is on no row once the player has been renamed.
        assertEquals(-1, Support.row(list, "Dan"));
    }

    @Test
    public void configReplyWithNoAddressKeepsTheGivenServer() {
        // configReply is what the server answers to a config request. "Not Found" holds no
        // address, and openList must still work against the server it was given. The finally block
        // restores the reply, because the server is static and shared by every test in the class.
        server.configReply = "Not Found";
        try {
            Support.openList("Gus");
        } finally {
            server.configReply = "http://game-server.example";
        }
    }
}
