// Stand-in for the Nokia UI API's tone player, which no package registry serves. It takes the
// calls GameCanvas makes and plays nothing: the emulator has no phone buzzer.
package com.nokia.mid.sound;

public class Sound {
    public Sound(int frequency, long duration) {
    }

    public void init(int frequency, long duration) {
    }

    public void setGain(int gain) {
    }

    /**
     * Ignores loop; Nokia's play repeats the tone.
     */
    public void play(int loop) {
    }
}
