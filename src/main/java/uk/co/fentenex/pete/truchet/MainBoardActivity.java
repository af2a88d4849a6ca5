/*
 * Shows the game board and, for online play, hooks the chat slider to the board. The "online"
 * intent extra decides whether the slider is hooked or hidden. The menu offers one item, which
 * opens settings.
 */
package uk.co.fentenex.pete.truchet;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import uk.co.fentenex.pete.truchet.util.IChat;

public class MainBoardActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_board);

        IChat sliderView = (IChat)findViewById(R.id.slider_view);
        // An offline game hides the chat slider instead of hooking it.
        if(isOnline() && sliderView != null) {
           sliderView.hookContainer(this);
        }
        else
            sliderView.hide();

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)   {
        // Inflate the settings menu.
        getMenuInflater().inflate(R.menu.settings_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)   {
        // Handle menu item selection
        boolean retVal = true;
        // Only the settings item is handled here; any other item goes to the base class and its
        // result is returned.
        switch (item.getItemId())    {
            case R.id.settingsMenuItem:    {
                showOptions();
                break;
            }
            default:    {
                retVal = super.onOptionsItemSelected(item);
                break;
            }
        }    // switch
        return retVal;
    }

    public void showOptions() {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
    }

    public boolean isOnline() {
        // Reads the "online" extra, which MainButtonScreen and GamesListActivity both set when
        // they launch this screen.
        return getIntent().getExtras().getBoolean("online");
    }
}
