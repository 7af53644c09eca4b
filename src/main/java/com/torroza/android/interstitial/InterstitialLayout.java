/*
 * Keeps one pending interstitial, either a full-page view or an external intent with its ad, under
 * an ID from a static counter, and lets a host activity fetch and show it by that ID. display
 * searches the static list, runs the optional display task, retires the ID, removes the entry and
 * then acts by type: it sets a content view, attaches the ad's view, or starts the intent for a
 * result. It then builds a one-shot pending result on the app activity. The host later passes
 * activity results to checkResult to learn whether the interstitial has finished.
 */
package com.torroza.android.interstitial;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.view.View;

import com.torroza.android.TorrozaActivity;
import com.torroza.android.TorrozaInterstitial;
import com.torroza.android.internal.Ad;
import com.torroza.android.internal.TorrozaLog;

import java.util.ArrayList;

public class InterstitialLayout {

    /**
     * Chosen by the init overload that ran, and read by display's switch to pick how the
     * interstitial is shown.
     */
    private InterstitialType m_Type;
    private InterstitialView m_View;
    private Ad m_Ad;
    private Intent m_Intent;
    public Activity m_AppActivity;
    private int m_ID;
    private Runnable m_DisplayTask;

    /**
     * Both public result fields stay null until display fills them.
     */
    public Intent m_IntentData;
    public PendingIntent m_PendingResult;
    private static enum InterstitialType {
        View, Extern, Video
    }

    /**
     * Each init takes the current value and advances it, so the first layout gets 0 and the next
     * gets 1.
     */
    private static volatile int s_Sequence = 0;
    /**
     * Static, so one list is shared by every instance and is the only place display looks up IDs.
     */
    private static ArrayList<InterstitialLayout> s_List = new ArrayList<InterstitialLayout>();

    public InterstitialLayout(String position) {
    }

    /**
     * Both add overloads call init first, so ID, type and activity are set before the shared add
     * step, whose result they return.
     */
    public synchronized boolean add(Activity appActivity, InterstitialView fullPageView) {
        init(appActivity, fullPageView);
        return add();
    }

    public synchronized boolean add(Activity appActivity, Intent adIntent, Ad ad) {
        init(appActivity, adIntent, ad);
        return add();
    }

    private void init(Activity appActivity, InterstitialView page) {
        m_ID = s_Sequence++;
        m_View = page;
        m_Type = InterstitialType.View;
        m_AppActivity = appActivity;

    }

    /**
     * The intent may be null; display still initializes the ad but then starts no activity.
     */
    private void init(Activity appActivity, Intent adIntent, Ad ad) {
        m_ID = s_Sequence++;
        m_Intent = adIntent;
        m_Ad = ad;
        m_Type = InterstitialType.Extern;
        m_AppActivity = appActivity;

    }

    private boolean add() {
        TorrozaLog.i("add method not implemented");
        return false;
    }

    /**
     * Returns null when no entry has the ID. Because a found entry is removed, each layout
     * is returned at most once.
     */
    public static synchronized InterstitialLayout display(TorrozaActivity torrozaActivity, int id) {
        InterstitialLayout adLayout = null;

        // Scan list for matching Ad
        for (InterstitialLayout layout : s_List) {
            if (id == layout.m_ID) {
                adLayout = layout;
                break;
            }
        }

        // If none found, abort
        if (adLayout == null) {
            return null;
        }

        // If we have a task, run it one last time
        if (adLayout.m_DisplayTask != null) {
            adLayout.m_DisplayTask.run();
        }

        // Mark ID invalid and remove from list
        adLayout.m_ID = -2;
        s_List.remove(adLayout);

        switch (adLayout.m_Type) {
            case View:
                torrozaActivity.setInterstitialContentView(adLayout.m_View);
                break;
            case Video:
                //If we have a Video ad initiate ad
                adLayout.m_Ad.init(torrozaActivity);
                // The ad is initialized on the line before, ahead of asking it for its layout.
                View adView = adLayout.m_Ad.getLayout(torrozaActivity).getView();
                adLayout.m_View.addView(adView);
                torrozaActivity.setContentView(adLayout.m_View);
                break;
            case Extern:
                adLayout.m_Ad.init(torrozaActivity);
                if (adLayout.m_Intent != null) {
                    // checkResult treats exactly this request code as finished.
                    torrozaActivity.startActivityForResult(adLayout.m_Intent, 1 << 27);
                }
                break;
        }

        // Created after the type-specific step; request code 0 and FLAG_ONE_SHOT mean the pending
        // result can be sent only once.
        adLayout.m_IntentData = new Intent();
        adLayout.m_PendingResult = adLayout.m_AppActivity.createPendingResult(0, adLayout.m_IntentData, PendingIntent.FLAG_ONE_SHOT);

        adLayout.m_IntentData.putExtra(TorrozaInterstitial.TORROZA_ACTIVITY, true);

        return adLayout;
    }



    /**
     * Returns true when requestCode is 1 << 27 (134217728) or when the ad reports that the result
     * data ends it; || short-circuits, so the ad is not consulted for that code. For example, code
     * 134217728 gives true at once, while code 5 returns whatever activityFinished(data) returns.
     */
    public boolean checkResult(int requestCode, Intent data) {
        // Check request code before asking the ad
        if ((requestCode == (1 << 27)) || m_Ad.activityFinished(data)) {
            return true;
        }
        return false;
    }
}
