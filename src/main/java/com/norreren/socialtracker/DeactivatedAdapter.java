/*
 * Shows a list of names, one per row of listview_deactivated, reusing recycled rows and using the
 * position as the item id.
 */
package com.norreren.socialtracker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class DeactivatedAdapter extends BaseAdapter {

    private ArrayList<String> names;
    Context context;

    /**
     * Keeps the passed list itself, so getCount and getItem read whatever that list holds at the
     * time they are called.
     */
    public DeactivatedAdapter(Context context, ArrayList<String> names) {
        super();
        this.names = names;
        this.context = context;
    }

    @Override
    public int getCount() {
        return names.size();
    }

    @Override
    public Object getItem(int position) {
        return names.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates only when no recycled row is given; the name text is set on every call, so a
        // reused row shows the current name.
        View vi = convertView;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            vi = inflater.inflate(R.layout.listview_deactivated, null);
        }
        TextView nameView = vi.findViewById(R.id.textViewName);
        String name = String.valueOf(getItem(position));
        nameView.setText(name);

        return vi;
    }
}
