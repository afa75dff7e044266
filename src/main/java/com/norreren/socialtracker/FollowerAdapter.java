/*
 * Extends DeactivatedAdapter to show each profile id as one ranked row. It reuses a recycled row
 * view when the list passes one in. Each row gets a 1-based rank label, and its profile picture is
 * loaded by Picasso from the public graph picture URL for the id.
 */
package com.norreren.socialtracker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * The ranked profile ids, one row each: the rank label, as the details dialog labels it, and the
 * profile picture.
 */
public class FollowerAdapter extends DeactivatedAdapter {

    public FollowerAdapter(Context context, ArrayList<String> ids) {
        super(context, ids);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        // Only a fresh row is inflated. A recycled one is overwritten below, so both the label and
        // the picture have to be set on every call.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            vi = inflater.inflate(R.layout.listview_followers, null);
        }
        TextView positionView = vi.findViewById(R.id.textViewPosition);
        // position is 0-based, so the first row reads "Follower 1".
        positionView.setText("Follower " + (position + 1));
        ImageView profilePic = vi.findViewById(R.id.imageViewProfilePic);
        // Picasso loads the image in the background and places it in the view when it arrives.
        Picasso.get().load("https://graph.facebook.com/" + getItem(position) + "/picture?width=250&height=250").into(profilePic);
        return vi;
    }
}
