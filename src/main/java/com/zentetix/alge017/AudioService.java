package com.zentetix.alge017;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the current item of a playlist that a screen hands over. The screens bind it, command
 * it with the actions its getters give, and follow it through its broadcasts.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    public enum PlaybackState
    {
        Preparing, Playing, Paused, Stopped
    }

    private static final String ACTION = "com.zentetix.alge017.audio.action.";
    private static final String BROADCAST = "com.zentetix.alge017.broadcast.";
    private static final String EXTRA = "com.zentetix.alge017.extra.";

    /** The type of player that the screens ask for; it is sent with each state change. */
    public int playerType;

    private final Handler handler = new Handler();
    private Playlist playlist;
    private boolean autoPlay;
    /**
     * volatile, so that readers on other threads see the latest value.
     */
    private volatile PlaybackState state = PlaybackState.Stopped;
    private volatile AudioItem playingItem;
    private MediaPlayer player;

    /** Sends the position once a second while playing. */
    private final Runnable positionTicker = new Runnable()
    {
        @Override
        public void run()
        {
            // The ticker stops by itself once the state leaves Playing; resume starts it again.
            if (state == PlaybackState.Playing) {
                Intent intent = broadcast("POSITION_CHANGED");
                intent.putExtra(EXTRA + "SEEK_POSITION", getPosition());
                sendBroadcast(intent);
                handler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent)
    {
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent != null ? intent.getAction() : null;
        if (getStartAction().equals(action)) {
            start(intent.getIntExtra(EXTRA + "TRACK_INDEX", -1));
        } else if (getPauseAction().equals(action)) {
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stopPlayback();
        } else if (getPrevAction().equals(action)) {
            if (playlist != null && playlist.moveToPrevious()) {
                play(playlist.getCurrentIndex());
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        }
        // The system does not restart the service after its process is killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        releasePlayer();
        super.onDestroy();
    }

    public String getStartAction()
    {
        return ACTION + "START";
    }

    public String getPauseAction()
    {
        return ACTION + "PAUSE";
    }

    public String getStopAction()
    {
        return ACTION + "STOP";
    }

    public String getPrevAction()
    {
        return ACTION + "PREV";
    }

    public String getNextAction()
    {
        return ACTION + "NEXT";
    }

    /** @return the playlist that the service plays, the very instance handed over, or null */
    public Playlist getPlaylist()
    {
        return playlist;
    }

    /**
     * Takes the playlist to play. Another copy of the playlist being played only takes its
     * place; a different one stops playback, and starts its current item with auto-play.
     */
    public void setPlaylist(Playlist newPlaylist)
    {
        // The same instance changes nothing, not even with auto-play.
        if (newPlaylist == playlist) {
            return;
        }
        // isSameAs decides what is another copy; such a copy takes over the current state and
        // playback goes on.
        boolean samePlaylist = newPlaylist != null && newPlaylist.isSameAs(playlist);
        if (!samePlaylist) {
            stopPlayback();
        }
        playlist = newPlaylist;
        if (playlist != null) {
            playlist.playerState = state;
            if (!samePlaylist && autoPlay) {
                start(-1);
            }
        }
    }

    /** Whether a playlist handed over starts playing by itself. */
    public void setAutoPlay(boolean autoPlay)
    {
        this.autoPlay = autoPlay;
    }

    public void setRepeatMode(Playlist.RepeatMode mode)
    {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.PlaybackOrder getPlaybackOrder()
    {
        return playlist != null ? playlist.playbackOrder : Playlist.PlaybackOrder.SEQUENTIAL;
    }

    public PlaybackState getPlaybackState()
    {
        return state;
    }

    public boolean isPlaying()
    {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused()
    {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped()
    {
        return state == PlaybackState.Stopped;
    }

    /** Whether the item played comes over the network. */
    public boolean isStreaming()
    {
        AudioItem item = playingItem;
        return item != null && !item.isAsset();
    }

    public boolean hasTrack()
    {
        return playingItem != null;
    }

    /** @return the item being played, or null */
    public AudioItem getCurrentItem()
    {
        return playingItem;
    }

    /** @return the title of the item being played, or the "no track" text */
    public String getCurrentTitle()
    {
        AudioItem item = playingItem;
        if (item == null) {
            return getString(R.string.no_track);
        }
        return item.title != null && item.title.length() > 0 ? item.title : item.uri;
    }

    /** @return the position in the item being played in ms, or -1 */
    public int getPosition()
    {
        if (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)) {
            return player.getCurrentPosition();
        }
        return -1;
    }

    /** Stops playing, so that the current track starts again from its beginning. */
    public void stopPlayback()
    {
        releasePlayer();
        playingItem = null;
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
    }

    /**
     * Plays the track at the index; -1 resumes a paused track, or plays the current item (the
     * first in playback order when there is none).
     */
    private void start(int index)
    {
        if (playlist == null) {
            return;
        }
        if (index == -1) {
            if (state == PlaybackState.Paused) {
                resume();
                return;
            }
            if (!playlist.isValidIndex(playlist.getCurrentIndex())) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
            }
            index = playlist.getCurrentIndex();
        }
        AudioItem item = playlist.getItem(index);
        // Identity, not areSame: the same item object, still loaded, is only resumed and not
        // reloaded.
        if (item != null && item == playingItem && state != PlaybackState.Stopped) {
            playlist.setCurrentIndex(index);
            if (state == PlaybackState.Paused) {
                resume();
            }
        } else {
            play(index);
        }
    }

    private void resume()
    {
        player.start();
        setState(PlaybackState.Playing);
        // Any pending tick is removed first, so repeated resumes keep a single once-a-second loop.
        handler.removeCallbacks(positionTicker);
        handler.postDelayed(positionTicker, 1000);
    }

    private void play(int index)
    {
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        // Releasing the previous player also stops the position ticker.
        releasePlayer();
        playingItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                AssetFileDescriptor descriptor = getAssets().openFd(
                        folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                // The player holds the file itself once the source is set, so the descriptor can
                // be closed here.
                descriptor.close();
            } else {
                player.setDataSource(item.uri);
            }
            // Preparing and the track broadcasts go out before prepareAsync, so screens hear of
            // the track before onPrepared sets Playing.
            setState(PlaybackState.Preparing);
            sendBroadcast(broadcast("TRACK_CHANGED"));
            Intent text = broadcast("NOW_PLAYING_TEXT_CHANGED");
            text.putExtra(EXTRA + "NOW_PLAYING_TEXT", getCurrentTitle());
            sendBroadcast(text);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A bad source stops playback and reports the item's title, or its URI when it has
            // none.
            fail(item);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer)
    {
        resume();
    }

    /** At the end of a track, moves on by the playlist's playback order and repeat mode. */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer)
    {
        // advance applies repeat mode and order; false at the end stops playback and clears the
        // item.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            play(playlist.getCurrentIndex());
        } else {
            stopPlayback();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
    {
        fail(playingItem);
        // true marks the error handled, so the player does not then call onCompletion.
        return true;
    }

    private void fail(AudioItem item)
    {
        String title = item == null ? "" : item.title != null && item.title.length() > 0 ? item.title : item.uri;
        stopPlayback();
        Intent error = broadcast("ERROR");
        error.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.unable_to_play, title));
        sendBroadcast(error);
    }

    private void releasePlayer()
    {
        handler.removeCallbacks(positionTicker);
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /** Records the state, then tells the screens. */
    private void setState(PlaybackState newState)
    {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = broadcast("STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        // Each state change carries playerType, so screens can tell which player it is for.
        intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
        sendBroadcast(intent);
    }

    private static Intent broadcast(String name)
    {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
