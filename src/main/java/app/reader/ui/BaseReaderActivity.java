package app.reader.ui;

import android.graphics.Bitmap;

import app.firsttimesetup.BaseProgressActivity;

public abstract class BaseReaderActivity extends BaseProgressActivity {

   public interface BitmapCallback {
      void onBitmapLoaded(Bitmap bitmap);
   }

   public interface DialogResultHandler {
   }
}
