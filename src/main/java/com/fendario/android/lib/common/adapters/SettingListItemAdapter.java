/*
 * Binds a list of SettingListItemIO entries to rows inflated from one layout, filling a title, a
 * help text, an optional image and an optional check box. Every view id comes from the
 * constructor. Each new row stores a ViewHolder in its tag, so a recycled row can reuse its views
 * without looking them up again.
 */
package com.fendario.android.lib.common.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.fendario.android.lib.common.io.SettingListItemIO;

import java.util.List;

public class SettingListItemAdapter extends ArrayAdapter<SettingListItemIO> {

    LayoutInflater mLayoutInflater;
    private int mTextViewResourceId;
    private int mImageViewResourceId;
    private int mCheckBoxResourceId;
    private int mHelpTextViewResourceId;
    private int mLayoutResourceId;

    /**
     * The layout and the four view ids must match: if an id is not found in the layout,
     * findViewById returns null and the first getView call throws when it uses that view.
     */
    public SettingListItemAdapter(Context context, int layoutResourceId, int textViewResourceId,
                                  int imageViewResourceId, int checkboxResourceId, int helpTextViewResourceId,
                                  List<SettingListItemIO> objects) {
        super(context, layoutResourceId, objects);
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mTextViewResourceId = textViewResourceId;
        mImageViewResourceId = imageViewResourceId;
        mCheckBoxResourceId = checkboxResourceId;
        mLayoutResourceId = layoutResourceId;
        mHelpTextViewResourceId = helpTextViewResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        // If a view to convert was passed, use it. Otherwise inflate one once
        if (null == convertView)
        {
            // With a null root, the inflated row's own layout_* attributes are not applied as
            // layout params, because there is no parent to build them from.
            convertView = mLayoutInflater.inflate(mLayoutResourceId, null);

            // Find the controls for use later
            holder = new ViewHolder();
            holder.name = (TextView)convertView.findViewById(mTextViewResourceId);
            holder.imageView = (ImageView)convertView.findViewById(mImageViewResourceId);
            holder.checkBox = (CheckBox)convertView.findViewById(mCheckBoxResourceId);
            holder.helpText = (TextView)convertView.findViewById(mHelpTextViewResourceId);

            // Store the view holder for later recall
            convertView.setTag(holder);
        }
        else
        {
            // A recycled row always carries the ViewHolder set when it was first inflated, since
            // only this adapter creates rows.
            holder = (ViewHolder)convertView.getTag();
        }

        SettingListItemIO item = this.getItem(position);
        holder.name.setText(item.title);
        holder.helpText.setText(item.helpText);

        // The image is hidden before it is checked because a recycled row may still show the image
        // of an earlier item; a null image leaves it GONE.
        holder.imageView.setVisibility(View.GONE);
        if (null != item.image)
        {
            holder.imageView.setBackgroundDrawable(item.image);
            holder.imageView.setVisibility(View.VISIBLE);
        }

        // item.checked is a nullable Boolean: null hides the check box, while true or false shows
        // it in that state. A recycled row is reset here for the same reason as the image.
        holder.checkBox.setVisibility(View.GONE);
        if (null != item.checked)
        {
            holder.checkBox.setChecked(item.checked);
            holder.checkBox.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    private static class ViewHolder
    {
        TextView name;
        TextView helpText;
        ImageView imageView;
        CheckBox checkBox;
    }

}
