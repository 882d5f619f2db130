/*
 * Runs a fixed-rate game loop on a full-screen GameCanvas and plays MIDI tracks on a separate
 * polling thread. The thread created in the constructor executes run, which waits until the canvas
 * is visible, measures frame time, calls the subclass update and then syncFrame. syncFrame
 * requests one repaint and waits until paint has called the subclass render. Key events update the
 * shared static lastKey and keyState under keyLock and are passed on to setPendingKey. loadMusic
 * must run before any track is queued, and queueTrack and stopMusic only set static fields that
 * PlayerTask polls every 16 ms.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public abstract class AppCanvas extends GameCanvas implements Runnable, CommandListener {
    /**
     * Timestamp of the previous frame; -1 until run starts, and reset after the canvas was hidden
     * so the hidden time is not counted.
     */
    public long lastTime = -1;
    /**
     * Sum of the clamped frame deltas, in milliseconds, since the loop started.
     */
    public int elapsed = 0;
    /**
     * Minimum milliseconds between frames; 0 lets frames run as fast as update and paint allow.
     */
    public int frameInterval = 0;

    public final Thread thread;

    public boolean running = true;
    public boolean redraw = true;
    public boolean paused;
    private static final Object MUTEX_PAINT = new Object();
    /**
     * Set by syncFrame before repaint and cleared by paint once render has run; paint does nothing
     * while it is false.
     */
    private boolean paintPending = false;

    public static int lastKey;
    /**
     * 0 = no key, 1 = pressed, 2 = released but not yet cleared; syncFrame turns 2 into 0 before
     * the next repaint, so a key released within one frame still counts as held for one update.
     */
    public static byte keyState;
    public static final Object keyLock = new Object();

    public static MIDlet midlet;
    public static boolean musicEnabled = true;
    public static boolean vibrateEnabled = true;

    public abstract void update(int elapsedTime);
    public abstract void render(Graphics graphics, boolean redraw);
    public void setPendingKey(boolean press, int keyCode) {}

    public final void markDirty() {
        redraw = true;
    }

    public final boolean isKeyHeld(int kc) {
        // A key counts as held while keyState is 1 or 2, either for the last pressed key or for
        // the fixed code compared here.
        return keyState != 0 && (-1397969748 == kc || lastKey == kc);
    }

    public final void show() {
        // setCurrent is repeated every 32 ms, and the method returns only once isShown reports
        // true.
        do {
            Display.getDisplay(midlet).setCurrent(this);
            Game.sleep(32);
        } while(!isShown());
    }

    public AppCanvas(MIDlet midlet) {
        super(false);
        setFullScreenMode(true);
        AppCanvas.midlet = midlet;
        thread = new Thread(this);
    }

    public final void run() {
        show();
        lastTime = System.currentTimeMillis();
        int deltaTime;
        long time;

        while (running) {
            // Requests garbage collection once per frame.
            Runtime.getRuntime().gc();

            // While hidden, the loop sleeps in 16 ms steps; on return it forces a full redraw and
            // restarts timing so the pause does not become one huge delta.
            if (!isShown()) {
                do {
                    Game.sleep(16);
                } while (!isShown());

                markDirty();
                lastTime = System.currentTimeMillis();
            }
            // Sleeps in 1 ms steps until at least frameInterval ms have passed since lastTime;
            // time keeps the instant that the delta was measured against.
            while((deltaTime = (int)((time = System.currentTimeMillis()) - lastTime)) < frameInterval) {
                Game.sleep(1);
            }
            // Caps a frame at 333 ms, so a 900 ms stall is passed to update as 333.
            deltaTime = Math.min(333, deltaTime);
            elapsed += deltaTime;
            lastTime = time;
            update(deltaTime);
            syncFrame();
        }
        // Reached once running is set false; this ends the MIDlet.
        midlet.notifyDestroyed();
    }

    public final void syncFrame() {
        // Runs twice, with i = 1 and then i = 0: the first pass clears released keys and requests
        // a repaint, and the second pass waits until paint has finished it.
        for(int i = 2; --i >= 0; ) {
            serviceRepaints();

            synchronized (MUTEX_PAINT) {
                // Polls every 1 ms until paint clears paintPending; if the canvas is hidden
                // meanwhile, a full redraw is flagged for when it returns.
                while(paintPending) {
                    if(!isShown())
                        markDirty();
                    try {
                        MUTEX_PAINT.wait(1);
                    } catch(InterruptedException ignore) {}
                }
            }

            serviceRepaints();

            if(i > 0) {
                // Released keys are cleared here, after update has seen them once.
                synchronized (keyLock) {
                    if(keyState == 2)
                        keyState = 0;
                }
                // Must be set before repaint, because paint only renders while this flag is true.
                paintPending = true;
                repaint();
            }
        }
    }

    public final synchronized void paint(Graphics g) {
        if(paintPending) {
            Sprite.setClip(g, 0, 0, 128, 160, true);
            // The redraw flag is consumed for this frame; it stays true only when the canvas is
            // not shown, so the next visible paint redraws everything.
            boolean everything = redraw;
            redraw = !isShown(); //to the next time
            render(g, everything);
            Sprite.setGraphics(null);
            paintPending = false;
        }
    }

    public final void keyPressed(int keyCode) {
        synchronized (keyLock) {
            // setPendingKey runs under keyLock before lastKey and keyState change.
            setPendingKey(true, keyCode);
            lastKey = keyCode;
            keyState = 1;
        }
    }

    public final void keyReleased(int keyCode) {
        synchronized (keyLock) {
            setPendingKey(false, keyCode);
            keyState = 2;
        }
    }

    public final void commandAction(Command command, Displayable displayable) {
    }

    public static final void vibrate(boolean enable, int duration) { 
        if (vibrateEnabled) {
            // Passing 0 to Display.vibrate stops vibration, so a disable request or a non-positive
            // duration turns it off.
            Display.getDisplay(midlet).vibrate(enable && duration > 0 ? duration : 0);
        }
    }

    //SUPPORT
    public static final void playMusic(boolean play) {
        // true queues track 0, the looping track, if music is on; false stops playback and clears
        // any queued track.
        if(play) {
            if(musicEnabled)
                queueTrack(0);
        } else {
            stopMusic(false);
        }
    }
    public static final void queueTrack(int id) {
        // Only records a request that PlayerTask starts on its next poll; a later call before then
        // replaces the earlier id.
        if(musicEnabled)
            pendingTrack = id;
    }
    ///////////      MIDI PLAYBACK
    public static byte[][] midiData;
    public static int pendingTrack = -1; //nothing queued by default

    /**
     * Keeps PlayerTask polling; stopMusic(true) clears it, and the thread then closes the players
     * left in their slots.
     */
    public static boolean musicRunning = true;
    public static Player currentPlayer;

    /**
     * One slot per track; PlayerTask takes a player out of its slot when it starts it, and
     * realizePlayers refills empty slots.
     */
    public static Player[] players;

    public static final void loadMusic(Object names) {
        // The cast requires a String path; the result holds one byte array per track.
        midiData = Game.readEntries((String) names);
        players = new Player[midiData.length];
        realizePlayers();
        Thread playerThread = new Thread(new PlayerTask());
        playerThread.start();
    }

    //creates and realizes the players that are not yet prepared
    public static final void realizePlayers() {
        try {
            // Walks from the last track down; an exception from any create or realize leaves the
            // remaining lower slots empty until the next call.
            for (int i = midiData.length; --i >= 0;) {
                if (players[i] == null) {
                    players[i] = Manager.createPlayer(
                            new ByteArrayInputStream(midiData[i]),
                            "audio/midi");
                    players[i].realize();
                }
            }
        } catch (Exception ex) {}
    }

    public static final void stopMusic(boolean shutdown) {
        try {
            // Cleared first so a queued track is not started after the stop.
            pendingTrack = -1;
            if (currentPlayer != null) {
                currentPlayer.close();
                currentPlayer = null;
            }
        } catch (Exception ex) {}

        if (shutdown) {
            musicRunning = false;
        }
    }

    public static final class PlayerTask implements Runnable, PlayerListener {
        public final void run() {
            while (musicRunning) {
                // Read once so that a concurrent queueTrack cannot change the index between the
                // check and its use.
                int track = pendingTrack;
                if (track >= 0) {
                    synchronized (this) {
                        // A track whose player is not ready is dropped, because pendingTrack is
                        // reset below in either case.
                        if (players[track] != null) {
                            try {
                                if (currentPlayer != null) {
                                    currentPlayer.close();
                                    currentPlayer = null;
                                }
                                currentPlayer = players[track];
                                // The slot is emptied so the next realizePlayers call builds a
                                // fresh player for this track.
                                players[track] = null;
                                currentPlayer.prefetch();
                                // Track 0 loops forever; other tracks play once and are closed by
                                // playerUpdate at END_OF_MEDIA.
                                if (track == 0) {
                                    currentPlayer.setLoopCount(-1);
                                } else {
                                    currentPlayer.addPlayerListener(this);
                                }
                                currentPlayer.start();
                            } catch (Exception ex) {}
                        }
                        pendingTrack = -1;
                    }
                }
                Game.sleep(16);
                // Refills the slots emptied by started tracks.
                realizePlayers();
            }
            // After shutdown, closes the players still waiting in their slots.
            int toDestroy = midiData.length;
            while (--toDestroy >= 0) {
                if (players[toDestroy] != null)
                    players[toDestroy].close();
            }
            players = null;
            currentPlayer = null;
        }

        public final void playerUpdate(Player player, String event, Object data) {
            if (event.equals(STOPPED)) {
            } else if (event.equals(CLOSED)) {
            } else if (event.equals(END_OF_MEDIA)) {
                // Only the finished one-shot track is closed; currentPlayer is cleared only if it
                // still refers to that player, since a newer track may have replaced it.
                player.close();
                if (currentPlayer == player)
                    currentPlayer = null;
            }
        }
    }


}
