/*
 * Holds five-colour chart palettes whose shades differ from MPAndroidChart's real ColorTemplate,
 * which also offers helper methods and further palettes.
 */
package com.github.mikephil.charting.utils;

import android.graphics.Color;

/*
 * Stand-in for MPAndroidChart v3 (com.github.mikephil.charting), which is not served on Maven
 * Central: palettes of five colours each, told apart by hue, light enough for dark text.
 */
public class ColorTemplate {
    public static final int[] VORDIPLOM_COLORS = {
            Color.rgb(166, 206, 227), Color.rgb(178, 223, 138), Color.rgb(251, 154, 153), Color.rgb(253, 191, 111), Color.rgb(202, 178, 214)};
    public static final int[] JOYFUL_COLORS = {
            Color.rgb(255, 230, 120), Color.rgb(120, 220, 200), Color.rgb(250, 140, 200), Color.rgb(150, 180, 250), Color.rgb(255, 170, 90)};
    public static final int[] LIBERTY_COLORS = {
            Color.rgb(200, 230, 240), Color.rgb(140, 190, 200), Color.rgb(220, 210, 170), Color.rgb(180, 160, 200), Color.rgb(230, 180, 160)};
    public static final int[] PASTEL_COLORS = {
            Color.rgb(210, 240, 210), Color.rgb(240, 210, 230), Color.rgb(230, 230, 190), Color.rgb(200, 210, 240), Color.rgb(240, 220, 200)};
    public static final int[] COLORFUL_COLORS = {
            Color.rgb(230, 80, 80), Color.rgb(80, 170, 230), Color.rgb(240, 200, 60), Color.rgb(110, 200, 110), Color.rgb(190, 120, 220)};
}
