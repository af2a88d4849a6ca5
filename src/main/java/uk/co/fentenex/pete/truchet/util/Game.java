/*
 * Runs a two-player game on a 7x7 grid of boolean squares. The user flips one square, then a
 * background thread checks both hands for shapes completed on the board, replaces matched cards
 * from the deck, and picks and flips a square for the AI. Start must run before any move, because
 * it stores the MainBoardView that playerTakeGo, updateGame and rateSquares call, and in normal
 * mode it fills cardsInPlay and deals the hands. findMatches and rateSquares search the board the
 * same way: for each end point of a shape, four rotations and anchors from -1 to 6, rateSquare
 * sorts the squares the shape needs into found or missing. playerToGo is written both by the
 * caller of playerTakeGo and by the AI thread.
 */
package uk.co.fentenex.pete.truchet.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;

import uk.co.fentenex.pete.truchet.drawing.Card;
import uk.co.fentenex.pete.truchet.drawing.MainBoardView;

public class Game implements IGame {
    private static final int AI_DELAY = 500;
    private ArrayList<Shape> cardsInPlay;
    MainBoardView mainBoardView;
    ShapeLoader shapeLoader;
    private boolean playerToGo = true;
    /**
     * A square's value is compared with diagonalUpRight and diagonalDownRight to tell which of the
     * two diagonals it shows.
     */
    private boolean[][] board;
    private Player user;
    private Player ai;
    /**
     * The last square flipped by either side, -1 before any move; rateSquares does not pick it
     * again as its best square.
     */
    int lastX;
    int lastY;
    /**
     * The two values a square can hold, one for each diagonal; rateSquare checks each corner of a
     * tile against one of them.
     */
    boolean diagonalUpRight;
    boolean diagonalDownRight;

    public Game () {
        board = new boolean[7][7];
        user = new Player("Puny Human");
        ai = new Player("Droid");
        lastX = -1;
        lastY = -1;
        diagonalUpRight = true;
        diagonalDownRight = false;
        initBoard();
    }

    private void readUserName(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // If no username setting exists, the literal "<error>" becomes the name.
        user.name = preferences.getString("username", "<error>");
    }

    private void initBoard() {
        // toggle flips after every square and 7 is odd, so the pattern carries across rows and
        // gives a checkerboard: board[i][j] is true exactly when i + j is even, so (0,0) and (1,1)
        // are true and (0,1) and (1,0) are false.
        boolean toggle = true;
        for (int i = 0; i < 7; i++) {
            for (int j = 0; j < 7; j++) {
                board[i][j] = toggle;
                toggle = !toggle;
            }
        }
    }

    public ArrayList<Card> userCards() {
        return user.getCards();
    }

    public void Start(MainBoardView mainBoardView, boolean inEditMode)  {
        this.mainBoardView = mainBoardView;
        Context context = mainBoardView.getContext();
        readUserName(context);
        initBoard();
        ai.resetGame();
        user.resetGame();
        // Edit mode gives the user three fixed hand-built shapes, deals nothing to the AI and
        // leaves cardsInPlay as it was.
        if (inEditMode) {
            Shape shape1 = new Shape();
            Shape shape2 = new Shape();
            Shape shape3 = new Shape();
            shape1.join(0, shape2);
            shape2.join(0, shape3);
            user.addCard(shape1);
            Shape shape1_2 = new Shape();
            Shape shape2_2 = new Shape();
            Shape shape3_2 = new Shape();
            shape1_2.join(1, shape2_2);
            shape2_2.join(0, shape3_2);
            user.addCard(shape1_2);
            Shape shape1_3 = new Shape();
            Shape shape2_3 = new Shape();
            Shape shape3_31 = new Shape();
            Shape shape3_32 = new Shape();
            shape1_3.join(1, shape2_3);
            shape2_3.join(1, shape3_31);
            shape2_3.join(2, shape3_32);
            user.addCard(shape1_3);
        } else {
            // The loader is created once and reused on every restart.
            if (shapeLoader == null) {
                shapeLoader = new ShapeLoader();
            }
            ArrayList<Shape> shapes = shapeLoader.Shapes(context, false);
            try {
                // Dealing removes cards, so it works on a shallow copy and leaves the list the
                // loader returned unchanged.
                cardsInPlay = (ArrayList<Shape>) shapes.clone();
            } catch (Exception e) {
                Log.e("userCards", "porblemo with cast", e);
            }
            // deal
            for (int hand = 0; hand < 2; hand++) {
                for (int cardIndex = 0; cardIndex < 3; cardIndex++) {
                    // The index is random in 0 to size-1. The loaded list needs at least six
                    // shapes, because get on an empty list throws.
                    int pos = (int) Math.floor(Math.random() * cardsInPlay.size());
                    Shape shape = cardsInPlay.get(pos);
                    cardsInPlay.remove(shape);
                    // The first hand of three goes to the AI and the second to the user.
                    if (hand == 0) ai.addCard(shape);
                    else user.addCard(shape);
                }
            }
        }
    }

    public int turn() {
        // 0 means the user is to move and 1 the AI.
        return playerToGo ? 0 : 1;
    }

    public void stop() {

    }

    public void Restart(MainBoardView mainBoardView, boolean inEditMode) {
        Start(mainBoardView, inEditMode);
    }

    public void playerTakeGo (int x, int y) {
        // Taps are ignored while the AI thread holds the turn.
        if (playerToGo) {
            board[x][y] = !board[x][y];
            playerToGo = false;
            lastX = x;
            lastY = y;
            mainBoardView.startMove(x, y);
            // The AI's reply runs on a new thread, so this method returns before the AI has moved.
            aiToGo();
        }
    }

    private void aiToGo(){
        try {
            Runnable r = new Runnable() {
                public void run() {
                    aiToGoWorker();
                }
            };
            new Thread(r).start();
        } catch (Exception err) {
            Log.e("MainBoardView aiToGo", "Aaarg failure in aiToGo runner: " + err.getMessage(), err);
        }
    }

    private void aiToGoWorker() {
        try {
            // Matches made by the user's move are settled and redrawn before the AI chooses, so
            // the AI rates squares against its refreshed hand.
            if (updateGame()) {
                mainBoardView.invalidateCards();
            }
            // aiTakeAGo flips the square and hands the turn back. startMove is then given the
            // chosen coordinates.
            Point dest = aiTakeAGo();
            mainBoardView.startMove(dest.x, dest.y);
            mainBoardView.invalidateCards();
        } catch (Exception err) {
            Log.e("MainBoardView aiToGoWorker", "Aaarg failure in aiToGoWorker runner: " + err.getMessage(), err);
            // The turn goes back to the player, so that the game goes on.
            playerToGo = true;
        }

    }

    public boolean getState(int x, int y) {
        return board[x][y];
    }

    public Point aiTakeAGo() {
        Log.i("aiTakeAGo", "aiTakeAGo starting");
        // rateSquares returns null when no square qualifies. The fallback below picks any square
        // from 0 to 6 on each axis, which can be the last one flipped.
        Point res = rateSquares(ai.getShapes(), lastX, lastY);
        if (res == null) {
            Log.i("auto go : ", "FAILED");
            res = new Point((int) Math.floor(Math.random() * 7), (int) Math.floor(Math.random() * 7));
        }
        else Log.i("auto go", "res: " + res.x + "," + res.y);
        // playerTakeGo set this to false, so toggling it hands the turn back to the user.
        playerToGo = !playerToGo;
        board[res.x][res.y] = !board[res.x][res.y];
        lastX = res.x;
        lastY = res.y;
        Log.i("aiTakeAGo", "aiTakeAGo complete");
        // The AI's own flip may complete shapes for either player. The result is not checked here,
        // because aiToGoWorker redraws the cards anyway.
        updateGame();
        return res;
    }

    public ArrayList<Shape> findPlayerShapes(Player player) {
        ArrayList<Shape> playerShapes = player.getShapes();
        return findShapes(playerShapes);
    }

    /**
     * Returns every shape in the hand that containsEqual judges equal to a shape found on the
     * board, so equal duplicates in the hand are all returned.
     */
    private ArrayList<Shape> findShapes(ArrayList<Shape> playerShapes) {
        ArrayList<Shape> shapesFound = findMatches (playerShapes);
        ArrayList<Shape> toRem = new ArrayList<>();
        for (Shape shape : playerShapes) {
            if (shape.containsEqual(shapesFound))
                toRem.add(shape);
        }
        return toRem;
    }

    /**
     * A shape matches when some end point, rotation and anchor place every one of its tiles with
     * nothing missing. Anchors start at -1 so a shape can hang off the top or left edge, where
     * off-board squares count as found.
     */
    ArrayList<Shape> findMatches (ArrayList<Shape> shapes) {
        Log.i("findMatches", "starting");
        ArrayList<Shape> foundMatches = new ArrayList<Shape>();
        ArrayList<Shape> seen = new ArrayList<>();
        ArrayList<Point> missing = new ArrayList<>();
        ArrayList<Point> found = new ArrayList<>();
        ArrayList<Shape> ends = new ArrayList<>();
        ArrayList<Shape> endsSeen = new ArrayList<>();
        for (Shape shape : shapes) {
            Log.i("findMatches", "shape start");
            ends.clear();
            endsSeen.clear();
            int length = shape.totalTiles();
            shape.findEndPoints(ends, endsSeen);
            for (Shape shapeEnd : ends) {
                Log.i("findMatches", "shape ends start");
                for (int a = 0; a < 4; ++a) {
                    for (int y = -1; y < 7; ++y) {
                        for (int x = -1; x < 7; ++x) {
                            // rateSquare adds to these lists rather than resetting them, so they
                            // are cleared before each placement.
                            seen.clear();
                            missing.clear();
                            found.clear();
                            rateSquare(shapeEnd, a, x, y, seen, missing, found);
                            if ((length == found.size()) && missing.size() == 0) {
                                // A shape is added once even when several placements match it.
                                if (!shape.containsEqual(foundMatches)) {
                                    foundMatches.add(shape);
                                }
                            }

                        }
                    }
                }
                Log.i("findMatches", "shape ends done");
            }
            Log.i("findMatches", "shape done");
        }
        Log.i("findMatches", "complete");
        return foundMatches;
    }

    // choose a square to flip for the given shapes
    private Point rateSquares(ArrayList<Shape> shapes, int lastX, int lastY) {
        // Every placement that is nearly complete becomes a candidate: one of its wrong squares
        // paired with a score. On hard, the highest-scoring candidate is returned.
        Log.i("rateSquares", "starting");
        int bestScore = -100;
        Point bestPoint = null;
        ArrayList<SpotAndScore> points = new ArrayList<>();
        ArrayList<Shape> seen = new ArrayList<>();
        ArrayList<Point> missing = new ArrayList<>();
        ArrayList<Point> found = new ArrayList<>();
        ArrayList<Shape> ends = new ArrayList<>();
        ArrayList<Shape> endsSeen = new ArrayList<>();
        for (Shape shape : shapes) {
            Log.i("rateSquares", "shape start");
            ends.clear();
            endsSeen.clear();
            int length = shape.totalTiles();
            shape.findEndPoints(ends, endsSeen);
            for (Shape shapeEnd : ends) {
                Log.i("rateSquares", "shape end start");
                for (int a = 0; a < 4; ++a) {
                    for (int y = -1; y < 7; ++y) {
                        for (int x = -1; x < 7; ++x) {
                            seen.clear();
                            missing.clear();
                            found.clear();
                            rateSquare(shapeEnd, a, x, y, seen, missing, found);
                            // A placement counts when each tile is accounted for and at least one
                            // square is wrong. Its score is the number of squares already right,
                            // so a 5-tile shape with 2 missing scores 3.
                            if (length == (found.size() + missing.size()) && missing.size() > 0) {
                                int rate = length - missing.size();
                                // One of the placement's wrong squares is picked at random as its
                                // candidate.
                                Point p = missing.get((int) Math.floor(Math.random() * missing.size()));
                                points.add (new SpotAndScore(p, rate));
                                // A later candidate replaces the best only with a strictly higher
                                // score, so ties keep the first one found; the last flipped square
                                // is never chosen here.
                                if ((rate > bestScore) && (missing.size() > 0) && (p.x > -1) && (p.y > -1)) {
                                    if ((p.x != lastX) || (p.y != lastY)) {
                                        bestScore = rate;
                                        bestPoint = p;
                                    }
                                }
                            }
                        }
                    }
                }
                Log.i("rateSquares", "shape ends done");
            }
            Log.i("rateSquares", "shape done");
        }
        Log.i("rateSquares", "done " + bestPoint);
        Log.i("rateSquares", "total=" + points.size());
        Collections.sort(points);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mainBoardView.getContext());
        // A missing setting means hard. Medium replaces the best square with a random candidate
        // 10% of the time and easy 50% of the time, and that candidate may repeat the last flipped
        // square.
        String aiLevel = preferences.getString("aiLevel", "hard");
        double roll = Math.random();
        if (points.isEmpty()) {
            // No shape to build on: bestPoint stays null and aiTakeAGo picks a square at random.
        } else if (aiLevel.equals("medium") && (roll > 0.9)) {
            SpotAndScore p = points.get((int) Math.floor(Math.random() * points.size()));
            bestPoint = p._p;
        } else if (aiLevel.equals("easy") && (roll > 0.5)) {
            SpotAndScore p = points.get((int) Math.floor(Math.random() * points.size()));
            bestPoint = p._p;
        }
        return bestPoint;
    }

    static boolean checkForThere(ArrayList<Point> array, Point pt) {
        // This relies on Point.equals comparing coordinates, so two separate Point objects with
        // the same x and y count as already present.
        return (array.indexOf(pt) != -1);
    }

    void addUnique(ArrayList<Point> array, Point pt) {
        if (!checkForThere(array, pt))  {
            array.add(pt);
        }
    }

    /**
     * Off-board positions always count as found. A square on the board is found when it equals
     * angleState on a side where the shape connects, or differs from it on a side where it does
     * not; otherwise it is missing.
     */
    void matchState(ArrayList<Point> found, ArrayList<Point> missing, int xc, int yc, boolean angleState, boolean conNull) {
        if ((xc < 0) || (yc < 0) || (xc > 6) || (yc > 6)) {
            addUnique(found, new Point(xc, yc));
        }
        else if ((conNull && (board[xc][yc] == angleState)) || (!conNull && (board[xc][yc] != angleState))) {
            addUnique(found, new Point(xc, yc));
        } else {
            addUnique(missing, new Point(xc, yc));
        }
    }

    void rateSquare(Shape shapeEnd, int dir, int x, int y, ArrayList<Shape> seen, ArrayList<Point> missing, ArrayList<Point> found) {
        // seen stops the walk from revisiting tiles when connections lead back, and the limits
        // allow anchors from -1 to 6.
        if ((seen.indexOf(shapeEnd) != -1) || (x < -1) || (y < -1) || (x > 6) || (y > 6)) {
            // already visited or off the board
        } else {
            seen.add(shapeEnd);
            int xc = 0, yc = 0, xn = 0, yn = 0;
            boolean angleState = true;
            // Side i of the tile at (x, y) checks one corner square (xc, yc) and, if the shape
            // continues that way, moves to the diagonal neighbour (xn, yn). For a tile at (0,0),
            // side 2 checks square (1,1) and continues at (1,1).
            for (int i = 0; i < 4; ++i) {
                switch (i) {
                    case 0:
                        xc = x;
                        yc = y;
                        xn = x - 1;
                        yn = y - 1;
                        angleState = diagonalDownRight;
                        break;
                    case 1:
                        xc = x + 1;
                        yc = y;
                        xn = x + 1;
                        yn = y - 1;
                        angleState = diagonalUpRight;
                        break;
                    case 2:
                        xc = x + 1;
                        yc = y + 1;
                        xn = x + 1;
                        yn = y + 1;
                        angleState = diagonalDownRight;
                        break;
                    case 3:
                        xc = x;
                        yc = y + 1;
                        xn = x - 1;
                        yn = y + 1;
                        angleState = diagonalUpRight;
                        break;
                }
                // (dir + i) % 4 rotates the shape: with dir 1, board side 0 uses connection 1 and
                // side 3 uses connection 0.
                matchState(found, missing, xc, yc, angleState, (shapeEnd.connections[(dir + i) % 4] != null));
                if (shapeEnd.connections[(dir + i) % 4] != null) {
                    // The recursion passes on the same dir, so the whole shape is tried in one
                    // rotation.
                    rateSquare(shapeEnd.connections[(dir + i) % 4], dir, xn, yn, seen, missing, found);
                }
            }
        }
    }

    public class SpotAndScore implements Comparable {
        Point _p;
        int _score;

        public SpotAndScore(Point p, int score) {
            _p = p;
            _score = score;
        }

        public int compareTo(Object o) {
            // Orders candidates by ascending score.
            return _score - ((SpotAndScore)o)._score;
        }
    }

    /**
     * Removes each hand card found on the board and draws one replacement per removed card while
     * the deck lasts, so a hand shrinks once the deck is empty. cardsInPlay must be non-null here,
     * which only Start in normal mode ensures.
     */
    private ArrayList<Shape> dealPlayer(Player player) {
        ArrayList<Shape> shapes = findPlayerShapes(player);
        if (shapes.size() > 0) {
            Log.i("dealPlayer", "matches found for " + player.name + " : " + shapes.size());
        }
        player.removeCards(shapes);
        if (cardsInPlay.size() > 0) {
            for (Shape shape : shapes) {
                if (cardsInPlay.isEmpty()) {
                    break;
                }
                // replace each matched card with one drawn from the deck while it lasts
                int pos = (int) Math.floor(Math.random() * cardsInPlay.size());
                Shape srep = cardsInPlay.get(pos);
                cardsInPlay.remove(srep);
                player.addCard(srep);
            }
        }
        return shapes;
    }

    public boolean updateGame() {
        boolean updated = false;
        Log.i("updateGame", "updateGame starting");
        // The AI's hand is checked first and reported to the view with false; the user's is
        // reported with true. The method returns true when either hand had a match.
        ArrayList<Shape> matchesAi = dealPlayer(ai);
        if (matchesAi.size() > 0) {
            mainBoardView.cardMatch(false, matchesAi);
        }
        Log.i("updateGame", "updateGame ai checked");
        ArrayList<Shape> matchesUser = dealPlayer(user);
        if (matchesUser.size() > 0) {
            mainBoardView.cardMatch(true, matchesUser);
        }
        Log.i("updateGame", "updateGame user checked");
        if (matchesAi.size() > 0 || matchesUser.size() > 0) {
            updated = true;
        }

        return updated;
    }

    /**
     * Returns three lines: the user's score, the AI's score and the deck count. Edit mode shows 52
     * for the count, because no deck is loaded there.
     */
    public ArrayList<String> getScores(boolean inEditMode) {
        ArrayList<String> scores = new ArrayList<>();
        if (inEditMode) {
            scores.add(user.name + ": " + user.score);
            scores.add(ai.name + ": " + ai.score);
            scores.add("[ " + 52 + " ]");
        } else {
            scores.add(user.name + ": " + user.score);
            scores.add(ai.name + ": " + ai.score);
            scores.add("[ " + cardsInPlay.size() + " ]");
        }
        return scores;
    }
}
