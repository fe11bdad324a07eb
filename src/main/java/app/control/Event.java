package app.control;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A schedule event of a network: at startTime its target scenes turn on at their levels, faded in
 * over fadeTime seconds, and they turn off at endTime or, without one, duration minutes later.
 * Events with a siteId above 0 are the network's copies of a site event, one in each network of
 * the site. Network2 stores them in "events" (loadEvents / exportEvents). Pages edit a copy: copy()
 * remembers the original id in copyIndex, and the result goes back through replaceWith, or through
 * apply when it is a new event (copyIndex 0).
 */
public class Event implements BitmapSource {
    public Network2 network;
    public int id;
    public int siteId;
    public int revision;
    public boolean enabled;
    public boolean overridePresence;
    public EventType type;
    public TimeSchedule startTime;
    public TimeSchedule endTime;
    public int duration;
    public int fadeTime;
    public final List<SceneEntry> sceneEntries;
    public int copyIndex;

    /**
     * A new event is enabled, at revision 1, with no times and no scenes.
     */
    public Event(Network2 network) {
        this.network = network;
        this.revision = 1;
        this.enabled = true;
        this.type = EventType.EventTypeSchedule;
        this.sceneEntries = new ArrayList<>();
    }

    public List<SceneEntry> getTargets() {
        synchronized (sceneEntries) {
            return new ArrayList<>(sceneEntries);
        }
    }

    public void setTargets(List<SceneEntry> targets) {
        synchronized (sceneEntries) {
            sceneEntries.clear();
            if (targets != null) {
                sceneEntries.addAll(targets);
            }
        }
    }

    /**
     * Adds the entry unless it has no scene or its scene already has an entry.
     */
    public boolean add(SceneEntry entry) {
        if (entry == null || entry.scene == null) {
            return false;
        }
        synchronized (sceneEntries) {
            for (SceneEntry e : sceneEntries) {
                if (e.scene == entry.scene) {
                    return false;
                }
            }
            sceneEntries.add(entry);
        }
        return true;
    }

    public void removeEntry(SceneEntry entry) {
        synchronized (sceneEntries) {
            sceneEntries.remove(entry);
        }
    }

    /**
     * The site of a site event, null for the network's own events.
     */
    public Site getSite() {
        return siteId > 0 && network != null ? network.site : null;
    }

    /**
     * Minutes from the start until the scenes turn off, used when there is no end time.
     */
    public void setDuration(int minutes) {
        this.duration = Math.max(0, minutes);
    }

    public void setCopyIndex(int index) {
        this.copyIndex = index;
    }

    /**
     * A copy for editing, with copies of the times and entries. copyIndex holds this event's id.
     */
    public Event copy() {
        Event copy = new Event(network);
        copy.id = id;
        copy.siteId = siteId;
        copy.revision = revision;
        copyFields(this, copy);
        copy.copyIndex = id;
        return copy;
    }

    public static void copyFields(Event from, Event to) {
        to.enabled = from.enabled;
        to.overridePresence = from.overridePresence;
        to.type = from.type;
        to.startTime = from.startTime != null ? from.startTime.copy() : null;
        to.endTime = from.endTime != null ? from.endTime.copy() : null;
        to.duration = from.duration;
        to.fadeTime = from.fadeTime;
        ArrayList<SceneEntry> entries = new ArrayList<>();
        for (SceneEntry entry : from.getTargets()) {
            SceneEntry e = entry.copy();
            e.bindNetwork(to.network);
            entries.add(e);
        }
        to.setTargets(entries);
    }

    /**
     * Adds this new event to its network. A site event also goes to the site's other networks; one
     * whose siteId is taken gets the next free one.
     */
    public void apply() {
        Network2 n = network;
        if (n == null) {
            return;
        }
        Site site = getSite();
        if (site != null && n.findEventBySiteId(siteId) != null) {
            int max = 0;
            for (Network2 other : site.networks) {
                for (Event e : other.getSiteEvents()) {
                    max = Math.max(max, e.siteId);
                }
            }
            siteId = max + 1;
        }
        copyIndex = 0;
        n.addEvent(this, true);
        if (site != null) {
            for (Network2 other : site.networks) {
                if (other != n) {
                    bindNetwork(other);
                }
            }
        }
    }

    /**
     * Takes over the settings and scenes of an edited copy and raises the revision (2000 starts a
     * new generation). The copies of a site event in the other networks follow.
     */
    public void replaceWith(Event edited) {
        if (edited == null || edited == this) {
            return;
        }
        copyFields(edited, this);
        if (++revision >= 2000 && network != null) {
            network.nextGeneration();
        }
        if (network != null) {
            network.notifyChanged();
        }
        Site site = getSite();
        if (site != null) {
            for (Network2 other : site.networks) {
                Event e = other != network ? other.findEventBySiteId(siteId) : null;
                if (e != null) {
                    copyFields(this, e);
                    e.revision = revision;
                    other.notifyChanged();
                }
            }
        }
    }

    /**
     * Removes the event from its network; a site event from every network of the site.
     */
    public void delete() {
        Site site = getSite();
        if (site != null) {
            int sid = siteId;
            for (Network2 other : site.networks) {
                Event e = other.findEventBySiteId(sid);
                if (e != null) {
                    other.removeEvent(e, true);
                }
            }
        }
        if (network != null) {
            network.removeEvent(this, true);
        }
    }

    /**
     * Puts this event in target. A site event gets a copy there, pointing at target's copies of
     * the site scenes, unless target already has it; any other event moves to target.
     */
    public void bindNetwork(Network2 target) {
        if (target == null) {
            return;
        }
        if (siteId > 0 && target != network) {
            if (target.findEventBySiteId(siteId) == null) {
                Event copy = new Event(target);
                copy.siteId = siteId;
                copy.revision = revision;
                copyFields(this, copy);
                target.addEvent(copy, true);
            }
            return;
        }
        network = target;
        for (SceneEntry entry : getTargets()) {
            entry.bindNetwork(target);
        }
    }

    // ----- BitmapSource -----

    /**
     * The names of the target scenes, joined.
     */
    @Override
    public String name() {
        ArrayList<Scene> scenes = new ArrayList<>();
        for (SceneEntry entry : getTargets()) {
            if (entry.scene != null) {
                scenes.add(entry.scene);
            }
        }
        return Scene.joinNames(scenes);
    }

    /**
     * The start date and time, or null without a start.
     */
    @Override
    public String getSubtitle() {
        return startTime != null ? startTime.getDateText() + " " + startTime.getTimeText() : null;
    }

    @Override
    public String getIconPath() {
        return null;
    }

    @Override
    public int getCount() {
        return 0;
    }

    @Override
    public Bitmap getBitmap() {
        Casa casa = network != null ? network.domain.casa : Casa.instance;
        return BitmapFactory.decodeResource(casa.getResources(), R.drawable.icon_clock);
    }

    @Override
    public String toString() {
        return "Event(id=" + id + ", site=" + siteId + ", rev=" + revision + ", enabled=" + enabled + ", start="
                + startTime + ", end=" + endTime + ", scenes=" + sceneEntries.size() + ")";
    }
}
