/*
 * Builds ffmpeg command lines for media info, audio extraction, conversion, mixing, concatenation
 * and frame grabs, and runs each through run. run starts the process, registers it in
 * activeSessions, reads its merged output into a capped log and turns the exit code into a
 * CommandResult. The binary is resolved through initialize and resolved again when it stops being
 * executable. Cancellation rests on two shared pieces: the cancelling flag, which blocks new
 * commands and labels failures as CANCELLED, and activeSessions, whose processes cancelAll or
 * EditorCleanService destroy.
 */
package com.mobile.bizo.videolibrary;

import android.content.Context;

import com.mobile.bizo.common.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs ffmpeg: the binary the app carries where there is one, else the ffmpeg on PATH. Every call
 * runs one command in its own process and waits for it; its result comes from the exit code and
 * ffmpeg's report.
 */
public class FFmpegManager {
	protected static final String TAG = "FFmpegManager";
	/**
	 * The name the app's own binary is packed under, in its native library folder.
	 */
	protected static final String APP_BINARY_NAME = "libffmpeg.so";
	/**
	 * Cap on kept report characters; once passed, the log is cut to its newest half, 32768
	 * characters.
	 */
	protected static final int MAX_LOG_LENGTH = 64 * 1024;

	/**
	 * Set while a save is being cancelled: no new command starts, and running ones end as
	 * CANCELLED.
	 */
	public static volatile boolean cancelling = false;
	/**
	 * The ffmpeg processes running now; also the lock for changes to it.
	 */
	public static final List<Process> activeSessions = new ArrayList<>();

	/**
	 * Cached by initialize and guarded by the class lock through the synchronized methods.
	 */
	protected static File executable;

	public enum FFmpegResult {
		SUCCESS, FAILURE, CANCELLED
	}

	/**
	 * Told of each command's result once the command has ended.
	 */
	public interface CommandListener {
		void onCommandFinished(CommandResult result);
	}

	/**
	 * Gets the seconds done so far and the input's duration in seconds (0 when unknown).
	 */
	public interface ProgressListener {
		void onProgress(float time, float duration);
	}

	/**
	 * Reads ffmpeg's report lines and passes the progress on to its listener.
	 */
	public static class ProgressHandler {
		/**
		 * Matches progress stamps such as "time=00:01:05.20"; the optional minus admits negative
		 * stamps, which onReportLine drops.
		 */
		protected static final Pattern TIME = Pattern.compile("time=\\s*(-?\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");
		protected final ProgressListener listener;
		/**
		 * The first Duration seen in the report, in seconds; stays 0 when none appears.
		 */
		protected float duration;

		protected ProgressHandler(ProgressListener listener) {
			this.listener = listener;
		}

		protected void onReportLine(String line) {
			Float inputDuration = parseTime(DURATION, line);
			// Later Duration lines, such as a second input's, don't replace the first.
			if (inputDuration != null && duration == 0) {
				duration = inputDuration;
			}
			Float time = parseTime(TIME, line);
			if (time != null && time >= 0 && listener != null) {
				listener.onProgress(time, duration);
			}
		}
	}

	/**
	 * What one command came to: its status, exit code, ffmpeg's report (log) and, for
	 * getMediaInfo, the MediaInfo read from it.
	 */
	public static class CommandResult {
		public final int exitCode;
		public final String log;
		protected final FFmpegResult status;
		/**
		 * Set only by getMediaInfo on SUCCESS; null otherwise.
		 */
		protected Object data;

		public CommandResult(FFmpegResult status, int exitCode, String log) {
			this.status = status;
			this.exitCode = exitCode;
			this.log = log;
		}

		public FFmpegResult getStatus() {
			return status;
		}

		public Object getData() {
			return data;
		}

		@Override
		public String toString() {
			return "CommandResult{status=" + status + ", exitCode=" + exitCode + ", log=" + log + '}';
		}
	}

	/**
	 * A media file as ffmpeg reports it. duration is in seconds; videoStream is null when the file
	 * has no video.
	 */
	public static class MediaInfo {
		public Float duration;
		public VideoStream videoStream;
	}

	/**
	 * The first video stream: coded size, rotation in degrees clockwise and frame rate.
	 */
	public static class VideoStream {
		public int width;
		public int height;
		public float rotation;
		public float fps;
	}

	protected static final Pattern DURATION = Pattern.compile("Duration:\\s*(\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");
	/**
	 * Captures width and height from the first ", WxH" after "Video:", e.g. 1920 and 1080.
	 */
	protected static final Pattern VIDEO_STREAM = Pattern.compile("Stream #\\d+:\\d+.*?: Video: .*?, (\\d+)x(\\d+)");
	/**
	 * The "k" suffix marks thousands, as in "1k tbr".
	 */
	protected static final Pattern FPS = Pattern.compile("([\\d.]+)(k?) (fps|tbr)");
	protected static final Pattern DISPLAY_MATRIX = Pattern.compile("displaymatrix: rotation of (-?[\\d.]+) degrees");
	protected static final Pattern ROTATE_TAG = Pattern.compile("^\\s*rotate\\s*:\\s*(-?\\d+)");

	/**
	 * Finds the ffmpeg to run; false when there is none.
	 */
	public static synchronized boolean initialize(Context context) {
		// Resolves again when nothing is cached or the cached binary can no longer be executed.
		if (executable == null || !executable.canExecute()) {
			executable = findExecutable(context);
		}
		// May be false, because findExecutable returns a fallback path even when nothing runnable
		// exists.
		return executable.canExecute();
	}

	public static synchronized File getExecutable(Context context) {
		initialize(context);
		return executable;
	}

	protected static File findExecutable(Context context) {
		String libDir = context.getApplicationInfo().nativeLibraryDir;
		if (libDir != null) {
			File appBinary = new File(libDir, APP_BINARY_NAME);
			if (appBinary.canExecute()) {
				return appBinary;
			}
		}
		String path = System.getenv("PATH");
		if (path != null) {
			// PATH directories are tried in order; the first executable named ffmpeg wins.
			for (String dir : path.split(File.pathSeparator)) {
				File candidate = new File(dir, "ffmpeg");
				if (candidate.canExecute()) {
					return candidate;
				}
			}
		}
		// Starting it fails, and the command reports FAILURE.
		return new File(libDir != null ? libDir : context.getFilesDir().getAbsolutePath(), APP_BINARY_NAME);
	}

	public static String formatFloat(float value) {
		String text = String.format(Locale.US, "%.6f", value);
		// Trailing zeros and then a bare point are removed: 1.5 gives "1.500000", then "1.5"; 2
		// gives "2.", then "2". Locale.US keeps the decimal separator a dot for ffmpeg.
		text = text.replaceAll("0+$", "");
		return text.endsWith(".") ? text.substring(0, text.length() - 1) : text;
	}

	public static ProgressHandler createProgressHandler(ProgressListener listener) {
		return new ProgressHandler(listener);
	}

	/**
	 * Runs the command (arguments[0] is the executable) and waits for it. The listener, if any, is
	 * told of the result before it is returned.
	 */
	public static CommandResult runCommand(Context context, LinkedList<String> arguments, CommandListener listener) {
		CommandResult result = run(arguments, null);
		if (listener != null) {
			listener.onCommandFinished(result);
		}
		return result;
	}

	protected static CommandResult run(List<String> arguments, ProgressHandler progressHandler) {
		// Checked before starting, so nothing new begins while a cancel is under way.
		if (cancelling) {
			return new CommandResult(FFmpegResult.CANCELLED, -1, "cancelled before start");
		}
		Log.i(TAG, "run " + arguments);
		Process process;
		// Starting and registering under one lock means cancelAll can never miss a process that
		// has started but isn't listed yet.
		synchronized (activeSessions) {
			try {
				// ffmpeg writes its report to stderr; merging it into stdout lets one reader drain
				// everything, so the process can't block on a full pipe.
				process = new ProcessBuilder(arguments).redirectErrorStream(true).start();
			} catch (IOException e) {
				return new CommandResult(FFmpegResult.FAILURE, -1, "could not start " + arguments.get(0) + ": " + e.getMessage());
			}
			activeSessions.add(process);
		}
		StringBuilder log = new StringBuilder();
		try {
			// Closing stdin gives ffmpeg end of input instead of an open pipe.
			process.getOutputStream().close();
			readReport(process, log, progressHandler);
			int exitCode = process.waitFor();
			// Exit code 0 is SUCCESS even during a cancel; any other code counts as CANCELLED
			// while cancelling is set, else as FAILURE.
			FFmpegResult status = exitCode == 0 ? FFmpegResult.SUCCESS : (cancelling ? FFmpegResult.CANCELLED : FFmpegResult.FAILURE);
			return new CommandResult(status, exitCode, log.toString());
		} catch (IOException | InterruptedException e) {
			process.destroy();
			return new CommandResult(cancelling ? FFmpegResult.CANCELLED : FFmpegResult.FAILURE, -1, log + "\n" + e);
		} finally {
			synchronized (activeSessions) {
				// Removed on every path, so activeSessions holds only processes whose run call is
				// still active.
				activeSessions.remove(process);
			}
		}
	}

	/**
	 * ffmpeg ends its progress lines with '\r', its other lines with '\n'; both end a line here.
	 */
	protected static void readReport(Process process, StringBuilder log, ProgressHandler progressHandler) throws IOException {
		Reader reader = new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8);
		StringBuilder line = new StringBuilder();
		int c;
		while ((c = reader.read()) != -1) {
			// Both line ends pass the finished line on; "\r\n" yields an empty line, which is
			// skipped.
			if (c == '\n' || c == '\r') {
				if (progressHandler != null && line.length() > 0) {
					progressHandler.onReportLine(line.toString());
				}
				line.setLength(0);
			} else {
				line.append((char) c);
			}
			log.append((char) c);
			// Only the newest part of a long report is kept.
			if (log.length() > MAX_LOG_LENGTH) {
				// At 65537 characters the oldest 32769 go, leaving 32768.
				log.delete(0, log.length() - MAX_LOG_LENGTH / 2);
			}
		}
	}

	/**
	 * Stops every running command.
	 */
	public static void cancelAll(Context context) {
		// Processes stay in the list until their own run call removes them in its finally block.
		synchronized (activeSessions) {
			for (Process process : activeSessions) {
				process.destroy();
			}
		}
	}

	protected static LinkedList<String> command(Context context, String... arguments) {
		LinkedList<String> list = new LinkedList<>();
		list.add(getExecutable(context).getAbsolutePath());
		// -hide_banner keeps the build banner out of the report, so the log starts with the
		// input's description.
		list.add("-hide_banner");
		list.addAll(Arrays.asList(arguments));
		return list;
	}

	/**
	 * Reads the input's report; SUCCESS only when ffmpeg could open it. The data is a MediaInfo.
	 */
	public static CommandResult getMediaInfo(Context context, String path) {
		// "-t 0" with the null muxer writes nothing, so the run only opens the input and prints
		// its streams.
		CommandResult result = run(command(context, "-i", path, "-t", "0", "-f", "null", "-"), null);
		if (result.getStatus() == FFmpegResult.SUCCESS) {
			result.data = parseMediaInfo(result.log);
		}
		return result;
	}

	protected static MediaInfo parseMediaInfo(String report) {
		MediaInfo info = new MediaInfo();
		// Only the input's part of the report counts.
		int outputStart = report.indexOf("Output #0");
		// Output streams also print "Stream #...: Video:" lines, so cutting at "Output #0" keeps
		// them from being read as the input's.
		String input = outputStart >= 0 ? report.substring(0, outputStart) : report;
		info.duration = parseTime(DURATION, input);
		String[] lines = input.split("\n");
		// Stops at the first video stream found.
		for (int i = 0; i < lines.length && info.videoStream == null; i++) {
			Matcher video = VIDEO_STREAM.matcher(lines[i]);
			if (!video.find()) {
				continue;
			}
			VideoStream stream = new VideoStream();
			stream.width = Integer.parseInt(video.group(1));
			stream.height = Integer.parseInt(video.group(2));
			Matcher fps = FPS.matcher(lines[i]);
			if (fps.find()) {
				// Takes the first "fps" or "tbr" value on the line: "29.97 fps" gives 29.97, and
				// "1k tbr" gives 1000.
				stream.fps = Float.parseFloat(fps.group(1)) * (fps.group(2).isEmpty() ? 1 : 1000);
			}
			// The stream's metadata and side data follow on the more indented lines.
			for (int j = i + 1; j < lines.length && !lines[j].trim().startsWith("Stream #"); j++) {
				Matcher matrix = DISPLAY_MATRIX.matcher(lines[j]);
				Matcher tag = ROTATE_TAG.matcher(lines[j]);
				// The display matrix turns counterclockwise; a rotate tag gives degrees clockwise.
				if (matrix.find()) {
					// A "rotation of -90.00 degrees" gives 90 and 90.00 gives 270; the double
					// modulo keeps results from 0 to 359. When several lines match, the last one
					// wins.
					stream.rotation = ((-Math.round(Float.parseFloat(matrix.group(1))) % 360) + 360) % 360;
				} else if (tag.find()) {
					// A tag of -90 gives 270, and 450 gives 90.
					stream.rotation = ((Integer.parseInt(tag.group(1)) % 360) + 360) % 360;
				}
			}
			info.videoStream = stream;
		}
		return info;
	}

	protected static Float parseTime(Pattern pattern, String text) {
		Matcher m = pattern.matcher(text);
		if (!m.find()) {
			return null;
		}
		// The sign is read from the text because "-00" parses as 0 and would lose it:
		// "-00:00:01.5" gives -1.5, while "00:01:30.5" gives 90.5.
		float sign = m.group(1).startsWith("-") ? -1 : 1;
		return sign * (Math.abs(Integer.parseInt(m.group(1))) * 3600 + Integer.parseInt(m.group(2)) * 60 + Float.parseFloat(m.group(3)));
	}

	/**
	 * Writes the input's audio from startTime for duration seconds as 16-bit stereo WAV at the
	 * given sample rate.
	 */
	public static CommandResult extractAudio(Context context, String input, float startTime, float duration, String output, int sampleRate, ProgressHandler progressHandler) {
		// With -ss before -i, ffmpeg seeks in the input rather than decoding up to startTime; -y
		// overwrites an existing output.
		return run(command(context, "-y", "-ss", formatFloat(startTime), "-i", input, "-t", formatFloat(duration), "-vn", "-ac", "2", "-ar",
				String.valueOf(sampleRate), "-c:a", "pcm_s16le", output), progressHandler);
	}

	/**
	 * Encodes the input's audio as AAC, optionally only from startTime for duration seconds.
	 */
	public static CommandResult convertAudio(Context context, String input, Float startTime, Float duration, String output, ProgressHandler progressHandler) {
		LinkedList<String> arguments = command(context, "-y");
		// A null startTime or duration leaves that option out, so the input is encoded from its
		// start or to its end.
		if (startTime != null) {
			arguments.addAll(Arrays.asList("-ss", formatFloat(startTime)));
		}
		arguments.addAll(Arrays.asList("-i", input));
		if (duration != null) {
			arguments.addAll(Arrays.asList("-t", formatFloat(duration)));
		}
		arguments.addAll(Arrays.asList("-vn", "-c:a", "aac", "-b:a", "128k", output));
		return run(arguments, progressHandler);
	}

	/**
	 * Mixes the second track into the first; the output lasts as long as the first.
	 */
	public static CommandResult mixAudio(Context context, File first, File second, String output, ProgressHandler progressHandler) {
		// The output is 16-bit PCM stereo whatever the inputs' formats are.
		return run(command(context, "-y", "-i", first.getAbsolutePath(), "-i", second.getAbsolutePath(), "-filter_complex",
				"amix=inputs=2:duration=first:dropout_transition=0", "-ac", "2", "-c:a", "pcm_s16le", output), progressHandler);
	}

	/**
	 * Joins the files named in a concat list ("file '<path>'" lines) one after another.
	 */
	public static CommandResult concatAudio(Context context, File list, String output, ProgressHandler progressHandler) {
		// "-safe 0" lets the list name absolute paths, and "-c copy" joins without re-encoding, so
		// the listed files must share one format.
		return run(command(context, "-y", "-f", "concat", "-safe", "0", "-i", list.getAbsolutePath(), "-c", "copy", output), progressHandler);
	}

	/**
	 * Writes the frame at time (seconds) as a JPEG of the given quality (0-1), scaled by scale, or
	 * to width x height where those are not -1. SUCCESS only when the frame was written.
	 */
	public static CommandResult extractFrame(Context context, String input, float time, float quality, float scale, int width, int height, File outputFolder,
			String outputName, boolean ignoreRotation, ProgressHandler progressHandler) {
		File output = new File(outputFolder, outputName);
		// Removed first, so the isFile check below reflects only this run.
		output.delete();
		LinkedList<String> arguments = command(context, "-y");
		if (ignoreRotation) {
			// Takes the stored frame as is, without turning it by the stream's rotation.
			arguments.add("-noautorotate");
		}
		arguments.addAll(Arrays.asList("-ss", formatFloat(time), "-i", input, "-frames:v", "1"));
		// Scale 0.5 on a 1920-wide input gives trunc(1920*0.5/2)*2 = 960, always an even size. A
		// side left null becomes -2, which ffmpeg fills to keep the aspect ratio at an even size.
		// With no width, no height and scale 1, no filter is added.
		String w = width != -1 ? String.valueOf(width) : (scale != 1 ? "trunc(iw*" + formatFloat(scale) + "/2)*2" : null);
		String h = height != -1 ? String.valueOf(height) : (scale != 1 ? "trunc(ih*" + formatFloat(scale) + "/2)*2" : null);
		if (w != null || h != null) {
			arguments.addAll(Arrays.asList("-vf", "scale=" + (w != null ? w : "-2") + ":" + (h != null ? h : "-2")));
		}
		// mjpeg's scale runs from 2 (best) to 31.
		int qscale = Math.round(2 + (1 - Math.max(0, Math.min(1, quality))) * 29);
		// Quality 1 gives 2, quality 0 gives 31, and 0.5 gives round(16.5) = 17; values outside 0
		// to 1 are clamped first.
		arguments.addAll(Arrays.asList("-q:v", String.valueOf(qscale), output.getAbsolutePath()));
		CommandResult result = run(arguments, progressHandler);
		// A zero exit that wrote no file is turned into FAILURE.
		if (result.getStatus() == FFmpegResult.SUCCESS && !output.isFile()) {
			return new CommandResult(FFmpegResult.FAILURE, result.exitCode, result.log + "\nno frame written");
		}
		return result;
	}
}
