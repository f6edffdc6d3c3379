/*
 * Runs one music player and one sound-effect player, each remembering its path and loop count so
 * that a repeated request restarts the existing player instead of reloading it. Effective volume
 * is the channel volume scaled by the master volume. A master volume of 0 releases both players
 * but keeps the music path, so raising it again reloads and restarts the music. Sound-effect data
 * is cached per path in a ResourceCache, and its stream is rewound for each new player.
 */
package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer
{
    private static Player  musicPlayer;
    private static String  musicName;
    private static int     musicLoops;
    private static ResourceCache resourceCache = new ResourceCache();
    private static Player  sfxPlayer;
    private static String  sfxName;
    private static int     sfxLoops;
    private static int     musicVolume  = 100;
    private static int     sfxVolume    = 100;
    private static int     masterVolume = 100;

    private static void applyVolume(Player player, int level)
    {
        // The channel is chosen by comparing with musicPlayer, so a player must already be
        // assigned there before this call; music at 80 with level 50 gives 40.
        int volume = (player == musicPlayer ? musicVolume : sfxVolume)*level/100;
        VolumeControl vol = (VolumeControl)player.getControl("VolumeControl");
        vol.setLevel(volume);
    }
    /**
     * New levels reach any open players first, and a level of 0 or less then closes both.
     */
    public static void setMasterVolume(int volume)
    {
        if(musicPlayer != null)
        {
            applyVolume(musicPlayer, volume);
        }
        if(sfxPlayer != null)
        {
            applyVolume(sfxPlayer, volume);
        }
        if(volume <= 0)
        {
            releaseMusic();
            releaseSoundEffect();
        }
        int oldVolume = masterVolume;
        masterVolume = volume;
        // Music resumes only when the previous master was exactly 0, using the remembered path and
        // loop count.
        if(oldVolume == 0 && volume > 0 && musicName != null)
            playMusic(musicName, musicLoops); // resume music
    }
    /**
     * Not applied to a running player; it takes effect at the next applyVolume call, on playback
     * or a master change.
     */
    public static void setMusicVolume(int volume)
    {
        musicVolume = volume;
    }
    public static void setSoundEffectVolume(int volume)
    {
        sfxVolume = volume;
    }
    public static int getMasterVolume()
    {
        return masterVolume;
    }

    public static void playMusic(String path, int numLoops)
    {
        // Same path and loops with a player still held just restarts it, without reloading.
        if(path.equals(musicName) && musicPlayer != null && numLoops == musicLoops)
        {
            startMusic();
            return;
        }
        musicName = path;
        musicLoops = numLoops;
        // The path and loops are already stored, so setMasterVolume can load them later.
        if(masterVolume == 0) // Don't actually load
            return;

        if(musicPlayer != null)
            musicPlayer.close();
        try
        {
            // MIDI is assumed unless the path ends in .wav or .mp3.
            String mimeType = "audio/midi";
            if(path.endsWith(".wav"))
                mimeType = "audio/x-wav";
            if(path.endsWith(".mp3"))
                mimeType = "audio/mpeg";
            musicPlayer = Manager.createPlayer(Utils.openResource(path), mimeType);
            musicPlayer.realize();
            applyVolume(musicPlayer, masterVolume);
            musicPlayer.setLoopCount(numLoops);
            startMusic();
        }
        catch(Exception e)
        {
            // Forgetting the path stops a later master-volume change from retrying the failed
            // load.
            musicName = null;
        }
    }

    private static void startMusic()
    {
        if(musicPlayer != null)
        {
        if(musicPlayer.getState() != Player.STARTED)
            {
                try
                {
                    // A failed start is ignored silently, and the same applies to stop and the
                    // sound-effect start.
                    musicPlayer.start();
                }
                catch(MediaException e) {}
            }
        }
    }

    public static void stopMusic()
    {
        if(musicPlayer != null)
        {
            if(musicPlayer.getState() == Player.STARTED)
            {
                try
                {
                    musicPlayer.stop();
                }
                catch(MediaException e) {}
            }
        }
    }

    /**
     * musicName is kept, so setMasterVolume can still resume this music.
     */
    public static void releaseMusic()
    {
        if (musicPlayer != null) 
        {
            musicPlayer.close();
        }
        musicPlayer = null;
        System.gc();
    }

    /**
     * Without MixSE, a sound effect plays only when no music player is held or it is closed.
     */
    public static void playSoundEffect(String path, int numLoops)
    {
        // Without mixing, skip sound effects while a music player is open
        if(!Globals.getBool("MixSE") && musicPlayer != null)
        {
            if(musicPlayer.getState() != Player.CLOSED)
                return;
        }
        if(path.equals(sfxName) && sfxPlayer != null && numLoops == sfxLoops)
        {
            try
            {
                // Rewinds and restarts the current player; if that throws, control falls through
                // to a full reload.
                sfxPlayer.setMediaTime(0L);
                startSoundEffect();
                return;
            }
            catch(Exception e)
            {
            }
        }

        sfxName = path;
        sfxLoops = numLoops;
        if(masterVolume == 0) // Don't actually load
            return;

        if(sfxPlayer != null)
        {
            sfxPlayer.close();
        }
        try
        {
            String mimeType = "audio/amr";
            if(path.endsWith(".wav"))
                mimeType = "audio/x-wav";
            if(path.endsWith(".mp3"))
                mimeType = "audio/mpeg";
            // SoundData is created once per path and kept in the cache.
            SoundData sound = (SoundData)resourceCache.find(path);
            if( sound == null )
            {
                sound = new SoundData(path);
                resourceCache.add( sound );
            }

            // The cached stream may have been read by an earlier player, so it is rewound before
            // each new one.
            sound.stream.reset();
            sfxPlayer = Manager.createPlayer(sound.stream, mimeType);
            sfxPlayer.realize();
            applyVolume(sfxPlayer, masterVolume);
            sfxPlayer.setLoopCount(numLoops);
            startSoundEffect();
        }
        catch(Exception e)
        {
            sfxName = null;
        }
    }

    private static void startSoundEffect()
    {
        if (sfxPlayer != null)
        {
            if (sfxPlayer.getState () != Player.STARTED)
            {
                try 
                {
                    sfxPlayer.start ();
                } 
                catch (MediaException e)
                {
                }
            }
        }
    }

    public static void releaseSoundEffect ()
    {
        if (sfxPlayer != null) 
        {
            sfxPlayer.close();
        }
        sfxPlayer = null;
        System.gc ();
    }
}
