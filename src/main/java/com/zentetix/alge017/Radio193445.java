/*
 * Runs a radio playlist screen. It builds or loads a playlist of audio items, shows it in a
 * RecyclerView, and turns button, row and menu actions into start intents for a bound
 * AudioService. Loading and expanding the playlist go through the Radio193445_PlaylistManager
 * service, which answers with broadcasts that PlaylistManagerReceiver handles. Playback changes
 * arrive through AudioServiceReceiver and update the title, the time text, the play and pause
 * buttons and the blink timer. The player is bound in onStart and unbound in onStop, and
 * audioService and serviceBound are kept in step with those calls. Setting a track as a ringtone,
 * notification or alarm sound is held in pendingRingtoneType and pendingTrackIndex while the
 * write-settings and storage permissions are requested.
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

/**
 * The activity is the View click listener and also the adapter's row-click and context-menu
 * listener, so control buttons, row taps and row menus all lead back into this one class.
 */
public class Radio193445 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    /**
     * Runtime-permission request codes for the three system sound kinds. The same values are
     * stored in pendingRingtoneType and are matched again in requestStorageAndSetSound and
     * onRequestPermissionsResult.
     */
    private static final int SET_RINGTONE_PERMISSION_REQUEST_CODE = 1;
    private static final int SET_NOTIFICATION_PERMISSION_REQUEST_CODE = 2;
    private static final int SET_ALARM_PERMISSIONS_REQUEST_CODE = 3;
    /**
     * Managed-dialog ids for showDialog, onCreateDialog and onPrepareDialog. They share numbers
     * with the permission codes, but they live in a separate id space, so the overlap has no
     * effect.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int TRACK_INFO_WAIT_DIALOG_ID = 3;
    /**
     * Request code for the system write-settings screen. onActivityResult checks it before it
     * resumes a pending sound assignment.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;
    /**
     * Context-menu group ids. onContextItemSelected dispatches on the group, while each item id
     * carries the list row index.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 11;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_QUIET = 12;
    private static final int CONTEXT_MENU_GROUP_CLEAR_CACHE = 13;
    private static final int CONTEXT_MENU_GROUP_PLAY_TRACK = 14;
    private static final int CONTEXT_MENU_GROUP_ENQUEUE_TRACK = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE_TRACK = 16;
    private static final int CONTEXT_MENU_GROUP_STOP_TRACK = 17;
    private static final int CONTEXT_MENU_GROUP_RESET_TRACK = 18;
    private static final int CONTEXT_MENU_GROUP_DELETE_DOWNLOAD = 19;
    /**
     * Keys in the activity-private preferences that savePlaybackState writes.
     * refreshPlaylistAdapter reads EXTRA_LIST_POSITION back to restore the scroll position.
     */
    private static final String EXTRA_LIST_POSITION = "listIndex";
    private static final String EXTRA_PLAYER_STATE = "playerState";
    private static final String EXTRA_CURRENT_TRACK = "currentTrack";
    /**
     * Bundle keys that onSaveInstanceState writes and onCreate reads back, so the track-info
     * dialog, the refresh progress and the status text survive recreation.
     */
    private static final String TRACK_INFO_DIALOG_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_DIALOG_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_DIALOG_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_DIALOG_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_DIALOG_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DIALOG_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_DIALOG_SCROLL_Y = "TrackInfoScrollY";
    private static final String GETTING_TRACK_INFO_ITEM = "GettingTrackInfo";
    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    private static final String EXTRA_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String EXTRA_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String EXTRA_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String EXTRA_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String EXTRA_STATUS_TEXT = "StatusText";
    /**
     * The cache service switches to this file name when it connects. The playlist file name goes
     * to every LOAD, EXPAND and SAVE request to the playlist manager.
     */
    private static final String CACHE_FILE_NAME = "Radio193445_cache.dat";
    private static final String PLAYLIST_FILE_NAME = "Radio193445_playlist.json";
    private static boolean enabled = true;
    /**
     * Static, so every instance shares one checker. isParentReachable consults it.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Stays -1 until onCreate asks AppInfo for it. The share actions use it to find the activity
     * name when they have no track text.
     */
    int activityIndex = -1;
    private int toolbarColor;
    /**
     * -1 in both fields means no sound assignment is waiting. They are set before a permission
     * prompt and reset after the prompt is answered, declined or cancelled.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * The last text given to setTrackTitle, kept even when the view is missing. It is saved in the
     * bundle and compared with the no-track string when playback stops.
     */
    private String statusText;
    private Playlist playlist;
    /**
     * True only when onCreate ran without saved state. Whichever runs first with both a playlist
     * and a service, onServiceConnected or refreshPlaylistAdapter, uses it to auto-play row 0 and
     * then clears it.
     */
    private boolean firstStart;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int tintColor = 0xDFFFFFFF;
    private AudioService audioService;
    private int accentTintColor = 0xDFFFFFFF;
    /**
     * serviceBound becomes true only when the connection callback arrives. bindRequested becomes
     * true as soon as bindService is called, so onStart does not bind a second time while a
     * connection is still pending. onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags decide which context-menu entries appear. onContextItemSelected checks them
     * again before it acts.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = true;
    private boolean showShareAction = true;
    private boolean blinkVisible = false;
    /**
     * Created with no Looper argument, so it posts to the thread that built the activity, which is
     * the main thread. Task callbacks use it to remove and show dialogs.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * State of the track-info dialog. Every field here except trackInfoTask and trackInfoView is
     * saved in the bundle, so an open dialog or an unfinished lookup can be rebuilt after
     * recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    private View trackInfoView;
    /**
     * Volatile because the ServerInfoTask error callback writes it and the UI side reads it.
     * isNewErrorHtml compares its argument against this value.
     */
    volatile String lastErrorHtml;
    private boolean playlistExpandable;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask cacheSyncTask;
    private boolean configRetained;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheManager cacheManager;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Set only when the menu keeps its refresh item. Expanding its action view is how the refresh
     * progress is shown.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that progress was asked for before the options menu existed, so
     * onCreateOptionsMenu can show it once the item is available.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * Connection to the player service. After binding it syncs playlists so the screen and the
     * service share one Playlist object when they hold the same list.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to LocalBinder and the service is read from its reference.
            // audioService can still be null afterwards, and the checks below allow for that.
            LocalBinder localBinder = (LocalBinder) binder;
            audioService = (AudioService) localBinder.serviceReference.get();
            serviceBound = true;
            // Returns at once unless the service is playing this screen's playlist, so another
            // screen's playback never fills in this UI.
            updatePlaybackUi();
            // Only one case does anything: the service is on this playlist and paused. Then the
            // time text starts blinking.
            if (audioService == null || !isPlayingPlaylist()) {
            } else if (audioService.getPlaybackState() != AudioService.PlaybackState.Paused) {
            } else {
                if (blinkTimer != null) blinkTimer.start();
            }
            if (playlist == null || audioService == null) return;
            Playlist servicePlaylist = audioService.getPlaylist();
            // The service already holds a non-empty list. If it is the same list, the screen takes
            // the service's instance so that the current index and state are shared, and the
            // adapter is rebound to it. If it is a different list, the service is left playing it.
            if (servicePlaylist != null && servicePlaylist.size() != 0) {
                if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(servicePlaylist);
                }
            }
            else {
                // The service has no list or an empty one, so it is given this screen's playlist,
                // with auto-play turned off.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
            }
            // firstStart is cleared right after use, so auto-play fires at most once per fresh
            // launch even if the service reconnects. As in refreshList, it needs the service
            // stopped, or paused on another list.
            if (firstStart) {
                if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
                    playTrack(0);
                firstStart = false;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * Connection to the cache service. On connect it points the service at this screen's cache
     * file. On disconnect it drops cacheManager together with the bound flag.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((LocalBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.switchCache(CACHE_FILE_NAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheManager = null;
        }
    };
    /**
     * Each tick flips blinkVisible and shows or hides the elapsed-time text to match, which makes
     * a paused track's time blink. The timer is started for the paused state and stopped for
     * playing, preparing and stopped states and in onDestroy.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) timeCurrentView.setVisibility(View.VISIBLE);
                else timeCurrentView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Reads the service position into the seek bar, when there is one, and into the time text. It
     * then posts itself again 1000 ms later for as long as the service reports playing, so the
     * updates stop by themselves after pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) return;
            if (seekBar != null) {
                int pos = audioService.getPosition();
                // A position of -1 means the service has none, and it is shown as 0:00.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormat.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setTimeText("0:00");
                }
                // It reschedules on whichever view it is updating, the seek bar if present and
                // otherwise the time text.
                if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
            } else {
                int pos = audioService.getPosition();
                if (pos != -1) setTimeText(TimeFormat.format(pos));
                else setTimeText("0:00");
                if (audioService.isPlaying())
                    timeCurrentView.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Asks the playlist manager to LOAD the saved JSON playlist. The maximum age goes with the
     * request: onCreate passes one day (1000 * 60 * 60 * 24 = 86,400,000 ms) or 0 to force a fresh
     * load. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent serviceIntent =
                new Intent("com.zentetix.alge017.Radio193445.PlaylistManager.action.LOAD", null, this,
                        Radio193445_PlaylistManager.class);
        serviceIntent.putExtra("com.zentetix.alge017.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        serviceIntent.putExtra("com.zentetix.alge017.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(serviceIntent);
    }

    /**
     * Builds the text put into the listening_to string. Title "Song", artist "A", no album and
     * year "1999" gives "Song (A, 1999)". With only an album "B" and year "2001" it gives "Song
     * (B, 2001)". With only a year it gives "Song (2001)". When showUri is set, the uri is added
     * after a space. A track with no title falls back to its uri, or to "". A null item yields "".
     */
    private String buildListeningText(AudioItem item) {
        String text = "";
        if (item != null) {
            text = item.title;
            if (text != null && text.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) text += ", " + album;
                        if (hasYear) text += ", " + year;
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) text += ", " + year;
                    } else text += year;
                    text += ")";
                }
                if (item.showUri()) {
                    if (text.length() > 0) text += " ";
                    text += item.uri;
                }
            } else {
                text = "";
                String uri = item.uri;
                if (uri != null && uri.length() > 0) text = item.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Called from the server-info callback. Task and item are cleared first, so a later
     * onSaveInstanceState does not save a lookup that has already finished. The dialog work is
     * posted through the handler so that it runs on the main thread.
     */
    private void showTrackInfo(final AudioItem item, final ServerStatus status) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler == null) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(TRACK_INFO_WAIT_DIALOG_ID);
                // The test against ServerStatus.empty() uses reference inequality, not equals.
                // When a status is present, the title gets the server name after a blank line, and
                // the stream section lists the online state, current/unique listeners, peak,
                // maximum and bitrate, one per line.
                if (status != null && status != ServerStatus.empty()) {
                    String newLine = System.getProperty("line.separator");
                    if (status.getName().length() > 0)
                        trackInfoTitle = item.title + newLine + newLine + status.getName();
                    else trackInfoTitle = item.title;
                    trackInfoShoutcast =
                            (status.online != 0 ? getString(R.string.metadata_status_online) :
                                    getString(R.string.metadata_status_offline)) + newLine +
                                    getString(R.string.metadata_current_listeners, status.currentListeners,
                                            status.uniqueListeners) + newLine +
                                    getString(R.string.metadata_peak_listeners, status.peakListeners) + newLine +
                                    getString(R.string.metadata_max_listeners, status.maxListeners) + newLine +
                                    getString(R.string.metadata_bitrate, status.bitrate);
                } else {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                }
                // Server lookups supply no artist, album or year, so those sections are hidden by
                // onPrepareDialog.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(TRACK_INFO_DIALOG_ID);
                isNewErrorHtml(item.uri);
            }
        });
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the which value. The
     * cancel listener covers back-press and outside touches, so every way of leaving the dialog
     * reaches one of the two listeners.
     */
    private void showMessageDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Records the pending sound first, because the permission answer comes back asynchronously.
     * Without storage permission it either shows a rationale dialog, where OK triggers the
     * request, or it requests directly. The request code is the sound type (1, 2 or 3), so
     * onRequestPermissionsResult can tell which sound to set.
     */
    private void requestStorageAndSetSound(int soundType, int listIndex) {
        pendingRingtoneType = soundType;
        pendingTrackIndex = listIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                showMessageDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_NEGATIVE:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                            case Dialog.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio193445.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                                break;
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            else
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundType);
        } else {
            // Permission is already held, so the sound is set at once, using the type just stored
            // in pendingRingtoneType, and the pending pair is then cleared.
            switch (pendingRingtoneType) {
                case SET_RINGTONE_PERMISSION_REQUEST_CODE:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SET_NOTIFICATION_PERMISSION_REQUEST_CODE:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SET_ALARM_PERMISSIONS_REQUEST_CODE:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * From API 23 on, changing system sounds needs WRITE_SETTINGS, which can only be granted on
     * the system settings screen, not through a runtime dialog. OK opens that screen for this
     * package. onActivityResult then picks up the pending type and index that were stored here.
     */
    private void requestWriteSettings(final int soundType, final int listIndex) {
        pendingRingtoneType = soundType;
        pendingTrackIndex = listIndex;
        showMessageDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_NEGATIVE:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.zentetix.alge017"));
                        startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
                        break;
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        });

    }

    /**
     * Sets the order on the local playlist and on the service's playlist, which may be the same
     * object. It then saves the order's name under PLAYLIST_MODE in the shared AudioActivity
     * preferences. commit writes synchronously. A null or empty message shows no toast.
     */
    private void setPlaylistMode(Playlist.PlaybackOrder mode, String message) {
        if (playlist != null) playlist.playbackOrder = mode;
        Playlist servicePlaylist = null;
        if (audioService != null) servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) servicePlaylist.playbackOrder = mode;
        SharedPreferences settings = getSharedPreferences("com.zentetix.alge017.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) showToast(message);
    }

    // Hands the newly loaded playlist to the service, carrying over the current track and state
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            // If the service has no playlist at all, the new one is handed over directly, without
            // any index or state being copied.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isDebugEnabled();
                // The service's list no longer matches what this screen showed. If it is not the
                // new list either, the service is playing some other list and is left alone.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept only if it still points at the item the
                    // service is playing. Otherwise the new list is searched for that item, first
                    // by item and then by uri. Example: the index is 3 but the playing item is now
                    // at 5 in the new list, so the new list's current index becomes 5.
                    int currentTrackIndex = servicePlaylist.getCurrentIndex();
                    if (currentTrackIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(currentTrackIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentTrackIndex = newPlaylist.indexOf(item);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = newPlaylist.indexOf(item.uri);
                            }
                        } else currentTrackIndex = -1;
                    }
                    // An index of -1, or one outside the new list, leaves the new list's own
                    // current index as it was.
                    if (newPlaylist.isValidIndex(currentTrackIndex))
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                }
                // The service's playback state is copied in so the list rows show the state the
                // service is in.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Publishes a template playlist (path, automatic load mode, current order, repeat off, this
     * activity class) through the manager's static holder. It then sends the resource ids of the
     * track files, titles, descriptions and types so the manager can expand them, and asks for the
     * result to be saved. The template has to be set before startService so that the manager can
     * read it. PLAYLIST_EXPANDED or ERROR arrives later.
     */
    private void expandPlaylist() {
        Intent serviceIntent =
                new Intent("com.zentetix.alge017.Radio193445.PlaylistManager.action.EXPAND", null,
                        getApplicationContext(), Radio193445_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio193445/radio_playlist_692036_657151_193445";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.playbackOrder = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.activityClassName = getClass().getName();
        Radio193445_PlaylistManager.setCurrentPlaylist(builder.build());
        serviceIntent.putExtra("com.zentetix.alge017.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio193445_track_files);
        serviceIntent.putExtra("com.zentetix.alge017.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio193445_track_titles);
        serviceIntent.putExtra("com.zentetix.alge017.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio193445_track_descriptions);
        serviceIntent.putExtra("com.zentetix.alge017.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio193445_track_types);
        serviceIntent.putExtra("com.zentetix.alge017.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        serviceIntent.putExtra("com.zentetix.alge017.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        // Shows refresh progress right away. If the menu does not exist yet, the request is
        // deferred through startProgressWhenReady.
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use and otherwise only swaps its playlist, which keeps the
     * RecyclerView's state. It then scrolls to the row stored by savePlaybackState, or to row 0.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio193445));
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int lastPos = preferences.getInt(EXTRA_LIST_POSITION, 0);
            if (layoutManager != null) layoutManager.scrollToPosition(lastPos);
        }
        // Auto-plays row 0 once on a fresh launch, under the same rules as onServiceConnected: the
        // service must be stopped, or paused on some other list.
        if (firstStart && playlist != null && audioService != null) {
            boolean playingSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if ((audioService.isStopped() ||
                    (audioService.isPaused() && !playingSamePlaylist))) playTrack(0);
            firstStart = false;
        }
    }

    /**
     * One Toast is reused, so rapid messages replace each other instead of queueing. Null or empty
     * messages are ignored.
     */
    private void showToast(String message) {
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
     * The refresh item's expanded action view serves as the progress indicator. With no menu yet,
     * the wish is kept for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * -1 means the tint comes from the toolbar theme. If the theme resolves to 0, the previous
     * tintColor stays. SRC_IN paints the play, pause and stop icons solid in the tint, keeping
     * only their shape. The title and elapsed-time text take the same colour.
     */
    private void applyTint(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                tintColor = ThemeUtils.getColor(ThemeUtils.getTheme(this, themeId));
            }
        } else {
            tintColor = color;
        }
        accentTintColor = tintColor;
        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            accentTintColor = ThemeUtils.getColor(ThemeUtils.getTheme(this, themeId), tintColor);
        }
        ImageView playView = findViewById(R.id.play);
        if (playView != null) playView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null) pauseView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        TextView titleView = findViewById(R.id.track_title);
        if (titleView != null) titleView.setTextColor(tintColor);
        TextView timeView = findViewById(R.id.time_current);
        if (timeView != null) timeView.setTextColor(tintColor);
        ImageView stopView = findViewById(R.id.stop);
        if (stopView != null) stopView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Checks in this order: external storage mounted, a playlist present, a valid row, not a live
     * stream, and for ringtones a phone radio. Each failed check shows a long toast. Otherwise
     * SetRingtoneService gets the item, the playlist folder and the RingtoneManager type.
     */
    private void setAsSound(int listIndex, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(listIndex)) item = playlist.getItem(listIndex);
                if (item != null) {
                    if (item.type.isLive()) {
                        // getSoundTypeName throws for any type other than ringtone, notification
                        // or alarm, so callers must pass RingtoneManager constants.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.zentetix.alge017.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra("com.zentetix.alge017.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        serviceIntent.putExtra("com.zentetix.alge017.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(serviceIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio193445_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Marks the row as current on the local playlist before handing that playlist to the service,
     * so the service starts from it. It returns without starting anything when the adapter has no
     * item at that row or no service is connected yet.
     */
    private void playTrack(int listIndex) {
        if (playlist != null) playlist.setCurrentIndex(listIndex);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) item = (AudioItem) adapter.getItem(listIndex);
        if (item == null || audioService == null) return;
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);
        Intent serviceIntent = new Intent(audioService.getStartAction(), null, this, audioService.getClass());
        serviceIntent.putExtra("com.zentetix.alge017.extra.TRACK_INDEX", listIndex);
        startService(serviceIntent);
        // Clearing the cached title view makes updatePlaybackUi fetch the title from the service
        // again, because it only sets the title when the view reference is null.
        trackTitleView = null;
        // This rebinds only when a service reference is left over but the connection has dropped.
        // The start intent doubles as the bind intent.
        if (!serviceBound) {
            bindRequested = true;
            bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
        } else updatePlaybackUi();
    }

    /**
     * The check that decides whether playback events and controls belong to this screen: the
     * service's playlist must be the same as this screen's.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * The view lookup is cached. statusText is updated even when the view is missing, so it can
     * still be saved and compared later.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(title);
    }

    private void setTimeText(String s) {
        if (timeCurrentView == null) timeCurrentView = findViewById(R.id.time_current);
        if (timeCurrentView != null) timeCurrentView.setText(s);
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when audio is playing and the
     * service is on this playlist.
     */
    private void updatePlayPauseButtons(boolean audioPlaying) {
        boolean showPause = audioPlaying && isPlayingPlaylist();
        if (playButton == null) playButton = findViewById(R.id.play);
        if (playButton != null) playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        if (pauseButton == null) pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }

    /**
     * Does nothing unless the service is playing this playlist. When the service holds a track,
     * the title is fetched only if the title view reference was cleared. A position of -1 shows as
     * 0:00. While playing, progressUpdater is started 1000 ms later.
     */
    private void updatePlaybackUi() {
        if (audioService == null || !isPlayingPlaylist()) return;
        if (audioService.hasTrack()) {
            if (trackTitleView == null) setTrackTitle(audioService.getCurrentTitle());
            int pos = audioService.getPosition();
            if (pos != -1) setTimeText(TimeFormat.format(pos));
            else setTimeText("0:00");
            if (audioService.isPlaying() && timeCurrentView != null)
                timeCurrentView.postDelayed(progressUpdater, 1000);
        } else setTimeText("0:00");
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * The order of this screen's playlist, else the service's, else SEQUENTIAL.
     */
    private Playlist.PlaybackOrder getPlaylistMode() {
        Playlist.PlaybackOrder mode = null;
        if (mode == null) {
            if (playlist != null) mode = playlist.playbackOrder;
            else if (audioService != null) mode = audioService.getPlaybackOrder();
            else mode = Playlist.PlaybackOrder.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Collapses the progress view, if the menu exists, and cancels any deferred request to show
     * it.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Lower-cases "Radio" and appends "_event", which gives "radio_event".
     */
    private static String getEventName() {
        return ("Radio").toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Below API 23, WRITE_SETTINGS is granted at install time, so the check returns true there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The settings screen returns no useful result code, so the permission is read again with
        // canWriteSettings. If it is granted and a sound is pending, the flow moves on to the
        // storage permission. Otherwise the pending pair is dropped.
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
                    requestStorageAndSetSound(pendingRingtoneType, pendingTrackIndex);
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

    /**
     * Dispatches on the view id. Play, pause and stop each do nothing until a service is
     * connected, and each is sent as a start intent with the matching service action.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                int trackIndex = 0;
                // Without a playlist, play starts from index 0. Otherwise it starts from the
                // playlist's current index.
                if (playlist != null) trackIndex = playlist.getCurrentIndex();
                Intent serviceIntent = new Intent(audioService.getStartAction(), null, this, audioService.getClass());
                serviceIntent.putExtra("com.zentetix.alge017.extra.TRACK_INDEX", trackIndex);
                serviceIntent.putExtra("com.zentetix.alge017.extra.PLAYER_TYPE", 3);
                startService(serviceIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (id == R.id.prev) {
            // If the service is on this list, previous and next go to it. Otherwise only the local
            // cursor moves and the rows are redrawn, and playback is not started.
            if (isPlayingPlaylist()) {
                Intent serviceIntent =
                        new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            } else if (playlist != null) {
                playlist.moveToPrevious();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // Toggles only between SEQUENTIAL and SHUFFLE.
            Playlist.PlaybackOrder currentOrder = getPlaylistMode();
            if (currentOrder == Playlist.PlaybackOrder.SEQUENTIAL)
                setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // The switch moves on from the playlist's mode.
            Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast naming
            // the new mode.
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible (-1), together with the
     * player state name and the current index. Nothing is saved before the layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) index = 0;
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt(EXTRA_LIST_POSITION, index);
                    if (playlist != null) {
                        editor.putString(EXTRA_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(EXTRA_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Negative indexes are ignored. RecyclerView uses -1 (NO_POSITION) for rows that have lost
     * their place.
     */
    @Override
    public void onItemClick(int listIndex) {
        if (listIndex >= 0) {
            playTrack(listIndex);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's item id is set to the row index, which is how onContextItemSelected finds the
     * row again. Track info appears only when the row has an item. The ringtone entry also needs a
     * phone radio.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, final int listIndex) {
        if (playlist != null) {
            if (playlist.isValidIndex(listIndex)) {
                AudioItem item = playlist.getItem(listIndex);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, listIndex, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (canSetRingtone && hasPhoneService())
                    menu.add(CONTEXT_MENU_GROUP_RINGTONE, listIndex, 0, R.string.audio_context_menu_ringtone);
                if (canSetNotification)
                    menu.add(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, listIndex, 0,
                            R.string.audio_context_menu_notification_sound);
                if (canSetAlarm)
                    menu.add(CONTEXT_MENU_GROUP_ALARM_SOUND, listIndex, 0, R.string.audio_context_menu_alarm_sound);
                if (canShare)
                    menu.add(CONTEXT_MENU_GROUP_SHARE, listIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the list index set in onCreateContextMenu. -1 marks an item that does not
        // belong to this menu.
        int listIndex = menuItem.getItemId();
        if (listIndex == -1) return super.onContextItemSelected(menuItem);
        // The sound groups check the write-settings permission first and the storage permission
        // second. requestWriteSettings comes back through onActivityResult into
        // requestStorageAndSetSound.
        switch (menuItem.getGroupId()) {
            case CONTEXT_MENU_GROUP_RINGTONE:
                if (canSetRingtone) {
                    if (canWriteSettings())
                        requestStorageAndSetSound(SET_RINGTONE_PERMISSION_REQUEST_CODE, listIndex);
                    else requestWriteSettings(SET_RINGTONE_PERMISSION_REQUEST_CODE, listIndex);
                }
                break;
            case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
                if (canSetNotification) {
                    if (canWriteSettings())
                        requestStorageAndSetSound(SET_NOTIFICATION_PERMISSION_REQUEST_CODE, listIndex);
                    else requestWriteSettings(SET_NOTIFICATION_PERMISSION_REQUEST_CODE, listIndex);
                }
                break;
            case CONTEXT_MENU_GROUP_ALARM_SOUND:
                if (canSetAlarm) {
                    if (canWriteSettings())
                        requestStorageAndSetSound(SET_ALARM_PERMISSIONS_REQUEST_CODE, listIndex);
                    else requestWriteSettings(SET_ALARM_PERMISSIONS_REQUEST_CODE, listIndex);
                }
                break;
            case CONTEXT_MENU_GROUP_SHARE:
                if (canShare) {
                    // Shares plain text through ACTION_SEND. If the built text is empty, the
                    // activity name is used in the listening_to string instead.
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(listIndex);
                        if (item != null) {
                            String text = buildListeningText(item);
                            String shareText = text.length() == 0
                                    ? getString(R.string.listening_to, AppInfo.getActivityName(this, activityIndex)) : text;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                    } else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (shareIntent != null) startActivity(shareIntent);
                }
                break;
            // Only stores the row's item and opens the wait dialog. onPrepareDialog for that
            // dialog starts the actual metadata lookup.
            case CONTEXT_MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(listIndex);
                    if (item != null) {
                        item.type.isLive();
                        trackInfoItem = item;
                        showDialog(TRACK_INFO_WAIT_DIALOG_ID);
                    }
                }
                break;
            // Live streams and items that cannot be cached are skipped. A bound cache service
            // downloads directly. Otherwise a DOWNLOAD intent starts AudioCacheService with
            // AUTOPLAY true. The quiet group below does the same with false in both paths.
            case CONTEXT_MENU_GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(listIndex);
                    if (item != null && item.isCacheable() && !item.type.isLive()) {
                        if (cacheService != null)
                            cacheService.download(item.uri, false, true);
                        else {
                            Intent serviceIntent =
                                    new Intent("com.zentetix.alge017.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.zentetix.alge017.extra.FROM_URI", item.uri);
                            serviceIntent.putExtra("com.zentetix.alge017.extra.AUTOPLAY", true);
                            startService(serviceIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_DOWNLOAD_QUIET:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(listIndex);
                    if (item != null && item.isCacheable() && !item.type.isLive()) {
                        if (cacheService != null) {
                            cacheService.download(item.uri, false, false);
                        } else {
                            Intent serviceIntent = new Intent("com.zentetix.alge017.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.zentetix.alge017.extra.FROM_URI", item.uri);
                            serviceIntent.putExtra("com.zentetix.alge017.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }

                    }
                }
                break;
            // Works only while the cache service is bound, and cancels any download of the row's
            // uri.
            case CONTEXT_MENU_GROUP_CLEAR_CACHE:
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(listIndex);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_PLAY_TRACK:
                playTrack(listIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case CONTEXT_MENU_GROUP_ENQUEUE_TRACK:
                playTrack(listIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only on the row that is current in the list the service is
            // playing, so they cannot affect another screen's playback.
            case CONTEXT_MENU_GROUP_PAUSE_TRACK:
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(listIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_STOP_TRACK:
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(listIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            // For the current row of the playing list, playback is stopped and, when the cache
            // service is bound, the saved progress is reset to 0. For other rows only the progress
            // is reset, which needs the cache service. Rows are redrawn only if something changed.
            case CONTEXT_MENU_GROUP_RESET_TRACK:
                if (audioService != null && playlist != null) {
                    boolean changed;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(listIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (cacheService != null) cacheService.setProgress(playlist.getUri(listIndex), 0);
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(listIndex), 0);
                        changed = true;
                    } else {
                        changed = false;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Deletes the cached audio for the row, either through the bound cache service or
            // through a DELETE intent to AudioCacheService.
            case CONTEXT_MENU_GROUP_DELETE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(listIndex);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.deleteAudio(item.uri);
                        } else {
                            Intent serviceIntent = new Intent("com.zentetix.alge017.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.zentetix.alge017.extra.FROM_URI", item.uri);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Builds the controls and list, restores the dialog and refresh state, and then picks where
     * the playlist comes from: an asynchronous load when the list is expandable, or a direct build
     * from resources when it is not. When the manager is already loading or expanding, no new
     * request is made.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Radio193445_activity_title);
        ViewStub controlsStub = findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id from their own layout rather
            // than taking a new one.
            controlsStub.setInflatedId(-1);
            if (controlsStub.inflate() == null) controlsStub.setVisibility(View.GONE);
        }
        if (playButton == null) playButton = findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        if (stopButton == null) stopButton = findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (activityIndex == -1) activityIndex = AppInfo.getActivityIndex(this);
        boolean shouldLoadPlaylistHard = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(EXTRA_SHOWING_TRACK_INFO);
            lastErrorHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
            // An open or pending track-info dialog forces a hard load. The dialog's item has to be
            // found in a freshly loaded list, not a cached one.
            shouldLoadPlaylistHard = showingTrackInfo;
            trackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_ITEM);
            if (trackInfoItem != null) shouldLoadPlaylistHard = true;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_DIALOG_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_DIALOG_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_DIALOG_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_DIALOG_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_DIALOG_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DIALOG_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_DIALOG_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(EXTRA_STATUS_TEXT);
            if (statusText != null) setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean(EXTRA_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(EXTRA_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(EXTRA_PLAYLIST_IS_EXPANDABLE);
        }
        firstStart = savedInstanceState == null;
        if (!Radio193445_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Radio193445_track_types, R.array.Radio193445_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A normal start accepts a saved playlist up to one day old (86,400,000 ms). A
                // hard load passes 0.
                loadPlaylist(!showingTrackInfo && !shouldLoadPlaylistHard ? 1000 * 60 * 60 * 24 : 0);
            } else {
                // Lists that cannot be expanded are built at once from the four resource arrays,
                // so the adapter is filled synchronously.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio193445/radio_playlist_692036_657151_193445";
                Playlist.PlaylistBuilder tracksBuilder = builder.withResources(this, R.array.Radio193445_track_files,
                        R.array.Radio193445_track_titles, R.array.Radio193445_track_descriptions,
                        R.array.Radio193445_track_types);
                tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracksBuilder.playbackOrder = getPlaylistMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.activityClassName = getClass().getName();
                playlist = tracksBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // The manager is busy, but after recreation the saved flags already hold the right
            // values. Only a fresh start needs to work out whether the list is expandable.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio193445_track_types,
                        R.array.Radio193445_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio193445_PlaylistManager.isExpanding(this)) showRefreshAction();
        }
        // Volume keys on this screen control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.load(this, findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) displayRotation = display.getRotation();
        // -1 takes the tint from the toolbar theme until onToolbarSwatchReady supplies a colour.
        applyTint(-1);
    }

    /**
     * Managed dialogs are created once per id and kept until removeDialog, and onPrepareDialog
     * fills them each time they are shown. Both ways out of the info dialog clear
     * showingTrackInfo, so it is not reopened after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                LayoutInflater inflater = LayoutInflater.from(Radio193445.this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(Radio193445.this).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case TRACK_INFO_WAIT_DIALOG_ID:
                ProgressDialog waitDialog = new ProgressDialog(this);
                dialog = waitDialog;
                waitDialog.setMessage(getString(R.string.getting_track_info));
                waitDialog.setIndeterminate(true);
                waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the wait dialog stops the running lookup and removes the
                        // dialog, so a later request builds a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(TRACK_INFO_WAIT_DIALOG_ID);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * The share item is pinned to the action bar with its icon. The refresh item is kept only when
     * needRefreshAction is set, and a deferred progress request is carried out here, once the item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else menu.removeItem(R.id.share);
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) showRefreshAction();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * The lookup task is cancelled and the blink timer stopped, so that no callback touches this
     * activity after it is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        blinkTimer.stop();
        audioService = null;
    }

    /**
     * Sets the mode on the service and on the local playlist, then saves its name under
     * REPEAT_MODE in the shared AudioActivity preferences.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;
        SharedPreferences settings = getSharedPreferences("com.zentetix.alge017.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) showToast(message);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean consumed = false;
        switch (menuItem.getItemId()) {
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                break;
            // The repeat entries are consumed only when a playlist exists. Otherwise the item
            // falls through to super.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                consumed = true;
                break;
            // Saves the scroll position and state first, so the rebuilt list can return to the
            // same row, then asks for a new expansion.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            // Share text priority: the service's current title, unless it is the no-track
            // placeholder, plus the uri when showUri is set; then the local playlist's current
            // item; then the activity name.
            case R.id.share:
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getCurrentTitle();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.showUri()) {
                        if (shareText.length() > 0) shareText += " ";
                        shareText += item.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildListeningText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, AppInfo.getActivityName(this, activityIndex));
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                consumed = true;
                break;
        }
        if (consumed) return true;
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE, meaning there
     * is no phone radio. A missing manager counts as having one.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Saves the list position and player state each time the screen leaves the foreground. It also
     * clears configRetained, which the configuration-change path sets again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        configRetained = false;
    }

    /**
     * For the info dialog, the title falls back to the no-title string. Each of the artist, album,
     * year, server and description sections shows its heading, line and text only when its value
     * is non-empty. For the wait dialog, this is where the metadata lookup starts.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG_ID) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) textView.setText(trackInfoTitle);
                    else textView.setText(getString(R.string.track_has_no_title));
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        // Restoring the scroll offset is posted so that it runs after the new text
                        // has been laid out. Scrolling before layout would have no effect.
                        if (scrollView != null) scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
            }
        } else if (id == TRACK_INFO_WAIT_DIALOG_ID) {
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // For live streams, a server lookup runs only when isNewErrorHtml accepts the
                // item's uri. Otherwise the dialog shows straight away with an empty status.
                if (item.type.isLive()) {
                    if (isNewErrorHtml(item.uri)) {
                        trackInfoItem = item;
                        ServerInfoTask infoTask = new ServerInfoTask(new ServerInfoTask.StreamInfoCallback() {
                            @Override
                            public void onStatus(ServerStatus status) {
                                showTrackInfo(item, status);
                            }

                            @Override
                            public void onError(String html, int returnCode) {
                                // Only return codes -3 and -1 keep the returned html in
                                // lastErrorHtml. Other errors leave it as it was.
                                switch (returnCode) {
                                    case -3:
                                    case -1:
                                        lastErrorHtml = html;
                                        break;
                                    default:
                                        break;
                                }

                            }
                        });
                        trackInfoTask = infoTask;
                        infoTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, ServerStatus.empty());
                    }
                } else {
                    trackInfoItem = item;
                    // One callback is shared by the asset and remote lookups. It removes the wait
                    // dialog, copies any artist, album and year, using empty strings when there is
                    // no metadata, and then opens the info dialog.
                    TrackInfoCallback trackInfoCallback = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(MetadataResult metadata) {
                            removeDialog(TRACK_INFO_WAIT_DIALOG_ID);
                            trackInfoItem = null;
                            trackInfoTitle = item.title;
                            if (metadata != null) {
                                trackInfoArtist = metadata.artist;
                                trackInfoAlbum = metadata.album;
                                trackInfoYear = metadata.year;
                            } else {
                                trackInfoArtist = "";
                                trackInfoAlbum = "";
                                trackInfoYear = "";
                            }
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            trackInfoTask = null;
                            showDialog(TRACK_INFO_DIALOG_ID);
                        }
                    };
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTrackInfoTask = new AssetTrackInfoTask(trackInfoCallback);
                        trackInfoTask = assetTrackInfoTask;
                        try {
                            String filename = item.uri;
                            String basePath = playlist != null ? playlist.folder : null;
                            // Asset paths are relative to the playlist folder when there is one.
                            // Folder "music" and uri "a.mp3" give "music/a.mp3".
                            if (basePath != null && !"".equals(basePath)) filename = basePath + "/" + filename;
                            assetTrackInfoTask.execute(getAssets().openFd(filename));
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(TRACK_INFO_WAIT_DIALOG_ID);
                                        trackInfoItem = null;
                                        trackInfoTask = null;
                                        trackInfoTitle = item.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(TRACK_INFO_DIALOG_ID);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(trackInfoCallback);
                        trackInfoTask = remoteTrackInfoTask;
                        remoteTrackInfoTask.execute(item.uri);
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(TRACK_INFO_WAIT_DIALOG_ID);
                        Toast.makeText(Radio193445.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * An empty grantResults array means the request was interrupted, which counts as a refusal.
     * The pending pair is cleared after every result, including request codes handled by super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case SET_RINGTONE_PERMISSION_REQUEST_CODE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case SET_NOTIFICATION_PERMISSION_REQUEST_CODE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case SET_ALARM_PERMISSIONS_REQUEST_CODE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * After returning from the background, an expandable list is refreshed according to the
     * manager's status: EXPANDED expands again, and SAVED loads the saved copy if it is less than
     * a day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.resume();
            PlaylistStatus status = Radio193445_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) expandPlaylist();
            else if (status == PlaylistStatus.SAVED) loadPlaylist(1000 * 60 * 60 * 24);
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

    /**
     * Set during configuration-change teardown. onPause clears it again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The dialog's live scroll offset is read here so it can be restored. trackInfoItem is saved
     * only while a lookup is still pending, and onCreate uses it to force a hard load.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) outState.putParcelable(GETTING_TRACK_INFO_ITEM, trackInfoItem);
        outState.putString(LAST_BAD_7_HTML, lastErrorHtml);
        outState.putBoolean(EXTRA_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt(TRACK_INFO_DIALOG_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_DIALOG_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_DIALOG_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_DIALOG_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_DIALOG_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_DIALOG_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DIALOG_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(EXTRA_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(EXTRA_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(EXTRA_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(EXTRA_STATUS_TEXT, statusText);
    }

    /**
     * Binds to the player with a START intent, where BIND_AUTO_CREATE creates the service if
     * needed. It then registers the player, ringtone and playlist-manager receivers. The null
     * checks stop a receiver from being registered twice, and onStop unregisters each one and
     * clears its field.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayMode(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent playerIntent = new Intent("com.zentetix.alge017.audio.action.START", null, this, AudioService.class);
            playerIntent.putExtra("com.zentetix.alge017.extra.PLAYER_TYPE", 3);
            bindService(playerIntent, playerConnection, BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter playerFilter = new IntentFilter("com.zentetix.alge017.broadcast.STATE_CHANGED");
            playerFilter.addAction("com.zentetix.alge017.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playerFilter.addAction("com.zentetix.alge017.broadcast.POSITION_CHANGED");
            playerFilter.addAction("com.zentetix.alge017.broadcast.TRACK_CHANGED");
            playerFilter.addAction("com.zentetix.alge017.broadcast.ERROR");
            playerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) registerReceiver(audioReceiver, playerFilter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter playerFilter = new IntentFilter("com.zentetix.alge017.SetRingtoneService.RINGTONE_SET");
            playerFilter.addAction("com.zentetix.alge017.SetRingtoneService.ERROR");
            playerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) registerReceiver(ringtoneReceiver, playerFilter);
        }
        if (playlistReceiver == null) {
            IntentFilter playerFilter =
                    new IntentFilter("com.zentetix.alge017.Radio193445.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playerFilter.addAction("com.zentetix.alge017.Radio193445.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playerFilter.addAction("com.zentetix.alge017.Radio193445.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playerFilter.addAction("com.zentetix.alge017.Radio193445.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playerFilter.addAction("com.zentetix.alge017.Radio193445.PlaylistManager.broadcast.ERROR");
            playerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) registerReceiver(playlistReceiver, playerFilter);
        }
        // audioService is not cleared in onStop, so this can refresh from the old reference before
        // the new connection callback arrives.
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It cancels
     * the cache sync and undoes the bind, whether finished or pending. The cached title and seek
     * bar views are dropped so they are looked up again after restart.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio193445_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding on stop keeps the service from holding this activity in the background.
        // bindRequested is reset so onStart binds again; a pending bind is undone too.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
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
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts. Any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String name = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * The playlist is published through the manager's static holder before the SAVE intent is
     * sent, so the service finds it when it handles the request.
     */
    private void savePlaylist() {
        Intent serviceIntent =
                new Intent("com.zentetix.alge017.Radio193445.PlaylistManager.action.SAVE", null, this,
                        Radio193445_PlaylistManager.class);
        serviceIntent.putExtra("com.zentetix.alge017.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        Radio193445_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Null gives false. Otherwise it is true only when the string differs from lastErrorHtml: "x"
     * against a stored "x" gives false, and "y" gives true.
     */
    private boolean isNewErrorHtml(String errorHtml) {
        return errorHtml != null && !errorHtml.equals(lastErrorHtml);
    }

    /**
     * rgb of -1 means no toolbar colour, so the controls background is left unchanged. The title
     * colour is always passed to applyTint, where -1 again means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int rgb, int titleColor) {
        if (rgb != -1) {
            toolbarColor = rgb;
            LinearLayout controlsLayout = findViewById(R.id.music_controls);
            if (controlsLayout != null) controlsLayout.setBackgroundColor(toolbarColor);
        }
        applyTint(titleColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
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
     * Handles the playlist manager's results. On LOADED and EXPANDED the new list takes the place
     * of the screen's list, repeat is reset to OFF and the current shuffle order is kept.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zentetix.alge017.Radio193445.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether to hand the list to the service is decided before playlist is replaced.
                // The check compares the service's list with the old screen list, so the service
                // is given the new list only if it was idle or playing this screen's list.
                boolean assignToService = true;
                if (audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)))
                    assignToService = false;
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the replacement, so the order comes from the old list and carries
                // over to the new one.
                Playlist.PlaybackOrder playbackOrder = getPlaylistMode();
                Playlist newPlaylist = Radio193445_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    // A freshly loaded list is written back at once through the manager, which
                    // gives it a new saved copy.
                    savePlaylist();
                    if (assignToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                            if (blinkTimer != null)
                                blinkTimer.start();
                    }
                }
            } else if ("com.zentetix.alge017.Radio193445.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy was found, so the list is built again by expanding the
                // resources.
                expandPlaylist();
            } else if ("com.zentetix.alge017.Radio193445.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean assignToService = true;
                if (audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)))
                    assignToService = false;
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder playbackOrder = getPlaylistMode();
                Playlist newPlaylist = Radio193445_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    if (assignToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            } else if ("com.zentetix.alge017.Radio193445.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.zentetix.alge017.Radio193445.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.zentetix.alge017.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra must name a PlaylistStatus constant, or valueOf throws.
                    // Only ERROR_EXPANDING changes anything: it hides the progress.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Turns player broadcasts into UI updates, but only while the service is playing this screen's
     * list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) return;
            if ("com.zentetix.alge017.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.zentetix.alge017.extra.STATE");
                intent.getIntExtra("com.zentetix.alge017.extra.PLAYER_TYPE", 0);
                // The STATE extra must be present and must name a PlaybackState constant, or
                // valueOf throws.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                switch (playbackState) {
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null) {
                            if (timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) blinkTimer.start();
                        break;
                    // Stopped resets the seek bar and time to zero, shows the play button, keeps
                    // the time text visible, and blanks the title unless it already shows the
                    // no-track text.
                    case Stopped:
                        if (seekBar == null) seekBar = findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            if (timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        String playerMessage = getString(R.string.no_track);
                        if (statusText != null && !statusText.equals(playerMessage)) setTrackTitle("");
                        break;
                    // Preparing shows the new title and the pause button and resets the time to
                    // 0:00, before any playing event arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getCurrentTitle());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null) {
                            if (timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so the per-row playing markers follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.zentetix.alge017.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int position = intent.getIntExtra("com.zentetix.alge017.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormat.format(position));
                } else {
                    int position = intent.getIntExtra("com.zentetix.alge017.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormat.format(position));
                }
            } else if ("com.zentetix.alge017.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.zentetix.alge017.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track string. While the service is stopped, text is
                // shown as blank unless the title already shows the no-track string.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    String playerMessage = getString(R.string.no_track);
                    if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null
                            && !statusText.equals(playerMessage))
                        nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            } else if ("com.zentetix.alge017.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.zentetix.alge017.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.zentetix.alge017.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                     setTrackTitle(errorMessage);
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
     * Background pass that brings the cache records for each playlist row into line with the files
     * on disk and with the current playback. It returns whether any record changed, and
     * onPostExecute then redraws the rows. The loops check isCancelled on every row so that
     * cancelling from onStop ends them early.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio193445 radio;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] arguments) {
            boolean changed = false;
            if (radio.playlist != null && radio.cacheService != null) {
                boolean keepDownloads = CacheSettings.isKeepDownloads();
                boolean resumeQueuedDownloads = CacheSettings.isCacheQueued();
                if (radio.audioService != null) {
                    boolean playingThisList = radio.playlist.isSameAs(this.radio.audioService.getPlaylist());
                    AudioItem currentPlaylistItem =
                            playingThisList ? this.radio.audioService.getCurrentItem() : AudioItem.empty();
                    int count = radio.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i += 1) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String trackUri = item.uri;
                            boolean currentTrack = item.isSameItem(currentPlaylistItem);
                            if (this.radio.cacheService.hasItem(trackUri)) {
                                CacheItem cacheItem = this.radio.cacheService.getCacheItem(trackUri);
                                // A record marked downloaded whose file is gone is marked not
                                // downloaded again.
                                if (cacheItem.downloaded) {
                                    boolean fileExists = false;
                                    // When keeping downloads is off, fileExists stays false, so
                                    // every downloaded entry is marked not downloaded.
                                    if (keepDownloads && this.radio.cacheService != null && trackUri != null && trackUri.length() > 0) {
                                        File path = new File(this.radio.cacheService.getPath(trackUri));
                                        if (path.exists()) fileExists = true;
                                    }
                                    if (!fileExists) {
                                        this.radio.cacheService.setDownloaded(trackUri, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState currentState = cacheItem.state;
                                // Example: with queued resumption on, a QUEUED cacheable, non-live
                                // row is downloaded again quietly. In every other case, a row
                                // marked PLAYING or STREAMING that is not the current track of the
                                // list being played is set to STOPPED.
                                if (!resumeQueuedDownloads || currentState != CacheItem.CacheState.QUEUED) {
                                    if ((currentState == CacheItem.CacheState.PLAYING || currentState == CacheItem.CacheState.STREAMING) &&
                                            (!playingThisList || !currentTrack)) {
                                        this.radio.cacheService.setStatus(trackUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                } else if (item.isCacheable() && !item.type.isLive()) {
                                    this.radio.cacheService.download(item.uri, false, false);
                                }
                            }
                            // The current track of the list being played gets STREAMING or PLAYING
                            // while it plays, and PAUSED while it is paused. A stopped service
                            // leaves its record unchanged.
                            if (playingThisList && currentTrack) {
                                if (this.radio.audioService.isPlaying()) {
                                    if (this.radio.audioService.isStreaming()) {
                                        this.radio.cacheService.setStatus(trackUri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        this.radio.cacheService.setStatus(trackUri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (this.radio.audioService.isPaused()) {
                                    this.radio.cacheService.setStatus(trackUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player service only the downloaded-file check runs, because no
                    // playback state can be read.
                    int count = radio.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i += 1) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String trackUri = item.uri;
                            if (this.radio.cacheService.hasItem(trackUri)) {
                                CacheItem cacheItem = this.radio.cacheService.getCacheItem(trackUri);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = false;
                                    if (keepDownloads && this.radio.cacheService != null && trackUri != null && trackUri.length() > 0) {
                                        File path = new File(this.radio.cacheService.getPath(trackUri));
                                        if (path.exists()) fileExists = true;
                                    }
                                    if (!fileExists) {
                                        this.radio.cacheService.setDownloaded(trackUri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService acs = radio.cacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (isCancelled()) return;
            // The rows are redrawn only when at least one record changed and the list still
            // exists.
            if (changed && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }
}
