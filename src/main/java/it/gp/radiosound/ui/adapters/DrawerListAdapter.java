/*
 * Supplies drawer rows from a list of StationInfo entries, one row per entry in list order.
 * getView reuses or inflates a row, then fills it from the entry at that position with a tinted
 * icon, a title, an optional live label and an optional divider.
 */
package it.gp.radiosound.ui.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;

import it.gp.radiosound.R;
import it.gp.radiosound.ui.StationInfo;

import java.util.ArrayList;

public class DrawerListAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<StationInfo> items;
    private int selectedPosition;


    /**
     * Keeps the caller's list object itself, and getCount and getView read it on every call.
     */
    public DrawerListAdapter(Context context, ArrayList<StationInfo> items) {
        this.selectedPosition = -1;
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so an id follows the slot rather than the entry when entries are
        // inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflates without a parent only when there is no recycled row; every other call
            // rebinds the view it was handed.
            view = inflater.inflate(R.layout.drawer_list_row, null);
        }

        LinearLayout divider = view.findViewById(R.id.divider);
        ImageView icon = view.findViewById(R.id.icon);
        TextView title = view.findViewById(R.id.title);
        TextView counter = view.findViewById(R.id.counter);
        // getId() is used as a drawable resource id. Wrapping and then mutating gives this row its
        // own drawable state, so the tint below does not spread to other users of the same
        // resource.
        Drawable mDrawable = context.getResources().getDrawable(items.get(position).getId());
        mDrawable = DrawableCompat.wrap(mDrawable);
        mDrawable.mutate();
        DrawableCompat.setTint(mDrawable, Color.parseColor("#363636"));
        icon.setImageDrawable(mDrawable);
        title.setText(items.get(position).getTitle());
        // Both branches set the visibility because a reused row keeps its last state; a row that
        // was live, reused for an entry that is not, would otherwise still show the old label.
        if (items.get(position).isLive()) {
            counter.setText(items.get(position).getLabel());
            counter.setVisibility(View.VISIBLE);
        } else {
            counter.setVisibility(View.GONE);
        }
        if (items.get(position).isVisible()) {
            divider.setVisibility(View.VISIBLE);
        } else {
            divider.setVisibility(View.GONE);
        }
        return view;
    }
}
