/*
 * Supplies shader source for a third group of nineteen filters through Filter.ShaderSource, keyed
 * by an index fixed at construction. The constants OPTION_0 to OPTION_18 pre-build one instance
 * per index. getSource does not store its result and calls the matching Filter method on every
 * request.
 */
package com.mobile.bizo.videofilters;

public final class FilterTypeSetC implements Filter.ShaderSource {
    /**
     * OPTION_n carries index n; these are shared instances, and a new FilterTypeSetC with the same
     * index is a separate object because no equals is declared.
     */
    public static final FilterTypeSetC OPTION_0 = new FilterTypeSetC(0);
    public static final FilterTypeSetC OPTION_1 = new FilterTypeSetC(1);
    public static final FilterTypeSetC OPTION_2 = new FilterTypeSetC(2);
    public static final FilterTypeSetC OPTION_3 = new FilterTypeSetC(3);
    public static final FilterTypeSetC OPTION_4 = new FilterTypeSetC(4);
    public static final FilterTypeSetC OPTION_5 = new FilterTypeSetC(5);
    public static final FilterTypeSetC OPTION_6 = new FilterTypeSetC(6);
    public static final FilterTypeSetC OPTION_7 = new FilterTypeSetC(7);
    public static final FilterTypeSetC OPTION_8 = new FilterTypeSetC(8);
    public static final FilterTypeSetC OPTION_9 = new FilterTypeSetC(9);
    public static final FilterTypeSetC OPTION_10 = new FilterTypeSetC(10);
    public static final FilterTypeSetC OPTION_11 = new FilterTypeSetC(11);
    public static final FilterTypeSetC OPTION_12 = new FilterTypeSetC(12);
    public static final FilterTypeSetC OPTION_13 = new FilterTypeSetC(13);
    public static final FilterTypeSetC OPTION_14 = new FilterTypeSetC(14);
    public static final FilterTypeSetC OPTION_15 = new FilterTypeSetC(15);
    public static final FilterTypeSetC OPTION_16 = new FilterTypeSetC(16);
    public static final FilterTypeSetC OPTION_17 = new FilterTypeSetC(17);
    public static final FilterTypeSetC OPTION_18 = new FilterTypeSetC(18);

    public final int index;

    /**
     * Any int is accepted; indices without their own case end up at default.
     */
    public FilterTypeSetC(int index) {
        this.index = index;
    }

    @Override
    public final String getSource() {
        switch(this.index) {
            // Index 0 selects noFilterShader, which is what OPTION_0 returns.
            case 0:  return Filter.noFilterShader();
            case 1:  return Filter.hypnoticShader();
            case 2:  return Filter.embossedShader();
            case 3:  return Filter.moireShader();
            case 4:  return Filter.drunkShader();
            case 5:  return Filter.moltenGoldShader();
            case 6:  return Filter.dawnBringerShader();
            case 7:  return Filter.beveledShader();
            case 8:  return Filter.wallpaperShader();
            case 9:  return Filter.seventiesShader();
            case 10: return Filter.plasmaShader();
            case 11: return Filter.glitchColorShader();
            case 12: return Filter.bwLightShader();
            case 13: return Filter.vanGoghShader();
            case 14: return Filter.gameBoyShader();
            case 15: return Filter.oldPhotoShader();
            case 16: return Filter.frostedGlassShader();
            case 17: return Filter.crossHatchingShader();
            // Covers index 18 and every value outside 0 to 17, so thermalShader is what unlisted
            // indices get.
            default: return Filter.thermalShader();
        }
    }
}
