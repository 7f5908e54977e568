/*
 * Shows a list of DrawerItem as drawer_item rows. onCreateViewHolder inflates with the parent's
 * context, and onBindViewHolder copies the item's icon and title into the holder's views. The
 * adapter attaches no click listeners of its own.
 */
package obnobex.mactechinteractiv.obnobex.RecyclerView.RecyclerViewAdapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.radio.rock.R;

import java.util.ArrayList;

import obnobex.mactechinteractiv.obnobex.RecyclerView.RecyclerViewClasses.DrawerItem;

/**
 * Binds drawer items to drawer_item rows.
 */
public class DrawerAdapter extends RecyclerView.Adapter<DrawerAdapter.ViewHolder> {
    private final ArrayList<DrawerItem> items;

    public DrawerAdapter(ArrayList<DrawerItem> items) {
        // Held by reference; it must not be null, since getItemCount reads its size directly.
        this.items = items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.drawer_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        DrawerItem item = items.get(position);
        holder.icon.setImageDrawable(item.getIcon());
        holder.title.setText(item.getTitle());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Finds the icon and title views once per row, so binding a recycled row does no lookup.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView title;

        ViewHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.imageViewDrawerIcon);
            title = view.findViewById(R.id.textViewDrawerItemTitle);
        }
    }
}
