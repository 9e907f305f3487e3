/*
 * Wraps one MIDP Player for MIDI resources. play stops and closes any previous player, then
 * creates and realizes a new one without starting it; loop starts playback.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class MidiPlayer {
    private Player player = null; // sound player

    public MidiPlayer() {
        this.player = null;
    }

    public final boolean play(String resourceFile) {
        try {
            stop();
            close();

            // Without a leading slash, getResourceAsStream resolves the path relative to this
            // class's package.
            player = Manager.createPlayer(this.getClass().getResourceAsStream(resourceFile), "audio/midi");

            if (player != null) {
                player.realize();
            }

            return true;
        } catch (Exception ex) {
            if (player != null)
                player.close();

            player = null;

            return false;
        }
    }

    public final void close() {
        if (player != null) {
            player.close();
            player = null;
        }
    }

    public final void stop() {
        try {
            if (player != null) {
                player.stop();
            }
        } catch (MediaException exception) {
        }
    }

    public final void loop(boolean infinite) {
        try {
            if (player != null) {
                // -1 repeats without end, and 1 plays once.
                player.setLoopCount(infinite?-1:1);
                player.start();
            }
        } catch (MediaException exception) {
        }
    }

}
