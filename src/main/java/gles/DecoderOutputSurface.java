/*
 * Frames reach the external texture in a fixed order. The decoder renders into the Surface;
 * onFrameAvailable, on whatever thread SurfaceTexture calls it from, sets a flag under frameLock;
 * awaitNewImage waits for that flag, latches the image and copies its transform. Then drawImage
 * draws the full-screen quad with the filter program, and drawOverlay may blend the overlay
 * program over it. Both programs share the quad, the texture and the two matrices. Everything
 * except onFrameAvailable uses GL, so it must run on the thread where the context is current, and
 * setFilterProgram must be called before drawImage.
 */
package gles;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.view.Surface;

import com.mobile.bizo.videofilters.Filter;
import com.mobile.bizo.videofilters.FilterRenderer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * A Surface a decoder renders into, backed by a SurfaceTexture on an external texture of the
 * current EGL context. Each frame is drawn with the filter program and optionally the overlay
 * program on top; both take their uniforms from a FilterRenderer.
 */
public class DecoderOutputSurface implements SurfaceTexture.OnFrameAvailableListener {
	/**
	 * If the decoder stops producing frames, awaitNewImage throws after 2.5 s instead of blocking
	 * forever.
	 */
	private static final long FRAME_TIMEOUT_MS = 2500;

	// x, y, z, u, v of a full-screen triangle strip
	private static final float[] QUAD = {
			-1f, -1f, 0f, 0f, 0f,
			1f, -1f, 0f, 1f, 0f,
			-1f, 1f, 0f, 0f, 1f,
			1f, 1f, 0f, 1f, 1f};
	/**
	 * Each vertex is five floats of four bytes, so consecutive vertices are 20 bytes apart.
	 */
	private static final int STRIDE = 5 * 4;

	private final FloatBuffer quad;
	private final float[] mvpMatrix = new float[16];
	private final float[] texMatrix = new float[16];
	private final Object frameLock = new Object();
	private boolean frameAvailable;
	private int textureId;
	private SurfaceTexture surfaceTexture;
	private Surface surface;
	private Program filterProgram;
	private Program overlayProgram;

	/**
	 * Needs a current EGL context (see EncoderInputSurface.makeCurrent).
	 */
	public DecoderOutputSurface() {
		// A direct buffer in native byte order, because glVertexAttribPointer reads client-side
		// vertex data from native memory.
		quad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		quad.put(QUAD).position(0);
		// The quad already covers clip space, so the MVP matrix stays identity; the texture matrix
		// stays identity until the first awaitNewImage replaces it.
		Matrix.setIdentityM(mvpMatrix, 0);
		Matrix.setIdentityM(texMatrix, 0);

		textureId = GlTextureHelper.createExternalTexture();

		surfaceTexture = new SurfaceTexture(textureId);
		// The listener is registered before the Surface exists, so no frame can arrive without
		// setting the flag.
		surfaceTexture.setOnFrameAvailableListener(this);
		surface = new Surface(surfaceTexture);
	}

	public Surface getSurface() {
		return surface;
	}

	public void setFilterProgram(String fragmentShader, FilterRenderer renderer) {
		// Replacing a program deletes the old GL program first.
		if(filterProgram != null) {
			filterProgram.release();
		}
		filterProgram = new Program(fragmentShader, renderer);
		// Kernel filters sample neighbours one texel apart; the viewport is the encoded frame size.
		int[] viewport = new int[4];
		// For example, a 1280x720 viewport gives texel steps of 1/1280 and 1/720; a zero viewport
		// leaves the renderer's texel sizes as they were.
		GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, viewport, 0);
		if(viewport[2] > 0 && viewport[3] > 0) {
			renderer.setTexelWidth(1f / viewport[2]);
			renderer.setTexelHeight(1f / viewport[3]);
		}
	}

	public void setOverlayProgram(String fragmentShader, FilterRenderer renderer) {
		if(overlayProgram != null) {
			overlayProgram.release();
		}
		overlayProgram = new Program(fragmentShader, renderer);
	}

	/**
	 * Waits for the decoder's next frame and latches it into the external texture. Throws when no
	 * frame arrives in time.
	 */
	public void awaitNewImage() {
		synchronized(frameLock) {
			// The deadline is fixed once, so spurious wakeups and repeated waits never stretch the
			// total wait past the timeout.
			long deadline = System.currentTimeMillis() + FRAME_TIMEOUT_MS;
			while(!frameAvailable) {
				long wait = deadline - System.currentTimeMillis();
				if(wait <= 0) {
					throw new RuntimeException("frame wait timed out");
				}
				try {
					frameLock.wait(wait);
				} catch(InterruptedException e) {
					throw new RuntimeException(e);
				}
			}
			// The flag works as a boolean, not a counter: frames that arrive together are used up
			// by one wait, and updateTexImage latches the newest of them.
			frameAvailable = false;
		}
		// This runs outside the lock because it needs the GL context, not frameLock. The copied
		// transform matrix matches the image just latched and is passed to uTexMatrix on the next
		// draw.
		surfaceTexture.updateTexImage();
		surfaceTexture.getTransformMatrix(texMatrix);
	}

	public void drawImage() {
		// Blending is off, so the filtered frame replaces whatever was drawn before, including its
		// alpha.
		GLES20.glDisable(GLES20.GL_BLEND);
		filterProgram.draw();
	}

	/**
	 * Draws the overlay program blended over the frame drawn by drawImage().
	 */
	public void drawOverlay() {
		GLES20.glEnable(GLES20.GL_BLEND);
		// Standard alpha blending: an overlay pixel with alpha 0.25 keeps 75% of the frame
		// underneath. Blending is switched off again afterwards, so the next drawImage starts
		// unblended.
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		overlayProgram.draw();
		GLES20.glDisable(GLES20.GL_BLEND);
	}

	@Override
	public void onFrameAvailable(SurfaceTexture st) {
		synchronized(frameLock) {
			frameAvailable = true;
			frameLock.notifyAll();
		}
	}

	public void release() {
		if(filterProgram != null) {
			filterProgram.release();
		}
		if(overlayProgram != null) {
			overlayProgram.release();
		}
		filterProgram = overlayProgram = null;
		surface.release();
		surfaceTexture.release();
		// The texture is deleted only after the SurfaceTexture that used it has been released.
		GLES20.glDeleteTextures(1, new int[] {textureId}, 0);
		surface = null;
		surfaceTexture = null;
	}

	private class Program {
		private final int program;
		private final FilterRenderer renderer;
		private final FilterRenderer.UniformLocations locations;
		/**
		 * These locations are for names declared by the shared vertex shader and the external
		 * sampler; a name the linked program lacks gets -1.
		 */
		private final int aPosition, aTextureCoord, uMVPMatrix, uTexMatrix, sTexture;

		Program(String fragmentShader, FilterRenderer renderer) {
			this.renderer = renderer;
			program = GLES20.glCreateProgram();
			int vs = loadShader(GLES20.GL_VERTEX_SHADER, Filter.LIB_VERTEX_SHADER);
			int fs = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader);
			GLES20.glAttachShader(program, vs);
			GLES20.glAttachShader(program, fs);
			GLES20.glLinkProgram(program);
			// The shaders can be deleted right after linking; GL keeps them alive while they stay
			// attached to the program.
			GLES20.glDeleteShader(vs);
			GLES20.glDeleteShader(fs);
			int[] status = new int[1];
			GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
			if(status[0] != GLES20.GL_TRUE) {
				String log = GLES20.glGetProgramInfoLog(program);
				GLES20.glDeleteProgram(program);
				throw new RuntimeException("could not link program: " + log);
			}
			aPosition = GLES20.glGetAttribLocation(program, "aPosition");
			aTextureCoord = GLES20.glGetAttribLocation(program, "aTextureCoord");
			uMVPMatrix = GLES20.glGetUniformLocation(program, "uMVPMatrix");
			uTexMatrix = GLES20.glGetUniformLocation(program, "uTexMatrix");
			sTexture = GLES20.glGetUniformLocation(program, "sTexture");
			// The renderer looks up its own uniform locations once per program and gets them back
			// on every draw.
			locations = renderer.createUniformLocations(program);
		}

		void draw() {
			GLES20.glUseProgram(program);
			// The renderer's uniforms are set after glUseProgram, because glUniform calls apply to
			// the program that is currently in use.
			renderer.render(locations);
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
			GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
			GLES20.glUniform1i(sTexture, 0);
			GLES20.glUniformMatrix4fv(uMVPMatrix, 1, false, mvpMatrix, 0);
			GLES20.glUniformMatrix4fv(uTexMatrix, 1, false, texMatrix, 0);
			// glVertexAttribPointer reads from the buffer's current position, so position 0 starts
			// the xyz data and position 3 starts the uv data, both with a 20-byte stride.
			quad.position(0);
			GLES20.glVertexAttribPointer(aPosition, 3, GLES20.GL_FLOAT, false, STRIDE, quad);
			GLES20.glEnableVertexAttribArray(aPosition);
			quad.position(3);
			GLES20.glVertexAttribPointer(aTextureCoord, 2, GLES20.GL_FLOAT, false, STRIDE, quad);
			GLES20.glEnableVertexAttribArray(aTextureCoord);
			// Four vertices as a triangle strip form two triangles that cover the whole viewport.
			GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
			GLES20.glDisableVertexAttribArray(aPosition);
			GLES20.glDisableVertexAttribArray(aTextureCoord);
			GLES20.glUseProgram(0);
		}

		void release() {
			GLES20.glDeleteProgram(program);
		}

		private int loadShader(int type, String source) {
			int shader = GLES20.glCreateShader(type);
			GLES20.glShaderSource(shader, source);
			GLES20.glCompileShader(shader);
			int[] compiled = new int[1];
			GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
			// If compiling fails, the shader is deleted and the error thrown carries the shader
			// type and the compile log.
			if(compiled[0] == 0) {
				String log = GLES20.glGetShaderInfoLog(shader);
				GLES20.glDeleteShader(shader);
				throw new RuntimeException("could not compile shader " + type + ": " + log);
			}
			return shader;
		}
	}
}
