/*
 * Chooses among the last group of nineteen shader sources shown here, by index, for
 * Filter.ShaderSource. Callers normally use the shared OPTION_0 to OPTION_18 instances, whose
 * index matches their name. getSource re-runs its switch on every call and returns the string from
 * the matching static Filter method.
 */
package com.mobile.bizo.videofilters;

public final class FilterTypeSetE implements Filter.ShaderSource {
    /**
     * One shared instance per index from 0 to 18. Since equals is not declared, instances compare
     * by identity, not by index.
     */
    public static final FilterTypeSetE OPTION_0 = new FilterTypeSetE(0);
    public static final FilterTypeSetE OPTION_1 = new FilterTypeSetE(1);
    public static final FilterTypeSetE OPTION_2 = new FilterTypeSetE(2);
    public static final FilterTypeSetE OPTION_3 = new FilterTypeSetE(3);
    public static final FilterTypeSetE OPTION_4 = new FilterTypeSetE(4);
    public static final FilterTypeSetE OPTION_5 = new FilterTypeSetE(5);
    public static final FilterTypeSetE OPTION_6 = new FilterTypeSetE(6);
    public static final FilterTypeSetE OPTION_7 = new FilterTypeSetE(7);
    public static final FilterTypeSetE OPTION_8 = new FilterTypeSetE(8);
    public static final FilterTypeSetE OPTION_9 = new FilterTypeSetE(9);
    public static final FilterTypeSetE OPTION_10 = new FilterTypeSetE(10);
    public static final FilterTypeSetE OPTION_11 = new FilterTypeSetE(11);
    public static final FilterTypeSetE OPTION_12 = new FilterTypeSetE(12);
    public static final FilterTypeSetE OPTION_13 = new FilterTypeSetE(13);
    public static final FilterTypeSetE OPTION_14 = new FilterTypeSetE(14);
    public static final FilterTypeSetE OPTION_15 = new FilterTypeSetE(15);
    public static final FilterTypeSetE OPTION_16 = new FilterTypeSetE(16);
    public static final FilterTypeSetE OPTION_17 = new FilterTypeSetE(17);
    public static final FilterTypeSetE OPTION_18 = new FilterTypeSetE(18);

    public final int index;

    /**
     * Does not validate the index; any value outside 0 to 17 reaches the default case.
     */
    public FilterTypeSetE(int index) {
        this.index = index;
    }

    @Override
    public final String getSource() {
        switch(this.index) {
            case 0:  return Filter.discoShader();
            case 1:  return Filter.glowingShader();
            case 2:  return Filter.rippleShader();
            case 3:  return Filter.cameraRollShader();
            case 4:  return Filter.lightLeakShader();
            case 5:  return Filter.blueShader();
            case 6:  return Filter.asciiArtShader();
            case 7:  return Filter.highSpeedShader();
            case 8:  return Filter.bokehShader();
            case 9:  return Filter.sketchShader();
            case 10: return Filter.bleachShader();
            case 11: return Filter.fresnelShader();
            case 12: return Filter.matrixRainShader();
            case 13: return Filter.toonifyShader();
            case 14: return Filter.vcrShader();
            case 15: return Filter.starsShader();
            case 16: return Filter.halftoneShader();
            case 17: return Filter.tvShopShader();
            // Taken for index 18 and every other unlisted index, so solarizationShader is the
            // catch-all.
            default: return Filter.solarizationShader();
        }
    }
}
