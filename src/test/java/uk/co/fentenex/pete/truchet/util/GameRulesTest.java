/*
 * Checks the game rules directly on the Game behind a droid-mode board: shapes equal when turned,
 * a hand card laid on the board, scoring and dealing from the deck, the easy droid's goes, and the
 * deck ShapeLoader reads. path builds a shape as a chain of joined nodes. lay flips the game's
 * private board through Support.field, so that a match exists without anyone taking a go.
 */
package uk.co.fentenex.pete.truchet.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Point;
import android.preference.PreferenceManager;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import uk.co.fentenex.pete.truchet.MainBoardActivity;
import uk.co.fentenex.pete.truchet.Support;
import uk.co.fentenex.pete.truchet.drawing.Card;

/** The rules the local game rests on: shapes, matching on the board, scoring and the deck. */
@RunWith(RobolectricTestRunner.class)
public class GameRulesTest {

    /** A chain of nodes, each joined to the last in the given direction. */
    private static Shape path(int... directions) {
        // The first node is returned, and each new node is joined to the one before it.
        Shape first = new Shape();
        Shape last = first;
        for (int direction : directions) {
            Shape next = new Shape();
            last.join(direction, next);
            last = next;
        }
        return first;
    }

    @Test
    public void shapesAreEqualTurnedButNotMirrored() {
        // An L of four: down, down, then right; turned a quarter it runs left, left, then down.
        Shape ell = path(2, 2, 1);
        Shape turned = path(3, 3, 2);
        assertTrue(ell.isEqual(turned));
        assertTrue(turned.isEqual(ell));
        // Path 2, 2, 3 is the L mirrored about its long arm, so isEqual must allow turns but not
        // reflections.
        assertFalse("mirrored", ell.isEqual(path(2, 2, 3)));
    }

    private static Game droidGame() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainBoardActivity.class);
        intent.putExtra("online", false);
        // With online=false the board runs a local game against the droid; the cast gives access
        // to rateSquare, aiTakeAGo and updateGame.
        return (Game) Support.game(Robolectric.buildActivity(MainBoardActivity.class, intent).setup().get());
    }

    /** Lays the card out where all of it falls on the board, flipping the tiles it lacks. */
    private static void lay(Game game, Shape card) {
        // Support.field returns the game's own array, so the flips below change the real board.
        boolean[][] board = Support.field(game, "board");
        Shape end = card.getSmallestEnd();
        boolean laid = false;
        for (int y = 0; y < 7 && !laid; y++) {
            for (int x = 0; x < 7 && !laid; x++) {
                ArrayList<Point> missing = new ArrayList<>();
                ArrayList<Point> found = new ArrayList<>();
                // Starting from the card's smallest end at (x, y), rateSquare sorts the card's
                // tiles into those that already match (found) and those that do not (missing).
                // When the two lists together hold totalTiles, the whole card fits on the board at
                // that place.
                game.rateSquare(end, 0, x, y, new ArrayList<Shape>(), missing, found);
                if (missing.size() + found.size() == card.totalTiles()) {
                    for (Point p : missing) {
                        // Flipping only the missing tiles makes the card appear on the board.
                        board[p.x][p.y] = !board[p.x][p.y];
                    }
                    laid = true;
                }
            }
        }
        // Fails if the card fits nowhere on the 7 by 7 board.
        assertTrue(laid);
    }

    @Test
    public void handShapeLaidOnTheBoardScoresAndIsReplacedFromTheDeck() {
        Game game = droidGame();
        Shape card = game.userCards().get(0).getShape();
        lay(game, card);

        // updateGame returns true when it scores a match.
        assertTrue(game.updateGame());
        assertEquals(3, game.userCards().size());
        assertFalse(shapesOf(game).contains(card));
        // The player scores the card's totalSize.
        assertTrue(game.getScores(false).get(0).endsWith(": " + card.totalSize()));
        // The replacement card comes from the deck, so its count drops from 46 to 45.
        assertEquals("[ 45 ]", game.getScores(false).get(2));
        // The same shape is still on the board, yet the second call scores nothing and returns
        // false.
        assertFalse("a scored shape is not scored twice", game.updateGame());
    }

    @Test
    public void twoMatchesWithOneCardLeftInTheDeckDealItAndScoreBoth() {
        Game game = droidGame();
        Shape card = game.userCards().get(0).getShape();
        game.userCards().add(new Card(card));
        ArrayList<Shape> deck = Support.field(game, "cardsInPlay");
        // The hand now holds two copies of the card, four cards in all, and the deck keeps only
        // its first card.
        deck.subList(1, deck.size()).clear();
        lay(game, card);

        assertTrue(game.updateGame());
        assertEquals(3, game.userCards().size());
        // Both copies match, but only one card is left to deal: the hand goes 4 − 2 + 1 = 3 and
        // the deck goes to 0.
        assertEquals("[ 0 ]", game.getScores(false).get(2));
        // Each copy scores totalSize, so the player gets twice that.
        assertTrue(game.getScores(false).get(0).endsWith(": " + 2 * card.totalSize()));
    }

    @Test
    public void easyDroidWithNoShapeToBuildStillTakesItsGo() {
        Game game = droidGame();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("aiLevel", "easy").commit();
        ((Player) Support.field(game, "ai")).getCards().clear();
        // Half of an easy droid's goes pick from the candidates: twenty goes take that branch.
        for (int i = 0; i < 20; i++) {
            // Even with nothing to build, each go must land on a tile of the 7 by 7 board.
            Point go = game.aiTakeAGo();
            assertTrue(go.x >= 0 && go.x < 7 && go.y >= 0 && go.y < 7);
        }
    }

    private static ArrayList<Shape> shapesOf(Game game) {
        ArrayList<Shape> shapes = new ArrayList<>();
        for (int i = 0; i < game.userCards().size(); i++) {
            shapes.add(game.userCards().get(i).getShape());
        }
        return shapes;
    }

    @Test
    public void loaderReadsTheWholeDeckOfDistinctShapes() {
        ArrayList<Shape> deck = new ShapeLoader().Shapes(RuntimeEnvironment.getApplication(), false);
        assertEquals(52, deck.size());
        // findMatches on a fresh Game finds no deck shape already on the opening board.
        assertTrue("no card lies on the opening board", new Game().findMatches(deck).isEmpty());
        for (int i = 0; i < deck.size(); i++) {
            assertTrue(deck.get(i).totalSize() >= 2);
            assertNotNull("card " + i + " has an end", deck.get(i).getSmallestEnd());
            // Comparing only j < i checks each pair once: for 52 cards that is 1326 comparisons.
            for (int j = 0; j < i; j++) {
                assertFalse("cards " + j + " and " + i, deck.get(i).isEqual(deck.get(j)));
            }
        }
    }
}
