/*
 * Plays an online game against the StandInGameServer that OnlineBase starts. startGame opens the
 * games list as one player, selects that player's game, presses start and builds the board from
 * the intent the list queued. The tests then push events with server.send and run the main looper
 * until the game shows them. serverCard turns a hand card back into the list form the server
 * sends, so matched and dealt events can name a card the player holds. Each test destroys the
 * board before OnlineBase disconnects.
 */
package uk.co.fentenex.pete.truchet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static truchetserver.StandInGameServer.map;
import static uk.co.fentenex.pete.truchet.Support.waitFor;

import android.widget.TextView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.nkzawa.socketio.client.Socket;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import truchetserver.StandInGameServer;
import uk.co.fentenex.pete.truchet.drawing.Card;
import uk.co.fentenex.pete.truchet.util.IGame;
import uk.co.fentenex.pete.truchet.util.Shape;

/** An online game against the stand-in server, opened from the games list's start button. */
@RunWith(RobolectricTestRunner.class)
public class OnlineGameTest extends OnlineBase {

    private ActivityController<MainBoardActivity> board;
    private IGame game;
    private int gameid;

    private void startGame(String name) {
        GamesListActivity list = Support.openList(name);
        OnlineTest.select(list, Support.row(list, name));
        list.findViewById(R.id.start).performClick();
        board = Robolectric.buildActivity(MainBoardActivity.class,
                shadowOf(list).getNextStartedActivity()).setup();
        // A default of -1 would show a missing extra; the id lets events be addressed to this game
        // or to another one.
        gameid = board.getIntent().getIntExtra("gameid", -1);
        game = Support.game(board.get());
        // The hand comes from the server after the start, so nothing is tapped until three cards
        // are held.
        waitFor("game starting", () -> game.userCards().size() == 3);
    }

    /** The stand-in's card equal to the given shape, as the server sends it. */
    private static Object serverCard(Shape shape) throws Exception {
        // Parses each of the server's deck strings into a Shape and compares it with isEqual,
        // which GameRulesTest shows also counts turned shapes as equal.
        for (String card : StandInGameServer.DECK) {
            if (Shape.createFromArrays(new JSONArray(card)).isEqual(shape)) {
                // Jackson turns the JSON string into plain lists of numbers, which server.send can
                // send on unchanged.
                return new ObjectMapper().readValue(card, List.class);
            }
        }
        throw new AssertionError("not a stand-in card");
    }

    @Test
    public void onlineGameStartsMovesMatchesAndStops() throws Exception {
        startGame("Fay");
        assertEquals("one score entry for the one player", 2, game.getScores(false).size());
        for (int x = 0; x < 7; x++) {
            for (int y = 0; y < 7; y++) {
                // Online, the opening board is held inverted compared with the droid game: a tile
                // is set where x + y is odd.
                assertEquals("stored inverted", (x + y) % 2 != 0, game.getState(x, y));
            }
        }

        Support.tapTile(Support.boardView(board.get()), 2, 3);
        waitFor("the move", () -> game.getScores(false).get(0).equals("Fay: 0"));
        // Tile (2, 3) has an odd sum, so it started true; the tap flipped it.
        assertFalse(game.getState(2, 3));
        // The list has only the player's score and the deck count; there is no droid entry online.
        assertEquals(Arrays.asList("Fay: 0", "[ 5 ]"), game.getScores(false));
        assertEquals(0, game.turn());

        Card lost = game.userCards().get(0);
        // Matching a held card has to remove it and deal a replacement, keeping three cards in
        // hand.
        server.send("matched card", map("cards", Arrays.asList(serverCard(lost.getShape()))));
        waitFor("the card replaced", () -> !game.userCards().contains(lost) && game.userCards().size() == 3);

        server.send("chat msg", map("who", "Gus", "msg", "hi"));
        TextView messages = board.get().findViewById(R.id.messages_text);
        waitFor("chat on the board", () -> messages.getText().toString().equals("Gus: hi\n"));

        // The socket is taken before the board is destroyed, so the check after destroy looks at
        // the same connection.
        Socket socket = Support.field(GamesListActivity.getNetworkManager(), "socket");
        board.pause().stop().destroy();
        // After destroy none of the five game events may still have a listener, so a later board
        // does not get each event twice.
        for (String event : new String[] {"game starting", "twist piece", "game state", "matched card", "deal cards"}) {
            assertFalse(event, socket.hasListeners(event));
        }
    }

    @Test
    public void outOfRangeTwistsAndOtherGamesCardsAreIgnored() throws Exception {
        startGame("Hal");
        Object card = serverCard(game.userCards().get(0).getShape());
        // The deal for gameid + 1 belongs to another game. The twists at x = 7 and y = -1 are off
        // the 7 by 7 board. All three must leave the game unchanged.
        server.send("deal cards", map("cards", Arrays.asList(card), "gameid", gameid + 1));
        server.send("twist piece", map("x", 7, "y", 0));
        server.send("twist piece", map("x", 0, "y", -1));
        server.send("deal cards", map("cards", Arrays.asList(card), "gameid", gameid));
        server.send("twist piece", map("x", 0, "y", 0));
        // Events are handled in the order sent, so once the last twist shows, all the earlier ones
        // have been handled.
        waitFor("the last twist", () -> game.getState(0, 0));
        // The three cards from the start plus the one card dealt to this game.
        assertEquals("only this game's card", 4, game.userCards().size());
        for (int x = 0; x < 7; x++) {
            for (int y = 0; y < 7; y++) {
                // The inverted checkerboard plus tile (0, 0): its sum is even, so it started false
                // and the twist set it.
                assertEquals((x + y) % 2 != 0 || x + y == 0, game.getState(x, y));
            }
        }
        board.pause().stop().destroy();
    }
}
