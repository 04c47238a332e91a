/*
 * Adapts a list of Group objects to list rows that show only each group's name. The layout passed
 * as resource must have a TextView as its root, because each row view is cast to one.
 */
package com.solnolio.blerelay.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.solnolio.blerelay.model.Group;

import java.util.List;

/**
 * Shows each group's name in a row whose layout is a single TextView.
 */
public class GroupAdapter extends ArrayAdapter<Group>
{
    private final int resource;

    public GroupAdapter(Context context, int resource, List<Group> groups)
    {
        super(context, resource, groups);
        this.resource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // A recycled row is reused as it is and only its text is replaced; otherwise a new one is
        // inflated without attaching, so the list can add it itself.
        TextView row = (TextView)(convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(resource, parent, false));
        row.setText(getItem(position).getName());
        return row;
    }
}
