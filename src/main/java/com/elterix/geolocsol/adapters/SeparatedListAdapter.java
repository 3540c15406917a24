package com.elterix.geolocsol.adapters;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.elterix.geolocsol.R;

import java.util.ArrayList;

/**
 * Joins several adapters into one list: for each section, in the order it was first added, a
 * header row showing the section's name, then the section's own rows.
 *
 * View types: the headers share type 0, and each section's types follow, shifted past those of
 * the sections before it (a section counts at least one type, even when it says 0). A ListView
 * reads getViewTypeCount once, in setAdapter, so the count is kept from the moment a list first
 * observes this adapter: a row whose type would not fit in that count afterwards, because sections
 * grew, is given IGNORE_ITEM_VIEW_TYPE and is simply not recycled.
 */
public class SeparatedListAdapter extends BaseAdapter {
    public static final int TYPE_SECTION_HEADER = 0;

    private final LayoutInflater inflater;
    private final ArrayList<String> headers = new ArrayList<>();
    private final ArrayList<Adapter> sections = new ArrayList<>();
    /**
     * The view type count given to the first observer, or -1 while nothing observes this adapter.
     */
    private int keptTypeCount = -1;

    /**
     * A change in any section is a change of this list.
     */
    private final DataSetObserver sectionObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            notifyDataSetInvalidated();
        }
    };

    public SeparatedListAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Adds a section at the end of the list. A header that is already there keeps its place and
     * gets the new section instead of the old one.
     */
    public void addSection(String header, Adapter section) {
        if (!sections.contains(section)) {
            section.registerDataSetObserver(sectionObserver);
        }
        int index = headers.indexOf(header);
        if (index >= 0) {
            Adapter old = sections.set(index, section);
            if (old != section && !sections.contains(old)) {
                old.unregisterDataSetObserver(sectionObserver);
            }
        } else {
            headers.add(header);
            sections.add(section);
        }
        notifyDataSetChanged();
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        if (keptTypeCount < 0) {
            keptTypeCount = countViewTypes();
        }
        super.registerDataSetObserver(observer);
    }

    @Override
    public int getCount() {
        int total = 0;
        for (Adapter section : sections) {
            total += 1 + section.getCount();
        }
        return total;
    }

    @Override
    public Object getItem(int position) {
        int s = requireSection(position);
        int row = position - sectionStart(s) - 1;
        if (row < 0) {
            return headers.get(s);
        }
        return sections.get(s).getItem(row);
    }

    @Override
    public long getItemId(int position) {
        int s = requireSection(position);
        int row = position - sectionStart(s) - 1;
        if (row < 0) {
            return position;
        }
        return sections.get(s).getItemId(row);
    }

    @Override
    public int getViewTypeCount() {
        return keptTypeCount >= 0 ? keptTypeCount : countViewTypes();
    }

    @Override
    public int getItemViewType(int position) {
        int s = sectionAt(position);
        if (s < 0) {
            return IGNORE_ITEM_VIEW_TYPE;
        }
        int row = position - sectionStart(s) - 1;
        if (row < 0) {
            return TYPE_SECTION_HEADER;
        }
        Adapter section = sections.get(s);
        int inner = section.getItemViewType(row);
        if (inner < 0 || inner >= typesOf(section)) {
            return IGNORE_ITEM_VIEW_TYPE;
        }
        int type = 1 + inner;
        for (int i = 0; i < s; i++) {
            type += typesOf(sections.get(i));
        }
        return type < getViewTypeCount() ? type : IGNORE_ITEM_VIEW_TYPE;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        int s = sectionAt(position);
        if (s < 0) {
            return false;
        }
        int row = position - sectionStart(s) - 1;
        if (row < 0) {
            return false;
        }
        Adapter section = sections.get(s);
        return !(section instanceof ListAdapter) || ((ListAdapter) section).isEnabled(row);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int s = requireSection(position);
        int row = position - sectionStart(s) - 1;
        if (row >= 0) {
            return sections.get(s).getView(row, convertView, parent);
        }
        View header = convertView;
        if (header == null || header.getId() != R.id.list_header_title) {
            header = inflater.inflate(R.layout.list_header, parent, false);
        }
        String title = headers.get(s);
        ((TextView) header.findViewById(R.id.list_header_title)).setText(title == null ? "" : title);
        return header;
    }

    /**
     * Index of the section holding this list position (its header or one of its rows), or -1 when
     * the position is outside the list.
     */
    private int sectionAt(int position) {
        if (position < 0) {
            return -1;
        }
        int start = 0;
        for (int i = 0; i < sections.size(); i++) {
            start += 1 + sections.get(i).getCount();
            if (position < start) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Same as sectionAt, for the methods that cannot answer about a row that does not exist.
     */
    private int requireSection(int position) {
        int s = sectionAt(position);
        if (s < 0) {
            throw new IndexOutOfBoundsException("No row at " + position + " of " + getCount());
        }
        return s;
    }

    /**
     * List position of a section's header.
     */
    private int sectionStart(int section) {
        int start = 0;
        for (int i = 0; i < section; i++) {
            start += 1 + sections.get(i).getCount();
        }
        return start;
    }

    private int countViewTypes() {
        int count = 1;
        for (Adapter section : sections) {
            count += typesOf(section);
        }
        return count;
    }

    private static int typesOf(Adapter section) {
        return Math.max(1, section.getViewTypeCount());
    }
}
