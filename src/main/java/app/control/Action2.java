/*
 * Holds one control action (its type, an optional mode, an interval and an ordered scene list) and
 * serializes it into a ByteWriter packet. The factory methods build scene or mode actions. The
 * scene list is guarded by synchronizing on the list itself, so setScenes, firstSceneId and write
 * all take the same lock. write emits the type's ordinal first, then a payload whose shape depends
 * on the type; children are never encoded.
 */
package app.control;

import app.util.ByteWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class Action2 {

    public final ActionType type;
    public final List<Action2> children;
    public int mode;
    public int interval;
    public final List<Scene> scenes = new ArrayList<>();

    public Action2(ActionType actionType) {
        this.type = actionType;
        children = new ArrayList<>();
    }

    public static Action2 ofScene(ActionType actionType, Scene scene) {
        Action2 action = new Action2(actionType);
        ArrayList<Scene> scenes = new ArrayList<>();
        scenes.add(scene);
        action.setScenes(scenes);
        return action;
    }

    public static Action2 ofScenes(ActionType actionType,
                                          Collection<Scene> scenes) {
        Action2 action = new Action2(actionType);
        action.setScenes(scenes);
        return action;
    }

    public static Action2 ofMode(int mode) {
        Action2 action = new Action2(ActionType.ActionSetMode);
        action.mode = mode;
        return action;
    }

    public final void setScenes(Collection<Scene> scenes) {
        synchronized (this.scenes) {
            this.scenes.clear();
            this.scenes.addAll(scenes);
        }
    }

    /**
     * Returns 0 for an empty list, so a locally scoped action with no scene writes scene id 0.
     */
    public final int firstSceneId() {
        synchronized (scenes) {
            if (scenes.isEmpty()) {
                return 0;
            }
            return scenes.get(0).sceneId;
        }
    }

    @Override
    public String toString() {
        return "Action: type=" + type + " mode=" + mode + " interval=" + interval + " scenes=" + scenes
                + " children=" + children;
    }

    public void write(ByteWriter packet) throws IOException {
        // The ordinal is the wire code, so reordering ActionType changes the encoding; for
        // example, ActionSetMode is written as 1. Types with no case below (cycling modes, dim and
        // save, switch rest off) write only this byte.
        packet.writeByte(type.ordinal());
        switch (type) {
            case ActionSetMode:
                packet.writeByte(mode);
                break;
            case ActionSetOff:
                break;
            case ActionToggleScenes:
            case ActionScenesOn:
            case ActionScenesOff:
            case ActionCycleBetweenScenes:
            case ActionScenesOnWithDuration:
            case ActionScenesOffWithDuration: {

                ArrayList<Scene> scenes;

                // The copy is taken under the lock so that the count byte and the ids written
                // after it agree even if setScenes runs concurrently.
                synchronized (this.scenes) {
                    scenes = new ArrayList<>(this.scenes);
                }

                // The count takes a single byte, followed by one byte per scene id.
                packet.writeByte(scenes.size());

                for (Scene scene : scenes) {
                    packet.writeByte(scene.sceneId);
                }

                // Only these two list types append the interval after the ids.
                if (type == ActionType.ActionScenesOnWithDuration || type == ActionType.ActionScenesOffWithDuration) {
                    packet.writeNumber(interval);
                }
                break;
            }

            case ActionSceneOnLocallyWithDuration:
            case ActionSceneOffLocallyWithDuration:
                packet.writeByte(firstSceneId());
                packet.writeNumber(interval);
                break;

            case ActionSceneOnLocally:
            case ActionSceneOffLocally:
            case ActionToggleSceneLocally:
                packet.writeByte(firstSceneId());
                break;

            // Writes the first and second scene ids; with scenes [3, 7] it writes 3 then 7, and
            // with [3] it writes 3 then 0.
            case ActionSwitchScene:
                packet.writeByte(firstSceneId());
                int targetScene = 0;

                synchronized (scenes) {
                    if (scenes.size() > 1) {
                        targetScene = scenes.get(1).sceneId;
                    }
                }

                packet.writeByte(targetScene);
                break;
        }
    }
}
