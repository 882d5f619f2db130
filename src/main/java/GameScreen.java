/*
 * Runs a 128-pixel-square game screen on a Nokia full-screen canvas. Once its thread is started,
 * run waits until the screen is shown and paces frames by frameInterval. It calls update with the
 * elapsed milliseconds, then syncRepaint, which flags a paint and waits until paint has rendered
 * it. Key callbacks record the last key and a press or release state under keyLock. Static helpers
 * wrap backlight, vibration and sound, each behind its enable flag; loadSounds must run before
 * playMusic or playEffect, which index the sounds array.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class GameScreen extends FullCanvas implements Runnable {

    /**
     * Holds -1 until run sets it from the clock; each frame then moves it to that frame's time.
     */
    public long lastFrameTime = -1L;
    public int totalTime = 0;
    /**
     * Minimum milliseconds between updates; 0 leaves only the loop's own short sleeps.
     */
    public int frameInterval = 0;
    public final Thread thread;
    public boolean running = true;
    public boolean forceRedraw = true;
    public boolean paused;
    public boolean resumed;
    private static final Object paintLock = new Object();
    /**
     * Set by syncRepaint just before repaint and cleared by paint, which draws nothing while it is
     * false.
     */
    private boolean paintPending = false;
    public static int lastKey;
    /**
     * 0 means no key, 1 means held after keyPressed, and 2 means released; syncRepaint turns 2
     * into 0 at the next frame, so a press and release within one frame still reads as held for
     * that frame.
     */
    public static byte keyState;
    public static final Object keyLock = new Object();
    public static MIDlet midlet;
    public static boolean soundEnabled = true;
    public static boolean lightsEnabled = true;
    public static boolean vibraEnabled = true;
    public static Sound[] sounds;

    public abstract void update(int deltaTime);
    public abstract void render(Graphics g, boolean newFrame);
    public void onKeyEvent(boolean pressed, int keyCode) {}

    public final void requestRedraw() {
        this.forceRedraw = true;
    }

    public final boolean isKeyHeld(int key) {
        // The fixed constant works as a match-any key, true whenever keyState is nonzero.
        return keyState != 0 && (-1397969748 == key || lastKey == key);
    }

    /**
     * Retries every 32 ms until the canvas is visible, since setCurrent may not show it at once.
     */
    public final void show() {
        do {
            Display.getDisplay(midlet).setCurrent(this);
            Game.sleep(32);
        } while (!isShown());
    }

    public GameScreen(MIDlet app) {
        midlet = app;
        this.thread = new Thread(this);
    }

    public final void run() {
        this.show();
        this.lastFrameTime = System.currentTimeMillis();

        while (this.running) {
            System.gc();
            Game.sleep(1);

            // After a hidden period the clock is restarted, so the time spent hidden never reaches
            // update, and a full redraw is forced.
            if (!this.isShown()) {
                do {
                    Game.sleep(16);
                } while (!this.isShown());

                this.requestRedraw();
                this.lastFrameTime = System.currentTimeMillis();
            }

            long currentTime;
            int elapsedTime;

            // Waits in 1 ms steps; with frameInterval 40 and a frame 25 ms ago, it sleeps until at
            // least 40 ms have passed.
            while ((elapsedTime = (int) ((currentTime = System.currentTimeMillis()) - this.lastFrameTime)) < this.frameInterval) {
                Game.sleep(1);
            }

            // Cap the step so a long stall does not produce a huge update
            elapsedTime = Math.min(333, elapsedTime);
            // After the cap, a 1000 ms stall adds only 333 to totalTime.
            this.totalTime += elapsedTime;
            this.lastFrameTime = currentTime;
            this.update(elapsedTime);
            this.syncRepaint();
        }
        
        midlet.notifyDestroyed();
    }

    public final void syncRepaint() {
        // Makes two passes. The first waits out any earlier paint and requests a new one. The
        // second waits for that paint and, with retryCount at 0, requests nothing more.
        int retryCount = 2;

        while (--retryCount >= 0) {
            this.serviceRepaints();

            synchronized (paintLock) {
                while (this.paintPending) {
                    // A hidden canvas may never paint, so a full redraw is queued for when it
                    // shows again.
                    if (!this.isShown()) {
                        this.requestRedraw();
                    }

                    try {
                        paintLock.wait(1L);
                    } catch (InterruptedException e) {
                        // an interrupt is ignored
                    }
                }
            }

            this.serviceRepaints();

            if (retryCount > 0) {
                if (keyState == 2) {
                    keyState = 0;
                }

                this.paintPending = true;
                this.repaint();
            }
        }
    }

    public final synchronized void paint(Graphics g) {
        if (this.paintPending) {
            Sprite.setClip(g, 0, 0, 128, 128, true);

            // render learns whether a full redraw was asked for; forceRedraw stays set while the
            // canvas is hidden.
            boolean wasRedrawForced = this.forceRedraw;
            this.forceRedraw = !this.isShown();

            this.render(g, wasRedrawForced);

            Sprite.setGraphics(null);
            this.paintPending = false;
        }
    }

    public final void keyPressed(int keyCode) {
        synchronized (keyLock) {
            // The handler runs before lastKey and keyState change, so it still sees the previous
            // values.
            onKeyEvent(true, keyCode);
            lastKey = keyCode;
            keyState = 1;
        }
    }

    public final void keyReleased(int keyCode) {
        synchronized (keyLock) {
            onKeyEvent(false, keyCode);
            keyState = 2;
        }
    }

    public static final void setLights(boolean enable) {
        if (lightsEnabled) {
            DeviceControl.setLights(0, enable ? 100 : 0);
        }
    }

    public static final void vibrate(boolean enable, int duration) {
        if (vibraEnabled) {
            try {
                if (enable) {
                    DeviceControl.startVibra(99, duration);
                } else {
                    DeviceControl.stopVibra();
                }
            } catch (Exception e) {
                // an exception is ignored
            }
        }
    }

    public static final void playMusic(boolean startPlaying) {
        // Slot 0 holds the music, played with loop count 0, which the Nokia Sound API treats as
        // endless, while effects play once.
        if (soundEnabled && sounds[0] != null) {
            sounds[0].stop();
            if (startPlaying) {
                sounds[0].setGain(222);
                sounds[0].play(0);
            }
        }
    }

    public static final void playEffect(int index) {
        if (soundEnabled && sounds[index] != null) {
            sounds[index].stop();
            sounds[index].setGain(222);
            sounds[index].play(1);
        }
    }

    public static final void loadSounds(Object resource) {
        byte[][] soundData = Game.readEntries((String) resource);
        GameScreen.sounds = new Sound[soundData.length];
        
        for (int i = sounds.length - 1; i >= 0; i--) {
            // Empty entries leave a null slot, which the play methods skip.
            if (soundData[i].length > 0) {
                // Data starting with 'R' (RIFF) is WAV, anything else is tone data
                sounds[i] = new Sound(soundData[i], (soundData[i][0] == 82) ? 5 : 1);
            }
        }
    }

    /**
     * With false the sounds are only stopped; with true they are freed and nulled, so later play
     * calls skip them.
     */
    public static final void releaseSounds(boolean release) {
        if (sounds != null) {
            for (int i = sounds.length - 1; i >= 0; i--) {
                if (sounds[i] != null) {
                    sounds[i].stop();
                    
                    if (release) {
                        sounds[i].release();
                        sounds[i] = null;
                    }
                }
            }
        }
    }
}
