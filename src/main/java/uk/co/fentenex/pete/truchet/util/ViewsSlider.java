package uk.co.fentenex.pete.truchet.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Scroller;
import android.widget.TextView;

import com.github.nkzawa.emitter.Emitter;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.fentenex.pete.truchet.GamesListActivity;
import uk.co.fentenex.pete.truchet.R;

/*
 * Custom view that allows for two views(Main content view and a hidden secondary layout)
 * that can be toggled between. Toggling with an animation is supported.
 * 
 */
public class ViewsSlider extends LinearLayout implements IChat {
    /*
     * Indicate the current state of the hidden view
     */
    private enum HiddenViewState {
        HIDING, HIDDEN, SHOWING, SHOWN
    };

    private static final int SLIDING_DURATION = 500;
    private static int hiddenViewRightMargin = 150;

    // time interval in ms, to query the new x position
    // of the HiddenViewState
    // Lower value makes the animation smoother at the cost of CPU cycles.
    private static final int QUERY_INTERVAL = 16;

    private View hiddenView;

    private View mainContentView;

    private Scroller hiddenViewScroller;

    private int contentXOffset;
    private HiddenViewState currentHiddenViewState;
    private Runnable hiddenViewRunnable;

    private Handler hiddenViewHandler;

    private Rect buttonBounds;

    private Rect txtBounds = new Rect();
    private boolean hidden = false;
    private boolean newMessages = false;
    private Paint paint = new Paint();
    private Bitmap chatBitmap = null;
    private Bitmap chatRightBitmap = null;
    private Bitmap chatRedBitmap = null;
    private Bitmap chatRightRedBitmap = null;

    boolean onLeft = true;
    boolean slideMainContent = true;
    int showingMarginPercentage = 10;
    int mainLayoutWidth;
    private int heightOfBubble = 0;

    private EditText messageView;

    private StringBuilder chatMessages = new StringBuilder();

    TextView messagesView;

    private Handler updateChatHandler = new Handler();

    Runnable updateChats = new Runnable() {
        @Override
        public synchronized void run() {
            try {
                messagesView.setText(chatMessages);
            } catch (Exception e) {
                Log.e("GamesListActivity", "Aaarg failure in update chats runner: " + e.getMessage(), e);
            }
        }
    };

    View.OnClickListener sendMessageHandler = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if (!isInEditMode()) {
                JSONObject data = new JSONObject();
                try {
                    data.put("msg", messageView.getText());
                    // The field is cleared after its text has been put into the message.
                    messageView.setText("");
                } catch (JSONException e) {
                    Log.e("json", "msg", e);
                }
                GamesListActivity.getNetworkManager().safeEmit("chat send", data);
                try {
                    InputMethodManager imm = (InputMethodManager) mainContentView.getContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(messageView.getWindowToken(), 0);
                } catch (Exception e) {
                    Log.e("Problem closing keyboard", "oops", e);
                }
            }
        }
    };

    protected class EaseOutInterpolator implements Interpolator {

        @Override
        public float getInterpolation(float input) {

            // Eases out: (t-1)^5+1 maps 0 to 0 and 1 to 1 and rises steeply at first, so at t=0.5
            // it is already 1-0.03125=0.96875 of the travel.
            return (float) Math.pow(input - 1, 5) + 1;
        }

    }

    /**
     * Initialize and set defaults for scroller and runnable
     * 
     * @param context
     */
    public ViewsSlider(Context context) {
        super(context);
        // The state, runnable and handler are set before init, and the scroller is created in
        // init.
        currentHiddenViewState = HiddenViewState.HIDDEN;
        hiddenViewRunnable = new HiddenViewRunnable();
        hiddenViewHandler = new Handler();
        init(context, null);
    }

    public ViewsSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        currentHiddenViewState = HiddenViewState.HIDDEN;
        hiddenViewRunnable = new HiddenViewRunnable();
        hiddenViewHandler = new Handler();
        init(context, attrs);
    }

    @Override
    public void hookContainer(Activity activity) {
        this.messageView = (EditText) activity.findViewById(R.id.chat_text);
        this.messagesView = (TextView) activity.findViewById(R.id.messages_text);
        Button sendButton = (Button) this.findViewById(R.id.send_msg);
        sendButton.setOnClickListener(sendMessageHandler);

        GamesListActivity.getNetworkManager().SocketIOOn(true, "chat msg", new Emitter.Listener() {

            @Override
            public void call(Object... args) {
                JSONObject jsonObject = ((JSONObject) args[0]);
                try {
                    // Inserting at 0 keeps the newest message at the top.
                    // updateChats reads the buffer on the UI thread while holding the same lock.
                    synchronized (updateChats) {
                        chatMessages.insert(0, jsonObject.get("who") + ": " + jsonObject.get("msg") + "\n");
                    }
                    // Removing before posting collapses a burst of messages into one pending
                    // update. The TextView is only touched through updateChatHandler.
                    updateChatHandler.removeCallbacks(updateChats);
                    updateChatHandler.post(updateChats);
                    // Uses postInvalidate, so the red bubble can be requested from a thread other
                    // than the UI thread.
                    onNewMessage();
                } catch (Exception e) {
                    Log.e("handle chat msg", "problem", e);
                }
            }
        });

    }

    @Override
    public void hide() {
        this.hidden = true;
    }

    public void onNewMessage() {
        this.newMessages = true;
        this.postInvalidate();
    }

    public void init(Context context, AttributeSet attrs) {
        this.hiddenViewScroller = new Scroller(getContext(), new EaseOutInterpolator());
        setupCustomAttributes(context, attrs);
        this.paint = new Paint();
        paint.setColor(Color.BLACK); // default color
        paint.setAlpha(255);
        paint.setStrokeWidth(7);
        paint.setTextSize(20);
        chatBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.blue_speech);
        chatRedBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.red_speech);
        Matrix matrix = new Matrix();
        matrix.postRotate(180);
        // A 180-degree copy is used when the chat sits on the right.
        chatRightBitmap = Bitmap.createBitmap(chatBitmap, 0, 0, chatBitmap.getWidth(), chatBitmap.getHeight(), matrix,
                true);
        chatRightRedBitmap = Bitmap.createBitmap(chatRedBitmap, 0, 0, chatRedBitmap.getWidth(),
                chatRedBitmap.getHeight(), matrix, true);
    }

    private void setupCustomAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ViewsSlider, 0, 0);
            try {
                // The indices follow the order of the ViewsSlider styleable. Defaults apply for
                // any attribute left unset.
                this.onLeft = a.getBoolean(0, true);
                this.slideMainContent = a.getBoolean(1, true);
                this.showingMarginPercentage = a.getInt(2, 10);
                this.heightOfBubble = a.getInt(3, 0);
            } finally {
                a.recycle();
            }
        }
    }

    // draw the button to toggle the hidden layout and rotate everything if
    // necessary
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (!this.hidden) {
            canvas.save();
            canvas.translate(this.getWidth(), 0);
            // After translating by the width and rotating 90 degrees, a canvas point (x, y) lands
            // on screen at (width - y, x). The dst x range therefore runs down the screen, and the
            // y range maps back onto a screen strip of width buttonBounds.width().
            canvas.rotate(90);
            Bitmap bm;
            if (onLeft) {
                bm = chatBitmap;
            } else {
                bm = chatRightBitmap;
            }
            if (newMessages) {
                if (onLeft) {
                    bm = chatRedBitmap;
                } else {
                    bm = chatRightRedBitmap;
                }
            }
            // buttonBounds is only assigned in onLayout, so drawing relies on a layout pass having
            // run.
            Rect src = new Rect(0, 0, bm.getWidth(), bm.getHeight());
            Rect dst;
            if (onLeft) {
                dst = new Rect(this.getHeight() - bm.getHeight() - heightOfBubble, this.getWidth()
                        - buttonBounds.width(), this.getHeight() - heightOfBubble, this.getWidth());

            } else {
                dst = new Rect(this.getHeight() - bm.getHeight() - heightOfBubble, 0, this.getHeight() - heightOfBubble,
                        buttonBounds.width());
            }
            canvas.drawBitmap(bm, src, dst, null);
            canvas.restore();
        }
    }

    /**
     * Measure the views and adjust the width of the child views
     * 
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        mainLayoutWidth = MeasureSpec.getSize(widthMeasureSpec);

        // The field is static, so every instance shares the value from the last measure. For
        // example, a width of 1080 at 10 percent gives 108.
        hiddenViewRightMargin = mainLayoutWidth * showingMarginPercentage / 100;

    }

    /**
     * Get the handles for the child views
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // This requires exactly this child order: index 0 is the main content and index 1 is the
        // hidden panel, which starts GONE.
        hiddenView = getChildAt(1);
        mainContentView = getChildAt(0);
        hiddenView.setVisibility(GONE);
    }

    /*
     * Watch any touch event on the its children, if click matches the toggle button bounds then don't send the
     * motion event to the children and return true. If button is not pressed, call the super method so touch event
     * can propagate to children
     * 
     * @see android.view.ViewGroup#onInterceptTouchEvent(android.view.MotionEvent)
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {

        // Any action type inside the bounds toggles. Returning true sends the rest of the gesture
        // to this view's onTouchEvent, so the same gesture is not checked here again.
        return checkForToggleButton(event) || super.onInterceptTouchEvent(event);
    }

    /**
     * Get the status bar height.
     * 
     * @return The status bar height, or 0 if there is none.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int insetTop = 0;
        // From API 14 on, this always returns 0. Only earlier versions read the system
        // status_bar_height dimension.
        if (Build.VERSION.SDK_INT >= 14) {
            insetTop = getPaddingTop();
        }

        if (insetTop == 0) {

            if (Build.VERSION.SDK_INT < 14) {
                int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
                if (resourceId > 0) {
                    result = getResources().getDimensionPixelSize(resourceId);
                }
            }
        }

        return result;
    }

    /*
     * initializes the positions on screen and adjust the visible and hidden views based on certain parameter
     * 
     * @see android.view.ViewGroup#onLayout(boolean, int, int, int, int)
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

        if (changed) {
            ViewGroup.LayoutParams contentLayoutParams = mainContentView.getLayoutParams();
            // Sizes are only reset when the bounds change, and the hidden panel leaves
            // hiddenViewRightMargin uncovered.
            contentLayoutParams.height = this.getHeight();
            contentLayoutParams.width = this.getWidth();

            ViewGroup.LayoutParams hiddenViewLayoutParams = hiddenView.getLayoutParams();
            hiddenViewLayoutParams.height = this.getHeight();
            hiddenViewLayoutParams.width = this.getWidth() - hiddenViewRightMargin;

        }

        // the main content is shifted up by the status bar height
        int statusBottom = getStatusBarHeight();

        if (onLeft) {
            hiddenView.layout(getPaddingLeft() + left, getPaddingTop() + top, right - hiddenViewRightMargin
                    - getPaddingRight(), bottom - getPaddingBottom());
            // The main content is shifted by contentXOffset toward the open side and raised by the
            // status bar height.
            mainContentView.layout(contentXOffset + left + getPaddingLeft(), getPaddingTop() + top - statusBottom,
                    contentXOffset + right - getPaddingRight(), bottom - getPaddingBottom() - statusBottom);
        } else {
            hiddenView.layout(getPaddingLeft() + left + hiddenViewRightMargin, getPaddingTop() + top, right
                    - getPaddingRight(), bottom - getPaddingBottom());
            mainContentView.layout(left - contentXOffset + getPaddingLeft(), getPaddingTop() + top - statusBottom,
                    right - contentXOffset - getPaddingRight(), bottom - getPaddingBottom() - statusBottom);
        }
        // also get bounds for button based on whether main layout is on left or right
        String buttonString = "Chat..";
        paint.getTextBounds(buttonString, 0, buttonString.length(), txtBounds);
        if (onLeft) {
            // The button is three text heights wide and as tall as the width of "Chat..". Its
            // bottom is raised by heightOfBubble so it matches the drawn bubble.
            buttonBounds = new Rect(0, this.getHeight() - txtBounds.width() - heightOfBubble, txtBounds.height() * 3,
                    this.getHeight() - heightOfBubble);
        } else {
            buttonBounds = new Rect(this.getWidth() - txtBounds.height() * 3, this.getHeight() - txtBounds.width()
                    - heightOfBubble, this.getWidth(), this.getHeight() - heightOfBubble);

        }
    }

    /**
     * Do the necessary tasks to start the scrolling of the views with or without animation depending on the settings
     * 
     */
    public void toggleHiddenView() {
        // Taps during a slide are ignored, so the scroller is never restarted partway through.
        if (!(currentHiddenViewState == HiddenViewState.HIDING)
                && !(currentHiddenViewState == HiddenViewState.SHOWING)) {
            // The bubble returns to the blue bitmap on the next draw.
            newMessages = false;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getContext());
            boolean animation = prefs.getBoolean("animation", true);
            if (!animation) {

                switch (currentHiddenViewState) {
                    case HIDDEN:
                        currentHiddenViewState = HiddenViewState.SHOWING;
                        hiddenView.setVisibility(VISIBLE);
                        // A 1 ms scroll ends by the first poll but still goes through the
                        // runnable, so the state moves to SHOWN the same way as the animated path.
                        hiddenViewScroller.startScroll(0, 0, hiddenView.getLayoutParams().width, 0, 1);
                        break;
                    case SHOWN:
                        currentHiddenViewState = HiddenViewState.HIDING;
                        // Scrolls from the current offset back to 0.
                        hiddenViewScroller.startScroll(contentXOffset, 0, -contentXOffset, 0, 1);
                        break;
                    default:
                        break;
                }
            } else {
                switch (currentHiddenViewState) {
                    case HIDDEN:
                        currentHiddenViewState = HiddenViewState.SHOWING;
                        hiddenView.setVisibility(VISIBLE);
                        // The slide distance equals the hidden view width, which is the view width
                        // minus hiddenViewRightMargin.
                        hiddenViewScroller.startScroll(0, 0, hiddenView.getLayoutParams().width, 0, SLIDING_DURATION);
                        break;
                    case SHOWN:
                        currentHiddenViewState = HiddenViewState.HIDING;
                        hiddenViewScroller.startScroll(contentXOffset, 0, -contentXOffset, 0, SLIDING_DURATION);
                        break;
                    default:
                        break;
                }
            }
            // Polls every 16 ms, roughly one frame at 60 fps, until computeScrollOffset reports
            // the scroll finished.
            hiddenViewHandler.postDelayed(hiddenViewRunnable, QUERY_INTERVAL);
            invalidate();
        }
    }

    /**
     * Adjust the offset of the main content view with respect to the state of the scroller
     * 
     * This method will start a timer if flag isScrolling is true otherwise set adjustment state
     * 
     * @param isScrolling flag indicating if the animation of the panels is currently running
     */
    private void adjustContentPosition(boolean isScrolling) {
        int scrollerXOffset = hiddenViewScroller.getCurrX();
        // Depending on whether the chat is on the left or the right
        // we offset the start of the slide..
        if (onLeft) {
            // offsetLeftAndRight takes a delta, so only the change since the last poll is applied:
            // a previous offset of 100 and a scroller x of 160 moves the content 60 pixels. On the
            // right-hand side the sign is flipped so the content slides left.
            mainContentView.offsetLeftAndRight(scrollerXOffset - contentXOffset);
        } else {
            mainContentView.offsetLeftAndRight(-scrollerXOffset + contentXOffset);
        }

        // Stored so the next poll computes its delta from here, and so onLayout places the main
        // content at the slid position on a re-layout.
        contentXOffset = scrollerXOffset;
        invalidate();

        if (isScrolling) {
            hiddenViewHandler.postDelayed(hiddenViewRunnable, QUERY_INTERVAL);
        } else {
            onHiddenViewSlidingComplete();
        }
    }

    /**
     * Set the state of the HiddenViewState view based on what the current view state is
     * 
     */
    private void onHiddenViewSlidingComplete() {
        switch (currentHiddenViewState) {
            case SHOWING:
                currentHiddenViewState = HiddenViewState.SHOWN;
                break;
            case HIDING:
                currentHiddenViewState = HiddenViewState.HIDDEN;
                // Hidden only once the slide back has finished, so the panel stays visible while
                // it slides.
                hiddenView.setVisibility(GONE);
                break;
            // Completion in any other state leaves the state unchanged.
            default:
                break;
        }
    }

    /* toggles the hidden view if the touch falls on the chat button */
    private boolean checkForToggleButton(MotionEvent event) {
        boolean toggled = false;
        if (this.hidden == false) {
            int curX = (int) event.getRawX();
            int curY = (int) event.getRawY();

            // Raw coordinates are screen-relative. Y is lifted by the status bar height to match
            // the view-relative buttonBounds built in onLayout.
            if (buttonBounds.contains(curX, curY - this.getStatusBarHeight())) {
                toggleHiddenView();
                toggled = true;
            }
        }
        return toggled;
    }

    protected class HiddenViewRunnable implements Runnable {

        @Override
        public void run() {
            boolean isScrolling = hiddenViewScroller.computeScrollOffset();
            adjustContentPosition(isScrolling);
        }
    }
}
