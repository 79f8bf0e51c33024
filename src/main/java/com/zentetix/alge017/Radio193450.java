/*
 * Runs a radio playlist screen: it gets a playlist, shows it in a list, and controls playback
 * through a bound audio service, which reports state, position, now-playing text and errors back
 * by broadcast. A playlist built from resource arrays is either built in place or, when it is
 * expandable, loaded, expanded and saved by a separate playlist manager service that also answers
 * by broadcast; changePlaylist then merges each result with whatever the audio service is already
 * playing. The UI reacts to the audio service's broadcasts only while the service holds a playlist
 * isSameAs the one shown here. Context menus and dialogs add track info lookup, sharing, cache
 * downloads, and setting a track as ringtone, notification or alarm sound once the needed
 * permissions are granted. Service binding and receivers are set up in onStart and removed in
 * onStop, so they exist only while the screen is visible.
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

/**
 * Acts as the click listener for its own control buttons and as the list adapter's item-click and
 * context-menu listener, which is why refreshList passes this activity to the adapter three times.
 */
public class Radio193450 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener
{
	// Static variables
	private static AndromoActivity.ParentChecker parentReachability = new AndromoActivity.ParentChecker();
	private static boolean firstLaunch = true;

	// Track info task
	AudioItem pendingTrackItem;
	/**
	 * The info lookup that is running, if any. The progress dialog's cancel handler and onDestroy
	 * cancel it, and each completion path sets it back to null so a later cancel does not touch a
	 * finished task.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Source of the last live-stream info request that failed with error -1 or -3; isNewSource
	 * compares against it so the same source is not queried again. It is written from the
	 * server-info error callback and kept across recreation under the LastBad7Html key; volatile
	 * makes that write visible to other threads.
	 */
	volatile String lastFailedSource;

	// Track info dialog
	private View trackInfoView;
	/**
	 * These fields hold the track info dialog's content. The info callbacks fill them,
	 * onPrepareDialog reads them for dialog 2, and onSaveInstanceState stores them so that a
	 * recreated dialog shows the same text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * True while the info dialog is open. Showing the dialog sets it and the dialog's OK and
	 * cancel handlers clear it. When it is restored as true, onCreate loads the playlist with a
	 * max age of 0 rather than the 24-hour limit.
	 */
	boolean showingTrackInfo;
	/**
	 * Vertical scroll of the info dialog's scroll view. It is captured at save time and reapplied
	 * by a post in onPrepareDialog; each new lookup resets it to 0.
	 */
	int trackInfoScrollY;

	// Refresh item for saving reference to refresh action
	private MenuItem refreshItem;
	/**
	 * Records a refresh animation that was requested before the menu item existed;
	 * onCreateOptionsMenu starts the animation and clears the flag. It is saved across recreation,
	 * so an expansion that was running still shows progress afterwards.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is set whenever the playlist
	 * is expandable, because only the playlist manager can refresh such a playlist.
	 */
	private boolean needRefreshAction;

	// Playlist managing
	private boolean playlistExpandable;
	/**
	 * True only when onCreate ran without saved state. The first place that has both a playlist
	 * and a connected service (refreshList or onServiceConnected) uses it to auto-play track 0
	 * once and then clears it.
	 */
	private boolean initialLoad;
	private boolean retainingInstance;

	// View references
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	// Playlist
	private Playlist playlist;

	/**
	 * -1 until onCreate resolves this screen's index through AppInfo; the share text uses the
	 * index to name the activity when there is no track to describe.
	 */
	int activityIndex = -1;

	// Pending operations for save permissions
	private int pendingRequestCode = -1;
	/**
	 * Together with pendingRequestCode, records which sound type (request code 1, 2 or 3) and
	 * which playlist position a permission request is for, so the result handlers can finish the
	 * job. -1 in both means nothing is pending.
	 */
	private int pendingItemIndex = -1;

	// Audio service
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Registered in onStart only when null and set back to null in onStop, so each visible period
	 * has exactly one registration.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set when the binding connects and cleared in onDestroy. Most methods check it for null
	 * because it stays absent until the asynchronous bind completes.
	 */
	private AudioService audioService;

	// Audio cache service
	private AudioCacheService audioCacheService;
	/**
	 * Cancelled and dropped in onStop; cancel(true) also makes doInBackground's per-item
	 * isCancelled check end its loop early.
	 */
	private Radio193450.CacheSyncTask cacheSyncTask;
	private CacheManager cacheManager;

	// set ringtone service
	private SetRingtoneReceiver setRingtoneReceiver;

	// Toasts
	private Toast toast = null;

	// Toolbar and status bar coloring
	private int defaultTextColor = 0xDFFFFFFF;
	private int currentTextColor = 0xDFFFFFFF;
	/**
	 * Background color taken from the toolbar swatch and applied to the music controls layout; it
	 * only changes when the swatch reports a real color, not -1.
	 */
	private int toolbarColor;

	/**
	 * Last text shown as the track title. setTrackTitle keeps it in step, it is saved across
	 * recreation, and the Stopped and now-playing handlers compare it with the no-track string to
	 * decide whether to blank the title.
	 */
	private String statusText;

	// Service states
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Set and cleared by cacheServiceConnection. When the cache service is bound, cache actions
	 * call it directly; otherwise they fall back to intents that start it.
	 */
	private boolean cacheServiceBound;
	private boolean serviceBound = false;
	/**
	 * serviceBinding is set as soon as bindService is called, before the connection arrives.
	 * onStart skips binding while either flag is set, and onStop unbinds when either is set, so a
	 * bind still in progress is also undone.
	 */
	private boolean serviceBinding = false;

	// App enabled
	private boolean ringtoneAllowed = false;
	/**
	 * These flags gate which context menu entries are added and which selections are acted on;
	 * with these initial values only sharing is enabled.
	 */
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuShown = true;

	// Blinker for current time view
	private BlinkTimer timeBlinker = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				// Toggles visibility on each tick, so the time blinks. The blinker runs while
				// paused.
				if (timeVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});
	/**
	 * Phase of the blink. The runnable shows the time when this is true, hides it when false, and
	 * then flips it; the Playing, Stopped and Preparing states stop the blinker and force the time
	 * visible.
	 */
	private boolean timeVisible = false;

	// Time/Seek handler
	private final Handler handler = new Handler();
	/**
	 * Updates the seek bar and time text from the service, then reposts itself one second later
	 * only while the service is playing, so the loop ends on its own after a pause or stop. A
	 * position of -1 is shown as 0:00. When the seek bar is not present the repost goes through
	 * the time view instead.
	 */
	private Runnable positionUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			int position;

			if (audioService != null)
			{
				// Set text and seekbar
				if (seekBar != null)
				{
					position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					// Re-run runnable
					if (audioService.isPlaying())
						seekBar.postDelayed(positionUpdater, 1000);
				}
				else
				{
					position = audioService.getPosition();
					if (position != -1)
						setCurrentTimeText(TimeFormat.format(position));
					else
						setCurrentTimeText("0:00");

					// Re-run runnable
					if (audioService.isPlaying())
						currentTimeView.postDelayed(positionUpdater, 1000);
				}
			}
		}
	};

	// Rotation change support
	private int displayRotation = -1;

	/**
	 * Links the activity to the audio service, hands the service a playlist when it has none, and
	 * starts the one-time auto-play when the service connects after the playlist is ready.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder is a LocalBinder that holds a reference to the service object, so later
			// calls go straight to the service inside this process.
			audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
			serviceBound = true;
			// The UI is refreshed right away so a session that is already playing shows its title,
			// time and buttons; a paused session of this playlist also restarts the time blinker.
			updatePlaybackUi();
			if (audioService != null && isCurrentPlaylistPlaying())
			{
				AudioService.PlaybackState playbackState = audioService.getPlaybackState();
				if (playbackState == AudioService.PlaybackState.Paused)
				{
					if (timeBlinker != null)
						timeBlinker.start();
				}
			}
			// A service with no playlist (or an empty one) takes this one without auto-play. If
			// the service already holds the same playlist, its instance replaces the local one and
			// is given to the adapter, so list and service share one current index and player
			// state.
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else
				{
					if (playlist.isSameAs(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				// Auto-play is done here only if the service connects after the playlist exists.
				// Otherwise refreshList handles it. Both leave a playing or paused session of this
				// playlist alone.
				if (initialLoad)
				{
					// Example: the service is stopped, so track 0 starts. The service is paused on
					// another playlist, so track 0 starts too. The service is paused on this
					// playlist, so nothing starts. initialLoad is cleared either way, so this runs
					// at most once per fresh start.
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
						playTrack(0);
					initialLoad = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Only the bound flag is cleared; audioService keeps its last reference until
			// onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// Each screen keeps its own cache file, so switching to this activity's file on
			// connect makes every later cache call act on this playlist's entries.
			audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.switchCache("Radio193450_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheServiceBound = false;
			// cacheManager is dropped on disconnect; audioCacheService keeps its last reference.
			cacheManager = null;
		}
	};

	/**
	 * Turns the audio service's broadcasts into control updates, but ignores all of them while the
	 * service holds a playlist other than this one.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String text;
			String state;

			if (isCurrentPlaylistPlaying())
			{
				if ("com.zentetix.alge017.broadcast.STATE_CHANGED".equals(action))
				{
					state = intent.getStringExtra("com.zentetix.alge017.extra.STATE");
					intent.getIntExtra("com.zentetix.alge017.extra.PLAYER_TYPE", 0);

					// The STATE extra must hold the name of a PlaybackState constant; Enum.valueOf
					// throws for any other name and for null.
					switch (AudioService.PlaybackState.valueOf(state))
					{
						// Playing stops the blink and leaves the time visible; updatePlaybackUi
						// also restarts the once-a-second position updates.
						case Playing:
							updatePlaybackUi();
							updatePlayPauseButtons(true);
							if (timeBlinker != null && currentTimeView != null)
							{
								timeBlinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						case Paused:
							updatePlayPauseButtons(false);
							if (timeBlinker != null)
								timeBlinker.start();
							break;
						// The seek bar is looked up again here because onStop sets the field to
						// null; a stopped track rewinds the display to 0 and 0:00.
						case Stopped:
							if (seekBar == null)
								seekBar = findViewById(R.id.seekbar);
							if (seekBar != null)
								seekBar.setProgress(0);
							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);
							if (timeBlinker != null && currentTimeView != null)
							{
								timeBlinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							// After a stop the title is blanked, unless it already shows the
							// no-track string, which is left in place.
							text = statusText;
							if (text != null && !text.equals(getString(R.string.no_track)))
								setTrackTitle("");

							break;
						// Preparing already shows the pause button and resets time to 0:00, so the
						// controls respond before playback starts.
						case Preparing:
							if (audioService != null)
								setTrackTitle(audioService.getCurrentTitle());
							updatePlayPauseButtons(true);
							if (timeBlinker != null && currentTimeView != null)
							{
								timeBlinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							if (seekBar != null)
								seekBar.setProgress(0);
							setCurrentTimeText("0:00");

							break;
						default:
							break;
					}
					// Each state change redraws every row so the list's current-track and state
					// indicators follow the service.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else if ("com.zentetix.alge017.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						int position = intent.getIntExtra("com.zentetix.alge017.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					}
					else
					{
						int position = intent.getIntExtra("com.zentetix.alge017.extra.SEEK_POSITION", 0);
						setCurrentTimeText(TimeFormat.format(position));
					}
				}
				else if ("com.zentetix.alge017.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String nowPlayingText = intent.getStringExtra("com.zentetix.alge017.extra.NOW_PLAYING_TEXT");

					// An empty now-playing text becomes the no-track string. A non-empty text that
					// arrives while the service is stopped is replaced by an empty one, unless the
					// title currently shows the no-track string.
					if (nowPlayingText == null || nowPlayingText.length() == 0)
					{
						nowPlayingText = getString(R.string.no_track);
					}
					else
					{
						if (audioService != null)
						{
							AudioService.PlaybackState playbackState = audioService.getPlaybackState();
							if (playbackState == AudioService.PlaybackState.Stopped)
							{
								if (statusText != null && !statusText.equals(getString(R.string.no_track)))
								{
									nowPlayingText = "";
								}
							}
						}
					}

					setTrackTitle(nowPlayingText);
				}
				else if ("com.zentetix.alge017.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if ("com.zentetix.alge017.broadcast.ERROR".equals(action))
				{
					String errorMessage = intent.getStringExtra("com.zentetix.alge017.extra.ERROR_MESSAGE");
					if (errorMessage != null)
						setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.zentetix.alge017.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.zentetix.alge017.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentReachability.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * A missing telephony service counts as having a phone; only a manager that reports
	 * PHONE_TYPE_NONE makes this false, which hides the ringtone menu entry and refuses ringtone
	 * setting.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephonyManager;
		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Before API 23 (M) writing system settings needs no runtime grant, so this is true there;
	 * from M on it asks Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true;
		} else {
			return Settings.System.canWrite(this);
		}
	}

	/**
	 * Sets defaultTextColor from the argument or, when the argument is -1, from the toolbar theme,
	 * and then tints the play, pause and stop icons and the title and time text with it.
	 * currentTextColor is worked out here as well, but only defaultTextColor reaches the views.
	 */
	private void applyToolbarColor(int color) {
		// -1 means: take the color from the toolbar theme
		if (color == -1) {
			int styleID = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (styleID != 0) {
				defaultTextColor = ThemeUtils.getColor(ThemeUtils.getTheme(this, styleID));
			}
		} else {
			defaultTextColor = color;
		}

		// The current color starts as the default and is replaced by the theme color when the
		// toolbar theme has one.
		currentTextColor = defaultTextColor;

		int styleID = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (styleID != 0) {
			currentTextColor = ThemeUtils.getColor(ThemeUtils.getTheme(this, styleID), defaultTextColor);
		}

		ImageView v;
		v = findViewById(R.id.play);
		if (v != null) {
			v.setColorFilter(defaultTextColor, PorterDuff.Mode.SRC_IN);
		}
		v = findViewById(R.id.pause);
		if (v != null) {
			v.setColorFilter(defaultTextColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv;
		tv = findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(defaultTextColor);
		}
		tv = findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(defaultTextColor);
		}
		v = findViewById(R.id.stop);
		if (v != null) {
			v.setColorFilter(defaultTextColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * An rgb of -1 leaves the controls background as it is. titleColor is passed on to
	 * applyToolbarColor, so -1 there falls back to the theme color.
	 */
	@Override
	protected void onToolbarSwatchReady(int rgb, int titleColor) {
		LinearLayout controlsLayout;

		if (rgb != -1) {
			toolbarColor = rgb;

			controlsLayout = findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}

		// Play/pause button color
		applyToolbarColor(titleColor);
	}

	/**
	 * Menu items carry the action as group id and the playlist position as item id (see
	 * onCreateContextMenu), so the switch picks the action and position names the track. Handled
	 * groups return true; unknown groups and an id of -1 go to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Get position and call appropriate method
		int position = item.getItemId();
		if (position != -1)
		{
			switch (item.getGroupId())
			{
				case 1:
					// The three sound actions first need the system write-settings grant (API 23
					// and up). Without it the user is sent to the settings screen, and the choice
					// is finished in onActivityResult from the stored request code and position.
					if (ringtoneAllowed)
					{
						if (canWriteSettings())
							setSoundWithPermission(1, position);
						else
							requestWriteSettingsPermission(1, position);
					}
					break;
				case 2:
					if (notificationAllowed)
					{
						if (canWriteSettings())
							setSoundWithPermission(2, position);
						else
							requestWriteSettingsPermission(2, position);
					}
					break;
				case 3:
					if (alarmAllowed)
					{
						if (canWriteSettings())
							setSoundWithPermission(3, position);
						else
							requestWriteSettingsPermission(3, position);
					}
					break;
				case 4:
					if (shareAllowed)
					{
						// Share item
						Intent shareIntent = null;
						// The share text comes from describeTrack, falling back to a listening-to
						// line with the activity's name. Missing playlist or item shows an error
						// toast and starts no share activity.
						if (playlist != null)
						{
							AudioItem audioItem;

							audioItem = playlist.getItem(position);
							if (audioItem != null)
							{
								String trackDescription = describeTrack(audioItem);
								if (trackDescription.length() == 0)
								{
									String appName = AppInfo.getActivityName(this, activityIndex);
									trackDescription = getString(R.string.listening_to, appName);
								}
								shareIntent = new Intent(android.content.Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null)
						{
							startActivity(shareIntent);
						}
					}
					break;
				case 6: // Track info
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							audioItem.type.isLive();
							// Dialog 3 is the progress dialog, and its onPrepareDialog starts the
							// lookup for pendingTrackItem, so the item has to be stored before
							// showDialog is called.
							pendingTrackItem = audioItem;
							showDialog(3); // Get track info progress dialog
						}
					}
					break;
				case 11: // Start playing and downloading selected item
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							// Live streams and items that are not cacheable are never downloaded.
							// With the cache service bound the call goes straight to it; otherwise
							// an intent starts the service with the DOWNLOAD action, the item's
							// URI and the autoplay flag (true here, false for group 12).
							if (audioItem.isCacheable() && !audioItem.type.isLive())
							{
								if (audioCacheService != null)
								{
									audioCacheService.download(audioItem.uri, false, true);
								}
								else
								{
									Intent autoplayDownloadIntent;
									autoplayDownloadIntent = new Intent("com.zentetix.alge017.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									autoplayDownloadIntent.putExtra("com.zentetix.alge017.extra.FROM_URI", audioItem.uri);
									autoplayDownloadIntent.putExtra("com.zentetix.alge017.extra.AUTOPLAY", true);
									startService(autoplayDownloadIntent);
								}

								analyticsEventName();
								getActivityTitleForAnalytics();
							}
						}
					}
					break;
				case 12: // Start downloading selected item
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							if (audioItem.isCacheable() && !audioItem.type.isLive())
							{
								if (audioCacheService != null)
								{
									audioCacheService.download(audioItem.uri, false, false);
								}
								else
								{
									Intent downloadIntent;
									downloadIntent = new Intent("com.zentetix.alge017.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.zentetix.alge017.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.zentetix.alge017.extra.AUTOPLAY", false);
									startService(downloadIntent);
								}
							}
						}
					}
					break;
				case 13: // Cancel download selected item
					// Cancelling is only possible through a bound cache service; there is no
					// intent fallback as there is for downloads.
					if (playlist != null && audioCacheService != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
							audioCacheService.cancelDownload(audioItem.uri);
					}
					break;
				case 14: // Play selected item
					playTrack(position);
					analyticsEventName();
					getActivityTitleForAnalytics();
					break;
				case 15: // Play selected item
					playTrack(position);
					analyticsEventName();
					getActivityTitleForAnalytics();
					break;
				case 16: // Pause selected item
					// Pause and stop act only when the service plays this same playlist and the
					// chosen row is its current track; any other row is ignored.
					if (audioService != null && playlist != null)
					{
						if (playlist.isSameAs(audioService.getPlaylist()))
						{
							if (playlist.isCurrent(position))
							{
								audioService.playerType = 3;
								audioService.setAutoPlay(false);
								Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
								startService(pauseIntent);
							}
						}
					}
					break;
				case 17: // Stop selected item
					if (audioService != null && playlist != null)
					{
						if (playlist.isSameAs(audioService.getPlaylist()))
						{
							if (playlist.isCurrent(position))
							{
								audioService.playerType = 3;
								audioService.setAutoPlay(false);
								Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
								startService(stopIntent);
							}
						}
					}
					break;
				case 18: // Reset selected item
					if (audioService != null && playlist != null)
					{
						boolean shouldUpdate = false;
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position))
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.stopPlayback();
							if (audioCacheService != null)
								audioCacheService.setProgress(playlist.getUri(position), 0);
							shouldUpdate = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUri(position), 0);
							shouldUpdate = true;
						}
						if (shouldUpdate)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;
				case 19: // Delete downloaded item
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							// Deleting goes straight to the bound cache service, or otherwise
							// starts it with the DELETE action and the item's URI.
							if (audioCacheService != null)
							{
								audioCacheService.deleteAudio(audioItem.uri);
							}
							else
							{
								Intent deleteIntent;
								deleteIntent = new Intent("com.zentetix.alge017.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.zentetix.alge017.extra.FROM_URI", audioItem.uri);
								startService(deleteIntent);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
		}
		else
		{
			// Assume action handled by base class
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Sets up the controls and the list, restores dialog and playlist flags from saved state, and
	 * then either starts loading the playlist through the manager or builds it directly.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		boolean showingTrackInfoDialog;

		this.setToolbarTitle(R.string.Radio193450_activity_title);

		// Setup view
		ViewStub stub = findViewById(R.id.music_controls);
		// The stub is replaced by the radio controls layout; with NO_ID as the inflated id, the
		// inflated view keeps whatever id its own layout gives it.
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(android.view.View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Buttons are looked up once and all routed to onClick, which tells them apart by view id.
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

		// setHasFixedSize tells RecyclerView that changes in adapter content do not change its own
		// size, so the frequent notifyDataSetChanged calls need no relayout of the list itself.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (activityIndex == -1) {
			activityIndex = AppInfo.getActivityIndex(this);
		}

		// Get save instance state
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastFailedSource = savedInstanceState.getString("LastBad7Html");
		}
		// A saved pendingTrackItem means the progress dialog was open at recreation time, so it
		// counts as a showing dialog, just like a restored showingTrackInfo.
		if (savedInstanceState != null) {
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				showingTrackInfoDialog = true;
			} else {
				showingTrackInfoDialog = showingTrackInfo;
			}
		} else {
			showingTrackInfoDialog = false;
		}
		if (savedInstanceState != null) {
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
		}
		if (savedInstanceState != null) {
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
		}
		if (savedInstanceState != null) {
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Only a fresh start may auto-play; a recreation keeps whatever the service is doing.
		initialLoad = (savedInstanceState == null);

		// Load and setup playlist
		if (!Radio193450_PlaylistManager.isLoadingOrExpanding(this)) {
			// First determine if compiled playlist can be cached
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio193450_track_types, R.array.Radio193450_track_files);
			// Expandable playlists go through the playlist manager. maxAge is 24*60*60*1000 =
			// 86,400,000 ms unless an info dialog is being restored. Example: a fresh start has
			// both flags false, so cached is true and the 24-hour limit applies.
			if (playlistExpandable) {
				needRefreshAction = true;
				boolean cached = (!showingTrackInfo && !showingTrackInfoDialog);
				loadPlaylist(cached ? 24 * 60 * 60 * 1000 : 0); // 24 hours caching, 0 no caching
			} else {
				// A playlist that is not expandable is built in place from the same resource
				// arrays and shown at once, so no manager broadcast is involved.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Radio193450/radio_playlist_692036_657151_193450";
				builder = builder.withResources(this, R.array.Radio193450_track_files, R.array.Radio193450_track_titles, R.array.Radio193450_track_descriptions, R.array.Radio193450_track_types);
				builder.loadMode = Playlist.LoadMode.AUTOMATIC;
				builder.playbackOrder = getPlaylistMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.activityClassName = getClass().getName();
				playlist = builder.build();
				refreshList();
			}
		} else {
			// While the manager is still busy, its result arrives later by broadcast. A fresh
			// start only recomputes the expandable flag, which also decides the refresh menu item,
			// and an expansion in progress shows the refresh animation.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio193450_track_types, R.array.Radio193450_track_files);
			}
			if (Radio193450_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Setup activity
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// App specific
		LinearLayout layout = findViewById(R.id.contentAdLayout);
		// The ad area is loaded into the content layout found by id; a missing layout is passed on
		// as null.
		AdLoader.load(this, layout);

		// Get current rotation
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		// The current rotation is stored in displayRotation; it stays at -1 when no display is
		// returned.
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Set colors
		applyToolbarColor(-1);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Only expandable playlists are refreshed on restart: an EXPANDED manager status makes the
	 * manager expand again, and a SAVED status reloads the file with the 24-hour limit.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdLoader.resume();
			PlaylistStatus status = Radio193450_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(24 * 60 * 60 * 1000);
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Reads the play mode, binds the audio service once, and registers the three receivers. onStop
	 * undoes each step, so they are paired per visible period.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayMode(this);

		// bindService is called with flag 1, which is Context.BIND_AUTO_CREATE, so the service is
		// created if it is not running. The two flags stop a second onStart from binding again
		// before the first connection arrives.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent audioServiceIntent = new Intent("com.zentetix.alge017.audio.action.START", null, this, AudioService.class);
			audioServiceIntent.putExtra("com.zentetix.alge017.extra.PLAYER_TYPE", 3);
			bindService(audioServiceIntent, audioServiceConnection, 1);
		}

		// Audio service broadcasts are matched by action and the default category; each receiver
		// is created and registered only when its field is null.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.zentetix.alge017.broadcast.STATE_CHANGED");
			filter.addAction("com.zentetix.alge017.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.zentetix.alge017.broadcast.POSITION_CHANGED");
			filter.addAction("com.zentetix.alge017.broadcast.TRACK_CHANGED");
			filter.addAction("com.zentetix.alge017.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, filter);
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.zentetix.alge017.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.zentetix.alge017.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				registerReceiver(setRingtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.zentetix.alge017.Radio193450.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.zentetix.alge017.Radio193450.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.zentetix.alge017.Radio193450.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.zentetix.alge017.Radio193450.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.zentetix.alge017.Radio193450.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				registerReceiver(playlistManagerReceiver, filter);
		}

		// Called here as well as on connect because the service may already be bound when onStart
		// runs again.
		updatePlaybackUi();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// The scroll position and the playlist's player state and current track are written on
		// every pause, so refreshList can scroll back to the same row later.
		saveListPosition(); // Persist next time

		retainingInstance = false;
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// An expandable playlist is saved when the screen stops, unless the manager is already
		// saving or expanding, in which case that operation writes the file.
		if (playlistExpandable && !Radio193450_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (cacheSyncTask != null)
		{
			// cancel(true) also interrupts the background loop, and dropping the field releases
			// the task.
			cacheSyncTask.cancel(true); // Clear references
			cacheSyncTask = null;
		}

		// Unbinding while a bind is only pending cancels it as well; both flags are reset so the
		// next onStart binds afresh.
		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The title view and seek bar are dropped so the next use looks them up again. A null
		// trackTitleView also makes updatePlaybackUi set the title from the service.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// A lookup that is still running is cancelled so its callback does not fire after the
		// screen is gone, and the blinker is stopped for the same reason.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		timeBlinker.stop();

		audioService = null;
	}

	/**
	 * Keys here must match the ones read in onCreate. GettingTrackInfo is written only while a
	 * lookup is pending, so when it is absent, onCreate restores no pending item.
	 */
	@Override
	public void onSaveInstanceState(Bundle sis)
	{
		super.onSaveInstanceState(sis);

		if (pendingTrackItem != null) {
			sis.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		sis.putString("LastBad7Html", lastFailedSource);
		sis.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// Scroll position is read from the live dialog only while it is showing; otherwise the
		// value stored in the field is not written.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView;
			scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				sis.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		sis.putString("TrackInfoTitle", trackInfoTitle);
		sis.putString("TrackInfoAlbum", trackInfoAlbum);
		sis.putString("TrackInfoArtist", trackInfoArtist);
		sis.putString("TrackInfoYear", trackInfoYear);
		sis.putString("TrackInfoShoutcast", trackInfoShoutcast);
		sis.putString("TrackInfoDescription", trackInfoDescription);
		sis.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		sis.putBoolean("NeedRefreshAction", needRefreshAction);
		sis.putBoolean("PlaylistIsExpandable", playlistExpandable);
		sis.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle sis)
	{
		super.onRestoreInstanceState(sis);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being retained for a configuration change; onPause sets it
		// back to false.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Request codes 1, 2 and 3 are the ones passed by setSoundWithPermission, so each one finishes
	 * the matching sound type for the stored position. A denied or empty result does nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// The pending pair is cleared for every result, including codes handled by the base class.
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Handles the control buttons by view id. Play, pause and stop need a bound service; previous
	 * and next fall back to moving the local playlist when the service is not playing this
	 * playlist.
	 */
	@Override
	public void onClick(View view)
	{

		if (view == null)
		{
			return; // cannot continue with null view
		}

		int id; // so we don't have to call getId() repeatedly

		id = view.getId();
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				// Play hands this playlist to the service and starts at its current index, or at 0
				// when there is no playlist.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent playIntent = new Intent(audioService.getStartAction(), null, this, audioService.getClass());
				int trackIndex = playlist != null? playlist.getCurrentIndex() : 0;
				playIntent.putExtra("com.zentetix.alge017.extra.TRACK_INDEX", trackIndex);
				playIntent.putExtra("com.zentetix.alge017.extra.PLAYER_TYPE", 3);
				startService(playIntent);
				analyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		}
		else if (id == R.id.prev)
		{
			// With the service on this playlist, previous and next are sent to the service.
			// Otherwise only the local current index moves and the list is redrawn, so the next
			// play starts from there.
			if (isCurrentPlaylistPlaying())
			{
				Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(prevIntent);
			}
			else if (playlist != null)
			{
				playlist.moveToPrevious();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			if (isCurrentPlaylistPlaying())
			{
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextIntent);
			}
			else if (playlist != null)
			{
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// The shuffle button toggles between SEQUENTIAL and SHUFFLE based on the current
			// order, and setPlaylistMode saves the choice and shows a toast.
			Playlist.PlaybackOrder playbackOrder = getPlaylistMode();
			if (playbackOrder == Playlist.PlaybackOrder.SEQUENTIAL)
			{
				setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Without a
			// playlist the cycle starts from OFF, so the first press selects ONE_TRACK.
			Playlist.RepeatMode repeatMode;
			String repeating;
			repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode)
			{
				case OFF:
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					repeating = getString(R.string.repeating_current_song);
					break;
				case ONE_TRACK:
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					repeating = getString(R.string.repeating_all_songs);
					break;
				case ALL_TRACKS:
					repeatMode = Playlist.RepeatMode.OFF;
					repeating = getString(R.string.repeat_is_off);
					break;
				default:
					return;
			}
			setRepeatMode(repeatMode, repeating);
		}
	}

	/**
	 * Reacts to playlist manager results. Loaded and expanded playlists both go through
	 * changePlaylist; a failed load starts an expansion instead.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String errorMessage;

			if ("com.zentetix.alge017.Radio193450.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// A loaded playlist is passed with loaded true, which saves it again and refreshes
				// playback UI.
				changePlaylist(true);
			}
			else if ("com.zentetix.alge017.Radio193450.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// When no saved playlist can be loaded, the manager is asked to build one from the
				// resource arrays.
				expandPlaylist();
			}
			else if ("com.zentetix.alge017.Radio193450.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.zentetix.alge017.Radio193450.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// An expanded playlist is passed with loaded false, which also stops the refresh
				// animation.
				changePlaylist(false);
			}
			else if ("com.zentetix.alge017.Radio193450.PlaylistManager.broadcast.ERROR".equals(action))
			{
				errorMessage = intent.getStringExtra("com.zentetix.alge017.PlaylistManager.extra.STATUS");
				if (errorMessage != null)
				{
					PlaylistStatus status;
					// The STATUS extra must name a PlaylistStatus constant, since Enum.valueOf
					// throws for anything else. Only ERROR_EXPANDING stops the refresh animation.
					status = PlaylistStatus.valueOf(errorMessage);
					switch (status)
					{
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Brings the cache service's per-item records in line with the files on disk and with what the
	 * audio service is doing now; it returns true when any record changed so the list is redrawn.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean>
	{
		/**
		 * The activity whose playlist and services the task reads; doInBackground dereferences it,
		 * so it has to be set before execute.
		 */
		Radio193450 owner;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Boolean doInBackground(Object[] arguments)
		{
			boolean success = false;

			if (owner.playlist != null && owner.audioCacheService != null)
			{
				// Read once per run: the keep-downloads setting decides whether downloaded flags
				// are kept, and the queued setting decides whether queued items start downloading.
				boolean autoDelete = CacheSettings.isKeepDownloads();
				boolean autoDownload = CacheSettings.isCacheQueued();
				int count;

				// Update cache states depending on current playback state
				if (owner.audioService != null)
				{
					// The current item is only compared when the service plays this playlist;
					// otherwise an empty item stands in, so no row here is matched as current.
					boolean currentInPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
					AudioItem current = currentInPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

					count = owner.playlist.size();
					for (int i = 0; i < count && !this.isCancelled(); ++i)
					{
						AudioItem item;
						item = owner.playlist.getItem(i);
						if (item != null)
						{
							String uri;
							uri = item.uri;

							// Fix invalid states
							boolean isCurrent;
							isCurrent = item.isSameItem(current);

							if (owner.audioCacheService.hasItem(uri))
							{
								CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
								if (cacheItem.downloaded)
								{
									// A downloaded flag is cleared when the keep-downloads setting
									// is off or when the file at the cache path no longer exists.
									if (!autoDelete || owner.audioCacheService == null || uri == null || uri.length() <= 0 || !(new File(owner.audioCacheService.getPath(uri)).exists()))
									{
										owner.audioCacheService.setDownloaded(uri, false);
										success = true; // Force cache UI update
									}
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued items start downloading only when auto-download is on and
								// they are cacheable and not live. Rows still marked PLAYING or
								// STREAMING that are not the service's current track are reset to
								// STOPPED.
								if (autoDownload && cacheState == CacheItem.CacheState.QUEUED)
								{
									if (item.isCacheable() && !item.type.isLive())
										owner.audioCacheService.download(item.uri, false, false);
								} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									if (!currentInPlaylist || !isCurrent)
									{
										owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										success = true; // Force cache UI update
									}
								}
							}

							// The current track's state is copied from the service: STREAMING or
							// PLAYING while playing, PAUSED while paused; a stopped service leaves
							// it unchanged.
							if (currentInPlaylist && isCurrent)
							{
								if (owner.audioService.isPlaying())
								{
									if (owner.audioService.isStreaming())
									{
										owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										success = true; // Force cache UI update
									}
									else
									{
										owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										success = true; // Force cache UI update
									}
								}
								else if (owner.audioService.isPaused())
								{
									owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									success = true; // Force cache UI update
								}
							}
						}
					}
				}
				// When no service, assume we are not playing and fix states
				else
				{
					// Without a service only the downloaded flags are checked; playback states are
					// left alone.
					count = owner.playlist.size();
					for (int i = 0; i < count && !this.isCancelled(); ++i)
					{
						AudioItem item;
						item = owner.playlist.getItem(i);
						if (item != null)
						{
							String uri;
							uri = item.uri;
							if (owner.audioCacheService.hasItem(uri))
							{
								CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
								if (cacheItem.downloaded)
								{
									if (!autoDelete || owner.audioCacheService == null || uri == null || uri.length() <= 0 || !(new File(owner.audioCacheService.getPath(uri)).exists()))
									{
										owner.audioCacheService.setDownloaded(uri, false);
										success = true; // Force cache UI update
									}
								}
							}
						}
					}
				}
			}
			return new Boolean(success);
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			// A cancelled task or an unchanged cache leaves the list as it is.
			if (!this.isCancelled() && result && owner.recyclerView != null)
			{
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
		// Intentionally does nothing
	}

	/**
	 * Share stays as an always-shown action or is removed; refresh is kept only when the playlist
	 * needs it, and an animation requested earlier starts now that refreshItem exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater;

		inflater = this.getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareMenuShown)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				startRefreshAnimation();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Options that are not marked handled, including the two shuffle items, also reach the base
	 * class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		String title;
		boolean handled = false;

		switch (item.getItemId())
		{
			case R.id.share:
				String trackDescription = "";
				// Share text: with a track loaded in the service it is the listening-to line for
				// the current title (skipped when the title is empty or the no-track string),
				// followed by a space and the URI when the item shows it. Otherwise the playlist's
				// current item is described.
				if (audioService != null && audioService.hasTrack()) {
					title = audioService.getCurrentTitle();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						trackDescription += getString(R.string.listening_to, title);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.showUri())
					{
						if (trackDescription.length() > 0)
							trackDescription += " ";
						trackDescription += audioItem.uri;
					}
				}
				else
				{
					if (playlist == null || playlist.getCurrentIndex() == -1) {
						trackDescription = "";
					} else {
						trackDescription = describeTrack(playlist.getCurrentItem());
					}
				}
				if (trackDescription.length() == 0)
				{
					String appName = AppInfo.getActivityName(this, activityIndex);
					trackDescription = getString(R.string.listening_to, appName);
				}
				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
				startActivity(shareIntent);
				handled = true;
				break;
			case R.id.refresh:
				// Refresh saves the list position first, so the rebuilt list scrolls back to the
				// same row.
				this.saveListPosition();
				this.expandPlaylist();
				analyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			// The shuffle items change order without a toast and leave handled false.
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.stop:
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			// Going to the current track only shows a toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Fills dialog 2 from the stored track info fields, and for dialog 3 starts the info lookup
	 * that will later replace it with dialog 2.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		TextView tv;

		if (id == 2)
		{
			// Nothing is filled unless the dialog is marked as showing and its view was inflated
			// by onCreateDialog.
			if (showingTrackInfo && trackInfoView != null)
			{
				View itemViewHeading;
				View itemViewLine;
				tv = trackInfoView.findViewById(R.id.title_text);
				if (tv != null)
				{
					// An empty or missing title shows a placeholder string. Every other section,
					// with its heading and divider, is hidden when its text is empty.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						tv.setText(trackInfoTitle);
					}
					else
					{
						tv.setText(getString(R.string.track_has_no_title));
					}
				}

				itemViewHeading = trackInfoView.findViewById(R.id.artist_heading);
				itemViewLine = trackInfoView.findViewById(R.id.artist_line);
				tv = trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (itemViewHeading != null)
						itemViewHeading.setVisibility(View.VISIBLE);
					if (itemViewLine != null)
						itemViewLine.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (itemViewHeading != null)
						itemViewHeading.setVisibility(View.GONE);
					if (itemViewLine != null)
						itemViewLine.setVisibility(View.GONE);
					if (tv != null)
					{
						tv.setVisibility(View.GONE);
					}
				}

				itemViewHeading = trackInfoView.findViewById(R.id.album_heading);
				itemViewLine = trackInfoView.findViewById(R.id.album_line);
				tv = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (itemViewHeading != null)
						itemViewHeading.setVisibility(View.VISIBLE);
					if (itemViewLine != null)
						itemViewLine.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (itemViewHeading != null)
						itemViewHeading.setVisibility(View.GONE);
					if (itemViewLine != null)
						itemViewLine.setVisibility(View.GONE);
					if (tv != null)
					{
						tv.setVisibility(View.GONE);
					}
				}

				itemViewHeading = trackInfoView.findViewById(R.id.year_heading);
				itemViewLine = trackInfoView.findViewById(R.id.year_line);
				tv = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (itemViewHeading != null)
						itemViewHeading.setVisibility(View.VISIBLE);
					if (itemViewLine != null)
						itemViewLine.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (itemViewHeading != null)
						itemViewHeading.setVisibility(View.GONE);
					if (itemViewLine != null)
						itemViewLine.setVisibility(View.GONE);
					if (tv != null)
					{
						tv.setVisibility(View.GONE);
					}
				}

				itemViewHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				itemViewLine = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (itemViewHeading != null)
						itemViewHeading.setVisibility(View.VISIBLE);
					if (itemViewLine != null)
						itemViewLine.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (itemViewHeading != null)
						itemViewHeading.setVisibility(View.GONE);
					if (itemViewLine != null)
						itemViewLine.setVisibility(View.GONE);
					if (tv != null)
					{
						tv.setVisibility(View.GONE);
					}
				}

				itemViewHeading = trackInfoView.findViewById(R.id.description_heading);
				itemViewLine = trackInfoView.findViewById(R.id.description_line);
				tv = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (itemViewHeading != null)
						itemViewHeading.setVisibility(View.VISIBLE);
					if (itemViewLine != null)
						itemViewLine.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);
						// Restore the saved scroll position
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Posting the scroll defers it until the queued layout has run, so the
							// restored offset is applied to laid-out content.
							scrollView.post(
								new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								}
							);
						}
					}
				}
				else
				{
					if (itemViewHeading != null)
						itemViewHeading.setVisibility(View.GONE);
					if (itemViewLine != null)
						itemViewLine.setVisibility(View.GONE);
					if (tv != null)
					{
						tv.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3)
		{
			// Without a pending item, the progress dialog is removed by a posted runnable and a
			// toast is shown.
			if (pendingTrackItem != null)
			{
				final AudioItem audioItem;
				audioItem = pendingTrackItem;
				// Live streams are queried for server status, other items for file metadata. Each
				// path ends with dialog 3 removed and dialog 2 shown.
				if (audioItem.type.isLive())
				{
					// A source that failed last time is not queried again: it is shown with an
					// empty status, which displays only the title and description.
					if (isNewSource(audioItem.uri))
					{
						pendingTrackItem = audioItem;
						ServerInfoTask.StreamInfoCallback callback = new ServerInfoTask.StreamInfoCallback()
						{
							@Override
							public void onStatus(ServerStatus status)
							{
								showTrackInfo(audioItem, status);
							}

							@Override
							public void onError(String source, int error)
							{
								// Errors -1 and -3 record the source so the next request for it
								// skips the network. Other errors record nothing.
								switch (error)
								{
									case -3:
									case -1:
										lastFailedSource = source;
										break;
									default:
										break;
								}
							}
						};
						ServerInfoTask serverInfoTask = new ServerInfoTask(callback);
						trackInfoTask = serverInfoTask;
						serverInfoTask.execute(new String[] { audioItem.uri });
					}
					else
					{
						// Assume last error
						showTrackInfo(audioItem, ServerStatus.empty());
					}
				}
				else
				{
					pendingTrackItem = audioItem;

					// The metadata callback removes the progress dialog, takes artist, album and
					// year from the result (empty when the result is null) and shows dialog 2 with
					// the item's title and description.
					TrackInfoCallback callback = new TrackInfoCallback()
					{
						@Override
						public void onTrackInfo(MetadataResult metadataItem)
						{
							removeDialog(3); // Dismiss progress dialog
							pendingTrackItem = null;
							trackInfoTitle = audioItem.title;
							if (metadataItem != null)
							{
								trackInfoArtist = metadataItem.artist;
								trackInfoAlbum = metadataItem.album;
								trackInfoYear = metadataItem.year;
							}
							else
							{
								trackInfoArtist = "";
								trackInfoAlbum = "";
								trackInfoYear = "";
							}
							trackInfoShoutcast = "";
							trackInfoDescription = audioItem.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							trackInfoTask = null;
							showDialog(2); // Show info dialog
						}
					};
					// Assets are opened by path inside the playlist folder. Example: folder
					// "music" and uri "a.mp3" give "music/a.mp3"; an empty or null folder leaves
					// the uri as it is.
					if (audioItem.isAsset())
					{
						AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
						trackInfoTask = assetTask;

						try
						{
							String path = audioItem.uri;
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder))
							{
								path = folder + "/" + path;
							}

							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						}
						catch (IOException e)
						{
							// When the asset cannot be opened, the dialog shows the item's own
							// title and description with empty metadata, posted to the handler
							// like the other results.
							e.printStackTrace();

							// Fallback: show item's description
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null)
							{
								handler.post(
									new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(3);
											pendingTrackItem = null;
											trackInfoTask = null;
											trackInfoTitle = audioItem.title;
											trackInfoArtist = "";
											trackInfoAlbum = "";
											trackInfoYear = "";
											trackInfoShoutcast = "";
											trackInfoDescription = audioItem.description;
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(2);
										}
									}
								);
							}
						}
					}
					else
					{
						// Other items are read remotely from their URI by a separate task.
						RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
						trackInfoTask = remoteTask;
						remoteTask.execute(new String[] { audioItem.uri });
					}
				}
			}
			else
			{
				if (handler != null)
				{
					handler.post(
						new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(3);
								Toast.makeText(Radio193450.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
							}
						}
					);
				}
			}
		}
	}

	/**
	 * Builds dialog 2 (track info) and dialog 3 (progress). Both are created once per id and
	 * updated afterwards in onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		DialogInterface.OnClickListener clickCallback;
		DialogInterface.OnCancelListener cancelCallback;
		ProgressDialog progressDialog;
		Dialog dialog = null;

		switch (id)
		{
			case 2: // Track info dialog
				// trackInfoView is replaced each time dialog 2 is created; onPrepareDialog and
				// onSaveInstanceState read it later.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				clickCallback = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}
				};
				cancelCallback = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				};
				dialog = new AlertDialog.Builder(this)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, clickCallback)
					.setOnCancelListener(cancelCallback)
					.create();
				break;
			case 3:
				// The progress dialog is indeterminate; it has no buttons, so it is cancelled with
				// back or a touch outside.
				progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				cancelCallback = new android.content.DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(android.content.DialogInterface dialog)
					{
						// When removing dialog from here we must also release dialog state
						if (trackInfoTask != null)
						{
							// Cancelling stops the running lookup and removes the dialog, so a
							// later showDialog(3) creates it again and starts a new lookup. With
							// no task running, cancel does nothing further here.
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				};
				progressDialog.setOnCancelListener(cancelCallback);
				break;
			default:
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	/**
	 * Clears the pending lookup at once, then posts the dialog change, because the status callback
	 * may run off the UI thread.
	 */
	private void showTrackInfo(final AudioItem item, final ServerStatus status) {
		pendingTrackItem = null;
		trackInfoTask = null;

		// Callback can be called from background thread
		if (handler != null) {
			handler.post(
					new Runnable() {
						@Override
						public void run() {
							removeDialog(3); // Dismiss progress dialog

							// A null or empty status shows only the title, with no server section.
							if (status == null || status == ServerStatus.empty())
							{
								trackInfoTitle = item.title;
								trackInfoShoutcast = "";
							}
							else
							{
								// Example: item title "Station" and server name "Main" give
								// "Station", two line separators, then "Main". The server section
								// lists status, current and unique listeners, peak, maximum and
								// bitrate on separate lines.
								final String newLine = System.getProperty("line.separator");

								if (status.getName().length() > 0) {
									trackInfoTitle = item.title + newLine + newLine + status.getName();
								}
								else
								{
									trackInfoTitle = item.title;
								}
								String playbackStatus = status.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
								String activeListeners = getString(R.string.metadata_current_listeners, status.currentListeners, status.uniqueListeners);
								String peakListeners = getString(R.string.metadata_peak_listeners, status.peakListeners);
								String maximumListeners = getString(R.string.metadata_max_listeners, status.maxListeners);
								String bitrate = getString(R.string.metadata_bitrate, status.bitrate);
								trackInfoShoutcast = playbackStatus + newLine + activeListeners + newLine + peakListeners + newLine + maximumListeners + newLine + bitrate;
							}

							// Set track info and show info dialog
							trackInfoArtist = "";
							trackInfoAlbum = "";
							trackInfoYear = "";
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;

							showDialog(2); // Show info dialog
							isNewSource(item.uri);
						}
					}
			);
		}
	}

	/**
	 * Builds "title (artist, album, year)" with only the parts that are present, adds the URI when
	 * the item shows it, and wraps the result in the listening-to string. Example: title "Song",
	 * artist "A", year "1999" gives "Song (A, 1999)".
	 */
	private String describeTrack(AudioItem audioItem)
	{
		String trackDescription = "";
		if (audioItem != null)
		{
			if (audioItem.title != null && audioItem.title.length() > 0)
			{
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;

				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				trackDescription += audioItem.title;
				if (hasArtist || hasAlbum || hasYear)
				{
					trackDescription += " (";
					if (hasArtist)
					{
						trackDescription += artist;
						if (hasAlbum)
							trackDescription += ", " + album;
						if (hasYear)
							trackDescription += ", " + year;
					}
					else if (hasAlbum)
					{
						trackDescription += album;
						if (hasYear)
							trackDescription += ", " + year;
					}
					else
					{
						if (hasYear)
							trackDescription += year;
					}
					trackDescription += ")";
				}
				if (audioItem.showUri())
				{
					if (trackDescription.length() > 0)
						trackDescription += " ";
					trackDescription += audioItem.uri;
				}
			}
			else
			{
				// Without a title the URI alone is used; with neither, the listening-to string
				// gets an empty argument.
				String source = audioItem.uri;
				if (source != null && source.length() > 0)
					trackDescription = audioItem.uri;
			}
		}
		return getString(R.string.listening_to, trackDescription);
	}

	/**
	 * Gives "radio_event".
	 */
	private static String analyticsEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio193450_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	/**
	 * maxAge is in milliseconds and is passed to the manager with the playlist file name; the
	 * manager answers with a LOADED or NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent;
		intent = new Intent("com.zentetix.alge017.Radio193450.PlaylistManager.action.LOAD", null, this, Radio193450_PlaylistManager.class);
		intent.putExtra("com.zentetix.alge017.PlaylistManager.extra.FILENAME", "Radio193450_playlist.json");
		intent.putExtra("com.zentetix.alge017.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Negative positions, such as RecyclerView's -1 for no position, are ignored.
	 */
	@Override
	public void onItemClick(int position)
	{
		if (position >= 0)
		{
			playTrack(position);
			analyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Only valid positions get a menu. Each entry uses its action as group id and position as item
	 * id, which onContextItemSelected decodes. Track info is added only when the item exists, and
	 * ringtone also needs phone service.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu contextMenu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null)
			{
				contextMenu.setHeaderTitle(audioItem.title);
				contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasPhoneService()) {
				contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareAllowed) {
				contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Moves the playlist to position and asks the service to start that index without auto-play.
	 * Nothing is sent when the adapter has no item there or the service is not connected yet.
	 */
	private void playTrack(int position)
	{
		if (playlist != null)
			playlist.setCurrentIndex(position);
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item;
		item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(audioService.getStartAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.zentetix.alge017.extra.TRACK_INDEX", position);
			startService(playIntent);
			// The title view is dropped so updatePlaybackUi sets the title from the service again.
			trackTitleView = null;
			// When the service is not bound yet, the same play intent is used to bind; the
			// connection callback then refreshes the UI.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(playIntent, audioServiceConnection, 1);
			}
			else
			{
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Hands the manager an empty playlist shell with this screen's path, order and class, passes
	 * the resource array ids to fill it, and asks for it to be saved afterwards. The refresh
	 * animation runs until the EXPANDED or ERROR broadcast.
	 */
	private void expandPlaylist()
	{
		Intent intent;
		Playlist.PlaylistBuilder builder;
		intent = new Intent("com.zentetix.alge017.Radio193450.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio193450_PlaylistManager.class);
		builder = new Playlist.PlaylistBuilder(this);
		// Required
		builder.path = "Radio193450/radio_playlist_692036_657151_193450";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.playbackOrder = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.activityClassName = getClass().getName();
		// The shell is passed through the manager's static current playlist, not through the
		// intent.
		Radio193450_PlaylistManager.setCurrentPlaylist(builder.build());
		// Service related
		intent.putExtra("com.zentetix.alge017.PlaylistManager.extra.FILES_RES_ID", R.array.Radio193450_track_files);
		intent.putExtra("com.zentetix.alge017.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio193450_track_titles);
		intent.putExtra("com.zentetix.alge017.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio193450_track_descriptions);
		intent.putExtra("com.zentetix.alge017.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio193450_track_types);
		intent.putExtra("com.zentetix.alge017.PlaylistManager.extra.FILENAME", "Radio193450_playlist.json");
		intent.putExtra("com.zentetix.alge017.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Installs the manager's current playlist, keeps the service's current track when the service
	 * plays a matching list, redraws the list, and saves a loaded playlist again.
	 */
	private void changePlaylist(boolean loaded)
	{
		boolean playlistEqualsService;

		// Push the new playlist to the service when it plays the old one or none
		playlistEqualsService = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));

		Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
		Playlist.PlaybackOrder playbackOrder = getPlaylistMode();
		Playlist newPlaylist = Radio193450_PlaylistManager.getCurrentPlaylist();

		if (newPlaylist != null)
		{
			// Set playlist info before setting playlist model
			playlist = newPlaylist;
			// Repeat is reset to OFF on every change, while the playback order is carried over
			// from the previous playlist or the service.
			playlist.repeatMode = repeatMode;
			playlist.playbackOrder = playbackOrder;

			// Change playlist model
			if (audioService != null && playlist != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean applyToService = true;

				if (servicePlaylist != null)
				{
					Playlist.isDebugEnabled();
					// When the service's list does not match the new one but isSameAs it, the
					// service's current item is looked up in the new list, first by item and then
					// by URI, and that index becomes current. A list that is not the same is left
					// alone.
					if (!servicePlaylist.matches(playlist))
					{
						// Set service to current item if playing from the same playlist
						if (servicePlaylist.isSameAs(newPlaylist))
						{
							// Set playlist from state and item
							int restoredIndex = servicePlaylist.getCurrentIndex();
							// The service's own index is kept only when its item equals the
							// service's current item. Example: the service is on index 3 but its
							// current item is at 5 in the new list, so 5 is used; an index not
							// found stays -1 and is not applied.
							if (restoredIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(restoredIndex), audioService.getCurrentItem()))
							{
								AudioItem currentItem;
								currentItem = audioService.getCurrentItem();
								restoredIndex = -1;
								if (currentItem != null)
								{
									restoredIndex = newPlaylist.indexOf(currentItem);
									if (restoredIndex == -1)
										restoredIndex = newPlaylist.indexOf(currentItem.uri);
								}
							}

							if (newPlaylist.isValidIndex(restoredIndex))
								newPlaylist.setCurrentIndex(restoredIndex);
						}
						else
						{
							// The service plays an unrelated playlist
							applyToService = false;
						}
					}
					// The new playlist takes the service's player state, so rows show the right
					// state before the service gets the list.
					if (applyToService)
						newPlaylist.playerState = audioService.getPlaybackState();
				}

				if (applyToService)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
				}
			}

			// Change list model
			refreshList();

			if (loaded)
			{
				// Save the playlist (overwrites on expand)
				savePlaylist();
			}

			// Computed before the local playlist was replaced, this is true when the service held
			// no playlist or held one isSameAs the old local one.
			if (playlistEqualsService)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
			}

			// Only a loaded playlist refreshes the controls and restarts the blinker for a paused
			// session; an expanded one just stops the refresh animation below.
			if (loaded)
			{
				updatePlaybackUi();
				if (audioService != null && isCurrentPlaylistPlaying())
				{
					AudioService.PlaybackState playbackState = audioService.getPlaybackState();
					if (playbackState == AudioService.PlaybackState.Paused)
					{
						if (timeBlinker != null)
							timeBlinker.start();
					}
				}
			}
		}

		// The refresh animation ends after an expansion even when the manager returned no
		// playlist.
		if (!loaded)
			stopRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use or swaps its playlist, then scrolls to the row saved by
	 * saveListPosition (0 when none is saved).
	 */
	private void refreshList()
	{
		// Initialize adapter if none
		if (recyclerView != null)
		{
			if (recyclerView.getAdapter() == null)
			{
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio193450));
			}
			else
			{
				PlaylistAdapter myAdapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (myAdapter != null)
					myAdapter.setPlaylist(playlist);
			}
			SharedPreferences preferences = getPreferences(0);
			if (preferences != null)
			{
				int savedIndex = preferences.getInt("listIndex", 0);
				if (layoutManager != null)
					layoutManager.scrollToPosition(savedIndex);
			}

			// Same one-time auto-play as on service connect: it starts track 0 when the service is
			// stopped or paused on another playlist.
			if (initialLoad && playlist != null && audioService != null)
			{
				boolean playlistEqualsService;
				playlistEqualsService = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistEqualsService))
					playTrack(0);
				initialLoad = false;
			}
		}
	}

	/**
	 * Stores the first fully visible row, 0 when none is fully visible, in this activity's private
	 * preferences, together with the playlist's player state and current index.
	 */
	private void saveListPosition()
	{
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences preferences = getPreferences(0);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The playlist is handed over through the manager's static current playlist before the service
	 * starts, so the SAVE action writes this instance.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.zentetix.alge017.Radio193450.PlaylistManager.action.SAVE", null, this, Radio193450_PlaylistManager.class);
		intent.putExtra("com.zentetix.alge017.PlaylistManager.extra.FILENAME", "Radio193450_playlist.json");
		Radio193450_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Only acts when the service holds this playlist. The title is set only when trackTitleView is
	 * null, the time is set once, and positionUpdater keeps it moving while playing.
	 */
	private void updatePlaybackUi()
	{
		if (audioService != null && isCurrentPlaylistPlaying())
		{
			if (audioService.hasTrack())
			{
				if (trackTitleView == null)
					setTrackTitle(audioService.getCurrentTitle());
				int position;
				position = audioService.getPosition();
				if (position != -1)
					setCurrentTimeText(TimeFormat.format(position));
				else
					setCurrentTimeText("0:00");
				if (audioService.isPlaying() && currentTimeView != null)
				{
					// Continue updating text view every second
					currentTimeView.postDelayed(positionUpdater, 1000);
				}
			}
			else
			{
				setCurrentTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The order comes from the local playlist, then the service, and is SEQUENTIAL when neither
	 * exists.
	 */
	private Playlist.PlaybackOrder getPlaylistMode()
	{
		Playlist.PlaybackOrder playbackOrder = null;

		if (playbackOrder == null)
		{
			if (playlist != null)
			{
				playbackOrder = playlist.playbackOrder;
			}
			else if (audioService != null)
			{
				playbackOrder = audioService.getPlaybackOrder();
			}
			else
			{
				playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
			}
		}

		return playbackOrder;
	}

	/**
	 * Expands the refresh action view when the menu item exists; otherwise the request is kept in
	 * startProgressWhenReady for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		}
		else
		{
			// Start once the menu item exists
			startProgressWhenReady = true;
		}
	}

	/**
	 * Clears the deferred request too, so a menu created later does not start a finished
	 * animation.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Stores the request code and position, then asks the user to open the write-settings screen.
	 * Refusing or cancelling clears both, and accepting continues in onActivityResult under
	 * request code 50.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int position)
	{
		// Both are kept for use after the settings screen returns.
		pendingRequestCode = requestCode;
		pendingItemIndex = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.zentetix.alge017"));
								startActivityForResult(intent, 50);
								break;
							default:
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
						}
					}},

				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}}
		);
	}

	/**
	 * With storage permission the sound is set at once and the pending pair is cleared. Otherwise
	 * the request code is reused as the permission request code, so onRequestPermissionsResult can
	 * tell the sound type apart.
	 */
	private void setSoundWithPermission(int requestCode, int position)
	{
		pendingRequestCode = requestCode;
		pendingItemIndex = position;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
		{
			// Request codes 1, 2 and 3 map to ringtone types 1, 2 and 4
			switch (requestCode)
			{
				case 1:
					setAsSound(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
		else
		{
			// When the platform asks for a rationale, the request is made only after the user
			// confirms; otherwise it is made directly.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_NEGATIVE:
									pendingRequestCode = -1;
									pendingItemIndex = -1;
									break;
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Radio193450.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
									break;
								default:
									pendingRequestCode = -1;
									pendingItemIndex = -1;
									break;
							}
						}},

					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingRequestCode = -1;
							pendingItemIndex = -1;
						}}
				);
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		}
	}

	/**
	 * Code 50 is the write-settings screen. If the grant is there now, the stored sound request is
	 * retried, which then checks storage permission; if not, the request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case 50:
				if (canWriteSettings())
				{
					if (pendingRequestCode != -1 && pendingItemIndex != -1)
						setSoundWithPermission(pendingRequestCode, pendingItemIndex);
				}
				else
				{
					pendingRequestCode = -1;
					pendingItemIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * One click listener serves both buttons, which tell themselves apart by the which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickCallback, DialogInterface.OnCancelListener cancelCallback)
	{
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickCallback)
			.setNegativeButton(android.R.string.cancel, clickCallback)
			.setOnCancelListener(cancelCallback)
			.create()
			.show();
	}

	/**
	 * Needs mounted external storage, a playlist and a valid position. Live streams and, on
	 * devices without a phone, ringtones are refused with a toast; anything else is passed to
	 * SetRingtoneService with the item, the playlist folder and the sound type.
	 */
	private void setAsSound(int position, int soundType)
	{
		AudioItem audioItem;

		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				audioItem = null;
				if (playlist.isValidIndex(position))
					audioItem = playlist.getItem(position);
				if (audioItem != null)
				{
					if (audioItem.type.isLive())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
					}
					else if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.zentetix.alge017.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.zentetix.alge017.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.zentetix.alge017.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps a ringtone type to its display name for toasts; any other type throws, for example 3.
	 */
	private String soundTypeName(int soundType)
	{
		switch (soundType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
		}
		throw new IllegalArgumentException("Invalid type: " + soundType);
	}

	/**
	 * True whenever both exist and the service holds a playlist isSameAs this one, whatever the
	 * playback state; all broadcast handling and control updates depend on it.
	 */
	private boolean isCurrentPlaylistPlaying()
	{
		boolean isCurrent = false;

		if (audioService != null)
		{
			if (playlist != null)
			{
				isCurrent = playlist.isSameAs(audioService.getPlaylist());
			}
		}

		return isCurrent;
	}

	/**
	 * The view is looked up lazily, so calls before inflation or after the layout lacks the view
	 * do nothing.
	 */
	private void setCurrentTimeText(String currentTime)
	{
		if (currentTimeView == null)
			currentTimeView = findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(currentTime);
	}

	/**
	 * statusText is updated even when the view is missing, so the text is still saved and
	 * restored.
	 */
	private void setTrackTitle(String trackTitle) {
		statusText = trackTitle;
		if (trackTitleView == null)
			trackTitleView = findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(trackTitle);
	}

	/**
	 * Applies the mode to the service and the local playlist, then writes it under REPEAT_MODE in
	 * the shared audio preferences; a null or empty message skips the toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		SharedPreferences preferences = getSharedPreferences("com.zentetix.alge017.AudioActivity", MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * The order is set on both the local playlist and the service's playlist, which may be
	 * different objects, and saved under PLAYLIST_MODE.
	 */
	private void setPlaylistMode(Playlist.PlaybackOrder playbackOrder, String message)
	{
		if (playlist != null)
			playlist.playbackOrder = playbackOrder;
		Playlist currentPlaylist = null;
		if (audioService != null)
			currentPlaylist = audioService.getPlaylist();
		if (currentPlaylist != null)
			currentPlaylist.playbackOrder = playbackOrder;
		SharedPreferences preferences = getSharedPreferences("com.zentetix.alge017.AudioActivity", MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", playbackOrder.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * One Toast is reused, so repeated presses replace the text rather than queue new toasts.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Pause shows only when playing and the service holds this playlist; otherwise play shows. The
	 * stop button is not changed.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		if (isPlaying && isCurrentPlaylistPlaying()) {
			isPlaying = true;
		} else {
			isPlaying = false;
		}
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
	 * False for null and for the source that last failed, so only such a source skips the live
	 * info query.
	 */
	private boolean isNewSource(String source) {
		return source != null && !source.equals(lastFailedSource);
	}

}
