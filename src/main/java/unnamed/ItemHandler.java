package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays the sound slots of an ItemQueue through javax.microedition.media. A slot's info is its
 * Player, and its state is 0 stopped, 1 paused or 2 playing. A device may refuse any media call
 * (or have no player for the type at all); that only silences the sound concerned.
 */
public final class ItemHandler implements PlayerListener {

    /** Set while the selected slot plays. */
    public boolean active;
    public ItemQueue queue;

    public ItemHandler(ItemQueue queue) {
        this.queue = queue;
    }

    /** Sound resId is /spore/<resId>.mid. Returns null if it is missing or cannot be played here. */
    public final QueueSlot load(int resId) {
        Player player = null;
        try {
            InputStream in = queue.game.midlet.getClass().getResourceAsStream(
                    new StringBuffer().append("/spore/").append(resId).append(".mid").toString());
            if (in == null) {
                return null;
            }
            player = Manager.createPlayer(in, "audio/midi");
            player.addPlayerListener(this);
            player.realize();
            QueueSlot slot = new QueueSlot();
            slot.info = player;
            slot.index = resId;
            return slot;
        } catch (Throwable e) {
            if (player != null) {
                player.close();
            }
            return null;
        }
    }

    /** loop repeats the sound until it is stopped or paused. */
    public final boolean start(QueueSlot slot, boolean loop) {
        try {
            Player player = (Player) slot.info;
            player.setLoopCount(loop ? -1 : 1);
            player.start();
            slot.state = 2;
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    public final void stop(QueueSlot slot) {
        try {
            Player player = (Player) slot.info;
            player.stop();
            player.setMediaTime(0);
        } catch (Throwable e) {
        }
        slot.state = 0;
        active = false;
    }

    public final void pause(QueueSlot slot) {
        try {
            ((Player) slot.info).stop();
        } catch (Throwable e) {
        }
        slot.state = 1;
    }

    public final void resume(QueueSlot slot) {
        try {
            ((Player) slot.info).start();
            slot.state = 2;
        } catch (Throwable e) {
        }
    }

    public final void cancel(QueueSlot slot) {
        slot.state = 0;
    }

    /** Frees the last started sound when another one takes over, so one player holds the device. */
    public final void transition(QueueSlot from, QueueSlot to) {
        if (from != null && from != to && from.state == 0) {
            try {
                ((Player) from.info).deallocate();
            } catch (Throwable e) {
            }
        }
    }

    public final void setLevel(Object info, int level) {
        try {
            VolumeControl volume = (VolumeControl) ((Player) info).getControl("VolumeControl");
            if (volume != null) {
                volume.setLevel(level);
            }
        } catch (Throwable e) {
        }
    }

    /**
     * A sound that has run out is stopped, and its slot no longer holds back lower slots. A
     * looping sound reports each pass but keeps running.
     */
    public final void playerUpdate(Player player, String event, Object data) {
        if (!END_OF_MEDIA.equals(event) || player.getState() == Player.STARTED || queue.selected == -1) {
            return;
        }
        QueueSlot slot = queue.items[queue.selected];
        if (slot.info == player) {
            slot.state = 0;
            queue.selected = -1;
            active = false;
        }
    }
}
