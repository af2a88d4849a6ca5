package uk.co.fentenex.pete.truchet;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import uk.co.fentenex.pete.truchet.drawing.MainBoardView;
import uk.co.fentenex.pete.truchet.util.IGame;

/** Helpers for the tests: reaching private state, waiting on other threads, tapping. */
public final class Support {

    private Support() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T field(Object owner, String name) {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return (T) f.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name);
    }

    /**
     * Ends the online session as the end of the app's process would: socket.io keeps its managers,
     * with the first login's token, for the life of the process.
     */
    public static void disconnect() throws Exception {
        ((Socket) field(GamesListActivity.getNetworkManager(), "socket")).close();
        Field managers = IO.class.getDeclaredField("managers");
        managers.setAccessible(true);
        ((Map<?, ?>) managers.get(null)).clear();
    }

    /** Runs the main looper until the condition holds, for work done on other threads. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    /** Taps point (x, y) of the view as a finger does: through its activity's window. */
    public static void tap(View view, float x, float y) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        Activity activity = (Activity) view.getContext();
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            activity.dispatchTouchEvent(MotionEvent.obtain(now, now, action, at[0] + x, at[1] + y, 0));
        }
    }

    /** Starts the activity that the given activity asked for last. */
    public static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !expected.getName().equals(intent.getComponent().getClassName())) {
            fail("expected " + expected.getSimpleName() + " to start, got " + intent);
        }
        T activity = Robolectric.buildActivity(expected, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    public static MainBoardView boardView(Activity board) {
        return (MainBoardView) ((ViewGroup) board.findViewById(R.id.slider_view)).getChildAt(0);
    }

    public static IGame game(Activity board) {
        return field(boardView(board), "game");
    }

    /** Taps the middle of tile (x, y) as MainBoardView places the board: 64 units a tile. */
    public static void tapTile(MainBoardView view, int x, int y) {
        float scale = view.getWidth() / 448f;
        tap(view, (x + 0.5f) * 64 * scale, view.getStatusBarHeight() + 64 + (y + 0.5f) * 64 * scale);
    }

    /** Opens the games list as the given player, from the start screen, with one game of theirs. */
    public static GamesListActivity openList(String name) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("username", name).commit();
        MainButtonScreen start = Robolectric.buildActivity(MainButtonScreen.class).setup().get();
        start.findViewById(R.id.play_online_button).performClick();
        GamesListActivity list = next(start, GamesListActivity.class);
        waitFor("login and the chat hook", () -> list.findViewById(R.id.send_msg).hasOnClickListeners());
        list.findViewById(R.id.create).performClick();
        waitFor("the new game", () -> row(list, name) >= 0);
        return list;
    }

    public static int row(GamesListActivity list, String users) {
        for (int i = 0; i < list.adapter.getCount(); i++) {
            if (users.equals(((HashMap<?, ?>) list.adapter.getItem(i)).get("users"))) {
                return i;
            }
        }
        return -1;
    }
}
