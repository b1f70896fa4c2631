package app.roam.model;

import app.money.imaging.Logger;

import java.util.Locale;

public class LanguageTag
{
    public String language;
    public String country;

    public Locale locale;

    /**
     * Initializes a new instance based on a formatted string such as:<br/>
     * <code>LanguageTag tag = new LanguageTag("en_US")</code><br/>
     * The language and the country may be separated by an underscore, a dash or a space.
     * @param tag - A language / country identifier
     */
    public LanguageTag(String tag)
    {
        String separator;

        if (tag != null)
        {
            // Underscore wins over dash, and dash over space, so "en_US-x" splits into en and
            // US-x. With no separator present, the whole tag becomes the language.
            separator = tag.contains("_")
                    ? "_"
                    : tag.contains("-")
                    ? "-"
                    : " ";

            String[] tagParts = tag.split(separator);
            if (tagParts.length >= 1)
            {
                this.language = tagParts[0];
            }

            if (tagParts.length >= 2)
            {
                this.country = tagParts[1];
            }

            if (tagParts.length >= 3)
            {
                // Parts beyond the second are logged and ignored.
                Logger.debug("Cannot format all of: " + tag);
            }
        }
    }

    public Locale getLocale()
    {
        // Built once and cached, so later changes to language or country don't update it. A null
        // language gives null, which is not cached.
        if (this.locale == null)
        {
            this.locale = (this.language != null)
                    ? (this.country == null)
                    ? new Locale(this.language)
                    : new Locale(this.language, this.country)
                    : null;
        }
        return this.locale;
    }
}
