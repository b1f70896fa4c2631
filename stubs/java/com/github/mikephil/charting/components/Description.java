// Stand-in for MPAndroidChart's Description (com.github.mikephil.charting.components): the app only clears it (null).
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
