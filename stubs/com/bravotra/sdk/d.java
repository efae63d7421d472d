// Stand-in for the BravoTra SDK (not rebuilt here): only the members the game calls, no network, no fill.
package com.bravotra.sdk;

/** The ad environment. */
public enum d { LIVE, TEST }
