/*
 * Defines the app's catalogue of video filters as an enum. Each constant bundles a name and icon
 * resource, a free flag, a category and a ShaderProgramData whose fragment shader does the pixel
 * work; RETRO also carries a particle emitter. Color-matrix constants become GLSL lazily through a
 * ShaderSource lambda that calls buildColorMatrixShader, while the others pass FilterTypeSet
 * option constants, alone or wrapped in a ShaderProgramData with a texture id. Apart from
 * passthroughShader, each shader string samples the external texture sTexture at vTextureCoord,
 * returns the raw frame when the int uniform active is 0, and exposes tunable values as float
 * uniforms named param_Label_Default. getShaderUserParams parses those uniforms into user
 * parameters, and other instance methods decide unlock status, trial windows, renderer and GL
 * version support, and resource needs, partly from the shader text.
 */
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
 * The fifth constructor argument chooses the overload by its static type: a ColorMatrix goes
 * through buildColorMatrixShader, a ShaderProgramData is kept as given, and a FilterTypeSet option
 * lands on whichever overload its type fits. The boolean is the free flag that isUnlockedFor
 * checks first.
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
	/**
	 * Filter.LIB_VERTEX_SHADER is declared below the constants but is a compile-time constant
	 * String, so its value is inlined here; a non-constant static field read at this point would
	 * still be null. The third argument is a drawable id stored as the program's textureResId.
	 */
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
	/**
	 * The builder chain runs once, during enum initialization, and only the resulting ColorMatrix
	 * is kept, captured by the lambda in the ColorMatrix constructor.
	 */
	SEPIA(R.string.filter_name_sepia, R.drawable.filter_icon_sepia,true,FilterCategory.CLASSIC, new ColorMatrixBuilder().sepia(1.0f).getMatrix()),
	/**
	 * Matrices are given row by row in Android's 4x5 layout: four multipliers for R, G, B and A,
	 * then an offset on the 0-255 scale, which is divided by 255 when written into shader code.
	 * Here red becomes 1.438R - 0.122G - 0.016B - 7.5.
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
	/**
	 * RETRO is the only constant built with a ParticleEmitter, which the six-argument ShaderSource
	 * constructor stores as linesNoiseGenerator; every other constant leaves that field null.
	 */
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
	/**
	 * buildXrayColorMatrix is static and touches no enum field, so it can run while the constants
	 * are still being created.
	 */
	XRAY(R.string.filter_name_xray, R.drawable.filter_icon_xray, false,FilterCategory.COLOR, buildXrayColorMatrix()),
	SOLARIZATION(R.string.filter_name_solarization, R.drawable.filter_icon_solarization, true,FilterCategory.COLOR, FilterTypeSetE.OPTION_18),

	GRAYSCALE(R.string.filter_name_grayscale,R.drawable.filter_icon_grayscale, true,FilterCategory.CLASSIC, new ColorMatrixBuilder().saturation(0f).getMatrix()),
	/**
	 * Each output channel is 1.5 times the channel sum minus 255, a hard threshold: pixels whose
	 * R+G+B is at most 170 go black and those at 340 or more go white. Mid gray 128 sums to 384
	 * and becomes 1.5 * 384 - 255 = 321, clipped to white.
	 */
	BLACK_WHITE(R.string.filter_name_black_white,R.drawable.filter_icon_black_white, true,FilterCategory.COLOR, new ColorMatrix(new float[]{
			1.5f, 1.5f, 1.5f, 0, -255,
			1.5f, 1.5f, 1.5f, 0, -255,
			1.5f, 1.5f, 1.5f, 0, -255,
			0, 0, 0, 1, 0,
	})),
	/**
	 * The inversion uses the alpha column instead of an offset, so red = -R + A: an opaque pixel
	 * with red 0.2 becomes 0.8 in the shader, while with alpha 0 the result would be -0.2, clipped
	 * to 0.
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
	 * Shared vertex stage for every program built here: the position is transformed by uMVPMatrix
	 * and the texture coordinate by uTexMatrix, whose xy becomes the vTextureCoord varying each
	 * fragment shader declares. Fragment shaders must keep that varying's name and type to link
	 * with it.
	 */
	public static final String LIB_VERTEX_SHADER = "uniform mat4 uMVPMatrix;\n"
			+ "uniform mat4 uTexMatrix;\n"
			+ "attribute vec4 aPosition;\n"
			+ "attribute vec4 aTextureCoord;\n"
			+ "varying vec2 vTextureCoord;\n"
			+ "void main() {\n"
			+ "    gl_Position = uMVPMatrix * aPosition;\n"
			+ "    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n"
			+ "}\n";


	/**
	 * Membership here, not the free flag, is what isFreeTrialActive checks. EARTHQUAKE, STARS and
	 * DESYNC are declared with free set to false yet are listed, so the trial window applies to
	 * them even though isUnlockedFor does not treat them as free.
	 */
	public static final Filter[] FREE_FILTERS = new Filter[]{Filter.SOUL,Filter.LEAK,Filter.EARTHQUAKE,Filter.GLITCH,Filter.GLITCHCOLOR,Filter.WHITE_BALANCE,Filter.STARS,Filter.DESYNC,Filter.HYPERDRIVE};

	/**
	 * isFreeTrialActive compares this with FilterUsageManager.getNewFiltersVersion; any other
	 * stored version ends the trial at once, whatever the elapsed time.
	 */
	public static final int FREE_TRIAL_STATE     = 2;
	/**
	 * 60 * 60 * 24 * 7 = 604800, the trial length that isFreeTrialActive compares against a
	 * difference in epoch seconds.
	 */
	public static final long WEEK_SECONDS = 60 * 60 * 24 * 7;
	/**
	 * GL_MAX_FRAGMENT_UNIFORM_VECTORS guaranteed by GLES 2.0.
	 */
	private static final int MIN_FRAGMENT_UNIFORM_VECTORS = 16;

	private int nameResId;
	private int iconResId;
	/**
	 * The true initializer is always overwritten: every constructor ends up in the five-argument
	 * ShaderProgramData one, which assigns the passed flag.
	 */
	private boolean free = true;
	private FilterCategory category;
	/**
	 * The ColorMatrix and ShaderSource constructors always create this object; getShaderUserParams
	 * is the only reader here that tolerates it being null.
	 */
	private ShaderProgramData programData;
	/**
	 * Null unless the six-argument ShaderSource constructor receives an emitter; the ColorMatrix
	 * path passes null explicitly.
	 */
	private ParticleEmitter linesNoiseGenerator;

	/**
	 * Base constructor that all others delegate to; it stores the values as given, with no copying
	 * or checks.
	 */
	Filter(int nameResId, int iconResId, boolean free, FilterCategory category, ShaderProgramData programData) {
		this.nameResId = nameResId;
		this.iconResId = iconResId;
		this.free = free;
		this.category = category;
		this.programData = programData;
	}

	Filter(int nameResId, int iconResId, boolean free, FilterCategory category, ShaderSource fragmentShader) {
		// Wraps the fragment source with LIB_VERTEX_SHADER and texture id 0 through the
		// two-argument ShaderProgramData constructor. Reading that static field from a constructor
		// compiles only because it is a constant variable.
		this(nameResId, iconResId, free, category, new ShaderProgramData(LIB_VERTEX_SHADER, fragmentShader));
	}

	Filter(int nameResId, int iconResId, boolean free, FilterCategory category, ShaderSource fragmentShader, ParticleEmitter linesNoiseGenerator) {
		// this(...) must be the first statement, so the emitter is set after delegation; the base
		// constructor leaves it null.
		this(nameResId, iconResId, free, category, new ShaderProgramData(LIB_VERTEX_SHADER, fragmentShader));
		this.linesNoiseGenerator = linesNoiseGenerator;
	}

	Filter(int nameResId, int iconResId, boolean free, FilterCategory category, ColorMatrix matrix) {
		// Color-matrix filters get no emitter unless one is passed to the six-argument variant.
		this(nameResId, iconResId, free, category, matrix, null);
	}

	Filter(int nameResId, int iconResId, boolean free, FilterCategory category, ColorMatrix matrix, ParticleEmitter linesNoiseGenerator) {
		// The lambda implements ShaderSource, so no GLSL is built during class initialization;
		// buildColorMatrixShader runs again on every getSource call, including those made by
		// getShaderUserParams, needsHighPrecision and needsManyUniforms.
		this(nameResId, iconResId, free, category, () -> buildColorMatrixShader(matrix), linesNoiseGenerator);
	}

	private static ColorMatrix buildXrayColorMatrix() {
		// The first matrix inverts each color channel to 255 minus its value and leaves alpha
		// alone.
		ColorMatrix matrix = new ColorMatrix(new float[]{
				-1, 0, 0, 0, 255,
				0, -1, 0, 0, 255,
				0, 0, -1, 0, 255,
				0, 0, 0, 1, 0,
		});
		// postConcat applies the argument after the current matrix, so the inverted color becomes
		// a luma-weighted gray (0.3, 0.59, 0.11) with 40 added to green and 50 to blue. Black
		// inverts to 255 everywhere and becomes (255, 295, 305), clipped to white; mid gray 128
		// inverts to 127 and becomes (127, 167, 177), a bluish gray.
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
		// ColorMatrix holds 20 floats row-major, five per row: indices 0-3, 5-8, 10-13 and 15-18
		// are the channel multipliers, and 4, 9, 14 and 19 are the offsets.
		float[] array = matrix.getArray();
		// The extension line must come before other code; it enables samplerExternalOES, the
		// sampler type for external image textures. active is the int switch tested at the top of
		// main.
		StringBuilder builder = new StringBuilder("#extension GL_OES_EGL_image_external : require\nprecision mediump float;\nvarying vec2 vTextureCoord;\nuniform samplerExternalOES sTexture;\nuniform int active;\n");
		// String.format follows its locale's decimal separator; a locale that writes 0,5 for 0.5
		// would produce GLSL that does not compile, so a period-decimal locale is used.
		Locale locale = Locale.US;
		// Each row becomes a vec4, so one dot product with the sampled RGBA yields a channel, and
		// each offset is divided by 255 because texture values run 0 to 1. Intensity maps the
		// default 50 to a mix factor of 1.0, the plain matrix result, and 100 to 2.0, which pushes
		// past it. The matrix alpha is written without blending.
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
		// A fixed gray matrix: every channel becomes 0.25R + 0.5G + 0.125B plus 51/255 = 0.2, so
		// white maps to 0.875 + 0.2 = 1.075 and black to 0.2.
		float[] array = new ColorMatrix(new float[]{
				0.25f, 0.5f, 0.125f, 0, 51,
				0.25f, 0.5f, 0.125f, 0, 51,
				0.25f, 0.5f, 0.125f, 0, 51,
				0, 0, 0, 1, 0,
		}).getArray();
		// addTexture is a second, ordinary 2D sampler for the program's extra texture, read at the
		// same coordinates as the frame.
		StringBuilder builder = new StringBuilder("#extension GL_OES_EGL_image_external : require\nprecision mediump float;\nvarying vec2 vTextureCoord;\nuniform samplerExternalOES sTexture;\nuniform int active;\nuniform sampler2D addTexture;\nconst vec3 grayMult = vec3(0.2125, 0.7154, 0.0721);\n");
		Locale locale = Locale.US;
		// The generated main blends gray a with texture b as b*(b + 2a(1 - b)): with b = 0.5, a =
		// 0.5 gives 0.5 and a = 1.0 gives 0.75, so the texture sets the base tone and the gray
		// lightens or darkens it. Intensity 65 maps to 0.65 * 1.5 = 0.975.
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
		// Three-quarter sepia from the builder; only its numbers reach the shader, as literals.
		float[] array = new ColorMatrixBuilder().sepia(0.75f).getMatrix().getArray();
		// This variant requests highp float, which needsHighPrecision detects. The array size
		// comes from the LINES_SIZE define, which needsManyUniforms resolves through its define
		// lookup: 100 floats, above its limit of 16.
		StringBuilder builder = new StringBuilder("#extension GL_OES_EGL_image_external : require\nprecision highp float;\n#define LINES_SIZE 100\nvarying vec2 vTextureCoord;\nuniform samplerExternalOES sTexture;\nuniform int active;\nuniform float texelWidth;\nuniform float texelHeight;\nuniform float linesNoiseExisting[LINES_SIZE];\nuniform int portraitMode;\n");
		Locale locale = Locale.US;
		// The axis (y in portrait, x otherwise) is split into 100 buckets, index clamped to 0..99
		// so x = 1.0 uses bucket 99. A bucket's uniform entry offsets one line from the bucket
		// start, drawn where the distance is under one texel and blended 40 percent toward light
		// gray. Example: x = 0.234 is bucket 23, starting at 0.23; an entry of 0.004 puts the line
		// at 0.234. An entry placing the line more than a texel outside the bucket leaves that
		// bucket without a line.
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
		// It declares neither active nor any param_ uniform, so getShaderUserParams finds no
		// parameters for it and the frame always passes through unchanged.
		return "#extension GL_OES_EGL_image_external : require\nprecision mediump float;\nvarying vec2 vTextureCoord;\nuniform samplerExternalOES sTexture;\nvoid main() {\n    gl_FragColor = texture2D(sTexture, vTextureCoord);\n}\n";
	}

	// NO_FILTER
	public static String noFilterShader() {
		return passthroughShader();
	}

	// RETRO
	public static String retroShader() {
		return sepiaLinesShader();
	}

	// OLD_PHOTO: the soft-light look blended with its brick texture
	public static String oldPhotoShader() {
		return softLightTextureShader();
	}

	// Soul leaving the body: a growing, fading ghost copy of the frame, looped over time
	public static String soulShader() {
		// The cycle p runs 0 to 1 at (0.2 + speed/50) * 0.5 per time unit, 0.6 at the default 50,
		// so the ghost restarts about every 1.67 units. The ghost reads coordinates pulled toward
		// the center by 1/(1 + p*0.35*(0.3 + k)), about 0.69 at p = 1 and k = 1, so it shows the
		// frame enlarged, and max() lets it only brighten. Its weight starts at 0.6k and fades to
		// 0 as p reaches 1.
		return "#extension GL_OES_EGL_image_external : require\n"
				+ "precision mediump float;\n"
				+ "varying vec2 vTextureCoord;\n"
				+ "uniform samplerExternalOES sTexture;\n"
				+ "uniform int active;\n"
				+ "uniform float time;\n"
				+ "uniform float param_Intensity_50;\n"
				+ "uniform float param_Speed_50;\n"
				+ "void main() {\n"
				+ "    if (active==0) { gl_FragColor = texture2D(sTexture, vTextureCoord); return; }\n"
				+ "    float p = fract(time * (0.2 + param_Speed_50 / 50.0) * 0.5);\n"
				+ "    float k = param_Intensity_50 / 50.0;\n"
				+ "    vec2 g = (vTextureCoord - 0.5) / (1.0 + p * 0.35 * (0.3 + k)) + 0.5;\n"
				+ "    vec4 c = texture2D(sTexture, vTextureCoord);\n"
				+ "    vec4 ghost = texture2D(sTexture, g);\n"
				+ "    gl_FragColor = vec4(mix(c.rgb, max(c.rgb, ghost.rgb), clamp((1.0 - p) * 0.6 * k, 0.0, 1.0)), 1.0);\n"
				+ "}\n";
	}

	// Light leak: a warm moving glow screen-blended over the frame
	public static String lightLeakShader() {
		// Two glow centers move on separate sine and cosine paths and fade out within 0.7 and 0.6
		// of texture space. The last line is a screen blend 1 - (1 - c)(1 - leak), which can only
		// brighten: c = 0.5 under leak 0.5 gives 0.75. Intensity 50 leaves the leak unscaled and
		// 100 doubles it before the clamp.
		return "#extension GL_OES_EGL_image_external : require\n"
				+ "precision mediump float;\n"
				+ "varying vec2 vTextureCoord;\n"
				+ "uniform samplerExternalOES sTexture;\n"
				+ "uniform int active;\n"
				+ "uniform float time;\n"
				+ "uniform float param_Intensity_50;\n"
				+ "void main() {\n"
				+ "    if (active==0) { gl_FragColor = texture2D(sTexture, vTextureCoord); return; }\n"
				+ "    vec2 uv = vTextureCoord;\n"
				+ "    vec4 c = texture2D(sTexture, uv);\n"
				+ "    vec2 p1 = vec2(0.1 + 0.3 * sin(time * 0.31), 0.6 + 0.4 * cos(time * 0.23));\n"
				+ "    vec2 p2 = vec2(0.9 + 0.2 * cos(time * 0.19), 0.3 + 0.3 * sin(time * 0.27));\n"
				+ "    vec3 leak = vec3(1.0, 0.45, 0.1) * (1.0 - smoothstep(0.0, 0.7, distance(uv, p1)));\n"
				+ "    leak += vec3(1.0, 0.15, 0.35) * (1.0 - smoothstep(0.0, 0.6, distance(uv, p2)));\n"
				+ "    leak = clamp(leak * (param_Intensity_50 / 50.0), 0.0, 1.0);\n"
				+ "    gl_FragColor = vec4(1.0 - (1.0 - c.rgb) * (1.0 - leak), 1.0);\n"
				+ "}\n";
	}

	// Earthquake: the frame shakes by the offset FilterRenderer computes each frame
	public static String earthquakeShader() {
		// The sample is zoomed in by 1 - (0.01 + size/100 * 0.24), 0.906 at the default 35,
		// leaving room around the edge for the shake offset before clamp repeats border pixels. A
		// second read at half the shake is mixed in at 40 percent, giving a double image that
		// trails the movement.
		return "#extension GL_OES_EGL_image_external : require\n"
				+ "precision mediump float;\n"
				+ "varying vec2 vTextureCoord;\n"
				+ "uniform samplerExternalOES sTexture;\n"
				+ "uniform int active;\n"
				+ "uniform float earthquake_shake_x;\n"
				+ "uniform float earthquake_shake_y;\n"
				+ "uniform float param_Size_35;\n"
				+ "uniform float param_Speed_20;\n"
				+ "uniform float param_Intensity_50;\n"
				+ "void main() {\n"
				+ "    if (active==0) { gl_FragColor = texture2D(sTexture, vTextureCoord); return; }\n"
				+ "    vec2 shake = vec2(earthquake_shake_x, earthquake_shake_y);\n"
				+ "    float zoom = 1.0 - (0.01 + param_Size_35 / 100.0 * 0.24);\n"
				+ "    vec2 p = (vTextureCoord - 0.5) * zoom + 0.5 + shake;\n"
				+ "    vec4 a = texture2D(sTexture, clamp(p, 0.0, 1.0));\n"
				+ "    vec4 b = texture2D(sTexture, clamp(p - shake * 0.5, 0.0, 1.0));\n"
				+ "    gl_FragColor = mix(a, b, 0.4);\n"
				+ "}\n";
	}

	// Glitch: random horizontal bands shifted and color-swapped, re-rolled every frame
	public static String glitchShader() {
		// Rows are cut into 8 to 32 bands as randoms[0] runs 0 to 1, and each band hashes its
		// index with randoms[1]. A band shifts when its hash is at least 1 - k/2, 0.75 at default,
		// by up to 0.15k with fract wrapping around, and swaps channels to gbr above 1 - 0.15k.
		// The hash argument is highp because sin of values in the hundreds can lose its fraction
		// in mediump.
		return "#extension GL_OES_EGL_image_external : require\n"
				+ "precision mediump float;\n"
				+ "varying vec2 vTextureCoord;\n"
				+ "uniform samplerExternalOES sTexture;\n"
				+ "uniform int active;\n"
				+ "uniform float randoms[8];\n"
				+ "uniform float param_Intensity_50;\n"
				+ "void main() {\n"
				+ "    if (active==0) { gl_FragColor = texture2D(sTexture, vTextureCoord); return; }\n"
				+ "    vec2 uv = vTextureCoord;\n"
				+ "    float k = param_Intensity_50 / 100.0;\n"
				+ "    float band = floor(uv.y * (8.0 + randoms[0] * 24.0));\n"
				+ "    highp float hb = band * 12.9898 + randoms[1] * 78.233;\n"
				+ "    float h = fract(sin(hb) * 43758.5453);\n"
				+ "    float on = step(1.0 - k * 0.5, h);\n"
				+ "    vec2 p = vec2(fract(uv.x + on * (randoms[2] - 0.5) * 0.3 * k), uv.y);\n"
				+ "    vec4 c = texture2D(sTexture, p);\n"
				+ "    if (h > 1.0 - k * 0.15) c.rgb = c.gbr;\n"
				+ "    c.rgb = mix(c.rgb, vec3(step(0.5, randoms[3])), on * step(0.97, fract(h * 91.7)) * 0.5);\n"
				+ "    gl_FragColor = vec4(c.rgb, 1.0);\n"
				+ "}\n";
	}

	// Color glitch: red and blue channels torn apart by per-frame random offsets
	public static String glitchColorShader() {
		// The frame is split into 40 row strips, each hashed with randoms[2]. Red is read at uv +
		// o and blue at uv - o while green stays put, so the channels split symmetrically; at the
		// default k = 0.5, o reaches 0.015 per axis. Strips whose hash passes 1 - 0.3k get an
		// extra horizontal tear of up to 0.05, and the top 0.05k of them invert when randoms[5] is
		// at least 0.5.
		return "#extension GL_OES_EGL_image_external : require\n"
				+ "precision mediump float;\n"
				+ "varying vec2 vTextureCoord;\n"
				+ "uniform samplerExternalOES sTexture;\n"
				+ "uniform int active;\n"
				+ "uniform float randoms[8];\n"
				+ "uniform float param_Intensity_50;\n"
				+ "void main() {\n"
				+ "    if (active==0) { gl_FragColor = texture2D(sTexture, vTextureCoord); return; }\n"
				+ "    vec2 uv = vTextureCoord;\n"
				+ "    float k = param_Intensity_50 / 100.0;\n"
				+ "    highp float hr = floor(uv.y * 40.0) * 7.31 + randoms[2] * 100.0;\n"
				+ "    float row = fract(sin(hr) * 43758.5453);\n"
				+ "    vec2 o = (vec2(randoms[0], randoms[1]) - 0.5) * 0.06 * k;\n"
				+ "    o.x += step(1.0 - k * 0.3, row) * (randoms[4] - 0.5) * 0.1;\n"
				+ "    float r = texture2D(sTexture, uv + o).r;\n"
				+ "    float g = texture2D(sTexture, uv).g;\n"
				+ "    float b = texture2D(sTexture, uv - o).b;\n"
				+ "    vec3 c = vec3(r, g, b);\n"
				+ "    c = mix(c, 1.0 - c, step(1.0 - k * 0.05, row) * step(0.5, randoms[5]));\n"
				+ "    gl_FragColor = vec4(c, 1.0);\n"
				+ "}\n";
	}

	// White balance: temperature (blue-amber) and tint (green-magenta) with luminance kept
	public static String whiteBalanceShader() {
		// Slider value 50 is neutral: t and tn run from -1 to 1. At temperature 100 and tint 50
		// the gains are (1.3, 1.0, 0.7), and the next line rescales by old luma over new so
		// brightness holds: gray 0.5 becomes (0.65, 0.5, 0.35), luma 0.528, scaled by 0.947 to
		// about (0.616, 0.474, 0.332). The 0.001 floor prevents division by zero on black.
		return "#extension GL_OES_EGL_image_external : require\n"
				+ "precision mediump float;\n"
				+ "varying vec2 vTextureCoord;\n"
				+ "uniform samplerExternalOES sTexture;\n"
				+ "uniform int active;\n"
				+ "uniform float param_Temperature_50;\n"
				+ "uniform float param_Tint_50;\n"
				+ "void main() {\n"
				+ "    if (active==0) { gl_FragColor = texture2D(sTexture, vTextureCoord); return; }\n"
				+ "    vec4 c = texture2D(sTexture, vTextureCoord);\n"
				+ "    float t = (param_Temperature_50 - 50.0) / 50.0;\n"
				+ "    float tn = (param_Tint_50 - 50.0) / 50.0;\n"
				+ "    vec3 w = vec3(0.299, 0.587, 0.114);\n"
				+ "    vec3 r = c.rgb * vec3(1.0 + 0.3 * t + 0.1 * tn, 1.0 - 0.2 * tn, 1.0 - 0.3 * t + 0.1 * tn);\n"
				+ "    r *= dot(c.rgb, w) / max(dot(r, w), 0.001);\n"
				+ "    gl_FragColor = vec4(clamp(r, 0.0, 1.0), c.a);\n"
				+ "}\n";
	}

	// Stars: 25 twinkling four-pointed stars at FilterRenderer's random positions
	public static String starsShader() {
		// At the default size 40 the base radius is 0.004 + 0.012 = 0.016, scaled by 0.4 + |z| per
		// star. abs() on the positions keeps negative random values inside the frame as long as
		// their magnitude is at most 1. Each star sums a round core and two thin rays, three radii
		// long and 0.12 wide, times a twinkle between 0.1 and 1.0 with its own rate and phase.
		// Intensity is divided by 60, so the default gives factor 1.
		return "#extension GL_OES_EGL_image_external : require\n"
				+ "precision mediump float;\n"
				+ "varying vec2 vTextureCoord;\n"
				+ "uniform samplerExternalOES sTexture;\n"
				+ "uniform int active;\n"
				+ "uniform float time;\n"
				+ "uniform float stars_random_x[25];\n"
				+ "uniform float stars_random_y[25];\n"
				+ "uniform float stars_random_z[25];\n"
				+ "uniform float stars_random_w[25];\n"
				+ "uniform float param_Size_40;\n"
				+ "uniform float param_Intensity_60;\n"
				+ "void main() {\n"
				+ "    if (active==0) { gl_FragColor = texture2D(sTexture, vTextureCoord); return; }\n"
				+ "    vec2 uv = vTextureCoord;\n"
				+ "    vec4 c = texture2D(sTexture, uv);\n"
				+ "    float sz = 0.004 + param_Size_40 / 100.0 * 0.03;\n"
				+ "    float add = 0.0;\n"
				+ "    for (int i = 0; i < 25; i++) {\n"
				+ "        vec2 d = abs(uv - abs(vec2(stars_random_x[i], stars_random_y[i])));\n"
				+ "        float r = sz * (0.4 + abs(stars_random_z[i]));\n"
				+ "        float tw = 0.55 + 0.45 * sin(time * (1.0 + 3.0 * abs(stars_random_z[i])) + stars_random_w[i] * 6.2832);\n"
				+ "        float s = max(1.0 - length(d) / r, 0.0);\n"
				+ "        s += max(1.0 - d.x / (r * 3.0), 0.0) * max(1.0 - d.y / (r * 0.12), 0.0);\n"
				+ "        s += max(1.0 - d.y / (r * 3.0), 0.0) * max(1.0 - d.x / (r * 0.12), 0.0);\n"
				+ "        add += s * tw;\n"
				+ "    }\n"
				+ "    gl_FragColor = vec4(c.rgb + vec3(0.95, 0.95, 1.0) * add * param_Intensity_60 / 60.0, 1.0);\n"
				+ "}\n";
	}

	// Desync: the color channels drift out of sync along slow circular paths
	public static String desyncShader() {
		// At the default intensity the offset radius is 0.5 * 0.04 = 0.02. Red and blue follow
		// separate sine-cosine paths with unrelated rates (2.1, 1.7 against 1.3, 2.9), so they
		// rarely line up again, while green stays fixed as the anchor.
		return "#extension GL_OES_EGL_image_external : require\n"
				+ "precision mediump float;\n"
				+ "varying vec2 vTextureCoord;\n"
				+ "uniform samplerExternalOES sTexture;\n"
				+ "uniform int active;\n"
				+ "uniform float time;\n"
				+ "uniform float param_Intensity_50;\n"
				+ "void main() {\n"
				+ "    if (active==0) { gl_FragColor = texture2D(sTexture, vTextureCoord); return; }\n"
				+ "    vec2 uv = vTextureCoord;\n"
				+ "    float k = param_Intensity_50 / 100.0 * 0.04;\n"
				+ "    vec2 o1 = k * vec2(sin(time * 2.1), cos(time * 1.7));\n"
				+ "    vec2 o2 = k * vec2(sin(time * 1.3 + 2.0), cos(time * 2.9 + 1.0));\n"
				+ "    float r = texture2D(sTexture, uv + o1).r;\n"
				+ "    float g = texture2D(sTexture, uv).g;\n"
				+ "    float b = texture2D(sTexture, uv + o2).b;\n"
				+ "    gl_FragColor = vec4(r, g, b, 1.0);\n"
				+ "}\n";
	}

	// Hyperdrive: radial zoom blur with noise-textured light streaks rushing outward
	public static String hyperdriveShader() {
		// Eight reads step toward the center by 1 - i*0.012k, the last at 0.916 of the radius when
		// k = 1, and are averaged. The noise texture is read in polar form: three repeats around
		// the circle, and a radial coordinate r*0.3 minus time times (0.1 + speed/100), so each
		// noise feature sits at a growing radius over time and streaks travel outward. pow(n, 6)
		// keeps only the brightest noise, and smoothstep hides streaks near the center.
		return "#extension GL_OES_EGL_image_external : require\n"
				+ "precision mediump float;\n"
				+ "varying vec2 vTextureCoord;\n"
				+ "uniform samplerExternalOES sTexture;\n"
				+ "uniform int active;\n"
				+ "uniform float time;\n"
				+ "uniform sampler2D addTexture;\n"
				+ "uniform float param_Speed_50;\n"
				+ "uniform float param_Intensity_50;\n"
				+ "void main() {\n"
				+ "    if (active==0) { gl_FragColor = texture2D(sTexture, vTextureCoord); return; }\n"
				+ "    vec2 d = vTextureCoord - 0.5;\n"
				+ "    float k = param_Intensity_50 / 50.0;\n"
				+ "    vec3 col = vec3(0.0);\n"
				+ "    for (int i = 0; i < 8; i++) {\n"
				+ "        col += texture2D(sTexture, 0.5 + d * (1.0 - float(i) * 0.012 * k)).rgb;\n"
				+ "    }\n"
				+ "    float r = length(d);\n"
				+ "    float a = atan(d.y, d.x) / 6.2832 + 0.5;\n"
				+ "    float n = texture2D(addTexture, fract(vec2(a * 3.0, r * 0.3 - time * (0.1 + param_Speed_50 / 100.0)))).r;\n"
				+ "    float streak = pow(n, 6.0) * smoothstep(0.05, 0.6, r) * k * 2.0;\n"
				+ "    gl_FragColor = vec4(col / 8.0 + streak * vec3(0.7, 0.85, 1.0), 1.0);\n"
				+ "}\n";
	}

	// Puzzles: the frame cut into jigsaw pieces with knobs, dark seams and a light bevel
	public static String puzzlesShader() {
		// Pieces per side n = floor(3 + (100 - size)/100 * 12): 9 at the default 50, 3 at 100 and
		// 15 at 0. kd is the distance to the nearest edge midpoint, where a knob of radius 0.15
		// sits; the outline is that circle near a midpoint and the cell border elsewhere. Pixels
		// within 0.05 of it darken to 35 percent, and (f.x - f.y) * 0.3 within 0.12 lightens one
		// side and darkens the opposite as a bevel.
		return "#extension GL_OES_EGL_image_external : require\n"
				+ "precision mediump float;\n"
				+ "varying vec2 vTextureCoord;\n"
				+ "uniform samplerExternalOES sTexture;\n"
				+ "uniform int active;\n"
				+ "uniform float param_Size_50;\n"
				+ "void main() {\n"
				+ "    if (active==0) { gl_FragColor = texture2D(sTexture, vTextureCoord); return; }\n"
				+ "    vec2 uv = vTextureCoord;\n"
				+ "    float n = floor(3.0 + (100.0 - param_Size_50) / 100.0 * 12.0);\n"
				+ "    vec2 f = fract(uv * n) - 0.5;\n"
				+ "    float e = min(0.5 - abs(f.x), 0.5 - abs(f.y));\n"
				+ "    float kd = min(length(f - vec2(sign(f.x) * 0.5, 0.0)), length(f - vec2(0.0, sign(f.y) * 0.5)));\n"
				+ "    float line = min(kd > 0.15 ? e : 1.0, abs(kd - 0.15));\n"
				+ "    float shade = smoothstep(0.0, 0.05, line);\n"
				+ "    vec3 c = texture2D(sTexture, uv).rgb;\n"
				+ "    c = c * (0.35 + 0.65 * shade) + (1.0 - smoothstep(0.05, 0.12, line)) * (f.x - f.y) * 0.3;\n"
				+ "    gl_FragColor = vec4(clamp(c, 0.0, 1.0), 1.0);\n"
				+ "}\n";
	}

	// Disco: colored spotlights sweeping over a darkened frame
	public static String discoShader() {
		// Light time runs at 0.3 + speed/50, 1.3 at default. Each of five lights orbits within
		// 0.05 to 0.95 at its own rates and takes a color from a cosine palette shifted by its
		// index; its pool is full within 0.05 and gone by 0.25. At k = 1 the frame drops to 0.5c
		// and lit parts add c*light*1.5, so the light multiplies the frame's own color rather than
		// adding a flat one.
		return "#extension GL_OES_EGL_image_external : require\n"
				+ "precision mediump float;\n"
				+ "varying vec2 vTextureCoord;\n"
				+ "uniform samplerExternalOES sTexture;\n"
				+ "uniform int active;\n"
				+ "uniform float time;\n"
				+ "uniform float param_Intensity_50;\n"
				+ "uniform float param_Speed_50;\n"
				+ "void main() {\n"
				+ "    if (active==0) { gl_FragColor = texture2D(sTexture, vTextureCoord); return; }\n"
				+ "    vec2 uv = vTextureCoord;\n"
				+ "    vec3 c = texture2D(sTexture, uv).rgb;\n"
				+ "    float t = time * (0.3 + param_Speed_50 / 50.0);\n"
				+ "    vec3 light = vec3(0.0);\n"
				+ "    for (int i = 0; i < 5; i++) {\n"
				+ "        float fi = float(i);\n"
				+ "        vec2 pos = 0.5 + 0.45 * vec2(sin(t * (0.7 + fi * 0.3) + fi * 2.0), cos(t * (0.9 + fi * 0.2) + fi));\n"
				+ "        vec3 lc = 0.5 + 0.5 * cos(fi * 2.1 + vec3(0.0, 2.0, 4.0) + t);\n"
				+ "        light += lc * (1.0 - smoothstep(0.05, 0.25, distance(uv, pos)));\n"
				+ "    }\n"
				+ "    float k = param_Intensity_50 / 50.0;\n"
				+ "    gl_FragColor = vec4(c * (1.0 - 0.5 * min(k, 1.0)) + c * light * k * 1.5, 1.0);\n"
				+ "}\n";
	}

	// Sandstorm: blowing sand from the noise texture hazes and jitters the frame
	public static String sandstormShader() {
		// n is coarse noise scrolling quickly sideways and g a finer grain. The frame is jittered
		// by up to 0.0075k, and the sand color is mixed in by k(0.4 + 0.6n), capped at 0.9 so the
		// picture always shows through; at k = 0.5 and n = 0.5 that is 0.35. Grain above 0.93 adds
		// sparkles of 0.25k.
		return "#extension GL_OES_EGL_image_external : require\n"
				+ "precision mediump float;\n"
				+ "varying vec2 vTextureCoord;\n"
				+ "uniform samplerExternalOES sTexture;\n"
				+ "uniform int active;\n"
				+ "uniform float time;\n"
				+ "uniform sampler2D addTexture;\n"
				+ "uniform float param_Intensity_50;\n"
				+ "void main() {\n"
				+ "    if (active==0) { gl_FragColor = texture2D(sTexture, vTextureCoord); return; }\n"
				+ "    vec2 uv = vTextureCoord;\n"
				+ "    float k = param_Intensity_50 / 100.0;\n"
				+ "    float n = texture2D(addTexture, fract(uv * vec2(1.0, 0.5) + vec2(time * 0.4, time * 0.05))).r;\n"
				+ "    float g = texture2D(addTexture, fract(uv * 4.0 + vec2(time * 1.7, sin(time) * 0.2))).r;\n"
				+ "    vec3 c = texture2D(sTexture, uv + (n - 0.5) * 0.015 * k).rgb;\n"
				+ "    vec3 sand = vec3(0.86, 0.66, 0.4) * (0.7 + 0.5 * g);\n"
				+ "    c = mix(c, sand, clamp(k * (0.4 + 0.6 * n), 0.0, 0.9));\n"
				+ "    gl_FragColor = vec4(c + step(0.93, g) * 0.25 * k, 1.0);\n"
				+ "}\n";
	}

	// Melting: columns of the frame drip downward by amounts read from the noise texture
	public static String meltingShader() {
		// Both noise reads use the fixed rows 0.25 and 0.75, so each column keeps its own drip
		// amount and only the slow sine pulse changes it. At k = 1 with n = n2 = 0.5, melt is 0.2
		// times a factor between 0.4 and 1.0. The source row is uv.y(1 + melt), so row 0 never
		// moves and the stretch grows along the axis; min keeps it inside the texture. Darkening
		// reaches 25 percent once melt is a third.
		return "#extension GL_OES_EGL_image_external : require\n"
				+ "precision mediump float;\n"
				+ "varying vec2 vTextureCoord;\n"
				+ "uniform samplerExternalOES sTexture;\n"
				+ "uniform int active;\n"
				+ "uniform float time;\n"
				+ "uniform sampler2D addTexture;\n"
				+ "uniform float param_Intensity_50;\n"
				+ "void main() {\n"
				+ "    if (active==0) { gl_FragColor = texture2D(sTexture, vTextureCoord); return; }\n"
				+ "    vec2 uv = vTextureCoord;\n"
				+ "    float k = param_Intensity_50 / 50.0;\n"
				+ "    float n = texture2D(addTexture, vec2(uv.x * 0.5, 0.25)).r;\n"
				+ "    float n2 = texture2D(addTexture, vec2(uv.x * 2.0, 0.75)).r;\n"
				+ "    float melt = k * (0.05 + 0.25 * n + 0.05 * n2) * (0.7 + 0.3 * sin(time * 0.5 + n * 6.2832));\n"
				+ "    vec2 p = vec2(uv.x + (n2 - 0.5) * 0.01 * k, min(uv.y + melt * uv.y, 1.0));\n"
				+ "    vec3 c = texture2D(sTexture, p).rgb;\n"
				+ "    gl_FragColor = vec4(c * (1.0 - 0.25 * clamp(melt * 3.0, 0.0, 1.0)), 1.0);\n"
				+ "}\n";
	}

	// Hypnotic: the frame twisted into a slowly turning spiral with pulsing spiral bands
	public static String hypnoticShader() {
		// The rotation angle k*3*(0.7 - r)*sin(0.7 time) is largest at the center, 2.1 radians at
		// k = 1, zero at radius 0.7 and slightly reversed in the corners at about 0.707. The band
		// pattern has 60 radians per unit radius, three spiral arms from atan, and scrolls at 4
		// per time unit; it scales brightness by 0.5 + s with weight min(0.6k, 1), 0.6 at default.
		return "#extension GL_OES_EGL_image_external : require\n"
				+ "precision mediump float;\n"
				+ "varying vec2 vTextureCoord;\n"
				+ "uniform samplerExternalOES sTexture;\n"
				+ "uniform int active;\n"
				+ "uniform float time;\n"
				+ "uniform float param_Intensity_50;\n"
				+ "void main() {\n"
				+ "    if (active==0) { gl_FragColor = texture2D(sTexture, vTextureCoord); return; }\n"
				+ "    vec2 d = vTextureCoord - 0.5;\n"
				+ "    float r = length(d);\n"
				+ "    float k = param_Intensity_50 / 50.0;\n"
				+ "    float ang = k * 3.0 * (0.7 - r) * sin(time * 0.7);\n"
				+ "    vec2 p = vec2(cos(ang) * d.x - sin(ang) * d.y, sin(ang) * d.x + cos(ang) * d.y) + 0.5;\n"
				+ "    vec3 c = texture2D(sTexture, p).rgb;\n"
				+ "    float s = 0.5 + 0.5 * sin(r * 60.0 - atan(d.y, d.x) * 3.0 - time * 4.0);\n"
				+ "    gl_FragColor = vec4(c * mix(1.0, 0.5 + s, min(k * 0.6, 1.0)), 1.0);\n"
				+ "}\n";
	}

	// Watercolor: wobbly blurred, flattened colors bleeding on noisy paper
	public static String watercolorShader() {
		// Coordinates wobble by up to 0.006k using the noise texture's red and green as x and y,
		// drifting slowly with time. The five-tap cross blur has weights 0.4 + 4 * 0.15 = 1.0, so
		// brightness is kept. Colors move 60 percent toward six levels per channel, then are
		// lightened 12 percent and multiplied by 0.88 to 1.0 from a second, static noise read used
		// as paper.
		return "#extension GL_OES_EGL_image_external : require\n"
				+ "precision mediump float;\n"
				+ "varying vec2 vTextureCoord;\n"
				+ "uniform samplerExternalOES sTexture;\n"
				+ "uniform int active;\n"
				+ "uniform float time;\n"
				+ "uniform sampler2D addTexture;\n"
				+ "uniform float param_Intensity_50;\n"
				+ "void main() {\n"
				+ "    if (active==0) { gl_FragColor = texture2D(sTexture, vTextureCoord); return; }\n"
				+ "    vec2 uv = vTextureCoord;\n"
				+ "    float k = param_Intensity_50 / 50.0;\n"
				+ "    vec2 n = texture2D(addTexture, fract(uv * 2.0 + time * 0.02)).rg - 0.5;\n"
				+ "    vec2 p = uv + n * 0.012 * k;\n"
				+ "    float o = 0.004 * k;\n"
				+ "    vec3 c = texture2D(sTexture, p).rgb * 0.4;\n"
				+ "    c += (texture2D(sTexture, p + vec2(o, 0.0)).rgb + texture2D(sTexture, p - vec2(o, 0.0)).rgb) * 0.15;\n"
				+ "    c += (texture2D(sTexture, p + vec2(0.0, o)).rgb + texture2D(sTexture, p - vec2(0.0, o)).rgb) * 0.15;\n"
				+ "    c = mix(c, floor(c * 6.0 + 0.5) / 6.0, 0.6);\n"
				+ "    float paper = texture2D(addTexture, fract(uv * 3.0)).r;\n"
				+ "    c = mix(c, vec3(1.0), 0.12) * (0.88 + 0.12 * paper);\n"
				+ "    gl_FragColor = vec4(c, 1.0);\n"
				+ "}\n";
	}

	// Glowing: the bright parts bloom into a soft glow
	public static String glowingShader() {
		// Tap spacing is 0.002 + size/100 * 0.008, 0.006 at default, over a 5x5 grid. Only the
		// part of each tap above 0.5 counts, so dark and mid tones add no glow. If all 25 taps are
		// white the sum is 25 * 0.5, averaged to 0.5 and scaled by intensity/50 * 3, adding 1.5 at
		// default.
		return "#extension GL_OES_EGL_image_external : require\n"
				+ "precision mediump float;\n"
				+ "varying vec2 vTextureCoord;\n"
				+ "uniform samplerExternalOES sTexture;\n"
				+ "uniform int active;\n"
				+ "uniform float param_Intensity_50;\n"
				+ "uniform float param_Size_50;\n"
				+ "void main() {\n"
				+ "    if (active==0) { gl_FragColor = texture2D(sTexture, vTextureCoord); return; }\n"
				+ "    vec2 uv = vTextureCoord;\n"
				+ "    vec3 c = texture2D(sTexture, uv).rgb;\n"
				+ "    float o = 0.002 + param_Size_50 / 100.0 * 0.008;\n"
				+ "    vec3 glow = vec3(0.0);\n"
				+ "    for (int i = -2; i <= 2; i++) {\n"
				+ "        for (int j = -2; j <= 2; j++) {\n"
				+ "            glow += max(texture2D(sTexture, uv + vec2(float(i), float(j)) * o).rgb - 0.5, 0.0);\n"
				+ "        }\n"
				+ "    }\n"
				+ "    gl_FragColor = vec4(c + glow / 25.0 * param_Intensity_50 / 50.0 * 3.0, 1.0);\n"
				+ "}\n";
	}

	// Knitted: the frame as rows of V-shaped knit stitches colored by each stitch
	public static String knittedShader() {
		// At the default size a cell is 0.03 wide and 0.021 tall, and each stitch takes one color
		// from its cell center. ridge folds f.y by |f.x - 0.5| so the shading rises along a V, and
		// the smoothstep darkens a thin split between the two legs. The final multiplier spans
		// 0.35 to 1.1.
		return "#extension GL_OES_EGL_image_external : require\n"
				+ "precision mediump float;\n"
				+ "varying vec2 vTextureCoord;\n"
				+ "uniform samplerExternalOES sTexture;\n"
				+ "uniform int active;\n"
				+ "uniform float param_Size_50;\n"
				+ "void main() {\n"
				+ "    if (active==0) { gl_FragColor = texture2D(sTexture, vTextureCoord); return; }\n"
				+ "    vec2 cell = vec2(1.0, 0.7) * (0.01 + param_Size_50 / 100.0 * 0.04);\n"
				+ "    vec2 g = vTextureCoord / cell;\n"
				+ "    vec2 id = floor(g);\n"
				+ "    vec2 f = fract(g);\n"
				+ "    vec3 c = texture2D(sTexture, (id + 0.5) * cell).rgb;\n"
				+ "    float ridge = sin(3.1416 * fract(f.y + abs(f.x - 0.5)));\n"
				+ "    float shade = (0.55 + 0.45 * ridge) * smoothstep(0.0, 0.08, abs(f.x - 0.5));\n"
				+ "    gl_FragColor = vec4(c * (0.35 + 0.75 * shade), 1.0);\n"
				+ "}\n";
	}

	// Infrared: infrared-film look, foliage (green) turns bright pink-red
	public static String infraredShader() {
		// The infrared level ir = 1.5g + 0.2r - 0.3b, clamped. Pure green gives ir = 1 and r = (1,
		// 0.15, 0.25), luma about 0.416; mixing 25 percent toward the pink tint times that luma
		// gives about (0.854, 0.159, 0.255). Intensity 50 shows this fully and values above 50
		// push past it.
		return "#extension GL_OES_EGL_image_external : require\n"
				+ "precision mediump float;\n"
				+ "varying vec2 vTextureCoord;\n"
				+ "uniform samplerExternalOES sTexture;\n"
				+ "uniform int active;\n"
				+ "uniform float param_Intensity_50;\n"
				+ "void main() {\n"
				+ "    if (active==0) { gl_FragColor = texture2D(sTexture, vTextureCoord); return; }\n"
				+ "    vec4 c = texture2D(sTexture, vTextureCoord);\n"
				+ "    float ir = clamp(c.g * 1.5 + c.r * 0.2 - c.b * 0.3, 0.0, 1.0);\n"
				+ "    vec3 r = vec3(ir, c.r * 0.75 + ir * 0.15, c.b * 0.85 + ir * 0.25);\n"
				+ "    r = mix(r, vec3(1.0, 0.45, 0.65) * dot(r, vec3(0.3, 0.59, 0.11)), 0.25);\n"
				+ "    gl_FragColor = vec4(mix(c.rgb, r, param_Intensity_50 / 50.0), c.a);\n"
				+ "}\n";
	}

	// Embossed: gray relief from the diagonal brightness gradient of neighbouring texels
	public static String embossedShader() {
		// The step is floored at 0.0005 per axis, so zero or unset texel uniforms still give a
		// usable offset, and spans 1.5 texels along the diagonal. Gray e = 0.5 + 2(b - a): a flat
		// area stays 0.5, and a luma rise of 0.25 from a to b reaches white.
		return "#extension GL_OES_EGL_image_external : require\n"
				+ "precision mediump float;\n"
				+ "varying vec2 vTextureCoord;\n"
				+ "uniform samplerExternalOES sTexture;\n"
				+ "uniform int active;\n"
				+ "uniform float texelWidth;\n"
				+ "uniform float texelHeight;\n"
				+ "uniform float param_Intensity_50;\n"
				+ "void main() {\n"
				+ "    if (active==0) { gl_FragColor = texture2D(sTexture, vTextureCoord); return; }\n"
				+ "    vec2 t = vec2(max(texelWidth, 0.0005), max(texelHeight, 0.0005)) * 1.5;\n"
				+ "    vec3 w = vec3(0.299, 0.587, 0.114);\n"
				+ "    float a = dot(texture2D(sTexture, vTextureCoord - t).rgb, w);\n"
				+ "    float b = dot(texture2D(sTexture, vTextureCoord + t).rgb, w);\n"
				+ "    vec4 c = texture2D(sTexture, vTextureCoord);\n"
				+ "    vec3 e = vec3(clamp(0.5 + (b - a) * 2.0, 0.0, 1.0));\n"
				+ "    gl_FragColor = vec4(mix(c.rgb, e, param_Intensity_50 / 50.0), 1.0);\n"
				+ "}\n";
	}

	// Ripple: circular water ripples spreading from the center over time
	public static String rippleShader() {
		// The wave has 70 radians per unit radius and moves at 2 + speed/10, 7 at default;
		// dividing by 1 + 12r weakens it outward, to 1/7 at radius 0.5. The shift follows the unit
		// radial vector, with the 0.0001 floor avoiding division by zero at the center. The same
		// wave also brightens crests and darkens troughs by up to 0.08 at default intensity.
		return "#extension GL_OES_EGL_image_external : require\n"
				+ "precision mediump float;\n"
				+ "varying vec2 vTextureCoord;\n"
				+ "uniform samplerExternalOES sTexture;\n"
				+ "uniform int active;\n"
				+ "uniform float time;\n"
				+ "uniform float param_Intensity_50;\n"
				+ "uniform float param_Speed_50;\n"
				+ "void main() {\n"
				+ "    if (active==0) { gl_FragColor = texture2D(sTexture, vTextureCoord); return; }\n"
				+ "    vec2 d = vTextureCoord - 0.5;\n"
				+ "    float r = length(d);\n"
				+ "    float w = sin(r * 70.0 - time * (2.0 + param_Speed_50 / 10.0)) / (1.0 + r * 12.0);\n"
				+ "    vec2 p = vTextureCoord + d / max(r, 0.0001) * w * 0.02 * param_Intensity_50 / 50.0;\n"
				+ "    vec3 c = texture2D(sTexture, p).rgb;\n"
				+ "    gl_FragColor = vec4(c + w * 0.08 * param_Intensity_50 / 50.0, 1.0);\n"
				+ "}\n";
	}

	// Infinity: the frame nested inside itself again and again, mirrored on every level
	public static String infinityShader() {
		// m is the square distance from the center, 1 at the frame edge, and s = 0.5 + size/100 *
		// 0.4, 0.7 at default. The level is floor(log m / log s), both logs negative inside the
		// frame. For m = 0.5 the ratio is 1.94, level 1, so coordinates are divided by 0.7 and
		// mirrored in x because the level is odd. f = m/s^lv lies between s and 1 and darkens the
		// outer 6 percent of each copy as a border.
		return "#extension GL_OES_EGL_image_external : require\n"
				+ "precision mediump float;\n"
				+ "varying vec2 vTextureCoord;\n"
				+ "uniform samplerExternalOES sTexture;\n"
				+ "uniform int active;\n"
				+ "uniform float param_Size_50;\n"
				+ "void main() {\n"
				+ "    if (active==0) { gl_FragColor = texture2D(sTexture, vTextureCoord); return; }\n"
				+ "    float s = 0.5 + param_Size_50 / 100.0 * 0.4;\n"
				+ "    vec2 d = vTextureCoord - 0.5;\n"
				+ "    float m = max(max(abs(d.x), abs(d.y)) * 2.0, 0.0001);\n"
				+ "    float lv = max(floor(log(m) / log(s)), 0.0);\n"
				+ "    vec2 q = d / pow(s, lv);\n"
				+ "    q.x *= mod(lv, 2.0) > 0.5 ? -1.0 : 1.0;\n"
				+ "    float f = m / pow(s, lv);\n"
				+ "    vec3 c = texture2D(sTexture, clamp(q + 0.5, 0.0, 1.0)).rgb;\n"
				+ "    gl_FragColor = vec4(c * (0.6 + 0.4 * (1.0 - smoothstep(0.94, 1.0, f))), 1.0);\n"
				+ "}\n";
	}

	// Party: 80 colored sparkles and 80 soft spotlights moving along FilterRenderer's positions
	public static String partyShader() {
		// Each of the 80 lights reads x from index i and y from i + 80 of the 160-entry arrays.
		// Sparkle positions are scaled by 0.5 and spot positions by 0.25 around the center,
		// keeping spots nearer the middle. The sparkle term 0.00015/(d² + 0.00015) is 1 at its
		// point and half at about 0.012 away; the spot term is 0.1 at its center and half at 0.2.
		// With 400 array floats, needsManyUniforms reports true for this shader.
		return "#extension GL_OES_EGL_image_external : require\n"
				+ "precision mediump float;\n"
				+ "varying vec2 vTextureCoord;\n"
				+ "uniform samplerExternalOES sTexture;\n"
				+ "uniform int active;\n"
				+ "uniform float party_randoms[80];\n"
				+ "uniform float party_positions_a[160];\n"
				+ "uniform float party_positions_b[160];\n"
				+ "uniform float param_Speed_50;\n"
				+ "uniform float param_Intensity_50;\n"
				+ "void main() {\n"
				+ "    if (active==0) { gl_FragColor = texture2D(sTexture, vTextureCoord); return; }\n"
				+ "    vec2 uv = vTextureCoord;\n"
				+ "    vec3 c = texture2D(sTexture, uv).rgb;\n"
				+ "    vec3 light = vec3(0.0);\n"
				+ "    for (int i = 0; i < 80; i++) {\n"
				+ "        vec3 lc = 0.5 + 0.5 * cos(6.2832 * (party_randoms[i] + vec3(0.0, 0.33, 0.67)));\n"
				+ "        vec2 a = uv - (vec2(party_positions_a[i], party_positions_a[i + 80]) * 0.5 + 0.5);\n"
				+ "        vec2 b = uv - (vec2(party_positions_b[i], party_positions_b[i + 80]) * 0.25 + 0.5);\n"
				+ "        light += lc * (0.00015 / (dot(a, a) + 0.00015) + 0.004 / (dot(b, b) + 0.04));\n"
				+ "    }\n"
				+ "    float k = param_Intensity_50 / 50.0;\n"
				+ "    gl_FragColor = vec4(c * (1.0 - 0.4 * min(k, 1.0)) + (c + 0.2) * light * 0.6 * k, 1.0);\n"
				+ "}\n";
	}

	// Moire: two drifting circular line patterns interfere over the frame
	public static String moireShader() {
		// A sine factor of 250 per unit distance gives rings about 0.025 apart around each moving
		// center. The product of the two ring patterns maps to m between 0 and 1, and the frame is
		// scaled by m*1.6. The mix weight is intensity/70, about 0.71 at the default 50, reaching
		// 1 at 70.
		return "#extension GL_OES_EGL_image_external : require\n"
				+ "precision mediump float;\n"
				+ "varying vec2 vTextureCoord;\n"
				+ "uniform samplerExternalOES sTexture;\n"
				+ "uniform int active;\n"
				+ "uniform float time;\n"
				+ "uniform float param_Intensity_50;\n"
				+ "void main() {\n"
				+ "    if (active==0) { gl_FragColor = texture2D(sTexture, vTextureCoord); return; }\n"
				+ "    vec2 uv = vTextureCoord;\n"
				+ "    vec3 c = texture2D(sTexture, uv).rgb;\n"
				+ "    vec2 c1 = vec2(0.5 + 0.3 * sin(time * 0.4), 0.5 + 0.2 * cos(time * 0.3));\n"
				+ "    vec2 c2 = vec2(0.5 + 0.3 * cos(time * 0.35), 0.5 + 0.2 * sin(time * 0.45));\n"
				+ "    float g = sin(distance(uv, c1) * 250.0) * sin(distance(uv, c2) * 250.0);\n"
				+ "    float m = 0.5 + 0.5 * g;\n"
				+ "    gl_FragColor = vec4(mix(c, c * m * 1.6, clamp(param_Intensity_50 / 70.0, 0.0, 1.0)), 1.0);\n"
				+ "}\n";
	}

	// Heartbeat: the frame pulses in a double-beat rhythm with a red vignette flash
	public static String heartbeatShader() {
		// t repeats every 1/(0.5 + speed/100) time units, once per unit at the default 50. Two
		// Gaussian pulses about 1/12 wide sit at t = 0 and t = 0.25, the second at 0.6 height; the
		// pulse at t = 1 continues the first so nothing jumps when t wraps to 0. Each beat samples
		// up to 8k percent closer to the center, enlarging the frame, and tints the vignette from
		// radius 0.25 to 0.75 red.
		return "#extension GL_OES_EGL_image_external : require\n"
				+ "precision mediump float;\n"
				+ "varying vec2 vTextureCoord;\n"
				+ "uniform samplerExternalOES sTexture;\n"
				+ "uniform int active;\n"
				+ "uniform float time;\n"
				+ "uniform float param_Intensity_50;\n"
				+ "uniform float param_Speed_50;\n"
				+ "void main() {\n"
				+ "    if (active==0) { gl_FragColor = texture2D(sTexture, vTextureCoord); return; }\n"
				+ "    float t = fract(time * (0.5 + param_Speed_50 / 100.0));\n"
				+ "    float beat = max(exp(-pow(t * 12.0, 2.0)), 0.6 * exp(-pow((t - 0.25) * 12.0, 2.0)));\n"
				+ "    beat = max(beat, exp(-pow((t - 1.0) * 12.0, 2.0)));\n"
				+ "    float k = param_Intensity_50 / 50.0;\n"
				+ "    vec2 d = vTextureCoord - 0.5;\n"
				+ "    vec3 c = texture2D(sTexture, d * (1.0 - beat * 0.08 * k) + 0.5).rgb;\n"
				+ "    float v = smoothstep(0.25, 0.75, length(d));\n"
				+ "    gl_FragColor = vec4(mix(c, vec3(0.75, 0.0, 0.05), clamp(beat * k * v, 0.0, 1.0)), 1.0);\n"
				+ "}\n";
	}

	// Camera roll: the frame rolls vertically through a film strip with sprocket holes
	public static String cameraRollShader() {
		// The strip scrolls by speed/100 per time unit, 0.5 at default, wrapped by fract. x maps
		// the middle band 0.1 to 0.9 onto the full frame width, and a thin dark seam appears where
		// y wraps. The outer 0.1 on each side becomes a near-black margin with holes: eight per
		// frame height and one across each margin, since fract(uv.x * 10) has one period per 0.1.
		return "#extension GL_OES_EGL_image_external : require\n"
				+ "precision mediump float;\n"
				+ "varying vec2 vTextureCoord;\n"
				+ "uniform samplerExternalOES sTexture;\n"
				+ "uniform int active;\n"
				+ "uniform float time;\n"
				+ "uniform float param_Speed_50;\n"
				+ "void main() {\n"
				+ "    if (active==0) { gl_FragColor = texture2D(sTexture, vTextureCoord); return; }\n"
				+ "    vec2 uv = vTextureCoord;\n"
				+ "    float y = fract(uv.y + time * param_Speed_50 / 100.0);\n"
				+ "    vec3 c = texture2D(sTexture, vec2((uv.x - 0.1) / 0.8, y)).rgb;\n"
				+ "    c *= smoothstep(0.0, 0.015, y) * (1.0 - smoothstep(0.985, 1.0, y));\n"
				+ "    float margin = step(uv.x, 0.1) + step(0.9, uv.x);\n"
				+ "    float hole = step(abs(fract(y * 8.0) - 0.5), 0.18) * step(abs(fract(uv.x * 10.0) - 0.5), 0.22);\n"
				+ "    c = mix(c, vec3(0.05) + hole * 0.85, min(margin, 1.0));\n"
				+ "    gl_FragColor = vec4(c, 1.0);\n"
				+ "}\n";
	}

	// Wisps: thin smoky wisps drift across the frame
	public static String wispsShader() {
		// noise is bilinear value noise with the smooth f²(3 - 2f) fade, and the main lookup is
		// displaced by a second noise layer to curl the pattern. pow(1 - |2w - 1|, 8) keeps thin
		// ridges where w is near 0.5: w = 0.5 gives 1 and w = 0.6 gives 0.8^8, about 0.17. The
		// wisp color is added at 0.6 times intensity/50.
		return "#extension GL_OES_EGL_image_external : require\n"
				+ "precision mediump float;\n"
				+ "varying vec2 vTextureCoord;\n"
				+ "uniform samplerExternalOES sTexture;\n"
				+ "uniform int active;\n"
				+ "uniform float time;\n"
				+ "uniform float param_Intensity_50;\n"
				+ "float hash(highp vec2 p) { highp float h = dot(p, vec2(127.1, 311.7)); return fract(sin(h) * 43758.5453); }\n"
				+ "float noise(vec2 p) {\n"
				+ "    vec2 i = floor(p);\n"
				+ "    vec2 f = fract(p);\n"
				+ "    f = f * f * (3.0 - 2.0 * f);\n"
				+ "    return mix(mix(hash(i), hash(i + vec2(1.0, 0.0)), f.x), mix(hash(i + vec2(0.0, 1.0)), hash(i + vec2(1.0, 1.0)), f.x), f.y);\n"
				+ "}\n"
				+ "void main() {\n"
				+ "    if (active==0) { gl_FragColor = texture2D(sTexture, vTextureCoord); return; }\n"
				+ "    vec2 q = vTextureCoord * 4.0;\n"
				+ "    float w = noise(q + vec2(time * 0.3, 0.0) + noise(q * 2.0 - time * 0.2) * 2.0);\n"
				+ "    w = pow(1.0 - abs(w * 2.0 - 1.0), 8.0);\n"
				+ "    vec3 c = texture2D(sTexture, vTextureCoord).rgb;\n"
				+ "    gl_FragColor = vec4(c + vec3(0.9, 0.95, 1.0) * w * param_Intensity_50 / 50.0 * 0.6, 1.0);\n"
				+ "}\n";
	}

	// Color wheel: hues rotated by the angle around the center, the wheel turning over time
	public static String colorWheelShader() {
		// This is Rodrigues' rotation of the RGB vector about the gray axis (1,1,1)/√3, with
		// 0.57735 = 1/√3, by angle a. Grays lie on that axis and stay unchanged, while saturated
		// colors turn through hue. a is the pixel's polar angle plus time times speed/25, 2
		// radians per unit at default; the mix weight reaches 1 at intensity 50.
		return "#extension GL_OES_EGL_image_external : require\n"
				+ "precision mediump float;\n"
				+ "varying vec2 vTextureCoord;\n"
				+ "uniform samplerExternalOES sTexture;\n"
				+ "uniform int active;\n"
				+ "uniform float time;\n"
				+ "uniform float param_Intensity_50;\n"
				+ "uniform float param_Speed_50;\n"
				+ "void main() {\n"
				+ "    if (active==0) { gl_FragColor = texture2D(sTexture, vTextureCoord); return; }\n"
				+ "    vec2 d = vTextureCoord - 0.5;\n"
				+ "    vec3 c = texture2D(sTexture, vTextureCoord).rgb;\n"
				+ "    float a = atan(d.y, d.x) + time * param_Speed_50 / 25.0;\n"
				+ "    vec3 k = vec3(0.57735);\n"
				+ "    vec3 r = c * cos(a) + cross(k, c) * sin(a) + k * dot(k, c) * (1.0 - cos(a));\n"
				+ "    gl_FragColor = vec4(mix(c, clamp(r, 0.0, 1.0), min(param_Intensity_50 / 50.0, 1.0)), 1.0);\n"
				+ "}\n";
	}

	// Drunk: swaying, wobbling double vision
	public static String drunkShader() {
		// Two copies are read at p + o and p - o and averaged, so o's amplitude of 0.02k is half
		// their separation. The extra sine warp of up to 0.01k varies with position, so straight
		// lines bend as well as double. At intensity 0 both terms vanish and the frame is
		// unchanged.
		return "#extension GL_OES_EGL_image_external : require\n"
				+ "precision mediump float;\n"
				+ "varying vec2 vTextureCoord;\n"
				+ "uniform samplerExternalOES sTexture;\n"
				+ "uniform int active;\n"
				+ "uniform float time;\n"
				+ "uniform float param_Intensity_50;\n"
				+ "void main() {\n"
				+ "    if (active==0) { gl_FragColor = texture2D(sTexture, vTextureCoord); return; }\n"
				+ "    vec2 uv = vTextureCoord;\n"
				+ "    float k = param_Intensity_50 / 50.0;\n"
				+ "    vec2 o = vec2(sin(time * 1.3), cos(time * 0.9)) * 0.02 * k;\n"
				+ "    vec2 p = uv + vec2(sin(uv.y * 6.0 + time * 2.0), cos(uv.x * 5.0 + time * 1.6)) * 0.01 * k;\n"
				+ "    vec3 c = mix(texture2D(sTexture, p + o).rgb, texture2D(sTexture, p - o).rgb, 0.5);\n"
				+ "    gl_FragColor = vec4(c, 1.0);\n"
				+ "}\n";
	}

	// Black body: brightness mapped to glowing heat colors (black, red, orange, yellow, white)
	public static String blackBodyShader() {
		// Each channel ramps over a third of the luma range: luma 0.2 gives (0.6, 0, 0), 0.5 gives
		// (1, 0.5, 0) and 1 gives white. Intensity 50 shows the ramp fully.
		return "#extension GL_OES_EGL_image_external : require\n"
				+ "precision mediump float;\n"
				+ "varying vec2 vTextureCoord;\n"
				+ "uniform samplerExternalOES sTexture;\n"
				+ "uniform int active;\n"
				+ "uniform float param_Intensity_50;\n"
				+ "void main() {\n"
				+ "    if (active==0) { gl_FragColor = texture2D(sTexture, vTextureCoord); return; }\n"
				+ "    vec4 c = texture2D(sTexture, vTextureCoord);\n"
				+ "    float l = dot(c.rgb, vec3(0.299, 0.587, 0.114));\n"
				+ "    vec3 bb = clamp(vec3(l * 3.0, l * 3.0 - 1.0, l * 3.0 - 2.0), 0.0, 1.0);\n"
				+ "    gl_FragColor = vec4(mix(c.rgb, bb, param_Intensity_50 / 50.0), c.a);\n"
				+ "}\n";
	}

	// Split color: split toning, shadows tinted blue and highlights tinted amber
	public static String splitColorShader() {
		// Balance shifts the shadow-highlight split by up to ±0.5 in luma before the smoothstep.
		// (tone - 0.5) * 0.5 adds (-0.2, -0.075, 0.075) in full shadow and (0.25, 0.1, -0.075) in
		// full highlight.
		return "#extension GL_OES_EGL_image_external : require\n"
				+ "precision mediump float;\n"
				+ "varying vec2 vTextureCoord;\n"
				+ "uniform samplerExternalOES sTexture;\n"
				+ "uniform int active;\n"
				+ "uniform float param_Intensity_50;\n"
				+ "uniform float param_Balance_50;\n"
				+ "void main() {\n"
				+ "    if (active==0) { gl_FragColor = texture2D(sTexture, vTextureCoord); return; }\n"
				+ "    vec4 c = texture2D(sTexture, vTextureCoord);\n"
				+ "    float l = dot(c.rgb, vec3(0.299, 0.587, 0.114));\n"
				+ "    float w = smoothstep(0.0, 1.0, l + (param_Balance_50 - 50.0) / 100.0);\n"
				+ "    vec3 tone = mix(vec3(0.1, 0.35, 0.65), vec3(1.0, 0.7, 0.35), w);\n"
				+ "    vec3 r = clamp(c.rgb + (tone - 0.5) * 0.5, 0.0, 1.0);\n"
				+ "    gl_FragColor = vec4(mix(c.rgb, r, param_Intensity_50 / 50.0), c.a);\n"
				+ "}\n";
	}

	// Polygons: low-poly look, each grid cell split into two flat triangles
	public static String polygonsShader() {
		// Cells per side n = 8 + (100 - size)/100 * 40, 28 at default; n is not floored, so the
		// last column and row are cut by the frame edge. The diagonal direction alternates in a
		// checkerboard, and each triangle samples at its centroid, such as (2/3, 1/3) of the cell,
		// then is shaded by 1.06 or 0.94 so the facets show.
		return "#extension GL_OES_EGL_image_external : require\n"
				+ "precision mediump float;\n"
				+ "varying vec2 vTextureCoord;\n"
				+ "uniform samplerExternalOES sTexture;\n"
				+ "uniform int active;\n"
				+ "uniform float param_Size_50;\n"
				+ "void main() {\n"
				+ "    if (active==0) { gl_FragColor = texture2D(sTexture, vTextureCoord); return; }\n"
				+ "    float n = 8.0 + (100.0 - param_Size_50) / 100.0 * 40.0;\n"
				+ "    vec2 g = vTextureCoord * n;\n"
				+ "    vec2 id = floor(g);\n"
				+ "    vec2 f = fract(g);\n"
				+ "    bool upper = mod(id.x + id.y, 2.0) < 1.0 ? f.x > f.y : f.x + f.y > 1.0;\n"
				+ "    vec2 cen = mod(id.x + id.y, 2.0) < 1.0 ? (upper ? vec2(0.667, 0.333) : vec2(0.333, 0.667)) : (upper ? vec2(0.667) : vec2(0.333));\n"
				+ "    vec3 c = texture2D(sTexture, (id + cen) / n).rgb;\n"
				+ "    gl_FragColor = vec4(c * (upper ? 1.06 : 0.94), 1.0);\n"
				+ "}\n";
	}

	// Molten gold: slowly flowing metallic gold mapped from brightness, with glints
	public static String moltenGoldShader() {
		// The read point wobbles by 0.004 on slow sines. Luma runs a ramp from dark brown to gold,
		// plus a glint pow(m, 8) * 0.4 * luma, where m is a sine over brightness drifting with
		// time, so glints slide across tonal bands and stay faint in shadows.
		return "#extension GL_OES_EGL_image_external : require\n"
				+ "precision mediump float;\n"
				+ "varying vec2 vTextureCoord;\n"
				+ "uniform samplerExternalOES sTexture;\n"
				+ "uniform int active;\n"
				+ "uniform float time;\n"
				+ "uniform float param_Intensity_50;\n"
				+ "void main() {\n"
				+ "    if (active==0) { gl_FragColor = texture2D(sTexture, vTextureCoord); return; }\n"
				+ "    vec2 uv = vTextureCoord;\n"
				+ "    vec2 p = uv + 0.004 * vec2(sin(uv.y * 25.0 + time), cos(uv.x * 25.0 + time * 0.8));\n"
				+ "    vec4 c = texture2D(sTexture, p);\n"
				+ "    float l = dot(c.rgb, vec3(0.299, 0.587, 0.114));\n"
				+ "    float m = 0.5 + 0.5 * sin(l * 12.0 + time * 0.5);\n"
				+ "    vec3 gold = mix(vec3(0.25, 0.12, 0.02), vec3(1.0, 0.78, 0.3), l) + vec3(1.0, 0.95, 0.7) * pow(m, 8.0) * 0.4 * l;\n"
				+ "    gl_FragColor = vec4(mix(c.rgb, clamp(gold, 0.0, 1.0), param_Intensity_50 / 50.0), 1.0);\n"
				+ "}\n";
	}

	// Gloomy: desaturated, darker, cold teal tint, lower contrast and a dark vignette
	public static String gloomyShader() {
		// Color keeps 35 percent of its saturation and is tinted cool, then (r - 0.5) * 0.8 + 0.42
		// lowers contrast and brightness: 0 becomes 0.02, 0.5 becomes 0.42 and 1 becomes 0.82. The
		// vignette removes up to 60 percent between radius 0.3 and 0.8.
		return "#extension GL_OES_EGL_image_external : require\n"
				+ "precision mediump float;\n"
				+ "varying vec2 vTextureCoord;\n"
				+ "uniform samplerExternalOES sTexture;\n"
				+ "uniform int active;\n"
				+ "uniform float param_Intensity_50;\n"
				+ "void main() {\n"
				+ "    if (active==0) { gl_FragColor = texture2D(sTexture, vTextureCoord); return; }\n"
				+ "    vec4 c = texture2D(sTexture, vTextureCoord);\n"
				+ "    float l = dot(c.rgb, vec3(0.299, 0.587, 0.114));\n"
				+ "    vec3 r = mix(vec3(l), c.rgb, 0.35) * vec3(0.85, 0.95, 1.0);\n"
				+ "    r = (r - 0.5) * 0.8 + 0.42;\n"
				+ "    r *= 1.0 - smoothstep(0.3, 0.8, length(vTextureCoord - 0.5)) * 0.6;\n"
				+ "    gl_FragColor = vec4(mix(c.rgb, clamp(r, 0.0, 1.0), param_Intensity_50 / 50.0), c.a);\n"
				+ "}\n";
	}

	// Blue: monochrome in shades of blue
	public static String blueShader() {
		// Luma 0 maps to (0, 0.04, 0.2) and luma 1 to (0.72, 0.86, 1.0), so black turns navy and
		// white a pale blue.
		return "#extension GL_OES_EGL_image_external : require\n"
				+ "precision mediump float;\n"
				+ "varying vec2 vTextureCoord;\n"
				+ "uniform samplerExternalOES sTexture;\n"
				+ "uniform int active;\n"
				+ "uniform float param_Intensity_50;\n"
				+ "void main() {\n"
				+ "    if (active==0) { gl_FragColor = texture2D(sTexture, vTextureCoord); return; }\n"
				+ "    vec4 c = texture2D(sTexture, vTextureCoord);\n"
				+ "    float l = dot(c.rgb, vec3(0.299, 0.587, 0.114));\n"
				+ "    vec3 b = mix(vec3(0.0, 0.04, 0.2), vec3(0.72, 0.86, 1.0), l);\n"
				+ "    gl_FragColor = vec4(mix(c.rgb, b, param_Intensity_50 / 50.0), c.a);\n"
				+ "}\n";
	}

	// Commodore: chunky pixels reduced to the 16-color C64 palette with ordered dithering
	public static String commodoreShader() {
		// The cell grid is (160, 200) times 0.4 + (100 - size)/100 * 1.2, exactly 160 x 200 at the
		// default 50. GLSL ES 1.00 guarantees only constant-index access to uniform arrays in
		// fragment shaders, so the loop compares each i with idx to fetch the dither value, which
		// shifts the color by (d/64 - 0.5) * 0.2. The nested pick calls compare c with the palette
		// entries in turn by Euclidean distance, keeping the earlier one on a tie.
		return "#extension GL_OES_EGL_image_external : require\n"
				+ "precision mediump float;\n"
				+ "varying vec2 vTextureCoord;\n"
				+ "uniform samplerExternalOES sTexture;\n"
				+ "uniform int active;\n"
				+ "uniform float ditherMat[64];\n"
				+ "uniform float param_Size_50;\n"
				+ "vec3 pick(vec3 c, vec3 best, vec3 p) { return distance(c, p) < distance(c, best) ? p : best; }\n"
				+ "void main() {\n"
				+ "    if (active==0) { gl_FragColor = texture2D(sTexture, vTextureCoord); return; }\n"
				+ "    vec2 res = vec2(160.0, 200.0) * (0.4 + (100.0 - param_Size_50) / 100.0 * 1.2);\n"
				+ "    vec2 cell = floor(vTextureCoord * res);\n"
				+ "    vec3 c = texture2D(sTexture, (cell + 0.5) / res).rgb;\n"
				+ "    int idx = int(mod(cell.x, 8.0)) + 8 * int(mod(cell.y, 8.0));\n"
				+ "    float d = 0.0;\n"
				+ "    for (int i = 0; i < 64; i++) { if (i == idx) d = ditherMat[i]; }\n"
				+ "    c += (d / 64.0 - 0.5) * 0.2;\n"
				+ "    vec3 b = pick(c, pick(c, pick(c, vec3(0.0), vec3(1.0)), vec3(0.533, 0.0, 0.0)), vec3(0.667, 1.0, 0.933));\n"
				+ "    b = pick(c, pick(c, pick(c, pick(c, b, vec3(0.8, 0.267, 0.8)), vec3(0.0, 0.8, 0.333)), vec3(0.0, 0.0, 0.667)), vec3(0.933, 0.933, 0.467));\n"
				+ "    b = pick(c, pick(c, pick(c, pick(c, b, vec3(0.867, 0.533, 0.333)), vec3(0.4, 0.267, 0.0)), vec3(1.0, 0.467, 0.467)), vec3(0.2));\n"
				+ "    b = pick(c, pick(c, pick(c, pick(c, b, vec3(0.467)), vec3(0.667, 1.0, 0.4)), vec3(0.0, 0.533, 1.0)), vec3(0.733));\n"
				+ "    gl_FragColor = vec4(b, 1.0);\n"
				+ "}\n";
	}

	// Dispersion: prism-like radial chromatic dispersion, colors fanning out from the center
	public static String dispersionShader() {
		// Five reads at scale 1 + (t - 0.5) * 2k, between 0.975 and 1.025 at the default k =
		// 0.025. Red is weighted toward the inner reads, blue toward the outer and green toward
		// the middle; dividing by each channel's weight sum, 2.5, 2.0 and 2.5, keeps a flat color
		// unchanged.
		return "#extension GL_OES_EGL_image_external : require\n"
				+ "precision mediump float;\n"
				+ "varying vec2 vTextureCoord;\n"
				+ "uniform samplerExternalOES sTexture;\n"
				+ "uniform int active;\n"
				+ "uniform float param_Intensity_50;\n"
				+ "void main() {\n"
				+ "    if (active==0) { gl_FragColor = texture2D(sTexture, vTextureCoord); return; }\n"
				+ "    vec2 d = vTextureCoord - 0.5;\n"
				+ "    float k = param_Intensity_50 / 100.0 * 0.05;\n"
				+ "    vec3 c = vec3(0.0);\n"
				+ "    vec3 wsum = vec3(0.0);\n"
				+ "    for (int i = 0; i < 5; i++) {\n"
				+ "        float t = float(i) / 4.0;\n"
				+ "        vec3 w = vec3(1.0 - t, 1.0 - abs(t - 0.5) * 2.0, t);\n"
				+ "        c += texture2D(sTexture, 0.5 + d * (1.0 + (t - 0.5) * k * 2.0)).rgb * w;\n"
				+ "        wsum += w;\n"
				+ "    }\n"
				+ "    gl_FragColor = vec4(c / wsum, 1.0);\n"
				+ "}\n";
	}

	// DawnBringer: pixel art in the DawnBringer 16-color palette with Bayer dithering
	public static String dawnBringerShader() {
		// Cells per side n = 60 + (100 - size)/100 * 300, 210 at default, the same count on both
		// axes. The dither value is normalized by 63 and shifts the color by up to ±0.075. near
		// compares squared distances, which ranks palette entries the same as true distances
		// without a square root.
		return "#extension GL_OES_EGL_image_external : require\n"
				+ "precision mediump float;\n"
				+ "varying vec2 vTextureCoord;\n"
				+ "uniform samplerExternalOES sTexture;\n"
				+ "uniform int active;\n"
				+ "uniform float ditherMat[64];\n"
				+ "uniform float param_Size_50;\n"
				+ "vec3 near(vec3 c, vec3 best, vec3 p) { return dot(c - p, c - p) < dot(c - best, c - best) ? p : best; }\n"
				+ "void main() {\n"
				+ "    if (active==0) { gl_FragColor = texture2D(sTexture, vTextureCoord); return; }\n"
				+ "    float n = 60.0 + (100.0 - param_Size_50) / 100.0 * 300.0;\n"
				+ "    vec2 cell = floor(vTextureCoord * n);\n"
				+ "    vec3 c = texture2D(sTexture, (cell + 0.5) / n).rgb;\n"
				+ "    int idx = int(mod(cell.y, 8.0)) * 8 + int(mod(cell.x, 8.0));\n"
				+ "    float d = 0.0;\n"
				+ "    for (int i = 0; i < 64; i++) { if (i == idx) d = ditherMat[i]; }\n"
				+ "    c += (d / 63.0 - 0.5) * 0.15;\n"
				+ "    vec3 b = near(c, near(c, near(c, vec3(0.078, 0.047, 0.11), vec3(0.267, 0.141, 0.204)), vec3(0.188, 0.204, 0.427)), vec3(0.306, 0.29, 0.306));\n"
				+ "    b = near(c, near(c, near(c, near(c, b, vec3(0.522, 0.298, 0.188)), vec3(0.204, 0.396, 0.141)), vec3(0.816, 0.275, 0.282)), vec3(0.459, 0.443, 0.38));\n"
				+ "    b = near(c, near(c, near(c, near(c, b, vec3(0.349, 0.49, 0.808)), vec3(0.824, 0.49, 0.173)), vec3(0.522, 0.584, 0.631)), vec3(0.427, 0.667, 0.173));\n"
				+ "    b = near(c, near(c, near(c, near(c, b, vec3(0.824, 0.667, 0.6)), vec3(0.427, 0.761, 0.792)), vec3(0.855, 0.831, 0.369)), vec3(0.871, 0.933, 0.839));\n"
				+ "    gl_FragColor = vec4(b, 1.0);\n"
				+ "}\n";
	}

	// Twirls: a grid of vortices, neighbours turning in opposite directions
	public static String twirlsShader() {
		// Cells per side n = floor(2 + (100 - size)/100 * 6), 5 at default. The twist is
		// intensity/50 * 8 * (0.5 - |f|): 4 radians at a cell center at default and zero from the
		// inscribed circle outward, so neighbouring cells meet without seams. The checkerboard
		// sign turns adjacent vortices opposite ways.
		return "#extension GL_OES_EGL_image_external : require\n"
				+ "precision mediump float;\n"
				+ "varying vec2 vTextureCoord;\n"
				+ "uniform samplerExternalOES sTexture;\n"
				+ "uniform int active;\n"
				+ "uniform float param_Intensity_50;\n"
				+ "uniform float param_Size_50;\n"
				+ "void main() {\n"
				+ "    if (active==0) { gl_FragColor = texture2D(sTexture, vTextureCoord); return; }\n"
				+ "    float n = floor(2.0 + (100.0 - param_Size_50) / 100.0 * 6.0);\n"
				+ "    vec2 g = vTextureCoord * n;\n"
				+ "    vec2 id = floor(g);\n"
				+ "    vec2 f = fract(g) - 0.5;\n"
				+ "    float a = param_Intensity_50 / 50.0 * 8.0 * max(0.0, 0.5 - length(f)) * (mod(id.x + id.y, 2.0) * 2.0 - 1.0);\n"
				+ "    f = vec2(cos(a) * f.x - sin(a) * f.y, sin(a) * f.x + cos(a) * f.y);\n"
				+ "    gl_FragColor = vec4(texture2D(sTexture, (id + f + 0.5) / n).rgb, 1.0);\n"
				+ "}\n";
	}

	// ASCII art: each cell drawn as a character chosen by its brightness, in the cell's color
	public static String asciiArtShader() {
		// glyph maps the cell's -1..1 coordinates onto a 5x5 grid, returns 0 outside it, and reads
		// bit x + 5y of n as floor(n / 2^e) mod 2; highp keeps integers of this size exact. Cells
		// per side n = floor(30 + (100 - size)/100 * 70), 65 at default. Luma picks one of eight
		// bit patterns, later ifs overriding earlier ones, and a slow scan band scales the result
		// between 0.7 and 1.0.
		return "#extension GL_OES_EGL_image_external : require\n"
				+ "precision mediump float;\n"
				+ "varying vec2 vTextureCoord;\n"
				+ "uniform samplerExternalOES sTexture;\n"
				+ "uniform int active;\n"
				+ "uniform float time;\n"
				+ "uniform float param_Size_50;\n"
				+ "float glyph(highp float n, vec2 p) {\n"
				+ "    p = floor(p * vec2(4.0, -4.0) + 2.5);\n"
				+ "    if (clamp(p.x, 0.0, 4.0) != p.x || clamp(p.y, 0.0, 4.0) != p.y) return 0.0;\n"
				+ "    highp float e = p.x + 5.0 * p.y;\n"
				+ "    return mod(floor(n / exp2(e)), 2.0);\n"
				+ "}\n"
				+ "void main() {\n"
				+ "    if (active==0) { gl_FragColor = texture2D(sTexture, vTextureCoord); return; }\n"
				+ "    float n = floor(30.0 + (100.0 - param_Size_50) / 100.0 * 70.0);\n"
				+ "    vec2 g = vTextureCoord * n;\n"
				+ "    vec3 c = texture2D(sTexture, (floor(g) + 0.5) / n).rgb;\n"
				+ "    float gray = dot(c, vec3(0.3, 0.59, 0.11));\n"
				+ "    highp float ch = 4096.0;\n"
				+ "    if (gray > 0.2) ch = 65600.0;\n"
				+ "    if (gray > 0.3) ch = 332772.0;\n"
				+ "    if (gray > 0.4) ch = 15255086.0;\n"
				+ "    if (gray > 0.5) ch = 23385164.0;\n"
				+ "    if (gray > 0.6) ch = 15252014.0;\n"
				+ "    if (gray > 0.7) ch = 13199452.0;\n"
				+ "    if (gray > 0.8) ch = 11512810.0;\n"
				+ "    float scan = 0.85 + 0.15 * sin(vTextureCoord.y * 6.0 - time * 3.0);\n"
				+ "    gl_FragColor = vec4(c * glyph(ch, fract(g) * 2.0 - 1.0) * scan, 1.0);\n"
				+ "}\n";
	}

	// Warp: space pinched and twisted toward the center
	public static String warpShader() {
		// r is 1 on the circle touching the frame edges. Inside it the radius is scaled by r^-e,
		// with e = 0.4 at default: at r = 0.25 the factor is about 1.74, so each pixel shows
		// content from farther out and the picture pinches toward the center. The twist e * 3 * (1
		// - r)² gives 1.2 radians at the center. Both terms become neutral at r = 1, so the edge
		// joins the unchanged outside.
		return "#extension GL_OES_EGL_image_external : require\n"
				+ "precision mediump float;\n"
				+ "varying vec2 vTextureCoord;\n"
				+ "uniform samplerExternalOES sTexture;\n"
				+ "uniform int active;\n"
				+ "uniform float param_Intensity_50;\n"
				+ "void main() {\n"
				+ "    if (active==0) { gl_FragColor = texture2D(sTexture, vTextureCoord); return; }\n"
				+ "    vec2 d = vTextureCoord - 0.5;\n"
				+ "    float r = length(d) * 2.0;\n"
				+ "    float e = param_Intensity_50 / 100.0 * 0.8;\n"
				+ "    float f = r < 1.0 ? pow(max(r, 0.0001), -e) : 1.0;\n"
				+ "    float a = r < 1.0 ? e * 3.0 * (1.0 - r) * (1.0 - r) : 0.0;\n"
				+ "    d *= f;\n"
				+ "    d = vec2(cos(a) * d.x - sin(a) * d.y, sin(a) * d.x + cos(a) * d.y);\n"
				+ "    gl_FragColor = vec4(texture2D(sTexture, clamp(d + 0.5, 0.0, 1.0)).rgb, 1.0);\n"
				+ "}\n";
	}

	// Beveled: square tiles of flat color with lit and shaded bevelled edges
	public static String beveledShader() {
		// Tiles per side n = 10 + (100 - size)/100 * 40, 30 at default. The left border and the
		// high-f.y border, each 0.15 wide, brighten while the opposite two darken, each by up to
		// 0.25.
		return "#extension GL_OES_EGL_image_external : require\n"
				+ "precision mediump float;\n"
				+ "varying vec2 vTextureCoord;\n"
				+ "uniform samplerExternalOES sTexture;\n"
				+ "uniform int active;\n"
				+ "uniform float param_Size_50;\n"
				+ "void main() {\n"
				+ "    if (active==0) { gl_FragColor = texture2D(sTexture, vTextureCoord); return; }\n"
				+ "    float n = 10.0 + (100.0 - param_Size_50) / 100.0 * 40.0;\n"
				+ "    vec2 g = vTextureCoord * n;\n"
				+ "    vec2 id = floor(g);\n"
				+ "    vec2 f = fract(g);\n"
				+ "    vec3 c = texture2D(sTexture, (id + 0.5) / n).rgb;\n"
				+ "    float lit = 1.0 - smoothstep(0.0, 0.15, f.x) + smoothstep(0.85, 1.0, f.y);\n"
				+ "    float dark = smoothstep(0.85, 1.0, f.x) + 1.0 - smoothstep(0.0, 0.15, f.y);\n"
				+ "    gl_FragColor = vec4(clamp(c + (lit - dark) * 0.25, 0.0, 1.0), 1.0);\n"
				+ "}\n";
	}

	// Fisheye: round fisheye lens, center magnified, black outside the circle
	public static String fisheyeShader() {
		// Exponent k = 0.2 + intensity/100 * 1.4, 0.9 at default. Coordinates are scaled by r^k:
		// at r = 0.5 that is about 0.54, so the center is magnified, while r = 1 maps to itself.
		// Pixels beyond r = 1, the frame corners, fade to black from 0.98 to 1.
		return "#extension GL_OES_EGL_image_external : require\n"
				+ "precision mediump float;\n"
				+ "varying vec2 vTextureCoord;\n"
				+ "uniform samplerExternalOES sTexture;\n"
				+ "uniform int active;\n"
				+ "uniform float param_Intensity_50;\n"
				+ "void main() {\n"
				+ "    if (active==0) { gl_FragColor = texture2D(sTexture, vTextureCoord); return; }\n"
				+ "    vec2 d = (vTextureCoord - 0.5) * 2.0;\n"
				+ "    float r = length(d);\n"
				+ "    float k = 0.2 + param_Intensity_50 / 100.0 * 1.4;\n"
				+ "    vec2 p = 0.5 + 0.5 * d * pow(max(r, 0.0001), k);\n"
				+ "    vec3 c = texture2D(sTexture, clamp(p, 0.0, 1.0)).rgb;\n"
				+ "    gl_FragColor = vec4(c * (1.0 - smoothstep(0.98, 1.0, r)), 1.0);\n"
				+ "}\n";
	}

	// High speed: horizontal motion blur with streaking speed lines
	public static String highSpeedShader() {
		// Ten reads spaced 0.005k to one side average into a one-sided smear, 0.045 long at
		// default. 120 row strips are hashed; strips whose hash is at least 0.9, about one in ten,
		// carry a bright streak sliding at 3 per time unit.
		return "#extension GL_OES_EGL_image_external : require\n"
				+ "precision mediump float;\n"
				+ "varying vec2 vTextureCoord;\n"
				+ "uniform samplerExternalOES sTexture;\n"
				+ "uniform int active;\n"
				+ "uniform float time;\n"
				+ "uniform float param_Intensity_50;\n"
				+ "void main() {\n"
				+ "    if (active==0) { gl_FragColor = texture2D(sTexture, vTextureCoord); return; }\n"
				+ "    vec2 uv = vTextureCoord;\n"
				+ "    float k = param_Intensity_50 / 50.0;\n"
				+ "    vec3 c = vec3(0.0);\n"
				+ "    for (int i = 0; i < 10; i++) {\n"
				+ "        c += texture2D(sTexture, uv + vec2(float(i) * 0.005 * k, 0.0)).rgb;\n"
				+ "    }\n"
				+ "    highp float hr = floor(uv.y * 120.0) * 91.7;\n"
				+ "    float row = fract(sin(hr) * 43758.5453);\n"
				+ "    float streak = step(0.9, row) * smoothstep(0.4, 1.0, fract(uv.x * 0.7 + row * 5.0 + time * 3.0));\n"
				+ "    gl_FragColor = vec4(c / 10.0 + streak * 0.3 * k, 1.0);\n"
				+ "}\n";
	}

	// Wavy: the frame bends in moving horizontal sine waves
	public static String wavyShader() {
		// Wave frequency f = 5 + (100 - size)/100 * 30, 20 radians per unit at default. x shifts
		// with y by up to 0.02 * intensity/50, and y shifts with x at 30 percent of that and half
		// the frequency.
		return "#extension GL_OES_EGL_image_external : require\n"
				+ "precision mediump float;\n"
				+ "varying vec2 vTextureCoord;\n"
				+ "uniform samplerExternalOES sTexture;\n"
				+ "uniform int active;\n"
				+ "uniform float time;\n"
				+ "uniform float param_Intensity_50;\n"
				+ "uniform float param_Size_50;\n"
				+ "void main() {\n"
				+ "    if (active==0) { gl_FragColor = texture2D(sTexture, vTextureCoord); return; }\n"
				+ "    vec2 uv = vTextureCoord;\n"
				+ "    float f = 5.0 + (100.0 - param_Size_50) / 100.0 * 30.0;\n"
				+ "    vec2 p = uv + vec2(sin(uv.y * f + time * 2.0), 0.3 * sin(uv.x * f * 0.5 + time * 1.5)) * 0.02 * param_Intensity_50 / 50.0;\n"
				+ "    gl_FragColor = vec4(texture2D(sTexture, clamp(p, 0.0, 1.0)).rgb, 1.0);\n"
				+ "}\n";
	}

	// Droste: the frame shown inside itself endlessly, zooming in continuously
	public static String drosteShader() {
		// The copy scale exp(ls) = 0.35 + size/100 * 0.45, 0.575 at default. In log distance, q =
		// lm mod ls lies between ls and 0, and the pixel reads at exp(q) of the edge. With phase 0
		// and m = 0.5: log 0.5 = -0.693, ls = -0.553, q = -0.140, so it reads radius 0.869. The
		// phase fract(time * speed/250) repeats every 5 time units at default, sliding through one
		// zoom level. Copy borders, where q nears 0, darken by up to 30 percent.
		return "#extension GL_OES_EGL_image_external : require\n"
				+ "precision mediump float;\n"
				+ "varying vec2 vTextureCoord;\n"
				+ "uniform samplerExternalOES sTexture;\n"
				+ "uniform int active;\n"
				+ "uniform float time;\n"
				+ "uniform float param_Size_50;\n"
				+ "uniform float param_Speed_50;\n"
				+ "void main() {\n"
				+ "    if (active==0) { gl_FragColor = texture2D(sTexture, vTextureCoord); return; }\n"
				+ "    float ls = log(0.35 + param_Size_50 / 100.0 * 0.45);\n"
				+ "    vec2 d = vTextureCoord - 0.5;\n"
				+ "    float m = max(max(abs(d.x), abs(d.y)) * 2.0, 0.0001);\n"
				+ "    float lm = log(m) + fract(time * param_Speed_50 / 250.0) * ls;\n"
				+ "    float q = lm - ls * floor(lm / ls);\n"
				+ "    vec3 c = texture2D(sTexture, clamp(0.5 + d * exp(q) / m, 0.0, 1.0)).rgb;\n"
				+ "    gl_FragColor = vec4(c * (0.7 + 0.3 * smoothstep(0.0, 0.06, -q)), 1.0);\n"
				+ "}\n";
	}

	// Wallpaper: the frame repeated as mirrored tiles, like a patterned wallpaper
	public static String wallpaperShader() {
		// Tiles per side n = 2 + floor(size/100 * 6), 3 at the default 30. Odd tile indices flip
		// that axis with 1 - f, so each tile mirrors its neighbour and edges match across seams.
		return "#extension GL_OES_EGL_image_external : require\n"
				+ "precision mediump float;\n"
				+ "varying vec2 vTextureCoord;\n"
				+ "uniform samplerExternalOES sTexture;\n"
				+ "uniform int active;\n"
				+ "uniform float param_Size_30;\n"
				+ "void main() {\n"
				+ "    if (active==0) { gl_FragColor = texture2D(sTexture, vTextureCoord); return; }\n"
				+ "    float n = 2.0 + floor(param_Size_30 / 100.0 * 6.0);\n"
				+ "    vec2 g = vTextureCoord * n;\n"
				+ "    vec2 f = fract(g);\n"
				+ "    f = mix(f, 1.0 - f, mod(floor(g), 2.0));\n"
				+ "    gl_FragColor = vec4(texture2D(sTexture, f).rgb, 1.0);\n"
				+ "}\n";
	}

	// Rusty: rust-toned frame overlay-blended with the rust texture
	public static String rustyShader() {
		// The frame's luma is tinted by (1.15, 0.72, 0.45) and overlay-blended with the texture
		// per channel: below 0.5 the result is 2*rust*t, otherwise the screen form. A texture
		// value of 0.5 leaves the rust tone unchanged on both branches.
		return "#extension GL_OES_EGL_image_external : require\n"
				+ "precision mediump float;\n"
				+ "varying vec2 vTextureCoord;\n"
				+ "uniform samplerExternalOES sTexture;\n"
				+ "uniform int active;\n"
				+ "uniform sampler2D addTexture;\n"
				+ "uniform float param_Intensity_50;\n"
				+ "void main() {\n"
				+ "    if (active==0) { gl_FragColor = texture2D(sTexture, vTextureCoord); return; }\n"
				+ "    vec4 c = texture2D(sTexture, vTextureCoord);\n"
				+ "    vec3 t = texture2D(addTexture, vTextureCoord).rgb;\n"
				+ "    vec3 rust = vec3(dot(c.rgb, vec3(0.299, 0.587, 0.114))) * vec3(1.15, 0.72, 0.45);\n"
				+ "    vec3 ov = mix(2.0 * rust * t, 1.0 - 2.0 * (1.0 - rust) * (1.0 - t), step(0.5, rust));\n"
				+ "    gl_FragColor = vec4(mix(c.rgb, clamp(ov, 0.0, 1.0), param_Intensity_50 / 50.0), 1.0);\n"
				+ "}\n";
	}

	// Bokeh: disc-shaped lens blur in which bright spots swell into glowing circles
	public static String bokehShader() {
		// 32 taps lie on a golden-angle spiral, 2.39996 radians apart, at radius sqrt(i/32) * rad,
		// which spreads them evenly over the disc; rad is 0.0145 at default. Each tap weighs 1 +
		// brightness⁴ * intensity/5, so at default a white tap weighs 11 against 1 for black and
		// highlights spread into discs. Dividing by the weight sum keeps flat areas unchanged.
		return "#extension GL_OES_EGL_image_external : require\n"
				+ "precision mediump float;\n"
				+ "varying vec2 vTextureCoord;\n"
				+ "uniform samplerExternalOES sTexture;\n"
				+ "uniform int active;\n"
				+ "uniform float param_Size_50;\n"
				+ "uniform float param_Intensity_50;\n"
				+ "void main() {\n"
				+ "    if (active==0) { gl_FragColor = texture2D(sTexture, vTextureCoord); return; }\n"
				+ "    float rad = 0.002 + param_Size_50 / 100.0 * 0.025;\n"
				+ "    vec3 acc = vec3(0.0);\n"
				+ "    float wsum = 0.0;\n"
				+ "    for (int i = 0; i < 32; i++) {\n"
				+ "        float fi = float(i);\n"
				+ "        vec2 o = sqrt(fi / 32.0) * rad * vec2(cos(fi * 2.39996), sin(fi * 2.39996));\n"
				+ "        vec3 s = texture2D(sTexture, vTextureCoord + o).rgb;\n"
				+ "        float w = 1.0 + pow(dot(s, vec3(0.333)), 4.0) * param_Intensity_50 / 5.0;\n"
				+ "        acc += s * w;\n"
				+ "        wsum += w;\n"
				+ "    }\n"
				+ "    gl_FragColor = vec4(acc / wsum, 1.0);\n"
				+ "}\n";
	}

	// LSD: colors cycle through the hue wheel over a gently waving picture
	public static String lsdShader() {
		// Time runs at 0.5 + speed/25, 2.5 at default. The frame waves by up to 0.02k, then each
		// color is replaced by a cosine palette driven by the color itself and time, mixed at k =
		// intensity/100, 0.5 at default.
		return "#extension GL_OES_EGL_image_external : require\n"
				+ "precision mediump float;\n"
				+ "varying vec2 vTextureCoord;\n"
				+ "uniform samplerExternalOES sTexture;\n"
				+ "uniform int active;\n"
				+ "uniform float time;\n"
				+ "uniform float param_Intensity_50;\n"
				+ "uniform float param_Speed_50;\n"
				+ "void main() {\n"
				+ "    if (active==0) { gl_FragColor = texture2D(sTexture, vTextureCoord); return; }\n"
				+ "    float t = time * (0.5 + param_Speed_50 / 25.0);\n"
				+ "    float k = param_Intensity_50 / 100.0;\n"
				+ "    vec2 uv = vTextureCoord + k * 0.02 * vec2(sin(vTextureCoord.y * 20.0 + t), cos(vTextureCoord.x * 20.0 + t));\n"
				+ "    vec4 c = texture2D(sTexture, uv);\n"
				+ "    vec3 shift = 0.5 + 0.5 * cos(t + c.rgb * 6.2832 + vec3(0.0, 2.094, 4.189));\n"
				+ "    gl_FragColor = vec4(mix(c.rgb, shift, k), c.a);\n"
				+ "}\n";
	}

	// _70S: faded warm seventies print with lifted blacks and a vignette
	public static String seventiesShader() {
		// Mix strength is intensity/100, 0.6 at default. Color keeps 60 percent of its saturation,
		// is warmed by (1.1, 0.95, 0.7) and lifted by (0.08, 0.05, 0.02) so black turns dark
		// brown; the vignette 1 - 0.6r leaves about 0.58 in the corners.
		return "#extension GL_OES_EGL_image_external : require\n"
				+ "precision mediump float;\n"
				+ "varying vec2 vTextureCoord;\n"
				+ "uniform samplerExternalOES sTexture;\n"
				+ "uniform int active;\n"
				+ "uniform float param_Intensity_60;\n"
				+ "void main() {\n"
				+ "    if (active==0) { gl_FragColor = texture2D(sTexture, vTextureCoord); return; }\n"
				+ "    float k = param_Intensity_60 / 100.0;\n"
				+ "    vec4 c = texture2D(sTexture, vTextureCoord);\n"
				+ "    float g = dot(c.rgb, vec3(0.299, 0.587, 0.114));\n"
				+ "    vec3 f = mix(vec3(g), c.rgb, 0.6) * vec3(1.1, 0.95, 0.7) + vec3(0.08, 0.05, 0.02);\n"
				+ "    f *= 1.0 - 0.6 * length(vTextureCoord - 0.5);\n"
				+ "    gl_FragColor = vec4(mix(c.rgb, clamp(f, 0.0, 1.0), k), c.a);\n"
				+ "}\n";
	}

	// EDGES: Sobel edge magnitude, bright edges on black
	public static String edgesShader() {
		// The weights form the 3x3 Sobel kernels, the center row or column counting twice. A hard
		// vertical step from 0 to 1 gives gx = 4, which with the default gain 0.5 + 50/25 = 2.5
		// saturates at white. Flat areas give 0, and zero texel uniforms would make every tap the
		// same pixel and the output black.
		return "#extension GL_OES_EGL_image_external : require\n"
				+ "precision mediump float;\n"
				+ "varying vec2 vTextureCoord;\n"
				+ "uniform samplerExternalOES sTexture;\n"
				+ "uniform int active;\n"
				+ "uniform float texelWidth;\n"
				+ "uniform float texelHeight;\n"
				+ "uniform float param_Intensity_50;\n"
				+ "void main() {\n"
				+ "    if (active==0) { gl_FragColor = texture2D(sTexture, vTextureCoord); return; }\n"
				+ "    float gx = 0.0;\n"
				+ "    float gy = 0.0;\n"
				+ "    for (int i = -1; i <= 1; i++) {\n"
				+ "        for (int j = -1; j <= 1; j++) {\n"
				+ "            float l = dot(texture2D(sTexture, vTextureCoord + vec2(float(i) * texelWidth, float(j) * texelHeight)).rgb, vec3(0.299, 0.587, 0.114));\n"
				+ "            gx += l * float(i) * (j == 0 ? 2.0 : 1.0);\n"
				+ "            gy += l * float(j) * (i == 0 ? 2.0 : 1.0);\n"
				+ "        }\n"
				+ "    }\n"
				+ "    float e = length(vec2(gx, gy)) * (0.5 + param_Intensity_50 / 25.0);\n"
				+ "    gl_FragColor = vec4(vec3(clamp(e, 0.0, 1.0)), 1.0);\n"
				+ "}\n";
	}

	// SKETCH: dark pencil strokes along the edges on white paper
	public static String sketchShader() {
		// Same Sobel gradient as the edge shader, inverted so edges are dark, then tinted by the
		// pixel's luma at 25 percent: paper ranges from 0.75 under black to 1.0 under white.
		return "#extension GL_OES_EGL_image_external : require\n"
				+ "precision mediump float;\n"
				+ "varying vec2 vTextureCoord;\n"
				+ "uniform samplerExternalOES sTexture;\n"
				+ "uniform int active;\n"
				+ "uniform float texelWidth;\n"
				+ "uniform float texelHeight;\n"
				+ "uniform float param_Intensity_50;\n"
				+ "void main() {\n"
				+ "    if (active==0) { gl_FragColor = texture2D(sTexture, vTextureCoord); return; }\n"
				+ "    vec3 w = vec3(0.299, 0.587, 0.114);\n"
				+ "    float center = dot(texture2D(sTexture, vTextureCoord).rgb, w);\n"
				+ "    float gx = 0.0;\n"
				+ "    float gy = 0.0;\n"
				+ "    for (int i = -1; i <= 1; i++) {\n"
				+ "        for (int j = -1; j <= 1; j++) {\n"
				+ "            float l = dot(texture2D(sTexture, vTextureCoord + vec2(float(i) * texelWidth, float(j) * texelHeight)).rgb, w);\n"
				+ "            gx += l * float(i) * (j == 0 ? 2.0 : 1.0);\n"
				+ "            gy += l * float(j) * (i == 0 ? 2.0 : 1.0);\n"
				+ "        }\n"
				+ "    }\n"
				+ "    float stroke = 1.0 - clamp(length(vec2(gx, gy)) * (0.5 + param_Intensity_50 / 25.0), 0.0, 1.0);\n"
				+ "    gl_FragColor = vec4(vec3(stroke * mix(1.0, center, 0.25)), 1.0);\n"
				+ "}\n";
	}

	// LAPLACE: Laplacian filter, colored outlines on black
	public static String laplaceShader() {
		// Four-neighbour Laplacian per channel: 4c minus the left, right, up and down texels. Flat
		// regions and constant gradients give 0 and stay black; abs keeps both sides of an edge.
		// The gain is 2 + intensity/10, 7 at default.
		return "#extension GL_OES_EGL_image_external : require\n"
				+ "precision mediump float;\n"
				+ "varying vec2 vTextureCoord;\n"
				+ "uniform samplerExternalOES sTexture;\n"
				+ "uniform int active;\n"
				+ "uniform float texelWidth;\n"
				+ "uniform float texelHeight;\n"
				+ "uniform float param_Intensity_50;\n"
				+ "void main() {\n"
				+ "    if (active==0) { gl_FragColor = texture2D(sTexture, vTextureCoord); return; }\n"
				+ "    vec2 dx = vec2(texelWidth, 0.0);\n"
				+ "    vec2 dy = vec2(0.0, texelHeight);\n"
				+ "    vec3 c = texture2D(sTexture, vTextureCoord).rgb;\n"
				+ "    vec3 l = 4.0 * c - texture2D(sTexture, vTextureCoord + dx).rgb - texture2D(sTexture, vTextureCoord - dx).rgb\n"
				+ "            - texture2D(sTexture, vTextureCoord + dy).rgb - texture2D(sTexture, vTextureCoord - dy).rgb;\n"
				+ "    gl_FragColor = vec4(clamp(abs(l) * (2.0 + param_Intensity_50 / 10.0), 0.0, 1.0), 1.0);\n"
				+ "}\n";
	}

	// RADIAL_BLUR: zoom blur streaking out from the frame center
	public static String radialBlurShader() {
		// Twelve reads at scale 1 - s*i/11, from 1 down to 1 - s, with s = 0.075 at default; alpha
		// is averaged too since the sum is a vec4.
		return "#extension GL_OES_EGL_image_external : require\n"
				+ "precision mediump float;\n"
				+ "varying vec2 vTextureCoord;\n"
				+ "uniform samplerExternalOES sTexture;\n"
				+ "uniform int active;\n"
				+ "uniform float param_Intensity_50;\n"
				+ "void main() {\n"
				+ "    if (active==0) { gl_FragColor = texture2D(sTexture, vTextureCoord); return; }\n"
				+ "    vec2 d = vTextureCoord - 0.5;\n"
				+ "    float s = param_Intensity_50 / 100.0 * 0.15;\n"
				+ "    vec4 sum = vec4(0.0);\n"
				+ "    for (int i = 0; i < 12; i++) {\n"
				+ "        sum += texture2D(sTexture, 0.5 + d * (1.0 - s * float(i) / 11.0));\n"
				+ "    }\n"
				+ "    gl_FragColor = sum / 12.0;\n"
				+ "}\n";
	}

	// PLASMA: moving plasma color field blended over the frame
	public static String plasmaShader() {
		// Time runs at 0.2 + speed/50, 1.2 at default. v sums four sines, so it lies in -4..4, and
		// the cosine palette turns it into colors. Scaling the palette by 0.3 + luma keeps the
		// frame's shading visible, and the mix weight is intensity/100, 0.5 at default.
		return "#extension GL_OES_EGL_image_external : require\n"
				+ "precision mediump float;\n"
				+ "varying vec2 vTextureCoord;\n"
				+ "uniform samplerExternalOES sTexture;\n"
				+ "uniform int active;\n"
				+ "uniform float time;\n"
				+ "uniform float param_Intensity_50;\n"
				+ "uniform float param_Speed_50;\n"
				+ "void main() {\n"
				+ "    if (active==0) { gl_FragColor = texture2D(sTexture, vTextureCoord); return; }\n"
				+ "    float t = time * (0.2 + param_Speed_50 / 50.0);\n"
				+ "    vec2 p = vTextureCoord * 8.0;\n"
				+ "    float v = sin(p.x + t) + sin(p.y + t * 1.3) + sin(p.x + p.y + t * 0.7) + sin(length(p - 4.0) * 1.5 - t);\n"
				+ "    vec3 plasma = 0.5 + 0.5 * cos(v * 1.5 + vec3(0.0, 2.0, 4.0));\n"
				+ "    vec4 c = texture2D(sTexture, vTextureCoord);\n"
				+ "    float l = dot(c.rgb, vec3(0.299, 0.587, 0.114));\n"
				+ "    gl_FragColor = vec4(mix(c.rgb, plasma * (0.3 + l), param_Intensity_50 / 100.0), c.a);\n"
				+ "}\n";
	}

	// PSYCHEDELIC: brightness mapped onto repeating rainbow bands
	public static String psychedelicShader() {
		// cycles = 1 + colors/25, 2.6 at default, so luma 0 to 1 runs through the rainbow 2.6
		// times. The mix weight is 0.7 at default.
		return "#extension GL_OES_EGL_image_external : require\n"
				+ "precision mediump float;\n"
				+ "varying vec2 vTextureCoord;\n"
				+ "uniform samplerExternalOES sTexture;\n"
				+ "uniform int active;\n"
				+ "uniform float param_Intensity_70;\n"
				+ "uniform float param_Colors_40;\n"
				+ "void main() {\n"
				+ "    if (active==0) { gl_FragColor = texture2D(sTexture, vTextureCoord); return; }\n"
				+ "    vec4 c = texture2D(sTexture, vTextureCoord);\n"
				+ "    float l = dot(c.rgb, vec3(0.299, 0.587, 0.114));\n"
				+ "    float cycles = 1.0 + param_Colors_40 / 25.0;\n"
				+ "    vec3 rainbow = 0.5 + 0.5 * cos(6.2832 * (l * cycles + vec3(0.0, 0.33, 0.67)));\n"
				+ "    gl_FragColor = vec4(mix(c.rgb, rainbow, param_Intensity_70 / 100.0), c.a);\n"
				+ "}\n";
	}

	// BLEACH: bleach bypass, luminance overlaid on the color for a silvery high-contrast look
	public static String bleachShader() {
		// Each channel is blended with luma l: multiply 2cl in the dark, screen 1 - 2(1 - l)(1 -
		// c) in the bright, switching linearly over l from 0.45 to 0.55. The mix weight is 0.7 at
		// default.
		return "#extension GL_OES_EGL_image_external : require\n"
				+ "precision mediump float;\n"
				+ "varying vec2 vTextureCoord;\n"
				+ "uniform samplerExternalOES sTexture;\n"
				+ "uniform int active;\n"
				+ "uniform float param_Intensity_70;\n"
				+ "void main() {\n"
				+ "    if (active==0) { gl_FragColor = texture2D(sTexture, vTextureCoord); return; }\n"
				+ "    vec4 c = texture2D(sTexture, vTextureCoord);\n"
				+ "    float l = dot(c.rgb, vec3(0.2125, 0.7154, 0.0721));\n"
				+ "    vec3 multiply = 2.0 * c.rgb * l;\n"
				+ "    vec3 screen = 1.0 - 2.0 * (1.0 - l) * (1.0 - c.rgb);\n"
				+ "    vec3 b = mix(multiply, screen, clamp(10.0 * (l - 0.45), 0.0, 1.0));\n"
				+ "    gl_FragColor = vec4(mix(c.rgb, b, param_Intensity_70 / 100.0), c.a);\n"
				+ "}\n";
	}

	// CIRCLES: concentric rings spreading from a trembling center
	public static String circlesShader() {
		// The center trembles by up to 0.003 from randoms[0] and randoms[1]. rings = 10 + (100 -
		// size) * 0.5, 40 per unit radius at the default 40, moving at 1 + speed/10, 6 at default.
		// Brightness goes from 0.55 gray between rings to 1.4 times a radius-based tint on them,
		// with a frame-wide flicker of 0.97 to 1.03 when randoms[2] lies in 0..1.
		return "#extension GL_OES_EGL_image_external : require\n"
				+ "precision mediump float;\n"
				+ "varying vec2 vTextureCoord;\n"
				+ "uniform samplerExternalOES sTexture;\n"
				+ "uniform int active;\n"
				+ "uniform float time;\n"
				+ "uniform float randoms[8];\n"
				+ "uniform float param_Size_40;\n"
				+ "uniform float param_Speed_50;\n"
				+ "void main() {\n"
				+ "    if (active==0) { gl_FragColor = texture2D(sTexture, vTextureCoord); return; }\n"
				+ "    vec4 c = texture2D(sTexture, vTextureCoord);\n"
				+ "    vec2 d = vTextureCoord - 0.5 - vec2(randoms[0] - 0.5, randoms[1] - 0.5) * 0.006;\n"
				+ "    float rings = 10.0 + (100.0 - param_Size_40) * 0.5;\n"
				+ "    float ring = 0.5 + 0.5 * sin(length(d) * rings * 6.2832 - time * (1.0 + param_Speed_50 / 10.0));\n"
				+ "    vec3 tint = 0.5 + 0.5 * cos(length(d) * 12.0 + vec3(0.0, 2.0, 4.0));\n"
				+ "    gl_FragColor = vec4(c.rgb * mix(vec3(0.55), tint * 1.4, ring) * (0.97 + 0.06 * randoms[2]), c.a);\n"
				+ "}\n";
	}

	// RAIN: falling rain streaks over a cool, slightly refracted picture
	public static String rainShader() {
		// 80 columns each get a hash h from the golden-ratio step 0.618, which sets the column's
		// fall speed 1 + h and phase. A column carries a drop when fract(7.31h) is at least 1 -
		// 0.8k, 0.6 at default; the drop is the top 0.1 of each half-frame period. Drops shift the
		// read slightly and add 0.4 brightness, and the cool tint grows with k.
		return "#extension GL_OES_EGL_image_external : require\n"
				+ "precision mediump float;\n"
				+ "varying vec2 vTextureCoord;\n"
				+ "uniform samplerExternalOES sTexture;\n"
				+ "uniform int active;\n"
				+ "uniform float time;\n"
				+ "uniform float param_Intensity_50;\n"
				+ "uniform float param_Speed_50;\n"
				+ "void main() {\n"
				+ "    if (active==0) { gl_FragColor = texture2D(sTexture, vTextureCoord); return; }\n"
				+ "    float t = time * (0.5 + param_Speed_50 / 50.0);\n"
				+ "    float k = param_Intensity_50 / 100.0;\n"
				+ "    float col = floor(vTextureCoord.x * 80.0);\n"
				+ "    float h = fract(col * 0.6180 + 0.17);\n"
				+ "    float y = fract(vTextureCoord.y * 2.0 + t * (1.0 + h) + h * 10.0);\n"
				+ "    float drop = smoothstep(0.9, 1.0, y) * step(1.0 - k * 0.8, fract(h * 7.31));\n"
				+ "    vec4 c = texture2D(sTexture, vTextureCoord + vec2(0.0, drop * 0.01));\n"
				+ "    gl_FragColor = vec4(mix(c.rgb, c.rgb * vec3(0.8, 0.9, 1.0), k) + drop * 0.4, c.a);\n"
				+ "}\n";
	}

	// ORANGE_TEAL: teal shadows and orange highlights
	public static String orangeTealShader() {
		// Mixing from luma to color with weight 1.2 extrapolates, raising saturation by 20
		// percent. The tone adds up to ±0.2 per channel, teal below luma 0.2 and orange above 0.8,
		// and the mix weight is 0.6 at default.
		return "#extension GL_OES_EGL_image_external : require\n"
				+ "precision mediump float;\n"
				+ "varying vec2 vTextureCoord;\n"
				+ "uniform samplerExternalOES sTexture;\n"
				+ "uniform int active;\n"
				+ "uniform float param_Intensity_60;\n"
				+ "void main() {\n"
				+ "    if (active==0) { gl_FragColor = texture2D(sTexture, vTextureCoord); return; }\n"
				+ "    vec4 c = texture2D(sTexture, vTextureCoord);\n"
				+ "    float l = dot(c.rgb, vec3(0.299, 0.587, 0.114));\n"
				+ "    vec3 tone = mix(vec3(0.0, 0.5, 0.6), vec3(1.0, 0.6, 0.2), smoothstep(0.2, 0.8, l));\n"
				+ "    vec3 o = clamp(mix(vec3(l), c.rgb, 1.2) + (tone - 0.5) * 0.4, 0.0, 1.0);\n"
				+ "    gl_FragColor = vec4(mix(c.rgb, o, param_Intensity_60 / 100.0), c.a);\n"
				+ "}\n";
	}

	// FRESNEL: seen through a Fresnel lens, concentric rings each magnifying differently
	public static String fresnelShader() {
		// Rings per unit radius are 5 + rings * 0.35, 19 at default. Within each ring f rises from
		// 0 to 1 and the read scale falls from 1 to 0.75 at default intensity, so each ring
		// magnifies more toward its outer side and jumps back at the next. Brightness follows f
		// from 0.85 to 1.
		return "#extension GL_OES_EGL_image_external : require\n"
				+ "precision mediump float;\n"
				+ "varying vec2 vTextureCoord;\n"
				+ "uniform samplerExternalOES sTexture;\n"
				+ "uniform int active;\n"
				+ "uniform float param_Intensity_50;\n"
				+ "uniform float param_Rings_40;\n"
				+ "void main() {\n"
				+ "    if (active==0) { gl_FragColor = texture2D(sTexture, vTextureCoord); return; }\n"
				+ "    vec2 d = vTextureCoord - 0.5;\n"
				+ "    float f = fract(length(d) * (5.0 + param_Rings_40 * 0.35));\n"
				+ "    vec4 c = texture2D(sTexture, 0.5 + d * (1.0 - param_Intensity_50 / 100.0 * 0.5 * f));\n"
				+ "    gl_FragColor = vec4(c.rgb * (0.85 + 0.15 * f), c.a);\n"
				+ "}\n";
	}

	// WATER: picture rippled by a scrolling water texture, with a blue tint
	public static String waterShader() {
		// Scroll speed is 0.02 + speed/2000, 0.045 at default. The second lookup is scaled by 1.3,
		// moves another way and swaps to .gr, so the two layers do not line up. n1 + n2 - 1 stays
		// within ±1, giving offsets up to ±0.02 at default. The blue tint is a fixed 30 percent,
		// independent of intensity.
		return "#extension GL_OES_EGL_image_external : require\n"
				+ "precision mediump float;\n"
				+ "varying vec2 vTextureCoord;\n"
				+ "uniform samplerExternalOES sTexture;\n"
				+ "uniform int active;\n"
				+ "uniform sampler2D addTexture;\n"
				+ "uniform float time;\n"
				+ "uniform float param_Intensity_50;\n"
				+ "uniform float param_Speed_50;\n"
				+ "void main() {\n"
				+ "    if (active==0) { gl_FragColor = texture2D(sTexture, vTextureCoord); return; }\n"
				+ "    float t = time * (0.02 + param_Speed_50 / 2000.0);\n"
				+ "    vec2 n1 = texture2D(addTexture, fract(vTextureCoord + vec2(t, t * 0.7))).rg;\n"
				+ "    vec2 n2 = texture2D(addTexture, fract(vTextureCoord * 1.3 - vec2(t * 0.6, t))).gr;\n"
				+ "    vec2 offset = (n1 + n2 - 1.0) * param_Intensity_50 / 100.0 * 0.04;\n"
				+ "    vec4 c = texture2D(sTexture, vTextureCoord + offset);\n"
				+ "    gl_FragColor = vec4(mix(c.rgb, c.rgb * vec3(0.7, 0.9, 1.1), 0.3), c.a);\n"
				+ "}\n";
	}

	// ULTRAVIOLET: black-light look, violet glow with cyan highlights
	public static String ultravioletShader() {
		// Luma times 1.3 drives the violet and luma above 0.7 adds cyan. White gives (0.815, 0.58,
		// 1.7), clamped to (0.815, 0.58, 1.0). The mix weight is 0.7 at default.
		return "#extension GL_OES_EGL_image_external : require\n"
				+ "precision mediump float;\n"
				+ "varying vec2 vTextureCoord;\n"
				+ "uniform samplerExternalOES sTexture;\n"
				+ "uniform int active;\n"
				+ "uniform float param_Intensity_70;\n"
				+ "void main() {\n"
				+ "    if (active==0) { gl_FragColor = texture2D(sTexture, vTextureCoord); return; }\n"
				+ "    vec4 c = texture2D(sTexture, vTextureCoord);\n"
				+ "    float l = dot(c.rgb, vec3(0.299, 0.587, 0.114));\n"
				+ "    vec3 uv = vec3(0.55, 0.1, 1.0) * l * 1.3 + vec3(0.2, 0.9, 0.8) * smoothstep(0.7, 1.0, l) * 0.5;\n"
				+ "    gl_FragColor = vec4(mix(c.rgb, clamp(uv, 0.0, 1.0), param_Intensity_70 / 100.0), c.a);\n"
				+ "}\n";
	}

	// BW_LIGHT: bright high-key black and white
	public static String bwLightShader() {
		// Gamma 1 - 0.6 * light/100, 0.7 at default, lifts the tones: 0.25 becomes 0.379. Blending
		// in 30 percent of a smoothstep S-curve adds contrast back, giving about 0.362.
		return "#extension GL_OES_EGL_image_external : require\n"
				+ "precision mediump float;\n"
				+ "varying vec2 vTextureCoord;\n"
				+ "uniform samplerExternalOES sTexture;\n"
				+ "uniform int active;\n"
				+ "uniform float param_Light_50;\n"
				+ "void main() {\n"
				+ "    if (active==0) { gl_FragColor = texture2D(sTexture, vTextureCoord); return; }\n"
				+ "    vec4 c = texture2D(sTexture, vTextureCoord);\n"
				+ "    float l = dot(c.rgb, vec3(0.299, 0.587, 0.114));\n"
				+ "    float g = pow(l, 1.0 - 0.6 * param_Light_50 / 100.0);\n"
				+ "    g = smoothstep(0.0, 1.0, g) * 0.3 + g * 0.7;\n"
				+ "    gl_FragColor = vec4(vec3(g), c.a);\n"
				+ "}\n";
	}

	// BW_STROBE: contrasty black and white flashing to its negative
	public static String bwStrobeShader() {
		// Contrast factor 1 + intensity/25 is 3 at default, so luma 0.6 becomes 0.8. flash is 0
		// for the first half of each period and 1 for the second, with 1 + speed/10 periods per
		// time unit, 6 at default.
		return "#extension GL_OES_EGL_image_external : require\n"
				+ "precision mediump float;\n"
				+ "varying vec2 vTextureCoord;\n"
				+ "uniform samplerExternalOES sTexture;\n"
				+ "uniform int active;\n"
				+ "uniform float time;\n"
				+ "uniform float param_Speed_50;\n"
				+ "uniform float param_Intensity_50;\n"
				+ "void main() {\n"
				+ "    if (active==0) { gl_FragColor = texture2D(sTexture, vTextureCoord); return; }\n"
				+ "    vec4 c = texture2D(sTexture, vTextureCoord);\n"
				+ "    float l = dot(c.rgb, vec3(0.299, 0.587, 0.114));\n"
				+ "    float g = clamp((l - 0.5) * (1.0 + param_Intensity_50 / 25.0) + 0.5, 0.0, 1.0);\n"
				+ "    float flash = step(0.5, fract(time * (1.0 + param_Speed_50 / 10.0)));\n"
				+ "    gl_FragColor = vec4(vec3(mix(g, 1.0 - g, flash)), c.a);\n"
				+ "}\n";
	}

	// MATRIX: green digital rain of glyph cells lit by the picture
	public static String matrixRainShader() {
		// At the default size 40 the grid is 66 columns by 99 rows. Each column's hash h sets its
		// fall rate and phase; rain is a per-column ramp moving through the rows, bright near 1
		// through pow 4, with a flash at 0.97 and above. Glyphs are a 3x5 on-off pattern hashed
		// from the cell, changing three times per time unit and inset from the cell border, and
		// luma l dims glyphs over dark parts of the frame.
		return "#extension GL_OES_EGL_image_external : require\n"
				+ "precision mediump float;\n"
				+ "varying vec2 vTextureCoord;\n"
				+ "uniform samplerExternalOES sTexture;\n"
				+ "uniform int active;\n"
				+ "uniform float time;\n"
				+ "uniform float param_Size_40;\n"
				+ "uniform float param_Speed_50;\n"
				+ "void main() {\n"
				+ "    if (active==0) { gl_FragColor = texture2D(sTexture, vTextureCoord); return; }\n"
				+ "    vec2 n = vec2(30.0 + (100.0 - param_Size_40) * 0.6) * vec2(1.0, 1.5);\n"
				+ "    vec2 g = vTextureCoord * n;\n"
				+ "    vec2 id = floor(g);\n"
				+ "    vec2 f = fract(g);\n"
				+ "    float l = dot(texture2D(sTexture, (id + 0.5) / n).rgb, vec3(0.299, 0.587, 0.114));\n"
				+ "    float h = fract(id.x * 0.618 + 0.3);\n"
				+ "    float rain = fract(id.y / 25.0 + time * (0.2 + param_Speed_50 / 100.0) * (0.5 + h) + h);\n"
				+ "    float bit = step(0.45, fract((floor(f.x * 3.0) + floor(f.y * 5.0) * 3.0 + id.x * 7.0 + id.y * 3.0) * 0.37 + floor(time * 3.0 + h * 10.0) * 0.13));\n"
				+ "    float glyph = step(0.15, f.x) * step(f.x, 0.85) * step(0.1, f.y) * step(f.y, 0.9) * bit;\n"
				+ "    float b = glyph * l * (0.25 + pow(rain, 4.0) * 1.5);\n"
				+ "    gl_FragColor = vec4(vec3(0.1, 1.0, 0.3) * b + vec3(0.6, 1.0, 0.6) * glyph * step(0.97, rain), 1.0);\n"
				+ "}\n";
	}

	// SPIRALS: spiral arms of inverted color winding out from the center
	public static String spiralsShader() {
		// The arm count floor(1 + arms/15) is 3 at default. step(0.5, s) covers exactly where the
		// sine is non-negative, half the area. Those areas are mixed toward inversion by
		// intensity/100, so at the default 50 mix(c, 1 - c, 0.5) makes them flat 0.5 gray; full
		// inversion needs 100.
		return "#extension GL_OES_EGL_image_external : require\n"
				+ "precision mediump float;\n"
				+ "varying vec2 vTextureCoord;\n"
				+ "uniform samplerExternalOES sTexture;\n"
				+ "uniform int active;\n"
				+ "uniform float param_Intensity_50;\n"
				+ "uniform float param_Arms_30;\n"
				+ "void main() {\n"
				+ "    if (active==0) { gl_FragColor = texture2D(sTexture, vTextureCoord); return; }\n"
				+ "    vec4 c = texture2D(sTexture, vTextureCoord);\n"
				+ "    vec2 d = vTextureCoord - 0.5;\n"
				+ "    float arms = floor(1.0 + param_Arms_30 / 15.0);\n"
				+ "    float s = 0.5 + 0.5 * sin(atan(d.y, d.x) * arms + length(d) * 50.0);\n"
				+ "    gl_FragColor = vec4(mix(c.rgb, 1.0 - c.rgb, step(0.5, s) * param_Intensity_50 / 100.0), c.a);\n"
				+ "}\n";
	}

	// STAINED_GLASS: Voronoi glass panes colored from the picture, with dark leading
	public static String stainedGlassShader() {
		// Cells per side n = 8 + (100 - size) * 0.3, 26 at default. Each cell's seed is jittered
		// by two noise reads, and the 3x3 search tracks the nearest distance d1 and second d2; 8.0
		// exceeds any distance in that range, so it acts as infinity. Panes take the color at
		// their seed, brightened by 1.2, and leading darkens where d2 - d1 is under 0.02 to 0.08.
		return "#extension GL_OES_EGL_image_external : require\n"
				+ "precision mediump float;\n"
				+ "varying vec2 vTextureCoord;\n"
				+ "uniform samplerExternalOES sTexture;\n"
				+ "uniform int active;\n"
				+ "uniform sampler2D addTexture;\n"
				+ "uniform float param_Size_40;\n"
				+ "void main() {\n"
				+ "    if (active==0) { gl_FragColor = texture2D(sTexture, vTextureCoord); return; }\n"
				+ "    float n = 8.0 + (100.0 - param_Size_40) * 0.3;\n"
				+ "    vec2 g = vTextureCoord * n;\n"
				+ "    vec2 id = floor(g);\n"
				+ "    float d1 = 8.0;\n"
				+ "    float d2 = 8.0;\n"
				+ "    vec2 best = g;\n"
				+ "    for (int i = -1; i <= 1; i++) {\n"
				+ "        for (int j = -1; j <= 1; j++) {\n"
				+ "            vec2 cell = id + vec2(float(i), float(j));\n"
				+ "            vec2 p = cell + vec2(texture2D(addTexture, fract(cell * 0.093)).r, texture2D(addTexture, fract(cell.yx * 0.071 + 0.37)).r);\n"
				+ "            float d = length(g - p);\n"
				+ "            if (d < d1) { d2 = d1; d1 = d; best = p; } else if (d < d2) { d2 = d; }\n"
				+ "        }\n"
				+ "    }\n"
				+ "    vec3 c = texture2D(sTexture, clamp(best / n, 0.0, 1.0)).rgb;\n"
				+ "    gl_FragColor = vec4(clamp(c * 1.2, 0.0, 1.0) * smoothstep(0.02, 0.08, d2 - d1), 1.0);\n"
				+ "}\n";
	}

	// VANGOGH: painterly swirling brush strokes on canvas
	public static String vanGoghShader() {
		// t changes in steps, four per time unit, so the stroke flow jumps like stop-motion
		// painting. The shift reaches 0.004 at default; colors are cut to nine values per channel,
		// from 0 to 8 eighths, saturated by 1.4 and multiplied by 0.75 to 1.1 from the canvas
		// texture.
		return "#extension GL_OES_EGL_image_external : require\n"
				+ "precision mediump float;\n"
				+ "varying vec2 vTextureCoord;\n"
				+ "uniform samplerExternalOES sTexture;\n"
				+ "uniform int active;\n"
				+ "uniform sampler2D addTexture;\n"
				+ "uniform float time;\n"
				+ "uniform float param_Intensity_50;\n"
				+ "void main() {\n"
				+ "    if (active==0) { gl_FragColor = texture2D(sTexture, vTextureCoord); return; }\n"
				+ "    vec2 uv = vTextureCoord;\n"
				+ "    float t = floor(time * 4.0) * 0.37;\n"
				+ "    vec2 flow = vec2(sin(uv.y * 40.0 + sin(uv.x * 25.0 + t)), cos(uv.x * 40.0 + sin(uv.y * 25.0 - t)));\n"
				+ "    vec4 c = texture2D(sTexture, uv + flow * 0.008 * param_Intensity_50 / 100.0);\n"
				+ "    vec3 col = floor(c.rgb * 8.0 + 0.5) / 8.0;\n"
				+ "    col = mix(vec3(dot(col, vec3(0.299, 0.587, 0.114))), col, 1.4);\n"
				+ "    float canvas = texture2D(addTexture, uv).r;\n"
				+ "    gl_FragColor = vec4(clamp(col * (0.75 + 0.35 * canvas), 0.0, 1.0), 1.0);\n"
				+ "}\n";
	}

	// TOONIFY: flat posterized colors with black outlines
	public static String toonifyShader() {
		// levels = 3 + levels/10, 7 at the default 40, and is not floored, so fractional step
		// counts are possible. The outline threshold is 0.9 - edges/125, 0.5 at default; where the
		// Sobel magnitude reaches it the pixel goes black.
		return "#extension GL_OES_EGL_image_external : require\n"
				+ "precision mediump float;\n"
				+ "varying vec2 vTextureCoord;\n"
				+ "uniform samplerExternalOES sTexture;\n"
				+ "uniform int active;\n"
				+ "uniform float texelWidth;\n"
				+ "uniform float texelHeight;\n"
				+ "uniform float param_Edges_50;\n"
				+ "uniform float param_Levels_40;\n"
				+ "void main() {\n"
				+ "    if (active==0) { gl_FragColor = texture2D(sTexture, vTextureCoord); return; }\n"
				+ "    float gx = 0.0;\n"
				+ "    float gy = 0.0;\n"
				+ "    for (int i = -1; i <= 1; i++) {\n"
				+ "        for (int j = -1; j <= 1; j++) {\n"
				+ "            float l = dot(texture2D(sTexture, vTextureCoord + vec2(float(i) * texelWidth, float(j) * texelHeight)).rgb, vec3(0.299, 0.587, 0.114));\n"
				+ "            gx += l * float(i) * (j == 0 ? 2.0 : 1.0);\n"
				+ "            gy += l * float(j) * (i == 0 ? 2.0 : 1.0);\n"
				+ "        }\n"
				+ "    }\n"
				+ "    float levels = 3.0 + param_Levels_40 / 10.0;\n"
				+ "    vec3 q = floor(texture2D(sTexture, vTextureCoord).rgb * levels + 0.5) / levels;\n"
				+ "    float threshold = 0.9 - param_Edges_50 / 125.0;\n"
				+ "    gl_FragColor = vec4(q * (1.0 - step(threshold, length(vec2(gx, gy)))), 1.0);\n"
				+ "}\n";
	}

	// POSTERIZATION: color channels reduced to a few levels
	public static String posterizationShader() {
		// levels = floor(2 + L/10) - 1 steps: 4 at the default 30, so channels round to 0, 0.25,
		// 0.5, 0.75 or 1. At L = 0 it is 1, leaving each channel 0 or 1, so for values from 0 up
		// there is no division by zero.
		return "#extension GL_OES_EGL_image_external : require\n"
				+ "precision mediump float;\n"
				+ "varying vec2 vTextureCoord;\n"
				+ "uniform samplerExternalOES sTexture;\n"
				+ "uniform int active;\n"
				+ "uniform float param_Levels_30;\n"
				+ "void main() {\n"
				+ "    if (active==0) { gl_FragColor = texture2D(sTexture, vTextureCoord); return; }\n"
				+ "    vec4 c = texture2D(sTexture, vTextureCoord);\n"
				+ "    float levels = floor(2.0 + param_Levels_30 / 10.0) - 1.0;\n"
				+ "    gl_FragColor = vec4(floor(c.rgb * levels + 0.5) / levels, c.a);\n"
				+ "}\n";
	}

	// PIXELATION: picture made of big square blocks
	public static String pixelationShader() {
		// Blocks per side n = 10 + (100 - size) * 1.4: 108 at the default 30 and 10 at size 100.
		// Each block shows the color at its center.
		return "#extension GL_OES_EGL_image_external : require\n"
				+ "precision mediump float;\n"
				+ "varying vec2 vTextureCoord;\n"
				+ "uniform samplerExternalOES sTexture;\n"
				+ "uniform int active;\n"
				+ "uniform float param_Size_30;\n"
				+ "void main() {\n"
				+ "    if (active==0) { gl_FragColor = texture2D(sTexture, vTextureCoord); return; }\n"
				+ "    float n = 10.0 + (100.0 - param_Size_30) * 1.4;\n"
				+ "    vec2 uv = (floor(vTextureCoord * n) + 0.5) / n;\n"
				+ "    gl_FragColor = texture2D(sTexture, uv);\n"
				+ "}\n";
	}

	// GAMEBOY: low-res four-shade green handheld screen with ordered dithering
	public static String gameBoyShader() {
		// The resolution (80 + 1.6 size, 72 + 1.44 size) is 160 x 144 at the default 50. The
		// dither value fetched by the constant-index loop is added as th/64 before flooring
		// luma*3, picking one of four shades, and randoms[0] jitters luma by up to ±0.015 each
		// frame.
		return "#extension GL_OES_EGL_image_external : require\n"
				+ "precision mediump float;\n"
				+ "varying vec2 vTextureCoord;\n"
				+ "uniform samplerExternalOES sTexture;\n"
				+ "uniform int active;\n"
				+ "uniform float ditherMat[64];\n"
				+ "uniform float randoms[8];\n"
				+ "uniform float param_Size_50;\n"
				+ "void main() {\n"
				+ "    if (active==0) { gl_FragColor = texture2D(sTexture, vTextureCoord); return; }\n"
				+ "    vec2 res = vec2(80.0 + param_Size_50 * 1.6, 72.0 + param_Size_50 * 1.44);\n"
				+ "    vec2 g = floor(vTextureCoord * res);\n"
				+ "    int idx = int(mod(g.y, 8.0)) * 8 + int(mod(g.x, 8.0));\n"
				+ "    float th = 0.0;\n"
				+ "    for (int i = 0; i < 64; i++) {\n"
				+ "        if (i == idx) th = ditherMat[i];\n"
				+ "    }\n"
				+ "    float l = dot(texture2D(sTexture, (g + 0.5) / res).rgb, vec3(0.299, 0.587, 0.114)) + (randoms[0] - 0.5) * 0.03;\n"
				+ "    float s = clamp(floor(l * 3.0 + th / 64.0), 0.0, 3.0);\n"
				+ "    vec3 pal = s < 0.5 ? vec3(0.06, 0.22, 0.06) : (s < 1.5 ? vec3(0.19, 0.38, 0.19) : (s < 2.5 ? vec3(0.55, 0.67, 0.06) : vec3(0.61, 0.74, 0.06)));\n"
				+ "    gl_FragColor = vec4(pal, 1.0);\n"
				+ "}\n";
	}

	// CRT: curved tube with scanlines, RGB phosphor mask and dark corners
	public static String crtShader() {
		// Barrel factor 1 + |d|² * curve/100 * 0.6: a corner, where |d|² = 0.5, is scaled by 1.12
		// at default and lands outside 0..1, so the curve leaves black corners. The mask cycles
		// every three screen pixels of gl_FragCoord, boosting red, green, then blue; scan lines, a
		// 1 - 1.5|d|² vignette and a 1.25 gain follow, mixed by intensity/100.
		return "#extension GL_OES_EGL_image_external : require\n"
				+ "precision mediump float;\n"
				+ "varying vec2 vTextureCoord;\n"
				+ "uniform samplerExternalOES sTexture;\n"
				+ "uniform int active;\n"
				+ "uniform float param_Intensity_50;\n"
				+ "uniform float param_Curve_40;\n"
				+ "void main() {\n"
				+ "    if (active==0) { gl_FragColor = texture2D(sTexture, vTextureCoord); return; }\n"
				+ "    vec2 d = vTextureCoord - 0.5;\n"
				+ "    d *= 1.0 + dot(d, d) * param_Curve_40 / 100.0 * 0.6;\n"
				+ "    vec2 uv = d + 0.5;\n"
				+ "    if (uv.x < 0.0 || uv.x > 1.0 || uv.y < 0.0 || uv.y > 1.0) { gl_FragColor = vec4(0.0, 0.0, 0.0, 1.0); return; }\n"
				+ "    vec3 c = texture2D(sTexture, uv).rgb;\n"
				+ "    float scan = 0.75 + 0.25 * sin(uv.y * 600.0);\n"
				+ "    float m = mod(floor(gl_FragCoord.x), 3.0);\n"
				+ "    vec3 mask = vec3(0.7) + 0.3 * vec3(step(m, 0.5), step(0.5, m) * step(m, 1.5), step(1.5, m));\n"
				+ "    vec3 crt = c * scan * mask * (1.0 - dot(d, d) * 1.5) * 1.25;\n"
				+ "    gl_FragColor = vec4(mix(c, clamp(crt, 0.0, 1.0), param_Intensity_50 / 100.0), 1.0);\n"
				+ "}\n";
	}

	// VCR: worn VHS tape, line jitter, color bleed, tracking band and tape noise
	public static String vcrShader() {
		// The tracking band rolls with period 1/0.15, about 6.7 time units, and is 0.08 tall.
		// Per-row noise shifts lines by up to 0.003k, plus 0.02k inside the band; red is read
		// 0.005k to one side and green-blue 0.002k to the other, spreading color. Grain and the
		// band's brightening are scaled by k.
		return "#extension GL_OES_EGL_image_external : require\n"
				+ "precision mediump float;\n"
				+ "varying vec2 vTextureCoord;\n"
				+ "uniform samplerExternalOES sTexture;\n"
				+ "uniform int active;\n"
				+ "uniform sampler2D addTexture;\n"
				+ "uniform float time;\n"
				+ "uniform float param_Intensity_50;\n"
				+ "void main() {\n"
				+ "    if (active==0) { gl_FragColor = texture2D(sTexture, vTextureCoord); return; }\n"
				+ "    float k = param_Intensity_50 / 100.0;\n"
				+ "    float band = 1.0 - smoothstep(0.0, 0.04, abs(fract(vTextureCoord.y + time * 0.15) - 0.5));\n"
				+ "    float n = texture2D(addTexture, fract(vec2(vTextureCoord.y * 3.0 + time * 7.3, time * 3.1))).r;\n"
				+ "    vec2 uv = vTextureCoord + vec2((n - 0.5) * 0.006 + band * 0.02, 0.0) * k;\n"
				+ "    float r = texture2D(sTexture, uv + vec2(0.005 * k, 0.0)).r;\n"
				+ "    vec2 gb = texture2D(sTexture, uv - vec2(0.002 * k, 0.0)).gb;\n"
				+ "    float grain = texture2D(addTexture, fract(vTextureCoord * 2.0 + vec2(time * 13.7, time * 5.3))).r;\n"
				+ "    vec3 col = vec3(r, gb) + ((grain - 0.5) * 0.15 + band * 0.3) * k;\n"
				+ "    gl_FragColor = vec4(clamp(col, 0.0, 1.0), 1.0);\n"
				+ "}\n";
	}

	// OLD_TV: flickering monochrome tube with rolling, jerking picture and static
	public static String oldTvShader() {
		// Time runs at speed/100 * 1.5 + 0.25, 1.0 at default. Each of 100 row strips gets its own
		// fuzz offset through the constant-index loop. Rows roll by oldtv_vertMov * fract(0.3t)
		// and shake on a sine of 40 per unit; static fills bands whose hash reaches 1 -
		// oldtv_staticAmount, adding 0.1 * strength. Fine scan lines and a vignette down to 0.4 in
		// the corners finish the picture.
		return "#extension GL_OES_EGL_image_external : require\n"
				+ "precision mediump float;\n"
				+ "varying vec2 vTextureCoord;\n"
				+ "uniform samplerExternalOES sTexture;\n"
				+ "uniform int active;\n"
				+ "uniform float time;\n"
				+ "uniform float oldtv_jerk;\n"
				+ "uniform float oldtv_vertMov;\n"
				+ "uniform float oldtv_vertJerk;\n"
				+ "uniform float oldtv_vertJerk2;\n"
				+ "uniform float oldtv_staticHeight;\n"
				+ "uniform float oldtv_staticAmount;\n"
				+ "uniform float oldtv_staticStrength;\n"
				+ "uniform float oldtv_fuzz[100];\n"
				+ "uniform float param_Speed_50;\n"
				+ "void main() {\n"
				+ "    if (active==0) { gl_FragColor = texture2D(sTexture, vTextureCoord); return; }\n"
				+ "    float t = time * (param_Speed_50 / 100.0 * 1.5 + 0.25);\n"
				+ "    int row = int(clamp(vTextureCoord.y * 100.0, 0.0, 99.0));\n"
				+ "    float fuzz = 0.0;\n"
				+ "    for (int i = 0; i < 100; i++) {\n"
				+ "        if (i == row) fuzz = oldtv_fuzz[i];\n"
				+ "    }\n"
				+ "    float y = fract(vTextureCoord.y + oldtv_vertMov * fract(t * 0.3) + (oldtv_vertJerk * 0.01 + oldtv_vertJerk2 * 0.003) * sin(t * 40.0));\n"
				+ "    float x = vTextureCoord.x + fuzz + oldtv_jerk * sin(y * 30.0 + t);\n"
				+ "    float l = dot(texture2D(sTexture, vec2(x, y)).rgb, vec3(0.299, 0.587, 0.114));\n"
				+ "    float noise = fract(sin(floor(y * 40.0 * oldtv_staticHeight) * 0.913 + fract(t * 7.0) * 31.0) * 43.7);\n"
				+ "    float stat = step(1.0 - oldtv_staticAmount, noise) * oldtv_staticStrength * 0.1;\n"
				+ "    float v = 1.0 - 1.2 * dot(vTextureCoord - 0.5, vTextureCoord - 0.5);\n"
				+ "    gl_FragColor = vec4(vec3(clamp((l + stat) * (0.9 + 0.1 * sin(y * 800.0)) * v, 0.0, 1.0)), 1.0);\n"
				+ "}\n";
	}

	// OLD_MOVIE: flickering sepia film with scratches, dust blotches and grain
	public static String oldMovieShader() {
		return "#extension GL_OES_EGL_image_external : require\n"
				+ "precision mediump float;\n"
				+ "varying vec2 vTextureCoord;\n"
				+ "uniform samplerExternalOES sTexture;\n"
				+ "uniform int active;\n"
				+ "uniform float time;\n"
				+ "uniform float oldmovie_flickering_a[8];\n"
				+ "uniform float oldmovie_flickering_b[8];\n"
				+ "uniform float oldmovie_flickering_c[8];\n"
				+ "uniform float oldmovie_flickering_mu[8];\n"
				+ "uniform float oldmovie_blotching_x[6];\n"
				+ "uniform float oldmovie_blotching_y[6];\n"
				+ "uniform float oldmovie_blotching_s[6];\n"
				+ "uniform float oldmovie_randoms[6];\n"
				+ "uniform float param_Speed_50;\n"
				+ "void main() {\n"
				+ "    if (active==0) { gl_FragColor = texture2D(sTexture, vTextureCoord); return; }\n"
				+ "    vec2 uv = vTextureCoord + vec2(0.0, (oldmovie_randoms[0] - 0.5) * 0.004);\n"
				+ "    vec3 col = vec3(dot(texture2D(sTexture, uv).rgb, vec3(0.299, 0.587, 0.114))) * vec3(1.0, 0.9, 0.72);\n"
				+ "    float flicker = 1.0;\n"
				+ "    for (int i = 0; i < 8; i++) {\n"
				+ "        flicker += oldmovie_flickering_c[i] * 0.02;\n"
				+ "        if (float(i) < oldmovie_randoms[4]) {\n"
				+ "            float dx = abs(vTextureCoord.x - oldmovie_flickering_mu[i]);\n"
				+ "            col *= 1.0 - oldmovie_flickering_a[i] * 0.5 * (1.0 - smoothstep(0.0, oldmovie_flickering_b[i] * 0.3 + 0.0005, dx));\n"
				+ "        }\n"
				+ "    }\n"
				+ "    for (int i = 0; i < 6; i++) {\n"
				+ "        if (float(i) < oldmovie_randoms[5]) {\n"
				+ "            float d = length(vTextureCoord - vec2(oldmovie_blotching_x[i], oldmovie_blotching_y[i]));\n"
				+ "            col *= smoothstep(oldmovie_blotching_s[i] * 3.0, oldmovie_blotching_s[i] * 3.0 + 0.005, d);\n"
				+ "        }\n"
				+ "    }\n"
				+ "    vec2 p = mod(gl_FragCoord.xy, 64.0);\n"
				+ "    float grain = fract(sin(p.x * 1.37 + p.y * 3.11 + oldmovie_randoms[1] * 50.0 + fract(time)) * 43.7) - 0.5;\n"
				+ "    float v = 1.0 - 1.5 * dot(vTextureCoord - 0.5, vTextureCoord - 0.5);\n"
				+ "    gl_FragColor = vec4(clamp((col + grain * 0.08) * flicker * v, 0.0, 1.0), 1.0);\n"
				+ "}\n";
	}

	// LOW_QUALITY: heavily compressed video, low resolution, banding and flickering blocks
	public static String lowQualityShader() {
		// At the default k = 0.5 the picture has 100 cells per side and 16 levels per channel.
		// Noise blocks are 8 cells wide; their pattern steps 10 times per time unit and, built on
		// fract(time), repeats every unit. Each block shifts brightness by up to ±0.04k.
		return "#extension GL_OES_EGL_image_external : require\n"
				+ "precision mediump float;\n"
				+ "varying vec2 vTextureCoord;\n"
				+ "uniform samplerExternalOES sTexture;\n"
				+ "uniform int active;\n"
				+ "uniform float time;\n"
				+ "uniform float param_Intensity_50;\n"
				+ "void main() {\n"
				+ "    if (active==0) { gl_FragColor = texture2D(sTexture, vTextureCoord); return; }\n"
				+ "    float k = param_Intensity_50 / 100.0;\n"
				+ "    float n = 160.0 - 120.0 * k;\n"
				+ "    vec4 c = texture2D(sTexture, (floor(vTextureCoord * n) + 0.5) / n);\n"
				+ "    float levels = 24.0 - 16.0 * k;\n"
				+ "    vec3 col = floor(c.rgb * levels + 0.5) / levels;\n"
				+ "    vec2 block = floor(vTextureCoord * n / 8.0);\n"
				+ "    float b = fract(sin(block.x * 1.31 + block.y * 7.13 + floor(fract(time) * 10.0)) * 43.7);\n"
				+ "    gl_FragColor = vec4(clamp(col + (b - 0.5) * 0.08 * k, 0.0, 1.0), 1.0);\n"
				+ "}\n";
	}

	// SNOW: three layers of snowflakes drifting down over the picture
	public static String snowShader() {
		// Three layers with 20, 35 and 50 cells per unit fall at 1, 1.3 and 1.6 times the base
		// rate and sway by half a cell. mod(…, 100) wraps the fall offset after 100 cells so the
		// coordinate stays small as time grows. A cell holds a flake when its hash is at most 0.2
		// + 0.6 * intensity/100, half the cells at default, placed up to 0.3 off center.
		return "#extension GL_OES_EGL_image_external : require\n"
				+ "precision mediump float;\n"
				+ "varying vec2 vTextureCoord;\n"
				+ "uniform samplerExternalOES sTexture;\n"
				+ "uniform int active;\n"
				+ "uniform float time;\n"
				+ "uniform float param_Intensity_50;\n"
				+ "uniform float param_Speed_50;\n"
				+ "void main() {\n"
				+ "    if (active==0) { gl_FragColor = texture2D(sTexture, vTextureCoord); return; }\n"
				+ "    vec3 col = texture2D(sTexture, vTextureCoord).rgb;\n"
				+ "    float t = time * (0.5 + param_Speed_50 / 50.0);\n"
				+ "    float snow = 0.0;\n"
				+ "    for (int i = 0; i < 3; i++) {\n"
				+ "        float fi = float(i);\n"
				+ "        vec2 p = vTextureCoord * (20.0 + fi * 15.0) + vec2(sin(t * 0.5 + fi) * 0.5, mod(t * (1.0 + fi * 0.3), 100.0));\n"
				+ "        vec2 id = floor(p);\n"
				+ "        float h = fract(sin(id.x * 7.13 + id.y * 3.71 + fi) * 43.7);\n"
				+ "        vec2 f = fract(p) - 0.5 - (h - 0.5) * 0.6;\n"
				+ "        snow += (1.0 - smoothstep(0.03, 0.07 - fi * 0.01, length(f))) * step(h, 0.2 + 0.6 * param_Intensity_50 / 100.0);\n"
				+ "    }\n"
				+ "    gl_FragColor = vec4(mix(col, vec3(1.0), clamp(snow, 0.0, 1.0)), 1.0);\n"
				+ "}\n";
	}

	// FROSTED_GLASS: picture scattered pixel by pixel as behind frosted glass
	public static String frostedGlassShader() {
		// A per-pixel hash of gl_FragCoord, repeating every 32 pixels, offsets each read by up to
		// ±0.015k, 0.0075 at default, and the result is hazed 12k percent toward white.
		return "#extension GL_OES_EGL_image_external : require\n"
				+ "precision mediump float;\n"
				+ "varying vec2 vTextureCoord;\n"
				+ "uniform samplerExternalOES sTexture;\n"
				+ "uniform int active;\n"
				+ "uniform float param_Intensity_50;\n"
				+ "void main() {\n"
				+ "    if (active==0) { gl_FragColor = texture2D(sTexture, vTextureCoord); return; }\n"
				+ "    vec2 p = mod(gl_FragCoord.xy, 32.0);\n"
				+ "    float hx = fract(sin(p.x * 1.37 + p.y * 3.11) * 43.7);\n"
				+ "    float hy = fract(sin(p.x * 2.71 + p.y * 1.73) * 37.9);\n"
				+ "    float k = param_Intensity_50 / 100.0;\n"
				+ "    vec4 c = texture2D(sTexture, vTextureCoord + (vec2(hx, hy) - 0.5) * 0.03 * k);\n"
				+ "    gl_FragColor = vec4(mix(c.rgb, vec3(1.0), 0.12 * k), c.a);\n"
				+ "}\n";
	}

	// FIRE: flickering flames rising from the bottom over a warm picture
	public static String fireShader() {
		// Time runs at 0.5 + speed/50, 1.5 at default. Flame height (0.25 + 0.1n) * intensity/50
		// lies between 0.15 and 0.35 at default since n is within ±1; the +0.001 avoids dividing
		// by zero at intensity 0. f is 1 at y = 0 and 0 at the flame top, where at f = 1 the fire
		// adds (1.5, 1.025, 0.375), clamping toward yellow-white, and the frame shimmers by up to
		// f * 0.01.
		return "#extension GL_OES_EGL_image_external : require\n"
				+ "precision mediump float;\n"
				+ "varying vec2 vTextureCoord;\n"
				+ "uniform samplerExternalOES sTexture;\n"
				+ "uniform int active;\n"
				+ "uniform float time;\n"
				+ "uniform float param_Intensity_50;\n"
				+ "uniform float param_Speed_50;\n"
				+ "void main() {\n"
				+ "    if (active==0) { gl_FragColor = texture2D(sTexture, vTextureCoord); return; }\n"
				+ "    float t = time * (0.5 + param_Speed_50 / 50.0);\n"
				+ "    vec2 uv = vTextureCoord;\n"
				+ "    float n = sin(uv.x * 20.0 + t * 3.0) * 0.5 + sin(uv.x * 37.0 - t * 5.0) * 0.3 + sin(uv.x * 71.0 + t * 7.0 + uv.y * 10.0) * 0.2;\n"
				+ "    float h = (0.25 + 0.1 * n) * param_Intensity_50 / 50.0 + 0.001;\n"
				+ "    float f = clamp(1.0 - uv.y / h, 0.0, 1.0);\n"
				+ "    vec3 fire = vec3(1.0, 0.35, 0.05) * f * 1.5 + vec3(0.0, 0.5, 0.3) * f * f;\n"
				+ "    vec3 c = texture2D(sTexture, uv + vec2(0.0, f * 0.01 * sin(t * 6.0 + uv.x * 40.0))).rgb * vec3(1.1, 0.9, 0.7);\n"
				+ "    gl_FragColor = vec4(clamp(c + fire, 0.0, 1.0), 1.0);\n"
				+ "}\n";
	}

	// HALFTONE: black ink dots on a 45 degree screen, bigger where darker
	public static String halftoneShader() {
		// Cells per side n = 40 + (100 - size) * 1.2, 112 at default. GLSL mat2 is column-major;
		// the first matrix rotates the grid by 45 degrees and the second, its transpose, turns the
		// cell center back into texture space for the color read. Dot radius sqrt(1 - luma) * 0.7
		// runs from 0.7 for black, filling the cell, to 0 for white.
		return "#extension GL_OES_EGL_image_external : require\n"
				+ "precision mediump float;\n"
				+ "varying vec2 vTextureCoord;\n"
				+ "uniform samplerExternalOES sTexture;\n"
				+ "uniform int active;\n"
				+ "uniform float param_Size_40;\n"
				+ "void main() {\n"
				+ "    if (active==0) { gl_FragColor = texture2D(sTexture, vTextureCoord); return; }\n"
				+ "    float n = 40.0 + (100.0 - param_Size_40) * 1.2;\n"
				+ "    mat2 rot = mat2(0.7071, -0.7071, 0.7071, 0.7071);\n"
				+ "    vec2 p = rot * vTextureCoord * n;\n"
				+ "    vec2 center = mat2(0.7071, 0.7071, -0.7071, 0.7071) * ((floor(p) + 0.5) / n);\n"
				+ "    float l = dot(texture2D(sTexture, center).rgb, vec3(0.299, 0.587, 0.114));\n"
				+ "    float r = sqrt(1.0 - l) * 0.7;\n"
				+ "    float ink = 1.0 - smoothstep(r - 0.08, r, length(fract(p) - 0.5));\n"
				+ "    gl_FragColor = vec4(vec3(1.0 - ink), 1.0);\n"
				+ "}\n";
	}

	// DOTTED: wobbling colored dots on black, sized by brightness
	public static String dottedShader() {
		// Cells per side n = 20 + (100 - size) * 0.8, 68 at default. Dot radius 0.15 + 0.3 luma,
		// in cell units, grows with brightness, and each dot drifts by up to 0.08 on a sine set by
		// its row and column.
		return "#extension GL_OES_EGL_image_external : require\n"
				+ "precision mediump float;\n"
				+ "varying vec2 vTextureCoord;\n"
				+ "uniform samplerExternalOES sTexture;\n"
				+ "uniform int active;\n"
				+ "uniform float time;\n"
				+ "uniform float param_Size_40;\n"
				+ "void main() {\n"
				+ "    if (active==0) { gl_FragColor = texture2D(sTexture, vTextureCoord); return; }\n"
				+ "    float n = 20.0 + (100.0 - param_Size_40) * 0.8;\n"
				+ "    vec2 g = vTextureCoord * n;\n"
				+ "    vec2 id = floor(g);\n"
				+ "    vec4 c = texture2D(sTexture, (id + 0.5) / n);\n"
				+ "    float l = dot(c.rgb, vec3(0.299, 0.587, 0.114));\n"
				+ "    vec2 wobble = 0.08 * vec2(sin(time * 2.0 + id.y * 0.7), cos(time * 2.3 + id.x * 0.9));\n"
				+ "    float r = 0.15 + 0.3 * l;\n"
				+ "    float disc = 1.0 - smoothstep(r - 0.05, r, length(fract(g) - 0.5 - wobble));\n"
				+ "    gl_FragColor = vec4(c.rgb * disc, 1.0);\n"
				+ "}\n";
	}

	// CROSSSTITCHING: embroidered X stitches in the picture's colors on linen
	public static String crossStitchingShader() {
		// Cells per side n = 40 + (100 - size) * 1.2, 124 at the default 30. x is the distance to
		// the nearer cell diagonal, so the two diagonals form the X; thread color darkens away
		// from its middle line, and the linen between stitches shows a faint diagonal weave.
		return "#extension GL_OES_EGL_image_external : require\n"
				+ "precision mediump float;\n"
				+ "varying vec2 vTextureCoord;\n"
				+ "uniform samplerExternalOES sTexture;\n"
				+ "uniform int active;\n"
				+ "uniform float param_Size_30;\n"
				+ "void main() {\n"
				+ "    if (active==0) { gl_FragColor = texture2D(sTexture, vTextureCoord); return; }\n"
				+ "    float n = 40.0 + (100.0 - param_Size_30) * 1.2;\n"
				+ "    vec2 g = vTextureCoord * n;\n"
				+ "    vec4 c = texture2D(sTexture, (floor(g) + 0.5) / n);\n"
				+ "    vec2 f = fract(g);\n"
				+ "    float x = min(abs(f.x - f.y), abs(f.x + f.y - 1.0));\n"
				+ "    float stitch = 1.0 - smoothstep(0.1, 0.2, x);\n"
				+ "    vec3 linen = vec3(0.95, 0.93, 0.85) * (0.9 + 0.1 * step(0.5, fract(g.x * 4.0 + g.y * 4.0)));\n"
				+ "    gl_FragColor = vec4(mix(linen, c.rgb * (1.0 - x * 2.0), stitch), 1.0);\n"
				+ "}\n";
	}

	// CROSSHATCHING: pen hatching whose layers build up in the darker areas
	public static String crossHatchingShader() {
		// Spacing s = 0.01 + spacing/2000, 0.025 at default, and line width is the two texel sizes
		// together, at least 0.002. Luma below 0.9, 0.7, 0.5 and 0.3 adds one more hatch layer
		// each, alternating direction, the last two shifted half a spacing; GLSL mod stays
		// non-negative for negative x - y values.
		return "#extension GL_OES_EGL_image_external : require\n"
				+ "precision mediump float;\n"
				+ "varying vec2 vTextureCoord;\n"
				+ "uniform samplerExternalOES sTexture;\n"
				+ "uniform int active;\n"
				+ "uniform float texelWidth;\n"
				+ "uniform float texelHeight;\n"
				+ "uniform float param_Spacing_30;\n"
				+ "void main() {\n"
				+ "    if (active==0) { gl_FragColor = texture2D(sTexture, vTextureCoord); return; }\n"
				+ "    vec2 uv = vTextureCoord;\n"
				+ "    float l = dot(texture2D(sTexture, uv).rgb, vec3(0.2125, 0.7154, 0.0721));\n"
				+ "    float s = 0.01 + param_Spacing_30 / 2000.0;\n"
				+ "    float w = max(texelWidth + texelHeight, 0.002);\n"
				+ "    float ink = 0.0;\n"
				+ "    if (l < 0.9 && mod(uv.x + uv.y, s) <= w) ink = 1.0;\n"
				+ "    if (l < 0.7 && mod(uv.x - uv.y, s) <= w) ink = 1.0;\n"
				+ "    if (l < 0.5 && mod(uv.x + uv.y - s * 0.5, s) <= w) ink = 1.0;\n"
				+ "    if (l < 0.3 && mod(uv.x - uv.y - s * 0.5, s) <= w) ink = 1.0;\n"
				+ "    gl_FragColor = vec4(vec3(1.0 - ink), 1.0);\n"
				+ "}\n";
	}

	// TILES: picture on beveled square wall tiles with grout lines
	public static String tilesShader() {
		// Tiles per side n = 4 + (100 - size) * 0.16, 13.6 at default and not floored. Grout of
		// 0.85 gray covers the outer 0.02 to 0.04 of each tile, and within 0.12 of the edge (f.x -
		// f.y) * 0.25 brightens one side and darkens the other.
		return "#extension GL_OES_EGL_image_external : require\n"
				+ "precision mediump float;\n"
				+ "varying vec2 vTextureCoord;\n"
				+ "uniform samplerExternalOES sTexture;\n"
				+ "uniform int active;\n"
				+ "uniform float param_Size_40;\n"
				+ "void main() {\n"
				+ "    if (active==0) { gl_FragColor = texture2D(sTexture, vTextureCoord); return; }\n"
				+ "    float n = 4.0 + (100.0 - param_Size_40) * 0.16;\n"
				+ "    vec2 f = fract(vTextureCoord * n);\n"
				+ "    vec4 c = texture2D(sTexture, vTextureCoord);\n"
				+ "    float edge = min(min(f.x, f.y), min(1.0 - f.x, 1.0 - f.y));\n"
				+ "    float grout = smoothstep(0.02, 0.04, edge);\n"
				+ "    float bevel = 1.0 + 0.25 * (f.x - f.y) * (1.0 - smoothstep(0.04, 0.12, edge));\n"
				+ "    gl_FragColor = vec4(mix(vec3(0.85), clamp(c.rgb * bevel, 0.0, 1.0), grout), 1.0);\n"
				+ "}\n";
	}

	// TVSHOP: showroom wall of TV sets, each showing the picture with its own color cast
	public static String tvShopShader() {
		// Sets per side n = floor(2 + count/25), 3 at default. Each cell shows the whole frame
		// scaled by 1.12 about its center, so 6 percent on each side falls outside 0..1 and
		// becomes the dark 0.08 housing. The tint from the cell index gives each set its own cast,
		// 0.5 to 1.0 per channel.
		return "#extension GL_OES_EGL_image_external : require\n"
				+ "precision mediump float;\n"
				+ "varying vec2 vTextureCoord;\n"
				+ "uniform samplerExternalOES sTexture;\n"
				+ "uniform int active;\n"
				+ "uniform float param_Count_30;\n"
				+ "void main() {\n"
				+ "    if (active==0) { gl_FragColor = texture2D(sTexture, vTextureCoord); return; }\n"
				+ "    float n = floor(2.0 + param_Count_30 / 25.0);\n"
				+ "    vec2 g = vTextureCoord * n;\n"
				+ "    vec2 id = floor(g);\n"
				+ "    vec2 s = (fract(g) - 0.5) * 1.12 + 0.5;\n"
				+ "    vec4 c = texture2D(sTexture, clamp(s, 0.0, 1.0));\n"
				+ "    float inside = step(0.0, s.x) * step(s.x, 1.0) * step(0.0, s.y) * step(s.y, 1.0);\n"
				+ "    vec3 tint = 0.75 + 0.25 * cos(id.x * 2.1 + id.y * 3.7 + vec3(0.0, 2.0, 4.0));\n"
				+ "    float scan = 0.9 + 0.1 * sin(s.y * 300.0);\n"
				+ "    gl_FragColor = vec4(mix(vec3(0.08), c.rgb * tint * scan, inside), 1.0);\n"
				+ "}\n";
	}

	// SPYGLASS: magnified round telescope view, black around it
	public static String spyglassShader() {
		// Lens radius 0.2 + size/250 is 0.44 at the default 60, and magnification 1 + zoom/40 is 2
		// at default, applied about the center. The edge fades over 0.02, and the rim darkens up
		// to half from 60 percent of the radius outward.
		return "#extension GL_OES_EGL_image_external : require\n"
				+ "precision mediump float;\n"
				+ "varying vec2 vTextureCoord;\n"
				+ "uniform samplerExternalOES sTexture;\n"
				+ "uniform int active;\n"
				+ "uniform float param_Size_60;\n"
				+ "uniform float param_Zoom_40;\n"
				+ "void main() {\n"
				+ "    if (active==0) { gl_FragColor = texture2D(sTexture, vTextureCoord); return; }\n"
				+ "    vec2 d = vTextureCoord - 0.5;\n"
				+ "    float r = length(d);\n"
				+ "    float radius = 0.2 + param_Size_60 / 250.0;\n"
				+ "    vec4 c = texture2D(sTexture, 0.5 + d / (1.0 + param_Zoom_40 / 40.0));\n"
				+ "    float mask = 1.0 - smoothstep(radius - 0.02, radius, r);\n"
				+ "    float rim = smoothstep(radius * 0.6, radius, r);\n"
				+ "    gl_FragColor = vec4(c.rgb * mask * (1.0 - 0.5 * rim), 1.0);\n"
				+ "}\n";
	}

	// THERMAL: heat-camera palette from deep blue through red to white-hot
	public static String thermalShader() {
		// Three linear ramps split luma at 0.33 and 0.66: navy to purple, purple to orange, orange
		// to pale yellow. Luma 0.5 gives about (0.804, 0.153, 0.343), and the mix weight is 0.8 at
		// default.
		return "#extension GL_OES_EGL_image_external : require\n"
				+ "precision mediump float;\n"
				+ "varying vec2 vTextureCoord;\n"
				+ "uniform samplerExternalOES sTexture;\n"
				+ "uniform int active;\n"
				+ "uniform float param_Intensity_80;\n"
				+ "void main() {\n"
				+ "    if (active==0) { gl_FragColor = texture2D(sTexture, vTextureCoord); return; }\n"
				+ "    vec4 c = texture2D(sTexture, vTextureCoord);\n"
				+ "    float l = dot(c.rgb, vec3(0.299, 0.587, 0.114));\n"
				+ "    vec3 heat = l < 0.33 ? mix(vec3(0.0, 0.0, 0.3), vec3(0.6, 0.0, 0.7), l * 3.0)\n"
				+ "            : (l < 0.66 ? mix(vec3(0.6, 0.0, 0.7), vec3(1.0, 0.3, 0.0), (l - 0.33) * 3.0) : mix(vec3(1.0, 0.3, 0.0), vec3(1.0, 1.0, 0.6), (l - 0.66) * 3.0));\n"
				+ "    gl_FragColor = vec4(mix(c.rgb, clamp(heat, 0.0, 1.0), param_Intensity_80 / 100.0), c.a);\n"
				+ "}\n";
	}

	// NIGHT_VISION: amplified green image intensifier with noise and round eyepiece
	public static String nightVisionShader() {
		// Gamma 0.6 lifts shadows, luma 0.25 becoming about 0.435, and the gain 0.5 + gain/50, 1.5
		// at default, takes it to 0.65. Noise is a per-pixel hash tiled every 64 pixels and
		// reseeded from fract(time), adding ±0.1; the eyepiece fades to black between radius 0.35
		// and 0.55.
		return "#extension GL_OES_EGL_image_external : require\n"
				+ "precision mediump float;\n"
				+ "varying vec2 vTextureCoord;\n"
				+ "uniform samplerExternalOES sTexture;\n"
				+ "uniform int active;\n"
				+ "uniform float time;\n"
				+ "uniform float param_Gain_50;\n"
				+ "void main() {\n"
				+ "    if (active==0) { gl_FragColor = texture2D(sTexture, vTextureCoord); return; }\n"
				+ "    float l = dot(texture2D(sTexture, vTextureCoord).rgb, vec3(0.299, 0.587, 0.114));\n"
				+ "    l = pow(l, 0.6) * (0.5 + param_Gain_50 / 50.0);\n"
				+ "    vec2 p = mod(gl_FragCoord.xy, 64.0);\n"
				+ "    float n = fract(sin(p.x * 1.37 + p.y * 3.11 + fract(time) * 61.0) * 43.7);\n"
				+ "    float scan = 0.92 + 0.08 * sin(vTextureCoord.y * 500.0);\n"
				+ "    float v = 1.0 - smoothstep(0.35, 0.55, length(vTextureCoord - 0.5));\n"
				+ "    gl_FragColor = vec4(clamp(vec3(0.2, 1.0, 0.3) * (l + (n - 0.5) * 0.2) * scan * v, 0.0, 1.0), 1.0);\n"
				+ "}\n";
	}

	// SOLARIZATION: channels brighter than the threshold are inverted
	public static String solarizationShader() {
		// Each channel at or above threshold/100, 0.5 at default, is inverted on its own: (0.7,
		// 0.4, 0.5) becomes (0.3, 0.4, 0.5).
		return "#extension GL_OES_EGL_image_external : require\n"
				+ "precision mediump float;\n"
				+ "varying vec2 vTextureCoord;\n"
				+ "uniform samplerExternalOES sTexture;\n"
				+ "uniform int active;\n"
				+ "uniform float param_Threshold_50;\n"
				+ "void main() {\n"
				+ "    if (active==0) { gl_FragColor = texture2D(sTexture, vTextureCoord); return; }\n"
				+ "    vec4 c = texture2D(sTexture, vTextureCoord);\n"
				+ "    vec3 s = step(vec3(param_Threshold_50 / 100.0), c.rgb);\n"
				+ "    gl_FragColor = vec4(mix(c.rgb, 1.0 - c.rgb, s), c.a);\n"
				+ "}\n";
	}

	// BLUR: Gaussian blur over a 7x7 kernel with adjustable radius
	public static String blurShader() {
		// The tap step is one texel times 1 + radius/10, 4 at the default 30, so the 7x7 grid
		// reaches 12 texels from the center. Weights exp(-(i² + j²)/8) run from 1 at the center to
		// about 0.105 in a corner, and dividing by their total keeps brightness unchanged.
		return "#extension GL_OES_EGL_image_external : require\n"
				+ "precision mediump float;\n"
				+ "varying vec2 vTextureCoord;\n"
				+ "uniform samplerExternalOES sTexture;\n"
				+ "uniform int active;\n"
				+ "uniform float texelWidth;\n"
				+ "uniform float texelHeight;\n"
				+ "uniform float param_Radius_30;\n"
				+ "void main() {\n"
				+ "    if (active==0) { gl_FragColor = texture2D(sTexture, vTextureCoord); return; }\n"
				+ "    vec2 st = vec2(texelWidth, texelHeight) * (1.0 + param_Radius_30 / 10.0);\n"
				+ "    vec4 sum = vec4(0.0);\n"
				+ "    float total = 0.0;\n"
				+ "    for (int i = -3; i <= 3; i++) {\n"
				+ "        for (int j = -3; j <= 3; j++) {\n"
				+ "            float w = exp(-float(i * i + j * j) / 8.0);\n"
				+ "            sum += texture2D(sTexture, vTextureCoord + vec2(float(i), float(j)) * st) * w;\n"
				+ "            total += w;\n"
				+ "        }\n"
				+ "    }\n"
				+ "    gl_FragColor = sum / total;\n"
				+ "}\n";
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

	/**
	 * Null for every filter except RETRO.
	 */
	public ParticleEmitter getLinesNoiseGenerator() {
		return linesNoiseGenerator;
	}

	public List<ShaderUserParam> getShaderUserParams() {
		// One entry per declaration of the form uniform float param_Label_N; in the fragment
		// source, in source order, so the shader text itself defines the user controls and their
		// defaults.
		List<ShaderUserParam> userParams = new ArrayList<ShaderUserParam>();

		// Null program data or a null source gives an empty list rather than an exception.
		if (programData != null && programData.getSource() != null) {
			// The pattern needs a line break before the declaration and letters only in the label,
			// so a declaration on the first line, or a label with digits or underscores, is not
			// found. For uniform float param_Speed_50; group 1 is param_Speed_50, group 2
			// param_Speed and group 3 50. The pattern is compiled again on every call.
			Matcher m = Pattern.compile("[\\r\\n]+\\s*uniform\\s+float\\s+((param_[a-zA-Z]+)_(\\d+))\\s*;").matcher(programData.getSource());
			while (m.find()) {
				try {
					// A digit run too large for int makes parseInt throw NumberFormatException,
					// which is logged and that parameter skipped while the loop continues.
					userParams.add(new ShaderUserParam(m.group(1), Integer.parseInt(m.group(3)), m.group(2)));
				} catch(Exception e) {
					Log.e("Filter", "getShaderUserParams exception", e);
				}
			}
		}

		return userParams;
	}

	public boolean isUnlockedFor(Context context) {
		// Short-circuits: a free filter returns true without reading the context; otherwise Pro
		// status, the all-unlocked flag, the single rate-unlock filter, the used-filter set and
		// the single promo filter are tried in turn until one passes. == works because each enum
		// constant is a single instance.
		return free || ProStatus.isPro(context) || FilterUsageManager.isFreeUnlocked(context) || FilterUsageManager.getRateUnlockFilter(context) == this || FilterUsageManager.getUsedFilters(context).contains(this) || PromoFilterManager.getPromoFilter(context) == this;
	}

	public boolean usesLiveAnimation() {
		// A plain membership list; every filter not named here returns false, whatever its shader
		// does with time.
		return this == LOW_QUALITY || this == SNOW || this == DOTTED
				|| this == OLD_MOVIE || this == CAMERA_ROLL || this == PLASMA  || this == CIRCLES
				|| this == RAIN || this == MATRIX || this == VANGOGH

				|| this == WATER || this == ASCII_ART || this == DROSTE  || this == LSD || this == RIPPLE || this == PARTY
				|| this == MOIRE || this == WATERCOLOR;
	}

	public boolean isFreeTrialActive(Context context) {
		// Only filters in FREE_FILTERS can be in a trial; Arrays.asList builds a fixed-size view
		// on each call.
		if (!Arrays.asList(FREE_FILTERS).contains(this)){
			return false;
		}
		// Whole epoch seconds, the unit WEEK_SECONDS uses.
		long now = System.currentTimeMillis() / 1000;
		// The stored new-filters version must equal FREE_TRIAL_STATE exactly.
		if (FREE_TRIAL_STATE != FilterUsageManager.getNewFiltersVersion(context))
		    return false;
		// Inclusive limit: a stored start of 1000 keeps the trial active through now = 605800 and
		// ends it at 605801. A start later than now gives a negative difference, which also counts
		// as active.
		return (now - FilterUsageManager.getNewFiltersVersionUpdate(context)) <= WEEK_SECONDS;
	}

	public boolean isSupportedOnRenderer(String renderer) {
		renderer = renderer.toLowerCase(Locale.US);

		// Only WATERCOLOR is ever restricted here, and only on renderer strings containing the
		// vendor token it tests.
		if (this == Filter.WATERCOLOR && renderer.contains("adreno")) {
			// The last whitespace-separated word is read as a model number: a string ending in 330
			// gives 330 < 400 and returns false, while one ending in 540 passes.
			String[] renderParts = renderer.split("\\s+");
			if (renderParts.length > 0) {
				try {
					// A last word that is not a plain integer throws NumberFormatException, which
					// is swallowed, so unrecognised formats count as supported.
					int versionCode = Integer.parseInt(renderParts[renderParts.length-1]);
					if (versionCode < 400) {
						return false;
					}
				} catch(Throwable e) {
				}
			}
		}

		return true;
	}

	public boolean isSupportedByGlVersion(int glVersion) {
		// TWIRLS and WALLPAPER need major GL version 3 or higher; any other filter is accepted for
		// every value, including 0 or negative.
		if (this == Filter.TWIRLS || this == Filter.WALLPAPER)
			return glVersion >= 3;

		return true;
	}

	public boolean needsNoiseUpdates() {
		// True for exactly these six constants; RETRO is also the only one with a
		// linesNoiseGenerator.
		return this == RETRO || this == OLD_TV || this == GAMEBOY || this == OLD_MOVIE || this == CIRCLES
				|| this == PARTY;
	}

	/**
	 * True when the fragment shader asks for highp floats, which not every GPU offers there.
	 */
	public boolean needsHighPrecision() {
		// Matches only the precision statement, so a single highp qualifier on a local, as in
		// glitchShader, does not count; among the shader methods here only sepiaLinesShader sets
		// highp as the default. programData must not be null.
		return programData.getSource().contains("precision highp");
	}

	/**
	 * True when the fragment shader's uniform arrays hold more entries than the 16 fragment
	 * uniform vectors every GLES 2.0 device must offer. An array size may be a #define.
	 */
	public boolean needsManyUniforms() {
		// For color-matrix filters the GLSL is rebuilt by this call.
		String source = programData.getSource();
		// Matches declarations such as uniform float randoms[8] or uniform highp float x[N]: one
		// or more words between uniform and the name, then a size made of digits or an identifier.
		// Scalar uniforms and samplers are not counted.
		Matcher m = Pattern.compile("uniform\\s+(?:\\w+\\s+)+\\w+\\s*\\[\\s*(\\w+)\\s*\\]").matcher(source);
		int count = 0;
		while (m.find()) {
			String size = m.group(1);
			// A non-numeric size is looked up as a #define. The size is a word match, so it can go
			// into the pattern unescaped, and the trailing \s+ keeps LINES_SIZE from matching a
			// longer name such as LINES_SIZE2; an unknown name counts as 0.
			if (!size.matches("\\d+")) {
				Matcher define = Pattern.compile("#define\\s+" + size + "\\s+(\\d+)").matcher(source);
				size = define.find() ? define.group(1) : "0";
			}
			// Each array element counts as one uniform vector. starsShader declares four arrays of
			// 25, so 100 > 16 gives true; glitchShader's randoms[8] alone gives 8 and false.
			count += Integer.parseInt(size);
		}
		return count > MIN_FRAGMENT_UNIFORM_VECTORS;
	}

	/**
	 * Pairs a vertex source with a fragment source reached only through a ShaderSource, plus an
	 * extra texture id, so readers always get the provider's current output.
	 */
	public static class ShaderProgramData {
		public final String vertexSource;
		public final int textureResId;
		private final ShaderSource sourceProvider;

		public ShaderProgramData(String vertexSource, String fragmentSource) {
			// Passes texture id 0, which is never a valid Android resource id.
			this(vertexSource, fragmentSource, 0);
		}

		public String getSource() {
			// Delegates to the provider on every call; for color-matrix filters that rebuilds the
			// string each time.
			return sourceProvider.getSource();
		}

		public ShaderProgramData(String vertexSource, String fragmentSource, int textureResId) {
			// Adapts a fixed string to ShaderSource; the anonymous class captures fragmentSource
			// and returns that same reference on every call.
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
			this.vertexSource = vertexSource;
			this.sourceProvider = sourceProvider;
			this.textureResId = textureResId;
		}
	}

	/**
	 * Single-method interface, so the color-matrix constructor can supply it as a lambda.
	 */
	public interface ShaderSource {
		public String getSource();
	}



	/**
	 * One user-adjustable shader uniform as parsed by getShaderUserParams; Serializable, with
	 * fields that are a String, a float and a String.
	 */
	public static class ShaderUserParam implements Serializable {

		public final String paramName;
		/**
		 * A float even though parsed from an int, so a default of 50 becomes 50.0f.
		 */
		public final float initialValue;
		public final String resLabelName;


		/**
		 * initialValue is an Integer unboxed to float here, so a null argument throws
		 * NullPointerException; getShaderUserParams always passes a parsed value.
		 */
		public ShaderUserParam(String paramName, Integer initialValue, String resLabelName) {
			super();
			this.paramName = paramName;
			this.initialValue = initialValue;
			this.resLabelName = resLabelName;
		}

		public String resolveLabel(Context context) {
			// getIdentifier finds a string resource by its name, such as param_Speed, in the app's
			// own package, and returns 0 when none exists.
			int resId = context.getResources().getIdentifier(resLabelName, "string", context.getPackageName());
			if (resId!=0) {
				try {
					// A name that resolves but cannot be loaded gives null instead of falling back
					// to the raw name.
					return context.getString(resId);
				} catch (Resources.NotFoundException exception) {
					return null;
				}
			}
			// Without a matching resource the six-character param_ prefix is dropped, so
			// param_Speed becomes Speed; names without that prefix are returned as they are.
			if (resLabelName!=null && resLabelName.startsWith("param_")) {
				return resLabelName.substring(6);
			}
			return resLabelName;
		}

	}

}
