/* Stand-in for MPAndroidChart 2.x's Highlight: the selected value, which the stand-in never sets. */
package com.github.mikephil.charting.highlight;

public class Highlight {
}
