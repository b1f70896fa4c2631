package app.payment.tender;

/**
 * Available tip options.
 */
public class TipOptions
{
    /**
     * All fields are final and set once in the constructor, so an instance never changes.
     */
    public final boolean enabled;
    public final boolean customEnabled;
    public final String customLabel;
    public final boolean percentEnabled;
    public final String percentLabel;
    public final boolean flatEnabled;
    public final String flatLabel;

    public TipOptions(boolean enabled, boolean customEnabled, String customLabel, boolean percentEnabled, String percentLabel, boolean flatEnabled,
        String flatLabel)
    {
        this.enabled = enabled;
        this.customEnabled = customEnabled;
        this.customLabel = customLabel;
        this.percentEnabled = percentEnabled;
        this.percentLabel = percentLabel;
        this.flatEnabled = flatEnabled;
        this.flatLabel = flatLabel;
    }
}
