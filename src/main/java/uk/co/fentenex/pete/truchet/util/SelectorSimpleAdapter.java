package uk.co.fentenex.pete.truchet.util;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

import uk.co.fentenex.pete.truchet.GamesListActivity;

/**
 * SimpleAdapter that marks the games list's selected row.
 */
public class SelectorSimpleAdapter extends SimpleAdapter {

    private GamesListActivity owner;

    public SelectorSimpleAdapter(GamesListActivity owner, List<? extends Map<String, ?>> data, int resource,
                                 String[] from, int[] to) {
        super(owner, data, resource, from, to);
        this.owner = owner;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        // The list view sets its rows' selected and activated states itself, so the mark is a colour.
        view.setBackgroundColor(position == owner.getSelectedId() ? Color.LTGRAY : Color.TRANSPARENT);
        return view;
    }
}
