/*
 * Draws one card showing a shape as a grid of connected dots, either parked in a side strip or
 * sliding across the screen. The paints are set up once in the constructor. onDraw and onSpinDraw
 * each choose a card position and call innerOnDraw, which walks the shape's connections depth
 * first to place the dots. mySpin counts slide steps and isSpun reports when the slide has passed
 * maxSpin.
 */
package uk.co.fentenex.pete.truchet.drawing;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import java.util.ArrayList;

import uk.co.fentenex.pete.truchet.util.Shape;

public class Card {
    /**
     * Slide progress in steps. It can start negative so that the card begins left of the screen.
     */
    int mySpin = 0;
    int mySpinSpeed = 1;
    boolean isUserCard = true;
    int maxSpin = 40;

    Paint paint = new Paint();
    Paint bPaint = new Paint();

    Paint sqPaint = new Paint();
    Paint osqPaint = new Paint();
    Paint osqAIPaint = new Paint();

    int cardWidth = 100;
    int cardHeight = 130;

    Shape myShape;

    public Card(Shape shape) {
        myShape = shape;

        // initialise path details
        paint.setColor(Color.BLACK);
        paint.setAlpha(255);
        paint.setStrokeWidth(3);
        paint.setTextSize(30);
        paint.setStyle(Paint.Style.STROKE);

        // initialise join colour
        bPaint.setColor(Color.WHITE);
        bPaint.setAlpha(255);
        bPaint.setStrokeWidth(0);

        // initialise square background
        sqPaint.setColor(Color.WHITE);
        sqPaint.setAlpha(255);
        sqPaint.setStrokeWidth(1);

        // the square itself
        osqPaint.setStyle(Paint.Style.STROKE);
        osqPaint.setStrokeWidth(3);
        osqPaint.setColor(Color.GREEN);
        osqPaint.setAlpha(255);

        osqAIPaint.setStyle(Paint.Style.STROKE);
        osqAIPaint.setStrokeWidth(3);
        osqAIPaint.setColor(Color.RED);
        osqAIPaint.setAlpha(255);
    }

    /**
     * A card following another starts one card width behind it. For example, following.mySpin 30
     * gives -70, so it enters later.
     */
    public Card(Shape shape, Card following, boolean userCard) {
        this(shape);
        isUserCard = userCard;

        if(following != null) {
            mySpin = following.mySpin - this.cardWidth;
        }
    }

    public boolean isMyShape(Shape s) {
        return s.isEqual(myShape);
    }

    public boolean isSpun() {
        return mySpin > maxSpin;
    }

    public void onDraw(Canvas canvas, boolean bLandscape, float outerScale, int top, int length, int cardNumber) {

        try {
            Matrix m = new Matrix();
            canvas.save();

            final float scale = 0.75f;
            // Both parts of the draw scale the grid, so positions below are divided by scale to
            // cancel the 0.75. For example, length 300 gives x 401, which lands at 300 times
            // outerScale on screen.
            m.setScale(scale*outerScale, scale*outerScale);

            canvas.setMatrix(m);

            int x;
            int y;

            if(bLandscape) {
                x = Math.round(length / scale) + 1;
                // Landscape stacks cards down a column. For example, top 60 and cardNumber 2 give
                // 80 + 260 + 1 = 341.
                y = Math.round(top / scale + cardHeight*cardNumber) + 1;
            } else {
                x = cardNumber * cardWidth;
                y = Math.round((top+length) / scale) + 1;
            }

            innerOnDraw(canvas, x, y);

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            canvas.restore();
        }
    }

    private void innerOnDraw(Canvas canvas, int x, int y) {
        canvas.drawRect(x, y, x + cardWidth, y + cardHeight, sqPaint);
        canvas.drawRect(x, y, x + cardWidth, y + cardHeight, (isUserCard ? osqPaint : osqAIPaint));

        ArrayList<Shape> seen = new ArrayList<Shape>();
        Rect bounds = new Rect(0, 0, 0, 0);
        int rotate = 0;
        // Bounds are measured from (0,0) only to pick the orientation and the starting grid
        // offset.
        myShape.getBounds(0, 0, bounds, new ArrayList<Point>());
        if (Math.abs(bounds.width()) > Math.abs(bounds.height()))
            rotate = 3;
        Point pts = new Point(x+40, y+15);
        drawDownShapes(canvas, myShape, rotate, pts,
                (rotate == 0 ? -bounds.left : bounds.top),
                (rotate == 0 ? -bounds.bottom : -bounds.left),
                seen);

        canvas.drawText(Integer.toString(myShape.totalSize()), x + 5, y + paint.getTextSize(), paint);
    }

    public void onSpinDraw(Canvas canvas, int width, int top) {

        try {
            mySpin += mySpinSpeed;
            // The card crosses width pixels over maxSpin steps. For example, width 400 and mySpin
            // 10 give x 101, while a negative mySpin places it off the left edge.
            int x = Math.round((mySpin * width) / maxSpin) + 1;

            Matrix m = new Matrix();
            canvas.save();

            // An identity matrix cancels any scaling, so the slide is drawn in raw canvas pixels.
            canvas.setMatrix(m);

            innerOnDraw(canvas, x, top);

        } catch (Exception ex) {
            ex.printStackTrace();

        } finally {
            canvas.restore();
        }

    }

    void drawDownShapes(Canvas canvas, Shape shape, int rotate, Point pt, int i, int j, ArrayList<Shape> seen)
    {
        // seen stops the walk from looping when connections form cycles.
        if(seen.indexOf(shape) == -1)
        {
            drawPoint(canvas, pt, i, j);
            seen.add(shape);
            for(int k = 0; k < 4; k++) {
                // Adding rotate to the index maps each drawn direction to a different connection.
                // With rotate 3, the up step follows connection 3.
                Shape s = shape.connections[(k + rotate)%4];
                if(s == null) continue;
                int ii = i, jj = j;
                // Grid steps are k 0 up, 1 right, 2 down and 3 left, and each step is 20 pixels in
                // drawPoint.
                switch(k) {
                    case 0: jj -= 1; break;
                    case 1: ii += 1; break;
                    case 2: jj += 1; break;
                    case 3: ii -= 1; break;
                }
                drawDownShapes(canvas, s, rotate, pt, ii, jj, seen);
                switch(k) {
                    // The small dot is drawn after the child, halfway back toward the parent, so
                    // it sits over the outlines of both circles. It is drawn even when the child
                    // was already seen.
                    case 0: drawBPoint(canvas, pt, ii, jj + .5f); break;
                    case 1: drawBPoint(canvas, pt, ii - .5f, jj); break;
                    case 2: drawBPoint(canvas, pt, ii, jj - .5f); break;
                    case 3: drawBPoint(canvas, pt, ii + .5f, jj); break;
                }
            }
        }
    }

    void drawPoint(Canvas canvas, Point pt, float i, float j) {
        canvas.drawCircle(pt.x+i*20, pt.y+j*20, 9, paint);
    }
    void drawBPoint(Canvas canvas, Point pt, float i, float j) {
        canvas.drawCircle(pt.x+i*20, pt.y+j*20, 3, bPaint);
    }

    public Shape getShape() {
        return myShape;
    }
}
