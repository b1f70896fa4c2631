package app.reader.ui;

/**
 * Added and removed callbacks carry the affected ResultCallback; onDisconnected carries nothing.
 */
public interface ReaderEventListener {

   void onDisconnected();

   void onReaderAdded(ResultCallback reader);

   void onReaderRemoved(ResultCallback reader);

}
