/*
 * Lists four session request kinds; ordinals follow declaration order, starting at 0.
 */
package app.gateway;

public enum SessionRequestType {
    DownloadSettings,
    InitiateSession,
    InitiateUserSetting,
    Ping;

    private SessionRequestType() {
    }
}
