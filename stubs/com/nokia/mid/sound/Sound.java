// Stand-in for the Nokia UI API's tone player, which no package registry serves. It keeps the
// tone it is given and plays nothing: the emulator has no phone buzzer.
package com.nokia.mid.sound;

public class Sound {
    private int frequency;
    private long duration;
    private int gain;

    public Sound(int frequency, long duration) {
        init(frequency, duration);
    }

    public void init(int frequency, long duration) {
        this.frequency = frequency;
        this.duration = duration;
    }

    public void setGain(int gain) {
        this.gain = gain;
    }

    public void play(int loop) {
    }
}
