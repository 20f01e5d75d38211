/*
 * Loads audio clips from a resource library into realized MIDI or WAV players and plays one at a
 * time from a polling thread. requestSound checks the requested clip's priority against the
 * playing clip and posts the index in nextSound. run then stops the current player, swaps the
 * index in under the class lock, sets the volume and starts it. The players array is created by
 * loadSounds, so the other methods need it to have run first.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundServer implements Runnable {

	/**
	 * Indexed by request number, 0 to 44; a lower value wins.
	 */
	public static final int[] priorities = { 0, 0, 0, 0, 0, 0, 0, 2, 2, 2, 2,
			2, 3, 3, 3, 3, 2, 3, 1, 2, 4, 3, 2, 2, 4, 2, 2, 3, 5, 2, 2, 2, 6,
			2, 2, 3, 3, 3, 3, 0, 3, 2, 3, 3, 3 };

	/**
	 * Index 1 is WAV and 2 is MIDI; index 0 is never used.
	 */
	public static String[] mimeTypes = { "", "audio/x-wav", "audio/midi" };

	public static Player[] players;
	/**
	 * -1 means no request is pending; written by requestSound and consumed by run.
	 */
	public static volatile int nextSound = -1;
	public static int currentSound = -1;
	/**
	 * Counts blocked requests for sound 17.
	 */
	public static int repeatCount = 0;

	public static volatile boolean running;

	public final void loadSounds(boolean isWav) {
		int i = -1;
		players = new Player[39];

		System.gc();

		ResourceLoader.openLibrary("/s", false);
		try {
			if (!isWav) {
				// Entry 1 is loaded when characterType is 2, otherwise entry 2; slot 0 stays null
				// in this mode.
				int first = (ResourceLoader.characterType == 2) ? 1 : 2;
				ByteArrayInputStream b = new ByteArrayInputStream(
						ResourceLoader.readLibraryEntry(first, false));
				players[first] = Manager.createPlayer(b, mimeTypes[2]);
				players[first].realize();
				for (i = 3; i < 39; i++) {
					byte[] data;
					if ((ResourceLoader.characterType != 2 && i == 16)
							|| (ResourceLoader.characterType == 1 && (i == 21 || i == 8
									|| i == 9 || i == 22 || i == 23 || i == 38 || i == 17))
							|| (ResourceLoader.characterType != 1 && i == 7)) {
						// Skipped or missing entries stay null, and requestSound ignores null
						// players.
						continue;
					}
					if ((data = ResourceLoader.readLibraryEntry(i, false)) == null)
						continue;
					b = new ByteArrayInputStream(data);
					// Entries below 15 are MIDI, the rest WAV.
					players[i] = Manager.createPlayer(b, mimeTypes[i < 15 ? 2
							: 1]);
					players[i].realize();
				}
			} else {
				ByteArrayInputStream b = new ByteArrayInputStream(
						ResourceLoader.readLibraryEntry(0, false));
				players[0] = Manager.createPlayer(b, mimeTypes[2]);
				players[0].realize();
			}

		} catch (Exception e) {
			// One failure ends loading of the remaining entries; i shows where, or -1 if it failed
			// before the loop.
			System.out.println(new StringBuffer().append("Load Sounds ").append(i).toString());
			e.printStackTrace();
		}

		// Reached even after an exception, since the catch does not rethrow.
		ResourceLoader.closeLibrary();

		System.gc();
	}

	public static void releaseAll() {
		nextSound = -1;
		currentSound = -1;
		for (int i = 0; i < 39; i++)
			if (players[i] != null) {
				players[i].close();
				players[i] = null;
			}
	}

	public static boolean isPlaying() {
		if (currentSound == -1)
			return false;
		if (players[currentSound] == null)
			return false;
		else if (400 != players[currentSound].getState()) {
			return false;
		}
		return true;
	}

	private static int getPlayingIndex() {
		if (currentSound == -1)
			return -1;
		if (players[currentSound] == null)
			return -1;
		else if (400 != players[currentSound].getState())
			return -1;
		return currentSound;
	}

	public final void requestSound(int a) {

		int n = priorities[a];
		// Sentinel for nothing playing, so any priority passes. With clip 20 playing (priority 4),
		// request 12 (priority 3) passes and request 28 (priority 5) is dropped.
		int o = 666;
		int i;

		if ((i = getPlayingIndex()) != -1)
			o = priorities[i];
		// after six blocked requests for sound 17 it is let through anyway
		if (a == 17 && o != 666) {
			if (repeatCount < 6)
				repeatCount++;
			if (repeatCount == 6) {
				n = 0;
				repeatCount = 0;
			}
		}

		// only a sound with a lower priority value interrupts the playing one
		if (n >= o)
			return;

		// Remapping happens after the priority check, so the requested number's own priority
		// decides.
		switch (a) {
		case 29:
                case 30:
                case 31:
                        a = 17;
                        break;
                case 25:
                        a = 19;
                        break;
                case 40:
                case 41:
                        a = 18;
                        break;
		case 42:
			a = 38;
			break;
		case 43:
			return;
		case 44:
			return;
		}

		if (players[a] == null)
			return;

		synchronized (SoundServer.class) {
			nextSound = a;
		}
	}

	private static void stopSafe(int i) {
		try {
			// Stopping leaves the player PREFETCHED (300), which is then deallocated.
			if (400 == players[i].getState())
				players[i].stop();
			if (300 == players[i].getState())
				players[i].deallocate();

		} catch (Exception e) {
			System.out.println("Stop Safe Sound");
			e.printStackTrace();
		}
	}

	public final void stopSound() {
		try {
			if (currentSound != -1 && players[currentSound] != null) {
				stopSafe(currentSound);
				currentSound = -1;
			}
		} catch (Exception e) {
			System.out.println("Stop Sound");
			e.printStackTrace();
		}
	}

	public static void stopRunning() {
		running = false;
	}

	public final void run() {

		running = true;
		while (running) {
			// Busy-polls, yielding while idle.
			if (nextSound != -1) {
				try {
					if (currentSound != -1 && players[currentSound] != null)
						stopSafe(currentSound);
					synchronized (SoundServer.class) {
						currentSound = nextSound;
						nextSound = -1;
					}
					Player p;
					if ((p = players[currentSound]) != null) {
						VolumeControl c = (VolumeControl) ((Controllable) p).getControl("VolumeControl");
						// 100 is the top of VolumeControl's 0–100 range.
						c.setLevel(100);					
						p.start();
					}
				} catch (Exception e) {
					System.out.println("Sound Server Main Loop");
					e.printStackTrace();
				}
			} else
				Thread.yield();
		}
	}

}
