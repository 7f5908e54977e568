/*
 * An immutable pair of a title and a Drawable icon, read by DrawerAdapter when it binds a drawer
 * row.
 */
package obnobex.mactechinteractiv.obnobex.RecyclerView.RecyclerViewClasses;

import android.graphics.drawable.Drawable;

/**
 * Title and icon of one navigation drawer row.
 */
public class DrawerItem {
    private final String title;
    private final Drawable icon;

    public DrawerItem(String title, Drawable icon) {
        this.title = title;
        this.icon = icon;
    }

    public String getTitle() {
        return title;
    }

    public Drawable getIcon() {
        return icon;
    }
}
