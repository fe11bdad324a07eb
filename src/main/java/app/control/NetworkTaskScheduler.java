/*
 * Runs a network's background tasks one at a time from a polled step method. start builds the task
 * set from the network's flags and sets state 2 when at least one task exists, otherwise 1. step
 * calls start again while the state is not 2, picks the due idle task with the earliest run time,
 * and starts it on a later call. It then steps that task on each call and lets it go once it is
 * idle or stalled. The tasks list is locked on itself wherever it is read or changed, and step
 * selects from a copied snapshot.
 */
package app.control;

import app.core.service.task.ClosedNetworkTask;
import app.core.service.task.DemoNetworkTask;
import app.dali.device.EnergyCounterReader;
import app.dali.device.NetworkTask;
import app.util.Log2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class NetworkTaskScheduler extends NetworkTask
{
    public final List<NetworkTask> tasks = new ArrayList<>();
    public NetworkTask currentTask;
    public NetworkTask nextTask;
    public long nextRunAt;
    public long taskStartedAt;
    public long taskDeadline;

    public NetworkTaskScheduler(Network2 network) {
        super(network);
    }

    @Override
    public void start() {
        // Only a self-owned network with manager rights gets tasks. Otherwise state is left as it
        // was, so step calls start again on every call.
        if (network == null || !network.isSelfOwned() || !network.isManager()) {
            return;
        }
        // Stops and clears earlier tasks so a restart does not add duplicates.
        stop();
        schedule(3600000L, 0L);
        // gwT1 is scaled as minutes: 30 gives 1,800,000 ms. A value of 0 falls back to 10,800,000
        // ms, which is three hours.
        long l = 60L * (long)network.gwT1 * 1000L;
        if (l == 0L) {
            l = 10800000L;
        }
        if (network.isDemo()) {
            DemoNetworkTask demoTask = new DemoNetworkTask(network);
            demoTask.schedule(l, 150000L);
            addTask(demoTask);
        }
        if (network.isDemoFlag(32)) {
            EnergyCounterReader energycounterreader = new EnergyCounterReader(network);
            energycounterreader.schedule(l, 100000L);
            addTask(energycounterreader);
        }
        if (network.isClosed()) {
            ClosedNetworkTask closedTask = new ClosedNetworkTask(network);
            // The first argument is twelve times l, capped at 86,400,000 ms (one day). With l at
            // 30 min it is 6 h; with l at 3 h it would be 36 h, so it is capped to 24 h.
            closedTask.schedule(Math.min(0x5265c00L, 12L * l), 30000L);
            addTask(closedTask);
        }
        int i;
        List list = tasks;
        synchronized (list) {
            // With no applicable tasks the state becomes 1, and step keeps calling start.
            if (tasks.isEmpty()) {
                i = 1;
            } else {
                i = 2;
            }
        }
        state = i;
        if (state == 2)
        {
            Log2.info("MT_NETWORK: STARTED " + this);
            return;
        }
    }

    @Override
    public void step() {
        if (state != 2) {
            start();
            return;
        }
        long l = System.currentTimeMillis();
        if (currentTask == null) {
            // Waits until the planned time has passed.
            if (nextRunAt > l) {
                return;
            }
            if (nextTask == null) {
                // pick the idle task that is due first within the next day
                NetworkTask networktask = null;
                // Only tasks due within the next 86,400,000 ms are candidates. The list is copied
                // under the lock so the loop runs without holding it.
                long l1 = 0x5265c00L + l;
                ArrayList<NetworkTask> arraylist;
                synchronized (tasks) {
                    arraylist = new ArrayList<>(tasks);
                }
                for (NetworkTask networktask1 : arraylist) {
                    long l4 = networktask1.nextRunTime;
                    // A task qualifies with a positive run time earlier than the best so far and
                    // state 1. For example, run times now+5 min and now+2 min pick the second.
                    if (l4 > 0L && l4 < l1 && networktask1.state == 1) {
                        networktask = networktask1;
                        l1 = l4;
                    }
                }
                nextRunAt = l1;
                nextTask = networktask;
                if (networktask == null) {
                    // With no candidate, it looks again in 600,000 ms (ten minutes).
                    nextRunAt = l + 600000L;
                    Log2.debug(this + " no tasks left for now...");
                } else {
                    nextRunAt = networktask.nextRunTime;
                }
                // Selection and start happen on separate step calls. The chosen task starts once
                // nextRunAt has passed.
                return;
            }
            currentTask = nextTask;
            nextTask = null;
            taskStartedAt = l;
            // Gives the task 30 s before any deadline checks begin.
            taskDeadline = l + 30000L;
            Log2.debug(this + String.format(Locale.US, "%s on %s", currentTask, network));
            currentTask.start();
        }
        currentTask.step();
        NetworkTask task = currentTask;
        // A task whose step leaves it in state 1 is released, but it stays in the list for later
        // selection.
        if (task.state == 1) {
            Log2.info("TASK is Idle -- remove");
            currentTask = null;
            return;
        }
        long deadline = taskDeadline;
        // Once past the deadline, the first 4 s clear the activity flag, so the task must set it
        // again. After that, a set flag extends the deadline by 15 s. Once more than 45 s past the
        // deadline with the flag still clear, the task is stopped and dropped. Trace: a deadline
        // at 30 s clears the flag at 31 s; setting it by 40 s moves the deadline to 55 s.
        if (l > deadline) {
            if (l > deadline + 45000L && task.activeFlag == 0) {
                Log2.debug(this + "task stalled " + currentTask);
                currentTask.stop();
                currentTask = null;
            } else if (l < deadline + 4000L) {
                task.activeFlag = 0;
            } else if (task.activeFlag != 0) {
                String s = String.valueOf(this);
                double elapsed = l - taskStartedAt;
                Log2.debug(s + String.format(Locale.US, "task signals it is still active after %.1f sec",
                        elapsed / 1000D));
                taskDeadline = l + 15000L;
            }
        }
    }

    @Override
    public void stop() {
        // Logs only when stopping from a state other than 1.
        if (state != 1) {
            Log2.debug("MT_NETWORK: STOP");
        }
        List list = tasks;
        synchronized (list) {
            Iterator iterator = tasks.iterator();
            do {
                if (!iterator.hasNext()) {
                    break;
                }
                ((NetworkTask)iterator.next()).stop();
            } while (true);
            // The list is emptied after each task is stopped, so start has to rebuild it.
            tasks.clear();
        }
        state = 1;
        activeFlag = 0;
    }

    @Override
    public String toString() {
        return "MT_NETWORK(" + network.name + "): ";
    }

    public void addTask(NetworkTask networktask) {
        List list = tasks;
        synchronized (list) {
            tasks.add(networktask);
        }
    }
}
