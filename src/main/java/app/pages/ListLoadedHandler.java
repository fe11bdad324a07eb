package app.pages;

import app.control.Cell;
import app.control.Gateway;
import app.control.Scene;

import java.util.List;

/**
 * Part of the {@link LampPage} class.
 */
public final class ListLoadedHandler implements ListCallback {
    public final LampPage controller;
    public final boolean isLocal;
    public final Gateway target;

    /**
     * Only the first element is read, and an empty list applies nothing. The element must match
     * isLocal: a Scene when true, a Cell otherwise, or the cast throws ClassCastException. The
     * index is passed as decimal text, so 7 becomes "7".
     */
    @Override
    public final void onSelected(List fixtures) {
        if (!fixtures.isEmpty())
            controller.applyParameterValue(target, Integer.toString(isLocal ? ((Scene) fixtures.get(0)).sceneId : ((Cell) fixtures.get(0)).index));
    }


    /**
     * Constructor just takes the parameters.
     * @param controller {@link LampPage} reference.
     * @param isLocal Whether the first item is read as a {@link Scene} instead of a {@link Cell}.
     * @param target {@link Gateway} reference.
     */
    public ListLoadedHandler(LampPage controller, boolean isLocal, Gateway target) {
        this.controller = controller;
        this.isLocal = isLocal;
        this.target = target;
    }
}
