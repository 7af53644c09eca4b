/*
 * Stand-in for the ad servers behind the third-party ad SDKs that the SDK loads by reflection
 * (InMobi, Greystripe, AdColony and the Chartboost adapter), which can't be had here. A test or an
 * app's example says which ad units each network serves, and with what ad text; the SDK stand-ins
 * in com.inmobi, com.greystripe, com.jirbo and com.torroza.middleman ask here with the ad unit
 * their caller gave them and get that ad, or none for a unit the network was not given. The
 * answer comes on the main looper, as a network's answer reaches a real SDK. The targeting each
 * request carried is kept, as the network's server would see it. Ads are shown plainly: a
 * full-screen dialog with the ad's text and a close button, or a banner's text.
 */
package stubs;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public final class AdNetworks {

	public static final String INMOBI = "inmobi";
	public static final String GREYSTRIPE = "greystripe";
	public static final String ADCOLONY = "adcolony";
	public static final String CHARTBOOST = "chartboost";

	/** What a network answers a request with: the ad's text, or null for no ad. */
	public interface Answer {
		void onAnswer(String adText);
	}

	private static final Map<String, String> s_Ads = new HashMap<String, String>();
	private static final Map<String, Map<String, String>> s_LastTargeting = new HashMap<String, Map<String, String>>();

	private AdNetworks() {
	}

	/** Makes the network serve an ad with this text for the ad unit (zone, app id). */
	public static synchronized void serve(String network, String adUnit, String adText) {
		s_Ads.put(network + "/" + adUnit, adText);
	}

	/** The targeting the network's last request carried (empty when it had none), or null before any. */
	public static synchronized Map<String, String> lastTargeting(String network) {
		return s_LastTargeting.get(network);
	}

	/** Asks the network for an ad for the unit; the answer comes later on the main looper. */
	public static void request(String network, String adUnit, Map<String, String> targeting, final Answer answer) {
		final String adText;
		synchronized (AdNetworks.class) {
			s_LastTargeting.put(network, targeting == null ? new HashMap<String, String>() : new HashMap<String, String>(targeting));
			adText = s_Ads.get(network + "/" + adUnit);
		}
		post(new Runnable() {
			@Override
			public void run() {
				answer.onAnswer(adText);
			}
		});
	}

	/** Runs the callback later on the main looper. */
	public static void post(Runnable callback) {
		new Handler(Looper.getMainLooper()).post(callback);
	}

	/**
	 * Shows the ad full screen: its text (a tap on it runs onTap) and a "Close" button. However
	 * the dialog goes (the button, Back), onDismiss runs once; onClose runs first for the button.
	 */
	public static void showFullScreen(Context context, String adText, final Runnable onTap, final Runnable onClose, final Runnable onDismiss) {
		final Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView text = new TextView(context);
		text.setText(adText);
		text.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onTap != null)
					onTap.run();
			}
		});
		Button close = new Button(context);
		close.setText("Close");
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onClose != null)
					onClose.run();
				dialog.dismiss();
			}
		});
		layout.addView(close);
		layout.addView(text, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		dialog.setContentView(layout);
		dialog.setOnDismissListener(d -> onDismiss.run());
		dialog.show();
	}
}
