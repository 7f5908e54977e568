/*
 * Callback that RadioAdapter calls with the clicked row view and its adapter position.
 */
package obnobex.mactechinteractiv.obnobex.RecyclerView;

import android.view.View;

/**
 * Told which row of a RadioAdapter list was clicked.
 */
public interface onItemClickListener {
    void onItemClick(View view, int position);
}
