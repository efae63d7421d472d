// Stand-in for the BravoTra SDK (not rebuilt here): only the members the game calls, no network, no fill.
package com.bravotra.sdk;

/** Banner listener: a: the user left the application, b and c: the request failed. */
public interface b {
	void a();

	void b();

	void c();
}
