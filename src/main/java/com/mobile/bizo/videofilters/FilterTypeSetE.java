package com.mobile.bizo.videofilters;

/**
 * Maps an index to one of Filter's shader sources; OPTION_0 to OPTION_18 are the instances
 * matching the switch.
 */
public final class FilterTypeSetE implements Filter.ShaderSource {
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
     * Any int is accepted. Equality is by reference, so a freshly built instance never equals the
     * matching OPTION constant.
     */
    public FilterTypeSetE(int index) {
        this.index = index;
    }

    @Override
    public final String getSource() {
        // Filter is asked for the source on each call; nothing is cached here.
        switch(this.index) {
            case 0:  return Filter.publicShaderT0();
            case 1:  return Filter.publicShaderS();
            case 2:  return Filter.publicShaderY();
            case 3:  return Filter.publicShaderLk();
            case 4:  return Filter.publicShaderLi();
            case 5:  return Filter.publicShaderLs();
            case 6:  return Filter.publicShaderU();
            case 7:  return Filter.publicShaderW();
            case 8:  return Filter.publicShaderO0();
            case 9:  return Filter.publicShaderLa0();
            case 10: return Filter.publicShaderLp();
            case 11: return Filter.publicShaderV();
            case 12: return Filter.publicShaderV0();
            case 13: return Filter.publicShaderJ0();
            case 14: return Filter.publicShaderLm0();
            case 15: return Filter.publicShaderI();
            case 16: return Filter.publicShaderLs0();
            case 17: return Filter.publicShaderX0();
            // Handles index 18 and any out-of-range index, such as -3 or 19, so getSource always
            // returns a value.
            default: return Filter.publicShaderLc0();
        }
    }
}
