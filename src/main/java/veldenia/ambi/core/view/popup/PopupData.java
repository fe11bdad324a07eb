package veldenia.ambi.core.view.popup;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Size and anchor of a fragment shown as a popup, passed in its arguments under
 * "CasaFragment.ARG_POPUP". Width and height are in dp; the anchor is a screen point in pixels.
 */
public class PopupData implements Parcelable {
    public final int width;
    public final int height;
    public final int anchorX;
    public final int anchorY;

    public PopupData(int width, int height, int anchorX, int anchorY) {
        this.width = width;
        this.height = height;
        this.anchorX = anchorX;
        this.anchorY = anchorY;
    }

    protected PopupData(Parcel in) {
        this.width = in.readInt();
        this.height = in.readInt();
        this.anchorX = in.readInt();
        this.anchorY = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeInt(anchorX);
        dest.writeInt(anchorY);
    }

    public static final Parcelable.Creator<PopupData> CREATOR = new Parcelable.Creator<PopupData>() {
        @Override
        public PopupData createFromParcel(Parcel in) {
            return new PopupData(in);
        }

        @Override
        public PopupData[] newArray(int size) {
            return new PopupData[size];
        }
    };
}
