/*
 * Shows a radio station's playlist as a list with play, pause and stop controls, and keeps it in
 * step with a bound AudioService and an AudioCacheService. The playlist is either built straight
 * from the track resource arrays or, when those arrays mark it as expandable, loaded or expanded
 * by Radio193451_PlaylistManager, which answers through broadcasts handled by
 * PlaylistManagerReceiver. Once both the playlist and the service are present, the list adapter
 * and the service are handed the same playlist, and on a fresh start the first track is played by
 * whichever of onServiceConnected and refreshList first sees both. Playback changes reach the
 * screen through AudioServiceReceiver and a once-a-second progress runnable, while the context
 * menu drives ringtone setting through permission steps, sharing, downloads and a track info
 * dialog filled by background metadata tasks. Receivers and the service binding are set up in
 * onStart and released in onStop.
 */
package com.zentetix.alge017;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Radio193451 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextMenuListener {

    // Group IDs for context menu.
    private static final int MENU_SET_RINGTONE = 1;
    /**
     * Each context menu entry carries one of these values as its group id and the list index as
     * its item id, so onContextItemSelected can tell both the action and the track from the
     * MenuItem alone. The first three also serve as runtime permission request codes and as
     * pendingRingtoneType values.
     */
    private static final int MENU_SET_NOTIFICATION_SOUND = 2;
    private static final int MENU_SET_ALARM_SOUND = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_SHOW_INFO = 6;
    private static final int MENU_CACHE = 11;
    private static final int MENU_CACHE_LATER = 12;
    private static final int MENU_CANCEL_CACHE = 13;
    private static final int MENU_PLAY = 14;
    private static final int MENU_PLAY_LOCAL_FILE = 15;
    private static final int MENU_PAUSE_PLAYBACK = 16;
    private static final int MENU_RESTART_PLAYBACK = 17;
    private static final int MENU_RESTART_DOWNLOAD = 18;
    private static final int MENU_DELETE_CACHED_FILE = 19;

    // Dialog IDs.
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * These ids are only passed to showDialog, removeDialog, onCreateDialog and onPrepareDialog,
     * so sharing numbers with the menu group ids above does not make them meet.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Player type passed to the audio service.
    private static final int PLAYER_TYPE_RADIO = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches on it. It is
     * kept apart from the values 1 to 3, which are used as request codes for the storage
     * permission.
     */
    static final int REQUEST_WRITE_SETTINGS = 50;     // Returned from intent to grant system settings access.

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 milliseconds, sent as the maximum age of the saved playlist
     * when onCreate or onRestart asks the playlist manager to load it.
     */
    static final long ONE_DAY = 24 * 60 * 60 * 1000L;

    /**
     * The same file name is sent with load, expand and save requests, so all three refer to one
     * saved playlist.
     */
    private static final String PLAYLIST_FILENAME = "Radio193451_playlist.json";
    /**
     * Used as the builder path both for the playlist built from resources in onCreate and for the
     * one placed on the manager before an expand.
     */
    private static final String PLAYLIST_NAME = "Radio193451/radio_playlist_692036_657151_193451";

    /**
     * Repeat and playlist modes live in this named preferences file, while list position, player
     * state and current track go to the activity's own getPreferences file in savePlaybackState.
     */
    private static final String PREFS_FILE = "com.zentetix.alge017.AudioActivity";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

    // Saved instance state keys.
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * Holds the pendingItem parcelable; onCreate treats its presence, or a shown dialog, as a
     * track info lookup that must be resumed.
     */
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String KEY_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH = "NeedRefreshAction";
    private static final String KEY_LIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT = "StatusText";

    // Shared preferences keys.
    private static final String KEY_LIST_INDEX = "listIndex";
    /**
     * Written by savePlaybackState: the player state as its enum name and the playlist's current
     * index, which may be -1.
     */
    final static String KEY_PLAYER_STATE = "playerState";
    final static String KEY_TRACK_INDEX = "currentTrack";

    private static boolean firstRun = true;
    /**
     * Static, so one checker serves every instance of this activity; isParentReachable asks it
     * with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Set only by onToolbarSwatchReady when the swatch colour is not -1.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing so
     * onSaveInstanceState can store it and onCreate can show it again; the Stopped state handling
     * also compares it with the no-track text.
     */
    private String statusText;

    /**
     * Assigned from the binder's serviceReference in onServiceConnected and set to null in
     * onDestroy; code that reaches it checks for null, since broadcasts and clicks can arrive
     * before the connection.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * When this is null, the cache menu actions fall back to starting AudioCacheService with
     * DOWNLOAD or DELETE intents instead of calling it directly.
     */
    private AudioCacheService cacheService;

    // Receivers.
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * The task that gets the cache status of each item in the list.
     */
    private CacheSyncTask cacheTask;

    /**
     * The view for the track info dialog, if the dialog has been created already.
     */
    private View trackInfoView;

    // Used for track info dialog.
    int trackInfoScrollY;

    // Song info for track info dialog.
    String trackTitle;
    /**
     * The track fields are filled by fillTrackInfo or by the metadata callback in onPrepareDialog,
     * read by onPrepareDialog when the info dialog is shown, and stored in onSaveInstanceState so
     * a restored dialog can be filled again.
     */
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;              // Shoutcast data for track (live stream).
    String trackDescription;

    // Task for getting metadata and shoutcast data.
    AudioItem pendingItem;
    /**
     * pendingItem is set before showDialog(DIALOG_GETTING_TRACK_INFO), and onPrepareDialog reads
     * it to start a lookup; metadataTask keeps the running task so the progress dialog's cancel
     * listener and onDestroy can cancel it.
     */
    TrackInfoTask metadataTask;

    /**
     * URL of the last live stream whose server lookup reported error code -1 or -3;
     * onPrepareDialog skips the lookup for that same URL and shows the dialog with an empty server
     * status instead.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays describe an expandable playlist; the playlist then goes
     * through the manager, is saved in onStop and is reloaded or expanded in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Play the first track once the playlist and the service are both ready.
     */
    private boolean initialLoad;

    private boolean retainedForConfigChange;

    /**
     * onCreate calls setHasFixedSize on this without a null check, so the layout must contain
     * R.id.recycler; later code reads the adapter through this view.
     */
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    private MenuItem refreshMenuItem;                           // Refresh item on the options menu.
    /**
     * Set when showRefreshing runs before the options menu exists; onCreateOptionsMenu calls
     * showRefreshing again once the refresh item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh item stays in the options menu; it is true only for an
     * expandable playlist.
     */
    private boolean needRefresh;
    /**
     * True from the moment the track info dialog is shown until its OK button or a cancel clears
     * it; onPrepareDialog only fills the dialog while it is set.
     */
    boolean showingTrackInfo;

    /**
     * May be replaced by the service's own Playlist instance when both hold the same tracks, after
     * which the activity and the service share one object and its current index.
     */
    Playlist playlist;
    CacheManager cacheManager;

    // Progress seek bar.
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    // Audio control buttons.
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * -1 means the activity has not been looked up yet. onCreate fills it from AppInfo once.
     */
    int activityIndex = -1;

    // Used when we need to set a ringtone but don't have WRITE_EXTERNAL_STORAGE or
    // WRITE_SETTINGS permissions.
    private int pendingRingtoneType = -1;
    /**
     * Both pending values are -1 when no sound request is waiting. They are set before any
     * permission prompt, read back when the result arrives, and reset to -1 once the request is
     * carried out, declined or cancelled.
     */
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences each time onStart runs.
     */
    private PlayerType streamingMode = PlayerType.STREAM;
    /**
     * One Toast is made lazily and reused by showToast, so a new message replaces the text of the
     * one already shown rather than queuing another.
     */
    private Toast toast = null;
    /**
     * Default colours until applyThemeColors runs at the end of onCreate.
     */
    private int accentColor = 0xDFFFFFFF;
    private int tintedAccent = 0xDFFFFFFF;
    /**
     * serviceBound becomes true only in onServiceConnected; serviceBindRequested is set as soon as
     * bindService is called, so onStart does not bind twice while a connection is still pending.
     */
    private boolean serviceBound = false;

    /**
     * So that binding only happens once.
     */
    private boolean serviceBindRequested = false;

    /**
     * Each flag gates both adding its entry in onCreateContextMenu and acting on it in
     * onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    /**
     * When true, onCreateOptionsMenu pins the share item to the toolbar with its icon; when false
     * the item is removed.
     */
    private boolean shareInOptionsMenu = true;

    /**
     * Used to "blink" the current time view.
     */
    private boolean blinkVisible = false;

    /**
     * Created on the thread that builds the activity, so runnables posted from metadata task
     * callbacks run their dialog work on that thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to LocalBinder, so this connection only works with a service that
            // returns one from onBind.
            audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
            serviceBound = true;

            // Immediately update UI.
            updatePlaybackUi();

            // If playback is paused, display blinking time.
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // A non-empty service playlist with the same tracks is adopted so both sides share one
            // object; a non-empty one with different tracks is left alone and isPlayingPlaylist
            // stays false, so this screen does not reflect that playback. An empty or missing one
            // is replaced by this activity's playlist.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {

                    // Service already had a playlist; use it if it has the same tracks.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setAutoPlay(false);

                        // The adapter must point at the adopted object too, or rows would read the
                        // current index from the old instance.
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {

                    // Radio service has just been started.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoPlay(false);
                }

                // Track 0 is played only when the service is stopped, or paused on a different
                // playlist; a service already playing, or paused on this list, keeps going.
                // initialLoad is cleared either way so refreshList does not repeat the decision.
                if (initialLoad) {
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrackAt(0);
                    }
                    initialLoad = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // With serviceBound false, the next playTrackAt binds again using the start intent it
            // has just sent.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
            cacheBound = true;
            // Called as soon as the cache service connects, before any cache call from this
            // activity reaches it.
            cacheService.switchCache("Radio193451_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheManager = null;
        }
    };

    /**
     * Toggles the visibility of the current time view while playback is paused.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each timer tick flips the flag, so the time text alternates between shown and
            // hidden; stopBlinking forces it back to visible when playback resumes or stops.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Runnable that manually updates the media player progress indicator.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Re-posts itself one second later only while the service reports isPlaying, so the
            // loop ends by itself after a pause or stop; updatePlaybackUi starts it again. A
            // position of -1 shows "0:00".
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormat.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Posted on whichever view exists: the seek bar when present, otherwise
                        // the time text view.
                        seekBar.postDelayed(this, 1000L);
                    }
                } else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormat.format(pos));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Formats the now-playing text as:<br>
     * <br>
     * Listening to <track name> (<artist>, <album>, <year>) <url><br>
     *
     * @param item The item to describe.
     * @return A description of the given song.
     */
    private String formatNowPlaying(AudioItem item) {
        // Example: title "Song", no artist, album "Best", year "1999" gives "Song (Best, 1999)",
        // and with showUri() true a space and the URI follow. An item with no title yields just
        // its URI, and a null item yields an empty string; either way the result is placed into
        // the listening_to string.
        String result = "";
        if (item != null) {
            String text;
            String album;
            String year;
            text = item.title;
            if (text != null && text.length() > 0) {
                result = text;
                text = item.artist;
                album = item.album;
                year = item.year;
                // text is reused for the artist, so from here on it no longer holds the title.
                boolean hasArtist = text != null && text.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses are added only when at least one of artist, album or year is
                // non-empty, so a title alone stays bare, e.g. "Song".
                if (hasArtist || hasAlbum || hasYear) {
                    result += " (";
                    if (hasArtist) {
                        result += text;
                        if (hasAlbum) {
                            result += ", " + album;
                        }
                        if (hasYear) {
                            result += ", " + year;
                        }
                    } else if (hasAlbum) {
                        result += album;
                        if (hasYear) {
                            result += ", " + year;
                        }
                    } else {
                        if (hasYear) {
                            result += year;
                        }
                    }
                    result += ")";
                }

                // Attach track URL, if requested.
                if (item.showUri()) {
                    if (result.length() > 0) result += " ";
                    result += item.uri;
                }
            } else {
                text = item.uri;
                if (text != null && text.length() > 0) {
                    result = item.uri;
                }
            }
        }
        // The formatted string is returned even when result is empty, so callers receive the
        // listening_to text with an empty argument.
        return getString(R.string.listening_to, result);
    }

    /**
     * Requests WRITE_EXTERNAL_STORAGE if needed, and sets the sound once it is granted.
     *
     * @param type      Request code: 1 ringtone, 2 notification sound, 3 alarm sound.
     * @param itemIndex The indexed track in the list to set the sound of.
     */
    private void setRingtoneWithPermission(int type, final int itemIndex) {
        // Stored first so that the asynchronous permission result, or the rationale dialog's OK
        // button, can still find which sound and which track were asked for.
        pendingRingtoneType = type;
        pendingTrackIndex = itemIndex;
        // Three paths: permission already granted sets the sound now; a denied-before permission
        // shows a rationale dialog first; otherwise the system prompt is shown directly with the
        // sound type as request code.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Explain why we need the permission before requesting it.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // showConfirmDialog attaches this one listener to both buttons, so
                                // which separates OK from Cancel; Cancel drops the pending
                                // request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Radio193451.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // The request code is the MENU_SET_* type (1 to 3), which
                // onRequestPermissionsResult switches on to choose the RingtoneManager type.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Maps the menu value to the RingtoneManager type; nothing is outstanding afterwards,
            // so the pending values are cleared at once.
            switch (type) {
                case MENU_SET_RINGTONE:
                    setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MENU_SET_NOTIFICATION_SOUND:
                    setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MENU_SET_ALARM_SOUND:
                    setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    private void loadPlaylist(long maxAgeMillis) {
        // Sends a LOAD request with the file name and maximum age to the manager service; the
        // answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter
        // makes PlaylistManagerReceiver call expandPlaylist.
        Intent loadListIntent =
                new Intent("com.zentetix.alge017.Radio193451.PlaylistManager.action.LOAD",
                        null, this, Radio193451_PlaylistManager.class);
        loadListIntent.putExtra("com.zentetix.alge017.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadListIntent.putExtra("com.zentetix.alge017.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadListIntent);
    }

    /**
     * Fills the track info fields and shows the track info dialog.
     */
    private void showTrackInfoDialog(final AudioItem pendingItem,
                                     final ServerStatus serverStatusIfAvailable) {
        // Fields are cleared at once, while the dialog work is posted to the handler so it runs on
        // the handler's thread even when a task callback calls this from elsewhere.
        this.metadataTask = null;
        this.pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed so the next lookup
                    // recreates it; fillTrackInfo must run before showDialog because
                    // onPrepareDialog reads the fields it fills, and the scroll position is reset
                    // so the new dialog opens at the top.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(pendingItem, serverStatusIfAvailable);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastHtml(pendingItem.uri);
                }
            });
        }
    }

    /**
     * Sets the playlist mode for future track selections. This will <i>not</i> interrupt
     * the currently playing song.
     *
     * @param mode    SHUFFLE or SEQUENTIAL.
     * @param message A Toast message that displays when the order is changed.
     */
    private void setPlaybackOrder(Playlist.PlaybackOrder mode, String message) {
        // The activity's and the service's playlists are updated separately because they may be
        // different objects; the mode is stored by enum name with a synchronous commit, and the
        // options menu passes a null message so no toast is shown.
        if (playlist != null) {
            playlist.playbackOrder = mode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.playbackOrder = mode;
        }

        // Store the current playlist mode.
        SharedPreferences sp = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString(PREF_PLAYLIST_MODE, mode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * @param mode    OFF, ONE_TRACK or ALL_TRACKS.
     * @param message How to alert the user about the change.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service is told through setRepeatMode while the activity's playlist field is set
        // too, since the repeat button reads playlist.repeatMode to choose the next mode.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Store the current repeat mode.
        SharedPreferences sp = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString(PREF_REPEAT_MODE, mode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void fillTrackInfo(AudioItem item, ServerStatus shoutcast) {
        // With a server status, a non-empty server name is added under the title after two line
        // separators, e.g. "Morning Mix", blank line, then the name. The status text is an online
        // or offline line, then listeners, peak, maximum and bitrate lines, with no separator
        // after the last line.
        if (shoutcast == null || shoutcast == ServerStatus.empty()) {
            trackTitle = item.title;
            trackShoutcast = "";
        } else {
            String lineSep = System.getProperty("line.separator");
            if (shoutcast.getName().length() > 0) {
                trackTitle = item.title + lineSep + lineSep + shoutcast.getName();
            } else {
                trackTitle = item.title;
            }

            StringBuilder sb = new StringBuilder();
            if (shoutcast.online != 0) {
                sb.append(getString(R.string.metadata_status_online)).append(lineSep);
            } else {
                sb.append(getString(R.string.metadata_status_offline)).append(lineSep);
            }
            sb.append(getString(R.string.metadata_current_listeners,
                    shoutcast.currentListeners, shoutcast.uniqueListeners)).append(lineSep);
            sb.append(getString(R.string.metadata_peak_listeners, shoutcast.peakListeners)).append(lineSep);
            sb.append(getString(R.string.metadata_max_listeners, shoutcast.maxListeners)).append(lineSep);
            sb.append(getString(R.string.metadata_bitrate, shoutcast.bitrate));
            trackShoutcast = sb.toString();
        }
        // Artist, album and year are always emptied here, so only the title, the server section
        // and the description appear for a stream.
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    private void showConfirmDialog(String msg,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener and callers switch on which; the cancel listener covers
        // dismissal by back press or a touch outside.
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Shows / hides Play and Pause.
     */
    private void updateControlVisibility(boolean show) {
        // Passing false always shows Play and hides Pause; passing true still needs the service to
        // be playing this activity's playlist. Exactly one of the two buttons is visible after
        // each call, once both views are found.
        boolean isPlaying = show && isPlayingPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * File size isn't checked, so partially cached files may return true.
     *
     * @param sourceUrl The URI of the file.
     * @return True if the cached file for the URI exists.
     */
    private boolean isCachedLocally(String sourceUrl) {
        // The checks short-circuit, so the cache path is only resolved when the service is bound
        // and the URI is non-empty.
        return cacheService != null && sourceUrl != null && sourceUrl.length() > 0
                && new File(cacheService.getPath(sourceUrl)).exists();
    }

    private boolean isDifferentFromLastHtml(String html) {
        // A null URI gives false and is treated like a failed server, so no lookup is started for
        // it; with lastBadHtml still null, any non-null URI counts as different.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Sends the user to the system settings screen to grant WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(int ringtoneType, final int itemIndex) {
        // Opens the system write-settings screen for this app's package through
        // startActivityForResult; onActivityResult checks canWriteSettings again and, if granted,
        // re-enters setRingtoneWithPermission with the stored values, which may still prompt for
        // storage.
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.zentetix.alge017"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Hands the given playlist to the service, keeping the service's current track
     * and state if its playlist has the same tracks.
     */
    private void syncPlaylist(Playlist newPlaylist) {
        // Nothing happens without both a service and a new playlist. The service's current track
        // is carried over only when its playlist differs from this activity's playlist but has the
        // same tracks as the new one; a service playlist with different tracks makes the method
        // return without handing anything over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isDebugEnabled();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept only if it still points at the item being
                    // played; otherwise the now-playing item is looked up in the new list, first
                    // as an item and then by URI. Example: service index 2 but the playing item
                    // sits at 4 in the new list, so 4 is set.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem nowPlaying = audioService.getCurrentItem();
                        if (nowPlaying != null) {
                            index = newPlaylist.indexOf(nowPlaying);
                            if (index == -1) {
                                index = newPlaylist.indexOf(nowPlaying.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new playlist's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied onto the new playlist in both matching
                // cases, so the list shows the right state once the service receives it below.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE_RADIO;
        }
    }

    private void showToast(String message) {
        // Empty or null messages are ignored.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * @param color The accent color, or -1 to take it from the toolbar theme.
     */
    private void applyThemeColors(int color) {
        // -1 means the toolbar theme's colour; if the theme attribute cannot be resolved (0),
        // accentColor keeps its earlier value. Because -1 is also opaque white as an ARGB int,
        // plain white cannot be passed as an explicit colour.
        if (color == -1) {
            int id = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (id != 0) {
                accentColor = ThemeUtils.getColor(ThemeUtils.getTheme(this, id));
            }
        } else {
            accentColor = color;
        }

        // tintedAccent starts as the accent colour and is replaced by the theme's colour when the
        // theme resolves, with the accent as that lookup's fallback value.
        tintedAccent = accentColor;
        int id = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (id != 0) {
            tintedAccent = ThemeUtils.getColor(ThemeUtils.getTheme(this, id), accentColor);
        }

        // Play, pause and stop icons are tinted with SRC_IN so only their opaque pixels take the
        // accent colour; the title and time text take it directly.
        ImageView playControl = findViewById(R.id.play);
        if (playControl != null) {
            playControl.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseControl = findViewById(R.id.pause);
        if (pauseControl != null) {
            pauseControl.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(accentColor);
        }

        TextView timeView = findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(accentColor);
        }

        ImageView stopButton = findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the given track as the ringtone, notification sound or alarm sound.
     *
     * @param itemId       The index of the track in the playlist.
     * @param ringtoneType TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private void setAsSound(int itemId, int ringtoneType) {

        // Can't do anything if can't write to storage.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // Checks run in order: storage mounted, playlist present, index valid, item not live,
            // and either telephony present or a type other than ringtone. Only then is the item,
            // its folder and the type handed to SetRingtoneService; each failure shows a long
            // toast instead.
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemId)) {
                    item = playlist.getItem(itemId);
                }

                if (item != null) {
                    if (item.type.isLive()) {
                        String msg = getString(
                                R.string.unable_to_set_live_stream,
                                describeRingtoneType(ringtoneType));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    } else {

                        // Cannot set a ringtone on a non-telephone device.
                        if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.zentetix.alge017.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.zentetix.alge017.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.zentetix.alge017.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String msg = getString(
                    R.string.unable_to_set_no_external_storage,
                    describeRingtoneType(ringtoneType));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    private void setTimeText(String text) {
        // The view is looked up lazily and cached; onStop does not clear it, so it is reused
        // across restarts.
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Called by the list click and the context menu.
     *
     * @param index The index of the track to play.
     */
    private void playTrackAt(int index) {
        // The playlist's current index is set before the service is told, and the item is read
        // from the list adapter; playlistView must already exist. Without a service or an item at
        // that index, nothing is sent.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_RADIO;
            audioService.setAutoPlay(false);

            // startService keeps the service running beyond the binding; the track index travels
            // as an extra so the service knows which item to start.
            Intent intent = new Intent(audioService.getStartAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.zentetix.alge017.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the cached title view makes updatePlaybackUi set the title again, since it
            // only does so while this reference is null.
            trackTitleView = null;
            // If not yet bound, the same intent is used to bind and the UI updates once the
            // connection arrives; otherwise it is updated now.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private void setTrackTitle(String text) {
        // statusText is recorded even when the view is missing so onSaveInstanceState can still
        // store it.
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Returns a UI-ready string describing a given ringtone type for use in a Toast
     * message.
     *
     * @param ringtoneType RingtoneManager.TYPE_RINGTONE, etc.
     */
    private String describeRingtoneType(int ringtoneType) {
        String desc;
        // Only the three RingtoneManager types are accepted; any other value throws
        // IllegalArgumentException, and every caller in this class passes one of the three.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                desc = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                desc = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                desc = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return desc;
    }

    private static String getEventPrefix() {
        // Returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to expand the playlist from the track resources.
     */
    private void expandPlaylist() {
        // The playlist placed on the manager is built without the resource arrays, which travel as
        // extras instead; the result returns as PLAYLIST_EXPANDED, or as ERROR with
        // ERROR_EXPANDING, and either one hides the refresh indicator.
        Intent expandIntent =
                new Intent("com.zentetix.alge017.Radio193451.PlaylistManager.action.EXPAND",
                        null, getApplicationContext(), Radio193451_PlaylistManager.class);

        Playlist.PlaylistBuilder audioItemListBuilder = new Playlist.PlaylistBuilder(this);
        audioItemListBuilder.path = PLAYLIST_NAME;
        audioItemListBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        audioItemListBuilder.playbackOrder = getPlaybackOrder();
        audioItemListBuilder.repeatMode = Playlist.RepeatMode.OFF;
        audioItemListBuilder.activityClassName = getClass().getName();
        Radio193451_PlaylistManager.setCurrentPlaylist(audioItemListBuilder.build());

        expandIntent.putExtra("com.zentetix.alge017.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio193451_track_files);
        expandIntent.putExtra("com.zentetix.alge017.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio193451_track_titles);
        expandIntent.putExtra("com.zentetix.alge017.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio193451_track_descriptions);
        expandIntent.putExtra("com.zentetix.alge017.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio193451_track_types);
        expandIntent.putExtra("com.zentetix.alge017.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Asks the manager to save the expanded list, which is why the PLAYLIST_EXPANDED handler
        // does not call savePlaylist itself.
        expandIntent.putExtra("com.zentetix.alge017.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // The refresh indicator is shown at once, or deferred to onCreateOptionsMenu when the menu
        // is not built yet.
        showRefreshing();
    }

    /**
     * Sets the playlist on the list adapter and restores the scroll position.
     */
    private void refreshList() {
        // The adapter is created the first time and afterwards only given the new playlist, so the
        // list keeps its adapter across reloads.
        if (playlistView != null) {
            if (playlistView.getAdapter() == null) {
                playlistView.setAdapter(new PlaylistAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_radio193451));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Scrolls back to the row stored by savePlaybackState, defaulting to 0 when nothing
            // was saved.
            SharedPreferences prefsFile = getPreferences(MODE_PRIVATE);
            if (prefsFile != null) {
                final int position = prefsFile.getInt(KEY_LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(position);
                }
            }

            // Once the audioService is connected, go ahead and start playback.
            if (initialLoad && playlist != null && audioService != null) {
                // Same rule as in onServiceConnected: play track 0 only when the service is
                // stopped, or paused on a different list; whichever of the two runs first with
                // both pieces present clears initialLoad.
                boolean restartPlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !restartPlaylist)) {
                    playTrackAt(0);
                }
                initialLoad = false;
            }
        }
    }

    private Playlist.PlaybackOrder getPlaybackOrder() {
        // The stored PREF_PLAYLIST_MODE is not read back here.
        Playlist.PlaybackOrder order = null;
        // Precedence: the activity's playlist, then the service, then SEQUENTIAL when neither
        // exists yet.
        if (order == null) {
            if (playlist != null) {
                order = playlist.playbackOrder;
            } else if (audioService != null) {
                order = audioService.getPlaybackOrder();
            } else {
                order = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }
        return order;
    }

    /**
     * Saves the list position, player state and current track to the preferences.
     */
    private void savePlaybackState() {
        // Runs only once the layout manager exists; position -1 from
        // findFirstCompletelyVisibleItemPosition, when no row is fully visible, is stored as 0.
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) position = 0;

            SharedPreferences prefsFile = getPreferences(MODE_PRIVATE);
            if (prefsFile != null) {
                SharedPreferences.Editor ed = prefsFile.edit();
                if (ed != null) {
                    ed.putInt(KEY_LIST_INDEX, position);
                    // Player state is saved by enum name and the current index as is, which may be
                    // -1; commit writes synchronously because this runs from onPause.
                    if (playlist != null) {
                        ed.putString(KEY_PLAYER_STATE, playlist.playerState.name());
                        ed.putInt(KEY_TRACK_INDEX, playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * @return True if the service is playing this activity's playlist.
     */
    private boolean isPlayingPlaylist() {
        // Both playlists must match. A null service playlist is passed to isSameAs(), so its
        // handling depends on Playlist.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * @return True if settings can be written. Always true prior to Marshmallow.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private void stopBlinking() {
        // Visibility is forced back on so a stop does not leave the time hidden midway through a
        // blink.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean hasPhoneService() {
        // A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE, a
        // device without a phone radio, returns false and blocks setting a ringtone.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void showRefreshing() {
        // Expanding the refresh item's action view marks the refresh as running, so the deferred
        // flag is cleared.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {

            // The menu isn't created yet; show the progress once it is.
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshing() {
        // The flag is cleared even without a menu, so a deferred show does not fire later in
        // onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void resetProgress() {
        // Puts the seek bar and the time text back to zero after playback stops.
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Only updates the UI if the service is playing this activity's playlist.
     */
    private void updatePlaybackUi() {
        // The title is set only while the cached title view is null, that is, on first use or
        // after playTrackAt or onStop cleared it; position -1 shows "0:00", and the progress loop
        // is started only while playing.
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getCurrentTitle());
                }

                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormat.format(position));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }

            updateControlVisibility(audioService.isPlaying());
        }
    }

    /**
     * Saves the playlist through the playlist manager service.
     */
    private void savePlaylist() {
        // Only the file name travels in the intent, so the playlist is placed on the manager's
        // static slot before SAVE is sent; completion arrives as PLAYLIST_SAVED.
        Intent saveIntent =
                new Intent("com.zentetix.alge017.Radio193451.PlaylistManager.action.SAVE",
                        null, this, Radio193451_PlaylistManager.class);
        saveIntent.putExtra("com.zentetix.alge017.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        Radio193451_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void startBlinking() {
        // Called when the service is found paused on this playlist, either on connection, after a
        // load, or on a Paused broadcast.
        if (blinker != null) {
            blinker.start();
        }
    }

    @Override
    public void onItemClick(int index) {
        // Negative indexes, such as -1, are ignored.
        if (index >= 0) {
            playTrackAt(index);
            getEventPrefix();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int itemIndex) {
        // Entries are added only for a valid index; the info entry also needs a non-null item, and
        // the ringtone entry also needs telephony.
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem item = playlist.getItem(itemIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_SHOW_INFO, itemIndex, Menu.NONE,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(MENU_SET_RINGTONE, itemIndex, Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(MENU_SET_NOTIFICATION_SOUND, itemIndex, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(MENU_SET_ALARM_SOUND, itemIndex, Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(MENU_SHARE, itemIndex, Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio193451_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Uses the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings request is handled here; if the permission is now granted, the
        // stored request resumes through setRingtoneWithPermission, otherwise it is dropped. super
        // still sees every result.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Play hands the activity's playlist to the service and starts at its current index, or 0
        // without a playlist; pause and stop only send the matching service action.
        if (v != null) {
            int vid = v.getId();
            if (vid == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    Intent intent =
                            new Intent(audioService.getStartAction(), null, this, audioService.getClass());
                    intent.putExtra("com.zentetix.alge017.extra.TRACK_INDEX", playlist != null ?
                            playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.zentetix.alge017.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
                    startService(intent);

                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }
            } else if (vid == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                }
            } else if (vid == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
            } else if (vid == R.id.prev) {
                // When the service is playing this list it moves the track; otherwise only the
                // list cursor moves, without starting playback, and the rows are redrawn for the
                // new current index.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this,
                            audioService.getClass()));
                } else if (playlist != null) {

                    // Don't autoplay.
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (vid == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass()));
                } else if (playlist != null) {

                    // Don't autoplay.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (vid == R.id.indicator_shuffle) {
                // Toggles between the two orders, reading the current one with the same precedence
                // as getPlaybackOrder.
                if (getPlaybackOrder() == Playlist.PlaybackOrder.SEQUENTIAL) {
                    setPlaybackOrder(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaybackOrder(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (vid == R.id.indicator_repeat) {
                // The button cycles on from the playlist's mode.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for each
                // step.
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An item id of -1 is passed to super; any known group id counts as handled, even when its
        // flag is off or nothing could be done.
        int itemId = item.getItemId();
        boolean handled;
        if (itemId != -1) {
            switch (item.getGroupId()) {
                case MENU_SET_RINGTONE:
                    // With write-settings access the storage permission step follows directly;
                    // without it the settings screen is requested first and onActivityResult
                    // continues the request. The break inside the if leaves the switch.
                    if (ringtoneMenuEnabled) {

                        // If we can't write settings, ask for permission.
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(MENU_SET_RINGTONE, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(MENU_SET_RINGTONE, itemId);
                    }
                    break;
                case MENU_SET_NOTIFICATION_SOUND:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(MENU_SET_NOTIFICATION_SOUND, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(MENU_SET_NOTIFICATION_SOUND, itemId);
                    }
                    break;
                case MENU_SET_ALARM_SOUND:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(MENU_SET_ALARM_SOUND, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(MENU_SET_ALARM_SOUND, itemId);
                    }
                    break;
                case MENU_SHARE:
                    if (shareMenuEnabled) {
                        Intent shareIntent;
                        // The share text comes from formatNowPlaying; the activity name is the
                        // fallback, and a missing playlist or item shows a toast and sends
                        // nothing.
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String shareText = formatNowPlaying(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(
                                            R.string.listening_to,
                                            AppInfo.getActivityName(this, activityIndex));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                                shareIntent = null;
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                            shareIntent = null;
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case MENU_SHOW_INFO:
                    // Only pendingItem is set here; showDialog then leads to onPrepareDialog,
                    // which picks a server lookup for live items and a metadata lookup for others.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioItem.type.isLive()) {
                                pendingItem = audioItem;
                                showDialog(DIALOG_GETTING_TRACK_INFO);
                            } else {
                                pendingItem = audioItem;
                                showDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                    }
                    break;
                case MENU_CACHE:

                    // Download and play.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent(
                                        "com.zentetix.alge017.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.zentetix.alge017.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.zentetix.alge017.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventPrefix();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case MENU_CACHE_LATER:

                    // Download without playing.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                                break;
                            }
                            Intent intent = new Intent(
                                    "com.zentetix.alge017.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.zentetix.alge017.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.zentetix.alge017.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;
                case MENU_CANCEL_CACHE:
                    // Cancelling a download needs the bound cache service; there is no intent
                    // fallback here.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case MENU_PLAY:
                    playTrackAt(itemId);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                    break;
                case MENU_PLAY_LOCAL_FILE:
                    playTrackAt(itemId);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                    break;
                case MENU_PAUSE_PLAYBACK:

                    // If the item is the playing one, then pause the player.
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass()));
                    }
                    break;
                case MENU_RESTART_PLAYBACK:

                    // If the item is the playing one, then stop the player.
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass()));
                    }
                    break;
                case MENU_RESTART_DOWNLOAD:
                    // For the current item, playback stops before the download progress is reset
                    // to 0; for other items the reset needs the cache service. The rows are
                    // redrawn only when something was reset.
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
                            audioService.playerType = PLAYER_TYPE_RADIO;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {

                            // Restart the download from position zero.
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case MENU_DELETE_CACHED_FILE:
                    // Deletes through the bound service when available, otherwise through a DELETE
                    // intent to AudioCacheService.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteAudio(audioItem.uri);
                                break;
                            }
                            Intent intent = new Intent(
                                    "com.zentetix.alge017.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.zentetix.alge017.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Sets up the controls and the list, and loads the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The title is set right after super.onCreate, before the controls stub is inflated and
        // the listeners are attached.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Radio193451_activity_title);

        // Current song and controls.
        ViewStub vsControls = findViewById(R.id.music_controls);
        // NO_ID as inflated id lets the inflated root keep the id from its own layout.
        if (vsControls != null) {
            vsControls.setLayoutResource(R.layout.radio_controls);
            vsControls.setInflatedId(View.NO_ID);

            View controls = vsControls.inflate();
            if (controls == null) {
                vsControls.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = findViewById(R.id.stop);
        }

        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // A linear layout manager is kept in a field so savePlaybackState and refreshList can read
        // and set the scroll position.
        playlistView = findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // The index is looked up only once, because it is no longer -1 afterwards; it names the
        // activity in share fallbacks.
        if (activityIndex == -1) {
            activityIndex = AppInfo.getActivityIndex(this);
        }

        // Restore instance state.
        boolean gettingTrackInfo;
        // Restores the dialog and lookup state, the track fields and the refresh flags saved in
        // onSaveInstanceState, and shows the saved status text again.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
            pendingItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            // A lookup is treated as in progress when a pending item was saved or the info dialog
            // was showing.
            gettingTrackInfo = pendingItem != null || showingTrackInfo;

            trackTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_READY);
            needRefresh = savedInstanceState.getBoolean(KEY_NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(KEY_LIST_IS_EXPANDABLE);
        } else {
            gettingTrackInfo = false;
        }

        // Play the first track when the playlist is ready.
        initialLoad = savedInstanceState == null;

        // With the manager idle, an expandable playlist is loaded from the saved file and a plain
        // one is built now; while the manager is busy, its broadcast will deliver the playlist
        // later.
        if (!Radio193451_PlaylistManager.isLoading(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Radio193451_track_types,
                            R.array.Radio193451_track_files);

            if (playlistExpandable) {
                needRefresh = true;

                // Load the saved playlist; treat it as expired after a day.
                long maxAge = (!showingTrackInfo && !gettingTrackInfo) ? ONE_DAY : 0;
                // When a track info dialog is being restored, the age passed is 0 instead of
                // ONE_DAY.
                loadPlaylist(maxAge);
            } else {

                // Build the playlist directly from the track resources.
                Playlist.PlaylistBuilder audioItemListBuilder =
                        new Playlist.PlaylistBuilder(this);
                audioItemListBuilder.path = PLAYLIST_NAME;

                audioItemListBuilder =
                        audioItemListBuilder.withResources(this,
                                R.array.Radio193451_track_files,
                                R.array.Radio193451_track_titles,
                                R.array.Radio193451_track_descriptions,
                                R.array.Radio193451_track_types);

                audioItemListBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                audioItemListBuilder.playbackOrder = getPlaybackOrder();
                audioItemListBuilder.repeatMode = Playlist.RepeatMode.OFF;
                audioItemListBuilder.activityClassName = getClass().getName();

                // The playlist is complete here, so refreshList can fill the list and, if the
                // service is already bound, start the first track.
                playlist = audioItemListBuilder.build();
                refreshList();
            }
        } else {

            // Playlist manager is either loading or expanding the list.
            if (savedInstanceState == null) {
                // Recomputed only on a fresh create; after recreation the restored flags are kept.
                playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Radio193451_track_types,
                                R.array.Radio193451_track_files);
                needRefresh = playlistExpandable;
            }

            if (Radio193451_PlaylistManager.isExpanding(this)) {
                showRefreshing();
            }
        }

        // Makes the hardware volume keys control the music stream while this activity is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout container = findViewById(R.id.contentAdLayout);
        AdLoader.load(this, container);

        Display disp = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (disp != null) {
            lastRotation = disp.getRotation();
        }

        // -1 takes the accent colour from the toolbar theme until onToolbarSwatchReady supplies
        // one.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: each id is created once and cached until removeDialog, while
        // onPrepareDialog runs before every show.
        Dialog result;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                result = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                result = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the running lookup and removes the
                        // dialog so the next request builds it again.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the radio options menu and then trims it: the share item is pinned or removed,
        // and the refresh item is kept only when a refresh is possible.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareInOptionsMenu) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            // A non-null refreshMenuItem tells showRefreshing the menu is ready; a refresh
            // deferred earlier is shown now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshing();
            }
        } else {
            refreshMenuItem = null;         // Indicates refresh not available.
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        // The lookup task is cancelled so its callbacks do not show dialogs on a destroyed
        // activity, and the blink timer is stopped.
        super.onDestroy();
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        blinker.stop();
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Share text comes from the service's current title unless empty or equal to the no-track
        // text, with the URI added when showUri() allows; without a service track it falls back to
        // the playlist's current item, then to the activity name.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share:
                String shareMessage = "";
                if (audioService != null && audioService.hasTrack()) {
                    String track = audioService.getCurrentTitle();
                    if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track))) {
                        shareMessage = getString(R.string.listening_to, track);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showUri()) {
                        if (shareMessage.length() > 0) shareMessage += " ";
                        shareMessage += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareMessage = formatNowPlaying(playlist.getCurrentItem());
                }

                if (shareMessage.length() == 0) {
                    shareMessage = getString(
                            R.string.listening_to,
                            AppInfo.getActivityName(this, activityIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(shareIntent);

                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh:
                // The list position and player state are saved before the expand replaces the
                // playlist.
                savePlaybackState();

                // Refresh list (check for changes online).
                expandPlaylist();

                getEventPrefix();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaybackOrder(Playlist.PlaybackOrder.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaybackOrder(Playlist.PlaybackOrder.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat changes are applied only with a playlist present, since the mode is
                // stored on it.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Saving on every pause keeps the list position and track available when the activity is
        // recreated.
        super.onPause();
        savePlaybackState();
        retainedForConfigChange = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For the info dialog, each section's heading, divider and value are shown only when the
        // value is non-empty and hidden otherwise; the title falls back to track_has_no_title.
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (trackTitle != null && trackTitle.length() > 0) {
                        titleView.setText(trackTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView valueView = trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (valueView != null) {
                        valueView.setText(trackArtist);
                        valueView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (valueView != null) valueView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                valueView = trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (valueView != null) {
                        valueView.setText(trackAlbum);
                        valueView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (valueView != null) valueView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                valueView = trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (valueView != null) {
                        valueView.setText(trackYear);
                        valueView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (valueView != null) valueView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                valueView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (valueView != null) {
                        valueView.setText(trackShoutcast);
                        valueView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (valueView != null) valueView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                valueView = trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (valueView != null) {
                        valueView.setText(trackDescription);
                        valueView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView =
                                trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the dialog is laid out, returning to
                            // the offset saved before recreation.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (valueView != null) valueView.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Live items query the stream server unless that URL failed last time; other items
            // read tag metadata from an asset or a remote URI. With no pending item the dialog is
            // removed and a toast shown.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.type.isLive()) {

                    // Don't requery a server whose last lookup failed.
                    if (isDifferentFromLastHtml(item.uri)) {
                        this.pendingItem = item;
                        ServerInfoTask task =
                                new ServerInfoTask(new ServerInfoTask.StreamInfoCallback() {
                                    @Override
                                    public void onStatus(ServerStatus serverStatusIfAvailable) {
                                        showTrackInfoDialog(item, serverStatusIfAvailable);
                                    }

                                    @Override
                                    public void onError(String url, int errorCode) {
                                        // Error codes -1 and -3 record the URL so later requests
                                        // for it skip the server lookup.
                                        switch (errorCode) {
                                            case -3:
                                            case -1:
                                                lastBadHtml = url;
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                });
                        metadataTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        // The last lookup of this URL failed, so the dialog is shown at once with
                        // an empty server status.
                        showTrackInfoDialog(item, ServerStatus.empty());
                    }
                } else {
                    this.pendingItem = item;
                    TrackInfoCallback trackInfoCallback =
                            new TrackInfoCallback() {
                                @Override
                                public void onTrackInfo(MetadataResult result) {
                                    // The progress dialog is removed first; a null result still
                                    // shows the dialog, with empty artist, album and year.
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    pendingItem = null;
                                    trackTitle = item.title;
                                    if (result != null) {
                                        trackArtist = result.artist;
                                        trackAlbum = result.album;
                                        trackYear = result.year;
                                    } else {
                                        trackArtist = "";
                                        trackAlbum = "";
                                        trackYear = "";
                                    }
                                    trackShoutcast = "";
                                    trackDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    metadataTask = null;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            };

                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(trackInfoCallback);
                        this.metadataTask = task;
                        try {
                            String dirPath;
                            String filename = item.uri;
                            // The asset path is the playlist folder plus the URI, e.g. folder
                            // "music" and URI "a.mp3" give "music/a.mp3"; an empty or missing
                            // folder uses the URI alone.
                            String pathname = playlist != null ? playlist.folder : null;
                            if (pathname == null || "".equals(pathname)) {
                                dirPath = filename;
                            } else {
                                dirPath = pathname + "/" + filename;
                            }

                            AssetFileDescriptor fd = getAssets().openFd(dirPath);
                            task.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.metadataTask = null;
                            this.pendingItem = null;

                            // On a failed open, the dialog is still shown from the item's own
                            // title and description, posted to the handler like the success path.
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {

                                        // Display the dialog without the file's metadata.
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        pendingItem = null;
                                        metadataTask = null;
                                        trackTitle = item.title;
                                        trackArtist = "";
                                        trackAlbum = "";
                                        trackYear = "";
                                        trackShoutcast = "";
                                        trackDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(trackInfoCallback);
                        this.metadataTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        Toast.makeText(Radio193451.this, R.string.unable_to_get_track_info,
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the MENU_SET_* values used when asking for storage access; a
        // granted result sets the sound for pendingTrackIndex. An interrupted request yields empty
        // arrays, which the length check treats as denied.
        switch (requestCode) {
            case MENU_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case MENU_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case MENU_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared whatever the outcome, so a later result cannot act on it
        // again.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        // Only expandable playlists are refreshed on return: an EXPANDED status triggers a new
        // expand, and a SAVED status reloads the file with a one-day maximum age.
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.resume();
            PlaylistStatus status = Radio193451_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(ONE_DAY);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept through a configuration change; onPause clears it
        // again.
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stored only when a lookup is pending, so on restore getParcelable returns null and
        // onCreate sees no lookup.
        if (pendingItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);
        }

        outState.putString(KEY_LAST_BAD_HTML, lastBadHtml);

        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The dialog's current scroll is captured here so onPrepareDialog can return to it after
        // recreation.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }

        outState.putString(KEY_TRACK_INFO_TITLE, trackTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackDescription);
        outState.putBoolean(KEY_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(KEY_NEED_REFRESH, needRefresh);
        outState.putBoolean(KEY_LIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        // Binds once per start; BIND_AUTO_CREATE creates the service if needed, and the request
        // flag prevents a second bind before the connection arrives.
        super.onStart();
        streamingMode = PodcastPreferences.getPlayMode(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.zentetix.alge017.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.zentetix.alge017.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop unregisters it and
        // nulls the field, so starts and stops stay paired.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zentetix.alge017.broadcast.STATE_CHANGED");
            filter.addAction("com.zentetix.alge017.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zentetix.alge017.broadcast.POSITION_CHANGED");
            filter.addAction("com.zentetix.alge017.broadcast.TRACK_CHANGED");
            filter.addAction("com.zentetix.alge017.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zentetix.alge017.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zentetix.alge017.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zentetix.alge017.Radio193451.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zentetix.alge017.Radio193451.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zentetix.alge017.Radio193451.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zentetix.alge017.Radio193451.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zentetix.alge017.Radio193451.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Does nothing until the service is connected; onServiceConnected updates the UI again
        // then.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop, but not while the manager is saving or
        // expanding. A save then could overwrite its work.
        if (playlistExpandable && !Radio193451_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds whether the connection completed or is still pending, then clears both flags so
        // onStart binds again.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so the next start looks them up again, and the refresh
        // indicator is collapsed.
        trackTitleView = null;
        seekBar = null;
        hideRefreshing();
    }

    @Override
    protected void onToolbarSwatchReady(int rgb, int titleColor) {

        // Set the player controls background to the toolbar color.
        if (rgb != -1) {
            // -1 means no swatch colour; the controls background keeps its colour then.
            toolbarColor = rgb;
            LinearLayout playerControlView = findViewById(R.id.music_controls);
            if (playerControlView != null) {
                playerControlView.setBackgroundColor(toolbarColor);
            }
        }

        // A -1 title color makes applyThemeColors take the color from the toolbar theme.
        applyThemeColors(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The activity uses the shared audio_main layout; the radio controls are inflated into its
        // stub in onCreate.
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.zentetix.alge017.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.zentetix.alge017.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives notification of changes from the playlist manager service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // PLAYLIST_LOADED and PLAYLIST_EXPANDED adopt the manager's playlist with repeat off
            // and the order in force, sync it with the service and refill the list; NOT_LOADED
            // starts an expand, and an ERROR with ERROR_EXPANDING hides the refresh indicator.
            String action = intent.getAction();
            if ("com.zentetix.alge017.Radio193451.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Hand the loaded playlist to the service unless it plays a different one.
                boolean resetPlaylist = !(audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                // Read before the assignment below, so the new playlist keeps the order of the old
                // one.
                Playlist.PlaybackOrder order = getPlaybackOrder();

                Playlist servicePlaylist = Radio193451_PlaylistManager.getCurrentPlaylist();
                if (servicePlaylist != null) {
                    playlist = servicePlaylist;
                    playlist.repeatMode = mode;
                    playlist.playbackOrder = order;

                    syncPlaylist(playlist);
                    refreshList();
                    // Only a load saves here; the expand request already asked for a save.
                    savePlaylist();

                    if (resetPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }

                    updatePlaybackUi();

                    // If playback is paused, display blinking time.
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.zentetix.alge017.Radio193451.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.zentetix.alge017.Radio193451.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same rule as for PLAYLIST_LOADED, evaluated against the playlist in use before
                // the expanded one replaces it.
                boolean resetPlaylist = !(audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder order = getPlaybackOrder();
                Playlist servicePlaylist = Radio193451_PlaylistManager.getCurrentPlaylist();
                if (servicePlaylist != null) {
                    playlist = servicePlaylist;
                    playlist.repeatMode = mode;
                    playlist.playbackOrder = order;
                    syncPlaylist(playlist);
                    refreshList();
                    if (resetPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }
                }
                hideRefreshing();
            } else if ("com.zentetix.alge017.Radio193451.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.zentetix.alge017.Radio193451.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.zentetix.alge017.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // valueOf throws IllegalArgumentException for a name outside PlaylistStatus.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshing();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the controls if the service is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is ignored unless the service is playing this activity's playlist,
            // so playback of another list never changes these controls.
            String action = intent.getAction();

            if (isPlayingPlaylist()) {
                if ("com.zentetix.alge017.broadcast.STATE_CHANGED".equals(action)) {
                    String extra = intent.getStringExtra("com.zentetix.alge017.extra.STATE");
                    intent.getIntExtra("com.zentetix.alge017.extra.PLAYER_TYPE", 0);

                    // Preparing shows the title and resets the time; Stopped clears progress and
                    // the title; Playing refreshes the UI; Paused shows Play and starts blinking.
                    // The rows are redrawn after every state change.
                    switch (AudioService.PlaybackState.valueOf(extra)) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getCurrentTitle());
                            }
                            updateControlVisibility(true);
                            stopBlinking();
                            if (seekBar != null) seekBar.setProgress(0);
                            setTimeText("0:00");
                            break;
                        case Stopped:
                            resetProgress();
                            updateControlVisibility(false);
                            stopBlinking();
                            // The title is cleared unless it already shows the no-track text.
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updatePlaybackUi();
                            updateControlVisibility(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updateControlVisibility(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }

                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else if ("com.zentetix.alge017.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The seek position defaults to 0 when the extra is missing.
                        int pos = intent.getIntExtra("com.zentetix.alge017.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormat.format(pos));
                    } else {
                        int pos = intent.getIntExtra("com.zentetix.alge017.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormat.format(pos));
                    }
                } else if ("com.zentetix.alge017.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String msg = intent.getStringExtra("com.zentetix.alge017.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the no-track string; a non-empty text is blanked while
                    // the service is stopped, unless the title already shows that string.
                    if (msg == null || msg.length() == 0) {
                        msg = getString(R.string.no_track);
                    } else {

                        // Clear the title if the service has stopped.
                        if (audioService != null &&
                                audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null
                                    && !statusText.equals(getString(R.string.no_track))) {
                                msg = "";
                            }
                        }
                    }
                    setTrackTitle(msg);
                } else if ("com.zentetix.alge017.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.zentetix.alge017.broadcast.ERROR".equals(action)) {
                    // A service error replaces the title with its message; a null message leaves
                    // the title as it is.
                    String error = intent.getStringExtra("com.zentetix.alge017.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setTrackTitle(error);
                    }
                }
            }
        }
    }

    /**
     * Brings the cache state of each playlist item in line with the player and the files.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        Radio193451 activity;

        @Override
        protected final Boolean doInBackground(Object... params) {
            // Returns whether any cache entry was changed, so onPostExecute redraws the rows only
            // then; without a playlist or a bound cache service it returns false at once.
            boolean changed;
            if (activity.playlist != null && activity.cacheService != null) {
                // Both settings are read once before the loop, and the loop stops early once the
                // task is cancelled.
                boolean cacheAvailable = CacheSettings.isKeepDownloads();
                boolean downloadQueueEnabled = CacheSettings.isCacheQueued();
                if (activity.audioService != null) {
                    // When another playlist is playing, playingItem is AudioItem.empty() instead
                    // of the service's item, and isPlayingItem is only acted on together with
                    // playingPlaylist.
                    boolean playingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem playingItem = playingPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isPlayingItem = item.isSameItem(playingItem);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // Example: an entry marked downloaded while keeping downloads is
                                // off, or whose file is missing, is marked not downloaded.
                                if (cacheItem.downloaded && !(cacheAvailable && activity.isCachedLocally(uri))) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are downloaded again only when queueing is on and
                                // the item is cacheable and not live; entries still marked PLAYING
                                // or STREAMING that are not being played are set to STOPPED.
                                if (downloadQueueEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLive()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingPlaylist || !isPlayingItem)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The item being played gets STREAMING or PLAYING according to the
                            // service, or PAUSED; each of these writes counts as a change even if
                            // the state was already set.
                            if (playingPlaylist && isPlayingItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service, only the downloaded flags are checked against the
                    // settings and the files on disk.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri) && activity.cacheService.getCacheItem(uri).downloaded
                                    && !(cacheAvailable && activity.isCachedLocally(uri))) {
                                activity.cacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
                changed = false;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // Skips the redraw when the task was cancelled, nothing changed, or the list view is
            // gone.
            if (!isCancelled() && changed && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
