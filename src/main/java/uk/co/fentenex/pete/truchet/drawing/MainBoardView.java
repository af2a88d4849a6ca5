/*
 * Draws a 7 by 7 board of square tiles, each shown in one of two orientations, with player scores,
 * an options icon and animated cards above it, and turns touches into moves or menu actions. init
 * creates either an OnlineGame or a local Game and starts it. It then builds the tile bitmap from
 * the table colour setting, plus a copy turned 90 degrees. onDraw draws the scores and options
 * icon in pixels, then sets a scale matrix and draws the board, cards and spinners in 64-unit tile
 * space. startMove and cardMatch start animations that Handler runnables keep redrawing every 50
 * ms. The rotX, rotY and rotate fields are shared by frameUpdate and drawBoard.
 */
package uk.co.fentenex.pete.truchet.drawing;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

import uk.co.fentenex.pete.truchet.MainBoardActivity;
import uk.co.fentenex.pete.truchet.R;
import uk.co.fentenex.pete.truchet.util.Game;
import uk.co.fentenex.pete.truchet.util.IGame;
import uk.co.fentenex.pete.truchet.util.OnlineGame;
import uk.co.fentenex.pete.truchet.util.Shape;

public class MainBoardView extends View {
    /**
     * Board top offset in tile space. setupScale sets it to the status bar height plus 64 pixels
     * and then divides by scale. For example, a 24 px status bar and scale 2 give (24 + 64) / 2 =
     * 44, so the board starts 88 px down once the scale matrix is applied.
     */
    private int top;
    private IGame game;
    private Handler frame = new Handler();
    private Handler spinFrame = new Handler();
    Paint paint = new Paint();
    Paint playersPaint = new Paint();
    Paint livePlayersPaint = new Paint();
    private Bitmap optionsBitmap = null;
    private ArrayList<Bitmap> playerBitmaps = new ArrayList<Bitmap>();
    private Bitmap tileBitmap = null;
    /**
     * Angle in degrees of the tile being turned, raised by 10 on each animation frame.
     */
    private int rotate = 0;
    private static final int FRAME_RATE = 50;
    private int rotX = -1;      //No rotate taking place
    private int rotY = -1;
    /**
     * A value of -1 means the scale has not been worked out yet, and onDraw calls setupScale again
     * in that case.
     */
    float scale = -1;
    Matrix cm = new Matrix();
    private Bitmap tileRotatedBitmap;
    private int statusBottom;
    private Rect txtBounds = new Rect();

    /**
     * Each run first removes any queued copy of itself, so only one chain of frames runs at a
     * time. It then adds 10 degrees, redraws the area around the turning tile and posts itself
     * again. Once rotate passes 90 it clears rotX, so the next run finds rotX at -1 and stops
     * posting.
     */
    private Runnable frameUpdate = new Runnable() {
        public synchronized void run() {
            try {
                frame.removeCallbacks(frameUpdate);
                if(rotX != -1) {
                    rotate += 10;
                    invalidateATile(rotX, rotY);
                    frame.postDelayed(frameUpdate, FRAME_RATE);
                    if(rotate > 90)
                        rotX = -1;
                }
            }
            catch (Exception e){
                Log.e("MainBoardView frameupdate", "Aaarg failure in frameupdate runner: "+e.getMessage(), e);
            }
        }
    };
    MediaPlayer twistPlayer;
    MediaPlayer ohPlayer;
    MediaPlayer yayPlayer;
    boolean bLandscape = false;
    /**
     * Cards queued by cardMatch, each linked to the card queued before it. drawSpinners drops the
     * first one once it has finished spinning.
     */
    ArrayList<Card> _spinners = new ArrayList<Card>();
    /**
     * Redraws the whole view every FRAME_RATE ms for as long as any spinner is left, and posts
     * itself again on the frame handler.
     */
    private Runnable spinFrameUpdate = new Runnable() {
        public synchronized void run() {
            try {
                frame.removeCallbacks(spinFrameUpdate);
                if(_spinners.size()>0) {
                    postInvalidate();
                    frame.postDelayed(spinFrameUpdate, FRAME_RATE);
                }
            }
            catch (Exception e){
                Log.e("MainBoardView spinframeupdate", "Aaarg failure in spinframeupdate runner: "+e.getMessage(), e);
            }
        }
    };

    public MainBoardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    /**
     * Stops the game when the view leaves its window.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        game.stop();
    }

    @Override
    protected void onAttachedToWindow(){
        super.onAttachedToWindow();
    }

    public MainBoardView(Context context) {
        this(context, null);
    }

    public MainBoardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Looks up the platform's status bar height dimension and returns 0 when the resource is not
     * found.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if(resourceId > 0){
            result = getResources().getDimensionPixelSize(resourceId);
        } return result;
    }

    /**
     * The order of steps matters here: tileBitmap has to exist before its rotated copy is made,
     * and the touch listener divides by the tile size times scale.
     */
    private void init(AttributeSet attrs, int defStyle) {
        Log.i("MainBoardView", "init of mainboardview");
        try {
            paint.setColor(Color.BLACK);
            paint.setAlpha(255);
            paint.setStrokeWidth(7);
            paint.setTextSize(20);

            playersPaint.setAlpha(100);
            livePlayersPaint.setAlpha(255);

            setupScale();

            // isInEditMode is checked first so that the context is only cast to MainBoardActivity
            // outside the layout editor.
            if(!isInEditMode() && ((MainBoardActivity)getContext()).isOnline())
                game = new OnlineGame();
            else
                game = new Game();
            game.Start(this, isInEditMode());
            if(isInEditMode())
                top = 70;
            tileBitmap = getTileBitmap();
            optionsBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.settings);
            playerBitmaps.add(BitmapFactory.decodeResource(getResources(), R.drawable.einstein_red));
            playerBitmaps.add(BitmapFactory.decodeResource(getResources(), R.drawable.einstein_green));
            playerBitmaps.add(BitmapFactory.decodeResource(getResources(), R.drawable.einstein_blue));
            playerBitmaps.add(BitmapFactory.decodeResource(getResources(), R.drawable.einstein_yellow));

            // The copy turned 90 degrees is the tile's other orientation, and game.getState picks
            // which of the two bitmaps each cell uses.
            Matrix matrix = new Matrix();
            matrix.postRotate(90);

            tileRotatedBitmap = Bitmap.createBitmap(tileBitmap, 0, 0, tileBitmap.getWidth(),tileBitmap.getHeight(), matrix, true);

            setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return false;
                }
            });

            setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    try {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            // Converts the raw screen position into a tile column and row. For
                            // example, with scale 2 and top 44, rawX 300 gives 300 / 128 = 2, and
                            // rawY 400 gives (400 - 88) / 128 = 2.
                            int x = (int) (Math.floor(event.getRawX()) / (tileBitmap.getWidth() * scale));
                            int y = (int) (Math.floor(event.getRawY() - top * scale) / (tileBitmap.getHeight() * scale));
                            // Touches outside columns and rows 0 to 6 do not make a move. Above
                            // the board the game restarts. Below or beside it, the area left of
                            // six tile widths only redraws, and otherwise the options rectangle is
                            // hit tested.
                            if (event.getRawY() - top * scale < 0 || x > 6 || y > 6) {
                                if(event.getRawY() < top * scale) {
                                    game.Restart(MainBoardView.this, isInEditMode());
                                    invalidate();
                                }
                                else {
                                    if (event.getRawX() < 64 * 6 * scale) {
                                        invalidate();
                                    } else {
                                        Rect dst = getOptionsRect();
                                        // The options rectangle is measured from the view, as
                                        // the event's own x and y are.
                                        if (dst.contains((int) event.getX(), (int) event.getY())) {
                                            ((MainBoardActivity)getContext()).showOptions();
                                            return true;
                                        }
                                    }
                                }
                                // Returning false leaves the unhandled touch outside the board
                                // unconsumed.
                                return false;
                            }
                            // A touch on the board passes the tile column and row to the game as
                            // the player's move.
                            game.playerTakeGo(x, y);
                        }
                    } catch (Exception e) {
                        Log.e("MainBoardView touch listener", "Aaarg failure in touchlistener runner: " + e.getMessage(), e);
                    }
                    return true;
                }
            });
        }
        catch(Exception e){
            Log.e("MainBoardView Init", "Aaarg failure on init: "+e.getMessage());
        }
    }

    /** Returns colour from settings for table colour */
    int getBoardColour() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
        String colKey = "tableColour";

        String def = "111,111,111";
        String col = sharedPref.getString(colKey, def);

        String[] s = col.split(",");
        return Color.rgb(Integer.parseInt(s[0]), Integer.parseInt(s[1]), Integer.parseInt(s[2]));
    }

    /** Gets an instance of a bitmap */
    private Bitmap getTileBitmap() {
        Paint tilePaint = new Paint();
        tilePaint.setColor(Color.BLACK);
        tilePaint.setStyle(Paint.Style.STROKE);
        tilePaint.setAlpha(255);
        int w = 64;
        int h = 64;
        tilePaint.setStrokeWidth(4);

        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(getBoardColour());

        //left and right circles to draw
        RectF rectLeft = new RectF(-w/2, -h/2, w/2, h/2);
        RectF rectRight = new RectF(w/2, h/2, w * 1.5f, h * 1.5f);

        drawArcs(canvas, tilePaint, rectLeft, rectRight);

        return bmp;
    }

    /**
     * A sweep of 0 to 360 degrees strokes each oval all the way round.
     */
    public void drawArcs(Canvas canvas, Paint tilePaint, RectF rectLeft, RectF rectRight) {
        canvas.drawArc(rectLeft, 0, 360, true, tilePaint);

        canvas.drawArc(rectRight, 0, 360, true, tilePaint);
    }

    private void deflate(RectF rectLeft, int amount) {
        rectLeft.left += amount;
        rectLeft.top += amount;
        rectLeft.right -= amount;
        rectLeft.bottom -= amount;
    }

    /**
     * The scores and options icon are drawn before applyScale, so they use pixel coordinates.
     * applyScale then replaces the canvas matrix, so the board, cards and spinners use tile units.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        try {
            if(scale == -1)
                setupScale();
            drawScores(canvas);
            drawOptions(canvas);

            applyScale(canvas, scale);
            drawBoard(canvas, cm);
            drawCards(canvas);
            drawSpinners(canvas);
        }
        catch(Exception e){
            Log.e("MainBoardView OnDraw", "Aaarg failure in ondraw: "+e.getMessage(), e);
        }
    }

    /**
     * Redraws the strip above the board and the card area. That area is to the right of the board
     * in landscape and below it in portrait.
     */
    public void invalidateCards()
    {
        postInvalidate(0, 0, getRight(), top);

        if(bLandscape)
            postInvalidate(64*7, top, getRight(), getBottom());
        else
            postInvalidate(0, top+64*7, getRight(), getBottom());
    }

    /**
     * Invalidates a pixel region running from one tile before to one tile after the given column
     * and row, so the corners of a turning tile are covered. For example, x = 2, y = 3, top 44 and
     * scale 2 give left 128, top 344, right 384 and bottom 600.
     */
    private void invalidateATile(int x, int y)
    {
        postInvalidate((int)((x - 1) * 64 * scale), (int)((top + (y - 1) * 64) * scale),
                (int)((x + 1) * 64 * scale), (int)((top + (y + 1) * 64) * scale));
    }

    /**
     * Plays the twist sound first. When the animation setting is off, it only redraws the tile's
     * area. Otherwise it redraws any tile still turning, makes the new tile the one that turns
     * from 0 degrees, and restarts frameUpdate.
     */
    public void startMove(int x, int y)
    {
        playTwistSound();

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
        String key = "animation";

        boolean def = true;
        boolean val = sharedPref.getBoolean(key, def);

        if(!val)
            invalidateATile(x, y);
        else {
            if(rotX != -1){
                invalidateATile(rotX, rotY);
            }
            rotX = x;
            rotY = y;
            rotate = 0;
            frame.removeCallbacks(frameUpdate);
            frame.postDelayed(frameUpdate, FRAME_RATE);
        }
    }

    /**
     * The previous player is released before a new one is made, so a repeated move restarts the
     * sound instead of keeping old players around.
     */
    private void playTwistSound() {
        if(playSounds()) {
            try {

                if (twistPlayer != null) {
                    twistPlayer.release();
                    twistPlayer = null;
                }
                twistPlayer = MediaPlayer.create(getContext(), R.raw.tilemove);
                twistPlayer.start();
            } catch (Exception e) {
                Log.e("porblem playing sound", "oops", e);
            }
        }
    }

    /**
     * Sounds are on unless the setting has been turned off.
     */
    private boolean playSounds() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
        String key = "playSounds";

        boolean def = true;
        return sharedPref.getBoolean(key, def);
    }

    private void playOhSound() {
        if(playSounds()) {
            try {

                if (ohPlayer != null) {
                    ohPlayer.release();
                    ohPlayer = null;
                }
                ohPlayer = MediaPlayer.create(getContext(), R.raw.oh);
                ohPlayer.start();
            } catch (Exception e) {
                Log.e("porblem playing sound", "oops", e);
            }
        }
    }


    private void playYaySound() {
        if(playSounds()) {
            try {

                if (yayPlayer != null) {
                    yayPlayer.release();
                    yayPlayer = null;
                }
                yayPlayer = MediaPlayer.create(getContext(), R.raw.yay);
                yayPlayer.start();
            } catch (Exception e) {
                Log.e("porblem playing sound", "oops", e);
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        setupScale();
        invalidate();
    }

    /**
     * The board is 7 tiles of 64 units, which is 448 square. Portrait scales to the view's width.
     * Landscape scales to its height less 64 px, so a 1920 by 1080 view gives 1016 / 448, about
     * 2.27. The text bounds of "[ 46 ]" are measured here and used later to place score text.
     */
    private void setupScale() {
        paint.getTextBounds("[ 46 ]", 0, 6, txtBounds);        //get text bounds
        statusBottom = getStatusBarHeight();
        top = statusBottom + 64;

        float ow = 448;
        float oh = 448;
        float w = getWidth();
        float h = getHeight();

        scale = w/ow;
        bLandscape = w > h;
        if(bLandscape) {
            scale = (h - 64)/oh;
        }
        top /= scale;
    }

    /**
     * Each card receives the board extent (64 - 1) * 7 = 441 and its own index so that it can
     * place itself.
     */
    private void drawCards(Canvas canvas) {
        for(int i=0; i<game.userCards().size(); i++){
            game.userCards().get(i).onDraw(canvas, bLandscape, scale, top, (tileBitmap.getHeight() - 1) * 7, i);
        }
    }

    /**
     * At most one finished spinner, the first one, is removed per frame. The rest are drawn each
     * frame.
     */
    private void drawSpinners(Canvas canvas){
        if(_spinners.size()>0) {

            if(_spinners.get(0).isSpun())
                _spinners.remove(0);

            for(int i=0; i<_spinners.size(); i++)
                _spinners.get(i).onSpinDraw(canvas, getWidth(), top);
        }
    }

    /**
     * Tiles are placed 63 units apart, so neighbouring tiles overlap by one unit. The turning tile
     * is drawn in its opposite orientation, rotated about its centre by rotate degrees, so that at
     * 90 degrees it matches its new state. From 90 degrees on, rotX is cleared and the tile is
     * drawn still.
     */
    private void drawBoard(Canvas canvas, Matrix cm) {
        for(int i=0; i<7; i++){
            for(int j=0; j<7; j++){
                int x = i * (tileBitmap.getWidth() - 1);
                int y = j * (tileBitmap.getHeight() - 1);
                if(rotX != -1 && i == rotX && j == rotY) {
                    cm.reset();
                    cm.setTranslate(x, top + y);
                    cm.postRotate(rotate, x + tileBitmap.getWidth() / 2, top + y + tileBitmap.getHeight() / 2);
                    if(rotate >= 90) {
                        rotX = -1;
                        canvas.drawBitmap(game.getState(i, j) ? tileBitmap : tileRotatedBitmap, x, top + y, null);
                    }
                    else
                        canvas.drawBitmap(game.getState(i, j) ? tileRotatedBitmap : tileBitmap, cm, null);
                }
                else
                    canvas.drawBitmap(game.getState(i, j) ? tileBitmap : tileRotatedBitmap, x, top+y, null);
            }
        }
    }

    private void applyScale(Canvas canvas, float scale) {
        cm.reset();
        cm.setScale(scale, scale);
        canvas.setMatrix(cm);
    }

    /**
     * The icon is stretched into the bottom-right 64 px square, the same rectangle that the touch
     * listener hit tests.
     */
    private void drawOptions(Canvas canvas){
        Rect src = new Rect(0, 0, optionsBitmap.getWidth(), optionsBitmap.getHeight());
        Rect dst = getOptionsRect();

        canvas.drawBitmap(optionsBitmap, src, dst, null);
    }

    private Rect getOptionsRect() {
        return new Rect(getWidth() - 64, getHeight() - 64, getWidth(), getHeight());
    }

    /**
     * Every entry except the last is "name:score". Each player takes a quarter of the width and is
     * drawn at full alpha on their turn and at alpha 100 otherwise. The name is shortened to a
     * quarter width on the top line, and the score is drawn at the bottom-right corner of the
     * player image.
     */
    private void drawScores(Canvas canvas) {
        ArrayList<String> scores = game.getScores(isInEditMode());
        int playersLen = scores.size() - 1;
        for(int i=0; i<playersLen; i++){
            int bmw = playerBitmaps.get(i).getWidth();
            int bmh = playerBitmaps.get(i).getHeight();
            Rect src = new Rect(0, 0, bmw, bmh);
            int rectLeft = ((getWidth() * i) / 4);
            int rectTop  = 0;
            Rect dst = new Rect(rectLeft, rectTop + txtBounds.height(), rectLeft+64, 64);


            canvas.drawBitmap(playerBitmaps.get(i), src, dst, game.turn() == i ? livePlayersPaint : playersPaint);
            String[] parts = scores.get(i).split(":");

            if(isInEditMode()) {
                canvas.drawText(parts[0], getWidth() - 100, top, paint);
                canvas.drawText(parts[1], getWidth() - 100, top, paint);
            }
            else if(parts.length == 2){
                TextPaint textPaint = new TextPaint(paint);
                canvas.drawText(TextUtils.ellipsize(parts[0], textPaint, getWidth() / 4, TextUtils.TruncateAt.END).toString(), dst.left, Math.abs(txtBounds.top), paint);
                canvas.drawText(parts[1], dst.right, -Math.abs(txtBounds.bottom) + dst.bottom, paint);
            }
        }

        // The last entry is drawn right-aligned by the measured width of "[ 46 ]".
        String scoresString = scores.get(scores.size()-1);

        if(isInEditMode()) {
            canvas.drawText(scoresString, (getWidth() - txtBounds.width()), top, paint);
        }
        else
            canvas.drawText(scoresString, (getWidth() - txtBounds.width()), Math.abs(txtBounds.top), paint);
    }

    public void invalidateTitles()
    {
        postInvalidate();
    }

    /**
     * The user's matches play the cheer sound and the opponent's play the other sound. Each shape
     * becomes a Card linked to the spinner queued before it, or to null if none is queued, and the
     * spin redraw loop is then restarted.
     */
    public void cardMatch(boolean isUser, ArrayList<Shape> shapes) {
        if(isUser)
            playYaySound();
        else
            playOhSound();

        for(Shape shape : shapes) {
            Card card = _spinners.size() == 0 ? null : _spinners.get(_spinners.size()-1);
            _spinners.add(new Card(shape, card, isUser));
        }

        spinFrame.removeCallbacks(spinFrameUpdate);
        spinFrame.postDelayed(spinFrameUpdate, FRAME_RATE);
    }
}
