/*
 * Wraps a renderer in a view holder: the renderer inflates its own view, which becomes the
 * holder's itemView, and receives back-references to that view and the holder. The constructor
 * then walks the parent's ContextWrapper chain to the first Activity and calls onAttach with it.
 */
package app.recycler.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.recycler.renderer.Renderer;

public class RendererViewHolder<T> extends RecyclerView.ViewHolder {

    public final Renderer renderer;

    public RendererViewHolder(ViewGroup parent, Renderer renderer) {
        super(renderer.view = renderer.createView(LayoutInflater.from(parent.getContext()), parent));
        this.renderer = renderer;
        this.renderer.holder = this;
        Context context = parent.getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                this.renderer.onAttach(activity);
                return;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        // Reached when the chain ends without an Activity.
        throw new IllegalStateException("Context does not stem from an activity: " + parent.getContext());
    }

}
