package com.torroza.android.sdks;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** What the tests of the third-party SDKs share: finding a shown text. */
final class SdkKit {

	private SdkKit() {
	}

	/** The TextView under view that shows text, or null. */
	static TextView find(View view, String text) {
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
			return (TextView) view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				TextView found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		}
		return null;
	}
}
