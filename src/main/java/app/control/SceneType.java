/*
 * Scene kinds, with ALL_VALUES caching values() so that lookups avoid a new array each time.
 */
package app.control;

public enum SceneType {
    SceneTypeRegular,
    SceneTypeAnimation,
    SceneTypeConditional;

    public static final SceneType[] ALL_VALUES = values();
}
