package app.control;

import veldenia.ambi.ui.Casa;

/**
 * Fixture infos for the units of a network in legacy fixture mode, which name their fixture by
 * type id alone. They come from the domain's fixture library; without a domain a fixture info that
 * is not loaded yet stands in.
 */
public final class FixtureFactory {

    private FixtureFactory() {
    }

    public static FixtureInfo create(int id, Casa casa) {
        if (casa != null && casa.domain != null) {
            return casa.domain.getFixtureInfo(id);
        }
        return new FixtureInfo(casa, id);
    }
}
