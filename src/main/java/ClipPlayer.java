import java.io.ByteArrayInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Holds clips as byte arrays and creates a Player for a clip only when it is first played.
 * playOrder lists clip indices, most recent first, and is trimmed to maxPlayers before a new
 * player is made.
 */
public final class ClipPlayer implements PlayerListener, Platform {
    private Player[] players;
    private byte[][] clipData;
    private int volume;
    private int maxPlayers;
    private boolean looping = false;
    private int loopingIndex = -1;

    public ClipPlayer(GameCanvas canvas) {
        this.volume = 100;
        this.maxPlayers = 2;
        this.players = new Player[0];
        this.clipData = new byte[0][];
        this.playOrder = new Vector();
        this.clipTypes = new Hashtable();
        this.keepAlive = true;
    }

    /**
     * Returns the index to pass to play, or -1 if storing the clip throws.
     */
    public final int addClip(byte[] clip) {
        try {
            return this.storeClip(clip, clip.length, 1);
        } catch(Exception exception) {
            exception.printStackTrace();
            return -1;
        }
    }

    /**
     * Grows clipData and players by one slot on each call, so players[i] exists for every returned
     * index i. The type argument is not read: every clip is registered as type 1, which play opens
     * as audio/midi.
     */
    private int storeClip(byte[] data, int length, int type) {
        ByteArrayInputStream clipStream = new ByteArrayInputStream(data);
        long offset = 0L;
        clipStream.skip(offset);
        try {
            byte[] clip = new byte[length];
            System.arraycopy(data, 0, clip, 0, length);
            byte[][] _clipData = new byte[this.clipData.length + 1][];
            System.arraycopy(this.clipData, 0, _clipData, 0, this.clipData.length);
            _clipData[this.clipData.length] = clip;
            this.clipData = _clipData;
            Player[] _players = new Player[this.clipData.length];
            System.arraycopy(this.players, 0, _players, 0, this.players.length);
            this.players = _players;
            // The key is the byte array itself, which hashes by identity. play must look it up
            // with the same stored array, and it does so through clipData[clipNum].
            this.clipTypes.put(clip, new Integer(1));
            return this.clipData.length - 1;
        } catch(Exception exception) {
            exception.printStackTrace();
            return -2;
        }
    }

    /**
     * A loopCount of 0 means loop forever. It becomes -1 for setLoopCount, and the clip is
     * remembered so DEVICE_AVAILABLE can restart it. Nothing plays while sound is off, the index
     * is negative or the volume is 0. An index past the stored clips throws inside the try and is
     * only printed.
     */
    public final void play(int clipNum, int loopCount) {
        Integer clip = new Integer(clipNum);
        if(GameCanvas.soundOn && clipNum >= 0 && this.volume > 0) {
            if(loopCount == 0) {
                loopCount = -1;
                this.looping = true;
                this.loopingIndex = clipNum;
            } else {
                this.looping = false;
                this.loopingIndex = -1;
            }
            try {
                Player player;

                // Is a new player needed?
                if(this.players[clipNum] == null) {
                    // If we don't have free players, free one up
                    if(this.playOrder.size() == this.maxPlayers && this.playOrder.indexOf(clip) == -1) {
                        // playOrder is most recent first, so its last slot holds the least
                        // recently played clip, and that clip's player is the one evicted.
                        int oldestIdx = ((Integer)this.playOrder.elementAt(this.maxPlayers - 1)).intValue();
                        Player oldestPlayer = this.players[oldestIdx];

                        if(!this.keepAlive) {
                            oldestPlayer.close();
                        } else {
                            // Don't close a player that is still playing
                            int state = oldestPlayer.getState();

                            // Abort because oldest is running
                            if(state == Player.STARTED) {
                                // With keepAlive, a running oldest player is not cut off; the new
                                // clip is simply not played.
                                return;
                            }
                            oldestPlayer.close();
                        }
                        this.players[oldestIdx] = null;
                        this.playOrder.removeElementAt(this.maxPlayers - 1);
                    }

                    // Create a new player for that MIDI, AMR or WAV clip
                    ByteArrayInputStream data = new ByteArrayInputStream(this.clipData[clipNum]);
                    // Unknown types leave the clip unplayed, and no player is stored for it.
                    int type = ((Integer)this.clipTypes.get(this.clipData[clipNum])).intValue();
                    if(type == 1) {
                        player = Manager.createPlayer(data, "audio/midi");
                    } else if(type == 6) {
                        player = Manager.createPlayer(data, "audio/amr");
                    } else if(type == 4) {
                        player = Manager.createPlayer(data, "audio/x-wav");
                    } else {
                        return;
                    }
                    // MMAPI only hands out controls once a player is at least REALIZED, so realize
                    // comes before getControl.
                    player.realize();

                    // Get volume control
                    if(this.volume >= 0) {
                        VolumeControl volCtrl = (VolumeControl)player.getControl("VolumeControl");
                        if(volCtrl != null)
                            volCtrl.setLevel(this.volume);
                    }

                    // Add listener
                    player.addPlayerListener(this);

                    // Keep it in new player
                    this.players[clipNum] = player;
                } else {
                    // Retrieve it
                    player = this.players[clipNum];
                }

                // Add new player to front of play order
                this.playOrder.removeElement(clip);
                // Removing before inserting keeps each clip index in playOrder at most once.
                this.playOrder.insertElementAt(clip, 0);

                // Check if the player is already playing, and turn it off if so
                if(player.getState() == Player.STARTED && !this.keepAlive) {
                    // If it's playing, stop it
                    player.stop();
                }
                player.setLoopCount(loopCount);
                player.start();

                // Get volume control
                if(this.volume >= 0) {
                    VolumeControl volCtrl = (VolumeControl)player.getControl("VolumeControl");
                    if(volCtrl != null)
                        volCtrl.setLevel(this.volume);
                }
            } catch(Exception exception) {
                exception.printStackTrace();
            }
            return;
        }
    }

    /**
     * Closes every open player but keeps the clip data, so indices from addClip stay valid.
     */
    public final void reset() {
        // Loop through all players
        for(int i = 0; i < this.players.length; i++) {
            if(this.players[i] != null) {
                this.releasePlayer(i);
            }
        }

        // Clear play order list
        this.playOrder.removeAllElements();

        // Never loop again
        this.looping = false;
        this.loopingIndex = -1;
    }

    /**
     * Stops a player, if it exists.
     *
     * @param player player to clear
     */
    private void clearPlayer(int player) {
        // If the player exists
        if(player >= 0 && this.players[player] != null) {
            // Stop the player, ignoring errors
            try {
                // MMAPI stop can throw. A failed stop is ignored so the caller can still close the
                // player.
                this.players[player].stop();
            } catch(Exception e) {
            }
        }

        // If it is set to loop, never again
        if(player == this.loopingIndex) {
            // Forgetting the looping clip keeps DEVICE_AVAILABLE from restarting it.
            this.looping = false;
            this.loopingIndex = -1;
        }
    }

    /**
     * Frees a player.
     *
     * @param player player to clear
     */
    private void releasePlayer(int player) {
        // Requires players[player] to be non-null; reset checks this before calling.
        this.clearPlayer(player);
        this.players[player].close();
        this.players[player] = null;
    }

    public final void setCanvas(Canvas canvas) {
        canvas.setFullScreenMode(true);
    }

    /**
     * Handles player events.
     *
     * @param player player calling
     * @param message event message
     * @param data event data, may be null
     */
    public final void playerUpdate(Player player, String message, Object data) {
        // Reached the end?
        if(message.equals(PlayerListener.END_OF_MEDIA)) {
            return;
        }

        // Stopped?
        if(message.equals(PlayerListener.STOPPED)) {
            return;
        }
        // Closed?
        if(message.equals(PlayerListener.CLOSED)) {
            return;
        }

        // Started?
        if(message.equals(PlayerListener.STARTED)) {
            return;
        }

        // Unavailable?
        if(message.equals(PlayerListener.DEVICE_UNAVAILABLE)) {
            this.looping = false;
            return;
        }

        // Available?
        if(message.equals(PlayerListener.DEVICE_AVAILABLE)) {
            // looping false with loopingIndex still set marks a loop cut off by
            // DEVICE_UNAVAILABLE. With keepAlive, that clip is replayed to loop forever.
            if(this.keepAlive & !this.looping & this.loopingIndex >= 0) {
                this.play(this.loopingIndex, 0);
            }
            return;
        }
    }

    public final int getMaxPlayers() {
        return this.maxPlayers;
    }

    /**
     * A negative volume is stored but leaves the players untouched. Unrealized or closed players
     * are skipped because their controls are not available. A volume of 0 also keeps play from
     * starting anything.
     */
    public final void setVolume(int volume) {
        // Change volume
        this.volume = volume;

        // Adjust all the players now
        for(int i = 0; i < this.players.length; i++) {
            if(this.players[i] != null && this.players[i].getState() != Player.UNREALIZED &&
               this.players[i].getState() != Player.CLOSED && this.volume >= 0) {
                VolumeControl volCtrl = (VolumeControl)this.players[i].getControl("VolumeControl");
                if(volCtrl != null)
                    volCtrl.setLevel(this.volume);
            }
        }
    }

    /**
     * The delay is ignored.
     */
    public final void setDelay(int delay) {
    }

    /**
     * Number of players in the play order.
     */
    public final int getPlayerCount() {
        // Counts clips played since the last reset that have not been evicted.
        return this.playOrder.size();
    }
    /**
     * Whether a playing player is left running instead of being stopped or closed
     */
    private boolean keepAlive;
    private Vector playOrder;
    private Hashtable clipTypes;
}
