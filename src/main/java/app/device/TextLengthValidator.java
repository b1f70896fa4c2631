package app.device;

public final class TextLengthValidator extends InputConstants {

    /**
     * Null is rejected; length must be MIN_LENGTH to 255 inclusive, fully matching INPUT_PATTERN.
     */
    public boolean isValid(String text) {

        boolean isValidLength = false;

        if (text != null) {
            isValidLength = text.length() >= MIN_LENGTH && text.length() <= 255
                    && INPUT_PATTERN.matcher(text).matches();
        }
        return isValidLength;
    }
}
