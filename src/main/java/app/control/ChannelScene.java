package app.control;

import veldenia.ambi.model.Domain;

/**
 * An animation scene: steps that each play a scene for a time or wait, optionally repeated (SceneType ordinal 1).
 */
public class ChannelScene extends Scene {

    public ChannelScene(Network2 network, Domain domain) {
        super(network, null);
        if (domain != null) {
            this.domain = domain;
        }
    }

    @Override
    public SceneType getType() {
        return SceneType.SceneTypeAnimation;
    }
}
