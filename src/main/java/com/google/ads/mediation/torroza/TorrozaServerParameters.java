package com.google.ads.mediation.torroza;

import com.google.ads.mediation.MediationServerParameters;

/**
 * The server parameters of a Torroza mediation line: the ad position to request.
 */
public final class TorrozaServerParameters extends MediationServerParameters {

	@Parameter(name = "position")
	public String position;
}
