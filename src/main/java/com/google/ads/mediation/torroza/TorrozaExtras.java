package com.google.ads.mediation.torroza;

import com.google.ads.mediation.NetworkExtras;

/**
 * The additional parameters an app may hand to TorrozaAdapter. It carries none: targeting is set
 * through the mediation request and TorrozaAdManager.
 */
public final class TorrozaExtras implements NetworkExtras {
}
