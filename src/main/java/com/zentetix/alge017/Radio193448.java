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

public class Radio193448 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    /**
     * Filled from the binder in audioConnection and cleared in onDestroy; it stays null until the
     * bind started in onStart completes, which is why nearly every use is guarded by a null check
     * or by isPlayingPlaylist.
     */
    private AudioService audioService;
    /**
     * Filled only by cacheConnection; the download and delete actions fall back to starting
     * AudioCacheService with an explicit intent while it is null, and cancel and reset simply do
     * nothing then.
     */
    private AudioCacheService audioCacheService;

    /**
     * The list the screen shows. onCreate, PlaylistManagerReceiver and onServiceConnected replace
     * it, and onServiceConnected can swap in the service's own instance so screen and service then
     * share one object and one current index.
     */
    private Playlist playlist;
    private CacheManager cacheManager;

    /**
     * Last text given to setTrackTitle. It is saved in the bundle so the title line comes back
     * after recreation, and the Stopped and now-playing handlers compare it with the no_track
     * string to decide whether to blank the title.
     */
    private String statusText;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Holds the refresh item only while the options menu keeps it; showRefresh and hideRefresh
     * expand or collapse its action view, and while it is null a request to show progress is
     * remembered in startProgressWhenReady instead.
     */
    private MenuItem refreshMenuItem;

    /**
     * Request code of the sound-setting action that is waiting for a permission, with pendingIndex
     * holding its playlist position. A value of -1 in either means nothing is pending; every
     * denial, cancel and finished request resets both to -1.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView trackTitle;
    private TextView timeCurrent;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Colors are ARGB ints. contentColor tints the control-bar icons and text; both start as
     * 0xdfffffff, a partly transparent white, and applyTheme replaces them from the toolbar theme
     * or from the swatch body color.
     */
    private int toolbarColor;
    private int contentColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;

    /**
     * Set when showRefresh runs before the options menu exists, so onCreateOptionsMenu can expand
     * the refresh item once it has been created; it is also saved in the bundle so a pending
     * spinner survives recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * When false, onCreateOptionsMenu removes the refresh item altogether; it is turned on only
     * for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True only when onCreate had no saved bundle. Whichever of refreshList and onServiceConnected
     * first sees both a playlist and a bound service decides whether to auto-play track 0, then
     * clears this so it happens once.
     */
    private boolean initialLoad;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingConfig;

    private boolean cacheBound;
    /**
     * bindRequested is set as soon as bindService is called, serviceBound once onServiceConnected
     * runs. onStart skips binding while either is true, and onStop unbinds when either is true, so
     * a bind still in flight is also released.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Whether the list is managed by Radio193448_PlaylistManager; it decides between loading and a
     * direct build in onCreate, saving in onStop and reloading in onRestart, and it is kept in the
     * bundle.
     */
    private boolean playlistExpandable;
    /**
     * True while the track-info dialog is on screen. The trackInfo strings below are that dialog's
     * content: they are filled by the fetch callbacks, copied into views by onPrepareDialog and
     * saved in the bundle.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched; non-null means a fetch is pending. It is saved as a
     * parcelable so onCreate can tell a fetch was interrupted, and onPrepareDialog starts the
     * fetch for it.
     */
    AudioItem trackInfoItem;
    /**
     * The running info task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * volatile because ServerInfoTask's onError callback writes it. isNewHtml compares an item's
     * uri with it, and a match makes the live-stream info path show an empty status without
     * querying the server again.
     */
    volatile String lastBadHtml;
    /**
     * Content view inflated by onCreateDialog for DIALOG_TRACK_INFO; onPrepareDialog fills its
     * fields and onSaveInstanceState reads the scroll offset from it.
     */
    private View trackInfoView;

    /**
     * Feature switches for the context menu. onCreateContextMenu checks them before adding an
     * entry and onContextItemSelected checks them again before acting, so a switched-off action is
     * neither shown nor run.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareContextEnabled = true;
    private boolean showShareAction = true;

    private static boolean defaultEnabled = true;

    /**
     * Phase of the paused blink: each BlinkTimer tick shows the time label when this is true,
     * hides it when false, then flips it, so the label alternates every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it can
     * touch views and dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * The tick does nothing until timeCurrent has been looked up, which setTimeText does on its
     * first call.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrent != null) {
                if (blinkVisible) {
                    timeCurrent.setVisibility(View.VISIBLE);
                } else {
                    timeCurrent.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Cancelled with interrupt and cleared in onStop; doInBackground checks isCancelled before
     * each playlist item, so the loop stops at the next item.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Display rotation read in onCreate; stays -1 when there is no default display.
     */
    private int rotation = -1;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio193448_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * audio_main must supply the music_controls stub and the recycler that onCreate looks up.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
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
     * Resolved once in onCreate through AppInfo and used to put the activity's name into share
     * text when no track text is available.
     */
    int activityIndex = -1;

    /**
     * Builds the control bar and list, restores track-info and refresh state from the bundle, then
     * either starts a load through the playlist manager or builds the list directly; binding to
     * the service waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Radio193448_activity_title);

        // The control bar is a ViewStub replaced by radio_controls. setInflatedId(-1) passes
        // View.NO_ID, so the inflated layout keeps its own id; the stub is hidden if inflation
        // returns null.
        ViewStub v = findViewById(R.id.music_controls);
        if (v != null) {
            v.setLayoutResource(R.layout.radio_controls);
            v.setInflatedId(-1);
            if (v.inflate() == null) {
                v.setVisibility(View.GONE);
            }
        }
        // Each button is looked up only if not already cached and gets this activity as its
        // listener; onClick tells them apart by view id.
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

        // Unlike the buttons, the recycler is used without a null check, so audio_main must
        // contain it; setHasFixedSize lets RecyclerView skip relayout of its own size when items
        // change.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (activityIndex == -1) {
            activityIndex = AppInfo.getActivityIndex(this);
        }

        boolean restoringTrackInfo;
        // Reads back the keys written by onSaveInstanceState; a key renamed on only one side would
        // silently come back as null, false or 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // True when a fetch was pending or the info dialog was open; either way the playlist
            // load below is asked for a max age of 0 instead of one day.
            restoringTrackInfo = trackInfoItem != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // A bundle means recreation, where the service is expected to hold the user's choice, so
        // auto-play of track 0 is limited to fresh starts.
        initialLoad = (savedInstanceState == null);

        // If the manager is already loading or expanding, no second request is sent; the result
        // arrives as a broadcast to the receiver that onStart registers.
        boolean active = Radio193448_PlaylistManager.isLoadingOrExpanding(this);
        if (!active) {
            playlistExpandable = Playlist.isExpandable(Radio193448.this,
                    R.array.Radio193448_track_types, R.array.Radio193448_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The max age is 86400000 ms, one day, in the normal case and 0 while track info
                // is shown or being fetched; the answer comes back as PLAYLIST_LOADED or
                // PLAYLIST_NOT_LOADED.
                loadPlaylist((!showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L);
            } else {
                // A non-expandable list is built at once from the four resource arrays with repeat
                // off. getPlaybackOrder yields SEQUENTIAL here, because neither playlist nor
                // audioService has been set yet in a new instance.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = PLAYLIST_PATH;
                Playlist.PlaylistBuilder tracksBuilder = builder.withResources(this, R.array.Radio193448_track_files,
                        R.array.Radio193448_track_titles, R.array.Radio193448_track_descriptions,
                        R.array.Radio193448_track_types);
                tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracksBuilder.playbackOrder = getPlaybackOrder();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.activityClassName = getClass().getName();
                playlist = tracksBuilder.build();
                refreshList();
            }
        } else {
            // The expandable flags are recomputed only on a fresh start; after recreation the
            // values restored from the bundle stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio193448_track_types, R.array.Radio193448_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows the spinner for an expansion already running; before the menu exists this only
            // sets startProgressWhenReady.
            boolean expanding = Radio193448_PlaylistManager.isExpanding(this);
            if (expanding) {
                showRefresh();
            }
        }
        // Volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.load(this, findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 means no swatch color yet, so colors come from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyTheme(-1);
    }

    /**
     * -1 marks a missing color in both arguments: a toolbar color of -1 leaves the control-bar
     * background as it is and a body color of -1 makes applyTheme use the theme. As -1 is also the
     * int value of opaque white, that color counts as missing too.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int bodyTextColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(bodyTextColor);
    }

    /**
     * contentColor comes from the argument or, for -1, from the toolbar theme; accentColor starts
     * as contentColor and is then read from the same theme with contentColor as the fallback. If
     * the theme attribute does not resolve, the previous contentColor is kept.
     */
    private void applyTheme(int bodyTextColor) {
        if (bodyTextColor == -1) {
            int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                contentColor = ThemeUtils.getColor(ThemeUtils.getTheme(this, theme));
            }
        } else {
            contentColor = bodyTextColor;
        }
        accentColor = contentColor;
        int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            accentColor = ThemeUtils.getColor(ThemeUtils.getTheme(this, theme), contentColor);
        }
        // SRC_IN paints contentColor through the icon's alpha, so the icon keeps its shape and
        // takes the new color.
        ImageView playView = findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(contentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(contentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(contentColor);
        }
        TextView currentTime = findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(contentColor);
        }
        ImageView stopView = findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(contentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    /**
     * Sets up everything that onStop tears down: the service bind and the three receivers.
     * updateNowPlaying at the end does nothing until the bind completes, and onServiceConnected
     * calls it again then.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayMode(this);
        // BIND_AUTO_CREATE creates the service if needed. bindRequested is set before the call so
        // a second onStart cannot bind again while the first connection is still pending.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.zentetix.alge017.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.zentetix.alge017.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null, and onStop unregisters it and
        // nulls the field, so registrations stay paired across start and stop cycles.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zentetix.alge017.broadcast.STATE_CHANGED");
            filter.addAction("com.zentetix.alge017.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zentetix.alge017.broadcast.POSITION_CHANGED");
            filter.addAction("com.zentetix.alge017.broadcast.TRACK_CHANGED");
            filter.addAction("com.zentetix.alge017.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.zentetix.alge017.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zentetix.alge017.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.zentetix.alge017.Radio193448.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zentetix.alge017.Radio193448.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zentetix.alge017.Radio193448.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zentetix.alge017.Radio193448.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zentetix.alge017.Radio193448.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updateNowPlaying();
    }

    /**
     * Overridden with an empty body, so the base class's handling of this hint does not run.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Request code 50 comes from requestWriteSettingsPermission opening the system write-settings
     * screen. On return canWriteSettings is checked instead of resultCode: if granted and an
     * action is pending, the chain moves on to the storage-permission step, otherwise the pending
     * action is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    requestAudioPermission(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private SetRingtoneReceiver setRingtoneReceiver;

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zentetix.alge017.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.zentetix.alge017.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Receives the playlist manager's results; the LOADED and EXPANDED branches replace the shown
     * list, push it to the service and redraw, NOT_LOADED falls back to an expansion, and ERROR
     * stops the spinner for failed expansions.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zentetix.alge017.Radio193448.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playing is true when the service has no list yet or holds a list isSameAs the
                // current one; it is worked out against the old list, before the field is replaced
                // below.
                boolean playing = (audioService == null) ? false
                        : (audioService.getPlaylist() == null)
                                || (audioService.getPlaylist().isSameAs(playlist));
                // The loaded list's own repeat mode and order are overwritten: repeat is forced
                // off and the order is carried over from the current list, the service, or
                // SEQUENTIAL.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder playbackOrder = getPlaybackOrder();
                Playlist loadedPlaylist = Radio193448_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // The list is written back through the manager's SAVE action, with the repeat
                    // mode and order just set.
                    savePlaylist();
                    // syncServicePlaylist returns early when the service holds a list that is not
                    // the same as the new one; when the service held the previous version of this
                    // list, this step still switches it to the new one.
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    usesSeekBar();
                    showsTime();
                    updateNowPlaying();
                    if (audioService != null) {
                        // A paused service playing this list restarts the blinking time label,
                        // because the blink is otherwise started only by a Paused broadcast or on
                        // connect.
                        if (isPlayingPlaylist()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                    isCacheEnabled();
                }
            } else if ("com.zentetix.alge017.Radio193448.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager reports the list as not loaded, a full expansion from the
                // resource arrays starts instead and the spinner is shown.
                expandPlaylist();
            } else if ("com.zentetix.alge017.Radio193448.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playing = (audioService == null) ? false
                        : (audioService.getPlaylist() == null)
                                || (audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder playbackOrder = getPlaybackOrder();
                Playlist expandedPlaylist = Radio193448_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCacheEnabled();
                }
                // Runs even when the manager returned no list, so the spinner never stays up after
                // an expansion ends.
                hideRefresh();

            } else if ("com.zentetix.alge017.Radio193448.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.zentetix.alge017.Radio193448.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS must name a PlaylistStatus constant, since valueOf throws
                // IllegalArgumentException for any other string. Only ERROR_EXPANDING stops the
                // spinner; other errors leave it as it is.
                String status = intent.getStringExtra("com.zentetix.alge017.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus
                            .valueOf(status);
                    switch (playlistStatus) {

                        case ERROR_EXPANDING:
                            hideRefresh();
                            break;

                        default:
                            break;

                    }
                }
            }
        }
    }

    // Hands the newly loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing until the service is bound. A service with no list simply gets the new one.
        // Otherwise, when the service list does not match the field playlist, which callers have
        // already set to newPlaylist, it must be isSameAs the new list or the method returns
        // without calling setPlaylist; in that case the service's current track index is carried
        // over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isDebugEnabled();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service list's index is kept only if it points at the item the service
                    // is actually playing; otherwise that item is looked up in the new list, first
                    // as an item and then by uri. Example: the service list is at index 4 but the
                    // service plays an item now at position 2 of the new list, so position becomes
                    // 2.
                    int position = servicePlaylist.getCurrentIndex();
                    if (position == -1 || !AudioItem.areSame(servicePlaylist.getItem(position),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            position = newPlaylist.indexOf(item);
                            if (position == -1) {
                                position = newPlaylist.indexOf(item.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    // An index of -1 or outside the new list leaves newPlaylist's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                // Copied even when the lists match, so the new list always carries the service's
                // current playback state.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Each entry's item id is the playlist position and its group selects the action;
     * onContextItemSelected reads the position back through getItemId. Group FIRST+5 is track info
     * and FIRST to FIRST+3 are ringtone, notification, alarm and share; an invalid position or
     * missing playlist adds nothing.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(Menu.FIRST + 5, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony; hasPhone is false only when the device
            // reports PHONE_TYPE_NONE.
            if (ringtoneEnabled) {
                if (hasPhone()) {
                    menu.add(Menu.FIRST, position, 0,
                            R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                menu.add(Menu.FIRST + 1, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(Menu.FIRST + 2, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareContextEnabled) {
                menu.add(Menu.FIRST + 3, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Builds the title with any album, artist and year in parentheses, in that order and skipping
     * empty parts, appends the uri after a space when item.showUri() is true, and wraps the result
     * in the listening_to string. An item without a title uses its uri alone, and a null item
     * gives listening_to with an empty argument.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    // Example: title Night, album Live, no artist, year 1999 gives "Night (Live,
                    // 1999)"; with only an artist Band it gives "Night (Band)".
                    String trackInfo = title + " (";
                    if (hasAlbum) {
                        trackInfo = trackInfo + album;
                        if (hasArtist) {
                            trackInfo = trackInfo + ", " + artist;
                        }
                        if (hasYear) {
                            trackInfo = trackInfo + ", " + year;
                        }
                    } else if (hasArtist) {
                        trackInfo = trackInfo + artist;
                        if (hasYear) {
                            trackInfo = trackInfo + ", " + year;
                        }
                    } else if (hasYear) {
                        trackInfo = trackInfo + year;
                    }
                    title = trackInfo + ")";
                }
                if (item.showUri()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.uri;
                }
                nowPlayingText = title;
            } else {
                String path = item.uri;
                if (path != null && path.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * The item id is the playlist position set by onCreateContextMenu; -1 means there is none and
     * the base class decides. Each recognised group returns true, while an unknown group returns
     * the base class's answer directly, bypassing handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        final int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {

                case Menu.FIRST: // Ringtones
                    if (ringtoneEnabled) {
                        // Sound actions need WRITE_SETTINGS first, which canWriteSettings tests
                        // only on API 23 and later, and then storage permission; the request code
                        // doubles as the sound type through the rest of that chain.
                        if (canWriteSettings()) {
                            requestAudioPermission(SET_RINGTONE_PERMISSION_REQUEST_CODE, index);
                        } else {
                            requestWriteSettingsPermission(SET_RINGTONE_PERMISSION_REQUEST_CODE, index);
                        }
                    }
                    break;

                case Menu.FIRST + 1: // Notification sounds
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestAudioPermission(SET_NOTIFICATION_PERMISSION_REQUEST_CODE, index);
                        } else {
                            requestWriteSettingsPermission(SET_NOTIFICATION_PERMISSION_REQUEST_CODE, index);
                        }
                    }
                    break;

                case Menu.FIRST + 2: // Alarm sounds
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestAudioPermission(SET_ALARM_PERMISSION_REQUEST_CODE, index);
                        } else {
                            requestWriteSettingsPermission(SET_ALARM_PERMISSION_REQUEST_CODE, index);
                        }
                    }
                    break;

                // Shares the selected row's text, not the playing track's; if that text is empty
                // the activity name is used inside listening_to.
                case Menu.FIRST + 3: // Share
                    if (shareContextEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String nowPlayingText = getNowPlayingText(audioItem);
                                if (nowPlayingText.length() == 0) {
                                    String appName = AppInfo.getActivityName(Radio193448.this, activityIndex);
                                    nowPlayingText = getString(R.string.listening_to, appName);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case Menu.FIRST + 5: // Info
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            // The result of isLive is not used here; the stream and file paths
                            // are chosen in onPrepareDialog.
                            selectedItem.type.isLive();
                            // The item is stored before showDialog because onPrepareDialog's
                            // DIALOG_GET_TRACK_INFO branch reads this field to start the matching
                            // fetch.
                            trackInfoItem = selectedItem;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;

                // Download with autoplay. Live streams and non-cacheable items are skipped;
                // without a bound cache service the same uri and autoplay flag travel in a
                // DOWNLOAD intent to AudioCacheService.
                case Menu.FIRST + 10: // Download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri,
                                        false, true);
                            } else {
                                Intent intent = new Intent(
                                        "com.zentetix.alge017.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.zentetix.alge017.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra("com.zentetix.alge017.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                // Same as download-and-play with autoplay off in both the direct call and the
                // intent.
                case Menu.FIRST + 11: // Download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri,
                                        false, false);
                            } else {
                                Intent intent = new Intent(
                                        "com.zentetix.alge017.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.zentetix.alge017.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra("com.zentetix.alge017.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Needs the bound cache service; there is no intent fallback for cancelling.
                case Menu.FIRST + 12: // Cancel download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // Both play groups start the service on the chosen position.
                case Menu.FIRST + 13: // Play
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case Menu.FIRST + 14: // Play
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop act only when this list is the service's list and the position is
                // its current track, so the action on any other row does nothing.
                case Menu.FIRST + 15: // Pause
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrent(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case Menu.FIRST + 16: // Stop
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrent(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                // For the playing row, playback stops and its saved progress goes back to 0; for
                // any other row only the progress is reset, which needs the cache service. Rows
                // are redrawn only when one of these ran.
                case Menu.FIRST + 17: // Reset
                    if (audioService != null && playlist != null) {
                        boolean refresh = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                            refresh = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            refresh = true;
                        }
                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the cached copy of the item, directly or through a DELETE intent when
                // the cache service is not bound.
                case Menu.FIRST + 18: // Delete download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteAudio(audioItem.uri);
                            } else {
                                Intent intent = new Intent(
                                        "com.zentetix.alge017.AudioCache.action.DELETE", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.zentetix.alge017.extra.FROM_URI",
                                        audioItem.uri);
                                startService(intent);
                            }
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

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
     * row savePreferences stored under listIndex, 0 if none was saved.
     */
    private void refreshList() {
        if (recyclerView != null) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter == null) {
                adapter = new PlaylistAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_radio193448);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter plAdapter = (PlaylistAdapter) adapter;
                if (plAdapter != null) {
                    plAdapter.setPlaylist(playlist);
                }
            }
            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            if (pref != null) {
                int position = pref.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(position);
                }
            }
            // On a fresh start with the service already bound, track 0 plays when the service is
            // stopped or is paused on another list; without the service the flag stays set and
            // onServiceConnected makes the same decision.
            if (initialLoad) {
                if (playlist != null && audioService != null) {
                    boolean playing = playlist.isSameAs(audioService
                            .getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
                        playTrack(0);
                    }
                    initialLoad = false;
                }
            }
        }
    }

    /**
     * Expanding the refresh item's action view is the progress indicator. Before the menu exists
     * the request is deferred through startProgressWhenReady, which onCreateOptionsMenu honours.
     */
    private void showRefresh() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the deferred flag, so a spinner requested before the menu existed is not shown
     * later.
     */
    private void hideRefresh() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Keys must match those read in onCreate. The scroll offset is taken from the dialog's
     * ScrollView only while the dialog is shown; otherwise TrackInfoScrollY is not written and
     * onCreate reads the default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady",
                startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The order comes from the shown playlist, else from the service, else SEQUENTIAL.
     */
    private Playlist.PlaybackOrder getPlaybackOrder() {
        Playlist.PlaybackOrder order = null;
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
     * Stores the first fully visible row, or 0 when none is fully visible, so refreshList can
     * scroll back to it, together with the list's player state name and current index; commit
     * writes synchronously.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState
                                .name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The intent carries only the file name, so the list itself reaches the manager through the
     * static setter, which is called before startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.zentetix.alge017.Radio193448.PlaylistManager.action.SAVE", null, this,
                Radio193448_PlaylistManager.class);
        intent.putExtra("com.zentetix.alge017.PlaylistManager.extra.FILENAME",
                    "Radio193448_playlist.json");
        Radio193448_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Seeds the manager with a list built from this screen's path, mode, order and class name,
     * then passes the four resource-array ids for it to fill. SAVE_AFTER_EXPANDING asks the
     * manager to write the result to the same file LOAD reads; the spinner stays until the
     * EXPANDED or ERROR_EXPANDING broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.zentetix.alge017.Radio193448.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio193448_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = PLAYLIST_PATH;
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.playbackOrder = getPlaybackOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.activityClassName = getClass().getName();
        Radio193448_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.zentetix.alge017.PlaylistManager.extra.FILES_RES_ID", R.array.Radio193448_track_files);
        intent.putExtra("com.zentetix.alge017.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio193448_track_titles);
        intent.putExtra("com.zentetix.alge017.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio193448_track_descriptions);
        intent.putExtra("com.zentetix.alge017.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio193448_track_types);
        intent.putExtra("com.zentetix.alge017.PlaylistManager.extra.FILENAME", "Radio193448_playlist.json");
        intent.putExtra("com.zentetix.alge017.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefresh();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving here keeps the scroll position and current track even if the process is not
        // resumed.
        savePreferences();
        retainingConfig = false;
    }

    /**
     * True only while the service is bound and holds a list isSameAs the shown one; broadcast
     * handling and the control bar ignore the service otherwise.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels the
     * cache task, unbinds and unregisters all three receivers, so nothing from the service reaches
     * the stopped activity.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio193448_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Dropping trackTitle makes the next updateNowPlaying rewrite the title, since it sets the
        // title only while that field is null.
        trackTitle = null;
        seekBar = null;
        hideRefresh();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * After a stop, an expandable list is refreshed according to the status the manager last
     * wrote: EXPANDED starts a new expansion, SAVED a load with the one-day max age, and any other
     * status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.resume();
            PlaylistStatus playlistStatus = Radio193448_PlaylistManager
                    .readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                IBinder binder) {
            // The binder must be a LocalBinder whose serviceReference holds an AudioService;
            // another binder type would throw ClassCastException here.
            audioService = (AudioService) ((LocalBinder) binder).serviceReference.get();
            serviceBound = true;

            showsTime();
            updateNowPlaying();

            if (audioService != null) {
                if (isPlayingPlaylist()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }

            // If the service holds a non-empty list isSameAs this one, the screen adopts the
            // service's instance so both read one index; an empty or missing service list is
            // replaced by this one. A non-empty service list for another playlist is left
            // untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        // isCacheEnabled returns false, so auto-play is switched off on the
                        // service.
                        audioService.setAutoPlay(isCacheEnabled());
                        isCacheEnabled();
                        PlaylistAdapter plAdapter = (PlaylistAdapter) recyclerView
                                .getAdapter();
                        if (plAdapter != null) {
                            plAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isCacheEnabled());
                }
                isCacheEnabled();
                // First-time auto-play happens here when the service connects after the playlist
                // was built, with the same stopped-or-paused check as refreshList.
                if (initialLoad) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(0);
                    }
                    initialLoad = false;
                }
            }
        }

        // Only the flag is cleared; audioService keeps its last reference, and playTrack binds
        // again on its next call because serviceBound is false.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }

    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                IBinder binder) {
            // The cache is switched to this screen's file as soon as the service connects, before
            // any cache call is made from here.
            audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.switchCache("Radio193448_cache.dat");
            isCacheEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheManager = null;
            isCacheEnabled();
        }

    };

    /**
     * WRITE_SETTINGS became a special runtime permission in API 23; on older releases it is
     * granted at install, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Records type and index first, because the dialog callbacks and onRequestPermissionsResult
     * read them back from the fields. With storage permission already granted the sound is set at
     * once and the pending state cleared; otherwise a rationale dialog or a direct request
     * follows, with the type as request code.
     */
    private void requestAudioPermission(int type, int index) {
        pendingType = type;
        pendingIndex = index;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The default and negative buttons drop the pending action; only
                                // OK requests the permission, using pendingType as the request
                                // code.
                                switch (which) {
                                    default:
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio193448.this,
                                                new String[] {
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);
            }
        } else {
            // A type outside the three sound codes sets nothing, but the pending state is still
            // cleared.
            switch (type) {
                case SET_RINGTONE_PERMISSION_REQUEST_CODE:
                    setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SET_NOTIFICATION_PERMISSION_REQUEST_CODE:
                    setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SET_ALARM_PERMISSION_REQUEST_CODE:
                    setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * OK opens the system write-settings screen for this package with request code 50, and
     * onActivityResult continues the chain; the negative button, any other button and cancel drop
     * the pending action.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingType = type;
        pendingIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(
                                Uri.parse("package:com.zentetix.alge017"));
                        startActivityForResult(intent, 50);
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
            }
        });
    }

    /**
     * The same listener serves both buttons, so it must switch on which; the cancel listener
     * covers back press and outside touch.
     */
    private void showPermissionDialog(String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Only a first grant result of PERMISSION_GRANTED sets the sound, and an empty array sets
     * nothing. pendingType and pendingIndex are cleared after every result, including codes handed
     * to the base class.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case SET_RINGTONE_PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setRingtone(pendingIndex,
                                RingtoneManager.TYPE_RINGTONE);
                    }
                }
                break;
            case SET_NOTIFICATION_PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setRingtone(pendingIndex,
                                RingtoneManager.TYPE_NOTIFICATION);
                    }
                }
                break;
            case SET_ALARM_PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setRingtone(pendingIndex,
                                RingtoneManager.TYPE_ALARM);
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * These ids share the values 2 and 3 with the request codes below. Dialog ids and
     * permission request codes live in separate spaces, so the overlap does not collide.
     */
    private static final int DIALOG_GET_TRACK_INFO = 3;
    /**
     * The ringtone, notification and alarm request codes also stand for the sound type, so
     * onRequestPermissionsResult can switch on them directly. Each must stay distinct from the
     * others.
     */
    private static final int SET_RINGTONE_PERMISSION_REQUEST_CODE = 1;
    private static final int SET_NOTIFICATION_PERMISSION_REQUEST_CODE = 2;
    private static final int SET_ALARM_PERMISSION_REQUEST_CODE = 3;

    /**
     * Runs before each showing of a managed dialog. For DIALOG_TRACK_INFO it copies the stored
     * strings into the views; for DIALOG_GET_TRACK_INFO it starts the fetch for trackInfoItem, so
     * a progress dialog restored after recreation starts a new fetch for the saved item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleText = trackInfoView
                            .findViewById(R.id.title_text);
                    if (titleText != null) {
                        // A null or empty title shows the track_has_no_title string instead of a
                        // blank line.
                        if (trackInfoTitle != null
                                && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = trackInfoView
                            .findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView
                            .findViewById(R.id.artist_line);
                    TextView artistText = trackInfoView
                            .findViewById(R.id.artist_text);
                    // Every section follows one rule: non-empty text shows its heading, divider
                    // and text; null or empty text hides all three with GONE so the section takes
                    // no space.
                    if (trackInfoArtist != null
                            && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView
                            .findViewById(R.id.album_heading);
                    View albumLine = trackInfoView
                            .findViewById(R.id.album_line);
                    TextView albumText = trackInfoView
                            .findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView
                            .findViewById(R.id.year_heading);
                    View yearLine = trackInfoView
                            .findViewById(R.id.year_line);
                    TextView yearText = trackInfoView
                            .findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View scHeading = trackInfoView
                            .findViewById(R.id.shoutcast_heading);
                    View scLine = trackInfoView
                            .findViewById(R.id.shoutcast_line);
                    TextView scText = trackInfoView
                            .findViewById(R.id.shoutcast_text);
                    // This section holds the server-status text that showTrackInfo builds for live
                    // streams; it is empty for files.
                    if (trackInfoShoutcast != null
                            && trackInfoShoutcast.length() > 0) {
                        if (scHeading != null) {
                            scHeading.setVisibility(View.VISIBLE);
                        }
                        if (scLine != null) {
                            scLine.setVisibility(View.VISIBLE);
                        }
                        if (scText != null) {
                            scText.setText(trackInfoShoutcast);
                            scText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (scHeading != null) {
                            scHeading.setVisibility(View.GONE);
                        }
                        if (scLine != null) {
                            scLine.setVisibility(View.GONE);
                        }
                        if (scText != null) {
                            scText.setVisibility(View.GONE);
                        }
                    }

                    View descHeading = trackInfoView
                            .findViewById(R.id.description_heading);
                    View descLine = trackInfoView
                            .findViewById(R.id.description_line);
                    TextView descText = trackInfoView
                            .findViewById(R.id.description_text);
                    if (trackInfoDescription != null
                            && trackInfoDescription.length() > 0) {
                        if (descHeading != null) {
                            descHeading.setVisibility(View.VISIBLE);
                        }
                        if (descLine != null) {
                            descLine.setVisibility(View.VISIBLE);
                        }
                        if (descText != null) {
                            descText.setText(trackInfoDescription);
                            descText.setVisibility(View.VISIBLE);
                            // The saved offset is applied in a posted runnable so it runs after
                            // the ScrollView has laid out the new text.
                            final ScrollView scrollView = trackInfoView
                                    .findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descHeading != null) {
                            descHeading.setVisibility(View.GONE);
                        }
                        if (descLine != null) {
                            descLine.setVisibility(View.GONE);
                        }
                        if (descText != null) {
                            descText.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == DIALOG_GET_TRACK_INFO) {
            // For live streams the server is queried unless the uri equals lastBadHtml, in which
            // case an empty status is shown straight away; trackInfoTask keeps the task so it can
            // be cancelled.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLive()) {
                    boolean refresh = isNewHtml(item.uri);
                    if (refresh) {
                        trackInfoItem = item;
                        ServerInfoTask serverInfoTask = new ServerInfoTask(
                                new ServerInfoTask.StreamInfoCallback() {
                            @Override
                            public void onStatus(ServerStatus status) {
                                showTrackInfo(item, status);
                            }
                            @Override
                            public void onError(String html, int rc) {
                                // Codes -3 and -1 store the html argument in lastBadHtml, so the
                                // next request for that uri skips the query; other codes are
                                // ignored.
                                switch (rc) {
                                case -3:
                                case -1:
                                    lastBadHtml = html;
                                    break;
                                default:
                                    break;
                                }
                            }
                        });
                        trackInfoTask = serverInfoTask;
                        serverInfoTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, ServerStatus.empty());
                    }
                } else {
                    // Files use a metadata task: AssetTrackInfoTask on an asset file descriptor
                    // for bundled items, RemoteTrackInfoTask on the uri otherwise. Both report
                    // through this callback, which swaps the progress dialog for the info dialog.
                    trackInfoItem = item;
                    TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(MetadataResult result) {
                            removeDialog(DIALOG_GET_TRACK_INFO);
                            trackInfoItem = null;
                            trackInfoTitle = item.title;
                            // A null result leaves artist, album and year as empty strings, so
                            // those sections are hidden.
                            if (result != null) {
                                trackInfoArtist = result.artist;
                                trackInfoAlbum = result.album;
                                trackInfoYear = result.year;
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
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };
                    if (item.isAsset()) {
                        trackInfoTask = new AssetTrackInfoTask(callback);
                        try {
                            String path = item.uri;
                            // Asset paths are relative to the playlist folder when one is set.
                            // Example: folder radio and uri a.mp3 give radio/a.mp3.
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            ((AssetTrackInfoTask) trackInfoTask)
                                    .execute(getAssets().openFd(path));
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GET_TRACK_INFO);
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
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        trackInfoTask = new RemoteTrackInfoTask(callback);
                        ((RemoteTrackInfoTask) trackInfoTask)
                                .execute(item.uri);
                    }
                }
            } else {
                // With no item to fetch, the progress dialog is removed and a toast reports the
                // failure.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GET_TRACK_INFO);
                            Toast.makeText(Radio193448.this,
                                    R.string.unable_to_get_track_info,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * True when the value is non-null and differs from lastBadHtml; null counts as not new.
     */
    private boolean isNewHtml(String html) {
        boolean result = false;
        if (html != null && !html.equals(lastBadHtml)) {
            result = true;
        }
        return result;
    }

    /**
     * Clears the pending fetch at once, then posts the dialog swap to handler, which runs it on
     * the main thread whichever thread the callback arrived on.
     */
    private void showTrackInfo(final AudioItem item, final ServerStatus status) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    String newLine = System.getProperty("line.separator");
                    // ServerStatus.empty() is compared by identity, so only that instance means no
                    // status. A non-empty server name goes under the title after two line
                    // separators.
                    if (status != null && status != ServerStatus.empty()) {
                        String statusText = status.getName();
                        if (statusText.length() > 0) {
                            trackInfoTitle = item.title
                                    + newLine + newLine + statusText;
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Any non-zero online value counts as online.
                        String onlineStatus = (status.online != 0) ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline);
                        int currentListeners = status.currentListeners;
                        int peakListeners = status.peakListeners;
                        int maxListeners = status.maxListeners;
                        int uniqueListeners = status.uniqueListeners;
                        int bitrate = status.bitrate;
                        StringBuilder statusBuilder = new StringBuilder();
                        // Five lines follow: online state, current with unique listeners, peak,
                        // maximum and bitrate, each from a formatted string resource.
                        statusBuilder.append(onlineStatus)
                                .append(newLine)
                                .append(getString(R.string.metadata_current_listeners, currentListeners, uniqueListeners))
                                .append(newLine)
                                .append(getString(R.string.metadata_peak_listeners, peakListeners))
                                .append(newLine)
                                .append(getString(R.string.metadata_max_listeners, maxListeners))
                                .append(newLine)
                                .append(getString(R.string.metadata_bitrate, bitrate));
                        trackInfoShoutcast = statusBuilder.toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Managed dialogs are created once per id and reused through onPrepareDialog until
     * removeDialog discards them, which the fetch paths do for the progress dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater li = LayoutInflater.from(this);
                trackInfoView = li.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int whichButton) {
                                // OK and cancel both clear the flag, so the state saved in
                                // onSaveInstanceState reflects the closed dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .create();
                break;

            case DIALOG_GET_TRACK_INFO:
                // Cancelling the progress dialog cancels the running task, clears trackInfoItem
                // and removes the dialog, but only while a task is recorded.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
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
     * Share is pinned as an always-visible action with its icon when showShareAction is set and
     * removed otherwise. The refresh item is kept only when needRefreshAction holds, and a spinner
     * requested earlier through startProgressWhenReady starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefresh();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Cancels any info fetch and stops the blink timer so pending work ends with the activity; the
     * service was already unbound in onStop and its reference is dropped here.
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

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Repeat items count as handled only with a playlist; the shuffle items are applied but left
     * unhandled, so the base class also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.repeat_mode_off:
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

            case R.id.shuffle_mode_on:
                setPlaybackOrder(Playlist.PlaybackOrder.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaybackOrder(Playlist.PlaybackOrder.SEQUENTIAL, null);
                break;

            // Prefers the service's current title, unless it is empty or equals no_track, plus the
            // uri when showUri allows; without a service track it uses the list's current item; an
            // empty result falls back to the activity name.
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    text = audioService.getCurrentTitle();
                    if (text != null && text.length() > 0
                            && !text.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, text);
                    } else {
                        text = "";
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showUri()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null) {
                    int position = playlist.getCurrentIndex();
                    if (position != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        text = getNowPlayingText(currentItem);
                    }
                }
                if (text.length() == 0) {
                    String appName = AppInfo.getActivityName(this, activityIndex);
                    text = getString(R.string.listening_to, appName);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;

            // The scroll position is saved first so refreshList can restore it once the expanded
            // list arrives.
            case R.id.refresh:
                savePreferences();
                expandPlaylist();
                handled = true;
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Checks in order that external storage is mounted, a list exists, the position is valid, the
     * item is not a live stream and, for ringtones, the device has a phone; the work itself goes
     * to SetRingtoneService, whose replies SetRingtoneReceiver listens for.
     */
    private void setRingtone(int position, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            String msg = "";
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        final String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
                        msg = getString(R.string.unable_to_set_live_stream, ringtoneTypeName);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    } else {
                        if (!(hasPhone()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.zentetix.alge017.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.zentetix.alge017.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.zentetix.alge017.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    msg = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                }
            } else {
                msg = getString(R.string.error_no_playlist);
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            }
        } else {
            final String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
            String msg = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the three RingtoneManager types and throws IllegalArgumentException for any
     * other value.
     */
    private String getRingtoneTypeName(int type) {
        String ringtoneTypeName = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException(
                        "Invalid type: " + type);
        }
        return ringtoneTypeName;
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE gives false.
     */
    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null ||
                (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * The manager reads Radio193448_playlist.json if it is newer than maxAgeMillis and answers
     * with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.zentetix.alge017.Radio193448.PlaylistManager.action.LOAD", null, this,
                Radio193448_PlaylistManager.class);
        intent.putExtra("com.zentetix.alge017.PlaylistManager.extra.FILENAME", "Radio193448_playlist.json");
        intent.putExtra("com.zentetix.alge017.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Updates the service, the shown list and the shared AudioActivity preferences under
     * REPEAT_MODE; a toast appears only for a non-empty message, so menu actions pass null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSharedPreferences("com.zentetix.alge017.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Unlike setRepeatMode, it also writes the service's own list object, which may be a different
     * instance from the shown one; the choice is stored under PLAYLIST_MODE.
     */
    private void setPlaybackOrder(Playlist.PlaybackOrder playbackOrder, String message) {
        if (playlist != null) {
            playlist.playbackOrder = playbackOrder;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.playbackOrder = playbackOrder;
        }
        SharedPreferences prefs = getSharedPreferences("com.zentetix.alge017.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playbackOrder.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One Toast is reused, so quick toggles replace its text instead of queueing several toasts.
     */
    private Toast toast = null;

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
     * statusText is updated even when the view is missing, so the saved state still holds the
     * latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitle == null) {
            trackTitle = findViewById(R.id.track_title);
        }
        if (trackTitle != null) {
            trackTitle.setText(title);
        }
    }

    /**
     * Sets the index on the list, then starts the service only if the adapter has an item at that
     * position and the service is bound, passing the position as TRACK_INDEX.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            PlaylistAdapter plAdapter = (PlaylistAdapter) adapter;
            if (plAdapter != null) {
                item = (AudioItem) plAdapter.getItem(position);
            }
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(
                        audioService.getStartAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.zentetix.alge017.extra.TRACK_INDEX", position);
                startService(intent);
                // Clearing trackTitle makes updateNowPlaying rewrite the title; if the bind was
                // lost, the same start intent is used to bind again and onServiceConnected then
                // refreshes the screen.
                trackTitle = null;
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioConnection,
                            Context.BIND_AUTO_CREATE);
                } else {
                    updateNowPlaying();
                }
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0) {
            playTrack(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Returns radio_event, the lower-cased type name plus a suffix.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * These helpers give fixed answers for this screen: no seek bar, time and now-playing text
     * shown, no cache.
     */
    private static boolean usesSeekBar() {
        return false;
    }

    private static boolean showsTime() {
        return true;
    }

    private static boolean showsNowPlayingText() {
        return true;
    }

    private static boolean isCacheEnabled() {
        return false;
    }

    /**
     * Every broadcast is ignored unless the service is playing this screen's list, so another
     * list's updates never reach the control bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingPlaylist()) {
                if ("com.zentetix.alge017.broadcast.STATE_CHANGED".equals(action)) {
                    String stateStr = intent.getStringExtra(
                            "com.zentetix.alge017.extra.STATE");
                    intent.getIntExtra("com.zentetix.alge017.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name a PlaybackState constant; valueOf throws on a null
                    // or unknown name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                    switch (state) {
                        // Preparing shows the new title and the pause button, stops any blink and
                        // resets the time to 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getCurrentTitle());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null) {
                                if (timeCurrent != null) {
                                    blinkTimer.stop();
                                    timeCurrent.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;

                        case Playing:
                            usesSeekBar();
                            showsTime();
                            updateNowPlaying();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null) {
                                if (timeCurrent != null) {
                                    blinkTimer.stop();
                                    timeCurrent.setVisibility(View.VISIBLE);
                                }
                            }
                            break;

                        // Paused shows the play button and starts the blink, which alternates the
                        // time label on each tick.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;

                        // Stopped resets seek bar and time, shows play, stops the blink and blanks
                        // the title unless it already reads no_track.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                if (timeCurrent != null) {
                                    blinkTimer.stop();
                                    timeCurrent.setVisibility(View.VISIBLE);
                                }
                            }
                            if (statusText != null
                                    && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        default:
                            break;

                    }
                    // Rows are redrawn after any state change so each row can reflect the new
                    // state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.zentetix.alge017.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int pos = intent.getIntExtra("com.zentetix.alge017.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        String timeCurrentText = TimeFormat.format(pos);
                        setTimeText(timeCurrentText);
                    } else {
                        showsTime();
                        int pos = intent.getIntExtra("com.zentetix.alge017.extra.SEEK_POSITION", 0);
                        String timeCurrentText = TimeFormat.format(pos);
                        setTimeText(timeCurrentText);
                    }
                } else if ("com.zentetix.alge017.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Missing or empty text becomes no_track. Non-empty text arriving while the
                    // service is stopped is blanked, unless the title already reads no_track.
                    showsNowPlayingText();
                    String text = intent.getStringExtra("com.zentetix.alge017.extra.NOW_PLAYING_TEXT");
                    if (text != null && text.length() != 0) {
                        if (audioService != null
                                && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                                && statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    } else {
                        text = getString(R.string.no_track);
                    }
                    setTrackTitle(text);
                } else if ("com.zentetix.alge017.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.zentetix.alge017.broadcast.ERROR".equals(action)) {
                    String error = intent.getStringExtra(
                            "com.zentetix.alge017.extra.ERROR_MESSAGE");
                    // An error message replaces the title; a missing one leaves it unchanged.
                    if (error != null) {
                        setTrackTitle(error);
                    }
                }
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
        }

    }

    /**
     * Acts only for this screen's list. The title is written only while trackTitle is null, the
     * time shows the service position or 0:00 for -1, and while playing positionUpdater is
     * scheduled one second later.
     */
    private void updateNowPlaying() {
        if (audioService != null) {
            boolean playing = isPlayingPlaylist();
            if (playing) {
                if (audioService.hasTrack()) {
                    if (trackTitle == null) {
                        setTrackTitle(audioService.getCurrentTitle());
                    }
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        String text = TimeFormat.format(position);
                        setTimeText(text);
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        if (timeCurrent != null) {
                            timeCurrent.postDelayed(positionUpdater, 1000);
                        }
                    }
                } else {
                    setTimeText("0:00");
                }
                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            }
        }
    }

    /**
     * Looks the label up on first use and caches it, which also lets the blink runnable start
     * working.
     */
    private void setTimeText(String text) {
        if (timeCurrent == null) {
            timeCurrent = findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(text);
        }
    }

    /**
     * Re-posts itself every 1000 ms while the service plays, on the seek bar when one exists and
     * on the time label otherwise, so the loop stops by itself once playback stops. A position of
     * -1 shows 0:00.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String text = TimeFormat.format(position);
                        setTimeText(text);
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying) {
                        seekBar.postDelayed(positionUpdater, 1000);
                    }
                } else {
                    showsTime();
                    int position = audioService.getPosition();
                    if (position != -1) {
                        String text = TimeFormat.format(position);
                        setTimeText(text);
                    } else {
                        setTimeText("0:00");
                    }
                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying) {
                        timeCurrent.postDelayed(positionUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Pause is shown only when playing is true and the service holds this list; otherwise play is
     * shown. Example: the service playing another list shows play even while audio is running.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlayingPlaylist = false;
        if (playing) {
            if (isPlayingPlaylist()) {
                isPlayingPlaylist = true;
            }
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Play restarts the service on the list's current index, or 0 without a list. Prev and next
     * move the service when it holds this list, otherwise only the list's index moves and rows
     * redraw without playback. Shuffle toggles the order, and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS, back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(
                            audioService.getStartAction(), null, this,
                            audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.zentetix.alge017.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.zentetix.alge017.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getPlaybackOrder() == Playlist.PlaybackOrder.SEQUENTIAL) {
                    setPlaybackOrder(Playlist.PlaybackOrder.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaybackOrder(Playlist.PlaybackOrder.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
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

    /**
     * Reconciles cache entries in the background and returns whether any changed. A downloaded
     * entry is reset when downloads are not kept or its file is gone. With the service bound,
     * queued items are downloaded when queueing is on, PLAYING or STREAMING marks on any item
     * other than the current one become STOPPED, and the current item gets STREAMING, PLAYING or
     * PAUSED. host has no constructor and must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio193448 host;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean refresh = false;
            if (host.playlist != null && host.audioCacheService != null) {
                boolean isKeepCached = CacheSettings.isKeepDownloads();
                boolean isDownloadAll = CacheSettings.isCacheQueued();
                if (host.audioService != null) {
                    boolean sameList = host.playlist.isSameAs(host.audioService.getPlaylist());
                    AudioItem serviceItem = null;
                    if (sameList) {
                        serviceItem = host.audioService.getCurrentItem();
                    } else {
                        serviceItem = AudioItem.empty();
                    }
                    int numItems = host.playlist.size();
                    for (int i = 0; i < numItems; i++) {
                        // Cancellation is checked before each item, so onStop's cancel stops the
                        // loop at the next item.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = host.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameItem(serviceItem);
                            if (host.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = host.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    // Example: with downloads kept and the file still at
                                    // getPath(uri), the entry stays downloaded; if the file was
                                    // removed, it is marked not downloaded and the list refreshes.
                                    if (!isKeepCached || uri == null
                                            || uri.length() == 0
                                            || !(new File(
                                                    host.audioCacheService
                                                            .getPath(uri)))
                                                    .exists()) {
                                        host.audioCacheService.setDownloaded(uri,
                                                false);
                                        refresh = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (isDownloadAll
                                        && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable()
                                            && !item.type
                                                    .isLive()) {
                                        host.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING) {
                                    // Only the service's current item on this same list may keep a
                                    // playing or streaming mark.
                                    if (!sameList || !isCurrent) {
                                        host.audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.STOPPED);
                                        refresh = true;
                                    }
                                }
                            }
                            if (sameList && isCurrent) {
                                if (host.audioService.isPlaying()) {
                                    if (host.audioService.isStreaming()) {
                                        host.audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.STREAMING);
                                        refresh = true;
                                    } else {
                                        host.audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.PLAYING);
                                        refresh = true;
                                    }
                                } else if (host.audioService.isPaused()) {
                                    host.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    refresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service only the downloaded flags are checked; states are left
                    // as they are.
                    int numItems = host.playlist.size();
                    for (int i = 0;i < numItems; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = host.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (host.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = host.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (!isKeepCached || uri == null
                                            || uri.length() == 0
                                            || !(new File(
                                                    host.audioCacheService
                                                            .getPath(uri)))
                                                    .exists()) {
                                        host.audioCacheService.setDownloaded(uri,
                                                false);
                                        refresh = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(refresh);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Rows are redrawn only when the task was not cancelled and something changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled()) {
                if (changed) {
                    if (host.recyclerView != null) {
                        RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Path given to both playlist builders in this class, the direct build in onCreate and the
     * seed list in expandPlaylist.
     */
    private static final String PLAYLIST_PATH = "Radio193448/radio_playlist_692036_657151_193448";
}
