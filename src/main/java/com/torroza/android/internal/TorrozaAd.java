/*
 * Holds one ad's HTML and turns it into a displayable page. prepare stores the raw markup, adding
 * a noscript fallback to script ads that lack one. setAttributes then wraps the stored HTML in a
 * styled body, so prepare must run first. getLayout builds its layout once and reuses it.
 */
package com.torroza.android.internal;

import android.app.Activity;
import android.text.TextUtils;

import com.torroza.android.reports2.AdService2;

public class TorrozaAd extends Ad {
	
	private String m_ClickURL;
	
	protected TorrozaAd(TorrozaContext context, AdService2 service) {
		super(context, service);
	}

	boolean isMM4RM() {
		return m_ClickURL != null;
	}
	
	String getMM4RMClick() {
		return m_ClickURL;
	}

	// prepare the final HTML
	// 1. modify HTML if needed
	public int prepare(final String ad) {
		// Null or empty input returns -1 and leaves adHtml unchanged; any other input returns 1.
		if (TextUtils.isEmpty(ad)) return -1;
		
		// A match at index 0 is not counted, because the test is greater than zero.
		if (ad.indexOf("type=\"text/javascript\"") > 0) {
			// add <noscript> if the ad does not have one
			if (ad.indexOf("<noscript>") < 0) {
				adHtml = ad + "<noscript><p>No JavaScript support, or turned off.</p></noscript>";
			} 
			else 
				adHtml = ad;

		} else {
			adHtml = ad;
		}
		
		return 1;		
	}


	public AdLayout getLayout(Activity activityContext) { 
		// Built on the first call only; later calls return the same layout, even for another
		// activity.
		if (adLayout == null) {
			final TorrozaAdLayout layout = new TorrozaAdLayout(this, activityContext);
			adLayout = layout.getLayout();
		}
		return adLayout;
	}
		


	public void setAttributes(Integer bgcolor, Integer color, final String alignment) {
		final StringBuffer buffer = new StringBuffer("<body style=\"margin:0;padding:0;");
		append(buffer, "background-color:", bgcolor);
		append(buffer, ";color:", color);
		append(buffer, "\" link=\"", color);
		buffer.append("\">");
		
		if (alignment != null)
			buffer.append("<div align=\"" + alignment + "\">");

		// For the ADTECH network the stored HTML is placed inside a script element.
		final boolean ADTECH = tag.networkId.equals("ADTECH");
		if (ADTECH) buffer.append("<script language=\"Javascript\" type=\"text/javascript\">");

		buffer.append(adHtml);

		if (ADTECH) buffer.append("</script>");
		if (alignment != null) buffer.append("</div>");
		buffer.append("</body>");

		adHtml = buffer.toString();

	}

}
