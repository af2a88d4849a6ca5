/*
 * Connects the game to a server. doLogin first fetches a configuration reply and takes the server
 * address from it, then posts the user name to the login endpoint and pulls a token out of the
 * reply, then registers a listener that reports name changes. setupSocketIO must run after
 * doLogin, because it builds the socket from baseUrl and token; safeEmit, both SocketIOOn
 * overloads and SocketIOOff use that socket. The user name comes from the default shared
 * preferences and falls back to the part before "@" of the first device account of the queried
 * type.
 */
package uk.co.fentenex.pete.truchet.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class NetworkManager {
    /**
     * Used as is when the configuration fetch fails.
     */
    private String baseUrl = "http://game-server.example";
    private Socket socket;
    private final String userNameKey = "username";
    private SharedPreferences.OnSharedPreferenceChangeListener listener;
    /**
     * The name last sent to the server; the listener reports it as the old name before overwriting
     * it.
     */
    private String currentUsername = null;
    private String token;

    public String getMyUserName(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The fallback is computed on every call, because Java evaluates the argument before
        // getString runs, so the account lookup happens even when a name is saved.
        return preferences.getString(userNameKey, getDefaultName(context));
    }

    public static String getDefaultName(Context context) {
        String res;
        Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
        if (accounts.length > 0) {
            res = accounts[0].name;
            int atLoc = accounts[0].name.indexOf("@");
            if (atLoc != -1) {
                // Keeps only the text before the first "@", so an account name of the form
                // user@host gives user; a name without "@" is used whole.
                res = accounts[0].name.substring(0, atLoc);
            }
        } else {
            res = "Puny Human";
        }
        return res;
    }


    private void getServerUrl() {
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost("http://config-host.example/truchetserver.xml");
        try {
            HttpResponse response = httpclient.execute(httppost);
            // Read into its own string, so that a reply with no URL in it leaves baseUrl as it was.
            String reply = EntityUtils.toString(response.getEntity(), "UTF-8");
            reply = reply.trim();
            // Text before the first "http" is dropped and everything after it is kept, because
            // only the start is searched, so the trimmed reply has to end with the URL.
            int startLoc = reply.indexOf("http");
            baseUrl =  reply.substring(startLoc);
            Log.i("response", baseUrl);
        } catch(Exception eInner) {
            Log.e("problem on login", "outer", eInner);
        }
    }

    public void doLogin(Context context) {
        // Both requests block the calling thread until their replies arrive.
        getServerUrl();
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(baseUrl + "/login");
        String name = getMyUserName(context);
        // Recorded before the request, so the listener's old name is the name used at login even
        // if the request fails.
        currentUsername = name;
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
        nameValuePairs.add(new BasicNameValuePair("username", name));
        try {
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            HttpResponse response = httpclient.execute(httppost);
            String responseString = EntityUtils.toString(response.getEntity());
            // Parsing expects a one-pair object: for the reply {"key":"value"}, cutting the braces
            // leaves "key":"value", the text after the first colon is "value", and cutting its
            // quotes leaves value.
            responseString = responseString.substring(1, responseString.length() - 1);
            int tokenStart = responseString.indexOf(":");
            token = responseString.substring(tokenStart + 1);
            token = token.substring(1, token.length() - 1);
        } catch(Exception eInner) {
            Log.e("problem on login", "outer", eInner);
        }
        // The listener is registered even when the login request failed.
        registerNameChange(context);
    }

    private void registerNameChange(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The listener is kept in a field and reused, and that also keeps it alive, since
        // SharedPreferences holds only weak references to registered listeners.
        if (listener == null) {
            listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
                    try {
                        // Changes to any other preference are ignored.
                        if (userNameKey.equals(s)) {
                            JSONObject obj = new JSONObject();
                            obj.put("oldName", currentUsername);
                            currentUsername = sharedPreferences.getString(userNameKey, "<error>");
                            obj.put("newName", currentUsername);
                            // Before setupSocketIO has created a socket, the emit fails inside
                            // safeEmit and is only logged.
                            safeEmit("change name", obj);

                        }
                    } catch (Exception err) {
                        Log.e("problem changing user name", "oops", err);
                    }
                }
            };
        }
        preferences.registerOnSharedPreferenceChangeListener(listener);
    }

    public void safeEmit(String cmd, Object obj) {
        try {
            // A null payload sends the event with no arguments.
            if (obj != null) {
                socket.emit (cmd, obj);
            } else {
                socket.emit (cmd);
            }
        } catch (Exception err) {
            Log.e("problem with safe emit", "oops", err);
        }
    }


    /**
     * This overload throws if no socket has been created, while the overload below returns null
     * instead.
     */
    public Emitter SocketIOOn(String command, Emitter.Listener listener) {
        return socket.on(command, listener);
    }
    public Emitter SocketIOOn(boolean affectAllSockets, String command, Emitter.Listener listener) {
        // There is no socket when the login failed, and then nothing to listen to.
        return socket == null ? null : socket.on(command, listener);
    }

    public void setupSocketIO() {
        try {
            // The token is URL-encoded into the query string. If this or IO.socket throws, the
            // catch logs it and socket keeps its earlier value.
            socket = IO.socket(baseUrl + "?token=" + URLEncoder.encode(token));
            socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
                @Override
                public void call(Object... objects) {
                    Log.i("EVENT_CONNECT", "called");
                }
            }).on(Socket.EVENT_ERROR, new Emitter.Listener() {
                @Override
                public void call(Object... objects) {
                    // The error event must carry at least one argument, because objects[0] is read
                    // without a length check.
                    Object err = objects[0];
                    Log.i("EVENT_ERROR", "error: " + ((err != null) ? err.toString() : ""));
                }
            }).on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
                @Override
                public void call(Object... objects) {
                    Log.i("EVENT_DISCONNECT", "called");
                }
            });
            // connect returns at once; the outcome arrives later through the listeners above.
            socket.connect();
        } catch (Exception err) {
            Log.i("setup io exception", "what happened", err);
        }
    }

    public String getToken() {
        return token;
    }

    public void SocketIOOff(String message) {
        // Removes every listener registered for that event name.
        socket.off(message);
    }
}
