/*
 * A full-screen MIDP canvas base class that runs a game loop on its own thread and coordinates
 * painting, key state and background MIDI music. run shows the canvas, waits out frameInterval,
 * then calls the subclass's update with the capped elapsed time and then refresh, which requests a
 * repaint and waits until paint has called render. Key callbacks record the last key and a
 * press/release state under keyLock. Music uses static state: configureMusic loads MIDI entries
 * and starts a MusicPlayer thread, which plays whatever track setTrack writes into pendingTrack.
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

public abstract class GameView extends GameCanvas implements Runnable, CommandListener {
   public static MIDlet midlet = null;
   public static boolean musicEnabled = true;
   public static boolean vibrateEnabled = true;
   public static byte[][] midiData;
   public static int pendingTrack;
   public static boolean playerAlive;
   public static Player currentPlayer;
   public static Player[] players;
   /**
    * The constructor creates this thread but does not start it, so run only begins once it is
    * started.
    */
   public final Thread thread;
   public boolean running;
   public long frameStart;
   public int totalTime;
   /**
    * Minimum milliseconds between frames; with 0 the loop updates as fast as it can.
    */
   public int frameInterval;
   /**
    * Passed to render as the all flag; it is set at construction and after the canvas becomes
    * visible again.
    */
   public boolean forceRedraw;
   private static final Object repaintLock;
   /**
    * Set by refresh just before repaint and cleared by paint after render; refresh polls it to
    * know when the frame is on screen.
    */
   private boolean painting;
   public static int lastKey;
   /**
    * 0 means no key, 1 pressed, 2 released but not yet consumed.
    */
   public static byte keyState;
   public static final Object keyLock;
   public boolean ready;

   public abstract void render(Graphics graphics, boolean all);

   public void keyEvent(boolean pressed, int keyCode) {
   }

   public final void requestRedraw() {
      this.forceRedraw = true;
   }

   /**
    * State 2 still counts as held, so a key tapped and released between two frames is seen by at
    * least one update before refresh resets it to 0.
    */
   public final boolean isKeyHeld(int keyCode) {
      // the sentinel code matches whatever key is held
      return keyState != 0 && (-1397969748 == keyCode || lastKey == keyCode);
   }

   public abstract void update(int elapsed);

   /**
    * setCurrent may take effect later, so the call is repeated every 32 ms until isShown confirms
    * it.
    */
   public final void show() {
      do {
         Display.getDisplay(midlet).setCurrent(this);
         Game.sleep(32);
      } while(!this.isShown());

   }

   public GameView(MIDlet owner) {
      // Passing false keeps keyPressed and keyReleased delivered.
      super(false);
      this.running = true;
      this.forceRedraw = true;
      this.frameStart = -1L;
      this.totalTime = 0;
      this.frameInterval = 0;
      this.painting = false;
      this.setFullScreenMode(true);
      midlet = owner;
      this.thread = new Thread(this);
   }

   public final void run() {
      this.show();
      this.frameStart = System.currentTimeMillis();

      while(true) {
         while(this.running) {
            System.gc();
            long now;
            // While hidden the loop only sleeps; resetting frameStart on return keeps the hidden
            // time out of elapsed.
            if (!this.isShown()) {
               do {
                  Game.sleep(16);
               } while(!this.isShown());

               this.requestRedraw();
               this.frameStart = System.currentTimeMillis();
            }

            while((int)((now = System.currentTimeMillis()) - this.frameStart) < this.frameInterval) {
               Game.sleep(1);
            }

            // A stall is capped, e.g. 1000 ms since the last frame gives update 333 and adds only
            // 333 to totalTime.
            int elapsed = Math.min(333, (int)(now - this.frameStart));
            this.totalTime += elapsed;
            this.frameStart = now;
            this.update(elapsed);
            this.refresh();
         }

         // Reached once running is cleared, which ends the MIDlet.
         midlet.notifyDestroyed();
         return;
      }
   }

   public final void refresh() {
      // The body runs twice: pass 1 waits out any earlier paint, then requests a new one; pass 0
      // waits for that paint, so refresh returns only after the frame was rendered.
      int pass = 2;

      while(true) {
         --pass;
         if (pass < 0) {
            return;
         }

         this.serviceRepaints();
         synchronized(repaintLock) {
            while(this.painting) {
               // If the canvas is hidden while waiting, a full redraw is requested for when it
               // reappears.
               if (!this.isShown()) {
                  this.requestRedraw();
               }

               try {
                  // Nothing notifies this lock, so the 1 ms timeout is what lets the loop recheck
                  // painting.
                  repaintLock.wait(1L);
               } catch (InterruptedException e) {
               }
            }
         }

         this.serviceRepaints();
         if (pass > 0) {
            if (keyState == 2) {
               keyState = 0;
            }

            this.painting = true;
            this.repaint();
         }
      }
   }

   public final synchronized void paint(Graphics graphics) {
      // System-initiated paints outside refresh find painting false and draw nothing.
      if (this.painting) {
         Sprite.setClip(graphics, 0, 0, 176, 220, true);
         boolean all = this.forceRedraw;
         // Stays true while hidden, so the first visible paint redraws everything.
         this.forceRedraw = !this.isShown();
         this.render(graphics, all);
         Sprite.setGraphics(null);
         this.painting = false;
      }

   }

   public final void keyPressed(int keyCode) {
      synchronized(keyLock) {
         this.keyEvent(true, keyCode);
         // keyEvent runs before lastKey changes, so the subclass can still read the previous key.
         lastKey = keyCode;
         keyState = 1;
      }
   }

   public final void keyReleased(int keyCode) {
      synchronized(keyLock) {
         this.keyEvent(false, keyCode);
         keyState = 2;
      }
   }

   public final void commandAction(Command command, Displayable displayable) {
   }

   public static final void vibrate(boolean on, int duration) {
      if (vibrateEnabled) {
         // A zero duration stops vibration, which is also what on == false or a non-positive
         // duration passes.
         Display.getDisplay(midlet).vibrate(on && duration > 0 ? duration : 0);
      }

   }

   public static final void playMusic(boolean play) {
      if (play) {
         setTrack(0);
      } else {
         stopMusic(false);
      }

   }

   public static final void setTrack(int track) {
      // With music disabled the request is dropped and pendingTrack keeps its value.
      if (musicEnabled) {
         pendingTrack = track;
      }

   }

   public static final void configureMusic(Object resource) {
      // One Player slot is made per entry read from the named resource.
      midiData = Game.readEntries((String)resource);
      players = new Player[midiData.length];
      preparePlayers();
      (new Thread(new MusicPlayer())).start();
   }

   public static final void preparePlayers() {
      try {
         // Only empty slots get a new realized player; a failure skips the remaining slots, but
         // MusicPlayer calls this again every 16 ms.
         int index = midiData.length;

         while(true) {
            --index;
            if (index < 0) {
               break;
            }

            if (players[index] == null) {
               players[index] = Manager.createPlayer(new ByteArrayInputStream(midiData[index]), "audio/midi");
               players[index].realize();
            }
         }
      } catch (Exception e) {
      }

   }

   public static final void stopMusic(boolean shutdown) {
      try {
         // Cancels a request the music thread has not yet picked up.
         pendingTrack = -1;
         if (currentPlayer != null) {
            currentPlayer.close();
            currentPlayer = null;
         }
      } catch (Exception e) {
      }

      if (shutdown) {
         // Ends the MusicPlayer loop, which then closes the players still prepared.
         playerAlive = false;
      }

   }

   static {
      repaintLock = new Object();
      lastKey = 0;
      keyState = 0;
      keyLock = new Object();
      midlet = null;
      musicEnabled = true;
      vibrateEnabled = true;
      pendingTrack = -1;
      playerAlive = true;
   }

   public static final class MusicPlayer implements Runnable, PlayerListener {
      public final void run() {
         while(GameView.playerAlive) {
            // Copied once so a concurrent setTrack cannot change the index during this pass.
            int track = GameView.pendingTrack;
            if (track >= 0) {
               synchronized(this) {
                  if (GameView.players[track] != null) {
                     try {
                        if (GameView.currentPlayer != null) {
                           GameView.currentPlayer.close();
                           GameView.currentPlayer = null;
                        }

                        GameView.currentPlayer = GameView.players[track];
                        // The slot is emptied so preparePlayers builds a fresh player for this
                        // track's next play.
                        GameView.players[track] = null;
                        GameView.currentPlayer.prefetch();
                        // track 0 loops forever, the others close themselves at the end
                        if (track == 0) {
                           GameView.currentPlayer.setLoopCount(-1);
                        } else {
                           GameView.currentPlayer.addPlayerListener(this);
                        }

                        GameView.currentPlayer.start();
                     } catch (Exception e) {
                     }
                  }

                  // The request is cleared whether or not a player was available for it.
                  GameView.pendingTrack = -1;
               }
            }

            Game.sleep(16);
            GameView.preparePlayers();
         }

         // After shutdown, every player still waiting in its slot is closed before the arrays are
         // released.
         int index = GameView.midiData.length;

         while(true) {
            --index;
            if (index < 0) {
               GameView.players = null;
               GameView.currentPlayer = null;
               return;
            }

            if (GameView.players[index] != null) {
               GameView.players[index].close();
            }
         }
      }

      public final void playerUpdate(Player player, String event, Object eventData) {
         // STOPPED and CLOSED events need no action.
         if (!event.equals(STOPPED)) {
            if (event.equals(CLOSED)) {
               return;
            }

            // A non-looping track closes its own player when it reaches its end.
            if (event.equals(END_OF_MEDIA)) {
               player.close();
               // Cleared only if no newer track has replaced this player.
               if (GameView.currentPlayer == player) {
                  GameView.currentPlayer = null;
               }
            }
         }

      }
   }
}
