/*
 * Turns an inline VAST document into the extras VASTActivity needs. loadVideoWithData must run
 * first: it fills the media URL, the click-through and the four URL lists, and play only copies
 * those fields into the intent. Each load answers the listener exactly once, before it returns.
 * The lists are final and only appended to, so a second load on the same player adds to the URLs
 * of the first.
 */
package org.torroza.sourcekit.vast;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;

import com.torroza.android.internal.TorrozaLog;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Plays one VAST video ad. loadVideoWithData parses the inline VAST document, picks the media file
 * this device plays best and keeps the impression, tracking and click-through URLs; play() shows
 * the video full screen in VASTActivity, which fires them.
 */
public class VASTPlayer {

	private static final String TAG = "VASTPlayer";

	/** VAST error codes given to vastError. */
	public static final int ERROR_XML_PARSING = 100;
	public static final int ERROR_NO_AD = 303;
	public static final int ERROR_NO_MEDIA_FILE = 403;

	/** Media types Android's player plays. */
	private static final String[] PLAYABLE_TYPES = { "video/mp4", "video/3gpp", "video/webm" };

	/**
	 * Called on the thread that runs loadVideoWithData, before that method returns.
	 */
	public interface VASTPlayerListener {
		public void vastReady();
		public void vastError(int error);
	}

	private final Context m_Context;
	private final VASTPlayerListener m_Listener;

	/**
	 * Null until a load succeeds.
	 */
	private String m_MediaUrl;
	/**
	 * Stays null without a ClickThrough element; VASTActivity then ignores taps.
	 */
	private String m_ClickThrough;
	/**
	 * These lists are put into the intent as they are by play.
	 */
	private final ArrayList<String> m_Impressions = new ArrayList<String>();
	private final ArrayList<String> m_StartTracking = new ArrayList<String>();
	private final ArrayList<String> m_CompleteTracking = new ArrayList<String>();
	private final ArrayList<String> m_ClickTracking = new ArrayList<String>();

	public VASTPlayer(Context context, VASTPlayerListener listener) {
		m_Context = context;
		m_Listener = listener;
	}

	/**
	 * Answers vastReady when the document holds an inline ad with a playable media file, else
	 * vastError with the VAST error code.
	 */
	public void loadVideoWithData(String xml) {
		Document doc;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// The trim matters because whitespace before an XML declaration is a parse error.
			doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml.trim())));
		} catch (Exception e) {
			TorrozaLog.w(TAG, "VAST document can't be parsed: " + e);
			m_Listener.vastError(ERROR_XML_PARSING);
			return;
		}

		// The search covers the whole document, so one InLine element anywhere is enough.
		if (doc.getElementsByTagName("InLine").getLength() == 0) {
			TorrozaLog.w(TAG, "VAST document has no inline ad");
			m_Listener.vastError(ERROR_NO_AD);
			return;
		}

		m_MediaUrl = pickMediaFile(doc.getElementsByTagName("MediaFile"));
		if (m_MediaUrl == null) {
			TorrozaLog.w(TAG, "VAST document has no playable media file");
			m_Listener.vastError(ERROR_NO_MEDIA_FILE);
			return;
		}

		addTexts(doc.getElementsByTagName("Impression"), m_Impressions);
		addTexts(doc.getElementsByTagName("ClickTracking"), m_ClickTracking);
		// Only the first ClickThrough in document order is kept.
		NodeList clickThrough = doc.getElementsByTagName("ClickThrough");
		if (clickThrough.getLength() > 0)
			m_ClickThrough = clickThrough.item(0).getTextContent().trim();
		NodeList tracking = doc.getElementsByTagName("Tracking");
		// Only Tracking elements whose event is exactly start or complete are kept; other events
		// and other letter cases are skipped.
		for (int i = 0; i < tracking.getLength(); i++) {
			Element e = (Element) tracking.item(i);
			String url = e.getTextContent().trim();
			if ("start".equals(e.getAttribute("event")))
				m_StartTracking.add(url);
			else if ("complete".equals(e.getAttribute("event")))
				m_CompleteTracking.add(url);
		}

		TorrozaLog.d(TAG, "VAST ready: " + m_MediaUrl);
		m_Listener.vastReady();
	}

	/**
	 * Shows the video full screen, as the interstitial of the position.
	 */
	public void play(String position) {
		Intent intent = new Intent(m_Context, VASTActivity.class);
		intent.putExtra(VASTActivity.EXTRA_POSITION, position);
		intent.putExtra(VASTActivity.EXTRA_MEDIA_URL, m_MediaUrl);
		intent.putExtra(VASTActivity.EXTRA_CLICK_THROUGH, m_ClickThrough);
		intent.putStringArrayListExtra(VASTActivity.EXTRA_IMPRESSIONS, m_Impressions);
		intent.putStringArrayListExtra(VASTActivity.EXTRA_START_TRACKING, m_StartTracking);
		intent.putStringArrayListExtra(VASTActivity.EXTRA_COMPLETE_TRACKING, m_CompleteTracking);
		intent.putStringArrayListExtra(VASTActivity.EXTRA_CLICK_TRACKING, m_ClickTracking);
		// Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
		if (!(m_Context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		m_Context.startActivity(intent);
	}

	/**
	 * Of the media files in a playable type, the one whose width is closest to the screen's.
	 */
	private String pickMediaFile(NodeList mediaFiles) {
		DisplayMetrics dm = m_Context.getResources().getDisplayMetrics();
		// The longer side is used, so the choice does not depend on orientation: a 1080x1920
		// screen gives 1920, and files 1280 and 1920 wide have distances 640 and 0, so the 1920
		// file wins.
		int screenWidth = Math.max(dm.widthPixels, dm.heightPixels);
		String best = null;
		int bestDistance = Integer.MAX_VALUE;
		for (int i = 0; i < mediaFiles.getLength(); i++) {
			Element e = (Element) mediaFiles.item(i);
			String url = e.getTextContent().trim();
			// Files without a URL or with a type outside PLAYABLE_TYPES are never chosen.
			if (url.length() == 0 || !isPlayable(e.getAttribute("type")))
				continue;
			int width;
			try {
				width = Integer.parseInt(e.getAttribute("width"));
			} catch (NumberFormatException ex) {
				// A missing or non-numeric width counts as 0, giving a distance equal to the
				// screen width, so any sized file closer than that wins over it.
				width = 0;
			}
			int distance = Math.abs(screenWidth - width);
			// The comparison is strict, so on a tie the earlier file in the document stays chosen.
			if (distance < bestDistance) {
				best = url;
				bestDistance = distance;
			}
		}
		return best;
	}

	private static boolean isPlayable(String type) {
		for (String playable : PLAYABLE_TYPES) {
			// A missing type attribute reads as an empty string and matches nothing; the match
			// ignores case and surrounding spaces.
			if (playable.equalsIgnoreCase(type.trim()))
				return true;
		}
		return false;
	}

	private static void addTexts(NodeList nodes, ArrayList<String> list) {
		for (int i = 0; i < nodes.getLength(); i++) {
			// Blank elements add nothing.
			String text = nodes.item(i).getTextContent().trim();
			if (text.length() > 0)
				list.add(text);
		}
	}
}
