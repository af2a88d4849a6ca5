/*
 * Main menu that launches play against the device, the online lobby or settings. Before the
 * buttons are wired, it makes sure a "username" preference is stored, writing the default name the
 * first time.
 */
package uk.co.fentenex.pete.truchet;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.Button;

import uk.co.fentenex.pete.truchet.util.NetworkManager;

public class MainButtonScreen extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_button_screen);

        // Writing back the value just read keeps any existing name unchanged. A missing name
        // becomes NetworkManager's default, so later readers find one stored.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String val = prefs.getString("username", NetworkManager.getDefaultName(this));
        SharedPreferences.Editor prefsEdit = prefs.edit();
        prefsEdit.putString("username", val);
        // commit writes synchronously, so the name is saved before any button can launch another
        // screen.
        prefsEdit.commit();

        Button playDroidButton = (Button) findViewById(R.id.play_droid_button);
        playDroidButton.setOnClickListener(playDroidHandler);
        Button playOnlineButton = (Button) findViewById(R.id.play_online_button);
        playOnlineButton.setOnClickListener(playOnlineHandler);
        Button optionsButton = (Button) findViewById(R.id.options_button);
        optionsButton.setOnClickListener(optionsHandler);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_button_screen, menu);
        return true;
    }

    View.OnClickListener playDroidHandler = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(MainButtonScreen.this, MainBoardActivity.class);
            // false makes the board hide its chat slider.
            intent.putExtra("online", false);
            startActivity(intent);
        }
    };

    View.OnClickListener playOnlineHandler = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The online path goes through the lobby, which supplies the game id and the online
            // flag itself.
            Intent intent = new Intent(MainButtonScreen.this, GamesListActivity.class);
            startActivity(intent);
        }
    };

    View.OnClickListener optionsHandler = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(MainButtonScreen.this, SettingsActivity.class);
            startActivity(intent);
        }
    };
}
