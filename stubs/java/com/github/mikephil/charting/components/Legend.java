// Stand-in for MPAndroidChart's Legend (com.github.mikephil.charting.components): only switched on or off by the app.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
