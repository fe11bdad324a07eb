package veldenia.ambi.ui.help.items;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One row of the help list: a description string resource next to a label or an icon. Items travel
 * to HelpDialogFragment in its arguments, so they are Parcelable; each subclass has its own
 * CREATOR.
 */
public abstract class HelpItem implements Parcelable {
    /**
     * Minimum width of the label or icon column in pixels; -1 leaves the layout's own width.
     */
    public int width;
    public final int content;

    protected HelpItem(int content) {
        this.width = -1;
        this.content = content;
    }

    protected HelpItem(Parcel in) {
        this.width = in.readInt();
        this.content = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(width);
        dest.writeInt(content);
    }
}
