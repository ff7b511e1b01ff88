// Stand-in for zhukic's sectioned adapter: a RecyclerView adapter that puts a subheader row before
// the first item and between items i and i+1 wherever onPlaceSubheaderBetweenItems(i) is true.
package com.zhukic.sectionedrecyclerview;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public abstract class SectionedRecyclerViewAdapter<SH extends RecyclerView.ViewHolder, VH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_SUBHEADER = 1;
    private static final int TYPE_ITEM = 2;

    /**
     * One entry per adapter row: the item position it shows, negated minus one for a subheader
     * (whose item position is the first item after it).
     */
    private List<Integer> rows = new ArrayList<>();

    public abstract boolean onPlaceSubheaderBetweenItems(int itemPosition);

    public abstract SH onCreateSubheaderViewHolder(ViewGroup parent, int viewType);

    public abstract VH onCreateItemViewHolder(ViewGroup parent, int viewType);

    public abstract void onBindSubheaderViewHolder(SH subheaderHolder, int nextItemPosition);

    public abstract void onBindItemViewHolder(VH holder, int itemPosition);

    public abstract int getItemSize();

    private void computeRows() {
        List<Integer> list = new ArrayList<>();
        int size = getItemSize();
        for (int i = 0; i < size; i++) {
            if (i == 0 || onPlaceSubheaderBetweenItems(i - 1)) list.add(-i - 1);
            list.add(i);
        }
        rows = list;
    }

    @Override
    public int getItemCount() {
        computeRows();
        return rows.size();
    }

    @Override
    public int getItemViewType(int position) {
        return rows.get(position) < 0 ? TYPE_SUBHEADER : TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return viewType == TYPE_SUBHEADER ? onCreateSubheaderViewHolder(parent, viewType)
                : onCreateItemViewHolder(parent, viewType);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int row = rows.get(position);
        if (row < 0) onBindSubheaderViewHolder((SH) holder, -row - 1);
        else onBindItemViewHolder((VH) holder, row);
    }
}
