package app.control;

import veldenia.ambi.model.Domain;

/**
 * A conditional scene: conditions that each, from their time on, play their scenes (SceneType ordinal 2).
 */
public class ControlScene extends Scene {

    public ControlScene(Network2 network, Domain domain) {
        super(network, null);
        if (domain != null) {
            this.domain = domain;
        }
    }

    @Override
    public SceneType getType() {
        return SceneType.SceneTypeConditional;
    }
}
