// Part of the GPU stand-in (a device, not rebuilt here): Android's EGL binding, which has only
// native code, replaced on the host's class path. The host loads javax.microedition classes
// outside its sandbox, so EGLContext.getEGL() creates this class there. It has no display, no
// context and no configs, which is what libGDX's AndroidGraphics is told when it asks.
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Every lookup and creation below fails or finds nothing, while teardown, swaps and waits report
 * success, so cleanup paths run without raising errors.
 */
public class EGLImpl implements EGL10 {
	/**
	 * No config is found and count is never written, so a caller must not read count[0] after this
	 * false.
	 */
	public boolean eglChooseConfig(EGLDisplay display, int[] attributes, EGLConfig[] configs, int size, int[] count) { return false; }
	public boolean eglCopyBuffers(EGLDisplay display, EGLSurface surface, Object pixmap) { return false; }
	public EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext share, int[] attributes) { return null; }
	public EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attributes) { return null; }
	public EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config, Object pixmap, int[] attributes) { return null; }
	public EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window, int[] attributes) { return null; }
	public boolean eglDestroyContext(EGLDisplay display, EGLContext context) { return true; }
	public boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) { return true; }
	public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) { return false; }
	public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int size, int[] count) { return false; }
	public EGLContext eglGetCurrentContext() { return null; }
	public EGLDisplay eglGetCurrentDisplay() { return null; }
	public EGLSurface eglGetCurrentSurface(int readdraw) { return null; }
	/**
	 * No display is returned, and eglInitialize below fails even when given this null.
	 */
	public EGLDisplay eglGetDisplay(Object nativeDisplay) { return null; }
	/**
	 * Always EGL_SUCCESS, even after a call above returned false or null, so an error check finds
	 * nothing to report.
	 */
	public int eglGetError() { return EGL_SUCCESS; }
	public boolean eglInitialize(EGLDisplay display, int[] version) { return false; }
	public boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) { return false; }
	public boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute, int[] value) { return false; }
	/**
	 * An empty string for every name, never null.
	 */
	public String eglQueryString(EGLDisplay display, int name) { return ""; }
	public boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value) { return false; }
	public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) { return true; }
	public boolean eglTerminate(EGLDisplay display) { return true; }
	public boolean eglReleaseThread() { return true; }
	public boolean eglWaitGL() { return true; }
	public boolean eglWaitNative(int engine, Object bindTarget) { return true; }
}
