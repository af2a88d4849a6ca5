/*
 * Models a pattern as a graph of nodes, each with up to four neighbours indexed by direction,
 * where join keeps links two-way between opposite directions (0 with 2, 1 with 3).
 * createFromArrays builds a graph from nested index arrays, and the walks over it carry visited
 * lists so cycles end. isEqual and containsEqual compare graphs from each end node under four
 * rotations, while totalSize, totalTiles and getBounds measure node count, covered grid corners
 * and extent.
 */
package uk.co.fentenex.pete.truchet.util;

import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;

public class Shape {

    /**
     * Index is a direction, which getBounds reads as 0 = y-1, 1 = x+1, 2 = y+1, 3 = x-1; null
     * means no neighbour.
     */
    public Shape[] connections = new Shape[4];

    public int totalSize() {
        // The list is both visited set and result, so its size is the count of distinct reachable
        // nodes including this one, e.g. 3 for a chain of three; lookups use identity since equals
        // is not overridden.
        ArrayList<Shape> stoploop = new ArrayList<Shape>();
        totalSizeInner(stoploop);
        return stoploop.size();
    }

    void totalSizeInner(ArrayList<Shape> stoploop) {
        if (stoploop.indexOf(this) == -1) {
            stoploop.add(this);
            for (int j = 0; j < 4; j++) {
                if (connections[j] != null) {
                    connections[j].totalSizeInner(stoploop);
                }
            }
        }
    }

    public void join(int i, Shape other) {
        connections[i] = other;
        // Also sets the reverse link, so a.join(1, b) makes b.connections[3] point to a,
        // overwriting whatever was there on either side.
        connections[i].connections[(i + 2) % 4] = this;
    }

    private Rect myBounds;

    /**
     * The first call computes and caches the extent; later calls copy the cache into bounds and
     * ignore x, y and seen.
     */
    public void getBounds(int x, int y, Rect bounds, ArrayList<Point> seen) {
        if (myBounds == null) {
            innerGetBounds(x, y, bounds, seen);
            myBounds = new Rect(bounds);
        } else {
            bounds.set(myBounds);
        }
    }

    private void innerGetBounds(int x, int y, Rect bounds, ArrayList<Point> seen) {
        if (seen.indexOf(new Point(x, y)) == -1) {
            seen.add(new Point(x, y));
            for (int i = 0; i < 4; i++) {
                if (connections[i] != null) {
                    Shape nxt = connections[i];
                    int xn = x;
                    int yn = y;
                    switch (i) {
                        case 0: {
                            yn--;
                            break;
                        }
                        case 1: {
                            xn++;
                            break;
                        }
                        case 2: {
                            yn++;
                            break;
                        }
                        case 3: {
                            xn--;
                            break;
                        }
                    }
                    // Only neighbours widen the Rect, so the start cell counts only through the
                    // caller's initial bounds; top keeps the largest y and bottom the smallest.
                    if (bounds.left > xn) {
                        bounds.left = xn;
                    }
                    if (bounds.right < xn) {
                        bounds.right = xn;
                    }
                    if (bounds.top < yn) {
                        bounds.top = yn;
                    }
                    if (bounds.bottom > yn) {
                        bounds.bottom = yn;
                    }

                    nxt.innerGetBounds(xn, yn, bounds, seen);
                }
            }
        }
    }

    /**
     * Tries this node and every end from findEndPoints as a start, each under four rotations; one
     * full structural match against other's root is enough.
     */
    public boolean isEqual(Shape other) {
        ArrayList<Shape> ends = new ArrayList<Shape>();
        ArrayList<Shape> seen = new ArrayList<Shape>();
        ends.add(this);
        findEndPoints(ends, seen);
        for (Shape end : ends) {
            for (int j = 0; j < 4; j++) {
                ArrayList<Shape> stopLoop = new ArrayList<Shape>();
                if (other.isEqualFromStart(end, j, stopLoop)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Neighbours with exactly one link are taken as ends without walking into them, and every
     * other neighbour is recursed into; the start node joins ends only if reached back through a
     * neighbour.
     */
    void findEndPoints(ArrayList<Shape> ends, ArrayList<Shape> seen) {
        if (seen.indexOf(this) == -1) {
            seen.add(this);
            for (int i = 0; i < 4; i++) {
                if (connections[i] != null) {
                    if (connections[i].realCount() == 1) {
                        if (ends.indexOf(connections[i]) == -1) {
                            seen.add(connections[i]);
                            ends.add(connections[i]);
                        }
                    } else {
                        connections[i].findEndPoints(ends, seen);
                    }
                }
            }
        }
    }

    int realCount() {
        int count = 0;
        for (int i = 0; i < 4; i++) {
            if (connections[i] != null) {
                count++;
            }
        }
        return count;
    }

    /**
     * Walks both graphs in step, comparing direction j here with (j + rotate) % 4 there, so rotate
     * 1 maps 0 to 1 and 3 to 0; every direction must be null on both sides or present on both, and
     * a node already in stoploop counts as matching, which ends cycles.
     */
    boolean isEqualFromStart(Shape end, int rotate, ArrayList<Shape> stoploop) {
        boolean result = true;
        if (stoploop.indexOf(end) == -1) {
            stoploop.add(end);
            for (int j = 0; j < 4; j++) {
                Shape left = end.connections[(j + rotate) % 4];
                Shape right = connections[j];
                if (left != null && right != null) {
                    if (!right.isEqualFromStart(left, rotate, stoploop)) {
                        return false;
                    }
                } else {
                    if (left != null || right != null) {
                        return false;
                    }
                }
            }
        }
        return result;
    }

    public boolean containsEqual(ArrayList<Shape> shapes) {
        boolean foundEq = false;
        for (Shape shape : shapes) {
            if (shape.isEqual(this)) {
                foundEq = true;
                break;
            }
        }
        return foundEq;
    }

    /**
     * Each node covers the four corners of a unit square and neighbours sit diagonally (0 at
     * -1,-1; 1 at +1,-1; 2 at +1,+1; 3 at -1,+1), so a lone node gives 4 and two nodes linked by
     * direction 1 share a corner and give 7.
     */
    public int totalTiles() {
        ArrayList<Shape> stopLoop = new ArrayList<Shape>();
        ArrayList<Point> conns = new ArrayList<Point>();
        totalConnectionsInner(null, 0, 0, stopLoop, conns);
        return conns.size();
    }

    void totalConnectionsInner(Shape outer, int x, int y, ArrayList<Shape> stoploop, ArrayList<Point> conns) {
        addUnique(conns, new Point(x, y));
        addUnique(conns, new Point(x + 1, y));
        addUnique(conns, new Point(x, y + 1));
        addUnique(conns, new Point(x + 1, y + 1));
        if (stoploop.indexOf(this) == -1) {
            stoploop.add(this);
            for (int j = 0; j < 4; j++) {
                int xn = 0;
                int yn = 0;
                switch (j) {
                    case 0: {
                        xn = x - 1;
                        yn = y - 1;
                        break;
                    }
                    case 1: {
                        xn = x + 1;
                        yn = y - 1;
                        break;
                    }
                    case 2: {
                        xn = x + 1;
                        yn = y + 1;
                        break;
                    }
                    case 3: {
                        xn = x - 1;
                        yn = y + 1;
                        break;
                    }
                }
                if (connections[j] != null) {
                    if (connections[j] != outer) {
                        connections[j].totalConnectionsInner(this, xn, yn, stoploop, conns);
                    }
                }
            }
        }
    }

    static void addUnique(ArrayList<Point> array, Point pt) {
        if (!checkForThere(array, pt)) {
            array.add(pt);
        }
    }

    static boolean checkForThere(ArrayList<Point> array, Point pt) {
        boolean found = false;
        for (Point p : array) {
            if (p.x == pt.x && p.y == pt.y) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Every collected end has exactly one link, so the strict comparison never replaces the first:
     * the result is the first end met depth-first over directions 0 to 3, or null for a graph with
     * no end, such as a lone node or a loop.
     */
    public Shape getSmallestEnd() {
        ArrayList<Shape> ends = new ArrayList<Shape>();
        ArrayList<Shape> seen = new ArrayList<Shape>();
        Shape smallest = null;
        findEndPoints(ends, seen);
        for (Shape end : ends) {
            if (smallest == null) {
                smallest = end;
            } else {
                if (end.getConnectionsLength() < smallest.getConnectionsLength()) {
                    smallest = end;
                }
            }
        }
        return smallest;
    }

    private int getConnectionsLength() {
        int len = 0;
        for (int j = 0; j < 4; j++) {
            if (connections[j] != null) {
                len++;
            }
        }
        return len;
    }

    /**
     * bits[i][j] is the index of node i's neighbour in direction j, or null; all nodes are created
     * first so entries may point forward, and node 0 is returned, while an empty array makes
     * get(0) throw IndexOutOfBoundsException.
     */
    public static Shape createFromArrays(JSONArray bits) {
        ArrayList<Shape> shapes = new ArrayList<Shape>();
        try {
            for (int i = 0; i < bits.length(); i++) {
                shapes.add(new Shape());
            }
            for (int i = 0; i < bits.length(); i++) {
                JSONArray shapeArray = bits.getJSONArray(i);
                for (int j = 0; j < shapeArray.length(); j++) {
                    if (!shapeArray.isNull(j)) {
                        shapes.get(i).join(j, shapes.get(shapeArray.getInt(j)));
                    }
                }
            }
        } catch (Exception ex) {
            Log.e("json", "deal cards handler", ex);
        }
        return shapes.get(0);
    }
}
