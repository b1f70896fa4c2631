package app.reader.ui;

import app.money.imaging.BitmapLoader;

// Forwards a received path to the owning activity.

public final class StatusMessageForwarder implements BitmapLoader.PathCallback {

  public final BaseReaderActivity owner;
  /**
   * Each path is passed unchanged to owner.showImage, on the thread that calls onPathReceived.
   */
  public StatusMessageForwarder(BaseReaderActivity owner) {this.owner = owner;}

  @Override
  public final void onPathReceived(String path) {owner.showImage(path);}

}
