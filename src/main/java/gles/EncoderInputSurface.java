/*
 * Sets up an EGL context and window surface in the constructor: the default display, an RGB888 ES2
 * config that the encoder can record from, an unshared context, and a window surface over the
 * encoder's Surface. For each frame, call makeCurrent once on the drawing thread, then draw, then
 * setPresentationTime, then swapBuffers. release unbinds the context before destroying it and also
 * releases the Surface it was given.
 */
package gles;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.view.Surface;

/**
 * An EGL window surface over an encoder's input Surface, with its own GLES 2 context. Frames drawn
 * after makeCurrent() go to the encoder on swapBuffers(), stamped with setPresentationTime().
 */
public class EncoderInputSurface {
	/**
	 * The config search requires this attribute set to 1; without such a config, the constructor
	 * throws.
	 */
	private static final int EGL_RECORDABLE_ANDROID = 0x3142;

	private Surface surface;
	private EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;
	private EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
	private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;

	public EncoderInputSurface(Surface surface) {
		if(surface == null) {
			throw new NullPointerException("surface");
		}
		this.surface = surface;

		eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
		int[] version = new int[2];
		// eglInitialize writes the major version into index 0 and the minor version into index 1.
		if(eglDisplay == EGL14.EGL_NO_DISPLAY || !EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) {
			throw new RuntimeException("unable to initialize EGL14");
		}
		int[] attribs = {
				EGL14.EGL_RED_SIZE, 8,
				EGL14.EGL_GREEN_SIZE, 8,
				EGL14.EGL_BLUE_SIZE, 8,
				EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
				EGL_RECORDABLE_ANDROID, 1,
				EGL14.EGL_NONE
		};
		EGLConfig[] configs = new EGLConfig[1];
		int[] numConfigs = new int[1];
		// Only the first matching config is asked for; a count below 1 means no config on the
		// device matched.
		if(!EGL14.eglChooseConfig(eglDisplay, attribs, 0, configs, 0, 1, numConfigs, 0) || numConfigs[0] < 1) {
			throw new RuntimeException("unable to find RGB888+recordable ES2 EGL config");
		}
		int[] contextAttribs = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
		// The context shares with no other context, so textures it uses, such as
		// DecoderOutputSurface's external texture, must be created while this context is current.
		eglContext = EGL14.eglCreateContext(eglDisplay, configs[0], EGL14.EGL_NO_CONTEXT, contextAttribs, 0);
		// The create calls return a no-context or no-surface value instead of throwing, so the EGL
		// error is checked right after each one.
		checkEglError("eglCreateContext");
		eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, configs[0], surface, new int[] {EGL14.EGL_NONE}, 0);
		checkEglError("eglCreateWindowSurface");
	}

	public void makeCurrent() {
		// Call this before constructing a DecoderOutputSurface or making any other GL call on this
		// thread.
		if(!EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
			throw new RuntimeException("eglMakeCurrent failed");
		}
	}

	public boolean swapBuffers() {
		// A failed swap returns false instead of throwing, so the caller must check the result.
		return EGL14.eglSwapBuffers(eglDisplay, eglSurface);
	}

	/**
	 * Sets the time stamp, in nanoseconds, of the frame the next swapBuffers() sends.
	 */
	public void setPresentationTime(long nsecs) {
		// Call this before swapBuffers; for example, frame 30 at 30 fps is stamped 1,000,000,000
		// ns.
		EGLExt.eglPresentationTimeANDROID(eglDisplay, eglSurface, nsecs);
	}

	/**
	 * Releases the EGL objects and the Surface.
	 */
	public void release() {
		if(eglDisplay != EGL14.EGL_NO_DISPLAY) {
			// The context is unbound from this thread first, and eglReleaseThread then clears the
			// thread's EGL state.
			EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
			EGL14.eglDestroySurface(eglDisplay, eglSurface);
			EGL14.eglDestroyContext(eglDisplay, eglContext);
			EGL14.eglReleaseThread();
			EGL14.eglTerminate(eglDisplay);
		}
		// The encoder Surface passed to the constructor is released here, so the caller must not
		// use it afterwards.
		surface.release();
		eglDisplay = EGL14.EGL_NO_DISPLAY;
		eglContext = EGL14.EGL_NO_CONTEXT;
		eglSurface = EGL14.EGL_NO_SURFACE;
		surface = null;
	}

	private static void checkEglError(String msg) {
		int error = EGL14.eglGetError();
		if(error != EGL14.EGL_SUCCESS) {
			throw new RuntimeException(msg + ": EGL error: 0x" + Integer.toHexString(error));
		}
	}
}
