/*
 * Base for per-type item renderers: subclasses inflate a view in createView and fill it in bind,
 * while RendererViewHolder sets view and holder and calls onAttach.
 */
package app.recycler.renderer;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public abstract class Renderer<T> {

    public View view;
    public RecyclerView.ViewHolder holder;

    public abstract View createView(LayoutInflater inflater, ViewGroup parent);

    public abstract void bind(T model);

    /**
     * Null until RendererViewHolder assigns the created view.
     */
    public Context getContext() {
        return view != null ?
            view.getContext() : null;
    }

    public void onAttach(Activity activity) { }

}
