/*
 * Holds one named player's score and hand of cards; removeCards scores the given shapes and drops
 * matching cards, and resetGame clears both for a new round.
 */
package uk.co.fentenex.pete.truchet.util;

import java.util.ArrayList;

import uk.co.fentenex.pete.truchet.drawing.Card;

public class Player {

    String name = "Player";
    int score = 0;
    private ArrayList<Card> myCards = new ArrayList<Card>();


    public Player(String name) {
        this.name = name;
    }

    public void resetGame() {
        score = 0;
        myCards.clear();
    }

    public void removeCards(ArrayList<Shape> shapes) {
        ArrayList<Card> toRem = new ArrayList<Card>();
        for (Shape s : shapes) {
            // The score grows by each shape's node count even when no card in the hand matches it.
            score += s.totalSize();
            for (Card card : myCards) {
                if (card.isMyShape(s)) {
                    toRem.add(card);
                }
            }
        }
        for (Card card : toRem) {
            myCards.remove(card);
        }
    }

    public void addCard(Shape card) {
        myCards.add(new Card(card));
    }

    public ArrayList<Card> getCards() {
        return myCards;
    }

    public ArrayList<Shape> getShapes() {
        ArrayList<Shape> res = new ArrayList<>();
        for (Card card : myCards) {
            res.add(card.getShape());
        }
        return res;
    }
}
