package com.mobile.bizo.videofilters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.ColorMatrix;

import com.mobile.bizo.common.Log;
import com.mobile.bizo.videolibrary.ProStatus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each constant pairs a name and an icon resource with a free flag, a category and a shader
 * program. Constants given a ColorMatrix get a fragment shader generated from that matrix, not a
 * hand-written one.
 */
public enum Filter {
	NO_FILTER(R.string.filter_name_no_filter, R.drawable.filter_icon_no_use,true,FilterCategory.CLASSIC, FilterTypeSetC.OPTION_0),
	SOUL(R.string.filter_name_soul, R.drawable.filter_icon_soul,true,FilterCategory.COLOR, FilterTypeSetD.OPTION_2 ),
	LEAK(R.string.filter_name_leak, R.drawable.filter_icon_leak,true,FilterCategory.COLOR, FilterTypeSetE.OPTION_4),
	EARTHQUAKE(R.string.filter_name_earthquake, R.drawable.filter_icon_no_use,false,FilterCategory.GEOMETRY, FilterTypeSetA.OPTION_6),
	GLITCH(R.string.filter_name_glitch, R.drawable.filter_icon_no_use,true,FilterCategory.RETRO, FilterTypeSetB.OPTION_8),
	GLITCHCOLOR(R.string.filter_glitch_color, R.drawable.filter_icon_no_use, true,FilterCategory.RETRO, FilterTypeSetC.OPTION_11 ),
	WHITE_BALANCE(R.string.filter_name_whitebalance, R.drawable.filter_icon_no_use,true,FilterCategory.CLASSIC, FilterTypeSetD.OPTION_13 ),
	STARS(R.string.filter_name_stars, R.drawable.filter_icon_stars, false, FilterCategory.EFFECTS, FilterTypeSetE.OPTION_15),
	DESYNC(R.string.filter_name_desync, R.drawable.filter_icon_glitch_b,false,FilterCategory.RETRO, FilterTypeSetA.OPTION_17),
	HYPERDRIVE(R.string.filter_name_hyperdrive, R.drawable.filter_icon_hyperdrive,true, FilterCategory.EFFECTS, new ShaderProgramData(Filter.LIB_VERTEX_SHADER, FilterTypeSetB.OPTION_18, R.drawable.filter_icon_noise)),


	PUZZLES(R.string.filter_name_puzzles, R.drawable.filter_icon_puzzles,false,FilterCategory.GEOMETRY, FilterTypeSetD.OPTION_0),
	DISCO(R.string.filter_name_disco, R.drawable.filter_icon_disco, true, FilterCategory.COLOR, FilterTypeSetE.OPTION_0),
	SANDSTORM(R.string.filter_name_sandstorm, R.drawable.filter_icon_sandstorm, false,FilterCategory.EFFECTS, new ShaderProgramData(Filter.LIB_VERTEX_SHADER, FilterTypeSetA.OPTION_0, R.drawable.filter_icon_noise)),
	MELTING(R.string.filter_name_melting, R.drawable.filter_icon_melting, false,FilterCategory.EFFECTS, new ShaderProgramData(Filter.LIB_VERTEX_SHADER, FilterTypeSetB.OPTION_0, R.drawable.filter_icon_noise_b)),
	HYPNOTIC(R.string.filter_name_hypnotic, R.drawable.filter_icon_hypnotic, false,FilterCategory.EFFECTS, FilterTypeSetC.OPTION_1),
	WATERCOLOR(R.string.filter_name_watercolor, R.drawable.filter_icon_watercolor, false,FilterCategory.ART, new ShaderProgramData(Filter.LIB_VERTEX_SHADER, FilterTypeSetD.OPTION_1, R.drawable.filter_icon_noise)),
	GLOWING(R.string.filter_name_glowing, R.drawable.filter_icon_glowing, false,FilterCategory.EFFECTS, FilterTypeSetE.OPTION_1),
	KNITTED(R.string.filter_name_knitted, R.drawable.filter_icon_knitted, false,FilterCategory.GEOMETRY, FilterTypeSetA.OPTION_1),
	INFRARED(R.string.filter_name_infrared, R.drawable.filter_icon_infrared, false,FilterCategory.COLOR, FilterTypeSetB.OPTION_1),
	EMBOSSED(R.string.filter_name_embossed, R.drawable.filter_icon_embossed, false,FilterCategory.EFFECTS, FilterTypeSetC.OPTION_2),
	RIPPLE(R.string.filter_name_ripple, R.drawable.filter_icon_ripple, false,FilterCategory.EFFECTS, FilterTypeSetE.OPTION_2),
	INFINITY(R.string.filter_name_infinity, R.drawable.filter_icon_infinity, false,FilterCategory.GEOMETRY, FilterTypeSetA.OPTION_2),
	PARTY(R.string.filter_name_party, R.drawable.filter_icon_party, false,FilterCategory.EFFECTS, FilterTypeSetB.OPTION_2),
	MOIRE(R.string.filter_name_moire, R.drawable.filter_icon_moire, true,FilterCategory.RETRO, FilterTypeSetC.OPTION_3),
	HEARTBEAT(R.string.filter_name_heartbeat, R.drawable.filter_icon_heartbeat, false,FilterCategory.GEOMETRY, FilterTypeSetD.OPTION_3),
	CAMERA_ROLL(R.string.filter_name_camera_roll, R.drawable.filter_icon_camera_roll, false,FilterCategory.RETRO, FilterTypeSetE.OPTION_3),
	WISPS(R.string.filter_name_wisps, R.drawable.filter_icon_wisps, true, FilterCategory.COLOR, FilterTypeSetA.OPTION_3),
	COLOR_WHEEL(R.string.filter_name_color_wheel, R.drawable.filter_icon_color_wheel, false, FilterCategory.COLOR, FilterTypeSetB.OPTION_3),
	DRUNK(R.string.filter_name_drunk, R.drawable.filter_icon_drunk, false,FilterCategory.EFFECTS, FilterTypeSetC.OPTION_4),
	BLACK_BODY(R.string.filter_name_black_body, R.drawable.filter_icon_black_body, true, FilterCategory.COLOR, FilterTypeSetD.OPTION_4),
	SPLIT_COLOR(R.string.filter_name_split_color, R.drawable.filter_icon_split_color, false, FilterCategory.COLOR, FilterTypeSetA.OPTION_4),
	POLYGONS(R.string.filter_name_polygons, R.drawable.filter_icon_polygons, false, FilterCategory.GEOMETRY, FilterTypeSetB.OPTION_4),
	MOLTEN_GOLD(R.string.filter_name_molten_gold, R.drawable.filter_icon_molten_gold, false,FilterCategory.ART, FilterTypeSetC.OPTION_5),
	GLOOMY(R.string.filter_name_gloomy, R.drawable.filter_icon_gloomy, true,FilterCategory.COLOR, FilterTypeSetD.OPTION_5),
	BLUE(R.string.filter_name_blue, R.drawable.filter_icon_blue, true, FilterCategory.COLOR, FilterTypeSetE.OPTION_5),
	COMMODORE(R.string.filter_name_commodore, R.drawable.filter_icon_commodore, false,FilterCategory.RETRO, FilterTypeSetA.OPTION_5),
	DISPERSION(R.string.filter_name_dispersion, R.drawable.filter_icon_dispersion, false,FilterCategory.EFFECTS, FilterTypeSetB.OPTION_5),
	DAWNBRINGER(R.string.filter_name_dawnbringer, R.drawable.filter_icon_dawnbringer, true, FilterCategory.RETRO, FilterTypeSetC.OPTION_6),
	TWIRLS(R.string.filter_name_twirls, R.drawable.filter_icon_twirls, false, FilterCategory.ART, FilterTypeSetD.OPTION_6),
	ASCII_ART(R.string.filter_name_ascii_art, R.drawable.filter_icon_ascii_art, true,FilterCategory.ART, FilterTypeSetE.OPTION_6),
	WARP(R.string.filter_name_warp, R.drawable.filter_icon_warp, true, FilterCategory.GEOMETRY, FilterTypeSetB.OPTION_6),
	BEVELED(R.string.filter_name_beveled, R.drawable.filter_icon_beveled, true, FilterCategory.GEOMETRY, FilterTypeSetC.OPTION_7),
	FISHEYE(R.string.filter_name_fisheye, R.drawable.filter_icon_fisheye, true,FilterCategory.GEOMETRY, FilterTypeSetD.OPTION_7),
	HIGH_SPEED(R.string.filter_name_high_speed, R.drawable.filter_icon_high_speed, true,FilterCategory.EFFECTS, FilterTypeSetE.OPTION_7),
	WAVY(R.string.filter_name_wavy, R.drawable.filter_icon_wavy, false,FilterCategory.GEOMETRY, FilterTypeSetA.OPTION_7),
	DROSTE(R.string.filter_name_droste, R.drawable.filter_icon_droste, true, FilterCategory.GEOMETRY, FilterTypeSetB.OPTION_7),
	WALLPAPER(R.string.filter_name_wallpaper, R.drawable.filter_icon_wallpaper, true,FilterCategory.EFFECTS, FilterTypeSetC.OPTION_8),
	RUSTY(R.string.filter_name_rusty, R.drawable.filter_icon_rusty, true, FilterCategory.COLOR, new ShaderProgramData(Filter.LIB_VERTEX_SHADER,FilterTypeSetD.OPTION_8, R.drawable.filter_icon_kt)),
	BOKEH(R.string.filter_name_bokeh, R.drawable.filter_icon_bokeh, true,FilterCategory.CLASSIC, FilterTypeSetE.OPTION_8),
	LSD(R.string.filter_name_lsd, R.drawable.filter_icon_lsd, false,FilterCategory.ART, FilterTypeSetA.OPTION_8),
	_70S(R.string.filter_name_70s, R.drawable.filter_icon_70s, true,FilterCategory.RETRO, FilterTypeSetC.OPTION_9),
	SEPIA(R.string.filter_name_sepia, R.drawable.filter_icon_sepia,true,FilterCategory.CLASSIC, new ColorMatrixBuilder().sepia(1.0f).getMatrix()),
	/**
	 * Android ColorMatrix rows are R, G, B and A, five entries each. The fifth entry is an offset
	 * on the 0..255 scale, so -7.5 here becomes about -0.02941 in the generated shader.
	 */
	POLAROID(R.string.filter_name_polaroid, R.drawable.filter_icon_polaroid,true,FilterCategory.RETRO,new ColorMatrix(new float[]{
			1.438f, -0.122f, -0.016f, 0, -7.5f,
			-0.062f, 1.378f, -0.016f, 0, 12.5f,
			-0.062f, -0.122f, 1.483f, 0, -5.0f,
			0, 0, 0, 1, 0,
	})),
	EDGES(R.string.filter_name_edges, R.drawable.filter_icon_edges, true,FilterCategory.GEOMETRY, FilterTypeSetD.OPTION_9),
	SKETCH(R.string.filter_name_sketch, R.drawable.filter_icon_sketch,true,FilterCategory.ART, FilterTypeSetE.OPTION_9),
	LAPLACE(R.string.filter_name_laplace, R.drawable.filter_icon_laplace, false,FilterCategory.GEOMETRY, FilterTypeSetA.OPTION_9),
	RADIAL_BLUR(R.string.filter_name_radial_blur, R.drawable.filter_icon_radial_blur, true, FilterCategory.COLOR, FilterTypeSetB.OPTION_9),
	PLASMA(R.string.filter_name_plasma, R.drawable.filter_icon_plasma, true,FilterCategory.EFFECTS, FilterTypeSetC.OPTION_10),
	PSYCHEDELIC(R.string.filter_name_psychedelic, R.drawable.filter_icon_psychedelic, true,FilterCategory.EFFECTS, FilterTypeSetD.OPTION_10),
	BLEACH(R.string.filter_name_bleach, R.drawable.filter_icon_bleach, true, FilterCategory.COLOR,FilterTypeSetE.OPTION_10),
	CIRCLES(R.string.filter_name_circles, R.drawable.filter_icon_circles, true,FilterCategory.GEOMETRY, FilterTypeSetA.OPTION_10),
	RAIN(R.string.filter_name_rain, R.drawable.filter_icon_rain, true,FilterCategory.EFFECTS, FilterTypeSetB.OPTION_10),
	ORANGE_TEAL(R.string.filter_name_orange_teal, R.drawable.filter_icon_orange_teal, false,FilterCategory.COLOR, FilterTypeSetD.OPTION_11),
	FRESNEL(R.string.filter_name_fresnel, R.drawable.filter_icon_fresnel, true,FilterCategory.EFFECTS, FilterTypeSetE.OPTION_11),
	WATER(R.string.filter_name_water, R.drawable.filter_icon_water, true,FilterCategory.EFFECTS, new ShaderProgramData(Filter.LIB_VERTEX_SHADER, FilterTypeSetA.OPTION_11, R.drawable.filter_icon_real_custom)),
	ULTRAVIOLET(R.string.filter_name_ultra_violet, R.drawable.filter_icon_ultraviolet,true, FilterCategory.COLOR,FilterTypeSetB.OPTION_11),
	BW_LIGHT(R.string.filter_name_bw_light, R.drawable.filter_icon_bw_light,true, FilterCategory.COLOR,FilterTypeSetC.OPTION_12),
	BW_STROBE(R.string.filter_name_bw_strobe, R.drawable.filter_icon_bw_strobe,true, FilterCategory.COLOR,FilterTypeSetD.OPTION_12),
	MATRIX(R.string.filter_name_matrix, R.drawable.filter_icon_matrix,true,FilterCategory.EFFECTS, FilterTypeSetE.OPTION_12),
	SPIRALS( R.string.filter_name_spirals, R.drawable.filter_icon_spirals, true, FilterCategory.EFFECTS, FilterTypeSetA.OPTION_12),
	STAINED_GLASS(R.string.filter_name_stained_glass, R.drawable.filter_icon_stained_glass, true, FilterCategory.EFFECTS, new ShaderProgramData(Filter.LIB_VERTEX_SHADER, FilterTypeSetB.OPTION_12, R.drawable.filter_icon_noise)),
	VANGOGH(R.string.filter_name_vangogh,  R.drawable.filter_icon_vangogh, true, FilterCategory.ART, new ShaderProgramData(Filter.LIB_VERTEX_SHADER, FilterTypeSetC.OPTION_13, R.drawable.filter_icon_canvas)),
	TOONIFY(R.string.filter_name_toonify, R.drawable.filter_icon_toonify,true, FilterCategory.ART,FilterTypeSetE.OPTION_13),
	POSTERIZATION(R.string.filter_name_posterization, R.drawable.filter_icon_posterization,true, FilterCategory.ART,FilterTypeSetA.OPTION_13),
	PIXELATION(R.string.filter_name_pixelation, R.drawable.filter_icon_pixelation,true, FilterCategory.EFFECTS,FilterTypeSetB.OPTION_13),
	GAMEBOY(R.string.filter_name_gameboy, R.drawable.filter_icon_gameboy, false, FilterCategory.RETRO, FilterTypeSetC.OPTION_14),
	CRT(R.string.filter_name_crt, R.drawable.filter_icon_crt, true,FilterCategory.RETRO, FilterTypeSetD.OPTION_14),
	VCR(R.string.filter_name_vcr, R.drawable.filter_icon_vcr, false,FilterCategory.RETRO, new ShaderProgramData(Filter.LIB_VERTEX_SHADER, FilterTypeSetE.OPTION_14, R.drawable.filter_icon_noise_b)),
	OLD_TV(R.string.filter_name_old_tv, R.drawable.filter_icon_oldtv,true,FilterCategory.RETRO, FilterTypeSetA.OPTION_14),
	OLD_MOVIE(R.string.filter_name_old_movie, R.drawable.filter_icon_oldmovie,true,FilterCategory.RETRO, FilterTypeSetB.OPTION_14),
	OLD_PHOTO(R.string.filter_name_old_photo, R.drawable.filter_icon_oldphoto, false,FilterCategory.RETRO, new ShaderProgramData(Filter.LIB_VERTEX_SHADER, FilterTypeSetC.OPTION_15, R.drawable.filter_icon_custom_bricks)),
	RETRO(R.string.filter_name_retro, R.drawable.filter_icon_retro,true,FilterCategory.RETRO, FilterTypeSetD.OPTION_15, new ParticleEmitter(5, 12, .001f, .01f, 1.0f, 5.0f)),
	LOW_QUALITY(R.string.filter_name_low_quality, R.drawable.filter_icon_lowquality,true, FilterCategory.RETRO, FilterTypeSetA.OPTION_15),

	SNOW(R.string.filter_name_snow,  R.drawable.filter_icon_snow, false, FilterCategory.EFFECTS,FilterTypeSetB.OPTION_15),
	FROSTED_GLASS(R.string.filter_name_frosted_glass, R.drawable.filter_icon_frosted_glass,true,FilterCategory.EFFECTS, FilterTypeSetC.OPTION_16),
	FIRE(R.string.filter_name_fire, R.drawable.filter_icon_fireeffect, false,FilterCategory.EFFECTS, FilterTypeSetD.OPTION_16),
	HALFTONE(R.string.filter_name_halftone, R.drawable.filter_icon_halftone, true, FilterCategory.GEOMETRY, FilterTypeSetE.OPTION_16),
	DOTTED(R.string.filter_name_dotted, R.drawable.filter_icon_dotted, true, FilterCategory.GEOMETRY, FilterTypeSetA.OPTION_16),
	CROSSSTITCHING(R.string.filter_name_crossstitching, R.drawable.filter_icon_cross_stitching, true, FilterCategory.GEOMETRY, FilterTypeSetB.OPTION_16),
	CROSSHATCHING(R.string.filter_name_crosshatching, R.drawable.filter_icon_crosshatching, true, FilterCategory.GEOMETRY, FilterTypeSetC.OPTION_17),
	TILES(R.string.filter_name_tiles, R.drawable.filter_icon_tiles, true, FilterCategory.GEOMETRY, FilterTypeSetD.OPTION_17),
	TVSHOP(R.string.filter_name_tvshop, R.drawable.filter_icon_tvshop, true,FilterCategory.EFFECTS, FilterTypeSetE.OPTION_17),
	SPYGLASS(R.string.filter_name_spyglass, R.drawable.filter_icon_spyglass, true,FilterCategory.EFFECTS, FilterTypeSetB.OPTION_17),

	THERMAL(R.string.filter_name_thermal, R.drawable.filter_icon_thermal, true,FilterCategory.COLOR, FilterTypeSetC.OPTION_18),
	NIGHT_VISION(R.string.filter_name_night_vision, R.drawable.filter_icon_night_vision, true,FilterCategory.COLOR, FilterTypeSetD.OPTION_18),
	XRAY(R.string.filter_name_xray, R.drawable.filter_icon_xray, false,FilterCategory.COLOR, buildXrayColorMatrix()),
	SOLARIZATION(R.string.filter_name_solarization, R.drawable.filter_icon_solarization, true,FilterCategory.COLOR, FilterTypeSetE.OPTION_18),

	GRAYSCALE(R.string.filter_name_grayscale,R.drawable.filter_icon_grayscale, true,FilterCategory.CLASSIC, new ColorMatrixBuilder().saturation(0f).getMatrix()),
	/**
	 * Each output channel is 1.5 × (r + g + b) − 255. On the 0..255 scale, a pixel whose channel
	 * sum is 170 or less goes black and one whose sum is 340 or more goes white. Only the band
	 * between stays gray.
	 */
	BLACK_WHITE(R.string.filter_name_black_white,R.drawable.filter_icon_black_white, true,FilterCategory.COLOR, new ColorMatrix(new float[]{
			1.5f, 1.5f, 1.5f, 0, -255,
			1.5f, 1.5f, 1.5f, 0, -255,
			1.5f, 1.5f, 1.5f, 0, -255,
			0, 0, 0, 1, 0,
	})),
	/**
	 * The 1 sits in the alpha column, not the offset column, so each channel becomes alpha −
	 * value. This is a true inversion only while the source alpha is fully opaque.
	 */
	INVERT(R.string.filter_name_invert,R.drawable.filter_icon_invert, true,FilterCategory.COLOR, new ColorMatrix(new float[]{
			-1, 0, 0, 1, 0,
			0, -1, 0, 1, 0,
			0, 0, -1, 1, 0,
			0, 0, 0, 1, 0,
	})),

	BLUR(R.string.filter_name_blur,R.drawable.filter_icon_blur, true,FilterCategory.COLOR, FilterTypeSetA.OPTION_18),


	// CLASSIC FILTERS
	_1977(R.string.filter_name_1977,R.drawable.filter_icon_1977, true,FilterCategory.CLASSIC, new ColorMatrixBuilder().sepia(0.5f).hue(330f).saturation(1.2f).contrast(0.8f).getMatrix()),
	AMARO(R.string.filter_name_amaro, R.drawable.filter_icon_amaro, true,FilterCategory.CLASSIC, new ColorMatrixBuilder().hue(350f).contrast(0.9f).brightness(1.1f).saturation(1.5f).getMatrix()),
	BRANNAN(R.string.filter_name_branna,R.drawable.filter_icon_brannan, true,FilterCategory.CLASSIC, new ColorMatrixBuilder().sepia(0.5f).contrast(1.4f).getMatrix()),

	EARLYBIRD(R.string.filter_name_earlybird,R.drawable.filter_icon_earlybird, true,FilterCategory.CLASSIC, new ColorMatrixBuilder().sepia(0.4f).saturation(1.6f).contrast(1.1f).brightness(0.9f).hue(350f).getMatrix()),
	HEFE(R.string.filter_name_hefe,R.drawable.filter_icon_hefe,true,FilterCategory.CLASSIC, new ColorMatrixBuilder().contrast(1.3f).sepia(0.3f).saturation(1.3f).hue(350f).brightness(0.95f).getMatrix()),
	HUDSON(R.string.filter_name_hudson,R.drawable.filter_icon_hudson,false,FilterCategory.CLASSIC, new ColorMatrixBuilder().contrast(1.2f).brightness(0.9f).hue(350f).getMatrix()),
	INKWELL(R.string.filter_name_inkwell,R.drawable.filter_icon_inkwell, false,FilterCategory.CLASSIC, new ColorMatrixBuilder().saturation(0f).brightness(1.2f).contrast(1.05f).getMatrix()),
	KELVIN(R.string.filter_name_kelvin,R.drawable.filter_icon_kelvin, true,FilterCategory.CLASSIC, new ColorMatrixBuilder().sepia(0.4f).saturation(2.4f).brightness(1.3f).contrast(1.0f).getMatrix()),
	LOFI(R.string.filter_name_lofi,R.drawable.filter_icon_lofi, true,FilterCategory.CLASSIC, new ColorMatrixBuilder().contrast(1.4f).brightness(0.9f).sepia(0.05f).getMatrix()),
	MAYFAIR(R.string.filter_name_mayfair,R.drawable.filter_icon_mayfair, true,FilterCategory.CLASSIC, new ColorMatrixBuilder().saturation(1.4f).contrast(1.1f).getMatrix()),
	NASHVILLE(R.string.filter_name_nashville,R.drawable.filter_icon_nashville, true,FilterCategory.CLASSIC, new ColorMatrixBuilder().sepia(0.4f).saturation(1.5f).contrast(0.9f).brightness(1.1f).hue(345f).getMatrix()),
	RISE(R.string.filter_name_rise,R.drawable.filter_icon_rise, true,FilterCategory.CLASSIC, new ColorMatrixBuilder().saturation(1.4f).sepia(0.25f).hue(345f).contrast(0.8f).brightness(1.1f).getMatrix()),

	SIERRA(R.string.filter_name_sierra,R.drawable.filter_icon_sierra, false,FilterCategory.CLASSIC, new ColorMatrixBuilder().contrast(0.8f).saturation(1.2f).sepia(0.15f).getMatrix()),
	SUTRO(R.string.filter_name_sutro,R.drawable.filter_icon_sutro, false,FilterCategory.CLASSIC, new ColorMatrixBuilder().brightness(0.75f).contrast(1.3f).sepia(0.5f).hue(335f).getMatrix()),
	TOASTER(R.string.filter_name_toaster,R.drawable.filter_icon_toaster, false,FilterCategory.CLASSIC, new ColorMatrixBuilder().sepia(0.4f).saturation(2.5f).hue(330f).contrast(0.67f).getMatrix()),
	VALENCIA(R.string.filter_name_valencia,R.drawable.filter_icon_valencia, false,FilterCategory.CLASSIC, new ColorMatrixBuilder().sepia(0.15f).saturation(1.5f).contrast(0.9f).getMatrix()),
	WALDEN(R.string.filter_name_walden,R.drawable.filter_icon_walden, false,FilterCategory.CLASSIC, new ColorMatrixBuilder().sepia(0.35f).contrast(0.9f).brightness(1.1f).hue(350f).saturation(1.5f).getMatrix()),
	WILLOW(R.string.filter_name_willow,R.drawable.filter_icon_willow, false,FilterCategory.CLASSIC, new ColorMatrixBuilder().saturation(0.02f).contrast(0.85f).brightness(1.2f).sepia(0.02f).getMatrix()),
	XPRO(R.string.filter_name_xpro,R.drawable.filter_icon_xpro, false,FilterCategory.CLASSIC, new ColorMatrixBuilder().contrast(1.3f).brightness(0.8f).sepia(0.3f).saturation(1.5f).hue(340f).getMatrix()),

	;


	/**
	 * The enum constants above read this field while the enum is still being initialized. That
	 * works only because it is a compile-time constant built from literals, so it must not become
	 * a computed value.
	 */
	private static final String LIB_VERTEX_SHADER = "uniform mat4 uMVPMatrix;\n"
			+ "uniform mat4 uTexMatrix;\n"
			+ "attribute vec4 aPosition;\n"
			+ "attribute vec4 aTextureCoord;\n"
			+ "varying vec2 vTextureCoord;\n"
			+ "void main() {\n"
			+ "    gl_Position = uMVPMatrix * aPosition;\n"
			+ "    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n"
			+ "}\n";


	/**
	 * Only these constants can report an active free trial in isFreeTrialActive.
	 */
	public static final Filter[] FREE_FILTERS = new Filter[]{Filter.SOUL,Filter.LEAK,Filter.EARTHQUAKE,Filter.GLITCH,Filter.GLITCHCOLOR,Filter.WHITE_BALANCE,Filter.STARS,Filter.DESYNC,Filter.HYPERDRIVE};

	/**
	 * Compared with FilterUsageManager.getNewFiltersVersion. Any other stored value turns every
	 * free trial off.
	 */
	public static final int FREE_TRIAL_STATE     = 2;
	/**
	 * 604800 seconds. It is compared with timestamps in seconds, not milliseconds.
	 */
	public static final long WEEK_SECONDS = 60 * 60 * 24 * 7;

	private int nameResId;
	private int iconResId;
	/**
	 * Every constructor path assigns this, so no constant ends up with this default.
	 */
	private boolean free = true;
	private FilterCategory category;
	private ShaderProgramData programData;
	private ParticleEmitter linesNoiseGenerator;

	Filter(int nameResId, int iconResId, boolean free, FilterCategory category, ShaderProgramData programData) {
		this.nameResId = nameResId;
		this.iconResId = iconResId;
		this.free = free;
		this.category = category;
		this.programData = programData;
	}

	/**
	 * Fragment-only form. It is always paired with the shared vertex shader and has no texture
	 * resource (textureResId 0).
	 */
	Filter(int nameResId, int iconResId, boolean free, FilterCategory category, ShaderSource fragmentShader) {
		this(nameResId, iconResId, free, category, new ShaderProgramData(LIB_VERTEX_SHADER, fragmentShader));
	}

	/**
	 * Same as above, but it also keeps the emitter, which is reachable only through
	 * getLinesNoiseGenerator.
	 */
	Filter(int nameResId, int iconResId, boolean free, FilterCategory category, ShaderSource fragmentShader, ParticleEmitter ledgen) {
		this(nameResId, iconResId, free, category, new ShaderProgramData(LIB_VERTEX_SHADER, fragmentShader));
		linesNoiseGenerator = ledgen;
	}

	Filter(int nameResId, int iconResId, boolean free, FilterCategory category, ColorMatrix matrix) {
		this(nameResId, iconResId, free, category, matrix, null);
	}

	/**
	 * The matrix shader is produced lazily through a ShaderSource, so its GLSL text is regenerated
	 * on every getSource call rather than stored.
	 */
	Filter(int nameResId, int iconResId, boolean free, FilterCategory category, ColorMatrix matrix, ParticleEmitter ledgen) {
		this(nameResId, iconResId, free, category, () -> buildColorMatrixShader(matrix), ledgen);
	}

	/**
	 * Builds the X-ray look as an inversion followed by a luminance step.
	 */
	private static ColorMatrix buildXrayColorMatrix() {
		ColorMatrix matrix = new ColorMatrix(new float[]{
				-1, 0, 0, 0, 255,
				0, -1, 0, 0, 255,
				0, 0, -1, 0, 255,
				0, 0, 0, 1, 0,
		});
		// postConcat applies this matrix after the inversion, so the gray weights act on inverted
		// colors. The 40 and 50 offsets then add to green and blue only, e.g. an inverted pixel
		// with luminance 100 ends at (100, 140, 150).
		matrix.postConcat(new ColorMatrix(new float[]{
				0.3f, 0.59f, 0.11f, 0, 0,
				0.3f, 0.59f, 0.11f, 0, 40,
				0.3f, 0.59f, 0.11f, 0, 50,
				0, 0, 0, 1, 0,
		}));
		return matrix;
	}

	// Fragment shader applying the color matrix, blended with the original by the intensity parameter
	private static String buildColorMatrixShader(ColorMatrix matrix) {
		// The array is the 4×5 row-major matrix. Indices 4, 9, 14 and 19 are the offsets and are
		// emitted apart from the four multiplier columns.
		float[] array = matrix.getArray();
		StringBuilder builder = new StringBuilder("#extension GL_OES_EGL_image_external : require\nprecision mediump float;\nvarying vec2 vTextureCoord;\nuniform samplerExternalOES sTexture;\nuniform int active;\n");
		// A fixed US locale keeps a dot as the decimal separator. A locale using commas would emit
		// literals such as 1,43800, which GLSL cannot parse.
		Locale locale = Locale.US;
		// Offsets are divided by 255 because the shader samples colors in 0..1, e.g. an offset of
		// -255 becomes -1.00000. The uniform name ends in _50, which getShaderUserParams reads as
		// its initial value. The value 50 maps to intensity 1.0 (the plain matrix result), and 100
		// maps to 2.0, which pushes the color past that result. When active is 0 the frame passes
		// through unchanged. The computed alpha is written directly and is not blended by
		// intensity.
		return builder.append(String.format(locale, "const vec4 %s = vec4(%.5f, %.5f, %.5f, %.5f);\n", "ROW_RED", array[0], array[1], array[2], array[3]))
				.append(String.format(locale, "const vec4 %s = vec4(%.5f, %.5f, %.5f, %.5f);\n", "ROW_GREEN", array[5], array[6], array[7], array[8]))
				.append(String.format(locale, "const vec4 %s = vec4(%.5f, %.5f, %.5f, %.5f);\n", "ROW_BLUE", array[10], array[11], array[12], array[13]))
				.append(String.format(locale, "const vec4 %s = vec4(%.5f, %.5f, %.5f, %.5f);\n", "ROW_ALPHA", array[15], array[16], array[17], array[18]))
				.append("uniform float param_Intensity_50;\nvoid main() {\n\t if (active==0) { gl_FragColor = texture2D(sTexture, vTextureCoord); return; }\n    float intensity = (param_Intensity_50 / 100.0)*2.0;\n    vec4 tc = texture2D(sTexture, vTextureCoord);\n")
				.append(String.format(locale, "    float %s = dot(tc, %s) + %.5f;\n", "red", "ROW_RED", array[4] / 255.0f))
				.append(String.format(locale, "    float %s = dot(tc, %s) + %.5f;\n", "green", "ROW_GREEN", array[9] / 255.0f))
				.append(String.format(locale, "    float %s = dot(tc, %s) + %.5f;\n", "blue", "ROW_BLUE", array[14] / 255.0f))
				.append(String.format(locale, "    float %s = dot(tc, %s) + %.5f;\n", "alpha", "ROW_ALPHA", array[19] / 255.0f))
				.append("    gl_FragColor = vec4(mix(tc.rgb, vec3(red, green, blue), intensity), alpha);\n}\n")
				.toString();
	}

	// Color matrix shader combined with an additional texture using a soft light blend
	public static String softLightTextureShader() {
		// The gray weights sum to 0.875 and the offset of 51 becomes 0.2 in the shader, so a white
		// pixel maps to 1.075 before the blend.
		float[] array = new ColorMatrix(new float[]{
				0.25f, 0.5f, 0.125f, 0, 51,
				0.25f, 0.5f, 0.125f, 0, 51,
				0.25f, 0.5f, 0.125f, 0, 51,
				0, 0, 0, 1, 0,
		}).getArray();
		// addTexture is a regular 2D sampler that must be bound in addition to the external camera
		// texture.
		StringBuilder builder = new StringBuilder("#extension GL_OES_EGL_image_external : require\nprecision mediump float;\nvarying vec2 vTextureCoord;\nuniform samplerExternalOES sTexture;\nuniform int active;\nuniform sampler2D addTexture;\nconst vec3 grayMult = vec3(0.2125, 0.7154, 0.0721);\n");
		Locale locale = Locale.US;
		// Default intensity is 65 × 1.5 / 100 = 0.975. The result r = b·(b + 2a(1 − b)) blends the
		// matrix color a onto the added texture color b. Only its rgb part is mixed back with the
		// camera frame.
		return builder.append(String.format(locale, "const vec4 %s = vec4(%.5f, %.5f, %.5f, %.5f);\n", "ROW_RED", array[0], array[1], array[2], array[3]))
				.append(String.format(locale, "const vec4 %s = vec4(%.5f, %.5f, %.5f, %.5f);\n", "ROW_GREEN", array[5], array[6], array[7], array[8]))
				.append(String.format(locale, "const vec4 %s = vec4(%.5f, %.5f, %.5f, %.5f);\n", "ROW_BLUE", array[10], array[11], array[12], array[13]))
				.append(String.format(locale, "const vec4 %s = vec4(%.5f, %.5f, %.5f, %.5f);\n", "ROW_ALPHA", array[15], array[16], array[17], array[18]))
				.append("uniform float param_Intensity_65;\nvoid main() {\n\t if (active==0) { gl_FragColor = texture2D(sTexture, vTextureCoord); return; }\n    float intensity = (param_Intensity_65 / 100.0)*1.5;\n    vec4 tc = texture2D(sTexture, vTextureCoord);\n")
				.append(String.format(locale, "    float %s = dot(tc, %s) + %.5f;\n", "red", "ROW_RED", array[4] / 255.0f))
				.append(String.format(locale, "    float %s = dot(tc, %s) + %.5f;\n", "green", "ROW_GREEN", array[9] / 255.0f))
				.append(String.format(locale, "    float %s = dot(tc, %s) + %.5f;\n", "blue", "ROW_BLUE", array[14] / 255.0f))
				.append(String.format(locale, "    float %s = dot(tc, %s) + %.5f;\n", "alpha", "ROW_ALPHA", array[19] / 255.0f))
				.append("    vec4 a = vec4(red, green, blue, alpha);\n    vec4 b = texture2D(addTexture, vTextureCoord);\n    vec4 r = b*(b + 2.0*a*(1.0-b));\n    gl_FragColor = vec4(mix(tc.rgb, r.rgb, intensity), alpha);\n}\n")
				.toString();
	}

	// Sepia shader with vertical noise lines driven by the linesNoiseExisting uniform
	public static String sepiaLinesShader() {
		// The sepia strength is fixed at 0.75. Only the blend toward it can be adjusted by the
		// user.
		float[] array = new ColorMatrixBuilder().sepia(0.75f).getMatrix().getArray();
		// linesNoiseExisting holds one offset for each of the LINES_SIZE (100) strips across the
		// frame, and it must be uploaded with that many floats.
		StringBuilder builder = new StringBuilder("#extension GL_OES_EGL_image_external : require\nprecision highp float;\n#define LINES_SIZE 100\nvarying vec2 vTextureCoord;\nuniform samplerExternalOES sTexture;\nuniform int active;\nuniform float texelWidth;\nuniform float texelHeight;\nuniform float linesNoiseExisting[LINES_SIZE];\nuniform int portraitMode;\n");
		Locale locale = Locale.US;
		// This shader declares two user params: Intensity (initial 65) and Speed (initial 20). The
		// strip index is clamped to 0..99, so x = 1.0 does not read past the array. For x = 0.437
		// the strip is 43, and a gray line at 40% opacity is drawn where x lies within one texel
		// of 0.43 plus that strip's offset. portraitMode > 0 moves the test to the y axis. Unlike
		// the matrix shader, intensity here also mixes alpha.
		return builder.append(String.format(locale, "const vec4 %s = vec4(%.5f, %.5f, %.5f, %.5f);\n", "ROW_RED", array[0], array[1], array[2], array[3]))
				.append(String.format(locale, "const vec4 %s = vec4(%.5f, %.5f, %.5f, %.5f);\n", "ROW_GREEN", array[5], array[6], array[7], array[8]))
				.append(String.format(locale, "const vec4 %s = vec4(%.5f, %.5f, %.5f, %.5f);\n", "ROW_BLUE", array[10], array[11], array[12], array[13]))
				.append(String.format(locale, "const vec4 %s = vec4(%.5f, %.5f, %.5f, %.5f);\n", "ROW_ALPHA", array[15], array[16], array[17], array[18]))
				.append("uniform float param_Intensity_65;\nuniform float ").append("param_Speed_20")
				.append(";\nvoid main() {\n\t if (active==0) { gl_FragColor = texture2D(sTexture, vTextureCoord); return; }\n    float intensity = (param_Intensity_65 / 100.0)*1.5;\n    vec4 tc = texture2D(sTexture, vTextureCoord);\n")
				.append(String.format(locale, "    float %s = dot(tc, %s) + %.5f;\n", "red", "ROW_RED", array[4] / 255.0f))
				.append(String.format(locale, "    float %s = dot(tc, %s) + %.5f;\n", "green", "ROW_GREEN", array[9] / 255.0f))
				.append(String.format(locale, "    float %s = dot(tc, %s) + %.5f;\n", "blue", "ROW_BLUE", array[14] / 255.0f))
				.append(String.format(locale, "    float %s = dot(tc, %s) + %.5f;\n", "alpha", "ROW_ALPHA", array[19] / 255.0f))
				.append("    float x = portraitMode > 0 ? vTextureCoord.y : vTextureCoord.x;\n    float maxDist = portraitMode > 0 ? texelHeight : texelWidth;\n    float lineXSegmentOffset = linesNoiseExisting[int(max(0.0, min(floor(x*float(LINES_SIZE)), float(LINES_SIZE-1))))];\n    float lineXOffset = floor(x*float(LINES_SIZE)) / float(LINES_SIZE) + lineXSegmentOffset;\n    bool drawLine = abs(x - lineXOffset) < maxDist;\n    vec4 o = vec4(red, green, blue, alpha);\n    float lineAlpha = 0.4;\n    o = drawLine ? (1.0-lineAlpha)*o + lineAlpha*vec4(0.8, 0.8, 0.8, 1.0) : o;\n    gl_FragColor = mix(tc, o, intensity);\n}\n")
				.toString();
	}

	// Fragment shader that outputs the camera texture unchanged
	public static String passthroughShader() {
		// Declares neither active nor any param_ uniform, so getShaderUserParams finds nothing in
		// it.
		return "#extension GL_OES_EGL_image_external : require\nprecision mediump float;\nvarying vec2 vTextureCoord;\nuniform samplerExternalOES sTexture;\nvoid main() {\n    gl_FragColor = texture2D(sTexture, vTextureCoord);\n}\n";
	}

	public int getNameResId() {
		return nameResId;
	}

	public int getIconResId() {
		return iconResId;
	}

	public ShaderProgramData getProgramData() {
		return programData;
	}

	public FilterCategory getCategory() {
		return category;
	}

	public ParticleEmitter getLinesNoiseGenerator() {
		return linesNoiseGenerator;
	}

	/**
	 * Returns an empty list when there is no program data or no fragment source. A malformed entry
	 * is logged and skipped; it does not stop the scan.
	 */
	public List<ShaderUserParam> getShaderUserParams() {
		List<ShaderUserParam> userParams = new ArrayList<ShaderUserParam>();

		if (programData != null && programData.getSource() != null) {
			// Matches declarations such as "uniform float param_Intensity_50;" in the fragment
			// source, since getSource returns the fragment shader, not the vertex field. The
			// declaration must follow a line break, and the name part allows letters only. So
			// param_Speed2_10, or a declaration at the very start of the source, is ignored.
			Matcher m = Pattern.compile("[\\r\\n]+\\s*uniform\\s+float\\s+((param_[a-zA-Z]+)_(\\d+))\\s*;").matcher(programData.getSource());
			while (m.find()) {
				try {
					// For param_Intensity_50 this yields the name "param_Intensity_50", the
					// initial value 50 and the label key "param_Intensity". A digit run too large
					// for int throws and that entry is skipped.
					userParams.add(new ShaderUserParam(m.group(1), Integer.parseInt(m.group(3)), m.group(2)));
				} catch(Exception e) {
					Log.e("Filter", "getShaderUserParams exception", e);
				}
			}
		}

		return userParams;
	}

	/**
	 * Any single grant unlocks. Because the free flag is checked first, the context lookups never
	 * run for free filters.
	 */
	public boolean isUnlockedFor(Context context) {
		return free || ProStatus.isPro(context) || FilterUsageManager.isFreeUnlocked(context) || FilterUsageManager.getRateUnlockFilter(context) == this || FilterUsageManager.getUsedFilters(context).contains(this) || PromoFilterManager.getPromoFilter(context) == this;
	}

	/**
	 * Hard-coded set. A constant not listed here returns false.
	 */
	public boolean usesLiveAnimation() {
		return this == LOW_QUALITY || this == SNOW || this == DOTTED
				|| this == OLD_MOVIE || this == CAMERA_ROLL || this == PLASMA  || this == CIRCLES
				|| this == RAIN || this == MATRIX || this == VANGOGH

				|| this == WATER || this == ASCII_ART || this == DROSTE  || this == LSD || this == RIPPLE || this == PARTY
				|| this == MOIRE || this == WATERCOLOR;
	}

	/**
	 * True only for constants in FREE_FILTERS, only while the stored filters version equals
	 * FREE_TRIAL_STATE, and only within WEEK_SECONDS of the stored update time.
	 */
	public boolean isFreeTrialActive(Context context) {
		if (!Arrays.asList(FREE_FILTERS).contains(this)){
			return false;
		}
		// Seconds, to match the stored update time and WEEK_SECONDS.
		long now = System.currentTimeMillis() / 1000;
		if (FREE_TRIAL_STATE != FilterUsageManager.getNewFiltersVersion(context))
		    return false;
		// The bound is inclusive, so exactly 604800 seconds after the update still counts. A
		// stored time in the future also passes, because the difference is negative.
		return (now - FilterUsageManager.getNewFiltersVersionUpdate(context)) <= WEEK_SECONDS;
	}

	/**
	 * Only WATERCOLOR on renderers containing "adreno" can be rejected; everything else returns
	 * true. A null renderer throws.
	 */
	public boolean isSupportedOnRenderer(String renderer) {
		renderer = renderer.toLowerCase(Locale.US);

		if (this == Filter.WATERCOLOR && renderer.contains("adreno")) {
			// The version is taken from the last whitespace-separated token. "Adreno (TM) 330"
			// gives 330 and is rejected, while "Adreno (TM) 540" passes.
			String[] renderParts = renderer.split("\\s+");
			if (renderParts.length > 0) {
				// If the last token is not numeric, the exception is swallowed and the filter
				// counts as supported.
				try {
					int versionCode = Integer.valueOf(Integer.parseInt(renderParts[renderParts.length-1]));
					if (versionCode < 400) {
						return false;
					}
				} catch(Throwable e) {
				}
			}
		}

		return true;
	}

	/**
	 * TWIRLS and WALLPAPER require GL version 3 or higher. Every other filter returns true for any
	 * version.
	 */
	public boolean isSupportedByGlVersion(int glVersion) {
		if (this == Filter.TWIRLS || this == Filter.WALLPAPER)
			return glVersion >= 3;

		return true;
	}

	/**
	 * Hard-coded set. A constant not listed here returns false.
	 */
	public boolean needsNoiseUpdates() {
		return this == RETRO || this == OLD_TV || this == GAMEBOY || this == OLD_MOVIE || this == CIRCLES
				|| this == PARTY;
	}

	/**
	 * Pairs a vertex source with a fragment-source provider and an optional texture resource. A
	 * textureResId of 0 means no texture.
	 */
	public static class ShaderProgramData {
		/**
		 * Holds the vertex shader. The fragment shader is reached only through getSource.
		 */
		public final String source;
		public final int textureResId;
		private final ShaderSource sourceProvider;

		public ShaderProgramData(String vertexSource, String fragmentSource) {
			this(vertexSource, fragmentSource, 0);
		}

		/**
		 * Returns the fragment shader. For matrix filters this builds a new string on every call.
		 */
		public String getSource() {
			return sourceProvider.getSource();
		}

		/**
		 * Wraps a fixed fragment string in a provider, so fixed and generated sources go through
		 * the same path.
		 */
		public ShaderProgramData(String vertexSource, String fragmentSource, int textureResId) {
			this(vertexSource, new ShaderSource() {
				@Override
				public String getSource() {
					return fragmentSource;
				}
			}, textureResId);
		}


		public ShaderProgramData(String vertexSource, ShaderSource sourceProvider) {
			this(vertexSource, sourceProvider, 0);
		}

		public ShaderProgramData(String vertexSource, ShaderSource sourceProvider, int textureResId) {
			this.source = vertexSource;
			this.sourceProvider = sourceProvider;
			this.textureResId = textureResId;
		}
	}

	/**
	 * Supplies fragment shader text when it is asked for.
	 */
	public interface ShaderSource {
		public String getSource();
	}



	/**
	 * One adjustable float uniform found by getShaderUserParams.
	 */
	public static class ShaderUserParam implements Serializable {

		public final String paramName;
		public final float initialValue;
		public final String resLabelName;


		/**
		 * The integer taken from the uniform name is stored as a float. A null argument would
		 * throw on unboxing.
		 */
		public ShaderUserParam(String paramName, Integer initialValue, String resLabelName) {
			super();
			this.paramName = paramName;
			this.initialValue = initialValue;
			this.resLabelName = resLabelName;
		}

		/**
		 * First looks for a string resource named after resLabelName. If there is none, it falls
		 * back to the key without its "param_" prefix, e.g. "param_Intensity" gives "Intensity".
		 * Returns null if a found resource cannot be read.
		 */
		public String resolveLabel(Context context) {
			int resId = context.getResources().getIdentifier(resLabelName, "string", context.getPackageName());
			if (resId!=0) {
				try {
					return context.getString(resId);
				} catch (Resources.NotFoundException exception) {
					return null;
				}
			}
			if (resLabelName!=null && resLabelName.startsWith("param_")) {
				return resLabelName.substring(6);
			}
			return resLabelName;
		}

	}

}
