/*
 * Keeps a client-side copy of a networked game: a 7x7 grid of boolean cells, the user's hand of
 * cards, per-player score strings, the current turn and the count of cards left. Start stores the
 * board view and calls startGame, which registers socket listeners and then asks the server to
 * start. From then on, server events reach private handlers that update this shared state and, in
 * most cases, prompt the view to redraw. The user's moves go out as emits and change nothing
 * locally, and stop unregisters the same six events that startGame registers.
 */
package uk.co.fentenex.pete.truchet.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.github.nkzawa.emitter.Emitter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.fentenex.pete.truchet.GamesListActivity;
import uk.co.fentenex.pete.truchet.drawing.Card;
import uk.co.fentenex.pete.truchet.drawing.MainBoardView;

public class OnlineGame implements IGame {

	private boolean[][] board = new boolean[7][7];
	MainBoardView mainBoardView;
	ArrayList<Card> userCards = new ArrayList<Card>();
	int turn;
	int cardsLeft = 52;
	/**
	 * One entry per player; gameStartHandler appends blanks and gameStateHandler overwrites or
	 * extends by position, so the list never shrinks.
	 */
	ArrayList<String> playerScores = new ArrayList<String>();
	String gameState;


	public OnlineGame() {
		super();
		initBoard();
	}

	private void initBoard() {
		// Each row has odd length 7, so carrying alt across rows gives a checkerboard where
		// board[i][j] is true exactly when i + j is even, e.g. [0][6] true and [1][0] false.
		boolean alt = true;
		for (int i = 0; i < 7; i++) {
			for (int j = 0; j < 7; j++) {
				board[i][j] = alt;
				alt = !alt;
			}
		}
	}

	@Override
	public void Start(MainBoardView mainBoardView, boolean inEditMode) {
		this.mainBoardView = mainBoardView;
		startGame();
	}

	@Override
	public int turn() {
		return turn;
	}

	@Override
	public void stop() {
		try {
			getNetworkManager().SocketIOOff("game starting");
			getNetworkManager().SocketIOOff("twist piece");
			getNetworkManager().SocketIOOff("game state");
			getNetworkManager().SocketIOOff("remove player");
			getNetworkManager().SocketIOOff("matched card");
			getNetworkManager().SocketIOOff("deal cards");
		} catch (Exception ex) {
			Log.e("problem shutting down game lsiteners", "oops", ex);
		}
	}

	@Override
	public void Restart(MainBoardView mainBoardView, boolean inEditMode) {
		mainBoardView.postInvalidate();
	}

	public NetworkManager getNetworkManager() {
		return GamesListActivity.getNetworkManager();
	}

	int gameid;

	public void startGame() {
		try {
			// A missing "gameid" extra yields 0, while a null bundle or non-Activity context
			// throws into the catch below before any listener is registered.
			Activity activity = (Activity) mainBoardView.getContext();
			Intent intent = activity.getIntent();
			Bundle extras = intent.getExtras();
			gameid = extras.getInt("gameid");
			JSONObject data = new JSONObject();
			data.put("gameid", gameid);
			// Listeners go in before the "start game" emit at the end, so an early reply finds its
			// handler; "state" and "cards" are optional and become null when absent.
			getNetworkManager().SocketIOOn(true, "game starting", new Emitter.Listener() {
				@Override
				public void call(Object... args) {
					JSONObject data = (JSONObject) args[0];
					try {
						JSONArray arr = data.getJSONArray("board");
						JSONArray players = data.getJSONArray("players");
						String gameState = null;
						if (data.has("state")) {
							gameState = data.getString("state");
						}
						JSONArray cards = null;
						if (data.has("cards")) {
							cards = data.getJSONArray("cards");
						}
						gameStartHandler(arr, players, gameState, cards);
					} catch (JSONException ee) {
						Log.e("problem parsing json", "game start", ee);
					}
				}
			});
			getNetworkManager().SocketIOOn(true, "twist piece", new Emitter.Listener() {
				@Override
				public void call(Object... args) {
					JSONObject data = (JSONObject) args[0];
					try {
						twistPieceHandler(data.getInt("x"), data.getInt("y"));
					} catch (JSONException ee) {
						Log.e("problem parsing json", "game start", ee);
					}
				}
			});
			getNetworkManager().SocketIOOn(true, "game state", new Emitter.Listener() {
				@Override
				public void call(Object... args) {
					JSONObject data = (JSONObject) args[0];
					try {
						// All four fields are required; if one is missing the JSONException is
						// logged and no state changes.
						gameStateHandler(data.getInt("turn"), data.getInt("cardsleft"), data.getJSONArray("scores"), data.getJSONArray("board"));
					} catch (JSONException ee) {
						Log.e("problem parsing json", "game start", ee);
					}
				}
			});
			getNetworkManager().SocketIOOn(true, "remove player", new Emitter.Listener() {
				@Override
				public void call(Object... args) {

				}
			});
			getNetworkManager().SocketIOOn(true, "matched card", new Emitter.Listener() {
				@Override
				public void call(Object... args) {
					JSONObject data = (JSONObject) args[0];
					try {
						matchedCardHandler(data.getJSONArray("cards"));
						mainBoardView.invalidateCards();
					} catch (JSONException ee) {
						Log.e("problem parsing json", "game start", ee);
					}
				}
			});
			getNetworkManager().SocketIOOn(true, "deal cards", new Emitter.Listener() {
				@Override
				public void call(Object... args) {
					JSONObject data = (JSONObject) args[0];
					try {
						dealCardsHandler(data.getJSONArray("cards"), data.getInt("gameid"));
					} catch (JSONException ee) {
						Log.e("problem parsing json", "game start", ee);
					}
				}
			});
			getNetworkManager().safeEmit("start game", data);
		} catch (

				Exception ee

				)

		{
			Log.e("json", "gameid for start", ee);
		}
	}

	/**
	 * Each card is decoded with Shape.createFromArrays and re-rooted by getSmallestEnd, as matched
	 * cards are, so both compare from end nodes; a bad card stops the loop but keeps earlier ones.
	 */
	private void dealCardsHandler(JSONArray cards, int gameid) {
		if (this.gameid == gameid) {
			try {
				for (int i = 0; i < cards.length(); i++) {
					JSONArray card = cards.getJSONArray(i);
					Shape rootShape = Shape.createFromArrays(card);
					rootShape = rootShape.getSmallestEnd();
					userCards.add(new Card(rootShape));
				}
			} catch (Exception ex) {
				Log.e("json", "deal cards handler", ex);
			}
		}
		mainBoardView.invalidateCards();
	}

	private void gameStateHandler(int turn, int cardsLeft, JSONArray scores, JSONArray boardarr) {
		try {
			// turn and cardsLeft are set before any parsing, so a bad scores or board array still
			// leaves them updated.
			this.turn = turn;
			this.cardsLeft = cardsLeft;
			// Scores are copied by position: two stored and three received replace entries 0 and 1
			// and append entry 2; with fewer received, trailing old entries stay.
			for (int i = 0; i < scores.length(); i++) {
				if (i >= playerScores.size()) {
					playerScores.add(scores.getString(i));
				} else {
					playerScores.set(i, scores.getString(i));
				}
			}
			setupBoard(boardarr);
			mainBoardView.invalidateTitles();
		} catch (JSONException ee) {
			Log.e("problem in game state handler", "", ee);
		}
	}

	private void matchedCardHandler(JSONArray cards) {
		try {
			ArrayList<Shape> lostCards = new ArrayList<Shape>();
			for (int i = 0; i < cards.length(); i++) {
				JSONArray card = cards.getJSONArray(i);
				Shape shape = Shape.createFromArrays(card);
				lostCards.add(shape.getSmallestEnd());
			}

			// Removals are collected and applied after the loop because removing from userCards
			// while iterating it would throw ConcurrentModificationException.
			ArrayList<Card> toRem = new ArrayList<Card>();
			ArrayList<Shape> matchCards = new ArrayList<Shape>();
			ArrayList<Shape> nonMatchedCards = new ArrayList<Shape>();
			for (Card userCard : userCards) {
				Shape s = userCard.getShape();
				if (s.containsEqual(lostCards)) {
					toRem.add(userCard);
					matchCards.add(userCard.getShape());
				} else {
					nonMatchedCards.add(userCard.getShape());
				}
			}

			// Only a removal triggers the match animation and a refill request carrying this
			// client's token and the gameid; unmatched cards are reported separately, so one event
			// can cause both cardMatch calls.
			if (toRem.size() != 0) {
				for (Card aToRem : toRem) {
					userCards.remove(aToRem);
				}
				mainBoardView.invalidateCards();
				mainBoardView.cardMatch(true, matchCards);
				JSONObject data = new JSONObject();
				data.put("id", getNetworkManager().getToken());
				data.put("gameid", gameid);
				getNetworkManager().safeEmit("request cards", data);
			}
			if (nonMatchedCards.size() > 0) {
				mainBoardView.cardMatch(false, nonMatchedCards);
			}
		} catch (Exception ex) {
			Log.e("json", "matched cards handler", ex);
		}
	}

	private void twistPieceHandler(int x, int y) {
		if (x < 0 || x >= board.length || y < 0 || y >= board[x].length) {
			Log.e("twist piece", "position out of range: " + x + "," + y);
			return;
		}
		mainBoardView.startMove(x, y);
		board[x][y] = !board[x][y];
	}

	private void gameStartHandler(JSONArray arr, JSONArray players, String state, JSONArray cards) {
		try {
			gameState = state;
			setupBoard(arr);
			for (int i = 0; i < players.length(); i++) {
				playerScores.add("");
			}
			// Bundled cards are dealt with our own gameid, so the check in dealCardsHandler always
			// passes.
			if (cards != null) {
				dealCardsHandler(cards, gameid);
			}
		} catch (JSONException ee) {
			Log.e("problem parsing json", "game start handler", ee);
		}
	}

	private void setupBoard(JSONArray boardarr) throws JSONException {
		for (int i = 0; i < boardarr.length() && i < board.length; i++) {
			JSONArray inArr = boardarr.getJSONArray(i);
			for (int j = 0; j < inArr.length() && j < board[i].length; j++) {
				// Server values are stored negated; only the overlap with 7x7 is copied, so extra
				// rows or columns are ignored and cells a short array leaves out keep their value.
				board[i][j] = !inArr.getBoolean(j);
			}
		}
	}

	@Override
	public void playerTakeGo(int x, int y) {
		JSONObject data = new JSONObject();
		try {
			data.put("x", x);
			data.put("y", y);
			data.put("id", getNetworkManager().getToken());
			data.put("gameid", gameid);
			getNetworkManager().safeEmit("move request", data);
		} catch (Exception ex) {
			Log.e("json", "player go", ex);
		}
	}

	@Override
	public ArrayList<Card> userCards() {
		return userCards;
	}

	@Override
	public boolean getState(int x, int y) {
		return board[x][y];
	}

	@Override
	public ArrayList<String> getScores(boolean inEditMode) {
		// Returns a fresh list with the card count appended, e.g. scores "3","5" and 40 cards left
		// give "3","5","[ 40 ]"; inEditMode is ignored.
		ArrayList<String> res = new ArrayList<String>();
		for (String s : playerScores) {
			res.add(s);
		}
		res.add("[ " + cardsLeft + " ]");
		return res;
	}
}
