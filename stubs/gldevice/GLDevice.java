// Stand-in for the GPU and its GL thread (a device, not rebuilt here): an OpenGL ES 1.0 context
// that draws nothing and answers what libGDX asks (ids from glGen*, sizes from glGetIntegerv,
// strings from glGetString), and a thread that drives a GLSurfaceView renderer with it as a
// device does: surface created, surface size, then one onDrawFrame per frame.
package gldevice;

import android.opengl.GLSurfaceView;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

public final class GLDevice implements InvocationHandler {
	public static final int MAX_TEXTURE_SIZE = 2048;

	public final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, this);
	private final GLSurfaceView.Renderer renderer;
	private final int width;
	private final int height;
	private int nextId = 1;
	private volatile boolean running;
	private long frames;
	private Throwable failure;
	private Thread thread;

	public GLDevice(GLSurfaceView.Renderer renderer, int width, int height) {
		this.renderer = renderer;
		this.width = width;
		this.height = height;
	}

	/** Starts the GL thread: the surface is created and sized, then frames follow until stop(). */
	public void start() {
		running = true;
		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Null here, where GLSurfaceView passes the EGLConfig it chose.
					renderer.onSurfaceCreated(gl, null);
					renderer.onSurfaceChanged(gl, width, height);
					while (running) {
						renderer.onDrawFrame(gl);
						synchronized (GLDevice.this) {
							frames++;
							GLDevice.this.notifyAll();
						}
						Thread.sleep(2);
					}
				} catch (Throwable t) {
					synchronized (GLDevice.this) {
						failure = t;
						running = false;
						GLDevice.this.notifyAll();
					}
				}
			}
		}, "GLThread stand-in");
		thread.start();
	}

	/** Waits until the renderer has drawn count more frames; a failure on the GL thread is thrown here. */
	public synchronized void awaitFrames(int count) throws InterruptedException {
		long until = frames + count;
		while (frames < until && failure == null && running)
			wait(10000);
		if (failure != null)
			throw new IllegalStateException("GL thread failed", failure);
	}

	public void stop() throws InterruptedException {
		running = false;
		if (thread != null)
			thread.join(10000);
	}

	@Override
	public synchronized Object invoke(Object proxy, Method method, Object[] args) {
		String name = method.getName();
		if (name.equals("toString"))
			return "GL device stand-in";
		if (name.equals("hashCode"))
			return System.identityHashCode(proxy);
		if (name.equals("equals"))
			return proxy == args[0];
		if (name.startsWith("glGen")) {
			int count = (Integer) args[0];
			for (int i = 0; i < count; i++) {
				if (args[1] instanceof IntBuffer)
					((IntBuffer) args[1]).put(((IntBuffer) args[1]).position() + i, nextId++);
				else
					((int[]) args[1])[(Integer) args[2] + i] = nextId++;
			}
			return null;
		}
		if (name.equals("glGetIntegerv")) {
			int value = integer((Integer) args[0]);
			if (args[1] instanceof IntBuffer)
				((IntBuffer) args[1]).put(((IntBuffer) args[1]).position(), value);
			else
				((int[]) args[1])[(Integer) args[2]] = value;
			return null;
		}
		if (name.equals("glGetString")) {
			switch ((Integer) args[0]) {
			case GL10.GL_VERSION:
				return "OpenGL ES-CM 1.0";
			case GL10.GL_EXTENSIONS:
				return "";
			default:
				return "GL device stand-in";
			}
		}
		// Every other GL call draws nothing and answers false, 0 or null, where a GPU driver would
		// do the work.
		Class<?> type = method.getReturnType();
		if (type == boolean.class)
			return false;
		if (type == int.class)
			return 0;
		if (type == float.class)
			return 0f;
		return null;
	}

	private int integer(int name) {
		switch (name) {
		case GL10.GL_MAX_TEXTURE_SIZE:
			return MAX_TEXTURE_SIZE;
		case GL10.GL_MAX_TEXTURE_UNITS:
			return 2;
		default:
			return 0;
		}
	}
}
