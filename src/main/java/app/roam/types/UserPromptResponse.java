/*
 * Three data-less constants whose ordinals run 0 to 2.
 */
package app.roam.types;

public enum UserPromptResponse
{
    Cancel,
    Confirm,
    Restart
}
