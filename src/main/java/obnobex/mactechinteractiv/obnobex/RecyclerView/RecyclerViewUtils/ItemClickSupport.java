/*
 * Adds position-based row clicks to a RecyclerView without changing its adapter. addTo returns the
 * instance stored in the view's item_click_support tag, or creates one. That instance's attach
 * listener sets the shared onClickListener on every row as it attaches. The listener looks up the
 * row's holder and forwards the row to the current OnItemClickListener.
 */
package obnobex.mactechinteractiv.obnobex.RecyclerView.RecyclerViewUtils;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.radio.rock.R;

/**
 * Row clicks for a RecyclerView: each attached row gets a click listener that reports its
 * adapter position and item id. One instance per view, kept in a view tag.
 */
public class ItemClickSupport {
    private final RecyclerView recyclerView;
    private OnItemClickListener listener;

    /**
     * One listener object serves all rows, and it does nothing until setOnItemClickListener
     * supplies a listener.
     */
    private final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (listener != null) {
                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(v);
                // Position and id are read at click time; getItemId is NO_ID (-1) unless the
                // adapter has stable ids.
                listener.onItemClick(recyclerView, v, holder.getAdapterPosition(), holder.getItemId());
            }
        }
    };

    private ItemClickSupport(RecyclerView view) {
        recyclerView = view;
        // The instance stores itself in the tag first, so a repeated addTo finds it and never adds
        // a second attach listener.
        view.setTag(R.id.item_click_support, this);
        view.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View child) {
                // Any click listener the row already had is replaced each time the row attaches.
                child.setOnClickListener(onClickListener);
            }

            @Override
            public void onChildViewDetachedFromWindow(View child) {
            }
        });
    }

    public static ItemClickSupport addTo(RecyclerView view) {
        ItemClickSupport support = (ItemClickSupport) view.getTag(R.id.item_click_support);
        return support != null ? support : new ItemClickSupport(view);
    }

    /**
     * Returns this so that calls can chain; passing null turns reporting off.
     */
    public ItemClickSupport setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
        return this;
    }

    public interface OnItemClickListener {
        void onItemClick(RecyclerView recyclerView, View v, int position, long id);
    }
}
