/*
 * Drives AudioService through the Audio356551 screen under Robolectric, then tests the service's
 * own rules directly. setUp serves binds and registers the screen's tracks. It also sets
 * ShadowMediaPlayer so BAD_OPEN throws an IOException when opened and BAD_PLAY reports
 * MEDIA_ERROR_UNKNOWN one millisecond into playback. Each service broadcast is recorded in events
 * as "NAME:value". The user-level tests tap rows, buttons and menus and wait with Host.runUntil.
 * The rule tests build a playlist with playing, send intents straight to onStartCommand through
 * command, and move the main looper's clock with advance.
 */
package com.quavero.laguostkoki2kecil.mp3ceria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Playback as a user runs it from Audio356551, then the service's own rules. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * Prefix for actions and extras. The receiver below strips X plus "broadcast.", ten
	 * characters, so X + "broadcast.STATE_CHANGED" is recorded as "STATE_CHANGED".
	 */
	private static final String X = "com.quavero.laguostkoki2kecil.mp3ceria.";
	/** One track fails on opening, the other a moment after it starts. */
	private static final String BAD_OPEN = "http://localhost/bad-open.mp3";
	private static final String BAD_PLAY = "http://localhost/bad-play.mp3";

	private final Context app = RuntimeEnvironment.getApplication();
	private final List<String> events = new ArrayList<>();

	@Before
	public void setUp() throws IOException {
		Host.serveBinds();
		Host.registerTracks("Audio356551");
		ShadowMediaPlayer.addException(DataSource.toDataSource(BAD_OPEN), new IOException("unreadable"));
		// The arguments are the track's duration and a preparation delay of 0.
		ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(Host.TRACK_MILLISECS, 0);
		// Schedules the error at an offset of 1 ms into playback, so the track opens and starts
		// before it fails.
		failing.scheduleErrorAtOffset(1, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(BAD_PLAY), failing);
		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String name : new String[] { "STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "ERROR" }) {
			filter.addAction(X + "broadcast." + name);
		}
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Reads the value of the first key in the extras' key set, so the recorded value
				// is the one extra these broadcasts carry; for example, "STATE_CHANGED:Paused".
				Object value = intent.getExtras().get(intent.getExtras().keySet().iterator().next());
				events.add(intent.getAction().substring(X.length() + 10) + ":" + value);
			}
		}, filter);
	}

	private AudioService service() {
		return Host.service(AudioService.class);
	}

	/** A fresh install's screen once its playlist is expanded: Morning, Dusk, Twilight, Local Radio. */
	private static Audio356551 open(ActivityController<Audio356551> controller) {
		// setup runs the screen through create, start and resume; the list is then expanded
		// asynchronously, hence the wait for four rows.
		Audio356551 screen = controller.setup().get();
		Host.runUntil(() -> rows(screen).getAdapter() != null && rows(screen).getAdapter().getItemCount() == 4);
		return screen;
	}

	private static RecyclerView rows(Audio356551 screen) {
		RecyclerView rows = screen.findViewById(R.id.recycler);
		// The list is measured and laid out at 480 by 800 on every call, so view holders exist for
		// rows added since the last call; findViewHolderForAdapterPosition returns null for rows
		// not laid out.
		rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		rows.layout(0, 0, 480, 800);
		return rows;
	}

	private void tapRow(Audio356551 screen, int row) {
		rows(screen).findViewHolderForAdapterPosition(row).itemView.performClick();
		// The wait ends only when the playlist's current entry is the tapped row, not merely when
		// something is playing.
		Host.runUntil(() -> service().isPlaying() && service().getPlaylist().isCurrent(row));
	}

	/** The toolbar's options menu, once the toolbar has been drawn. */
	private static Menu menu(Audio356551 screen) {
		// Idling 100 ms of looper time runs any pending toolbar work before the menu is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
	}

	private static String text(Audio356551 screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static boolean shows(Audio356551 screen, int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void tappingARowPlaysItsTrackInTheForegroundAndTheScreenFollows() {
		Audio356551 screen = open(Robolectric.buildActivity(Audio356551.class));
		// Row 1 is Dusk; the checks cover the screen's title, buttons, times and bold row, and the
		// foreground notification's text and tap target.
		tapRow(screen, 1);
		assertEquals("Dusk", text(screen, R.id.track_title));
		assertTrue(shows(screen, R.id.pause) && !shows(screen, R.id.play));
		assertEquals("0:03", text(screen, R.id.time_total));
		assertEquals(Host.TRACK_MILLISECS, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
		TextView title = rows(screen).findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.row_title);
		assertEquals(Typeface.BOLD, title.getTypeface().getStyle());

		Notification notification = shadowOf(service()).getLastForegroundNotification();
		assertEquals("Dusk", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(Audio356551.class.getName(), opens.getComponent().getClassName());
		// The notification opens Audio356551 with fromNotification set, so the screen can tell
		// where it was opened from.
		assertTrue(opens.getBooleanExtra("fromNotification", false));
	}

	@Test
	public void theControlButtonsAndTheSeekBarDriveTheService() {
		Audio356551 screen = open(Robolectric.buildActivity(Audio356551.class));
		tapRow(screen, 0);
		// Cleared after the tap, so events holds only the sequence the controls produce.
		events.clear();
		screen.findViewById(R.id.pause).performClick();
		Host.runUntil(() -> service().isPaused() && shows(screen, R.id.play));
		screen.findViewById(R.id.play).performClick();
		Host.runUntil(() -> service().isPlaying() && shows(screen, R.id.pause));
		screen.findViewById(R.id.next).performClick();
		Host.runUntil(() -> service().isPlaying() && "Dusk".equals(text(screen, R.id.track_title)));
		screen.findViewById(R.id.prev).performClick();
		Host.runUntil(() -> service().isPlaying() && "Morning".equals(text(screen, R.id.track_title)));

		SeekBar seekBar = screen.findViewById(R.id.seekbar);
		// Calls the listener directly with fromUser true, as a drag would, then idles so the seek
		// reaches the service.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2000, service().getPosition());
		assertEquals("0:02", text(screen, R.id.time_current));

		shadowOf(screen).clickMenuItem(R.id.stop);
		Host.runUntil(() -> service().isStopped());
		assertTrue(shows(screen, R.id.play) && !shows(screen, R.id.pause));
		assertEquals("No track", text(screen, R.id.track_title));
		assertTrue(shadowOf(service()).isForegroundStopped());
		// After a stop, both position and duration read -1.
		assertEquals(-1, service().getPosition());
		assertEquals(-1, service().getDuration());
		// Next and prev each give a text change, then Preparing, then Playing; the seek gives
		// POSITION_CHANGED:2000, and the stop gives Stopped and an empty now-playing text.
		assertEquals(Arrays.asList("STATE_CHANGED:Paused", "STATE_CHANGED:Playing",
			"NOW_PLAYING_TEXT_CHANGED:Dusk", "STATE_CHANGED:Preparing", "STATE_CHANGED:Playing",
			"NOW_PLAYING_TEXT_CHANGED:Morning", "STATE_CHANGED:Preparing", "STATE_CHANGED:Playing",
			"POSITION_CHANGED:2000", "STATE_CHANGED:Stopped", "NOW_PLAYING_TEXT_CHANGED:"), events);
	}

	@Test
	public void shuffleAndRepeatAreSetFromIndicatorsAndMenuAndShownOnTheNextStart() {
		Audio356551 screen = open(Robolectric.buildActivity(Audio356551.class));
		screen.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		screen.findViewById(R.id.indicator_repeat).performClick();
		assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service().getShuffleMode());

		// A second screen reads the modes from the service. Its repeat indicator has the same
		// colour filter as the prev button, and its menu checks all-tracks and shuffle-off.
		Audio356551 next = open(Robolectric.buildActivity(Audio356551.class));
		ImageView repeat = next.findViewById(R.id.indicator_repeat);
		assertEquals(((ImageView) next.findViewById(R.id.prev)).getColorFilter(), repeat.getColorFilter());
		Menu menu = menu(next);
		next.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked() && menu.findItem(R.id.shuffle_mode_off).isChecked());
	}

	/** Next from the screen, once the service plays the track it asks for. */
	private String next(Audio356551 screen) {
		screen.findViewById(R.id.next).performClick();
		// Waits until the screen's title matches the service's track, so the returned title is the
		// one the screen shows.
		Host.runUntil(() -> service().isPlaying() && text(screen, R.id.track_title).equals(service().getNowPlayingText()));
		return service().getNowPlayingText();
	}

	@Test
	public void shuffleKeepsEachRowsTrackAndNextFollowsThePlayOrder() throws IOException {
		// Adds the stream that becomes the fourth row, Local Radio.
		Host.registerTracks("Audio356551", "http://localhost:8000/");
		List<String> titles = Arrays.asList("Morning", "Dusk", "Twilight", "Local Radio");
		Audio356551 screen = open(Robolectric.buildActivity(Audio356551.class));
		screen.findViewById(R.id.indicator_shuffle).performClick();
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
		// Shuffle does not reorder the rows: each row keeps its title.
		for (int row = 0; row < titles.size(); row++) {
			TextView title = rows(screen).findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.row_title);
			assertEquals(titles.get(row), title.getText().toString());
		}
		tapRow(screen, 2);
		assertEquals("Twilight", service().getNowPlayingText());
		List<String> played = new ArrayList<>(Arrays.asList("Twilight"));
		// Three nexts after Twilight, with repeat set to all, must cover the other three titles,
		// and a fourth returns to Twilight; the shuffled order is a cycle through all four.
		for (int i = 1; i < titles.size(); i++) {
			played.add(next(screen));
		}
		assertTrue(played.containsAll(titles));
		assertEquals("Twilight", next(screen));

		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
		int row = service().getPlaylist().getCurrentIndex();
		// With shuffle off, next takes the following row and wraps around; for example, current
		// index 3 gives (3 + 1) % 4 = 0, Morning.
		assertEquals(titles.get((row + 1) % titles.size()), next(screen));
	}

	@Test
	public void theMenusShareAndGoToTheCurrentTrack() {
		Audio356551 screen = open(Robolectric.buildActivity(Audio356551.class));
		tapRow(screen, 1);
		shadowOf(screen).clickMenuItem(R.id.share);
		Intent shared = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, shared.getAction());
		assertEquals("Listening to Dusk", shared.getStringExtra(Intent.EXTRA_TEXT));
		// A context item with item id 2 and group id 4 shares row 2, Twilight, rather than the
		// playing Dusk.
		RoboMenuItem shareRow = new RoboMenuItem(2);
		shareRow.setGroupId(4);
		screen.onContextItemSelected(shareRow);
		assertEquals("Listening to Twilight", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		shadowOf(screen).clickMenuItem(R.id.goto_current_track);
		// goto_current_track answers with this toast here, even though Dusk was tapped.
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refreshExpandsTheListAgainWhileTheSpinnerRuns() {
		Audio356551 screen = open(Robolectric.buildActivity(Audio356551.class));
		Object before = ((AudioListAdapter) rows(screen).getAdapter()).getItem(1);
		MenuItem refresh = menu(screen).findItem(R.id.refresh);
		screen.onOptionsItemSelected(refresh);
		// The refresh item's action view stays expanded while the list reloads and collapses when
		// it is done.
		assertTrue(refresh.isActionViewExpanded());
		Host.runUntil(() -> !refresh.isActionViewExpanded());
		AudioItem dusk = (AudioItem) ((AudioListAdapter) rows(screen).getAdapter()).getItem(1);
		// Row 1 is a new object that isSameAs the old one, so the list was rebuilt, not kept.
		assertTrue(dusk != before && dusk.isSameAs((AudioItem) before));
	}

	@Test
	public void aRestartKeepsThePlayingStateAndStatusText() {
		ActivityController<Audio356551> controller = Robolectric.buildActivity(Audio356551.class);
		tapRow(open(controller), 1);
		// recreate rebuilds the activity while the service keeps playing.
		controller.recreate();
		Audio356551 screen = controller.get();
		Host.runUntil(() -> shows(screen, R.id.pause) && "Dusk".equals(text(screen, R.id.track_title)));
		assertEquals("0:03", text(screen, R.id.time_total));
		// The screen's preferences hold the state name and the track index, here "Playing" and row
		// 1.
		assertEquals("Playing", screen.getPreferences(0).getString("playerState", null));
		assertEquals(1, screen.getPreferences(0).getInt("currentTrack", -1));
	}

	/** The service playing a list of those tracks, each titled by its uri. */
	private AudioService playing(Playlist.RepeatMode repeat, int index, String... uris) {
		// Each uri is passed as every text field of its track, and every type is FILE.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("rules", "Audio356551/rules");
		builder.ownerClassName = Audio356551.class.getName();
		builder.repeatMode = repeat;
		String[] types = new String[uris.length];
		Arrays.fill(types, "FILE");
		service().setPlaylist(builder.addTracks(uris, uris, uris, types).build());
		command("PLAY", index);
		return service();
	}

	private void command(String action, int index) {
		// onStartCommand is called directly with flags 0 and start id 1; idling then runs the work
		// it posted.
		service().onStartCommand(new Intent(X + "audio.action." + action).putExtra(X + "extra.TRACK_INDEX", index), 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void advance(int millisecs) {
		// Moving the looper clock also moves ShadowMediaPlayer's playback, so one TRACK_MILLISECS
		// step plays a track to its end.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millisecs));
	}

	@Test
	public void theEndOfATrackAdvancesByTheRepeatMode() {
		// With repeat off and starting at index 1, the first end moves to index 2, twilight.wav,
		// and the second end, past the last track, stops the service.
		AudioService service = playing(Playlist.RepeatMode.OFF, 1, "morning.wav", "dusk.wav", "twilight.wav");
		advance(Host.TRACK_MILLISECS);
		assertEquals("twilight.wav", service.getNowPlayingText());
		advance(Host.TRACK_MILLISECS);
		assertTrue(service.isStopped());

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		// With repeat set to all, the end of index 2 wraps around to index 0; switching to
		// one-track then replays morning.wav.
		command("PLAY", 2);
		advance(Host.TRACK_MILLISECS);
		assertEquals("morning.wav", service.getNowPlayingText());
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		advance(Host.TRACK_MILLISECS);
		assertEquals("morning.wav", service.getNowPlayingText());
		assertTrue(service.isPlaying());
	}

	@Test
	public void anErrorIsReportedAndPassedUntilEveryTrackHasFailed() {
		// BAD_OPEN fails at once: an ERROR broadcast is sent and dusk.wav plays next, even with
		// repeat set to one track, with errorCount at 1.
		AudioService service = playing(Playlist.RepeatMode.ONE_TRACK, 0, BAD_OPEN, "dusk.wav");
		assertTrue(events.contains("ERROR:Unable to play this track"));
		assertEquals("dusk.wav", service.getNowPlayingText());
		assertTrue(service.isPlaying());
		assertEquals(1, service.errorCount);

		service.errorCount = 0;
		// Both tracks fail, BAD_OPEN at opening and BAD_PLAY 1 ms in. Even with repeat set to all,
		// the service stops after two errors instead of cycling.
		playing(Playlist.RepeatMode.ALL_TRACKS, 0, BAD_OPEN, BAD_PLAY);
		advance(1);
		assertTrue(service.isStopped());
		assertEquals(2, service.errorCount);
	}

	@Test
	public void aPlayWaitingForAListThatIsExpandedPlaysItFromTheExpandedList() {
		// A load intent for the screen's playlist file, wrapped in an immutable PendingIntent and
		// sent with a PLAY for index 1 of a playlist id.
		Intent load = Audio356551_PlaylistManager.createLoadIntent(app, "Audio356551_playlist.json");
		service().onStartCommand(new Intent(X + "audio.action.PLAY").putExtra(X + "extra.TRACK_INDEX", 1).putExtra(X + "extra.PLAYLIST_ID", "Audio356551/playlist_825835_714185_356551")
			.putExtra(X + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE)), 0, 1);
		// Opening the screen expands the list; the waiting play then takes index 1, Dusk, from the
		// four-entry expanded list.
		open(Robolectric.buildActivity(Audio356551.class));
		Host.runUntil(() -> service().isPlaying());
		assertEquals("Dusk", service().getNowPlayingText());
		assertEquals(4, service().getPlaylist().size());
	}
}
