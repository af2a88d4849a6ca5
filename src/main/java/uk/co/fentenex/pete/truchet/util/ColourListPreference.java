/*
 * A list preference whose stored value is a comma-separated red, green, blue triple. It shows the
 * chosen entry as its summary and, on API levels above 10, a swatch icon filled with that colour
 * and outlined in black. getSummary is where the icon is refreshed. onDialogClosed calls
 * setSummary(getSummary()) so that a new choice updates both the text and the icon, and getColour
 * parses the colour from the current value each time.
 */
package uk.co.fentenex.pete.truchet.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.preference.ListPreference;
import android.util.AttributeSet;

public class ColourListPreference extends ListPreference {

    public ColourListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDialogClosed (boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        // Reading the summary again after the dialog closes makes getSummary run with the new
        // value, which is what swaps in a swatch of the newly chosen colour.
        setSummary(getSummary());
    }

    @Override
    public CharSequence getSummary () {
        // A new icon makes the list bind the row again, which asks for the summary again, so the
        // icon is only replaced when the colour has changed.
        if (Build.VERSION.SDK_INT > 10) {
            // The installed icon is read through super because this class's own getIcon builds a
            // fresh drawable of the current colour, which would always pass the colour check below
            // and so would never be replaced.
            Drawable icon = super.getIcon();
            int colour = getColour();
            if (!(icon instanceof IconDrawable && ((IconDrawable) icon).myColour == colour)) {
                setIcon(new IconDrawable(colour));
            }
        }
        return getEntry();
    }

    public int getColour() {
        // The value needs at least three comma-separated integers, so "255,128,0" gives
        // Color.rgb(255, 128, 0); a null value, fewer parts or non-numeric text throws here.
        String[] colours = getValue().split(",");
        return Color.rgb(Integer.parseInt(colours[0]), Integer.parseInt(colours[1]), Integer.parseInt(colours[2]));
    }

    public Drawable getIcon() {
        return new IconDrawable(getColour());
    }

    public class IconDrawable extends Drawable {

        int myColour;

        public IconDrawable(int colour) {
            myColour = colour;
            // Default bounds of 64 by 64 keep drawTile's scale at 1 until the host view sets other
            // bounds.
            setBounds(0, 0, 64, 64);
        }

        private void drawTile(Canvas canvas) {
            final float minX = 0;
            final float minY = 0;
            final float maxX = 64;
            final float maxY = 64;
            final int alpha = 255;
            // The scale maps the 64-unit tile onto the bounds width, so w = 64 / scale equals that
            // width; with bounds 128 wide, scale is 0.5 and w is 128. h uses the same width-based
            // scale, so it also equals the width.
            float scale = maxX / getBounds().width();
            Paint p = new Paint();
            p.setColor(Color.BLACK);
            p.setStyle(Paint.Style.STROKE);
            p.setAlpha(alpha);
            float w = maxX/scale;
            float h = maxY/scale;
            p.setStrokeWidth(4.0f);
            // The whole canvas is filled with the stored colour before the outlines are stroked
            // over it.
            canvas.drawColor(myColour);

            // r0 is a w-by-h oval centred on the top-left corner and r1 one centred on (w, h), so
            // on the canvas only the parts of each near those corners show, as two curved strokes
            // across the tile.
            RectF r0 = new RectF(minX - w / 2, minY - h / 2, minX + w / 2, minY + h / 2);
            RectF r1 = new RectF(minX + w / 2, minY + h / 2, minX + w * 1.5f, minY + h * 1.5f);

            drawArcs (canvas,p,r0, r1);
        }

        public void drawArcs(Canvas canvas, Paint p, RectF r0, RectF r1) {
            // Both ovals are stroked with the black 4-pixel paint; whatever falls outside the
            // canvas is clipped.
            canvas.drawArc(r0, 0, 360, true, p);
            canvas.drawArc(r1, 0, 360, true, p);
        }

        public void draw(Canvas canvas) {
            drawTile(canvas);
        }

        // The icon view sizes itself from these; without them the swatch is one pixel.
        @Override
        public int getIntrinsicWidth() {
            return 64;
        }

        @Override
        public int getIntrinsicHeight() {
            return 64;
        }

        /**
         * Alpha and colour filters requested by the host are ignored; the swatch always draws with
         * its fixed paint.
         */
        @Override
        public void setAlpha(int alpha) {

        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {

        }

        @Override
        public int getOpacity() {
            // The tile is filled with an opaque colour.
            return PixelFormat.OPAQUE;
        }
    }
}
