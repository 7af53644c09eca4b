/*
 * Tests VAST video in two ways. One test follows an interstitial from the stub server through the
 * VASTActivity player; the other checks the error codes VASTPlayer gives for documents it cannot
 * play. The player's VideoView is driven by calling its prepared and completion listeners
 * directly. The tracking pings are checked as requests reaching the server.
 */
package com.torroza.android.rich;

import static com.torroza.android.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.VideoView;

import com.torroza.android.TestSupport;
import com.torroza.android.TorrozaInterstitial;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;
import org.torroza.sourcekit.vast.VASTActivity;
import org.torroza.sourcekit.vast.VASTPlayer;

import java.util.ArrayList;
import java.util.List;

import stubs.MediationServer;

/** VAST video interstitials (rules rich-vast.json). */
@RunWith(RobolectricTestRunner.class)
public class VastTest {

	@Test
	public void vastInterstitialPlaysTheSmallestFitFullScreenFiringItsTrackingTapOpensAndCountsTheClickThroughAndTheEndDismisses() throws Exception {
		// This test starts its own server and stops it at the end.
		MediationServer server = TestSupport.startServer();
		Activity activity = TestSupport.launchApp("rich-vast", server.getUrl());
		RichKit.Events events = new RichKit.Events();
		TorrozaInterstitial interstitial = new TorrozaInterstitial("video", activity, events);
		assertTrue(waitFor(() -> !events.list.isEmpty(), 20000));
		assertEquals("[received]", events.toString());

		interstitial.display();
		VASTActivity player = RichKit.start(VASTActivity.class).get();
		assertEquals("[received, display]", events.toString());
		// The VideoView is the first child of the first child of the activity's content frame.
		VideoView video = (VideoView) RichKit.child(RichKit.child(player.findViewById(android.R.id.content), 0), 0);
		ShadowVideoView shadow = shadowOf(video);
		assertEquals(server.getUrl() + "/ads/small.mp4", shadow.getVideoURIString());
		// No impression is tracked before the video is prepared.
		assertTrue(server.requests("/track/impression").isEmpty());

		// Preparing starts playback and sends exactly one start ping and one impression ping.
		shadow.getOnPreparedListener().onPrepared(null);
		// the impression and start pings go out on threads of their own, in either order
		assertTrue(waitFor(() -> server.requests("/track/start").size() == 1 && server.requests("/track/impression").size() == 1, 5000));
		assertTrue(video.isPlaying());
		// A tap opens the click-through in a view intent and leaves the player running.
		RichKit.tap(video);
		Intent browser = RichKit.started();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://rich.example/video", browser.getDataString());
		assertFalse(player.isFinishing());

		// Completion sends the complete ping, finishes the player and dismisses the interstitial;
		// display and click reports for v1 follow.
		shadow.getOnCompletionListener().onCompletion(null);
		assertTrue(waitFor(() -> server.requests("/track/complete").size() == 1, 5000));
		assertTrue(player.isFinishing());
		assertTrue(waitFor(() -> events.list.contains("dismiss"), 5000));
		assertEquals("[received, display, dismiss]", events.toString());
		assertTrue(waitFor(() -> TestSupport.reported(server, "displays", null, "v1") != null
				&& TestSupport.reported(server, "clicks", null, "v1") != null, 10000));
		server.stop();
	}

	@Test
	public void documentsWithoutAPlayableInlineVideoAreErrors() {
		Activity activity = TestSupport.launchApp("rich-vast", "http://127.0.0.1:1");
		// Answers are appended in call order: 0 for ready, or the error code.
		List<Integer> answers = new ArrayList<Integer>();
		VASTPlayer.VASTPlayerListener listener = new VASTPlayer.VASTPlayerListener() {
			public void vastReady() { answers.add(0); }
			public void vastError(int error) { answers.add(error); }
		};
		// The three documents are truncated XML, an ad holding only a wrapper, and an inline ad
		// whose files are an FLV and an MP4 with a blank URL. They give 100, 303 and 403 in turn,
		// with no wait before the check.
		new VASTPlayer(activity, listener).loadVideoWithData("<VAST version=\"2.0\"><Ad>");
		new VASTPlayer(activity, listener).loadVideoWithData("<VAST version=\"2.0\"><Ad><Wrapper/></Ad></VAST>");
		new VASTPlayer(activity, listener).loadVideoWithData("<VAST version=\"2.0\"><Ad><InLine><Creatives><Creative><Linear><MediaFiles>"
				+ "<MediaFile type=\"video/x-flv\" width=\"320\">http://rich.example/v.flv</MediaFile>"
				+ "<MediaFile type=\"video/mp4\" width=\"320\"> </MediaFile>"
				+ "</MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>");
		assertEquals("[100, 303, 403]", answers.toString());
	}
}
