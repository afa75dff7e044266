/*
 * Holds plain lists that DatabaseHelper and the screens fill and read by index. Entries at the
 * same index across the lists of one use belong together.
 */
package com.norreren.socialtracker;

import java.util.ArrayList;

/**
 * Lists read from or written to the database. A friends list uses friendIds, profileIds and names;
 * the recorded changes use the other five lists, one entry per change: added holds the first
 * date, deleted the second date, deactivated the profile id, reactivated the name and dates the
 * change type, in the order that UnfriendedFragment hands them to ChangesAdapter.
 */
public class FriendDiff {

    /**
     * Every list starts empty, so readers can add to it at once without a null check.
     */
    private ArrayList<String> friendIds = new ArrayList<>();
    private ArrayList<String> profileIds = new ArrayList<>();
    private ArrayList<String> names = new ArrayList<>();
    private ArrayList<String> added = new ArrayList<>();
    private ArrayList<String> deleted = new ArrayList<>();
    private ArrayList<String> deactivated = new ArrayList<>();
    private ArrayList<String> reactivated = new ArrayList<>();
    private ArrayList<String> dates = new ArrayList<>();

    /**
     * The getters return the live lists, not copies. DatabaseHelper fills a new FriendDiff by
     * adding to them directly.
     */
    public ArrayList<String> getFriendIds() {
        return friendIds;
    }

    /**
     * The setters swap the list reference, so changes made later to the passed list show through
     * this object.
     */
    public void setFriendIds(ArrayList<String> friendIds) {
        this.friendIds = friendIds;
    }

    public void setProfileIds(ArrayList<String> profileIds) {
        this.profileIds = profileIds;
    }

    public ArrayList<String> getNames() {
        return names;
    }

    public void setNames(ArrayList<String> names) {
        this.names = names;
    }

    public ArrayList<String> getAdded() {
        return added;
    }

    public ArrayList<String> getDeleted() {
        return deleted;
    }

    public ArrayList<String> getDeactivated() {
        return deactivated;
    }

    public ArrayList<String> getReactivated() {
        return reactivated;
    }

    public ArrayList<String> getDates() {
        return dates;
    }
}
