/*
 * Feeds a list view with one row per team, showing its place, name and score. The game's teams are
 * copied and then sorted by Team's own ordering, so the place shown is position plus one in that
 * order and the game's list is not reordered. Rows are reused through a ViewHolder stored as the
 * view tag.
 */
package com.evvotor.hat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

public class TeamScoreAdapter extends BaseAdapter implements ListAdapter {
    /**
     * Static, so it is replaced by each new adapter's constructor and shared by all instances.
     */
    private static LayoutInflater inflater = null;
    protected ArrayList<Team> teams;
    protected Context context;

    public TeamScoreAdapter(Context context, Game game) {
        this.context = context;
        teams = new ArrayList<Team>(game.getTeams());
        Collections.sort(teams);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public class ViewHolder {
        TextView place;
        TextView name;
        TextView score;
    }

    @Override
    public int getCount() {
        return teams.size();
    }

    @Override
    public Object getItem(int position) {
        return teams.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids follow the sorted order rather than any team
        // identity.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh empty holder stays in use when a reused view carries some other tag; its fields
        // are then null and the checks below leave the row text unchanged.
        ViewHolder vh = new ViewHolder();
        View rowView = convertView;
        if (rowView == null) {
            // No parent is passed, so the row is inflated without the list's layout parameters.
            rowView = inflater.inflate(R.layout.team_score_row, null);
            vh.place = (TextView) rowView.findViewById(R.id.place);
            vh.name = (TextView) rowView.findViewById(R.id.name);
            vh.score = (TextView) rowView.findViewById(R.id.score);
            rowView.setTag(vh);
        } else if (rowView.getTag() instanceof ViewHolder) {
            vh = (ViewHolder) rowView.getTag();
        }
        Team team = (Team) getItem(position);
        if (vh.place != null) {
            // The place is 1-based, so the first sorted team shows "1".
            vh.place.setText(String.valueOf(position + 1));
        }
        if (vh.name != null) {
            vh.name.setText(team.toString());
        }
        if (vh.score != null) {
            vh.score.setText(String.valueOf(team.getScore()));
        }
        return rowView;
    }
}
