package app.chart.format;

import e.d.a.a.f.d_2;

/**
 * Axis value formatter that maps an index to its date label.
 */
public class LabelAxisFormatter extends d_2 {
    public final ReportingFragment config;

    public LabelAxisFormatter(ReportingFragment config) {
        super();
        this.config = config;
    }

    @Override
    public String b(float value) {
        // check chart index bounds
        if (value >= 0 && value < config.dateLabels.length) {
            return config.dateLabels[(int) value];
        } else {
            return "";
        }
    }
}
