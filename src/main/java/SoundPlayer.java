/*
 * Plays one sound at a time on a background thread. Callers put a slot of the shared static
 * players array into pendingIndex, and run() polls it, stops the player at currentIndex, then
 * prefetches and starts the requested one at full volume. players must be assigned before any
 * index is queued.
 */
import javax.microedition.media.Controllable;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements Runnable
{
	public static int status;
	public static final int[] soundTypes;
	/**
	 * Clearing this ends the run loop after its current pass.
	 */
	public static volatile boolean running;
	/**
	 * -1 means nothing is queued; volatile so the polling thread sees writes from other threads.
	 */
	public static volatile int pendingIndex;
	public static int currentIndex;
	public static Player[] players;
	static
	{
		SoundPlayer.status = 0;
		soundTypes = new int[] { 
		                	0, 0, 0, 0, 0, 0, 0,
		                	2, 2, 2, 2, 2,
		                	4, 4, 4, 4,
		                	2, 2, 5, 2, 2, 4, 6, 2, 2, 2, 7,
		                	4, 4, 4, 5, 2, 4, 4, 4,
		                	3, 3, 3,
		                	1, 4, 2, 4, 4, 2, 2, 0
		                	};
		SoundPlayer.pendingIndex = -1;
		SoundPlayer.currentIndex = -1;
		SoundPlayer.players = null;
		String[] typeNames = new String[] { "", "audio/x-wav", "audio/midi" };
	}
	private static void stopSound(final int n) 
	{
		try
		{
			// 400 = Player.STARTED, 300 = Player.PREFETCHED
			if (400 == SoundPlayer.players[n].getState())
			{
				SoundPlayer.players[n].stop();
			}
			if (300 == SoundPlayer.players[n].getState())
			{
				SoundPlayer.players[n].deallocate();
			}
        } 
		catch (Exception ex) 
		{
			System.out.println("Stop Safe Sound");
			ex.printStackTrace();
		}
	}
	public void run() {
		SoundPlayer.running = true;
		while (SoundPlayer.running) {
			if (SoundPlayer.pendingIndex == -1) {
				Thread.yield();
			}
			else {
		    	try {
		    		if(SoundPlayer.currentIndex != -1 && SoundPlayer.players[SoundPlayer.currentIndex] != null){
		    			stopSound(SoundPlayer.currentIndex);
		    		}
                    SoundPlayer.currentIndex=SoundPlayer.pendingIndex;
                    SoundPlayer.pendingIndex= -1;
                    final Player play = SoundPlayer.players[SoundPlayer.currentIndex];
                    if (play != null) {
                        play.prefetch();
                        final VolumeControl volumeCtr = (VolumeControl)((Controllable)play).getControl("VolumeControl");
                        volumeCtr.setLevel(100);
                        play.start();
                    }
                }
                catch (Exception ex) {}
            }
        }
	}
	
}
