/*
 * Runs a radio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * passes play, pause, stop, next, previous, shuffle and repeat actions to a bound AudioService,
 * using start intents and direct calls. onStart binds the service and registers three broadcast
 * receivers, and onStop unbinds and unregisters all of them, so any code that touches audioService
 * must cope with it being null until onServiceConnected runs. Expandable playlists are loaded or
 * expanded in the background by Radio193444_PlaylistManager, whose broadcasts swap in the new
 * playlist, sync it with the service and refresh the adapter. Context menu entries set ringtone,
 * notification or alarm sounds after two permission steps, share track text, manage cached
 * downloads and fetch track info for managed dialogs whose state survives recreation through the
 * saved bundle.
 */
package com.zentetix.alge017;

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

/**
 * Acts as the click listener for the transport buttons and as the row-click and context-menu
 * listener that PlaylistAdapter calls back. All callbacks therefore run on the main thread against
 * the same playlist, audioService and view fields.
 */
public class Radio193444
        extends AndromoActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextMenuListener
{

    private static boolean debugEnabled = true;

    /**
     * Stays -1 until onCreate resolves it through AppInfo. It is used only to name the activity in
     * share text when no track text is available.
     */
    int activityIndex = -1;
    /**
     * Receiver fields are null exactly while the receiver is not registered. onStart tests for
     * null so it never registers twice, and onStop unregisters the receiver and nulls the field
     * again.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * A pending request is encoded as 1 for ringtone, 2 for notification sound or 3 for alarm,
     * matching the context menu group ids; -1 means none. The same value is also used as the
     * runtime permission request code, which is how onRequestPermissionsResult knows which sound
     * type to set.
     */
    private int pendingPermissionType = -1;
    /**
     * Playlist position waiting for the permission flow to finish; -1 means none. It is cleared
     * together with pendingPermissionType on every grant, denial or cancel path.
     */
    private int pendingPermissionIndex = -1;
    /**
     * True only when onCreate ran without saved state. The first of refreshAdapter or
     * onServiceConnected that sees both a playlist and a service may start track 0, and then
     * clears this so later reconnects do not restart playback.
     */
    private boolean initialLoad;
    private boolean retainingInstance;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private ImageButton playButton, pauseButton, stopButton;
    private int toolbarColor;
    /**
     * The playlist this screen shows. onServiceConnected can replace it with the service's own
     * instance when the two are the same list, and after that changes to index, order or repeat
     * mode act directly on the object the service plays.
     */
    private Playlist playlist;

    /**
     * Created with the activity on the main thread, so posted runnables run on the UI thread.
     * Track-info callbacks use it to touch dialogs and views.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu. It is saved and
     * restored with the instance state.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * Last text passed to setTrackTitle. It is restored on recreation and compared with the
     * no_track string to decide whether a stop clears the title.
     */
    private String statusText;

    private SeekBar progressBar;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is reused by showToast, so a new message replaces the text of the one already on
     * screen instead of queueing another.
     */
    private Toast toast = null;
    /**
     * ARGB colour used to tint the control icons and texts until applyToolbarColors replaces it
     * with a theme or swatch colour.
     */
    private int defaultTextColor = 0xDFFFFFFF;
    private int currentTextColor = 0xDFFFFFFF;
    private AudioService audioService;
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected and onStop. playTrack uses it
     * to decide between binding again and just refreshing the UI.
     */
    private boolean audioServiceBound = false;

    /**
     * These flags decide which context menu entries onCreateContextMenu adds and which
     * onContextItemSelected honours. They are fixed at these values in this class.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * True when the track resources need expansion by the playlist manager. It controls loading,
     * saving in onStop and reloading in onRestart, and is saved in the instance state.
     */
    private boolean playlistIsExpandable;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private CacheCheckTask cacheCheckTask;
    private CacheManager cacheManager;

    /**
     * Static, so it is shared by every instance of this activity; isParentReachable delegates to
     * it.
     */
    private static AndromoActivity.ParentChecker reachabilityChecker = new AndromoActivity.ParentChecker();

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from a string-array resource, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is decided by the shared checker for the key "material".
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() { setContentView(R.layout.audio_main); }

    @Override
    protected void onStart() {
        super.onStart();

        IntentFilter intentFilter;

        // The play mode is read again on every start, so a preference change made elsewhere
        // applies the next time the screen becomes visible.
        playerType = PodcastPreferences.getPlayMode(this);

        // bindRequested stops a second bindService while the first connection is still pending.
        // audioServiceBound only becomes true later, in onServiceConnected.
        if (!audioServiceBound && !bindRequested) {
            bindRequested = true;
            Intent serviceIntent = new Intent("com.zentetix.alge017.audio.action.START", null, this, AudioService.class);
            // Tags the bind with player type 3, the same value this class writes to
            // audioService.playerType everywhere.
            serviceIntent.putExtra("com.zentetix.alge017.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if it is not running. The connection arrives
            // asynchronously, so audioService stays null for the rest of onStart on a first bind.
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Listens for the five service broadcasts that AudioServiceReceiver handles: state,
            // now-playing text, position, track change and error.
            intentFilter = new IntentFilter("com.zentetix.alge017.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.zentetix.alge017.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.zentetix.alge017.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.zentetix.alge017.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.zentetix.alge017.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            // Listens for the result broadcasts of SetRingtoneService, started from
            // setRingtoneFromItem.
            intentFilter = new IntentFilter("com.zentetix.alge017.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.zentetix.alge017.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Make sure we're listening for playlist loading/saving
        if (playlistManagerReceiver == null) {
            // Receive from PlaylistManager
            intentFilter = new IntentFilter("com.zentetix.alge017.Radio193444.PlaylistManager.broadcast.PLAYLIST_LOADED");
            // Load, not-loaded, saved, expanded and error results from
            // Radio193444_PlaylistManager, all of which PlaylistManagerReceiver handles.
            intentFilter.addAction("com.zentetix.alge017.Radio193444.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.zentetix.alge017.Radio193444.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.zentetix.alge017.Radio193444.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.zentetix.alge017.Radio193444.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Restores controls when the service reference survives from an earlier start. On a first
        // start audioService is still null and this does nothing.
        updatePlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Save the playlist unless a save is already in progress
        if (playlistIsExpandable) {
            // A save is skipped while the manager is saving or expanding, so two writers never
            // overlap on the same playlist file.
            if (!Radio193444_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheCheckTask != null) {
            // Passing true lets the cache task be interrupted. doInBackground also checks
            // isCancelled on each loop iteration, and onPostExecute skips its refresh once
            // cancelled.
            cacheCheckTask.cancel(true);
            cacheCheckTask = null;
        }

        // A pending bind is undone too. Both flags are reset so the next onStart binds again.
        if (audioServiceBound || bindRequested) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            bindRequested = false;
        }

        // Unregister receivers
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

        // Nulling the cached views makes setTrackTitle look them up again. With progressBar null,
        // progressUpdater takes the branch that only writes the time text.
        trackTitleView = null;
        progressBar = null;

        // Also clears startProgressWhenReady, so a spinner requested before the stop is not shown
        // when the menu is next created.
        hideRefreshSpinner();
    }

    /**
     * True from the moment bindService is called until onStop resets it, so onStart and playTrack
     * never bind twice.
     */
    private boolean bindRequested = false;
    /**
     * Lowercases the type name and adds a suffix: "Radio" becomes "radio_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds the share and now-playing text for an item and always wraps the label in the
     * listening_to format string. For example, title "Song", artist "A", no album and year "1999"
     * gives the label "Song (A, 1999)". With no title the label is the URI, and with a null item
     * or no title and no URI the label is empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String trackLabel = "";
        if (item != null) {
            trackLabel = item.title;
            if (trackLabel != null && trackLabel.length() > 0) {
                final String artistText = item.artist;
                final String albumText = item.album;
                final String yearText = item.year;

                final boolean hasArtist = artistText != null && artistText.length() > 0;
                final boolean hasAlbum = albumText != null && albumText.length() > 0;
                final boolean hasYear = yearText != null && yearText.length() > 0;

                // Parentheses are added only when at least one of artist, album or year is
                // non-empty. ", " goes only between parts that are present, so album alone gives
                // "Song (Album)".
                if (hasArtist || hasAlbum || hasYear) {
                    StringBuilder label = new StringBuilder(trackLabel);
                    label.append(" (");
                    if (hasArtist) {
                        label.append(artistText);
                        if (hasAlbum) {
                            label.append(", ").append(albumText);
                        }
                        if (hasYear) {
                            label.append(", ").append(yearText);
                        }
                    } else if (hasAlbum) {
                        label.append(albumText);
                        if (hasYear) {
                            label.append(", ").append(yearText);
                        }
                    } else if (hasYear) {
                        label.append(yearText);
                    }
                    trackLabel = label.append(")").toString();
                }

                // When the item asks for its URI to be shown, the URI is appended after a space.
                // The label is never empty at this point because the title is non-empty.
                if (item.showUri()) {
                    trackLabel += (trackLabel.length() > 0 ? " " + item.uri : item.uri);
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                trackLabel = item.uri;
            } else {
                trackLabel = "";
            }
        }
        return getString(R.string.listening_to, trackLabel);
    }

    /**
     * Links this activity to the AudioService. The service object comes from the LocalBinder's
     * reference and stays in audioService until onDestroy, even after a disconnect.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to LocalBinder, so this only works for an in-process service that
            // returns that binder type.
            audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
            audioServiceBound = true;

            // The first point at which the UI can reflect real service state such as title,
            // position and play/pause buttons.
            updatePlaybackUi();

            // Blink the time indicator if playback of this playlist is paused
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (progressBlinker != null) {
                        progressBlinker.start();
                    }
                }
            }

            // Reconciles the two playlists. A non-empty service playlist that is the same list as
            // ours is adopted, so both sides share one object. A different one is left alone
            // because the service is playing another list. An empty or missing one is replaced by
            // ours without autoplay.
            if (playlist != null && audioService != null) {
                // If the audio service has a playlist, use it when it's the same as ours.
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    // If the two are not the same, then the audio service
                    // has its own playlist, so leave it intact.
                    boolean samePlaylists = playlist.isSameAs(audioServicePlaylist);
                    if (samePlaylists) {
                        // From here on this activity and the service mutate the same Playlist
                        // object, so index, order and repeat changes made by either side are seen
                        // by both.
                        playlist = audioServicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        // recyclerView is dereferenced without a check, so it must already exist;
                        // onCreate sets it before any bind can complete.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    // The service had nothing loaded, so it receives this screen's playlist.
                    // Autoplay is turned off so that nothing starts without a request.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // See if we have to play the first track, too: as in refreshList, only when the
                // service is stopped, or paused on another playlist
                if (initialLoad) {
                    // Track 0 starts only when the service is stopped, or paused on a different
                    // list. Playback in progress, and a pause on this same list, are left
                    // untouched.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(0);
                    }
                    // Cleared even when nothing was played, so a later reconnection never triggers
                    // the first-load autoplay.
                    initialLoad = false;
                }
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is reset. audioService keeps pointing at the old object, and playTrack
            // will bind again because audioServiceBound is false.
            audioServiceBound = false;
        }

    };

    /**
     * Connection for AudioCacheService. On connect it selects this activity's own cache file, so
     * cache records are kept apart per playlist screen.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.switchCache("Radio193444_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            // The cache service is gone, so no cache manager is kept for it.
            cacheManager = null;
        }
    };

    private void updatePlaybackUi() {
        // Does nothing unless the service is playing this screen's playlist, so controls never
        // show another list's title or position.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                // Restore the track title label
                if (trackTitleView == null) {
                    // The title is written only when the view reference is null, which is after
                    // onStop, after playTrack, or before the first lookup; otherwise the text set
                    // by broadcasts stays.
                    setTrackTitle(audioService.getCurrentTitle());
                }

                // Restore the time indicator.
                int currentTime = audioService.getPosition();
                // A position of -1 means the service has none, so the time shows as 0:00.
                if (currentTime != -1) {
                    setTimeText(TimeFormat.format(currentTime));
                } else {
                    setTimeText("0:00");
                }
                // If we're playing, start the UI progress updater
                if (audioService.isPlaying() && timeCurrentView != null) {
                    // Starts the one-second updater, which keeps reposting itself while the
                    // service reports playing.
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }

            // Refresh play and pause button state
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Saves the playlist in the manager service. The playlist is handed over through a static
     * field, not the intent, so setCurrentPlaylist must run before startService.
     */
    private void savePlaylist() {
        // Save playlist in background thread
        Intent saveServiceIntent = new Intent("com.zentetix.alge017.Radio193444.PlaylistManager.action.SAVE",
                null,
                this,
                Radio193444_PlaylistManager.class);
        saveServiceIntent.putExtra("com.zentetix.alge017.PlaylistManager.extra.FILENAME", "Radio193444_playlist.json");
        Radio193444_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveServiceIntent);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                // A null item still gets a generic header but no info entry; the sound and share
                // entries are added regardless.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only on devices with a phone radio, since a ringtone is
            // only set where calls can ring.
            if (ringtoneAllowed && isPhoneDevice()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio193444_activity_title);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean changed = false;
        int position = item.getItemId();

        if (position != -1) {
            switch (item.getGroupId()) {
                // Sound types 1 to 3 go through two steps. If WRITE_SETTINGS is already allowed,
                // the next step is the storage permission. Otherwise the system settings screen
                // opens first and onActivityResult resumes with the saved pending type and
                // position.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4:
                    if (shareAllowed) {
                        // The share text is built from the chosen row, not from whatever the
                        // service is playing. Nothing is sent when there is no playlist or no
                        // item.
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(position);
                            if (selectedItem != null) {
                                String playingText = buildNowPlayingText(selectedItem);
                                if (playingText.length() == 0) {
                                    // Fallback text names this activity when the item gives no
                                    // text.
                                    playingText = getString(R.string.listening_to, AppInfo.getActivityName(this, activityIndex));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, playingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null){
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLive();
                            // Only remembers the item and shows the progress dialog.
                            // onPrepareDialog for DIALOG_GETTING_TRACK_INFO starts the actual
                            // fetch.
                            gettingTrackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                case 11:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        // Live streams and non-cacheable items are never downloaded.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                            // With the cache service connected the download is requested directly.
                            // Otherwise an explicit DOWNLOAD intent with the URI and autoplay flag
                            // starts the service.
                            if (audioCacheService != null) {
                                // Start the download if it isn't queued or in progress
                                audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent downloadIntent = new Intent("com.zentetix.alge017.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.zentetix.alge017.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.zentetix.alge017.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        // Same path as group 11 but with autoplay false, on both the direct call
                        // and the intent.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                            // Download only, without autoplay
                            if (audioCacheService != null) {
                                // Start the download if it isn't queued or in progress
                                audioCacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent downloadIntent = new Intent("com.zentetix.alge017.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.zentetix.alge017.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.zentetix.alge017.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancel the download
                    if (playlist != null && audioCacheService != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case 14:
                    // Groups 14 and 15 both play the chosen position.
                    playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15:
                    playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                    if (audioService != null && playlist != null) {
                        boolean playingSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                        // Pause is sent only when the chosen row is the current track of the list
                        // the service is playing, so pausing a different row does nothing.
                        if (playingSamePlaylist && playlist.isCurrent(position)) {
                            // Pause playback
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass()));
                        }
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null) {
                        boolean playingSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                        // The same guard as pause: only the current row of the playing list can be
                        // stopped from its menu.
                        if (playingSamePlaylist && playlist.isCurrent(position)) {
                            // Stop playback
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass()));
                        }
                    }
                    break;

                case 18:
                    if (audioService != null && playlist != null) {
                        boolean playingSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                        // For the current row, playback stops and the saved progress is reset to
                        // 0. For any other row only the progress is reset, and only when the cache
                        // service is connected.
                        if (playingSamePlaylist && playlist.isCurrent(position)) {
                            // Cancel playing the item
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();

                            // Reset track progress to zero
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }

                            changed = true;
                        } else if (audioCacheService != null) {
                            // Even if not currently playing, reset the progress
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            changed = true;
                        }

                        // The rows are redrawn only when a stop or reset actually happened.
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Deletes the cached audio directly when the cache service is
                            // connected, and otherwise through a DELETE intent carrying the URI.
                            if (audioCacheService != null) {
                                audioCacheService.deleteAudio(audioItem.uri);
                            } else {
                                Intent clearIntent = new Intent("com.zentetix.alge017.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                clearIntent.putExtra("com.zentetix.alge017.extra.FROM_URI", audioItem.uri);
                                startService(clearIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean changed = false;
        switch (item.getItemId()) {
            case R.id.stop:
                // The stop request needs a service, but the item counts as handled either way.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
                changed = true;
                break;
            case R.id.refresh:
                // The scroll position and player state are saved before the list is rebuilt, so
                // refreshAdapter can scroll back after expansion.
                savePreferences();
                // Expand the playlist again
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                changed = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, null);
                changed = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                changed = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat modes are applied only when a playlist exists, and only then does the
                // item count as handled.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    changed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    changed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    changed = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                changed = true;
                break;
            case R.id.share:
                String playingText = "";

                // Prefers the service's current title, unless it equals the no_track placeholder,
                // and appends the item URI when that item asks for it. With no service track it
                // falls back to this playlist's current item; with neither it names the activity.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getCurrentTitle();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        playingText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.showUri()) {
                            playingText += (playingText.length() > 0 ? " " + currentItem.uri : currentItem.uri);
                        }
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        playingText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                if (playingText.length() == 0) {
                    playingText = getString(R.string.listening_to, AppInfo.getActivityName(this, activityIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, playingText);
                startActivity(shareIntent);

                changed = true;
                break;
            default:
                break;
        }
        return changed || super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            // Play the track
            playTrack(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is in progress; onPause clears it again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Scroll position, player state and current index are saved on every pause, so
        // refreshAdapter can restore the scroll after recreation or rebuild.
        savePreferences();

        retainingInstance = false;
    }

    /**
     * Asks the manager to load the saved playlist JSON no older than maxAge milliseconds. The
     * outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter leads
     * to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadServiceIntent = new Intent("com.zentetix.alge017.Radio193444.PlaylistManager.action.LOAD",
                null,
                this,
                Radio193444_PlaylistManager.class);
        loadServiceIntent.putExtra("com.zentetix.alge017.PlaylistManager.extra.FILENAME", "Radio193444_playlist.json");
        loadServiceIntent.putExtra("com.zentetix.alge017.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadServiceIntent);
    }

    private void expandPlaylist() {
        // Asks the manager to expand the resource track lists into a full playlist and save it
        // afterwards. A template playlist with path, load mode, order, repeat mode and activity
        // class is handed over through the static setCurrentPlaylist before the service starts.
        Intent expandServiceIntent = new Intent("com.zentetix.alge017.Radio193444.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio193444_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio193444/radio_playlist_692036_657151_193444";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        // Keeps the current shuffle setting across a refresh; repeat is always reset to OFF.
        builder.playbackOrder = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.activityClassName = getClass().getName();
        Radio193444_PlaylistManager.setCurrentPlaylist(builder.build());
        expandServiceIntent.putExtra("com.zentetix.alge017.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio193444_track_files);
        expandServiceIntent.putExtra("com.zentetix.alge017.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio193444_track_titles);
        expandServiceIntent.putExtra("com.zentetix.alge017.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio193444_track_descriptions);
        expandServiceIntent.putExtra("com.zentetix.alge017.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio193444_track_types);
        expandServiceIntent.putExtra("com.zentetix.alge017.PlaylistManager.extra.FILENAME", "Radio193444_playlist.json");
        expandServiceIntent.putExtra("com.zentetix.alge017.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandServiceIntent);
        // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status reaches
        // PlaylistManagerReceiver.
        showRefreshSpinner();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are reloaded on restart. EXPANDED triggers a fresh expansion,
        // SAVED loads the file if it is at most 86400000 ms (one day) old, and any other status
        // leaves the current list alone.
        if (playlistIsExpandable) {
            AdLoader.resume();

            PlaylistStatus status = Radio193444_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    private int lastRotation = -1;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio193444_activity_title);

        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {
            // The stub becomes the radio controls. With -1 as the inflated id, the inflated root
            // keeps the id from its own layout, which applyToolbarColors relies on when it looks
            // up music_controls.
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(-1);
            View inflatedView = viewStub.inflate();
            if (inflatedView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only if not already cached, and each gets this activity as its
        // click listener.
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

        recyclerView = findViewById(R.id.recycler);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        layoutManager  = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (activityIndex == -1) {
            activityIndex = AppInfo.getActivityIndex(this);
        }

        // Becomes true when the saved state shows a track-info fetch or dialog in progress, in
        // which case the saved playlist is loaded regardless of age so the dialog's row still
        // exists.
        boolean needTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Keys here must match those written in onSaveInstanceState; a missing key yields
            // null, false or the given default.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            needTrackInfo = gettingTrackInfoItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the title that was on screen before recreation.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Autoplay on first load is attempted only for a fresh start, never after a rotation or
        // process restore.
        initialLoad = (savedInstanceState == null);

        // When the manager is already loading or expanding, the screen waits for its broadcast
        // instead of starting a second request. Otherwise expandability is worked out from the
        // type and file resource arrays.
        if (!Radio193444_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this,
                    R.array.Radio193444_track_types,
                    R.array.Radio193444_track_files);

            // If the playlist has some ad-hoc entries, we will also have to expand the playlist
            if (playlistIsExpandable) {
                // An expandable list always gets the refresh menu item.
                needRefreshAction = true;

                if (!showingTrackInfo && !needTrackInfo) {
                    // A normal start accepts a saved playlist up to 86400000 ms (one day) old.
                    loadPlaylist(86400000L);
                } else {
                    // Track info is being shown, so load the saved file regardless of its age
                    loadPlaylist(0L);
                }
            } else {
                // Not expandable, so build the playlist from the resources.
                Playlist.PlaylistBuilder plb = new Playlist.PlaylistBuilder(this);
                plb.path = "Radio193444/radio_playlist_692036_657151_193444";
                Playlist.PlaylistBuilder resourceBuilder = plb.withResources(this, R.array.Radio193444_track_files, R.array.Radio193444_track_titles, R.array.Radio193444_track_descriptions, R.array.Radio193444_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.playbackOrder = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.activityClassName = getClass().getName();
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // so it is ready before any broadcast.
                playlist = resourceBuilder.build();

                // Installs the adapter at once; with a connected service this may also start the
                // first track.
                refreshAdapter();
            }
        } else {
            // Only a fresh start needs these flags worked out here; a restored instance already
            // read them from the bundle.
            if (savedInstanceState == null) {
                // Set up refresh menu item if needed, so that it shows up properly
                // while getting/generating playlist.
                playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Radio193444_track_types,
                        R.array.Radio193444_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            // Shows the spinner, or defers it until the menu exists, while an expansion is under
            // way.
            if (Radio193444_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Make sure volume controls control stream music
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        // Ads go into contentAdLayout. onRestart resumes them only for expandable playlists.
        AdLoader.load(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks for the theme's toolbar text colour, since no palette swatch exists yet.
        applyToolbarColors(-1);
    }

    /**
     * Writes the first fully visible row, the player state name and the current index to this
     * activity's private preferences. commit writes synchronously, so the values are stored before
     * onPause returns.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // With no fully visible row, for example an empty list, position 0 is stored.
            if (topIndex == RecyclerView.NO_POSITION) {
                topIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", topIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Was permission granted?
        if (requestCode == REQUEST_MANAGE_WRITE_SETTINGS_FILE) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionIndex != -1) {
                    setRingtoneWithPermission(pendingPermissionType,
                            pendingPermissionIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The item is stored only while a fetch is pending, so after restore a null item means no
        // fetch needs restarting.
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScrollView != null) {
                trackInfoScrollY = trackInfoScrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Background pass that reconciles the cache records with the files on storage and with what
     * the audio service is doing. It returns whether anything changed, and onPostExecute redraws
     * the list only in that case and only if the task was not cancelled.
     */
    final class CacheCheckTask extends AsyncTask {

        /**
         * Must be assigned before execute, because doInBackground dereferences it immediately.
         */
        Radio193444 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean changed = false;

            // Without a playlist or a connected cache service nothing is checked and false is
            // returned.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean keepDownloads = CacheSettings.isKeepDownloads();
                boolean cacheQueued = CacheSettings.isCacheQueued();

                if (activity.audioService != null) {
                    boolean playingSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, an empty item is compared instead, so
                    // no row counts as the current track.
                    AudioItem nowPlaying = playingSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameItem(nowPlaying);
                            if (activity.audioCacheService.hasItem(uri)) {
                                // Check that each downloaded item is still on the
                                // SD card
                                CacheItem ci = activity.audioCacheService.getCacheItem(uri);
                                // A downloaded mark survives only if downloads are kept and the
                                // file still exists. With keepDownloads false, every downloaded
                                // mark is cleared.
                                if (ci.downloaded) {
                                    boolean fileExists = keepDownloads &&
                                            (uri != null) &&
                                            (uri.length() > 0) &&
                                            new File(activity.audioCacheService.getPath(uri)).exists();
                                    if (!fileExists) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }

                                // Check that items that are marked as playing
                                // or streaming are that.
                                CacheItem.CacheState state = ci.state;
                                // Queued items are requeued only when the queued-cache setting is
                                // on, and never for live or non-cacheable items.
                                if (cacheQueued && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLive()) {
                                        // Start the download again if it isn't already in progress
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark on any row other than the
                                    // service's current track of this list is reset to STOPPED.
                                    if (!playingSamePlaylist || !isCurrentTrack) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track's mark follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged when stopped.
                            if (playingSamePlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // If the audio service is not yet available, just check that
                    // each downloaded item is still on the SD card
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem ci = activity.audioCacheService.getCacheItem(uri);
                                if (ci.downloaded) {
                                    boolean fileExists = keepDownloads &&
                                            (uri != null) &&
                                            (uri.length() > 0) &&
                                            (new File(activity.audioCacheService.getPath(uri))).exists();
                                    if (!fileExists) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The Boolean returned by doInBackground is unboxed here.
            boolean changed = (Boolean) result;

            if (!this.isCancelled()) {
                if (changed && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Installs the adapter the first time, with this activity as row and context-menu listener,
     * and afterwards only swaps in the current playlist. It then restores the saved scroll row,
     * and on a first load may start track 0 under the same rule as onServiceConnected.
     */
    void refreshAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(
                        this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_radio193444));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore the previous scroll position, based on the
            // the previously saved preferences
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                // Reads the row saved by savePreferences; with nothing saved it scrolls to 0.
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            // If this is the initial load, start playback.
            if (initialLoad && playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playingSamePlaylist = playlist.isSameAs(servicePlaylist);
                // Track 0 plays only if the service is stopped, or paused on another list.
                if (audioService.isStopped() || (audioService.isPaused() && !playingSamePlaylist)) {
                    playTrack(0);
                }
                initialLoad = false;
            }
        }
    }

    /**
     * URL of the last live stream whose server query failed with error -1 or -3. It is volatile
     * because the ServerInfoTask callback writes it while onPrepareDialog and showTrackInfo read
     * it.
     */
    private volatile String lastBadHtml;

    /**
     * True for a non-null URL that differs from the last failing one. A null URL or a repeat of
     * the failing one returns false, which makes onPrepareDialog show the item without querying
     * the server.
     */
    private boolean isNewBadHtml(String url) {
        if (url != null) {
            if (!url.equals(lastBadHtml)) {
                return true;
            }
        }
        return false;
    }

    private void showToast(String message) {
        // Null or empty messages are ignored; the first real message creates the shared Toast.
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

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one click listener, which tells them apart by the button id. Back or
        // an outside touch reaches the cancel listener instead.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    protected void onToolbarSwatchReady(int rgb, int titleColor) {
        // -1 means no swatch colour, so the controls background is left as it is. The title colour
        // is applied either way.
        if (rgb != -1) {
            toolbarColor = rgb;

            LinearLayout controlsLayout = findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(titleColor);
    }

    private void applyToolbarColors(int rgb) {
        // -1 selects the text colour of the toolbar theme attribute. Any other value is used as
        // the colour directly. The play, pause and stop icons and both texts are tinted with
        // defaultTextColor.
        if (rgb == -1) {
            int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                defaultTextColor = ThemeUtils.getColor(ThemeUtils.getTheme(this, theme));
            }
        } else {
            defaultTextColor = rgb;
        }

        currentTextColor = defaultTextColor;
        int advancedTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (advancedTheme != 0) {
            currentTextColor = ThemeUtils.getColor(ThemeUtils.getTheme(this, advancedTheme), defaultTextColor);
        }

        ImageView playView = findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(defaultTextColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(defaultTextColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(defaultTextColor);
        }
        TextView currentTime = findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(defaultTextColor);
        }

        ImageView stopView = findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(defaultTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRingtoneWithPermission(int type, int position) {
        // Second step of setting a sound, after WRITE_SETTINGS is available. The type and position
        // are stored first, because a permission prompt completes asynchronously in
        // onRequestPermissionsResult.
        pendingPermissionType = type;
        pendingPermissionIndex = position;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user, then request the permission
                // if the user agrees.

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Requests the storage permission with the pending sound
                                        // type as request code, so the result handler knows which
                                        // sound to set.
                                        ActivityCompat.requestPermissions(Radio193444.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission already held: maps the menu type to the RingtoneManager type and sets it
            // at once, then clears the pending state. Any other type does nothing.
            switch (type) {
                case 1:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionIndex = -1;
        }
    }

    /**
     * Request code for the system write-settings screen. It is kept apart from the permission
     * codes 1 to 3 so onActivityResult can recognise it.
     */
    private static final int REQUEST_MANAGE_WRITE_SETTINGS_FILE = 50;

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        // The request code is the sound type chosen in the menu. Only the first grant result is
        // checked, since exactly one permission is requested. The pending state is cleared
        // afterwards in every case, including codes passed to the superclass.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * Maps a RingtoneManager type to its user-facing label for the error toasts. Any other type
     * throws IllegalArgumentException; callers here pass only the three supported types.
     */
    private String getRingtoneTypeName(int type) {
        String toastText = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                toastText = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                toastText = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                toastText = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return toastText;
    }

    private void setRingtoneFromItem(int position, int type) {
        // External storage is needed to set the ringtone
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (isPhoneDevice() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.zentetix.alge017.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.zentetix.alge017.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.zentetix.alge017.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private boolean canWriteSettings() {
        // Before Android M the permission was granted at install time, so the check always passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private void requestWriteSettingsPermission(int type, int position) {
        // First step of setting a sound. The request is stored, the user is asked to confirm, and
        // then the system screen opens for this package. onActivityResult continues once the user
        // returns.
        pendingPermissionType = type;
        pendingPermissionIndex = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.zentetix.alge017"));
                                Radio193444.this.startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS_FILE);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                    }
                });
    }

    private boolean isPhoneDevice() {
        // Defaults to true, so a missing TelephonyManager counts as a phone. Only PHONE_TYPE_NONE
        // marks the device as having no phone radio.
        boolean phoneDevice = true;
        TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE));
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                phoneDevice = false;
            }
        }

        return phoneDevice;
    }

    /**
     * Root view of the info dialog, inflated once in onCreateDialog. It is filled in
     * onPrepareDialog and read for its scroll offset in onSaveInstanceState.
     */
    private View trackInfoView;

    @Override
    protected void onPrepareDialog(int id, Dialog dlg)
    {
        super.onPrepareDialog(id, dlg);

        if (id == DIALOG_SHOW_TRACK_INFO) {
            // Views are filled only while an info dialog is meant to be visible.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;

                textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading;
                View line;

                // Show the artist, or hide it if it isn't available
                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);
                // Each optional field is handled in the same way: when the text is empty or null,
                // its heading, divider line and text are all hidden, so no empty section appears.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Show the album name, or hide it if it isn't available
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Show the original year of release, or hide it if it isn't available
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Show the Shoutcast server info, or hide it if it isn't available
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Show the description, or hide it if it isn't available
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll position after a post so that the view
                            // can get properly laid out first.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // The item was set from the context menu or restored from the bundle. Null means
            // nothing to fetch, which leads to the error toast below.
            final AudioItem item = gettingTrackInfoItem;
            if (item != null) {
                // For a live stream, query the server for its status
                // (listeners, bitrate, and so forth).
                if (item.type.isLive()) {
                    // A live stream's server is queried unless this same URL failed last time; in
                    // that case the dialog is shown with an empty status and no network call.
                    if (isNewBadHtml(item.uri)) {
                        gettingTrackInfoItem = item;
                        ServerInfoTask task = new ServerInfoTask(new ServerInfoTask.StreamInfoCallback()
                        {
                            @Override
                            public void onStatus(ServerStatus status) {
                                showTrackInfo(item, status);
                            }

                            @Override
                            public void onError(String url, int errorCode) {
                                // Codes -1 and -3 record the URL so the next request skips it.
                                // Other error codes are not remembered.
                                switch (errorCode) {
                                    case -3:
                                    case -1:
                                        // Remember the URL so that it isn't queried again
                                        lastBadHtml = url;
                                        break;
                                    default:
                                        break;
                                }
                            }
                        });
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, ServerStatus.empty());
                    }
                } else {
                    gettingTrackInfoItem = item;
                    // Shared completion for both non-live paths. It closes the progress dialog,
                    // fills the fields from the metadata (or blanks when the result is null),
                    // resets the scroll offset and opens the info dialog.
                    TrackInfoCallback completionCallback = new TrackInfoCallback()
                    {
                        @Override
                        public void onTrackInfo(MetadataResult result) {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            gettingTrackInfoItem = null;
                            trackInfoTitle = item.title;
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
                            showDialog(DIALOG_SHOW_TRACK_INFO);
                        }
                    };

                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(completionCallback);
                        trackInfoTask = task;
                        try {
                            String audioUri = item.uri;
                            String audioFolder = playlist != null ? playlist.folder : null;
                            // The asset path is the playlist folder joined with the item URI, for
                            // example folder "audio" and URI "a.mp3" give "audio/a.mp3". With no
                            // folder or an empty folder the URI is used alone.
                            String assetPath = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + audioUri : audioUri;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (uiHandler != null) {
                                // When the asset cannot be opened, the info dialog still appears
                                // with just the title and description. Posting makes this run
                                // after the current showDialog call has finished.
                                uiHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        gettingTrackInfoItem = null;
                                        trackInfoTask = null;
                                        trackInfoTitle = item.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_SHOW_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        // Non-asset items are read from their URI by a separate task with the same
                        // completion callback.
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(completionCallback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                if (uiHandler != null) {
                    // With no item there is nothing to fetch. The progress dialog is removed on a
                    // later loop pass and an error toast is shown.
                    uiHandler.post(new Runnable()
                    {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            Toast.makeText(Radio193444.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist()
    {
        // True only when both objects exist and the service's playlist is the same list as this
        // screen's; many UI updates depend on this.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Contents of the info dialog. They are written by the fetch callbacks, read in
     * onPrepareDialog, and saved with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the info dialog, restored after layout by a posted scrollTo.
     */
    int trackInfoScrollY;
    /**
     * True while the info dialog should be visible; it is cleared by the OK button or a cancel.
     */
    boolean showingTrackInfo;
    /**
     * Non-null only while a fetch is pending. It is saved so a rotation during the fetch can
     * restart it.
     */
    AudioItem gettingTrackInfoItem;

    /**
     * Fills the info dialog for a live stream on the UI thread. A non-empty server name is
     * appended to the title after two line breaks. The server text lists online state, current and
     * unique listeners, peak and maximum listeners and bitrate, one per line.
     */
    void showTrackInfo(final AudioItem item, final ServerStatus status)
    {
        trackInfoTask = null;
        gettingTrackInfoItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable()
            {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // Compared by reference with ServerStatus.empty(), so only a null status or
                    // that exact object falls through to the plain title.
                    if (status != null && status != ServerStatus.empty()) {
                        String newline = System.getProperty("line.separator");
                        if (status.getName().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + status.getName();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = (status.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newline + getString(
                                R.string.metadata_current_listeners, status.currentListeners, status.uniqueListeners) + newline + getString(R.string.metadata_peak_listeners,
                                status.peakListeners) + newline + getString(R.string.metadata_max_listeners, status.maxListeners) + newline + getString(R.string.metadata_bitrate,
                                status.bitrate);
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
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Takes the order from this playlist, otherwise from the service, otherwise SEQUENTIAL.
     */
    private Playlist.PlaybackOrder getPlaylistMode() {
        Playlist.PlaybackOrder detectedMode = null;
        if (detectedMode == null) {
            if (playlist != null) {
                detectedMode = playlist.playbackOrder;
            } else if (audioService != null) {
                detectedMode = audioService.getPlaybackOrder();
            } else {
                detectedMode = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }
        return detectedMode;
    }

    /**
     * Applies the order to this playlist and to the service's playlist (possibly the same object)
     * and stores its name under PLAYLIST_MODE in the shared audio preferences. A toast appears
     * only for a non-empty message, so the menu paths, which pass null, are silent.
     */
    private void setPlaylistMode(Playlist.PlaybackOrder order, String toastMessage) {
        if (playlist != null) {
            playlist.playbackOrder = order;
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.playbackOrder = order;
        }

        SharedPreferences prefs = getSharedPreferences("com.zentetix.alge017.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Sets the repeat mode on the service and on this playlist and stores its name under
     * REPEAT_MODE, with the same toast rule as setPlaylistMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getSharedPreferences("com.zentetix.alge017.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id) {
            case DIALOG_SHOW_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its children.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running fetch, forgets the pending item
                // and discards the dialog. Without a task, the cancel only closes it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                return progressDialog;

            default:
                break;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            final MenuItem shareItem = menu.findItem(R.id.share);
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
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Records a spinner request made while the refresh item did not exist yet. onCreateOptionsMenu
     * honours it, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;

    /**
     * Expands the refresh item's action view when the item exists, or otherwise defers the request
     * through startProgressWhenReady.
     */
    private void showRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the spinner and drops any deferred request.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Moves this playlist to the position and, when the adapter has an item there and a service
     * exists, hands the playlist to the service and sends a start intent with the track index. If
     * the service is not bound at that moment, the same intent is used to bind again; otherwise
     * the controls update at once.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // Assumes recyclerView exists; without an adapter the item is null and nothing is sent.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(position) : null);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getStartAction(),
                        null,
                        this,
                        audioService.getClass());
                intent.putExtra("com.zentetix.alge017.extra.TRACK_INDEX", position);
                startService(intent);

                // Look up the track title view again so the title gets refreshed.
                trackTitleView = null;

                if (!audioServiceBound) {
                    bindRequested = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    // Blinks the time indicator while the audio is paused.
    private boolean blinkVisible = false;

    /**
     * Each tick flips the time text between visible and invisible, giving a blink. It starts when
     * playback pauses and stops on prepare, play, stop and destroy, each of which also forces the
     * text visible.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }

        }
    });

    // Brings the service's playlist in line with a newly loaded playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Brings the service up to date with a newly loaded or expanded list. Both callers have
        // already assigned the new list to playlist. When the service holds an unrelated list, the
        // method returns before touching it.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isDebugEnabled();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept if it still points at the service's current
                    // item. Otherwise the new list is searched for that item, then for its URI.
                    // For example, a stale index 4 with the current item found at 2 in the new
                    // list moves the list to 2, and a miss leaves its index unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state before the service is given
                // it.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    public class SetRingtoneReceiver
            extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.zentetix.alge017.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.zentetix.alge017.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Update UI in response to service events
    public class AudioServiceReceiver
            extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingThisPlaylist()) {
                if ("com.zentetix.alge017.broadcast.STATE_CHANGED".equals(action)) {
                    // Update play/pause/stop state text
                    String state = intent.getStringExtra("com.zentetix.alge017.extra.STATE");
                    intent.getIntExtra("com.zentetix.alge017.extra.PLAYER_TYPE", 0);
                    // The STATE extra must be the exact name of a PlaybackState constant; valueOf
                    // throws for any other value, including null.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    switch (playbackState) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getCurrentTitle());
                            }
                            // A preparing track already shows the pause button, and its progress
                            // and time restart from zero.
                            updatePlayPauseButtons(true);
                            if (progressBlinker != null && timeCurrentView != null) {
                                progressBlinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if (progressBar != null) {
                                progressBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;
                        case Playing:
                            // updatePlaybackUi refreshes the title, time and progress updater when
                            // playback actually starts.
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            if (progressBlinker != null && timeCurrentView != null) {
                                progressBlinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (progressBlinker != null) {
                                progressBlinker.start();
                            }
                            break;
                        case Stopped:
                            // The seek bar is looked up again because onStop may have nulled it.
                            if (progressBar == null) {
                                progressBar = findViewById(R.id.seekbar);
                            }
                            if (progressBar != null) {
                                progressBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (progressBlinker != null && timeCurrentView != null) {
                                progressBlinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            // A stop clears the title unless it is already the no_track
                            // placeholder.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }

                    // Rows are redrawn after every state change so the highlighted and playing
                    // rows follow the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("com.zentetix.alge017.broadcast.POSITION_CHANGED".equals(action)) {
                    // Moves the seek bar when it exists; the time text is updated either way.
                    if (progressBar != null) {
                        int position = intent.getIntExtra("com.zentetix.alge017.extra.SEEK_POSITION", 0);
                        progressBar.setProgress(position);
                        setTimeText(TimeFormat.format(position));
                    } else {
                        int position = intent.getIntExtra("com.zentetix.alge017.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormat.format(position));
                    }
                } else if ("com.zentetix.alge017.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.zentetix.alge017.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track placeholder. While the service is stopped, a
                    // new text is blanked unless the title already shows the placeholder.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }

                    setTrackTitle(nowPlayingText);
                } else if ("com.zentetix.alge017.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.zentetix.alge017.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.zentetix.alge017.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    // Update UI in response to playlist manager events
    public class PlaylistManagerReceiver
            extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zentetix.alge017.Radio193444.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced. It is true when the service
                // has no list or is playing the old one, so the new list can be pushed to it
                // afterwards.
                boolean wasPlayingSamePlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist)));

                // A loaded list always starts with repeat OFF but keeps the current shuffle order.
                Playlist.RepeatMode currentMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder order = getPlaylistMode();

                Playlist loadedPlaylist = Radio193444_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = currentMode;
                    playlist.playbackOrder = order;
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    // The loaded list is written back at once through savePlaylist.
                    savePlaylist();

                    if (wasPlayingSamePlaylist) {
                        // Push the loaded playlist to the audio service
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();

                    // When the service is already paused on this list, the time indicator starts
                    // blinking.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (progressBlinker != null) {
                                progressBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.zentetix.alge017.Radio193444.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The playlist couldn't be loaded, so expand it now.
                expandPlaylist();
            } else if ("com.zentetix.alge017.Radio193444.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same reconciliation as for a loaded list, except that no save is requested here,
                // since the expansion was asked to save itself.
                boolean wasPlayingSamePlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode currentMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder order = getPlaylistMode();

                Playlist expandedPlaylist = Radio193444_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = currentMode;
                    playlist.playbackOrder = order;
                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    if (wasPlayingSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner is hidden even when the manager returned no playlist.
                hideRefreshSpinner();
            } else if ("com.zentetix.alge017.Radio193444.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.zentetix.alge017.Radio193444.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorStatus = intent.getStringExtra("com.zentetix.alge017.PlaylistManager.extra.STATUS");
                if (errorStatus != null) {
                    // The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
                    // has an effect here, which is to hide the spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(errorStatus);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        progressBlinker.stop();

        audioService = null;
    }

    /**
     * Ids of the managed dialogs handled in onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * The fetch in progress. It is cancelled when the progress dialog is cancelled or the activity
     * is destroyed, and cleared when a result is shown.
     */
    private TrackInfoTask trackInfoTask;

    /**
     * Stores the text in statusText for restore and for the stopped-state checks, and writes it to
     * the title view, looking the view up again when the reference has been cleared.
     */
    private void setTrackTitle(String s) {
        statusText = s;

        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play sends the playlist's current index, or 0 without a playlist, together with
            // player type 3, after handing this playlist to the service.
            if (id == R.id.play) {
                // Ask the service to play the current track of this playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getStartAction(),
                            null,
                            this,
                            audioService.getClass());
                    intent.putExtra("com.zentetix.alge017.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.zentetix.alge017.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service plays this list, the service moves to the previous track.
                // Otherwise only this playlist's index moves and the rows redraw, with no playback
                // started.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // Mirrors previous: the service advances when it plays this list; otherwise the
                // playlist advances manually and the rows redraw.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // SEQUENTIAL switches to SHUFFLE and any other order switches to SEQUENTIAL, each
                // with its own toast.
                Playlist.PlaybackOrder order = getPlaylistMode();
                if (order == Playlist.PlaybackOrder.SEQUENTIAL) {
                    order = Playlist.PlaybackOrder.SHUFFLE;
                    setPlaylistMode(order, getString(R.string.audio_shuffle_is_on));
                } else {
                    order = Playlist.PlaybackOrder.SEQUENTIAL;
                    setPlaylistMode(order, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each click moves on from the playlist's mode: OFF, ONE_TRACK, ALL_TRACKS.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each.
                // Without a playlist the cycle starts from OFF.
                switch (mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(mode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(mode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        setRepeatMode(mode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause is shown only while playing this very playlist. Exactly one of play and pause is
        // visible whenever both buttons exist.
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Writes the current position to the seek bar and time text, then reposts itself after 1000 ms
     * for as long as the service reports playing. When the seek bar is missing, only the time text
     * is updated and the repost goes through the time view.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int currentTime = audioService.getPosition();
                    // -1 means no position, so the time shows 0:00.
                    if (currentTime != -1) {
                        progressBar.setProgress(currentTime);
                        setTimeText(TimeFormat.format(currentTime));
                    } else {
                        progressBar.setProgress(currentTime);
                        setTimeText("0:00");
                    }
                    // continue until we're no longer playing
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int currentTime = audioService.getPosition();
                    if (currentTime != -1) {
                        setTimeText(TimeFormat.format(currentTime));
                    } else {
                        setTimeText("0:00");
                    }
                    // continue until we're no longer playing
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Looks up the time view lazily, because onStop and the first start leave it null.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }
}
