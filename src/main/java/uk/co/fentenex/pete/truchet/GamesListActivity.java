/*
 * Shows an online games lobby and sends the player's lobby actions to the server. onCreate wires
 * four buttons and the list, then starts a thread that logs in, opens the socket, registers a
 * "games list" listener and asks for the list. Each reply is handed to the UI thread, which
 * rebuilds fillMaps and refreshes the adapter. The create, join and leave buttons emit events, the
 * last two carrying the selected row's game id, and start opens the board online for that game.
 * The static networkManager is replaced on each creation and read elsewhere through
 * getNetworkManager.
 */
package uk.co.fentenex.pete.truchet;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.github.nkzawa.emitter.Emitter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.fentenex.pete.truchet.util.IChat;
import uk.co.fentenex.pete.truchet.util.NetworkManager;
import uk.co.fentenex.pete.truchet.util.SelectorSimpleAdapter;

public class GamesListActivity extends ListActivity {

    /**
     * Rows backing the adapter, each keyed "users", "state" and "id". The list is cleared and
     * refilled in place so the adapter keeps the same reference.
     */
    List<HashMap<String, String>> fillMaps = new ArrayList<HashMap<String, String>>();
    SimpleAdapter adapter;
    ListView lv;

    static NetworkManager networkManager;

    /**
     * Index into fillMaps of the chosen row, or -1 when no row is chosen. Every handler below does
     * nothing while it is -1.
     */
    int selectedId = -1;

    View.OnClickListener createGameHandler = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Create needs no payload because the server picks the new game.
            GamesListActivity.networkManager.safeEmit("create game", null);
        }
    };
    View.OnClickListener leaveGameHandler = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(selectedId >= 0) {
                // The id was stored as a string by handleGamesList, so it is parsed back to an int
                // here. A value that is not an integer throws NumberFormatException.
                int id = Integer.parseInt(fillMaps.get(selectedId).get("id"));

                JSONObject data = new JSONObject();
                try {
                    data.put("gameid", id);
                }
                catch (Exception e) {
                    Log.e("json", "gameid for leave", e);
                }
                // If put failed, data goes out without "gameid".
                GamesListActivity.networkManager.safeEmit("leave game", data);
            }
        }
    };
    View.OnClickListener joinGameHandler = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(selectedId >= 0) {
                int id = Integer.parseInt(fillMaps.get(selectedId).get("id"));
                JSONObject data = new JSONObject();
                try {
                    data.put("gameid", id);
                }
                catch (Exception e) {
                    Log.e("json", "gameid for join", e);
                }
                GamesListActivity.networkManager.safeEmit("join game", data);
            }
        }
    };
    View.OnClickListener startGameHandler = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(selectedId >= 0) {
                int id = Integer.parseInt(fillMaps.get(selectedId).get("id"));
                // Start does not contact the server here; the board receives the online flag and
                // game id as extras.
                Intent intent = new Intent(GamesListActivity.this, MainBoardActivity.class);
                intent.putExtra("online", true);
                intent.putExtra("gameid", id);
                startActivityForResult(intent, 0);
            }
        }
    };
    private IChat sliderView;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each creation swaps in a fresh manager, which getNetworkManager then returns to the rest
        // of the app.
        networkManager = new NetworkManager();

        setContentView(R.layout.activity_games_list);

        sliderView = (IChat) findViewById(R.id.slider_view);

        Button createButton = (Button) findViewById(R.id.create);
        createButton.setOnClickListener(createGameHandler);
        Button startButton = (Button) findViewById(R.id.start);
        startButton.setOnClickListener(startGameHandler);
        Button joinButton = (Button) findViewById(R.id.join);
        joinButton.setOnClickListener(joinGameHandler);
        Button leaveButton = (Button) findViewById(R.id.leave);
        leaveButton.setOnClickListener(leaveGameHandler);


        lv = (ListView) findViewById(android.R.id.list);

        // Each key is shown in the view at the same position in the id array, so "users" goes to
        // R.id.users and "state" to R.id.state. The "id" key is kept but not displayed.
        String[] from = {"users", "state"};   // Mapping column --> control
        fillMaps.clear();

        adapter =
                new SelectorSimpleAdapter(this, fillMaps, R.layout.games_list_row, from , new int[] { R.id.users, R.id.state });
        lv.setAdapter(adapter);

        lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // Started once the views are set up: the thread hooks the chat slider and fills the list.
        try {
            // Login and socket setup run off the UI thread. The slider hook is queued only after
            // networkSetup returns.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    GamesListActivity.this.networkSetup();
                    // The hook looks up and sets views, so it runs on the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            sliderView.hookContainer(GamesListActivity.this);
                        }
                    });
                }
            }).start();
        } catch (Exception e) {
            // This catch covers creating and starting the thread only, because exceptions thrown
            // inside run() never reach it.
            Log.e("GamesListActivity", "Aaarg failure in networksetup runner: " + e.getMessage(), e);
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    public static NetworkManager getNetworkManager() {
        return networkManager;
    }

    /**
     * The order matters: login, then the socket, then the listener, and only then the request.
     * That way the server's reply to "games list" has a handler when it arrives. Any failure stops
     * the remaining steps and is logged.
     */
    private void networkSetup() {
        try {
            // first do login
            networkManager.doLogin(this);
            // then try to set up the socketIO
            networkManager.setupSocketIO();
            // Now set up the games list events
            networkManager.SocketIOOn(true, "games list", new GamesListListener(this));

            networkManager.safeEmit("games list", null);
        } catch (Exception e) {
            Log.e("GamesListNetwork setup", "", e);
        }
    }

    /**
     * Runs on the UI thread. args[0] is an array of rows, each in the form [id, users, state].
     * For example, [[7,"ann,bob","open"]] gives one row with id "7".
     */
    private void handleGamesList(Object... args) {

        try {
            // A payload that is not a JSONArray throws here, and the exception is logged below
            // with the list left unchanged.
            JSONArray rows = (JSONArray) args[0];

            fillMaps.clear();

            for (int i=0; i < rows.length(); i++)
            {
                JSONArray line = (JSONArray)rows.get(i);
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("users", line.get(1).toString());
                map.put("state", line.get(2).toString());
                map.put("id", line.get(0).toString());
                fillMaps.add(map);
            }
            // The selection is kept in range after a refresh. For example, with none chosen and 2
            // rows it becomes 0, and with row 3 chosen and 2 rows it is cleared to -1. A row
            // inside the new range stays chosen even if a different game now sits there.
            if(selectedId == -1 && rows.length() > 0)
                selectedId = 0;
            else if(selectedId > rows.length()-1) {
                if(selectedId == -1 && rows.length() > 0)
                    selectedId = 0;
                else
                    selectedId = -1;
            }

            // The adapter notification is posted to the list view's thread.
            lv.post(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });

        } catch(Exception exc)
        {
            Log.i("setup io exception", "what happened", exc);
        }
    }

    public int getSelectedId() {
        return selectedId;
    }

    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The position is the index into fillMaps, which the button handlers rely on.
        selectedId = position;

        l.setSelection(position);
        v.setSelected(true);
        l.setItemChecked(position, true);
        setSelection(position);
        // Redraws the rows, so the adapter moves its mark to the chosen one.
        adapter.notifyDataSetChanged();
    }

    private class GamesListListener implements Emitter.Listener {
        /**
         * The activity whose list this listener updates, since socket callbacks arrive on another
         * thread.
         */
        GamesListActivity myOwner;
        public GamesListListener(GamesListActivity owner)
        {
            myOwner = owner;
        }
        @Override
        public void call(final Object... args) {
            // The rows back the list view, so they change on its thread only.
            myOwner.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    myOwner.handleGamesList(args);
                }
            });
        }
    }

}
