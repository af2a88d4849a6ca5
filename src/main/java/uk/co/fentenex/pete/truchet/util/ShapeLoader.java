/*
 * Loads the pattern graphs once from a JSON string resource and caches the list for later calls.
 */
package uk.co.fentenex.pete.truchet.util;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

import uk.co.fentenex.pete.truchet.R;

public class ShapeLoader {

    ArrayList<Shape> totalShapes;

    public ArrayList<Shape> Shapes(Context context, boolean inEditMode) {
        // In edit mode nothing is read, so the result stays null until a call with inEditMode
        // false; once loaded, the cache is returned whatever the flag.
        if (totalShapes == null) {
            if (!inEditMode) {
                totalShapes = readShapes(context);
            }
        }
        return totalShapes;
    }

    ArrayList<Shape> readShapes(Context context) {
        ArrayList<Shape> res = new ArrayList<Shape>();
        try {

            String json = context.getResources().getString(R.string.cards);
            JSONArray jsonArray = new JSONArray(json);

            for (int i = 0, len = jsonArray.length(); i < len; i++) {
                // Each outer entry is one shape in the node-index format that
                // Shape.createFromArrays reads, and its node 0 becomes the list entry.
                JSONArray aJsonShape = (JSONArray) jsonArray.get(i);
                ArrayList<Shape> shapes = new ArrayList<>();
                for (int sc = 0; sc < aJsonShape.length(); sc++) {
                    shapes.add(new Shape());
                }

                for (int j = 0; j < aJsonShape.length(); j++) {
                    JSONArray links = (JSONArray) aJsonShape.get(j);
                    for (int k = 0; k < links.length(); k++) {
                        if (!links.isNull(k)) {
                            shapes.get(j).join(k, shapes.get(links.getInt(k)));
                        }
                    }
                }
                res.add(shapes.get(0));
            }
        } catch (JSONException e) {
            // A JSON error stops reading and returns the shapes parsed so far, which are then
            // cached.
            e.printStackTrace();
        }
        return res;
    }
}
