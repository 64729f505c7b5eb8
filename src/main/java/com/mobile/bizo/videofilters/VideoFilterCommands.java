/*
 * Builds ffmpeg argument lists and hands each, with the caller's listener, to runCommand from
 * FFmpegManager. There are five kinds: encoding an input read at a set frame rate into a video
 * with a set rate and length, extracting frames at a chosen interval and size, grabbing one
 * thumbnail frame, muxing a video with an optional separate audio track, and scaling an image with
 * its EXIF orientation applied. Each list starts with the path from getExecutable and -y, so
 * existing outputs are overwritten. A width and height of -1 mean no resize, and a single -1 lets
 * ffmpeg's scale keep the aspect ratio.
 */
package com.mobile.bizo.videofilters;

import android.content.Context;
import android.graphics.Point;
import android.media.ExifInterface;
import android.text.TextUtils;

import com.mobile.bizo.videolibrary.FFmpegManager;

import java.io.File;
import java.util.LinkedList;
import java.util.Locale;

public class VideoFilterCommands extends FFmpegManager {
	public static CommandResult buildImageSequenceCommand(Context context, String inputPath, String outputPath, float frameRate, float duration, CommandListener completionListener) {
		LinkedList<String> arguments = new LinkedList<String>();
		arguments.add(getExecutable(context).getAbsolutePath());
		arguments.add("-y");
		arguments.add("-threads");
		arguments.add("1");
		arguments.add("-framerate");
		// The input rate is 0.5 / frameRate, e.g. frameRate 0.25 gives 2 input frames per second,
		// while -r below sets the output rate to frameRate itself.
		arguments.add(formatFloat(0.5f / frameRate));
		arguments.add("-i");
		arguments.add(inputPath);
		arguments.add("-r");
		arguments.add(formatFloat(frameRate));
		arguments.add("-t");
		arguments.add(formatFloat(duration));
		arguments.add("-pix_fmt");
		// yuv420p is the pixel format most players and hardware decoders accept.
		arguments.add("yuv420p");
		arguments.add("-strict");
		// -strict -2 lets ffmpeg use encoders it marks experimental.
		arguments.add("-2");
		arguments.add(outputPath);

		return runCommand(context, arguments, completionListener);
	}

	protected static String getTransposeFilter(Integer orientation) {
		// null means unknown orientation, the same as any value outside the switch;
		// ORIENTATION_NORMAL gives an empty string, and buildScaleCommand adds no transpose for
		// either.
		if(orientation == null) {
			return null;
		}

		switch(orientation) {
		case ExifInterface.ORIENTATION_NORMAL:
			return "";
		case ExifInterface.ORIENTATION_ROTATE_90:
			// transpose=1 turns 90 degrees clockwise and transpose=2 turns counterclockwise; 180
			// degrees is two clockwise turns joined through the [a] label.
			return "transpose=1";
		case ExifInterface.ORIENTATION_ROTATE_180:
			return "transpose=1[a];[a]transpose=1";
		case ExifInterface.ORIENTATION_ROTATE_270:
			return "transpose=2";
		case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
			return "hflip";
		case ExifInterface.ORIENTATION_FLIP_VERTICAL:
			return "vflip";
		case ExifInterface.ORIENTATION_TRANSPOSE:
			// TRANSPOSE and TRANSVERSE chain a 90-degree turn with a horizontal flip through the
			// [a] label.
			return "transpose=1[a];[a]hflip";
		case ExifInterface.ORIENTATION_TRANSVERSE:
			return "transpose=2[a];[a]hflip";
		default:
			return null;
		}
	}

	public static CommandResult buildVideoFilterCommand(Context context, String inputPath, Float startTime, Float duration, float inFrameIntervalSec, float outFrameIntervalSec, int outWidth, int outHeight, File outputFolder, String outputPrefix, boolean ignoreRotation, CommandListener completionListener) {
		LinkedList<String> arguments = new LinkedList<String>();
		arguments.add(getExecutable(context).getAbsolutePath());
		arguments.add("-y");
		if(ignoreRotation) {
			arguments.add("-noautorotate");
		}
		// -ss before -i seeks the input. -t after -i limits the output, so the duration is
		// counted from the seek point.
		if(startTime != null) {
			arguments.add("-ss");
			arguments.add(formatFloat(startTime));
		}
		arguments.add("-i");
		arguments.add(inputPath);
		if(duration != null) {
			arguments.add("-t");
			arguments.add(formatFloat(duration));
		}

		// -1 on both axes skips scaling; -1 on one axis makes scale derive that side from the
		// aspect ratio.
		boolean shouldResize = outWidth != -1 || outHeight != -1;

		// Keeps every n-th frame, where n is outFrameIntervalSec / inFrameIntervalSec truncated and
		// at least 1. For example, 0.1 / 0.04 = 2.5 keeps every 2nd frame and
		// 0.02 / 0.04 keeps every frame. The comma is escaped because a bare comma would split the
		// filter chain.
		String select = String.format(Locale.US, "select=not(mod(n\\,%d))", (int) Math.max(1, outFrameIntervalSec / inFrameIntervalSec));
		String scale = shouldResize ? String.format(Locale.US, ",scale=%d:%d", outWidth, outHeight) : "";
		arguments.add("-vf");
		arguments.add(select + scale);

		if(shouldResize) {
			arguments.add("-sws_flags");
			// Bilinear scaling trades some quality for speed.
			arguments.add("bilinear");
		}

		// -r 1/inFrameIntervalSec is the frame rate, e.g. 0.04 s per frame gives 25 fps.
		arguments.add("-vsync");
		// vfr passes the selected frames through with their own timestamps instead of duplicating
		// frames to fill the -r rate.
		arguments.add("vfr");
		arguments.add("-r");
		arguments.add(formatFloat(1.0f / inFrameIntervalSec));
		arguments.add("-q:v");
		// -q:v 4 sets a fixed quality level for the output frames, where lower numbers mean higher
		// quality.
		arguments.add("4");
		arguments.add(new File(outputFolder, outputPrefix).getAbsolutePath());

		return runCommand(context, arguments, completionListener);
	}

	public static CommandResult buildThumbnailCommand(Context context, String inputPath, float atTime, int outWidth, int outHeight, String filename, boolean ignoreRotation, CommandListener completionListener) {
		LinkedList<String> arguments = new LinkedList<String>();
		arguments.add(getExecutable(context).getAbsolutePath());
		arguments.add("-y");
		if(ignoreRotation) {
			arguments.add("-noautorotate");
		}
		arguments.add("-ss");
		// -ss before -i seeks the input, and -vframes 1 then writes only the first frame from that
		// point.
		arguments.add(FFmpegManager.formatFloat(atTime));
		arguments.add("-i");
		arguments.add(inputPath);
		arguments.add("-vframes");
		arguments.add("1");

		boolean shouldResize = outWidth != -1 || outHeight != -1;

		if(shouldResize) {
			arguments.add("-vf");
			arguments.add(String.format(Locale.US, "scale=%d:%d", outWidth, outHeight));
			arguments.add("-sws_flags");
			arguments.add("bilinear");
		}

		arguments.add("-q:v");
		arguments.add("4");
		arguments.add(filename);

		return runCommand(context, arguments, completionListener);
	}

	public static CommandResult buildMuxCommand(Context context, File videoInFile, File audioInFile, int orientation, boolean shortest, String filename, CommandListener completionListener) {
		// With an audio file, the video comes from input 0 and the audio from input 1; without
		// one, ffmpeg picks the streams from the video file alone.
		boolean mix = audioInFile != null;

		LinkedList<String> arguments = new LinkedList<String>();
		arguments.add(getExecutable(context).getAbsolutePath());
		arguments.add("-y");
		arguments.add("-i");
		arguments.add(videoInFile.getAbsolutePath());
		if(mix) {
			arguments.add("-i");
			arguments.add(audioInFile.getAbsolutePath());
		}
		if(mix) {
			arguments.add("-map");
			arguments.add("0:v");
			arguments.add("-map");
			arguments.add("1:a");
		}
		arguments.add("-c:v");
		// Both streams are copied without re-encoding, so muxing is fast and keeps the quality.
		arguments.add("copy");
		arguments.add("-c:a");
		arguments.add("copy");
		arguments.add("-strict");
		arguments.add("-2");
		if(orientation != 0) {
			arguments.add("-metadata:s:v:0");
			// Writes rotate metadata on the first video stream so players turn it by this many
			// degrees; 0 writes none.
			arguments.add(String.format(Locale.US, "rotate=%d", orientation));
		}
		if(shortest) {
			// -shortest ends the output when the shorter input ends.
			arguments.add("-shortest");
		}
		arguments.add(filename);

		return runCommand(context, arguments, completionListener);
	}

	public static CommandResult buildScaleCommand(Context context, String inputPath, String outputPath, Integer orientation, Point maxSize, CommandListener completionListener) {
		LinkedList<String> arguments = new LinkedList<String>();
		arguments.add(getExecutable(context).getAbsolutePath());
		arguments.add("-y");
		arguments.add("-threads");
		arguments.add("1");
		// The EXIF orientation is applied by the transpose below, not by ffmpeg on input.
		arguments.add("-noautorotate");
		arguments.add("-i");
		arguments.add(inputPath);

		String scale = "";
		if(maxSize != null) {
			// The factor is min(1, maxX/iw, maxY/ih), so images never grow, and each side is cut
			// down to a multiple of 16. For example, 1000x500 with max 2000x2000 gives factor 1
			// and 992x496, and 1920x1080 into 1280x720 gives 1280x720. Single quotes keep the
			// commas inside min() from splitting the filter chain.
			scale =
					String.format(Locale.US, "scale='trunc(min(1,min(%d/iw,%d/ih))*iw/16)*16':'trunc(min(1,min(%d/iw,%d/ih))*ih/16)*16'", maxSize.x, maxSize.y,
							maxSize.x, maxSize.y);
		}

		String transpose = getTransposeFilter(orientation);
		if(!TextUtils.isEmpty(transpose)) {
			if(!TextUtils.isEmpty(scale)) {
				// The [scaled] label feeds the scale output into the transpose, so one -vf graph
				// scales first and rotates second.
				scale = scale + "[scaled];[scaled]";
			}
			scale = scale + transpose;
		}
		// With no maxSize and a normal or unknown orientation, -vf is left out and the image is
		// only re-encoded.
		if(!TextUtils.isEmpty(scale)) {
			arguments.add("-vf");
			arguments.add(scale);
		}

		arguments.add("-sws_flags");
		arguments.add("bilinear");

		arguments.add("-strict");
		arguments.add("-2");
		arguments.add(outputPath);

		return runCommand(context, arguments, completionListener);
	}
}
