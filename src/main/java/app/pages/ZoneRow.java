package app.pages;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;

import veldenia.ambi.model.EventDispatcher;
import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

import app.control.Network2;
import app.control.RegularScene;
import app.control.Scene;
import app.control.Site;
import app.util.Log2;
import app.util.UiUtils;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The Scenes tab: the visible scenes of the network, or of the site, in a grid. A tap switches a
 * scene on, or off when it is on; a long press offers to edit the scene to managers.
 */
public class ZoneRow extends Popover implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, FormListener {
    public Network2 network;
    public Site site;
    public GridView grid;
    public View emptyView;
    public final List<Scene> scenes = new ArrayList<>();
    /** The scene list is read again at the next refresh. */
    public boolean dirty = true;
    /** Tile whose menu is open, or -1. */
    public int pendingIndex = -1;
    /** First and last tile of a selection, or -1. */
    public int firstIndex = -1;
    public int lastIndex = -1;

    public final BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return scenes.size();
        }

        @Override
        public Object getItem(int position) {
            return scenes.get(position);
        }

        @Override
        public long getItemId(int position) {
            return scenes.get(position).sceneId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Scene scene = scenes.get(position);
            // Taps reach the grid's item listeners, so the row gets no click listener of its own.
            View row = ScenePickerPage.createSceneItem(Casa.instance, scene, null, false, false);
            row.setClickable(false);
            row.setBackgroundColor(UiUtils.getColor(Casa.instance,
                    position == pendingIndex ? R.color.lightgray : scene.active ? R.color.toolbarbg : R.color.transparent));
            return row;
        }
    };

    public void setContent(Network2 network, Site site) {
        this.network = network;
        this.site = site;
        dirty = true;
        refresh();
    }

    /**
     * Redraws the tiles; the scenes are read from the model first when the list is dirty.
     */
    public void refresh() {
        if (grid == null) {
            return;
        }
        if (dirty) {
            dirty = false;
            scenes.clear();
            if (network != null) {
                for (Scene scene : network.getScenes()) {
                    if (!scene.hidden) {
                        scenes.add(scene);
                    }
                }
            } else if (site != null) {
                scenes.addAll(site.getScenes(false));
            }
        }
        adapter.notifyDataSetChanged();
        if (scenes.isEmpty()) {
            showFallback();
        } else {
            emptyView.setVisibility(View.GONE);
            grid.setVisibility(View.VISIBLE);
        }
    }

    /** Shows the note that there are no scenes yet. */
    public void showFallback() {
        if (grid != null) {
            grid.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    /** Drops the highlight of the tile whose menu was open. */
    public void clearSelection(Scene scene) {
        pendingIndex = -1;
        adapter.notifyDataSetChanged();
    }

    @Override
    public View createChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log2.log(this + "onCreateView");
        View root = inflater.inflate(R.layout.scene_grid_page, container, false);
        grid = root.findViewById(R.id.scene_grid);
        emptyView = root.findViewById(R.id.scene_grid_empty);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(this);
        grid.setOnItemLongClickListener(this);
        dirty = true;
        return root;
    }

    @Override
    public void onPopupLayout() {
        EventDispatcher dispatcher = Casa.instance.domain.eventDispatcher;
        if (dispatcher != null) {
            dispatcher.register(this, null, -1L);
        }
        refresh();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        grid = null;
        emptyView = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Casa.instance.domain.removeListener(this);
    }

    /** A tap switches the scene on at full level, or off when it is on. */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Scene scene = scenes.get(position);
        Log2.log(this + " activate " + scene);
        scene.setLevel(scene.active ? 0.0f : 1.0f);
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        Network2 owner = scenes.get(position).network;
        if (owner == null || !owner.isManager()) {
            return false;
        }
        pendingIndex = position;
        adapter.notifyDataSetChanged();
        MenuDialog menu = MenuDialog.create(Casa.instance);
        menu.addItem(R.string.btn_edit, this);
        menu.addItem(R.string.btn_copy, this);
        menu.addItem(R.string.btn_delete, this);
        menu.show(this, "SceneMenu", view);
        return true;
    }

    /** The menu of a tile closed. */
    @Override
    public void onDestroyOptionsMenu() {
        clearSelection(null);
    }

    /** Managers get "add", which asks for the name of a new scene. */
    @Override
    public boolean updateNavigation(boolean completed) {
        if (!super.updateNavigation(completed)) {
            return false;
        }
        ActionBarHelper bar = getActionBarController();
        if (bar != null && isVisible() && network != null && network.isManager()) {
            bar.setRightButton("", "add", UiUtils.getDrawable(Casa.instance, R.drawable.icon_add), this, true);
        }
        return true;
    }

    @Override
    public void onClick(View view) {
        if (view.getTag() == "add") {
            showNameDialog();
            return;
        }
        if (pendingIndex < 0 || pendingIndex >= scenes.size()) {
            return;
        }
        Scene scene = scenes.get(pendingIndex);
        if (view.getId() == R.string.btn_edit) {
            openScene(scene);
        } else if (view.getId() == R.string.btn_copy) {
            scene.network.addScene(scene.createCopy(), 0, true);
        } else if (view.getId() == R.string.btn_delete) {
            scene.network.removeScene(scene, true);
        }
    }

    /**
     * Asks for the name of a new scene; a name is required. The new scene is added to the network
     * and opened on the scene page, where its lamps are chosen.
     */
    public void showNameDialog() {
        View view = Casa.instance.getLayoutInflater().inflate(R.layout.dialog_scene_name, null);
        final EditText input = (EditText) view.findViewById(R.id.scene_name);
        UiUtils.showKeyboard(Casa.instance, input);
        DialogInterface.OnClickListener create = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String name = input.getText().toString().trim();
                if (!UiUtils.hasText(name) || network == null) {
                    return;
                }
                Scene scene = new RegularScene(network, Casa.instance.domain);
                scene.setName(name);
                network.addScene(scene, 0, true);
                openScene(scene);
            }
        };
        AlertDialog.Builder builder = UiUtils.createDialogBuilder(Casa.instance, R.string.control_enterName, null,
                -1, null, R.string.btn_ok, create, R.string.btn_cancel, null);
        builder.setView(view);
        UiUtils.showDialog(Casa.instance, "sceneName", builder, true);
    }

    /**
     * Opens the scene page on a copy of the scene; the page hands the copy back when done.
     */
    public void openScene(Scene scene) {
        SceneFragment.show(scene, Casa.instance, null);
    }

    @Override
    public void onSceneAdded(Scene scene) {
        dirty = true;
        refresh();
    }

    @Override
    public void onSceneRemoved(Scene scene) {
        dirty = true;
        refresh();
    }

    @Override
    public void onSceneChanged(Scene scene) {
        dirty = true;
        refresh();
    }

    @Override
    public void onSceneActivated(Scene scene) {
        refresh();
    }

    @Override
    public void showHelp() {
        HelpDialog dialog = HelpDialog.create(Casa.instance, this);
        dialog.addIconRow(R.drawable.icon_tap, R.string.help_scenes_tap, UiUtils.highlightFilter);
        dialog.addIconRow(R.drawable.icon_hold, R.string.help_scenes_hold, UiUtils.highlightFilter);
        dialog.show(Casa.instance.getSupportFragmentManager(), "ScenesHelp");
    }
}
