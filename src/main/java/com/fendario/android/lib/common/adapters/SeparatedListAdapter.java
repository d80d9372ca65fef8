package com.fendario.android.lib.common.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A view adapter to utilize individual adapters with a header.
 */
public class SeparatedListAdapter extends BaseAdapter {

    /**
     * Insertion order fixes display order: each section is one header row followed by its
     * adapter's rows. A header string is also the map key.
     */
    public final Map<String, Adapter> mSections = new LinkedHashMap<String, Adapter>();
    public final ArrayAdapter<String> mHeaders;
    /**
     * Header rows always report type 0, and section item types are numbered from 1 upward, so the
     * two never collide.
     */
    public final static int TYPE_SECTION_HEADER = 0;

    /**
     * @param context         Application context
     * @param separaterLayout Id of the separater layout
     */
    public SeparatedListAdapter(Context context, int separaterLayout) {
        mHeaders = new ArrayAdapter<String>(context, separaterLayout);
    }

    /**
     * Add a section.
     *
     * @param section The string header of the line.
     * @param adapter The adapter for that section.
     */
    public void addSection(String section, Adapter adapter) {
        mHeaders.add(section);
        mSections.put(section, adapter);
    }

    /**
     * Get the adapter by header/section string
     *
     * @param section the header string
     * @return the adapter of that section.
     */
    public Adapter getSection(String section) {
        return mSections.get(section);
    }

    /**
     * Clear all section data including the adapters and header strings.
     */
    public void clearSections() {
        mSections.clear();
        mHeaders.clear();
    }

    /**
     * Each section covers offsets 0 to count, where offset 0 is its header. Example: sections A
     * with 2 items and B with 3 give 0 = "A", 1-2 = A's items, 3 = "B", 4-6 = B's items.
     */
    public Object getItem(int position) {
        for (Object section : mSections.keySet()) {
            Adapter adapter = mSections.get(section);
            int size = adapter.getCount() + 1;

            // Check if position inside this section
            if (position == 0)
                return section;
            if (position < size)
                return adapter.getItem(position - 1);

            // Otherwise jump into next section
            position -= size;
        }
        // Positions past the last section return null.
        return null;
    }

    public int getCount() {
        // total together all sections, plus one for each section header
        int total = 0;
        for (Adapter adapter : mSections.values())
            total += adapter.getCount() + 1;
        return total;
    }

    @Override
    public int getViewTypeCount() {
        // assume that headers count as one, then total all sections
        int total = 1;
        // One type is reserved for headers, plus every type of every section. Example: two
        // sections with one type each give 3.
        for (Adapter adapter : mSections.values())
            total += adapter.getViewTypeCount();
        return total;
    }

    @Override
    public int getItemViewType(int position) {
        // A section's types are shifted by the type counts of all earlier sections. Example: if
        // the first section has 2 types, it uses 1-2 and the second section starts at 3.
        int type = 1;
        for (Object section : mSections.keySet()) {
            Adapter adapter = mSections.get(section);
            int size = adapter.getCount() + 1;

            // Check if position inside this section
            if (position == 0)
                return TYPE_SECTION_HEADER;
            if (position < size)
                return type + adapter.getItemViewType(position - 1);

            // Otherwise jump into next section
            position -= size;
            type += adapter.getViewTypeCount();
        }
        // -1 is returned for positions past the end.
        return -1;
    }

    public boolean areAllItemsSelectable() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Header rows are disabled so they cannot be clicked or selected.
        return (getItemViewType(position) != TYPE_SECTION_HEADER);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // sectionnum indexes mHeaders, which is filled in the same order as the map iterates.
        int sectionnum = 0;
        for (Object section : mSections.keySet()) {
            Adapter adapter = mSections.get(section);
            int size = adapter.getCount() + 1;

            // Check if position inside this section
            if (position == 0)
                return mHeaders.getView(sectionnum, convertView, parent);
            if (position < size)
                return adapter.getView(position - 1, convertView, parent);

            // Otherwise jump into next section
            position -= size;
            sectionnum++;
        }
        return null;
    }

}
