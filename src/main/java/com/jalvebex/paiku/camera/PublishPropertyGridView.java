/*
 * Builds a vertical grid of toggle buttons, one per property name, with columnCount cells per row
 * and thin dividers, and tracks how many are selected. Each RowView gets its own slice of names
 * and, when the image array covers that slice, icons; each button carries its overall index as a
 * string tag. Clicks toggle the selected state, update mSelectedCount across all rows and report
 * select, deselect or limit reached to the listener. A maxSelectionCount of 1 makes the grid act
 * as a single choice, and 0 or less sets no limit. selectAll and deSelectAll simulate clicks, so
 * they go through the same limit and listener path.
 */
package com.jalvebex.paiku.camera;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.jalvebex.paiku.R;

public class PublishPropertyGridView extends LinearLayout {
    private int mMaxSelectionCount = 0;
    /**
     * Counts selected buttons across every row; the row click handlers update it, and the limit
     * check compares against it.
     */
    private int mSelectedCount = 0;

    public PublishPropertyGridView(Context context,
                                   OnPropertySelectionListener l,
                                   int columnCount,
                                   String[] propertyNames,
                                   int[] propertyImagesId,
                                   int maxSelectionCount) {
        super(context);

        mMaxSelectionCount = maxSelectionCount;
        // For example, 7 names in 3 columns give ceil(7 / 3) = 3 rows, and the last row gets 7 - 6
        // = 1 name.
        int rowCount = (int) Math.ceil((float)propertyNames.length / columnCount);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        setLayoutParams(p);

        setOrientation(LinearLayout.VERTICAL);
        setBackgroundResource(R.drawable.bg_publish_property_frame);
        for(int i = 0; i < rowCount; i++) {
            int length = columnCount;
            if (i * columnCount + length > propertyNames.length) {
                length = propertyNames.length - i * columnCount;
            }
            String[] names = new String[length];
            System.arraycopy(propertyNames, i * columnCount,
                    names, 0, length);
            int[] imageIDs = null;
            // Icons are used for a row only if the array covers the whole slice; otherwise
            // imageIDs stays null and that row shows "#"-prefixed text.
            if (propertyImagesId != null) {
                if (propertyImagesId.length >= (i * columnCount + length)) {
                    imageIDs = new int[length];
                    System.arraycopy(propertyImagesId, i * columnCount,
                            imageIDs, 0, length);
                }
            }
            ViewGroup aRow = new RowView(context, l, i, columnCount, names, imageIDs);
            addView(aRow);

            // Dividers go between rows only; they are plain Views, not ViewGroups, so selectAll
            // and deSelectAll skip them.
            if (i < (rowCount - 1)) {
                View divider = new View(context);
                divider.setLayoutParams(new LinearLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT,
                        getResources().getDimensionPixelSize(R.dimen.divider_line_height)));
                divider.setBackgroundResource(R.color.color_kas_line);
                addView(divider);
            }
        }
    }

    /**
     * Clicks each unselected button in turn, so a limit stops the selection once it is reached and
     * the listener gets onPropertySelectReachesMax for each button past it; with a limit of 1, the
     * last button ends up selected. Blank cells have no click listener, so clicking them changes
     * nothing.
     */
    public void selectAll() {
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View aChild = getChildAt(i);
            if (aChild instanceof ViewGroup) {
                int subChildCount = ((ViewGroup) aChild).getChildCount();
                for (int j = 0; j < subChildCount; j++) {
                    View aSubChild = ((ViewGroup) aChild).getChildAt(j);
                    if (aSubChild instanceof Button) {
                        if (!aSubChild.isSelected()) {
                            aSubChild.performClick();
                        }
                    }
                }
            }
        }
    }

    /**
     * Clicks each selected button, so the count drops to zero and onPropertyDeselected fires once
     * per button.
     */
    public void deSelectAll() {
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View aChild = getChildAt(i);
            if (aChild instanceof ViewGroup) {
                int subChildCount = ((ViewGroup) aChild).getChildCount();
                for (int j = 0; j < subChildCount; j++) {
                    View aSubChild = ((ViewGroup) aChild).getChildAt(j);
                    if (aSubChild instanceof Button) {
                        if (aSubChild.isSelected()) {
                            aSubChild.performClick();
                        }
                    }
                }
            }
        }
    }

    /**
     * Inner class, so its click handlers read and change the outer grid's mSelectedCount and
     * mMaxSelectionCount.
     */
    private class RowView extends LinearLayout {
        private OnPropertySelectionListener mListener;

        public RowView(Context context,
                       OnPropertySelectionListener l,
                       final int rowIndex,
                       final int columnCount,
                       final String[] propertyNames,
                       final int[] propertyImagesId) {
            super(context);
            mListener = l;
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    getResources().getDimensionPixelSize(R.dimen.publish_property_row_height));
            p.weight = 1.0f;
            setLayoutParams(p);
            setOrientation(LinearLayout.HORIZONTAL);

            // Always creates columnCount cells so a short last row keeps the same cell widths;
            // cells past the names get no text and no listener.
            for(int i = 0; i < columnCount; i++) {
                Button button = new Button(context);
                button.setLines(1);
                button.setEllipsize(TextUtils.TruncateAt.END);
                button.setBackgroundResource(R.color.clearColor);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT,
                        LayoutParams.MATCH_PARENT);
                params.weight = 1.0f;
                button.setLayoutParams(params);
                button.setClickable(true);
                // The tag holds the overall index, for example row 2, column 1 of 3 columns gives
                // "7", which the listener receives.
                button.setTag(Integer.toString(rowIndex * columnCount + i));
                button.setTextColor(
                        getResources().getColorStateList(R.color.selector_publish_property_text_color));
                button.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimension(R.dimen.text_size_large));
                // Text is shown plain next to an icon, or with a "#" prefix when no icon is
                // available.
                if (i < propertyNames.length) {
                    if (propertyImagesId != null && propertyImagesId.length > i) {
                        button.setText(propertyNames[i]);
                        button.setCompoundDrawablesWithIntrinsicBounds(
                                propertyImagesId[i], 0, 0, 0);
                    } else {
                        button.setText("#" + propertyNames[i]);
                    }

                    button.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int index = Integer.parseInt((String) v.getTag());
                            if (v.isSelected()) {
                                // Already selected.
                                v.setSelected(false);
                                // Clamped at zero so the count never goes negative.
                                mSelectedCount = Math.max(--mSelectedCount, 0);
                                if (mListener != null) {
                                    mListener.onPropertyDeselected(index);
                                }
                            } else {
                                // Need to select.
                                // if mMaxSelectionCount == 1, then treat this property selector as selector spinner
                                if (mMaxSelectionCount == 1) {
                                    PublishPropertyGridView.this.deSelectAll();
                                }
                                // The limit applies only when positive; with 0 or less, the count
                                // never blocks a selection.
                                if (mSelectedCount == mMaxSelectionCount
                                        && mMaxSelectionCount > 0) {
                                    // Selection count reaches max.
                                    if (mListener != null) {
                                        mListener.onPropertySelectReachesMax();
                                    }
                                } else {
                                    // Can still add more properties.
                                    v.setSelected(true);
                                    mSelectedCount++;
                                    if (mListener != null) {
                                        mListener.onPropertySelected(index);
                                    }
                                }
                            }
                        }
                    });
                } else {
                    // No more properties, set the blank button to unclickable.
                    button.setText("");
                    button.setClickable(false);
                }

                addView(button);

                if (i < (columnCount - 1)) {
                    View divider = new View(context);
                    divider.setLayoutParams(new LinearLayout.LayoutParams(
                            getResources().getDimensionPixelSize(R.dimen.divider_line_height),
                            LayoutParams.MATCH_PARENT));
                    // Dividers beside blank cells are made transparent so the short row shows no
                    // lines where there are no buttons.
                    if (i < propertyNames.length) {
                        divider.setBackgroundResource(R.color.color_kas_line);
                    } else {
                        divider.setBackgroundColor(getResources().getColor(R.color.clearColor));
                    }
                    addView(divider);
                }
            }
        }
    }

    public interface OnPropertySelectionListener {
        void onPropertyDeselected(int index);
        void onPropertySelected(int index);
        void onPropertySelectReachesMax();
    }

}
