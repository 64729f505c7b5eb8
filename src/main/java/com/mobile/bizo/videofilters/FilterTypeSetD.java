/*
 * Implements Filter.ShaderSource for a fourth group of nineteen filters, selected by a stored
 * index. Nineteen public constants, OPTION_0 to OPTION_18, provide one instance per index.
 * getSource switches on that index on every call and forwards to a static Filter method, so
 * nothing is cached here.
 */
package com.mobile.bizo.videofilters;

public final class FilterTypeSetD implements Filter.ShaderSource {
    /**
     * The numeric suffix of each OPTION constant is its index. Without an equals override, equal
     * indices on different instances do not make them equal.
     */
    public static final FilterTypeSetD OPTION_0 = new FilterTypeSetD(0);
    public static final FilterTypeSetD OPTION_1 = new FilterTypeSetD(1);
    public static final FilterTypeSetD OPTION_2 = new FilterTypeSetD(2);
    public static final FilterTypeSetD OPTION_3 = new FilterTypeSetD(3);
    public static final FilterTypeSetD OPTION_4 = new FilterTypeSetD(4);
    public static final FilterTypeSetD OPTION_5 = new FilterTypeSetD(5);
    public static final FilterTypeSetD OPTION_6 = new FilterTypeSetD(6);
    public static final FilterTypeSetD OPTION_7 = new FilterTypeSetD(7);
    public static final FilterTypeSetD OPTION_8 = new FilterTypeSetD(8);
    public static final FilterTypeSetD OPTION_9 = new FilterTypeSetD(9);
    public static final FilterTypeSetD OPTION_10 = new FilterTypeSetD(10);
    public static final FilterTypeSetD OPTION_11 = new FilterTypeSetD(11);
    public static final FilterTypeSetD OPTION_12 = new FilterTypeSetD(12);
    public static final FilterTypeSetD OPTION_13 = new FilterTypeSetD(13);
    public static final FilterTypeSetD OPTION_14 = new FilterTypeSetD(14);
    public static final FilterTypeSetD OPTION_15 = new FilterTypeSetD(15);
    public static final FilterTypeSetD OPTION_16 = new FilterTypeSetD(16);
    public static final FilterTypeSetD OPTION_17 = new FilterTypeSetD(17);
    public static final FilterTypeSetD OPTION_18 = new FilterTypeSetD(18);

    public final int index;

    /**
     * Stores the index as given; nothing limits it to the range of the constants.
     */
    public FilterTypeSetD(int index) {
        this.index = index;
    }

    @Override
    public final String getSource() {
        switch(this.index) {
            case 0:  return Filter.puzzlesShader();
            case 1:  return Filter.watercolorShader();
            case 2:  return Filter.soulShader();
            case 3:  return Filter.heartbeatShader();
            case 4:  return Filter.blackBodyShader();
            case 5:  return Filter.gloomyShader();
            case 6:  return Filter.twirlsShader();
            case 7:  return Filter.fisheyeShader();
            case 8:  return Filter.rustyShader();
            case 9:  return Filter.edgesShader();
            case 10: return Filter.psychedelicShader();
            case 11: return Filter.orangeTealShader();
            case 12: return Filter.bwStrobeShader();
            case 13: return Filter.whiteBalanceShader();
            case 14: return Filter.crtShader();
            case 15: return Filter.retroShader();
            case 16: return Filter.fireShader();
            case 17: return Filter.tilesShader();
            // Used for index 18 and for any index with no case of its own, including negatives, so
            // nightVisionShader is the fallback.
            default: return Filter.nightVisionShader();
        }
    }
}
