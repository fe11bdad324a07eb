package app.pages;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import app.control.Album;

import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

/**
 * Rows of GalleryFragment's list: one photo of the photo set per row (layout photo_item), each
 * bound to its own PhotoView, which the page keeps in holders. notifyDataSetInvalidated takes the
 * photos of the set again.
 */
public class GalleryAdapter extends BaseAdapter {
    public final GalleryFragment page;
    public final List<Album> photos = new ArrayList<>();

    public GalleryAdapter(GalleryFragment page) {
        this.page = page;
        reload();
    }

    public final void reload() {
        photos.clear();
        if (page.photoSet != null) {
            photos.addAll(page.photoSet.getPhotos());
        }
    }

    @Override
    public int getCount() {
        return photos.size();
    }

    @Override
    public Object getItem(int position) {
        return photos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Album photo = photos.get(position);
        // A row keeps its PhotoView as tag, so a recycled row is bound to its new photo again.
        PhotoView holder = page.findHolder(photo);
        ViewGroup container;
        if (holder != null) {
            container = holder.container;
        } else if (convertView != null && convertView.getTag() instanceof PhotoView) {
            container = (ViewGroup) convertView;
            holder = (PhotoView) convertView.getTag();
        } else {
            container = (ViewGroup) Casa.instance.getLayoutInflater().inflate(R.layout.photo_item, parent, false);
            holder = new PhotoView(Casa.instance);
        }
        holder.bind(photo, container, parent, page, page.editMode, null);
        if (!page.holders.contains(holder)) {
            page.holders.add(holder);
        }
        return container;
    }

    @Override
    public void notifyDataSetInvalidated() {
        reload();
        super.notifyDataSetInvalidated();
        notifyDataSetChanged();
    }
}
