/*
 * Turns fetched HTML into markup for an ORMMA web view. prepare stores the HTML and appends a
 * noscript notice when a script type attribute appears and no noscript element does. setAttributes
 * may then wrap that markup in a script element, and getLayout builds the view from the result.
 */
package com.torroza.android.internal;

import android.app.Activity;
import android.text.TextUtils;

import com.torroza.android.reports2.AdService2;

public class OrmmaAd extends Ad {

	public OrmmaAd(TorrozaContext context, AdService2 watcher) {
		super(context, watcher);
	}

	@Override
	public int prepare(String html) {
		// For null or empty HTML it returns -1 and leaves adHtml unchanged; otherwise it returns
		// 1.
		if (TextUtils.isEmpty(html))
			return -1;

		String scriptTag = "type=\"text/javascript\"";
		String noscriptTag = "<noscript><p>No JavaScript support, or turned off.</p></noscript>";
		String tag = html.indexOf(scriptTag) > 0
				&& html.indexOf("<noscript>") < 0 ? noscriptTag : "";

		adHtml = html + tag;

		return 1;
	}

	@Override
	public AdLayout getLayout(final Activity activityContext) {
		// The layout is built on the first call and cached in adLayout, so later calls return the
		// same view.
		if (adLayout == null){
			OrmmaAdLayout ormmaAdLayout = new OrmmaAdLayout(this, activityContext);
			adLayout = ormmaAdLayout.getLayout();
		}
		return adLayout;
	}

	@Override
	public void setAttributes(final Integer bgColor, Integer textColor, String alignment) {

		StringBuffer newHtml = new StringBuffer("");
		// Only the ADTECH network gets the script wrapper; for any other network adHtml is rebuilt
		// unchanged.
		boolean ADTECH = tag.networkId.equals("ADTECH");
		if (ADTECH) {
			newHtml.append("<script language=\"Javascript\" type=\"text/javascript\">");
		}
		newHtml.append(adHtml);
		if (ADTECH) {
			newHtml.append("</script>");
		}
		adHtml = newHtml.toString();
	}
}
