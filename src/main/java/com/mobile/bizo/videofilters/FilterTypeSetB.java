/*
 * Gives a Filter.ShaderSource for a second group of nineteen shaders, chosen by a stored index.
 * OPTION_0 to OPTION_18 are ready-made instances for each index. Each getSource call runs the
 * switch again and returns whatever the matching static Filter method produces.
 */
package com.mobile.bizo.videofilters;

public final class FilterTypeSetB implements Filter.ShaderSource {
    /**
     * Each constant's index equals its numeric suffix. Because the class declares no equals,
     * comparing against a constant by identity fails for instances made through the public
     * constructor.
     */
    public static final FilterTypeSetB OPTION_0 = new FilterTypeSetB(0);
    public static final FilterTypeSetB OPTION_1 = new FilterTypeSetB(1);
    public static final FilterTypeSetB OPTION_2 = new FilterTypeSetB(2);
    public static final FilterTypeSetB OPTION_3 = new FilterTypeSetB(3);
    public static final FilterTypeSetB OPTION_4 = new FilterTypeSetB(4);
    public static final FilterTypeSetB OPTION_5 = new FilterTypeSetB(5);
    public static final FilterTypeSetB OPTION_6 = new FilterTypeSetB(6);
    public static final FilterTypeSetB OPTION_7 = new FilterTypeSetB(7);
    public static final FilterTypeSetB OPTION_8 = new FilterTypeSetB(8);
    public static final FilterTypeSetB OPTION_9 = new FilterTypeSetB(9);
    public static final FilterTypeSetB OPTION_10 = new FilterTypeSetB(10);
    public static final FilterTypeSetB OPTION_11 = new FilterTypeSetB(11);
    public static final FilterTypeSetB OPTION_12 = new FilterTypeSetB(12);
    public static final FilterTypeSetB OPTION_13 = new FilterTypeSetB(13);
    public static final FilterTypeSetB OPTION_14 = new FilterTypeSetB(14);
    public static final FilterTypeSetB OPTION_15 = new FilterTypeSetB(15);
    public static final FilterTypeSetB OPTION_16 = new FilterTypeSetB(16);
    public static final FilterTypeSetB OPTION_17 = new FilterTypeSetB(17);
    public static final FilterTypeSetB OPTION_18 = new FilterTypeSetB(18);

    public final int index;

    /**
     * Takes any index without checking; only 0 to 17 have their own case.
     */
    public FilterTypeSetB(int index) {
        this.index = index;
    }

    @Override
    public final String getSource() {
        switch(this.index) {
            case 0:  return Filter.meltingShader();
            case 1:  return Filter.infraredShader();
            case 2:  return Filter.partyShader();
            case 3:  return Filter.colorWheelShader();
            case 4:  return Filter.polygonsShader();
            case 5:  return Filter.dispersionShader();
            case 6:  return Filter.warpShader();
            case 7:  return Filter.drosteShader();
            case 8:  return Filter.glitchShader();
            case 9:  return Filter.radialBlurShader();
            case 10: return Filter.rainShader();
            case 11: return Filter.ultravioletShader();
            case 12: return Filter.stainedGlassShader();
            case 13: return Filter.pixelationShader();
            case 14: return Filter.oldMovieShader();
            case 15: return Filter.snowShader();
            case 16: return Filter.crossStitchingShader();
            case 17: return Filter.spyglassShader();
            // Index 18 lands here, and so does any index outside 0 to 17, so hyperdriveShader is
            // the catch-all.
            default: return Filter.hyperdriveShader();
        }
    }
}
