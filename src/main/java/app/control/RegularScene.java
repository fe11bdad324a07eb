package app.control;

import veldenia.ambi.model.Domain;

/**
 * A regular scene: member units with their states.
 */
public class RegularScene extends Scene {

    public RegularScene(Network2 network, Domain domain) {
        super(network, null);
        if (domain != null) {
            this.domain = domain;
        }
    }

    @Override
    public SceneType getType() {
        return SceneType.SceneTypeRegular;
    }
}
