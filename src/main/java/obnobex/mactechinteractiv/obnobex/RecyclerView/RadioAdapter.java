/*
 * Feeds a RecyclerView from a shared list of RSSItem. onCreateViewHolder inflates radio_item, and
 * onBindViewHolder fills in the name and asks Picasso for the thumbnail. Every bound row's click
 * goes to the onItemClickListener together with the row's current position. A null list shows as
 * zero rows instead of failing.
 */
package obnobex.mactechinteractiv.obnobex.RecyclerView;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.radio.rock.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import obnobex.mactechinteractiv.obnobex.Radio_utils.RSSItem;

/**
 * Station rows of the bottom sheet: name and thumbnail, a click reports the row position.
 */
public class RadioAdapter extends RecyclerView.Adapter<RadioAdapter.ViewHolder> {
    private final Context context;
    private final ArrayList<RSSItem> items;
    private final onItemClickListener listener;

    public RadioAdapter(Context context, ArrayList<RSSItem> items, onItemClickListener listener) {
        this.context = context;
        // The list is kept by reference, so the caller's later changes show only after a notify
        // call on this adapter.
        this.items = items;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.radio_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        RSSItem item = items.get(position);
        holder.name.setText(item.getRadioName());
        // Picasso cancels the earlier request for the same ImageView when a new one starts, so a
        // recycled row does not end up with another station's thumbnail.
        Picasso.get().load(item.getRadioThumbnailUrl()).into(holder.thumb);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at click time rather than taken from the bind argument,
                // because rows move without being rebound. It is NO_POSITION (-1) while a change
                // is pending.
                listener.onItemClick(view, holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    /**
     * Finds the two views once per row, so each bind reuses them instead of searching the layout
     * again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView thumb;
        final TextView name;

        ViewHolder(View view) {
            super(view);
            thumb = view.findViewById(R.id.radioThumb);
            name = view.findViewById(R.id.radioName);
        }
    }
}
