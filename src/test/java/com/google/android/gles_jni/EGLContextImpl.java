// Part of the GPU stand-in (a device, not rebuilt here): Android's EGL context handle, replaced
// on the host's class path like EGLImpl, so that EGL10's constants can be made without the native
// GL binding. It has no GL of its own.
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

public class EGLContextImpl extends EGLContext {
	final long handle;

	public EGLContextImpl(long handle) {
		this.handle = handle;
	}

	/**
	 * Always null, so a caller asking this context for its GL gets none.
	 */
	@Override
	public GL getGL() {
		return null;
	}
}
