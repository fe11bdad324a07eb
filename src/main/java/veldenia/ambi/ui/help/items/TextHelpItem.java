/*
 * Help row whose left column is a text label, given as a string resource id. It parcels the base
 * width and content first and its label last, and CREATOR rebuilds it by reading in that same
 * order.
 */
package veldenia.ambi.ui.help.items;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Help row with a text label (a string resource) in the left column, drawn by TextHelpRender.
 */
public class TextHelpItem extends HelpItem {
    public final int label;

    public TextHelpItem(int label, int content) {
        super(content);
        this.label = label;
    }

    protected TextHelpItem(Parcel in) {
        // The base fields are read before the label, matching writeToParcel, because a Parcel is
        // read back in the order it was written.
        super(in);
        this.label = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(label);
    }

    public static final Parcelable.Creator<TextHelpItem> CREATOR = new Parcelable.Creator<TextHelpItem>() {
        @Override
        public TextHelpItem createFromParcel(Parcel in) {
            return new TextHelpItem(in);
        }

        @Override
        public TextHelpItem[] newArray(int size) {
            return new TextHelpItem[size];
        }
    };
}
