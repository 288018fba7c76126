/*
 * Loads three sounds from resources at construction; play stops every sound, then plays the one
 * with index 0 to 2 once.
 */
package game;

import com.nokia.mid.sound.Sound;

public class SoundManager
{
    Sound sounds[];

    public void loadSounds()
    {
        sounds = new Sound[3];
        sounds[0] = new Sound(GameCanvas.instance.resources.getBytes("click.wav"), 5);
        sounds[1] = new Sound(GameCanvas.instance.resources.getBytes("cat.wav"), 5);
        sounds[2] = new Sound(GameCanvas.instance.resources.getBytes("mice.wav"), 5);
    }

    public void play(int id)
    {
        // Stopping first means only one sound plays at a time.
        stopAll();
        sounds[id].play(1);
    }

    public void stopAll()
    {
        for(int i = 0; i < sounds.length; i++)
        {
            sounds[i].stop();
        }

    }

    public SoundManager()
    {
        loadSounds();
    }
}
