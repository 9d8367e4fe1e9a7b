/*
 * Feeds a spinner from a Tree whose root node is left out: each position maps to a node in
 * depth-first pre-order over the root's children, and that walk is redone from the current tree on
 * every call, so getCount, getItem and getPositionOfItem agree with each other. The closed spinner
 * shows the selected node's path as slash-joined formatted data from the first level down. The
 * drop-down list shows each node's own formatted data indented by its depth, with an optional
 * count beside it. updateData swaps the tree and notifies observers so the rows are rebuilt.
 */
package com.ralbetix.multichildspinner;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.google.common.collect.FluentIterable;

import java.util.List;

/**
 * This class adapts data from the {@link Tree} data structure to a spinner. The selected item
 * shows its full path from the root, while the drop-down list shows all items (excluding the root)
 * indented by their depth in the tree.
 */
public class MultiChildAdapter<T extends MultiChildAdapter.MultiChildAdapterItem> extends BaseAdapter {
    /** Prefix shown before the data of nested items */
    private static final String ITEM_DECORATOR = "|-";
    /**
     * Indent step per depth level, in dp.
     */
    private static final int DEFAULT_LEFT_PADDING = 16;
    /**
     * Replaced only through updateData; every position lookup reads it afresh.
     */
    private Tree<T> iTree;
    /**
     * Decides whether drop-down rows show the unscanned count view or hide it.
     */
    private boolean iIsDisplayUnscannedCount;

    public MultiChildAdapter(@NonNull final Tree<T> iTree, boolean iIsDisplayUnscannedCount) {
        this.iTree = iTree;
        this.iIsDisplayUnscannedCount = iIsDisplayUnscannedCount;
    }

    @Override
    public int getCount() {
        // Starting from the root's children excludes the root, so a tree holding only its root
        // gives a count of 0.
        return FluentIterable.from(iTree.depthFirstPreOrder(iTree.getRootNode().getChildren()))
                .size();
    }

    @Override
    public Tree.TreeNode<T> getItem(final int position) {
        // Each call walks the whole tree again; a position at or past getCount leaves an empty
        // list, and next() then throws NoSuchElementException.
        return FluentIterable.from(
                iTree.depthFirstPreOrder(iTree.getRootNode().getChildren()))
                .skip(position)
                .toList()
                .iterator()
                .next();
    }

    public int getPositionOfItem(final T data) {
        // Matches by equals on the data, so with duplicates the first node in pre-order wins;
        // returns -1 when no node holds equal data.
        return FluentIterable.from(
                iTree.depthFirstPreOrder(iTree.getRootNode().getChildren()))
                .transform(node -> node.getData())
                .toList()
                .indexOf(data);
    }

    @Override
    public long getItemId(final int position) {
        // Ids are plain positions, so they shift whenever the tree changes.
        return position;
    }

    private String getItemFullPath(final T item) {

        final StringBuilder path = new StringBuilder();
        final List<T> nodeFullPath = iTree.getNodeFullPath(item);
        for (T data : nodeFullPath) {
            // Every entry equal to the first (root) entry is skipped, not only index 0. Example: a
            // path R, A, B gives "A/B/", with a trailing slash.
            if (nodeFullPath.get(0).equals(data)) {
                //skip the ROOT node
                continue;
            }
            path.append(data.getFormattedData());
            path.append("/");
        }
        return path.toString();
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {

        // Inflate spinner item view
        View view = convertView;
        if (view == null) {
            // attachToRoot is false because the spinner adds the returned view to its parent
            // itself.
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.spinner_item, parent,
                    false);
        }

        // Show appropriate item data
        final TextView text = view.findViewById(R.id.text_item);

        final T item = getItem(position).getData();
        String value = getItemFullPath(item);

        text.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        text.setText(value);
        //Workaround to get marquee working
        text.setSelected(true);

        return view;
    }

    public void updateData(@NonNull final Tree<T> tree) {
        this.iTree = tree;
        notifyDataSetChanged();
    }

    private void setLeftPadding(View view, int padding) {
        view.setPadding(padding, view.getPaddingTop(), view.getPaddingRight(),
                view.getPaddingBottom());
    }

    /**
     * Converts dp to pixels using densityDpi over the 160 dpi baseline. Example: depth 2 gives 32
     * dp, which at 320 dpi is 32 * 2 = 64 px.
     */
    private float getLeftPadding(int depth, Context context) {
        int paddingInDp = depth * DEFAULT_LEFT_PADDING;
        return paddingInDp * ((float) context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    /**
     * Same conversion for one indent step, e.g. 16 dp becomes 32 px at 320 dpi.
     */
    public float getDefaultLeftPadding(Context context) {
        return DEFAULT_LEFT_PADDING * ((float) context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);

    }

    @Override
    public View getDropDownView(final int position, final View convertView, final ViewGroup parent) {

        final ViewHolder viewHolder;
        View view = convertView;

        // A recycled row already carries its ViewHolder in the tag, so the findViewById lookups
        // run only once per inflated view.
        if (view != null) {
            viewHolder = (ViewHolder) view.getTag();
        } else {
            // Inflate spinner item view
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.spinner_item, parent,
                    false);

            viewHolder = new ViewHolder();
            viewHolder.iText = view.findViewById(R.id.text_item);
            viewHolder.iCount = view.findViewById(R.id.unscanned_count_text);
            view.setTag(viewHolder);

        }

        // Children of the root have depth 1, so first-level items are never indented past one
        // step.
        int depth = iTree.elementDepth(getItem(position));

        // Example: a grandchild of the root (depth 2) gets 32 dp of padding and the text "|-"
        // followed by its data.
        if (depth > 1) {
            setLeftPadding(viewHolder.iText,
                    (int) getLeftPadding(depth, parent.getContext()));
            String value =
                    String.format("%s%s",
                            ITEM_DECORATOR,
                            getItem(position).getData().getFormattedData());
            viewHolder.iText.setText(value);

        } else {
            // The padding is reset here as well because a recycled row may still carry the
            // indentation of a deeper item.
            setLeftPadding(viewHolder.iText,
                    (int) getDefaultLeftPadding(parent.getContext()));
            viewHolder.iText.setText(getItem(position).getData().getFormattedData());

        }

        //Workaround to get marquee working
        viewHolder.iText.setSelected(true);
        // Visibility is set in both branches so a recycled row never keeps a stale state.
        if (iIsDisplayUnscannedCount) {
            viewHolder.iCount.setVisibility(View.VISIBLE);

        } else {
            viewHolder.iCount.setVisibility(View.GONE);
        }
        // The count text is filled even while the view is gone.
        viewHolder.iCount.setText(
                String.valueOf(getItem(position).getData().getUnscannedCount()));

        return view;
    }

    /**
     * Items supply the row text through getFormattedData and the drop-down count through
     * getUnscannedCount; getId is not read by this adapter.
     */
    public interface MultiChildAdapterItem {
        int getUnscannedCount();

        long getId();

        String getFormattedData();
    }

    /**
     * Held in the row view's tag to cache its two text views.
     */
    static final class ViewHolder {
        TextView iText;
        TextView iCount;
    }
}
