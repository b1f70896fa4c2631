package app.device;

import android.util.Patterns;

import java.util.regex.Pattern;

/** Limits shared by the e-mail input validators. */
public class InputConstants {

    public static final Pattern INPUT_PATTERN = Patterns.EMAIL_ADDRESS;

    /** The shortest address the pattern accepts, e.g. "a@b.c". */
    public static final int MIN_EMAIL_LENGTH = 5;

    public static final int MIN_LENGTH = MIN_EMAIL_LENGTH;
}
