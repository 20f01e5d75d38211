/*
 * Plays MIDI tracks on a background thread, one track at a time. Tracks are loaded from a
 * SoundBank into in-memory streams and kept by track id. Callers post requests through the pending
 * fields and queuePlay. run, which holds the monitor, applies each request and then waits for the
 * next notify. All state is static, so every instance shares one set of players and streams.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MidiPlayer implements Runnable
{

    /**
     * The constructor writes static fields, so a later instance replaces the path and track range
     * of any earlier one.
     */
    public MidiPlayer(String s, int i, int j)
    {
        new Object();
        basePath = s;
        firstIndex = i;
        trackCount = j;
    }

    /**
     * Each pass handles a load, then a play, then a stop. Each is reset to idle afterwards. The
     * thread then blocks in wait until queuePlay calls notify.
     */
    public final synchronized void run()
    {
        do
        {
            System.currentTimeMillis();
            if(pendingLoad != -1)
            {
                loadStreams();
                pendingLoad = -1;
            }
            if(pendingIndex != -1)
            {
                startPlayer(pendingIndex, pendingLoops, pendingPriority);
                pendingIndex = -1;
            }
            if(stopRequested)
            {
                stopPlayback();
                stopRequested = false;
            }
            try
            {
                wait();
            }
            catch(Exception exception)
            {
                System.out.println(exception);
            }
            Thread.yield();
        } while(true);
    }

    public final synchronized void queuePlay(int i, int j, int k, int l)
    {
        // Some track ids are aliases of other tracks
        switch(i)
        {
        case 37: // '%'
            i = 24;
            break;

        case 38: // '&'
            i = 19;
            break;

        case 39: // '\''
            i = 33;
            break;

        case 40: // '('
            i = 34;
            break;
        }
        // The request is dropped if a play is already pending, the id is outside firstIndex to
        // trackCount - 1, or that track's stream was never loaded.
        if(i == pendingIndex || pendingIndex != -1 || i < firstIndex || i >= trackCount || players == null || streams[i] == null)
            return;
        pendingLoops = j;
        pendingExtra = k;
        pendingPriority = l;
        pendingIndex = i;
        // The fields are set before notify, so run sees the whole request.
        notify();
        return;
    }

    /**
     * A track gets a stream only if the bank returns data for it and its streamFlags entry is
     * true. A read failure stops the loop, but the bank is still closed.
     */
    public static final void loadStreams()
    {
        if(players == null)
            players = new Player[trackCount];
        SoundBank.open(basePath, false);
        if(streams == null)
            streams = new ByteArrayInputStream[trackCount];
        try
        {
            for(int i = firstIndex; i < trackCount; i++)
            {
                byte abyte0[];
                if((abyte0 = SoundBank.readEntry(i)) != null && streamFlags[i])
                    streams[i] = new ByteArrayInputStream(abyte0);
            }

        }
        catch(Exception exception) { }
        SoundBank.close();
    }

    /**
     * A state of 400 is Player.STARTED.
     */
    public static final boolean isAnyPlaying()
    {
        for(int i = firstIndex; i < trackCount; i++)
            if(players != null && players[i] != null && players[i].getState() == 400)
                return true;

        return false;
    }

    /**
     * A request with lower priority than the running track is ignored. For example, while a
     * priority-5 track runs, a priority-3 request is dropped but a priority-5 request replaces it.
     */
    private static void startPlayer(int i, int j, int k)
    {
        try
        {
            // A higher-priority track is still playing, or there is nothing to play
            if(playingIndex > -1 && players[playingIndex] != null && players[playingIndex].getState() == 400 && k < playingPriority || streams[i] == null)
                return;
        }
        catch(Exception exception) { }
        if(!SoundBank.soundEnabled || i < firstIndex || i >= trackCount || players == null)
            return;
        // A track that is already running is not restarted.
        if(players[i] != null && players[i].getState() == 400)
            return;
        try
        {
            // Only the track most recently started by startPlayer is closed, before the new one
            // begins.
            if(playingIndex != i && players != null && playingIndex > -1 && playingIndex < players.length && players[playingIndex] != null)
            {
                players[playingIndex].close();
                playingIndex = -1;
            }
            // The stream is rewound because it is kept across plays and was read to its end last
            // time.
            streams[i].reset();
            if(streamFlags[i])
            {
                if(players[i] != null)
                    players[i].close();
                players[i] = Manager.createPlayer(streams[i], "audio/midi");
            }
            players[i].realize();
            playingPriority = k;
            // The loop count is set after realize and before start.
            players[i].setLoopCount(j);
            players[i].start();
            playingIndex = i;
        }
        catch(Exception exception1) { }
    }

    public static final void stopPlayback()
    {
        try
        {
            if(players != null && playingIndex > -1 && playingIndex < players.length && players[playingIndex] != null)
            {
                players[playingIndex].close();
                playingIndex = -1;
            }
        }
        catch(Exception exception) { }
    }

    public static Player players[] = null;
    public static int playingPriority;
    public static ByteArrayInputStream streams[] = null;
    /**
     * A value of -1 means no track is playing.
     */
    public static int playingIndex = -1;
    public static String basePath = null;
    public static int firstIndex;
    public static int trackCount;
    public static SoundBank soundBank;
    public static final boolean streamFlags[] = {
        true, true, true, true, true, true, true, true, true, true, 
        true, true, true, true, true, true, false, false, true, false, 
        true, true, true, false, true, true, false, false, false, false, 
        true, true, true, false, false, false
    };
    public static int pendingLoad = -1;
    /**
     * For each pending field, -1 means no request.
     */
    public static int pendingIndex = -1;
    public static int pendingLoops = -1;
    public static int pendingExtra = -1;
    public static int pendingPriority = -1;
    public static boolean stopRequested = false;

}
