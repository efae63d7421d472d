// Stand-in for the AdMob SDK (not rebuilt here): only the members the game calls, no network, no fill.
package com.google.ads;

/** a: received, a(code): failed, b: screen shown, c: leaves the application, d: screen dismissed. */
public interface AdListener {
	void a();

	void a(AdRequest.ErrorCode code);

	void b();

	void c();

	void d();
}
