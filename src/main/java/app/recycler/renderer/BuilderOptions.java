package app.recycler.renderer;

/**
 * Options that a RendererRegistry may be built with. The registry reads none of them and every
 * caller passes null; renderers are always created through their no-argument constructors.
 */
public final class BuilderOptions {
}
