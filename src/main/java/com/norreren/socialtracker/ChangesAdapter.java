/*
 * Adapts five parallel string lists, one entry per recorded change, to rows of listview_changes.
 * The count comes from names, getItem returns the first date, and getView combines both dates, the
 * name and the change code into a row. All lists are indexed by the same position, so they must
 * have equal length.
 */
package com.norreren.socialtracker;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class ChangesAdapter extends BaseAdapter {

    /**
     * Parallel lists indexed by row position; getCount relies on names.size() for all of them.
     */
    private ArrayList<String> firstDates, names, profileIds, secondDates, changeTypes;
    Context context;

    public ChangesAdapter(Context context, ArrayList<String> firstDates, ArrayList<String> secondDates, ArrayList<String> profileIds, ArrayList<String> names, ArrayList<String> changeTypes) {
        super();
        this.firstDates = firstDates;
        this.secondDates = secondDates;
        this.profileIds = profileIds;
        this.names = names;
        this.changeTypes = changeTypes;
        this.context = context;
    }

    public Object getSecondDate(int position) {
        return secondDates.get(position);
    }

    public Object getName(int position) {
        return names.get(position);
    }

    public Object getChangeType(int position) {
        return changeTypes.get(position);
    }

    @Override
    public int getCount() {
        return names.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns only the first date of a row, which getView uses as the start of the date range.
        return firstDates.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        // Reuses convertView when given and inflates only for a new row; every text below is set
        // again on each call.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            vi = inflater.inflate(R.layout.listview_changes, null);
        }
        // Builds two lines, the between-string plus the first date, then the and-string plus the
        // second date.
        String date = context.getString(R.string.between) + String.valueOf(getItem(position)) + "\r\n" + context.getString(R.string.and) + String.valueOf(getSecondDate(position));
        String changeType = (String) getChangeType(position);
        String name = String.valueOf(getName(position));
        TextView dateView = vi.findViewById(R.id.textViewDate);
        TextView changeView = vi.findViewById(R.id.textViewChange);
        TextView nameView = vi.findViewById(R.id.textViewName);

        dateView.setText(date);
        nameView.setText(name);
        // Codes "1" to "4" set red, green, gray or yellow text with a matching label. Any other
        // code leaves changeView's text and color as they already were.
        if (changeType.matches("1")) {
            changeView.setTextColor(Color.RED);
            changeView.setText(R.string.lostfriend);
        } else if (changeType.matches("2")) {
            changeView.setTextColor(Color.GREEN);
            changeView.setText(R.string.addedfriend);
        } else if (changeType.matches("3")) {
            changeView.setTextColor(Color.GRAY);
            changeView.setText("Deactivated Profile");
        } else if (changeType.matches("4")) {
            changeView.setTextColor(Color.YELLOW);
            changeView.setText("Reactivated Profile");
        }
        return vi;
    }
}
