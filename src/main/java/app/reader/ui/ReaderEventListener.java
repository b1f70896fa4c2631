package app.reader.ui;

/**
 * Added and removed callbacks carry the affected ReaderEntry; onDisconnected carries nothing.
 */
public interface ReaderEventListener {

   void onDisconnected();

   void onReaderAdded(ReaderEntry reader);

   void onReaderRemoved(ReaderEntry reader);

}
