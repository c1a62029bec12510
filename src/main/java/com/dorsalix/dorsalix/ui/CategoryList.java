/*
 * Turns a list of categories into grid cells for an adapter view. It reuses the recycled cell when
 * the grid passes one in and inflates grid_category_item otherwise. Each cell's icon, name, text
 * colour and background are then set from the category at that position.
 */
package com.dorsalix.dorsalix.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dorsalix.dorsalix.R;
import com.dorsalix.dorsalix.model.Category;

import java.util.ArrayList;

/**
 * Grid cells of the new game dialog: one per category, with its icon, name and colours.
 */
public class CategoryList extends ArrayAdapter<Category> {
    private final Activity mActivity;

    public CategoryList(Activity activity, ArrayList<Category> categories) {
        super(activity, R.layout.grid_category_item, categories);
        mActivity = activity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // attachToRoot is false because the grid adds the returned view itself.
            view = LayoutInflater.from(mActivity).inflate(R.layout.grid_category_item, parent, false);
        }

        Category category = getItem(position);
        ImageView icon = view.findViewById(R.id.imgCategoryIcon);
        TextView name = view.findViewById(R.id.lblCategoryItemName);

        // getImage is used as a drawable resource id. The two colour getters are colour resource
        // ids, resolved to actual colours through ContextCompat below.
        icon.setImageResource(category.getImage());
        name.setText(category.getName());
        name.setTextColor(ContextCompat.getColor(mActivity, category.getTextColor()));
        view.setBackgroundColor(ContextCompat.getColor(mActivity, category.getBackgroundColor()));

        return view;
    }
}
