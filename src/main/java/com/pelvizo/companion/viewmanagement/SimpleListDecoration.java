/*
 * Decorates a RecyclerView by either drawing a divider drawable after each visible child or only
 * reserving blank space, along one orientation. getItemOffsets reserves the gap below each item
 * (vertical) or to its right (horizontal), sized from the divider's intrinsic size or from
 * spaceWidth. onDraw paints the divider into that reserved gap, and it does so only when a divider
 * was given.
 */
package com.pelvizo.companion.viewmanagement;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/***
 * Simple item decoration for RecyclerView.
 */
public class SimpleListDecoration extends RecyclerView.ItemDecoration {

    protected int orientation;
    protected Drawable divider;
    protected int spaceWidth;

    /**
     * Constructor.
     */
    public SimpleListDecoration(int orientation, Drawable divider) {
        // Validates first, so an invalid orientation throws before any field is set.
        this.setOrientation(orientation);
        this.divider = divider;
    }

    /**
     * Constructor for spacing decoration.
     */
    public SimpleListDecoration(int orientation, int spaceWidth) {
        this.setOrientation(orientation);
        this.spaceWidth = spaceWidth;
    }

    public final void setOrientation(int orientation){
        // Only RecyclerView.VERTICAL and HORIZONTAL are accepted; anything else throws
        // IllegalArgumentException.
        if(orientation != RecyclerView.VERTICAL && orientation != RecyclerView.HORIZONTAL){
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // This flag is only for dividers.
        if(divider != null) {
            // Spacing-only decorations have no drawable, so their gap is left empty.
            if(orientation == RecyclerView.VERTICAL) {
                drawVertical(c, parent);
            } else {
                drawHorizontal(c, parent);
            }
        }
    }

    public void drawVertical(Canvas c, RecyclerView parent) {
        // The divider spans the content width inside the padding and starts just past the child's
        // bottom margin. For example, a child bottom of 200, a margin of 8 and a divider 2 high
        // give bounds from 208 to 210.
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();

        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);

            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            int top = child.getBottom() + params.bottomMargin;
            int bottom = top + divider.getIntrinsicHeight();

            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }

    public void drawHorizontal(Canvas c, RecyclerView parent) {
        // Mirrors drawVertical: the divider spans the padded height and starts after the child's
        // right margin.
        int top = parent.getPaddingTop();
        int bottom = parent.getHeight() - parent.getPaddingBottom();

        int childCount = parent.getChildCount();
        for(int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);

            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            int left = child.getRight() + params.rightMargin;
            int right = left + divider.getIntrinsicWidth();

            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Only the bottom or right edge is offset, so every item, including the last, gets a
        // trailing gap. With no divider and a spaceWidth of 0, outRect is left unchanged.
        if(divider != null) {
            if(orientation == RecyclerView.VERTICAL) {
                outRect.set(0, 0, 0, divider.getIntrinsicHeight());
            } else {
                outRect.set(0, 0, divider.getIntrinsicWidth(), 0);
            }
        } else if(spaceWidth != 0) {
            if(orientation == RecyclerView.VERTICAL) {
                outRect.set(0, 0, 0, spaceWidth);
            } else {
                outRect.set(0, 0, spaceWidth, 0);
            }
        }
    }
}
