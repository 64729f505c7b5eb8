package com.mobile.bizo.videofilters;

/**
 * Maps an index to one of Filter's shader sources; OPTION_0 to OPTION_18 cover every case of the
 * switch.
 */
public final class FilterTypeSetA implements Filter.ShaderSource {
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
     * Any int is accepted. There is no equals override, so a new instance is never equal to the
     * OPTION constant with the same index.
     */
    public FilterTypeSetA(int index) {
        this.index = index;
    }

    @Override
    public final String getSource() {
        // The source is looked up on every call rather than stored.
        switch(this.index) {
            case 0:  return Filter.publicShaderLb();
            case 1:  return Filter.publicShaderC0();
            case 2:  return Filter.publicShaderY0();
            case 3:  return Filter.publicShaderLz0();
            case 4:  return Filter.publicShaderLx();
            case 5:  return Filter.publicShaderN0();
            case 6:  return Filter.publicShaderQ0();
            case 7:  return Filter.publicShaderLh0();
            case 8:  return Filter.publicShaderLl();
            case 9:  return Filter.publicShaderLv0();
            case 10: return Filter.publicShaderLt0();
            case 11: return Filter.publicShaderS0();
            case 12: return Filter.publicShaderL();
            case 13: return Filter.publicShaderK();
            case 14: return Filter.publicShaderT();
            case 15: return Filter.publicShaderH();
            case 16: return Filter.publicShaderP0();
            case 17: return Filter.publicShaderLj();
            // Index 18 and every out-of-range value, negative or above 18, land here. For example,
            // new FilterTypeSetA(42) yields the same source as OPTION_18.
            default: return Filter.publicShaderLr0();
        }
    }
}
