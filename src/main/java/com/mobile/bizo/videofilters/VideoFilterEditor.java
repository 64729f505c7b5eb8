/*
 * Applies a time-based shader filter timeline and an optional overlay image to a video file, then
 * writes the result as an H.264 MP4 with an audio track copied across unchanged. editVideo selects
 * the input's video track and tries candidate encoder sizes until an encoder, its input surface
 * and a decoder drawing into a DecoderOutputSurface all configure. It then hands them to
 * renderFrames, which runs the decode, draw and encode loop. That loop switches filter programs
 * through updateFilterForTime as output timestamps advance and starts the muxer on the encoder's
 * format change. It appends audio through copyAudio once the video is finished.
 */
package com.mobile.bizo.videofilters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Pair;

import com.mobile.bizo.common.Log;
import com.mobile.bizo.common.LoggerSP;
import com.mobile.bizo.videofilters.Filter.ShaderUserParam;
import com.mobile.bizo.videofilters.FilterTimeline.FilterTimelineItem;

import gles.DecoderOutputSurface;
import gles.EncoderInputSurface;
import gles.GlTextureHelper;

import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Map;

public class VideoFilterEditor {
	public static final String TAG = "FilterEditor";
	public static final boolean DEBUG = false;
	
	/**
	 * Called from the encode loop with the fraction of the trimmed range already written, clamped
	 * to 0..1.
	 */
	public interface ProgressListener {
		public void onProgress(float progress);
	}
	
	public static class CancellationToken {
		/**
		 * Volatile, so a flag set from another thread is seen by the encode loop, which checks it
		 * once per outer iteration.
		 */
		private volatile boolean cancelled;
		
		public boolean getCancelled() {
			return cancelled;
		}
		
		public void setCancelled(boolean cancelled) {
			this.cancelled = cancelled;
		}
	}
	
	private static final String VIDEO_MIME_TYPE = "video/avc";
    private static final int FRAME_RATE = 30;
    /**
     * Seconds between key frames, passed to the encoder as KEY_I_FRAME_INTERVAL.
     */
    private static final int I_FRAME_INTERVAL = 3;
	private static final int BIT_RATE = 4000000; // 4 Mbps
	
    /**
     * Copies compressed audio samples as they are into a muxer that is already started, so it only
     * runs after the video loop. A null startTimeUs or endTimeUs means no trimming on that side.
     * It stops after writing the first sample whose successor lies past endTimeUs, or at the end
     * of the track.
     */
    private static void copyAudio(MediaExtractor audioExtractor, int audioTrack, MediaMuxer muxer, Long startTimeUs, Long endTimeUs, LoggerSP logger) {
    	logInfo(logger, "Copying audio");
    	
    	// One buffer is reused for every sample, so each sample is written to the muxer before the
    	// next read overwrites it.
    	ByteBuffer inputBuffer = ByteBuffer.allocate(256 * 1024);
    	
    	MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();    	
    	boolean inputEOS = false;
    	
    	if(startTimeUs != null) {
    		// Seeks to the sync sample at or before the start, so audio can begin slightly earlier
    		// than the video start.
    		audioExtractor.seekTo(startTimeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
    	}
    	
    	while(!inputEOS) {
    		info.offset = 100;
    		info.size = audioExtractor.readSampleData(inputBuffer, 100);
    		
    		// A negative size marks the end of the selected track; nothing is written for it.
    		if(info.size < 0) {
    			logInfo(logger, "audio input EOS");
    			inputEOS = true;
    			info.size = 0;
    		}
    		else {
    			info.presentationTimeUs = audioExtractor.getSampleTime();
    			info.flags = audioExtractor.getSampleFlags();
    			muxer.writeSampleData(audioTrack, inputBuffer, info);
    			audioExtractor.advance();
    			
    			// After advance, getSampleTime is the next sample's time; at the end of the track
    			// it is -1, so this test fails and the next read reports end of stream.
    			if(endTimeUs != null && audioExtractor.getSampleTime() > endTimeUs) {
    				break;
    			}
    		}
    	};
    }
    
    /**
     * Trims with startTime and endTime in seconds, where null means from the beginning or to the
     * end. It caps the output area with numPixels and stores rotation only as the muxer's
     * orientation hint. If no candidate size configures, it throws the configure exception from
     * the last candidate.
     */
    public static void editVideo(
    		Context context,
    		File input, 
    		FilterTimeline timeline, 
    		Bitmap overlay, 
    		FilterRenderer filterRenderer, 
    		Long numPixels, 
    		int rotation, 
    		Float startTime, 
    		Float endTime, 
    		File output,
    		ProgressListener progressListener,
    		CancellationToken cancellationToken,
    		LoggerSP logger
		) throws IOException {
    	
        MediaCodec decoder = null;
        MediaCodec encoder = null;
        DecoderOutputSurface outputSurface = null;
        EncoderInputSurface inputSurface = null;
        MediaExtractor videoExtractor = null;
        
    	try {        	
            // Set up the video decoder
	        // Open video file
	        videoExtractor = new MediaExtractor();
	        videoExtractor.setDataSource(input.getAbsolutePath());
	
	        // Select the video track
	        MediaFormat videoInputFormat = null;
	        String mime = null;
	        int videoTrackIndex = 0;
	        
	        // The first track whose MIME begins with "video/" is selected, and its format is kept
	        // for the decoder.
	        for(; videoTrackIndex < videoExtractor.getTrackCount(); ++videoTrackIndex) 
	        {
	            videoInputFormat = videoExtractor.getTrackFormat(videoTrackIndex);
	            String trackMime = videoInputFormat.getString(MediaFormat.KEY_MIME);
	            if(trackMime.startsWith("video/")) {
	                mime = trackMime;
	                videoExtractor.selectTrack(videoTrackIndex);
	                logInfo(logger, "video format: " + videoInputFormat.toString());
	                // Rotation is zeroed in the decoder format; the rotation argument reaches the
	                // output only through setOrientationHint in renderFrames.
	                videoInputFormat.setInteger(MediaFormat.KEY_ROTATION, 0);
	                break;
	            }
	        }
	        
	        // Input duration, used as the default end time and as the progress denominator when
	        // endTime is null.
	        final long durationUs = videoInputFormat.getLong(MediaFormat.KEY_DURATION);
            int outputWidth = videoInputFormat.getInteger(MediaFormat.KEY_WIDTH);
            int outputHeight = videoInputFormat.getInteger(MediaFormat.KEY_HEIGHT);
	        
        	// Candidate encoder sizes, tried in list order
            Point originalSize = new Point(outputWidth, outputHeight);
            ArrayList<Point> sizesToConfigure = new ArrayList<Point>();
            
            if(numPixels != null) {
	            // Scale is the square root of the area ratio, e.g. 1920x1080 with numPixels 518400
	            // gives ratio 0.25 and scale 0.5, so 960x540; the compound assignments truncate to
	            // int, and only downscaling happens.
	            double scale = Math.sqrt(((double)numPixels) / (outputWidth * outputHeight));
	            if(scale < 1.0) {            	
	            	outputWidth *= scale;
	            	outputHeight *= scale;
	            	
	            	sizesToConfigure.add(0, new Point(outputWidth, outputHeight));
	            }
            }

            // Ensure width/height is multiplication of 16
            int encoderWidth = Math.max(16, (outputWidth / 16) * 16);
            int encoderHeight = Math.max(16, (outputHeight / 16) * 16);
            sizesToConfigure.add(0, new Point(encoderWidth, encoderHeight));
            
            // Order when capped: [960x528, 960x540, 1920x1080] for the example above; uncapped
            // 1920x1080 gives [1920x1080, 1920x1072], so the untouched size is tried first.
            if(numPixels != null && originalSize.x * originalSize.y > numPixels) {
                sizesToConfigure.add(originalSize);
            }
            else {
            	sizesToConfigure.add(0, originalSize);            	
            }
            
            // Try to configure encoder and decoder with each candidate size
            RuntimeException configureException = null;
	        // Each candidate builds a fresh encoder, surfaces and decoder; the first full success
	        // breaks out, and any RuntimeException releases what was made before the next size is
	        // tried.
	        for(Point sizeToConfigure : sizesToConfigure) {
	        	int encoderWidthToConfigure = sizeToConfigure.x;
	        	int encoderHeightToConfigure = sizeToConfigure.y;
	        	
	            logInfo(logger, "video resolution: " + encoderWidthToConfigure + "x" + encoderHeightToConfigure + ", rotation=" + rotation);
	            
	            // Set up the video encoder
	            // Encoded video resolution matches that of the surface texture.
	            MediaFormat videoOutputFormat = MediaFormat.createVideoFormat(VIDEO_MIME_TYPE, encoderWidthToConfigure, encoderHeightToConfigure);
	            
	            // Set some properties.  Failing to specify some of these can cause the MediaCodec
	            // configure() call to throw an unhelpful exception.
	            videoOutputFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
	            videoOutputFormat.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
	            videoOutputFormat.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
	            videoOutputFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL);
	            
	            try {
	            	// Setup encoder
	        		encoder = MediaCodec.createEncoderByType(VIDEO_MIME_TYPE);
	            	encoder.configure(videoOutputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
	        	
	            	// Setup input for encoder
	            	inputSurface = new EncoderInputSurface(encoder.createInputSurface());	        	
	            	// Made current before the encoder starts and before the decoder's surface is
	            	// created, so the drawing done later in renderFrames lands on the encoder's
	            	// input surface.
	            	inputSurface.makeCurrent();
	            	encoder.start();
	            
	            	// Setup decoder
	            	decoder = MediaCodec.createDecoderByType(mime);
	            	outputSurface = new DecoderOutputSurface();               
	            	decoder.configure(videoInputFormat, outputSurface.getSurface(), null, 0);
	            	decoder.start();
	            	
	            	// Cleared on success so that only a failure of every candidate is rethrown
	            	// below.
	            	configureException = null;
	            	break;
	            }
	            catch(RuntimeException ex) {
	            	configureException = ex;
	            	logError(logger, "configure exception", ex);
	            	// Objects not yet created are null here; the resulting exceptions are
	            	// swallowed so cleanup continues.
	            	try { decoder.release(); } catch(Exception e1) {  }
	            	try { encoder.release(); } catch(Exception e1) {  }
	            	try { inputSurface.release(); } catch(Exception e1) {  }
	            	try { outputSurface.release(); } catch(Exception e1) {  }
	            }
	        }
	        
	        // Every candidate failed; the last candidate's exception is rethrown and the finally
	        // block still runs.
	        if(configureException != null) {
	        	throw configureException;
	        }
	        
	        // Edit video
	        renderFrames(context, input, videoExtractor, decoder, outputSurface, inputSurface, encoder, timeline, overlay, filterRenderer, rotation, durationUs, startTime, endTime, output, progressListener, cancellationToken, logger);
    	}
    	finally {
            // Cleanup decoders / encoders / surfaces
    		try {
    			// Runs after success, failure or a cancelled return from renderFrames. A release
    			// that throws, including on a null reference, is logged so that the remaining
    			// releases still happen.
    			videoExtractor.release();
    		}
    		catch(Exception e1) {
    			logError(logger, "videoExtractor release failed", e1);
    		}
	    	
        	try {
        		decoder.release();
        	} 
        	catch(Exception e1) {
        		logError(logger, "decoder release failed", e1);
        	}
	
        	try {
        		encoder.release();
        	} 
        	catch(Exception e1) {
        		logError(logger, "encoder release failed", e1);	        		
        	}
	
        	try {
        		inputSurface.release();
        	} 
        	catch(Exception e1) {				
        		logError(logger, "inputSurface release failed", e1);
        	}
	        
        	try {
        		outputSurface.release();
        	} 
        	catch(Exception e1) {
        		logError(logger, "outputSurface release failed", e1);
        	}
    	}
    }
    
    /**
     * Owns the muxer, audio extractor, filter bitmap and GL textures, and releases them on every
     * exit. The codecs and surfaces passed in are released by editVideo. It returns early, with
     * the file unfinished, if the token is cancelled.
     */
    private static void renderFrames(
    		Context context,
    		File input,
    		MediaExtractor videoExtractor,
    		MediaCodec decoder, 
    		DecoderOutputSurface outputSurface, 
    		EncoderInputSurface inputSurface, 
    		MediaCodec encoder, 
    		FilterTimeline timeline, 
    		Bitmap overlay, 
    		FilterRenderer filterRenderer,
    		int rotation,
    		long originalDurationUs,
    		Float startTime,
    		Float endTime,
    		File output,
    		ProgressListener progressListener,
    		CancellationToken cancellationToken,
    		LoggerSP logger
	) throws IOException {
    	
        long startTimeUs = 0;
        if(startTime != null) {
        	// E.g. 2.5f seconds becomes 2,500,000 microseconds.
        	startTimeUs = (long)(startTime * 1000.0f * 1000.0f); // seconds to microseconds
        }
    	
    	long endTimeUs = originalDurationUs;
    	
    	if(endTime != null) {
    		endTimeUs = (long)(endTime * 1000.0f * 1000.0f); // seconds to microseconds	    		
    	}
    	
    	// Used only as the progress denominator.
    	long durationUs = endTimeUs - startTimeUs;
    	
        // Fallback item with NO_FILTER spanning the whole timeline, used when no timeline item
        // covers a time.
        FilterTimelineItem defaultItem = new FilterTimelineItem(Filter.NO_FILTER, 0, timeline.getTimelineLength());
        Bitmap filterBitmap = null;
        
        // Sets up the filter for the start time, or 0, before any frame is drawn; passing null as
        // the previous item forces a full setup.
        Pair<FilterTimelineItem, Bitmap> pair = updateFilterForTime(context, timeline, outputSurface, startTime, 0, null, null, filterRenderer, defaultItem);
        FilterTimelineItem prevFilterItem = pair.first;
        filterBitmap = pair.second;
        
        // The overlay is drawn only when loadTexture returns a positive texture id.
        int overlayTexture = overlay != null ? GlTextureHelper.loadTexture(overlay) : 0;
        boolean useOverlay = overlayTexture > 0;
        if(useOverlay) {
        	FilterRenderer overlayFilterRenderer = new FilterRenderer();
        	overlayFilterRenderer.setTextureId(overlayTexture);        	
        	
        	// Draws the overlay texture addTexture at the frame's texture coordinates; sTexture is
        	// declared but not read.
        	String source = 
        			"#extension GL_OES_EGL_image_external : require\n" + 
        			"precision mediump float;\n" +
        			"varying vec2 vTextureCoord;\n" +
        			"uniform samplerExternalOES sTexture;\n" +
        			"uniform sampler2D addTexture;\n" +
        			"void main() {\n" +
        			"    gl_FragColor = texture2D(addTexture, vTextureCoord);\n" +
        			"}\n";
        	
			outputSurface.setOverlayProgram(source, overlayFilterRenderer);
        }

        // Prepare mediamuxer for encoder data
        MediaMuxer mediaMuxer = null;
        MediaExtractor audioExtractor = null;
        int muxerAudioTrack = -1;
        
        try {
	        // Created now but started only when the encoder first reports its output format.
	        mediaMuxer = new MediaMuxer(output.toString(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        
	        if(startTime != null) {
	        	// Seeks to the sync sample before the start, so the decoder has a key frame;
	        	// frames before startTimeUs are decoded and discarded below.
	        	videoExtractor.seekTo(startTimeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
	        }
        
	        // Start audio stream from input file
	        audioExtractor = new MediaExtractor();
        	audioExtractor.setDataSource(input.getAbsolutePath());
        
        	// Add audio stream to output file
        	for(int i = 0; i < audioExtractor.getTrackCount(); ++i)
        	{
        		MediaFormat trackFormat = audioExtractor.getTrackFormat(i);
        		String mime = trackFormat.getString(MediaFormat.KEY_MIME);
        		if(mime.startsWith("audio/")) 
        		{
        			// Selected on the same extractor that copyAudio later reads.
        			audioExtractor.selectTrack(i);
        			
        			try {
        				// Audio must be added before the muxer starts, which happens later on the
        				// first encoder format change. If addTrack throws, the loop goes on to the
        				// next audio track. muxerAudioTrack stays -1 when none is added.
        				muxerAudioTrack = mediaMuxer.addTrack(trackFormat);        				
                        logInfo(logger, "audio format: " + trackFormat.toString());
                        break;
        			} catch(IllegalStateException ex) {
        				logError(logger, "Failed to add audio track", ex);
        			}
        		}
        	}
        
	        int muxerVideoTrack = 0;
	        boolean mediaMuxerStarted = false;
	        
	        // Loop until the output side is done.
	        ByteBuffer[] decoderInputBuffers = decoder.getInputBuffers();
	        ByteBuffer[] encoderOutputBuffers = encoder.getOutputBuffers();
	        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
	        
	        boolean inputEOS = false;
	        boolean encoderEOS = false;
	        
	        while(!encoderEOS) {
	        	// A return inside the try skips the cleanup after the try/catch, so that cleanup
	        	// is repeated here; the muxer is released without stop, leaving the output
	        	// unfinished.
	        	if(cancellationToken != null && cancellationToken.getCancelled()) {
	        		try {
	        			audioExtractor.release();
	        		}
	        		catch(Exception e1) {
	        			Log.e(TAG, "audioExtractor release failed", e1);
	        		}        		
	        		try {
	        			mediaMuxer.release();
	        		}
	        		catch(Exception e1) {
	        			Log.e(TAG, "muxer release failed", e1);
	        		}
	        		if(filterBitmap != null) {
	        			filterBitmap.recycle();
	        			filterBitmap = null;
	        		}
	        		int texture = filterRenderer != null ? filterRenderer.getTextureId() : 0;
	        		if(texture > 0) {
	        			GlTextureHelper.deleteTexture(texture);
	        			filterRenderer.setTextureId(0);
	        		}
	        		if(overlayTexture > 0) {
	                	GlTextureHelper.deleteTexture(overlayTexture);
	                }
	        		return;
	        	}            
	            
	            // Check for EOS from input
	            if(!inputEOS) {
	                // Feed more data to the decoder.
	        		int inputBufIndex = decoder.dequeueInputBuffer(/*TIMEOUT_USEC*/10000);
	                
	        		// A negative index means no input buffer freed up within 10 ms; feeding is
	        		// retried on the next pass.
	        		if (inputBufIndex >= 0) {
	                    ByteBuffer inputBuf = decoderInputBuffers[inputBufIndex];
	                    // Read the sample data into the ByteBuffer.  This neither respects nor
	                    // updates inputBuf's position, limit, etc.
	                    int chunkSize = videoExtractor.readSampleData(inputBuf, 0);
	                    if(chunkSize < 0) {
	                    	// End of stream -- send empty frame with EOS flag set.
	                    	decoder.queueInputBuffer(inputBufIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
	                    	inputEOS = true;
	                    	logInfo(logger, "input EOS sent");
	                    } 
	                    else {
	                    	// Pass the chunk of input to the decoder.
	                    	((Buffer)inputBuf).clear();
	                    	decoder.queueInputBuffer(inputBufIndex, 0, chunkSize, videoExtractor.getSampleTime(), 0);
	                    	videoExtractor.advance();
	                    }
	
	                }
	        	}
	            
	        	// Pre-roll: while the next sample still lies before the start, one decoded frame
	        	// per pass is released without rendering, so the encoder receives nothing and the
	        	// drain loop below is skipped.
	        	if(!inputEOS && startTime != null && videoExtractor.getSampleTime() < startTimeUs) {
	        		int decoderStatus = decoder.dequeueOutputBuffer(info, /*TIMEOUT_USEC*/10000);
	        		
	        		if(decoderStatus >= 0) {
	        			decoder.releaseOutputBuffer(decoderStatus, false);
	        		}
	        		
	        		continue;
	        	}
	        	
	        	boolean encoderOutputAvailable = true;
	            boolean decoderOutputAvailable = true;
	            // Drains the encoder until it reports try-again, then takes one decoder output,
	            // and repeats until both report nothing; control then returns to feed more input.
	            while (encoderOutputAvailable || decoderOutputAvailable) {
	                // Start by draining any pending output from the encoder.  It's important to
	                // do this before we try to stuff any more data in.
	                int encoderStatus = encoder.dequeueOutputBuffer(info, /*TIMEOUT_USEC*/10000);
	                if(encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
	                    // no output available yet
	                    encoderOutputAvailable = false;
	                } 
	                else if(encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
	                    // not expected for an encoder
	                    encoderOutputBuffers = encoder.getOutputBuffers();
	                    logInfo(logger, "encoder output buffers changed");
	                }
	                else if(encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) 
	                {
	                    MediaFormat newFormat = encoder.getOutputFormat();
	                    logInfo(logger, "encoder output format changed: " + newFormat);
	
	                    // Only one video track is expected, so a second encoder format change is
	                    // treated as an error.
	                    if (mediaMuxerStarted) {
	                        throw new RuntimeException("format changed twice");
	                    }
	                    
	                    // now that we have the Magic Goodies, start the muxer
	                    muxerVideoTrack = mediaMuxer.addTrack(newFormat);                                        
	                    // The orientation hint and every track, including audio added above, have
	                    // to be in place before the muxer starts.
	                    mediaMuxer.setOrientationHint(rotation);
	                    
	                    mediaMuxer.start();
	                    mediaMuxerStarted = true;
	                }
	                else if (encoderStatus < 0) {
	                	logInfo(logger, "unexpected result from encoder.dequeueOutputBuffer: " + encoderStatus);
	                }
	                else { // encoderStatus >= 0
	                	ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];
	
	                	// It's usually necessary to adjust the ByteBuffer values to match BufferInfo.
	                    if(info.size != 0) {
	                    	if(!mediaMuxerStarted)
	                            throw new RuntimeException("muxer hasn't started");
	                        
	                        // Timestamps keep the input's timeline and are not shifted by
	                        // startTime, so animation time is input seconds, e.g. 3,500,000 us
	                        // gives 3.5.
	                        float animationTime = info.presentationTimeUs / 1000000.0f;
	                        filterRenderer.setTime(animationTime);
	                        
	                        pair = updateFilterForTime(context, timeline, outputSurface, startTime, animationTime, prevFilterItem, filterBitmap, filterRenderer, defaultItem);
	                        prevFilterItem = pair.first;
	                        filterBitmap = pair.second;
	                        
	                        if(progressListener != null) {
	                        	// E.g. start 2 s and end 6 s give durationUs 4,000,000; a frame at
	                        	// 3,000,000 us reports (3,000,000 - 2,000,000) / 4,000,000 = 0.25.
	                        	progressListener.onProgress(Math.max(0, Math.min((info.presentationTimeUs - startTimeUs) * 1.0f / durationUs, 1)));
	                        }
	
	                        ((Buffer)encodedData).position(info.offset);
	                        ((Buffer)encodedData).limit(info.offset + info.size);                            
	                            
	                        // Write to muxer                        
	                        mediaMuxer.writeSampleData(muxerVideoTrack, encodedData, info);
	                    }
	                    
	                    // Ends on the encoder's EOS flag, or once a frame past endTimeUs has come
	                    // out; that frame, if non-empty, has already been written.
	                    encoderEOS = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
	                    if(endTime != null && info.presentationTimeUs > endTimeUs) {
	                		encoderEOS = true;
	                    }
	                    
	                    encoder.releaseOutputBuffer(encoderStatus, false);
	                }
	
	                // Any status other than try-again loops straight back to the encoder, so it is
	                // fully drained before the decoder is polled.
	                if(encoderStatus != MediaCodec.INFO_TRY_AGAIN_LATER) {
	                	// Continue attempts to drain output.
	                	continue;
	                }
	
	                // Encoder is drained, check to see if we've got a new frame of output from
	                // the decoder.  (The output is going to a Surface, rather than a ByteBuffer,
	                // but we still get information through BufferInfo.)
	                int decoderStatus = decoder.dequeueOutputBuffer(info, /*TIMEOUT_USEC*/10000);
	                if(decoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
	                	// no output available yet
	                	decoderOutputAvailable = false;
	                } 
	                else if(decoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
	                	logInfo(logger, "decoder output buffers changed (we don't care)");
	                }
	                else if(decoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
	                	// expected before first buffer of data
	                	MediaFormat newFormat = decoder.getOutputFormat();
	                	logInfo(logger, "decoder output format changed: " + newFormat);
	                } 
	                else if(decoderStatus < 0) {
	                	logInfo(logger, "unexpected result from decoder.dequeueOutputBuffer: " + decoderStatus);
	                } 
	                else { // decoderStatus >= 0
	                	// The ByteBuffers are null references, but we still get a nonzero
	                	// size for the decoded data.
	                	boolean doRender = (info.size != 0);
	                	// As soon as we call releaseOutputBuffer, the buffer will be forwarded
	                	// to SurfaceTexture to convert to a texture.  The API doesn't guarantee
	                	// that the texture will be available before the call returns, so we
	                	// need to wait for the onFrameAvailable callback to fire.
	                	decoder.releaseOutputBuffer(decoderStatus, doRender);
	                    
	                	if(doRender) {
	                		// Waits for the decoded frame's texture, draws it through the current
	                		// filter program, then draws the overlay on top.
	                		outputSurface.awaitNewImage();                    	
	                		outputSurface.drawImage();
	                		if(useOverlay) {
	                			outputSurface.drawOverlay();
	                		}
	
	                		// Converts microseconds to the nanoseconds the EGL presentation time
	                		// takes; swapBuffers then submits the frame to the encoder.
	                		inputSurface.setPresentationTime(info.presentationTimeUs * 1000);                        
	                		inputSurface.swapBuffers();
	                	}
	                	
	                	if((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
	                		// forward decoder EOS to encoder
	                		logInfo(logger, "signaling input EOS");
	                		// The encoder takes input from a surface, so its end of stream is
	                		// signalled through this call instead of an EOS buffer.
	                		encoder.signalEndOfInputStream();
	                	}
	                }
	            }
	        }
	        
	        // Audio is written after all video, and only if an audio track was added to the muxer.
	        if(muxerAudioTrack >= 0) {
	        	copyAudio(audioExtractor, muxerAudioTrack, mediaMuxer, startTime != null ? startTimeUs : null, endTime != null ? endTimeUs : null, logger);
	        }
	        
	        // stop finishes the MP4; it is reached only on normal completion.
	        mediaMuxer.stop();
        	
        } catch(Throwable t) {
        	
    		// Failure path: frees the same resources as the normal path, then rethrows the
    		// original throwable.
    		try {
    			audioExtractor.release();
    		}
    		catch(Exception e1) {
    			Log.e(TAG, "audioExtractor release failed", e1);
    		}
        	
        	try {
        		mediaMuxer.release();
        	} 
        	catch(Exception e1) {
        		Log.e(TAG, "muxer release failed", e1);
        	}
            
            if(filterBitmap != null) {
            	filterBitmap.recycle();
            	filterBitmap = null;
            }
            if(filterRenderer != null) {
            	int texture = filterRenderer.getTextureId();
                if(texture > 0) {
                	GlTextureHelper.deleteTexture(texture);
                	filterRenderer.setTextureId(0);
                }
            }
            if(overlayTexture > 0) {
            	GlTextureHelper.deleteTexture(overlayTexture);
            }
            
        	throw t;
        }
        
		// Normal-completion cleanup; release failures are logged and do not stop the remaining
		// steps.
		try {
			audioExtractor.release();
		}
		catch(Exception e1) {
			Log.e(TAG, "audioExtractor release failed", e1);
		}
    	
    	try {
    		mediaMuxer.release();
    	} 
    	catch(Exception e1) {
    		Log.e(TAG, "muxer release failed", e1);
    	}
        
        if(filterBitmap != null) {
        	filterBitmap.recycle();
        	filterBitmap = null;
        }
        if(filterRenderer != null) {
        	int texture = filterRenderer.getTextureId();
            if(texture > 0) {
            	GlTextureHelper.deleteTexture(texture);
            	filterRenderer.setTextureId(0);
            }
        }
        if(overlayTexture > 0) {
        	GlTextureHelper.deleteTexture(overlayTexture);
        }
    }
    
    /**
     * logger is called directly, so it must not be null; the same holds for logInfo.
     */
    protected static void logError(LoggerSP logger, String msg, Throwable throwable) {
    	Log.e(TAG, msg, throwable);
    	logger.log(throwable);
    }

    protected static void logInfo(LoggerSP logger, String msg) {
    	Log.i(TAG, msg);
    	logger.log(TAG + ": " + msg);
    }
    
    /**
     * Picks the timeline item for a time and reconfigures the renderer only when that item differs
     * by reference from prevFilterItem. It returns the item and the current bitmap, which the
     * caller must store back, since the old bitmap may have been recycled.
     */
    private static Pair<FilterTimelineItem, Bitmap> updateFilterForTime(Context context, FilterTimeline timeline, DecoderOutputSurface outputSurface, Float startTime, float animationTime, FilterTimelineItem prevFilterItem, Bitmap filterBitmap, FilterRenderer filterRenderer, FilterTimelineItem defaultItem) {
    	FilterTimelineItem filterItem = defaultItem;
    	
    	// Filter is synced with out time
    	// Example:
    	// Main timeline have duration 0-12 and we edit one part of it - from 4s to 5s
    	// we wan't to apply filter now (it started at 3s before editing) - so we start animation at its beginning
    	float filterTime = startTime != null ? Math.max(animationTime, startTime) : animationTime;
    	
    	// A null result keeps defaultItem, so time outside every timeline item runs with
    	// NO_FILTER.
    	FilterTimelineItem nextFilterItem = timeline.findItemAt(filterTime);
    	if(nextFilterItem != null) {
    		filterItem = nextFilterItem;
    	}

    	// Prepare filter bitmap if needed
    	if(filterItem != prevFilterItem) {
    		// Switch filter parameters
    		if(filterItem.filter.getProgramData().textureResId != 0) {            			
            	if(filterBitmap != null) {
            		filterBitmap.recycle();
            		filterBitmap = null;
            	}
            	
            	int texture = filterRenderer.getTextureId();
            	if(texture > 0) {
	            	GlTextureHelper.deleteTexture(texture);
	            	texture = 0;
            	}
	        	            		
            	filterBitmap = BitmapFactory.decodeResource(context.getResources(), filterItem.filter.getProgramData().textureResId);
	        	// If decodeResource returns null, the texture id stays as it was after the
	        	// deletion above, 0 in that case.
	        	texture = filterBitmap != null ? GlTextureHelper.loadTexture(filterBitmap) : texture;

	        	filterRenderer.setTextureId(texture);
            }
    		
    		filterRenderer.setEmitter(filterItem.filter.getLinesNoiseGenerator());
    		
    		// Set filter parameters (at least default)
			for(Map.Entry<ShaderUserParam, Float> entry : filterItem.getParams().entrySet()) {
				filterRenderer.setFloat(entry.getKey().paramName, entry.getValue());		                     			
			}
        	
        	outputSurface.setFilterProgram(filterItem.filter.getProgramData().getSource(), filterRenderer);
        }
    	       	        
    	return new Pair<FilterTimelineItem, Bitmap>(filterItem, filterBitmap);
    }
}
