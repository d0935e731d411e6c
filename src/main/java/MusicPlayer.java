import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * MIDI tunes loaded once and played through MIDP media, one at a time. Handles index the loaded
 * players; -1 stands for a tune that could not be had and plays nothing.
 */
public final class MusicPlayer {
	private Player[] players;
	private Player current;
	private boolean muted;

	public MusicPlayer(int maxTunes) {
		players = new Player[maxTunes];
	}

	/**
	 * Returns the handle of the loaded tune, or -1 when the resource is missing, the device has no
	 * MIDI player or every slot is taken.
	 */
	public final int load(String path) {
		for (int i = 0; i < players.length; i++) {
			if (players[i] == null) {
				try {
					InputStream in = getClass().getResourceAsStream(path);
					players[i] = Manager.createPlayer(in, "audio/midi");
					players[i].realize();
					return i;
				} catch (Exception e) {
					players[i] = null;
					return -1;
				}
			}
		}
		return -1;
	}

	/**
	 * times 0 repeats the tune until stopped, 1 plays it once. Whatever played before stops.
	 */
	public final void play(int handle, int times) {
		if (muted || handle < 0 || handle >= players.length || players[handle] == null) {
			return;
		}
		stop(0);
		current = players[handle];
		try {
			current.setMediaTime(0);
		} catch (Exception e) {}
		try {
			current.setLoopCount(times == 0 ? -1 : times);
			current.start();
		} catch (Exception e) {}
	}

	/**
	 * Stops whatever plays; callers pass 0.
	 */
	public final void stop(int unused) {
		if (current != null) {
			try {
				current.stop();
			} catch (Exception e) {}
			current = null;
		}
	}

	public final void release(int handle) {
		if (handle < 0 || handle >= players.length || players[handle] == null) {
			return;
		}
		if (current == players[handle]) {
			stop(0);
		}
		players[handle].close();
		players[handle] = null;
	}

	public final void setMuted(boolean value) {
		muted = value;
		if (muted) {
			stop(0);
		}
	}
}
