package veldenia.ambi.ui.help.items;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Help row with an icon (a drawable resource) in the left column, drawn by IconHelpRenderer. The
 * color is a color resource that tints the icon; -1 keeps the icon's own colors.
 */
public class IconHelpItem extends HelpItem {
    public final int icon;
    public final int color;

    public IconHelpItem(int icon, int color, int content) {
        super(content);
        this.icon = icon;
        this.color = color;
    }

    protected IconHelpItem(Parcel in) {
        super(in);
        this.icon = in.readInt();
        this.color = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(icon);
        dest.writeInt(color);
    }

    public static final Parcelable.Creator<IconHelpItem> CREATOR = new Parcelable.Creator<IconHelpItem>() {
        @Override
        public IconHelpItem createFromParcel(Parcel in) {
            return new IconHelpItem(in);
        }

        @Override
        public IconHelpItem[] newArray(int size) {
            return new IconHelpItem[size];
        }
    };
}
