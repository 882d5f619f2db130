/*
 * Stand-in for the Nokia UI API's Sound, which no package registry serves. A device with no
 * speaker: it keeps its data, gain and whether it plays, and sounds nothing. Only what
 * GameScreen calls.
 */
package com.nokia.mid.sound;

public class Sound {

    public byte[] data;
    public int type;
    public int gain;
    public int loops;
    public boolean playing;

    public Sound(byte[] data, int type) {
        this.data = data;
        this.type = type;
    }

    public void play(int loop) {
        loops = loop;
        playing = true;
    }

    public void stop() {
        playing = false;
    }

    public void setGain(int gain) {
        this.gain = gain;
    }

    public void release() {
        playing = false;
        data = null;
    }
}
