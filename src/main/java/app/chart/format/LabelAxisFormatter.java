package app.chart.format;

import com.github.mikephil.charting.formatter.ValueFormatter;

/**
 * Axis value formatter that maps an index to its date label.
 */
public class LabelAxisFormatter extends ValueFormatter {
    public final ReportingFragment config;

    public LabelAxisFormatter(ReportingFragment config) {
        super();
        this.config = config;
    }

    @Override
    public String getFormattedValue(float value) {
        // check chart index bounds
        if (value >= 0 && value < config.dateLabels.length) {
            return config.dateLabels[(int) value];
        } else {
            return "";
        }
    }
}
