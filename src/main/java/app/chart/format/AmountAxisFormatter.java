package app.chart.format;

import com.github.mikephil.charting.formatter.ValueFormatter;
import app.data.types.TotalsType;

/**
 * Axis value formatter. Formats values as amounts if the chart type is {@link
 * TotalsType#Revenue}, otherwise as counts.
 */
public class AmountAxisFormatter extends ValueFormatter {
    public final ReportingFragment config;

    public AmountAxisFormatter(ReportingFragment config) {
        super();
        this.config = config;
    }

    @Override
    public String getFormattedValue(float value) {
        // The float is passed on as text, so 1250f arrives as "1250.0". Only Revenue charts are
        // formatted as amounts.
        return (config.chartType == TotalsType.Revenue)
                ? config.formatAmount(Float.toString(value), true)
                : config.formatCount(Float.toString(value));
    }
}
