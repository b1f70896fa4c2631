/*
 * Holds a username together with the user's remember-me choice.
 */
package app.firsttimesetup;

public final class Credentials {
  public String username;
  public boolean rememberMe;
  
  public Credentials(String username, boolean rememberMe) {
    this.username = username;
    this.rememberMe = rememberMe;
  }
}
