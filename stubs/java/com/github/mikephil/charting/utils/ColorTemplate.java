// Stand-in for MPAndroidChart (com.github.mikephil.charting), written for this project; not the library's code.
package com.github.mikephil.charting.utils;

public class ColorTemplate {
    public static final int[] VORDIPLOM_COLORS = {0xFF3F7FBF, 0xFFE8A030, 0xFF50A050, 0xFF9060B0, 0xFFD0C040};
    public static final int[] JOYFUL_COLORS = {0xFF40B0B0, 0xFF906040, 0xFFE070A0, 0xFF7080A0, 0xFF80C0E0};
}
