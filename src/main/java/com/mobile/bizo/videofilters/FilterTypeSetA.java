/*
 * Maps an integer index to one of nineteen shader source strings that static methods of Filter
 * return, as a Filter.ShaderSource. The shared OPTION constants cover indices 0 to 18. getSource
 * picks the method with a switch on every call, so the string always comes from Filter and none is
 * kept here.
 */
package com.mobile.bizo.videofilters;

public final class FilterTypeSetA implements Filter.ShaderSource {
    /**
     * OPTION_n holds index n. No equals is declared, so an instance built separately with the same
     * index is a different object from the constant.
     */
    public static final FilterTypeSetA OPTION_0 = new FilterTypeSetA(0);
    public static final FilterTypeSetA OPTION_1 = new FilterTypeSetA(1);
    public static final FilterTypeSetA OPTION_2 = new FilterTypeSetA(2);
    public static final FilterTypeSetA OPTION_3 = new FilterTypeSetA(3);
    public static final FilterTypeSetA OPTION_4 = new FilterTypeSetA(4);
    public static final FilterTypeSetA OPTION_5 = new FilterTypeSetA(5);
    public static final FilterTypeSetA OPTION_6 = new FilterTypeSetA(6);
    public static final FilterTypeSetA OPTION_7 = new FilterTypeSetA(7);
    public static final FilterTypeSetA OPTION_8 = new FilterTypeSetA(8);
    public static final FilterTypeSetA OPTION_9 = new FilterTypeSetA(9);
    public static final FilterTypeSetA OPTION_10 = new FilterTypeSetA(10);
    public static final FilterTypeSetA OPTION_11 = new FilterTypeSetA(11);
    public static final FilterTypeSetA OPTION_12 = new FilterTypeSetA(12);
    public static final FilterTypeSetA OPTION_13 = new FilterTypeSetA(13);
    public static final FilterTypeSetA OPTION_14 = new FilterTypeSetA(14);
    public static final FilterTypeSetA OPTION_15 = new FilterTypeSetA(15);
    public static final FilterTypeSetA OPTION_16 = new FilterTypeSetA(16);
    public static final FilterTypeSetA OPTION_17 = new FilterTypeSetA(17);
    public static final FilterTypeSetA OPTION_18 = new FilterTypeSetA(18);

    public final int index;

    /**
     * Accepts any int; a value outside 0 to 17 reaches the default branch.
     */
    public FilterTypeSetA(int index) {
        this.index = index;
    }

    @Override
    public final String getSource() {
        switch(this.index) {
            case 0:  return Filter.sandstormShader();
            case 1:  return Filter.knittedShader();
            case 2:  return Filter.infinityShader();
            case 3:  return Filter.wispsShader();
            case 4:  return Filter.splitColorShader();
            case 5:  return Filter.commodoreShader();
            case 6:  return Filter.earthquakeShader();
            case 7:  return Filter.wavyShader();
            case 8:  return Filter.lsdShader();
            case 9:  return Filter.laplaceShader();
            case 10: return Filter.circlesShader();
            case 11: return Filter.waterShader();
            case 12: return Filter.spiralsShader();
            case 13: return Filter.posterizationShader();
            case 14: return Filter.oldTvShader();
            case 15: return Filter.lowQualityShader();
            case 16: return Filter.dottedShader();
            case 17: return Filter.desyncShader();
            // Reached by index 18 and by every unlisted index, negatives included, so blurShader
            // is the fallback.
            default: return Filter.blurShader();
        }
    }
}
