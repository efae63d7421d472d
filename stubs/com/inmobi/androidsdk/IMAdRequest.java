// Stand-in for the InMobi SDK (not rebuilt here): only the members the game calls, no network, no fill.
package com.inmobi.androidsdk;

public class IMAdRequest {
	public enum ErrorCode { NO_FILL, NETWORK_ERROR, INTERNAL_ERROR }
}
