/*
 * Abstract base renderer for an empty-list placeholder. It builds the row and binds the icon,
 * label and action views to public fields, and leaves binding the data to subclasses.
 */
package veldenia.ambi.ui.base.recyclerView;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import veldenia.sylvania.R;

import app.recycler.renderer.Renderer;

public abstract class BaseEmptyListRenderer<T> extends Renderer<T>
{
    @BindView(R.id.empty_list_icon) public ImageView iconView;
    @BindView(R.id.empty_list_label) public TextView labelView;
    @BindView(R.id.empty_list_action) public TextView actionView;

    @Override
    public View createView(LayoutInflater layoutInflater, ViewGroup rootView)
    {
        // Passing attachToRoot false leaves attaching the row to the list itself.
        View view = layoutInflater.inflate(R.layout.layout_empty_list, rootView, false);

        ButterKnife.bind(this, view);
        return view;
    }
}
