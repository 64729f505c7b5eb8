/*
 * Every GL call runs on this thread. run() prepares a Looper, publishes the RenderHandler through
 * startLock, and loops until handleStop quits it. The handle methods are the handler's entry
 * points: handleStart must come first because it makes the EGL context current and creates the
 * decoder texture, and handleStop releases everything. A filter chosen before a context exists is
 * only recorded and built in handleStart. Each draw latches the newest decoded frame if one
 * arrived, sets the time and other uniforms, and swaps; the pause fields keep animated filters
 * moving while the time source stands still.
 */
package com.mobile.bizo.videofilters;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.mobile.bizo.common.Log;
import com.mobile.bizo.common.LoggerSP;

import gles.GlTextureHelper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The preview renderer. It owns an EGL context on the preview SurfaceHolder and an external
 * texture whose Surface the video player decodes into, and draws each decoded frame through the
 * current filter's program with the uniforms of the shared FilterRenderer. The activity drives it
 * through RenderHandler; it answers through ActivityHandler (GlInfo once, the frame rate, the
 * decoder Surface).
 */
public class FilterRenderThread extends Thread {
    private static final String TAG = "FilterRenderThread";
    /**
     * One second: the rate is sent at most once per this window.
     */
    private static final long RATE_INTERVAL_NS = 1000000000L;
    // Full-screen quad as a triangle strip: x, y, s, t per vertex.
    private static final float[] QUAD = {
            -1f, -1f, 0f, 0f,
            1f, -1f, 1f, 0f,
            -1f, 1f, 0f, 1f,
            1f, 1f, 1f, 1f};

    private final SurfaceHolder surfaceHolder;
    private final FilterActivity.ActivityHandler activityHandler;
    /**
     * Expected time between vsync frames; only lag beyond it is counted.
     */
    private final long frameIntervalNs;
    private final Filter[] allFilters;
    /**
     * Set from another thread; read on this thread at each surface change and draw.
     */
    private volatile FilterActivity.VideoInfo previewSize;
    /**
     * Playback position in ms; draw converts it to the filter's time in seconds.
     */
    private AtomicLong timeSource;
    private FilterRenderer filterParams;
    private LoggerSP logger;

    /**
     * Guards ready, which run sets once handler exists and waitUntilReady waits for.
     */
    private final Object startLock = new Object();
    private boolean ready;
    private volatile FilterActivity.RenderHandler handler;
    private volatile long frameLagNs;

    private EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
    private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;
    /**
     * GlInfo goes out once per thread, even if handleStart runs again.
     */
    private boolean glInfoSent;

    private int videoTextureId;
    private SurfaceTexture surfaceTexture;
    private Surface decoderSurface;
    /**
     * Set by the frame-available callback and cleared by draw; volatile so the two sides see each
     * other's writes.
     */
    private volatile boolean frameAvailable;
    /**
     * Identity until the first latched frame replaces it with the SurfaceTexture's transform.
     */
    private final float[] texMatrix = new float[16];
    private final float[] mvpMatrix = new float[16];
    /**
     * Direct, native-order buffer of 16 floats (64 bytes), as glVertexAttribPointer needs.
     */
    private final FloatBuffer quad = ByteBuffer.allocateDirect(QUAD.length * 4)
            .order(ByteOrder.nativeOrder()).asFloatBuffer().put(QUAD);

    /**
     * -1 means no filter is chosen; draw then uses no filter.
     */
    private int filterIndex = -1;
    /**
     * A bitmap from handleFilter that this thread owns until it is uploaded and recycled.
     */
    private Bitmap pendingTexture;
    /**
     * Set when a filter arrives before a context exists; handleStart builds it.
     */
    private boolean programPending;
    private int program;
    /**
     * GL texture made from pendingTexture, 0 when none; deleted together with the program.
     */
    private int addTextureId;
    private FilterRenderer.UniformLocations uniformLocations;
    private int surfaceWidth;
    private int surfaceHeight;
    private boolean paused;
    /**
     * Wall-clock time of the pause; draw adds the time since then for animated filters.
     */
    private long pausedAtNs;
    /**
     * Position at the pause; draw treats any different position as playback resumed.
     */
    private long pausedPositionMs;

    private int frameCount;
    /**
     * 0 until the first frame starts a rate window.
     */
    private long rateStartNs;

    public FilterRenderThread(SurfaceHolder surfaceHolder, FilterActivity.ActivityHandler activityHandler,
                              long frameIntervalNs, Filter[] allFilters) {
        this.surfaceHolder = surfaceHolder;
        this.activityHandler = activityHandler;
        this.frameIntervalNs = frameIntervalNs;
        this.allFilters = allFilters;
    }

    public void setPreviewSize(FilterActivity.VideoInfo previewSize) {
        this.previewSize = previewSize;
    }

    public void setTimeSource(AtomicLong timeSource) {
        this.timeSource = timeSource;
    }

    /**
     * Must be set before any surface change or filter build, since those use it without a null
     * check.
     */
    public void setFilterParams(FilterRenderer filterParams) {
        this.filterParams = filterParams;
    }

    public void setLogger(LoggerSP logger) {
        this.logger = logger;
    }

    @Override
    public void run() {
        // The Looper must exist before the handler so the handler binds to this thread's queue.
        Looper.prepare();
        handler = new FilterActivity.RenderHandler(this);
        // ready is published only after handler is assigned, so getHandler after waitUntilReady
        // returns it.
        synchronized (startLock) {
            ready = true;
            startLock.notifyAll();
        }
        Looper.loop();
        // Runs once the loop quits; it does nothing if handleStop already released GL.
        releaseGl();
        synchronized (startLock) {
            ready = false;
        }
    }

    public void waitUntilReady() {
        synchronized (startLock) {
            while (!ready) {
                try {
                    // wait releases the lock; the loop guards against spurious wakeups.
                    startLock.wait();
                } catch (InterruptedException e) {
                    // On interrupt it returns early, and handler may still be null.
                    return;
                }
            }
        }
    }

    public FilterActivity.RenderHandler getHandler() {
        return handler;
    }

    public long getFrameLagNs() {
        return frameLagNs;
    }

    void handleStart() {
        try {
            eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            int[] version = new int[2];
            // eglInitialize writes the major version into version[0] and the minor into
            // version[1].
            if (eglDisplay == EGL14.EGL_NO_DISPLAY || !EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) {
                throw new RuntimeException("EGL init failed, error=" + EGL14.eglGetError());
            }
            // Asks for 8 bits each of red, green and blue with ES 2 rendering; no alpha or depth.
            int[] attribs = {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                    EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_NONE};
            EGLConfig[] configs = new EGLConfig[1];
            int[] numConfigs = new int[1];
            if (!EGL14.eglChooseConfig(eglDisplay, attribs, 0, configs, 0, 1, numConfigs, 0)) {
                throw new RuntimeException("eglChooseConfig failed");
            }
            eglContext = EGL14.eglCreateContext(eglDisplay, configs[0], EGL14.EGL_NO_CONTEXT,
                    new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
            // The window surface sits on the preview SurfaceHolder, whose Surface must already
            // exist.
            eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, configs[0], surfaceHolder.getSurface(),
                    new int[]{EGL14.EGL_NONE}, 0);
            if (!EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
                throw new RuntimeException("eglMakeCurrent failed");
            }
        } catch (RuntimeException e) {
            // Any EGL failure is only logged; no decoder surface is made, so draw stays a no-op.
            logError("handleStart", e);
            return;
        }
        if (!glInfoSent) {
            glInfoSent = true;
            // GL strings need a current context, so they are read only after eglMakeCurrent.
            activityHandler.sendGlInfo(readGlInfo());
        }
        // A new Surface goes to the activity; the player must decode into it.
        createDecoderSurface();
        if (programPending) {
            buildProgram();
        }
        // A fresh start clears any earlier pause.
        paused = false;
    }

    void handleSurfaceChanged(int width, int height) {
        surfaceWidth = width;
        surfaceHeight = height;
        GLES20.glViewport(0, 0, width, height);
        FilterActivity.VideoInfo info = previewSize;
        // A rotation of 90 or 270 swaps the sides: 1920x1080 at 90 gives a frame 1080 wide and
        // 1920 tall, texels of 1/1080 by 1/1920, and portrait mode.
        boolean rotated = info != null && info.rotation % 180 != 0;
        int frameWidth = info != null ? (rotated ? info.height : info.width) : width;
        int frameHeight = info != null ? (rotated ? info.width : info.height) : height;
        // max(1, ...) keeps a zero size from dividing by zero.
        filterParams.setTexelWidth(1f / Math.max(1, frameWidth));
        filterParams.setTexelHeight(1f / Math.max(1, frameHeight));
        filterParams.setPortraitMode(frameHeight > frameWidth);
        // Redraws so the new viewport shows at once.
        draw();
    }

    /**
     * The video stopped: until the time source moves again, filters that animate on their own
     * (live animation, noise updates) keep an animation clock running from here.
     */
    void handlePause() {
        paused = true;
        pausedAtNs = System.nanoTime();
        pausedPositionMs = timeSource != null ? timeSource.get() : 0;
    }

    /**
     * Draws the frame for the activity's vsync at timestampNs and reports the lag and the rate.
     */
    void handleSeek(long timestampNs, Boolean pause) {
        // pause may be null; only TRUE pauses.
        if (Boolean.TRUE.equals(pause)) {
            handlePause();
        }
        draw();
        // Only lag beyond one interval counts: at 16.7ms per frame, a draw finishing 20ms after
        // its vsync gives about 3.3ms, and an earlier one gives 0.
        frameLagNs = Math.max(0, System.nanoTime() - timestampNs - frameIntervalNs);
        long now = System.nanoTime();
        frameCount++;
        // The first call only opens the window; the count resets so that frame is not counted.
        if (rateStartNs == 0) {
            rateStartNs = now;
            frameCount = 0;
        } else if (now - rateStartNs >= RATE_INTERVAL_NS) {
            // Sends the average ms per frame: 60 frames in 1.0s give 1000000000/60/1000000 = 16.
            // frameCount is at least 1 here, because it is increased before the check.
            activityHandler.sendRate((int) ((now - rateStartNs) / frameCount / 1000000L));
            frameCount = 0;
            rateStartNs = now;
        }
    }

    void handleStop() {
        // GL is released before the loop quits, so the releaseGl in run finds nothing left.
        releaseGl();
        Looper looper = Looper.myLooper();
        if (looper != null) {
            looper.quit();
        }
    }

    /**
     * Switches the preview to allFilters[filterIndex]; the bitmap is its texture or null.
     */
    void handleFilter(int filterIndex, Bitmap bitmap) {
        this.filterIndex = filterIndex;
        // A bitmap from an earlier call that was never uploaded is recycled; the same bitmap
        // passed again is kept.
        if (pendingTexture != null && pendingTexture != bitmap) {
            pendingTexture.recycle();
        }
        pendingTexture = bitmap;
        programPending = true;
        // Without a context the choice is only recorded, and handleStart builds it.
        if (eglContext != EGL14.EGL_NO_CONTEXT) {
            buildProgram();
            draw();
        }
    }

    /**
     * Hands the activity a fresh decoder Surface after its player was released (a save that ended).
     */
    void handleRecycle() {
        if (eglContext != EGL14.EGL_NO_CONTEXT) {
            // The old texture and Surface are freed before new ones are made and sent.
            releaseDecoderSurface();
            createDecoderSurface();
        }
        paused = false;
    }

    private FilterActivity.GlInfo readGlInfo() {
        String renderer = GLES20.glGetString(GLES20.GL_RENDERER);
        String version = GLES20.glGetString(GLES20.GL_VERSION);
        String extensions = GLES20.glGetString(GLES20.GL_EXTENSIONS);
        int glVersion = 2;
        // "OpenGL ES 3.2 ..." gives 3.
        if (version != null && version.startsWith("OpenGL ES ") && version.length() > 10
                && Character.isDigit(version.charAt(10))) {
            glVersion = version.charAt(10) - '0';
        }
        int[] range = new int[2];
        int[] precision = new int[1];
        GLES20.glGetShaderPrecisionFormat(GLES20.GL_FRAGMENT_SHADER, GLES20.GL_HIGH_FLOAT, range, 0, precision, 0);
        // precision[0] is the bit precision of highp floats in fragment shaders, 0 where highp is
        // unsupported; missing extensions become "".
        return new FilterActivity.GlInfo(renderer, glVersion, precision[0], extensions != null ? extensions : "");
    }

    private void createDecoderSurface() {
        // SurfaceTexture frames need an external OES texture.
        videoTextureId = GlTextureHelper.createExternalTexture();
        surfaceTexture = new SurfaceTexture(videoTextureId);
        surfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
            @Override
            public void onFrameAvailable(SurfaceTexture st) {
                // Only a flag: updateTexImage needs the GL context, so draw latches the frame on
                // this thread.
                frameAvailable = true;
            }
        });
        Matrix.setIdentityM(texMatrix, 0);
        decoderSurface = new Surface(surfaceTexture);
        activityHandler.sendSurface(decoderSurface);
    }

    private void releaseDecoderSurface() {
        if (decoderSurface != null) {
            decoderSurface.release();
            decoderSurface = null;
        }
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
        if (videoTextureId != 0) {
            GLES20.glDeleteTextures(1, new int[]{videoTextureId}, 0);
            videoTextureId = 0;
        }
    }

    private void buildProgram() {
        // Cleared first, so a failing build is not retried until the next request.
        programPending = false;
        // The old program and its texture are freed before the new build, even if that build
        // fails.
        deleteProgram();
        // An index outside allFilters leaves no program, and draw becomes a no-op.
        if (filterIndex < 0 || filterIndex >= allFilters.length) {
            return;
        }
        Filter filter = allFilters[filterIndex];
        Filter.ShaderProgramData data = filter.getProgramData();
        int vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, data.vertexSource);
        int fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, data.getSource());
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        // Shaders can be flagged for deletion once linked; GL frees them with the program.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        // On link failure the program is dropped, and pendingTexture stays for a later build.
        if (status[0] != GLES20.GL_TRUE) {
            logError("link failed for " + filter + ": " + GLES20.glGetProgramInfoLog(program), null);
            deleteProgram();
            return;
        }
        if (pendingTexture != null) {
            // After upload the bitmap is no longer needed, so it is recycled here.
            addTextureId = GlTextureHelper.loadTexture(pendingTexture);
            pendingTexture.recycle();
            pendingTexture = null;
        }
        // addTextureId is 0 when the filter brought no bitmap.
        filterParams.setTextureId(addTextureId);
        filterParams.setEmitter(filter.getLinesNoiseGenerator());
        // Uniform locations are looked up once per program; filterParams.render reuses them every
        // frame.
        uniformLocations = filterParams.createUniformLocations(program);
    }

    private int compileShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            // The shader is returned even when compilation failed; the link check then catches it.
            logError("compile failed: " + GLES20.glGetShaderInfoLog(shader), null);
        }
        return shader;
    }

    private void deleteProgram() {
        if (program != 0) {
            GLES20.glDeleteProgram(program);
            program = 0;
        }
        if (addTextureId != 0) {
            GlTextureHelper.deleteTexture(addTextureId);
            addTextureId = 0;
            // Tells the renderer the extra texture is gone.
            filterParams.setTextureId(0);
        }
        uniformLocations = null;
    }

    private void draw() {
        // Nothing is drawn until a context, a program and the decoder texture all exist.
        if (eglSurface == EGL14.EGL_NO_SURFACE || program == 0 || surfaceTexture == null) {
            return;
        }
        // A frame is latched only when one arrived; otherwise the last frame and its matrix are
        // drawn again, as after a pause or a filter change.
        if (frameAvailable) {
            frameAvailable = false;
            surfaceTexture.updateTexImage();
            surfaceTexture.getTransformMatrix(texMatrix);
        }
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(program);
        long positionMs = timeSource != null ? timeSource.get() : 0;
        // A position that moved since the pause means playback resumed.
        if (paused && positionMs != pausedPositionMs) {
            paused = false;
        }
        float time = positionMs / 1000f;
        Filter filter = filterIndex >= 0 ? allFilters[filterIndex] : null;
        // Paused at 12.0s, 2.5s later an animated filter gets time 14.5, while any other filter
        // stays at 12.0.
        if (paused && filter != null && (filter.usesLiveAnimation() || filter.needsNoiseUpdates())) {
            time += (System.nanoTime() - pausedAtNs) / 1e9f;
        }
        filterParams.setTime(time);
        // The filter's uniforms are set before the video texture is bound.
        filterParams.render(uniformLocations);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, videoTextureId);
        // The video frame is sampled from texture unit 0 as sTexture.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "sTexture"), 0);
        updateMvpMatrix();
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uMVPMatrix"), 1, false, mvpMatrix, 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTexMatrix"), 1, false, texMatrix, 0);
        int position = GLES20.glGetAttribLocation(program, "aPosition");
        int texCoord = GLES20.glGetAttribLocation(program, "aTextureCoord");
        // Stride 16 is four floats per vertex: aPosition reads x,y from float 0 and aTextureCoord
        // reads s,t from float 2.
        quad.position(0);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(position);
        quad.position(2);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(texCoord);
        // The swap presents the finished frame on the preview surface.
        EGL14.eglSwapBuffers(eglDisplay, eglSurface);
    }

    /**
     * Fits the video into the surface, keeping its aspect ratio (letterbox).
     */
    private void updateMvpMatrix() {
        Matrix.setIdentityM(mvpMatrix, 0);
        FilterActivity.VideoInfo info = previewSize;
        // Left as identity, which stretches to fill, while any size is unknown.
        if (info == null || surfaceWidth <= 0 || surfaceHeight <= 0 || info.width <= 0 || info.height <= 0) {
            return;
        }
        boolean rotated = info.rotation % 180 != 0;
        float videoAspect = rotated ? (float) info.height / info.width : (float) info.width / info.height;
        float surfaceAspect = (float) surfaceWidth / surfaceHeight;
        // Unrotated 1920x1080 (aspect 1.778) on a 1080x1920 surface (0.5625) scales y by
        // 0.5625/1.778 ≈ 0.316, leaving bars above and below.
        if (videoAspect > surfaceAspect) {
            Matrix.scaleM(mvpMatrix, 0, 1f, surfaceAspect / videoAspect, 1f);
        } else {
            Matrix.scaleM(mvpMatrix, 0, videoAspect / surfaceAspect, 1f, 1f);
        }
    }

    private void releaseGl() {
        // Without a context there is nothing to release, which also makes the second call from run
        // harmless.
        if (eglContext == EGL14.EGL_NO_CONTEXT) {
            return;
        }
        deleteProgram();
        releaseDecoderSurface();
        if (pendingTexture != null) {
            pendingTexture.recycle();
            pendingTexture = null;
        }
        // The context is unbound before the surface and context are destroyed.
        EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        EGL14.eglDestroySurface(eglDisplay, eglSurface);
        EGL14.eglDestroyContext(eglDisplay, eglContext);
        EGL14.eglReleaseThread();
        EGL14.eglTerminate(eglDisplay);
        eglSurface = EGL14.EGL_NO_SURFACE;
        eglContext = EGL14.EGL_NO_CONTEXT;
        eglDisplay = EGL14.EGL_NO_DISPLAY;
    }

    private void logError(String msg, Throwable t) {
        Log.e(TAG, msg, t);
        if (logger != null) {
            // The logger gets the throwable, or a RuntimeException built from the message when
            // there is none.
            logger.log(t != null ? t : new RuntimeException(msg));
        }
    }
}
