/*
 * Builds the navigation drawer entries from two parallel string-array resources and renders them
 * as rows. Entries whose icon id is not positive are drawn as headers, with no icon and larger
 * bold text. The selected flag only chooses the row background; the default list marks the entry
 * at index 1.
 */
package com.fenlelix.fslisten.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenlelix.fslisten.R;

import java.util.ArrayList;
import java.util.List;

public class DrawerMenuAdapter extends BaseAdapter {

    private List<DrawerMenuItem> mItemsList;
    private Context context;

    public DrawerMenuAdapter(Context context, List<DrawerMenuItem> items) {
        this.context = context;
        this.mItemsList = items;
    }

    /**
     * Names and icons are paired by index, so the icon array must be at least as long as the name
     * array. The literal string null maps to -1; any other name is looked up as a drawable, and
     * getIdentifier returns 0 when none exists, which getView also draws as a header.
     */
    public static List<DrawerMenuItem> getDefaultElementsList(Context context) {
        List<DrawerMenuItem> menuItems = new ArrayList<>();

        String[] menuItemNames = context.getResources().getStringArray(R.array.menuItemsName);
        String[] menuItemIcons = context.getResources().getStringArray(R.array.menuItemsIcon);
        String packageName = context.getPackageName();
        Resources resources = context.getResources();
        DrawerMenuItem drawerMenuItem;

        for (int i = 0; i < menuItemNames.length; i++) {
            String menuItemIcon = menuItemIcons[i];
            drawerMenuItem = new DrawerMenuItem();
            drawerMenuItem.setIconId("null".equals(menuItemIcon) ? -1 : resources.getIdentifier(menuItemIcon, "drawable", packageName));
            drawerMenuItem.setItemName(menuItemNames[i]);

            // Only the second entry starts selected.
            if(i == 1) {
                drawerMenuItem.setSelected(true);
            }
            menuItems.add(drawerMenuItem);
        }

        return menuItems;
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows.
        return mItemsList == null ? 0 : mItemsList.size();
    }

    @Override
    public DrawerMenuItem getItem(int position) {
        return mItemsList == null ? null : mItemsList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v;
        ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();
            v = LayoutInflater.from(context).inflate(R.layout.menu_item_row, null);
            holder.mIcon = (ImageView) v.findViewById(R.id.drawerItemIcon);
            holder.mItemName = (TextView) v.findViewById(R.id.drawerItemName);
            v.setTag(holder);
        } else {
            v = convertView;
        }

        // Read back from the tag on both paths, so a recycled row reuses the holder stored when it
        // was inflated.
        holder = (ViewHolder) v.getTag();
        DrawerMenuItem item = mItemsList.get(position);
        // Size, typeface and icon visibility are set on both branches because a recycled row may
        // last have been drawn in the other style.
        if (item.getIconId() > 0) {
            holder.mIcon.setImageResource(item.getIconId());
            holder.mIcon.setVisibility(View.VISIBLE);
            holder.mItemName.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.drawer_menu_item_text_size));
            holder.mItemName.setTypeface(Typeface.DEFAULT);
        } else {
            holder.mItemName.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.drawer_menu_header_item_text_size));
            holder.mItemName.setTypeface(Typeface.DEFAULT_BOLD);
            holder.mIcon.setVisibility(View.GONE);
        }

        holder.mItemName.setText(item.getItemName());

        // The first constant is for unselected rows and the second for the selected one; it is set
        // on every call so recycled rows do not keep an old highlight.
        int bgColor = 0xFF103D73;
        int selectedBgColor = 0x33FFFFFF;

        v.setBackgroundColor(item.getSelected() ? selectedBgColor : bgColor);

        return v;
    }

    /**
     * One drawer entry; mIconId is a drawable resource id, or -1 or 0 for a header.
     */
    public static class DrawerMenuItem {
        private String mItemName;
        private int mIconId;
        private boolean selected;

        public String getItemName() {
            return mItemName;
        }

        public void setItemName(String mItemName) {
            this.mItemName = mItemName;
        }

        public int getIconId() {
            return mIconId;
        }

        public void setIconId(int mIconId) {
            this.mIconId = mIconId;
        }

        public boolean getSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }
    }

    private class ViewHolder {
        public ImageView mIcon;
        public TextView mItemName;
    }
}
