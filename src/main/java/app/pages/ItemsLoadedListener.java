/*
 * Takes the first scene from a selection list and adds it to the event page's event as a new
 * entry. An empty list or a null first item is ignored.
 */
package app.pages;

import app.control.Scene;
import app.control.SceneEntry;

import veldenia.ambi.ui.Casa;

import java.util.List;

public final class ItemsLoadedListener implements ListCallback
{
    public final EventPage presenter;

    public ItemsLoadedListener(EventPage presenter)
    {
        this.presenter = presenter;
    }

    @Override
    public final void onSelected(List list)
    {
        EventPage presenter = this.presenter;
        if (!list.isEmpty())
        {
            Scene scene = (Scene) list.get(0);
            if (scene != null)
            {
                SceneEntry entry = new SceneEntry(Casa.instance, scene);
                // The scene list is rebuilt, the page marked dirty and the Done button updated
                // only when add reports that the entry was taken.
                if (presenter.event.add(entry))
                {
                    presenter.rebuildSceneList();
                    presenter.dirty = true;
                    presenter.updateDoneButton();
                }
            }
        }
    }
}
