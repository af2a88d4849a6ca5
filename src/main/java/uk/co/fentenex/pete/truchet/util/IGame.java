/*
 * The contract the board view drives: start or restart a game on a MainBoardView, read the turn
 * and square states, submit the user's square, and fetch the user's cards and score lines.
 */
package uk.co.fentenex.pete.truchet.util;

import java.util.ArrayList;

import uk.co.fentenex.pete.truchet.drawing.Card;
import uk.co.fentenex.pete.truchet.drawing.MainBoardView;

public interface IGame {
    public abstract ArrayList<Card> userCards();
    public abstract void Start(MainBoardView mainBoardView, boolean inEditMode);
    public abstract void Restart(MainBoardView mainBoardView, boolean inEditMode);
    public abstract void stop();
    public abstract int turn();
    public abstract void playerTakeGo(int x, int y);
    public abstract boolean getState(int x, int y);
    public ArrayList<String> getScores(boolean inEditMode);
}
