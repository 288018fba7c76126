// Stand-in for Nokia's UI API sound, which no registry serves. The phone here has no sound device:
// a Sound keeps its data and whether it plays, and makes no noise.
package com.nokia.mid.sound;

public class Sound
{
    byte data[];
    int type;
    boolean playing;

    public Sound(byte data[], int type)
    {
        this.data = data;
        this.type = type;
    }

    public void play(int loop)
    {
        playing = true;
    }

    public void stop()
    {
        playing = false;
    }
}
