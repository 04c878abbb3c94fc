/*
 * Plays MIDI tracks through one shared Player. loadTracks reads every track once from resource 0.
 * A caller sets pendingTrack and calls playPending, which starts that track unless muted or sound
 * is off. stopPlayer releases the player and clears the request. A failed start puts the request
 * back, so a later call retries it.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MusicPlayer {

	private static Player player;
	private static int    loadedTrack;
	private static byte[][] tracks;
	private static boolean muted;
	/**
	 * -1 means no track is requested.
	 */
	public  static int       pendingTrack = -1;

	public static void stopPlayer() {
		if (player != null) {
			try { player.stop();       } catch (Exception e) { }
			try { player.deallocate(); } catch (Exception e) { }
			try { player.close();      } catch (Exception e) { }
			player = null;
		}
		pendingTrack = -1;
	}

	public static void setMuted(boolean muted) {
		if (MusicPlayer.muted == muted) {
			return;
		}
		MusicPlayer.muted = muted;
		if (muted) {
			stopPlayer();
			return;
		}
	}

	public static boolean isPlaying(int track) {
		try {
			if (loadedTrack != track)       return false;
			if (player == null)             return false;
			// Track 0 never counts as playing.
			if (track == 0)                 return false;
			if (player.getState() != Player.STARTED)   return false;
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static void loadTracks() {
		if (tracks != null) {
			return;
		}
		try {
			DataInputStream stream;
			// The stored count is one more than the number of tracks that follow.
			int count = (stream =
					     PlatformUtil.openResource(0)).readShort() - 1;
			tracks = new byte[count][];
			for (int i = 0; i < count; i++) {
				tracks[i] = PlatformUtil.readByteArray(stream);
			}
			stream.close();
		} catch (Exception e) {
		}
	}

	public static void playPending() {
		if (pendingTrack < 0) {
			return;
		}
		int pending = pendingTrack;
		// Returns before clearing the request, so a track asked for while sound is off stays
		// pending for a later call.
		if (muted || !PlatformUtil.soundEnabled) {
			return;
		}
		if (pending < 0 || pending >= 17) {
			return;
		}
		pendingTrack = -1;
		try {
			// The same track keeps its player and is left alone if already started; any other
			// track replaces the player.
			if (player == null || loadedTrack != pending) {
				stopPlayer();
			}
			if (player == null) {
				player = Manager.createPlayer(new ByteArrayInputStream(tracks[pending]), "audio/midi");
			} else if (isPlaying(loadedTrack)) {
				return;
			}
			player.start();
			loadedTrack = pending;
		} catch (Throwable t) {
			// stopPlayer clears pendingTrack, so the request has to be restored after it.
			stopPlayer();
			pendingTrack = pending;
		}
	}
}
