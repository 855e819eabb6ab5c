/*
 * Runs slot actions on a background worker. Callers append {slot, mode} int pairs to pending, and
 * restartThread starts a thread unless one is marked running. run takes the head job every 50 ms
 * and drives ItemHandler until pending is empty. selected is the active slot (-1 for none) and
 * anchor is the slot of the last successful start. handler.active blocks new selections until a
 * deselect or release clears it. loadItems must fill items before any queue or bulk method is
 * called.
 */
package unnamed;

import java.util.Vector;

public final class ItemQueue implements Runnable {

    /**
     * Mode codes stored in job[1].
     */
    private static final int QUEUE_ITEM = 0;
    private static final int SELECT_ITEM = 1;
    private static final int APPLY_ITEM = 2;
    private static final int DESELECT_ITEM = 3;
    private static final int APPLY_DIRECT = 4;

    public QueueSlot[] items;
    public Vector pending;
    public ItemHandler handler;
    public GameCanvas2 game;
    public int selected;
    public int anchor;
    public boolean ready;
    public boolean running;
    public Thread thread;

    public ItemQueue(GameCanvas2 game) {
        this.game  = game;
        this.ready = false;
        this.pending = new Vector();
        this.selected = -1;
        this.handler = new ItemHandler(this);
    }

    public final void run() {
        // Each pass peeks at the first job instead of removing it, so a job that hits continue
        // stays at the head and is retried 50 ms later. For example, with selected 3, a job for
        // slot 2 is dropped, while a job for slot 5 stops slot 3 and then waits for the handler.
        while (!pending.isEmpty()) {
            int[] job = null;
            try {
                // Exits with pending left intact, so those jobs run only after a later
                // restartThread.
                if (game.needsRestart) {
                    thread = null;
                    running = false;
                    return;
                }

                running = true;
                Thread.sleep(50);

                job = (int[]) pending.firstElement();
                int slot   = job[0];
                QueueSlot item = items[slot];
                int mode = job[1];

                switch (mode) {
                    case QUEUE_ITEM:
                        if (items[slot].state != 0) {
                            handler.stop(item);
                        }
                        break;

                    case SELECT_ITEM:
                    case APPLY_ITEM:
                        // A job is dropped if sound is off or its slot is not above the
                        // current selection. When selected is -1, any slot passes.
                        if (!game.display2.musicOn || slot <= selected) {
                            break;
                        }

                        if (selected != -1) {
                            handler.stop(items[selected]);
                        }

                        // keep the job queued and retry until the handler is free
                        if (handler.active) {
                            continue;
                        }

                        selected = slot;
                        // anchor defaults to 0, so the first transition starts from slot 0.
                        handler.transition(items[anchor], items[selected]);

                        // Only a successful start moves anchor; on failure the slot is cancelled
                        // and the selection is cleared.
                        if (handler.start(item, mode == APPLY_ITEM)) {
                            anchor = slot;
                            handler.active = true;
                            break;
                        }

                        handler.cancel(items[selected]);
                        selected = -1;
                        break;

                    case DESELECT_ITEM:
                        handler.pause(item);
                        selected = -1;
                        handler.active = false;
                        break;

                    case APPLY_DIRECT:
                        if (!game.display2.musicOn) {
                            break;
                        }
                        handler.resume(item);
                        selected = slot;
                        handler.active = true;
                        break;
                }
                // This is reached only when no exception is thrown. A job that throws is removed
                // in the catch block.
                pending.removeElement(job);
            }
            catch (Exception e) {
                System.out.println(e.toString());
                pending.removeElement(job);
            }
        }

        // Clearing running under the same lock as restartThread lets the recheck below start a new
        // worker for jobs added after the loop saw an empty queue.
        synchronized (this) {
            thread = null;
            running = false;
        }
        if (!pending.isEmpty()) {
            restartThread();
        }
    }

    public final void clearPending() {
        if (!pending.isEmpty()) {
            pending.removeAllElements();
        }
    }

    public final synchronized void restartThread() {
        if (!running) {
            running = true;
            thread = new Thread(this);
            thread.start();
        }
    }

    /**
     * Entries of -1 leave a null slot, which the queue methods then ignore. loadPhase is still
     * called once per entry, so progress counts every resource id.
     */
    public final void loadItems() {
        items = new QueueSlot[MenuConfig.resourceIds.length];

        for (int i = 0; i < items.length; i++) {
            if (MenuConfig.resourceIds[i] != -1) {
                items[i] = handler.load(MenuConfig.resourceIds[i]);
            }
            game.loadPhase();
        }
    }

    /**
     * Ignored while sound is off or the slot is empty. direct maps to APPLY_ITEM (2),
     * otherwise SELECT_ITEM (1).
     */
    public final void queueAction(int slot, boolean direct) {
        if (!game.display2.musicOn || items[slot] == null) {
            return;
        }

        int[] job = new int[2];
        job[0] = slot;
        job[1] = direct ? APPLY_ITEM : SELECT_ITEM;

        pending.addElement(job);
        restartThread();
    }

    public final void queueItem(int slot) {
        queueAction(slot, false);
    }

    /**
     * Unlike queueAction, this does not check display2.musicOn, so a release is queued even while
     * sound is off.
     */
    public final void queueRelease(int slot) {
        if (items[slot] == null) {
            return;
        }

        int[] job = new int[2];
        job[0] = slot;
        job[1] = QUEUE_ITEM;

        pending.addElement(job);
        restartThread();
    }

    /**
     * Stops slots in state 1 or 2, then waits 200 ms before returning.
     */
    public final void releaseAll() {
        if (items == null) {
            return;
        }

        for (int i = 0; i < items.length; i++) {
            if (items[i] != null && (items[i].state == 2 || items[i].state == 1)) {
                handler.stop(items[i]);
            }
        }

        selected = -1;
        handler.active = false;

        try {
            Thread.sleep(200);
        }
        catch (Exception e) {
        }
    }

    /**
     * Pending jobs are discarded first so a queued selection cannot restart a slot after it is
     * paused. Only state 2 slots are paused.
     */
    public final void deselectAll() {
        if (items == null) {
            return;
        }

        clearPending();

        for (int i = 0; i < items.length; i++) {
            if (items[i] != null && items[i].state == 2) {
                handler.pause(items[i]);
            }
        }

        selected = -1;
        handler.active = false;
    }

    /**
     * Every loaded slot gets level 100, and each state 1 slot is resumed. selected ends on the
     * highest such index.
     */
    public final void reselectAll() {
        if (items == null || game.paused || !game.display2.musicOn) {
            return;
        }

        for (int i = 0; i < items.length; i++) {
            if (items[i] == null) {
                continue;
            }

            handler.setLevel(items[i].info, 100);

            if (items[i].state == 1) {
                handler.resume(items[i]);
                selected = i;
            }
        }
    }
}
