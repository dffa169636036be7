/*
 * Drives ASVideoView and MediaPlaybackService against the signed-in fixture NAS. nasWithMedia
 * writes the files, registers each download URL with ShadowMediaPlayer as a playable 60-second
 * clip, and binds the app to one service instance that it returns. open clicks a row of the file
 * list and builds the player from the intent that click started. controllerButton and videoPath
 * reach into the player's private controller and the VideoView shadow. The tests cover next and
 * previous wrapping around, audio handed to the service, the service's error rules, and video
 * passed to the service on Home and taken back.
 */
package com.garlano.omninas2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.garlano.omninas2.fileoperator.ASNasFileOperator;
import com.garlano.omninas2.service.MediaPlaybackService;
import com.garlano.omninas2.struct.ASFile;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RealWidgets.RealTabHost.class, RealWidgets.RealTabSpec.class, RealWidgets.RealTabActivity.class })
public class VideoViewTest {
	/**
	 * The NAS files, each registered with the media decoder as playable, and the playback service
	 * that binding reaches (held by the caller, as the system holds a running service).
	 */
	static MediaPlaybackService nasWithMedia(String... names) throws Exception {
		File root = Fixture.signedIn();
		for (String name : names) {
			// Each file holds its own name as content, so its size equals the name's length, as
			// nasFile assumes.
			Fixture.write(new File(root, name), name);
			// The key must match the URL the app asks for. Uri.encode with a null allow-list also
			// encodes the slash, which is why videoPath decodes before tests compare "p=/a.mp4".
			// MediaInfo(60000, 0) means 60 s long and prepared with no delay.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ASDirector.getSharedInstance().mWebBase
					+ "api/download.php?p=" + Uri.encode("/" + name, null)), new ShadowMediaPlayer.MediaInfo(60000, 0));
		}
		// The service is built directly and its binder is handed to the shadow application, so
		// every bindService to this component reaches this same instance.
		MediaPlaybackService service = Robolectric.buildService(MediaPlaybackService.class).create().get();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), MediaPlaybackService.class), service.onBind(null));
		return service;
	}

	static ActivityController<ASVideoView> open(int row) throws Exception {
		ASFileListView list = Fixture.list(Fixture.tabs());
		// The item click is what starts the player; the activity is then built from the next
		// started intent, so it gets the list and index the app put in it.
		shadowOf(list.getListView()).performItemClick(row);
		ActivityController<ASVideoView> controller = Robolectric.buildActivity(ASVideoView.class, Fixture.nextStarted()).setup();
		Fixture.waitFor(() -> true);
		return controller;
	}

	static void controllerButton(ASVideoView player, String name) throws Exception {
		// mMediaController is private, so it is read by reflection; "next" and "prev" are
		// framework ids, looked up by name in the android package.
		Field field = ASVideoView.class.getDeclaredField("mMediaController");
		field.setAccessible(true);
		MediaController controller = (MediaController) field.get(player);
		controller.findViewById(Resources.getSystem().getIdentifier(name, "id", "android")).performClick();
	}

	static String videoPath(ASVideoView player) {
		ShadowVideoView video = shadowOf((VideoView) player.findViewById(R.id.video));
		return Uri.decode(video.getVideoPath());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void videoPlaysAndWrapsAround() throws Exception {
		MediaPlaybackService service = nasWithMedia("a.mp4", "b.ogg", "c.mp4");
		ASVideoView player = open(0).get();
		ShadowVideoView video = shadowOf((VideoView) player.findViewById(R.id.video));
		// The launch intent carries the whole video list and the index of the clicked one.
		ArrayList<ASFile> videos = (ArrayList<ASFile>) player.getIntent().getSerializableExtra("videos");
		int index = player.getIntent().getIntExtra("videoIndex", -1);
		assertEquals("a.mp4", videos.get(index).getName());
		assertTrue(videoPath(player).endsWith("p=/a.mp4"));
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
		// The shadow only records the listener, so preparation is fired by hand before the
		// controller buttons are used.
		video.getOnPreparedListener().onPrepared(null);
		Fixture.waitFor(() -> true);
		// With index 0 and three files, next gives 1, 2, then 0, wrapping past the end. In the
		// loop below, prev gives (0+3-1)%3 = 2, then 1, then 0; the +3 keeps the left side
		// non-negative.
		for (int i = 1; i <= 3; i++) {
			controllerButton(player, "next");
			assertTrue(videoPath(player).endsWith("p=" + videos.get((index + i) % 3).getFullPath()));
		}
		for (int i = 1; i <= 3; i++) {
			controllerButton(player, "prev");
			assertTrue(videoPath(player).endsWith("p=" + videos.get((index + 3 - i) % 3).getFullPath()));
		}
		// While video plays in the view, the service stays idle.
		assertFalse(service.isPlaying());

		// MEDIA_ERROR_UNKNOWN ends in the error dialog, not in a download.
		video.getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		assertEquals("This file cannot be played.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// Any other error plays a local copy in place of the stream.
		video.getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
		Fixture.waitFor(() -> videoPath(player).endsWith("/Downloaded/" + videos.get(index).getName()));
	}

	@Test
	public void audioPlaysInTheServiceWithItsNotification() throws Exception {
		// Audio types play in the service rather than in the VideoView, which the check after the
		// buttons confirms.
		MediaPlaybackService service = nasWithMedia("a.flac", "b.mp3");
		ActivityController<ASVideoView> controller = open(0);
		ASVideoView player = controller.get();
		Fixture.waitFor(() -> service.isPlaying());
		assertEquals("a.flac", service.getPlayingFile().getName());
		Notification notification = shadowOf(service).getLastForegroundNotification();
		// The notification's remote view is inflated with the player as context so its track name
		// view can be read.
		TextView track = notification.contentView.apply(player, null).findViewById(R.id.trackname);
		assertEquals("a.flac", track.getText().toString());

		// With two files, next goes a to b, then wraps b to a, and prev goes a back to b.
		controllerButton(player, "next");
		Fixture.waitFor(() -> service.isPlaying() && service.getPlayingFile().getName().equals("b.mp3"));
		controllerButton(player, "next");
		Fixture.waitFor(() -> service.isPlaying() && service.getPlayingFile().getName().equals("a.flac"));
		controllerButton(player, "prev");
		Fixture.waitFor(() -> service.isPlaying() && service.getPlayingFile().getName().equals("b.mp3"));
		assertFalse(((VideoView) player.findViewById(R.id.video)).isPlaying());

		// The service goes away: leaving the player still works.
		for (ServiceConnection connection : shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections()) {
			// Each connection is told of the loss with a null component name before the player is
			// paused and stopped.
			connection.onServiceDisconnected(null);
		}
		controller.pause().stop();
	}

	static MediaPlayer player(MediaPlaybackService service) throws Exception {
		Field field = MediaPlaybackService.class.getDeclaredField("mPlayer");
		field.setAccessible(true);
		MediaPlayer player = (MediaPlayer) field.get(service);
		// ASSERT makes any call made on the player in a state where it is not allowed fail the
		// test, instead of being ignored.
		shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
		return player;
	}

	static ASFile nasFile(String name) {
		// A readable, writable file, not a folder, whose size matches the bytes nasWithMedia
		// wrote.
		return new ASFile(name, "/" + name, false, true, true, name.length());
	}

	@Test
	public void serviceErrors() throws Exception {
		MediaPlaybackService service = nasWithMedia("a.mp3", "b.mp3");
		ASDirector.getSharedInstance().mFileOperator = new ASNasFileOperator();
		ASFile[] list = { nasFile("a.mp3"), nasFile("b.mp3") };
		service.open(list, 0);
		Fixture.waitFor(() -> service.isPlaying());
		// A list opened while a track plays is started once it is prepared, not before.
		MediaPlayer player = player(service);
		service.open(list, 1);
		// play comes straight after open, so with ASSERT set, a start before preparation would
		// fail here.
		service.play();
		Fixture.waitFor(() -> service.isPlaying() && service.getPlayingFile().getName().equals("b.mp3"));

		// With a screen bound, a stream error is left to it, and the track is not skipped.
		service.increaseActivityCount();
		shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		Fixture.waitFor(() -> true);
		assertEquals(1, service.getPlaylistPosition());
		service.decreaseActivityCount();

		// The media server dies: the new player is not started until a track is prepared on it.
		shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
		// After the server dies, mPlayer is read again so the ASSERT behavior also covers the new
		// player.
		player(service);
		service.play();
		// From position 1 of two tracks, next wraps to a.mp3.
		service.next();
		Fixture.waitFor(() -> service.isPlaying() && service.getPlayingFile().getName().equals("a.mp3"));

		// With no screen bound, a list of which no track opens is given up.
		ShadowMediaPlayer.addException(DataSource.toDataSource(new ASNasFileOperator().getDataSource(nasFile("gone.mp3"))), new IOException("gone"));
		service.open(new ASFile[] { nasFile("gone.mp3") }, 0);
		assertFalse(service.isPlaying());
	}

	@Test
	public void videoLeftByHomePlaysOnInTheServiceAndIsTakenBack() throws Exception {
		MediaPlaybackService service = nasWithMedia("a.m4a", "b.mp4");
		ActivityController<ASVideoView> controller = open(1);
		((VideoView) controller.get().findViewById(R.id.video)).seekTo(20000);
		// Pausing and stopping the activity stands for leaving it with Home; the service then
		// carries b.mp4 on in the background.
		controller.pause().stop();
		Fixture.waitFor(() -> service.isPlaying());
		assertTrue(service.isPlayInBackground());
		assertEquals("b.mp4", service.getPlayingFile().getName());

		// Coming back stops the service and restarts b.mp4 in the view from its stream URL.
		controller.restart().resume();
		Fixture.waitFor(() -> !service.isPlaying());
		ASVideoView player = controller.get();
		assertTrue(videoPath(player).endsWith("p=/b.mp4"));
		assertEquals(ShadowVideoView.START, shadowOf((VideoView) player.findViewById(R.id.video)).getCurrentVideoState());
		assertFalse(player.isFinishing());

		player.onBackPressed();
		controller.pause().stop().destroy();
		open(0);
		Fixture.waitFor(() -> service.isPlaying());
		assertEquals("a.m4a", service.getPlayingFile().getName());
		// The new track starts near its beginning, so the 20 s position of the earlier video is
		// not carried over.
		assertTrue(service.position() < 20000);
	}
}
