/*
 * Declares hooking a chat component into an activity and hiding it.
 */
package uk.co.fentenex.pete.truchet.util;

import android.app.Activity;

public interface IChat {
    public abstract void hookContainer(Activity container);
    public abstract void hide();
}
