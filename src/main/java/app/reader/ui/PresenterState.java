/*
 * Marker for presenter state that is Serializable so it can be stored.
 */
package app.reader.ui;

import java.io.Serializable;

public interface PresenterState extends Serializable {
}
