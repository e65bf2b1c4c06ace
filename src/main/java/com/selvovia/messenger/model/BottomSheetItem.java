package com.selvovia.messenger.model;

/**
 * One row of the bottom sheet: the id reported on click, the icon and the label.
 */
public class BottomSheetItem {

    public final int id;
    public final int drawableId;
    public final int stringId;

    public BottomSheetItem(final int id, final int drawableId, final int stringId) {
        this.id = id;
        this.drawableId = drawableId;
        this.stringId = stringId;
    }
}
