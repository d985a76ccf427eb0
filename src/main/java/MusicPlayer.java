/*
 * Plays MIDI tracks loaded as resources named by track number, e.g. track 3 from "/3.mid".
 * playTrack releases any previous player and prefetches a new one only when the track number
 * changes; the run loop on another thread waits for notify on this instance, then starts the
 * prefetched player, or releases it when clearTrack has set the track to -1. All state is static
 * and shared between the calling thread and the run thread, and media errors are swallowed.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class MusicPlayer implements Runnable {

    public static Player player;
    public static InputStream stream;
    public static NBAMidlet midlet;

    public static int currentTrack;
    public static boolean looping;

    public MusicPlayer(NBAMidlet midlet) {
        this.midlet = midlet;
        this.currentTrack = -1;
        this.looping = false;
    }

    // Waits to be notified, then plays the current track or releases the player
    public void run() {
        while (true) {
            try {
                while (true) {
                    synchronized (this) {
                        // Nothing plays until another thread notifies this object after setting
                        // the track.
                        wait();
                    }
                    if (this.currentTrack == -1) {
                        releasePlayer();
                        continue;
                    }
                    startPlayback(this.currentTrack, this.looping);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static final void playTrack(int track, boolean loop) {
        MusicPlayer.looping = loop;

        // Asking for the current track again only updates the loop flag and keeps the loaded
        // player.
        if (MusicPlayer.currentTrack != track) {
            currentTrack = track;

            if (player != null) {
                releasePlayer();
            }
            try {
                stream = midlet.getClass().getResourceAsStream("/" + String.valueOf(track) + ".mid");
                player = Manager.createPlayer(stream, "audio/midi");
                player.prefetch();
            }
            catch (Exception e) {
            }
        }
    }

    public static final void clearTrack() {
        currentTrack = -1;
        releasePlayer();
    }

    public static final void startPlayback(int track, boolean loop) {
        try {
            if (loop) {
                // A loop count of -1 repeats until stopped.
                player.setLoopCount(-1);
            }
            player.start();
        }
        catch (Exception e) {
        }
    }

    /**
     * Stops, deallocates and closes in that order, closes the stream, then drops the references so
     * the stream and player can be collected.
     */
    public static final void releasePlayer() {
        try {
            if (player != null) {
                player.stop();
                player.deallocate();
                player.close();
                player = null;
                stream.close();
                stream = null;
                System.gc();
            }
        }
        catch (Exception e) {
        }
    }
}
