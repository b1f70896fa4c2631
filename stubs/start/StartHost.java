/*
 * Stand-in for the Android system that starts the app (the start host; not a test, CI's test run leaves it out).
 * Under Robolectric it boots the manifest's Application, then the launcher activity, follows the activities the app
 * starts (and runs the services it starts), prints each screen (visible texts with their view ids, a toggle's [on] or [off],
 * open dialogs too), saves a PNG of it under
 * target/start/, and replays a steps file given by -Dstart.steps=FILE, one step a line:
 *   type ID TEXT | enter ID | click ID | click "TEXT" | pick ID ROW | back | draw ID | wait [MS] | network on|off | launch
 *   | gallery FILE | content OP URI [SELECTION|-] [ARG...] [COLUMN=VALUE...] | # comment
 *   | bluetooth on|off | bluetooth reader NAME ADDRESS | headset in|out | usb in|out | reader MODEL [SERIAL] | firmware VERSION
 *   | permission allow|deny | camera TEXT | sce sale|auth|refund AMOUNT | charge PAN EXPIRY | card chip|tap|swipe|keyed [PAN EXPIRY] | card out
 * (enter presses the keyboard's Enter key in a text field; a click on a disabled or unclickable view does nothing, as a tap wouldn't;
 * draw runs a finger across the view, as a signature;
 * network switches the device's connection; launch starts the launcher activity again, as a tap on the app icon;
 * gallery puts a gallery app on the device holding the picture FILE, which answers the app's image picks with it;
 * content calls a content provider as another app would, as the system's content command: OP is query, insert, update
 * or delete, and the answer is printed;
 * bluetooth switches the radio, or puts a discoverable Bluetooth device of that name and address in range, which every
 * scan running at the end of a step finds before the scan ends; headset plugs a reader into the audio jack or pulls it;
 * usb attaches or detaches a USB reader (vendor 9969); reader sets the model (and serial number) of the reader stand-in
 * that answers over every link (com.landicorp.emv.comm.api.StandInReader); card presents a card to that reader (a chip card with
 * two applications stays inserted until `card out`; a tapped or swiped card is read once; a keyed card is typed on a PIN pad
 * reader's keypad, taken once when the reader asks for it; the card number and the expiry MMYY
 * default to 4111111111111111 and 1230); firmware publishes a reader user firmware of that version on
 * the gateway's web server (GatewayWebServer); permission answers the app's last permission request, the app
 * pausing and resuming around the system's prompt; camera shows the device's back camera a QR code holding TEXT, one
 * preview frame to the camera the screen has open; sce starts the payment SDK's secure card entry for AMOUNT dollars
 * from the screen shown, as another app would (README's example), and charge types a card into its page and presses
 * Charge; the result the SDK hands back is printed).
 * The servers the app reaches by URL run on 127.0.0.1 (GatewayWebServer); web views finish loading as the system's would.
 * -Dstart.data=DIR seeds the databases an earlier app version left on the device: each DIR/NAME.sql runs into database NAME.
 * Receipt printers: `printer NAME ADDRESS` turns Bluetooth on and pairs the device, in its Bluetooth settings, with a receipt printer of
 * model NAME at ADDRESS, the printer stand-in (standin.BluetoothReceiptPrinter) behind its serial link, which writes what
 * it receives to target/printer/NAME.bin; `printer off` switches it off. `sale AMOUNT` makes a keyed card sale of AMOUNT
 * (dollars) through the payment SDK and its gateway stand-in, so that history holds a transaction; `sale AMOUNT cash` a cash
 * sale, stored (store and forward) while the network is off; an e-mail address sends its receipt there; `-Nd` takes it N days
 * ago, `xN` N times.
 * `pick` reaches the AdapterView inside a list that wraps one (sticky headers); `scroll ID ROW` scrolls such a list to ROW;
 * `date ID N` turns a date picker to N days before today. The app's notifications are printed with each screen.
 * `view URI`: another app starts the activity that takes a VIEW intent of URI, for a result; the result the app hands back
 * to it is printed once that activity finishes (an activity of the app started for a result hands it to the one under it).
 * What the app-link callback URLs of GatewayWebServer received is printed with each screen.
 * `reader MODEL SERIAL nokey`: the reader stand-in lacks its transaction key; the key server stand-in (standin.KeyServer)
 * listens on 127.0.0.1, at the address the reader names for its remote key injection.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.AudioManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartHost {
  private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
  /** The intent each activity was started with; the one another app started by `view`. */
  private final java.util.Map<Activity, Intent> started = new java.util.HashMap<>();
  private Activity viewed;
  private int callbacksShown;
  private int shot;
  private File gallery;

  @Test
  public void start() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    System.out.println("== application " + app.getClass().getName() + " created");
    com.alnolix.mpos.sdk.jni.GatewayWebServer.start();
    // the device has a back camera
    org.robolectric.shadows.ShadowCamera.addCameraInfo(0, new android.hardware.Camera.CameraInfo());
    String data = System.getProperty("start.data");
    if (data != null && !data.isEmpty()) {
      seed(app, new File(data));
    }
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    System.out.println("== launcher " + launch.getComponent().getClassName());
    open(launch);
    settle(500);
    print("start");
    String steps = System.getProperty("start.steps");
    if (steps == null || steps.isEmpty()) {
      return;
    }
    for (String line : Files.readAllLines(new File(steps).toPath())) {
      line = line.trim();
      if (line.isEmpty() || line.startsWith("#")) {
        continue;
      }
      System.out.println("\n>> " + line);
      step(line);
      print(line);
    }
  }

  private static void seed(Application app, File dir) throws Exception {
    for (File sql : dir.listFiles((d, n) -> n.endsWith(".sql"))) {
      String name = sql.getName().substring(0, sql.getName().length() - 4);
      File file = app.getDatabasePath(name);
      file.getParentFile().mkdirs();
      try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null)) {
        for (String statement : new String(Files.readAllBytes(sql.toPath()), StandardCharsets.UTF_8).split(";\\s*\n")) {
          if (!statement.trim().isEmpty()) {
            db.execSQL(statement);
          }
        }
      }
      System.out.println("== database " + name + " seeded from " + sql);
    }
  }

  private void open(Intent intent) throws ClassNotFoundException {
    @SuppressWarnings("unchecked")
    Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
      // a new task: the activities under it are gone, as on a device
      while (!stack.isEmpty()) {
        stack.pop().pause().stop().destroy();
      }
    }
    ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
    started.put(controller.get(), intent);
    stack.push(controller.setup().visible());
  }

  private Activity current() {
    return stack.peek().get();
  }

  private void step(String line) throws Exception {
    String[] w = line.split("\\s+", 3);
    Activity a = current();
    switch (w[0]) {
      case "printer":
        printer(w);
        break;
      case "sale":
        sale(line.split("\\s+"));
        break;
      case "scroll":
        View scrolled = find(w[1]);
        ((AdapterView<?>) (scrolled instanceof AdapterView ? scrolled : ((ViewGroup) scrolled).getChildAt(0))).setSelection(Integer.parseInt(w[2]));
        break;
      case "date":
        java.util.Calendar day = java.util.Calendar.getInstance();
        day.add(java.util.Calendar.DATE, -Integer.parseInt(w[2]));
        ((android.widget.DatePicker) find(w[1])).updateDate(day.get(java.util.Calendar.YEAR), day.get(java.util.Calendar.MONTH),
            day.get(java.util.Calendar.DAY_OF_MONTH));
        break;
      case "type":
        ((EditText) find(w[1])).setText(w.length > 2 ? w[2] : "");
        break;
      case "enter":
        ((TextView) find(w[1])).onEditorAction(EditorInfo.IME_NULL);
        break;
      case "click":
        View v = line.contains("\"") ? findText(line.substring(line.indexOf('"') + 1, line.lastIndexOf('"'))) : find(w[1]);
        if (!v.isEnabled() || !v.isClickable() && v.hasOnClickListeners()) {
          System.out.println("== " + name(v) + (v.isEnabled() ? " takes no taps" : " is disabled"));
          break;
        }
        if (!v.performClick() && v.getParent() instanceof AdapterView) {
          AdapterView<?> list = (AdapterView<?>) v.getParent();
          int pos = list.getPositionForView(v);
          list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
        }
        break;
      case "pick":
        View listView = find(w[1]);
        // a list that wraps its AdapterView (sticky headers) is picked in through it
        AdapterView<?> list = (AdapterView<?>) (listView instanceof AdapterView ? listView : ((ViewGroup) listView).getChildAt(0));
        int row = Integer.parseInt(w[2]);
        View rowView = list.getChildAt(row - list.getFirstVisiblePosition());
        list.performItemClick(rowView, row, list.getItemIdAtPosition(row));
        break;
      case "back":
        a.onBackPressed();
        break;
      case "draw":
        // a finger stroke across the view: down, a zigzag of moves, up
        View pad = find(w[1]);
        long t = SystemClock.uptimeMillis();
        float width = pad.getWidth(), height = pad.getHeight();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, width / 8, height / 2, 0));
        for (int i = 1; i <= 12; i++) {
          pad.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, width / 8 + i * width / 16, height * (i % 2 == 0 ? 0.3f : 0.7f), 0));
        }
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, width * 7 / 8, height / 2, 0));
        break;
      case "wait":
        settle(w.length > 1 ? Long.parseLong(w[1]) : 2000);
        break;
      case "network":
        boolean on = "on".equals(w[1]);
        offline = !on;
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(on
            ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
            : null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !on));
        break;
      case "gallery":
        gallery = new File(w[1]);
        ResolveInfo galleryApp = new ResolveInfo();
        galleryApp.activityInfo = new ActivityInfo();
        galleryApp.activityInfo.packageName = "gallery";
        galleryApp.activityInfo.name = "gallery.Pick";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
            .addResolveInfoForIntent(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), galleryApp);
        break;
      case "content":
        content(line.split("\\s+"));
        break;
      case "bluetooth":
        bluetooth(w);
        break;
      case "headset":
        Application context = RuntimeEnvironment.getApplication();
        context.getSystemService(AudioManager.class).setWiredHeadsetOn("in".equals(w[1]));
        context.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", "in".equals(w[1]) ? 1 : 0).putExtra("microphone", 1));
        break;
      case "usb":
        usb("in".equals(w[1]));
        break;
      case "reader":
        com.landicorp.emv.comm.api.StandInReader.hardwareType = w[1];
        if (w.length > 2) {
          com.landicorp.emv.comm.api.StandInReader.serialNumber = w[2];
        }
        readerWithoutKey(w);
        break;
      case "card":
        if ("out".equals(w[1])) {
          com.landicorp.emv.comm.api.StandInReader.removeCard();
        } else {
          String[] card = line.split("\\s+");
          com.landicorp.emv.comm.api.StandInReader.present(w[1], card.length > 2 ? card[2] : "4111111111111111", card.length > 3 ? card[3] : "1230");
        }
        break;
      case "firmware":
        com.alnolix.mpos.sdk.jni.GatewayWebServer.firmwareVersion = w[1];
        break;
      case "permission":
        permission("allow".equals(w[1]));
        break;
      case "sce":
        sce(w[1], w[2]);
        break;
      case "charge":
        charge(w[1], w[2]);
        break;
      case "camera":
        camera(line.substring(line.indexOf(' ') + 1));
        break;
      case "view":
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(w[1]));
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
        view.setClassName(target.activityInfo.packageName, target.activityInfo.name);
        open(view);
        viewed = current();
        break;
      case "launch":
        open(RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()));
        break;
      default:
        throw new IllegalArgumentException("unknown step: " + line);
    }
    settle(300);
    scan();
  }

  private final List<BluetoothDevice> inRange = new ArrayList<>();
  private UsbDevice usbReader;

  private void bluetooth(String[] w) {
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    if ("reader".equals(w[1])) {
      String[] device = w[2].split("\\s+");
      BluetoothDevice reader = adapter.getRemoteDevice(device[1]);
      shadowOf(reader).setName(device[0]);
      inRange.add(reader);
    } else {
      boolean on = "on".equals(w[1]);
      shadowOf(adapter).setEnabled(on);
      RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
          .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
    }
  }

  /** A Bluetooth scan that runs finds the devices in range, then ends. */
  private void scan() throws Exception {
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    if (adapter.isDiscovering()) {
      for (BluetoothDevice device : inRange) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
      }
      adapter.cancelDiscovery();
      RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
      settle(300);
    }
  }

  private void usb(boolean in) {
    Application app = RuntimeEnvironment.getApplication();
    UsbManager usb = app.getSystemService(UsbManager.class);
    if (in) {
      usbReader = Shadow.newInstanceOf(UsbDevice.class);
      ReflectionHelpers.setField(usbReader, "mName", "/dev/bus/usb/001/002");
      ReflectionHelpers.setField(usbReader, "mVendorId", 9969);
      ReflectionHelpers.setField(usbReader, "mConfigurations", new android.hardware.usb.UsbConfiguration[0]);
      shadowOf(usb).addOrUpdateUsbDevice(usbReader, true);
    } else {
      shadowOf(usb).removeUsbDevice(usbReader);
    }
    app.sendBroadcast(new Intent(in ? UsbManager.ACTION_USB_DEVICE_ATTACHED : UsbManager.ACTION_USB_DEVICE_DETACHED)
        .putExtra(UsbManager.EXTRA_DEVICE, usbReader));
  }

  /** The system's permission prompt: the app pauses, the answer comes back, the app resumes. */
  /**
   * sce sale|auth|refund AMOUNT: another app takes a secure card entry payment of AMOUNT dollars through the payment SDK,
   * as README's example does: it starts the SDK's SCEActivity for a result.
   */
  private void sce(String type, String dollars) {
    com.alnolix.mpos.sdk.data.Amount amount = new com.alnolix.mpos.sdk.data.Amount("USD",
        new java.math.BigDecimal(dollars).movePointRight(2).intValueExact());
    Intent intent = "refund".equals(type)
        ? com.alnolix.mpos.sdk.SCEActivity.createIntent(current(), new com.alnolix.mpos.sdk.request.SCECreditRefundTransactionRequest(amount,
            null, null))
        : "auth".equals(type)
        ? com.alnolix.mpos.sdk.SCEActivity.createIntent(current(), new com.alnolix.mpos.sdk.request.SCECreditAuthTransactionRequest(amount,
            null, null, null, null, null, null, null, null, null, null, null))
        : com.alnolix.mpos.sdk.SCEActivity.createIntent(current(), new com.alnolix.mpos.sdk.request.SCECreditSaleTransactionRequest(amount,
            null, null, null, null, null, null, null, null, null, null, null));
    current().startActivityForResult(intent, com.alnolix.mpos.sdk.SCEActivity.SECURE_CARD_ENTRY_CODE);
  }

  /**
   * charge PAN EXPIRY: the card typed into the secure card entry page shown and its Charge button pressed; the page's
   * script hands them, with its key reference, to the app's "Android" bridge.
   */
  private void charge(String pan, String expiry) throws Exception {
    WebView page = current().findViewById(com.alnolix.mpos.sdk.R.id.wv_secure_card_entry);
    java.util.regex.Matcher keyRef = java.util.regex.Pattern.compile("value, '([^']+)'\\)").matcher(shadowOf(page).getLastLoadDataWithBaseURL().data);
    keyRef.find();
    Object bridge = shadowOf(page).getJavascriptInterface("Android");
    bridge.getClass().getMethod("chargeNow", String.class, String.class, String.class, String.class).invoke(bridge, pan, "", expiry, keyRef.group(1));
  }

  /**
   * camera TEXT: the device's back camera sees a QR code holding TEXT: one preview frame (NV21) to the camera that the
   * screen shown has open.
   */
  private void camera(String text) throws Exception {
    android.hardware.Camera camera = null;
    for (androidx.fragment.app.Fragment f : ((androidx.fragment.app.FragmentActivity) current()).getSupportFragmentManager().getFragments()) {
      if (f instanceof app.payment.tender.QuickFlowCaptureFragment) {
        camera = ((app.payment.tender.QuickFlowCaptureFragment) f).camera;
      }
    }
    if (camera == null) {
      System.out.println("== the camera is off");
      return;
    }
    android.hardware.Camera.Size size = camera.getParameters().getPreviewSize();
    com.google.zxing.common.BitMatrix code = new com.google.zxing.qrcode.QRCodeWriter().encode(text, com.google.zxing.BarcodeFormat.QR_CODE,
        size.width, size.height);
    byte[] frame = new byte[size.width * size.height * 3 / 2];
    Arrays.fill(frame, (byte) 128);
    for (int y = 0; y < size.height; y++) {
      for (int x = 0; x < size.width; x++) {
        frame[y * size.width + x] = code.get(x, y) ? (byte) 16 : (byte) 235;
      }
    }
    shadowOf(camera).invokePreviewCallback(frame);
  }

  private void permission(boolean allow) {
    ShadowActivity.PermissionsRequest request = shadowOf(current()).getLastRequestedPermission();
    if (allow) {
      shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
    } else {
      shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(request.requestedPermissions);
    }
    int[] results = new int[request.requestedPermissions.length];
    Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
    stack.peek().pause();
    ReflectionHelpers.setField(Activity.class, current(), "mHasCurrentPermissionsRequest", false);
    current().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    stack.peek().resume();
  }

  /**
   * Runs the main looper, its clock going with the time waited (so delayed work and animations run), and lets background
   * work finish for up to ms; web views finish their loads; then follows started or finished activities.
   */
  private void settle(long ms) throws Exception {
    long end = System.currentTimeMillis() + ms;
    do {
      shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
      finishPageLoads(current().getWindow().getDecorView());
      Thread.sleep(20);
    } while (System.currentTimeMillis() < end);
    shadowOf(Looper.getMainLooper()).idle();
    Intent next;
    while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
      System.out.println("== service started: " + next.getComponent());
      @SuppressWarnings("unchecked")
      Class<? extends Service> service = (Class<? extends Service>) Class.forName(next.getComponent().getClassName());
      Robolectric.buildService(service, next).create().startCommand(0, 1);
    }
    while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
        || (next = shadowOf(current()).getNextStartedActivity()) != null) {
      System.out.println("== intent sent: " + (next.getComponent() != null ? next.getComponent() : next.getAction() + " " + next.getData())
          + " " + next.getExtras());
      if (gallery != null && Intent.ACTION_GET_CONTENT.equals(next.getAction())) {
        shadowOf(current()).receiveResult(next, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(gallery)));
      } else if (next.getComponent() != null && next.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
        try {
          open(next);
        } catch (ClassNotFoundException e) {
          System.out.println("== activity not in the build: " + next.getComponent().getClassName());
        }
      }
      shadowOf(Looper.getMainLooper()).idle();
    }
    while (stack.size() > 1 && current().isFinishing()) {
      Activity done = stack.pop().pause().stop().destroy().get();
      Intent result = shadowOf(done).getResultIntent();
      if (result != null && result.hasExtra(com.alnolix.mpos.sdk.SCEActivity.PAYMENT_RESPONSE_CODE)) {
        // what README's example reads in its onActivityResult
        com.alnolix.mpos.sdk.response.TransactionResponse response = result.getParcelableExtra(com.alnolix.mpos.sdk.SCEActivity.PAYMENT_RESPONSE);
        System.out.println("== secure card entry result " + result.getIntExtra(com.alnolix.mpos.sdk.SCEActivity.PAYMENT_RESPONSE_CODE, -1)
            + (response == null ? "" : ": " + response.getTransactionType() + " " + response.getTransactionId() + " of "
            + response.getAuthorizedAmount() + " cents, card " + response.getRedactedCardNumber()));
      }
      if (done == viewed) {
        System.out.println("== result to the calling app: " + (shadowOf(done).getResultCode() == Activity.RESULT_OK ? "RESULT_OK" : "RESULT_CANCELED")
            + " " + (result == null ? null : result.getExtras()));
      } else {
        try {
          shadowOf(current()).receiveResult(started.get(done), shadowOf(done).getResultCode(), result);
        } catch (RuntimeException notForResult) {
          // started without asking for a result
        }
      }
      stack.peek().resume();
    }
    stack.removeIf(c -> c != stack.peek() && c.get().isFinishing());
  }

  private static void content(String[] w) {
    ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    Uri uri = Uri.parse(w[2]);
    String selection = null;
    List<String> args = new ArrayList<>();
    ContentValues values = new ContentValues();
    for (int i = 3; i < w.length; i++) {
      int eq = w[i].indexOf('=');
      if (eq > 0) {
        values.put(w[i].substring(0, eq), w[i].substring(eq + 1));
      } else if (i == 3) {
        selection = "-".equals(w[i]) ? null : w[i];
      } else {
        args.add(w[i]);
      }
    }
    String[] selectionArgs = args.isEmpty() ? null : args.toArray(new String[0]);
    try {
      switch (w[1]) {
        case "query":
          try (Cursor c = resolver.query(uri, null, selection, selectionArgs, null)) {
            System.out.println("== content: " + (c == null ? "no rows" : c.getCount() + " rows"));
            while (c != null && c.moveToNext()) {
              StringBuilder row = new StringBuilder("  row:");
              for (int i = 0; i < c.getColumnCount(); i++) {
                row.append(' ').append(c.getColumnName(i)).append('=').append(c.getString(i));
              }
              System.out.println(row);
            }
          }
          break;
        case "insert":
          System.out.println("== content: inserted " + resolver.insert(uri, values));
          break;
        case "update":
          System.out.println("== content: " + resolver.update(uri, values, selection, selectionArgs) + " rows updated");
          break;
        default:
          System.out.println("== content: " + resolver.delete(uri, selection, selectionArgs) + " rows deleted");
      }
    } catch (RuntimeException e) {
      System.out.println("== content: refused: " + e);
    }
  }

  private final List<Object> loaded = new ArrayList<>();

  private void finishPageLoads(View v) {
    if (v instanceof WebView) {
      ShadowWebView web = shadowOf((WebView) v);
      Object load = web.getLastLoadDataWithBaseURL() != null ? web.getLastLoadDataWithBaseURL() : web.getLastLoadedUrl();
      if (load != null && !loaded.contains(load) && web.getWebViewClient() != null) {
        loaded.add(load);
        String url = web.getLastLoadDataWithBaseURL() != null ? web.getLastLoadDataWithBaseURL().baseUrl : web.getLastLoadedUrl();
        web.getWebViewClient().onPageStarted((WebView) v, url, null);
        web.getWebViewClient().onPageFinished((WebView) v, url);
      }
    } else if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        finishPageLoads(((ViewGroup) v).getChildAt(i));
      }
    }
  }

  private List<View> roots() {
    List<View> roots = new ArrayList<>();
    roots.add(current().getWindow().getDecorView());
    for (Dialog d : ShadowDialog.getShownDialogs()) {
      if (d.isShowing()) {
        roots.add(d.getWindow().getDecorView());
      }
    }
    return roots;
  }

  /** The shown view with that id (a list's rows each hold one), else the first one there is. */
  private View find(String idName) {
    int id = current().getResources().getIdentifier(idName, "id", current().getPackageName());
    View v = findShown(f -> f.getId() == id);
    List<View> roots = roots();
    for (int i = roots.size() - 1; i >= 0 && v == null; i--) {
      v = roots.get(i).findViewById(id);
    }
    if (v == null) {
      throw new IllegalStateException("no view with id " + idName + " on screen");
    }
    return v;
  }

  private View findText(String text) {
    View v = findShown(f -> f instanceof TextView && text.equalsIgnoreCase(((TextView) f).getText().toString()));
    if (v == null) {
      throw new IllegalStateException("no view with text \"" + text + "\" on screen");
    }
    return v;
  }

  /** The first shown view that matches, the top dialog's first. */
  private View findShown(java.util.function.Predicate<View> match) {
    List<View> roots = roots();
    for (int i = roots.size() - 1; i >= 0; i--) {
      View v = findShown(roots.get(i), match);
      if (v != null) {
        return v;
      }
    }
    return null;
  }

  private static View findShown(View v, java.util.function.Predicate<View> match) {
    if (v.getVisibility() != View.VISIBLE) {
      return null;
    }
    if (match.test(v)) {
      return v;
    }
    if (v instanceof ViewGroup) {
      ViewGroup g = (ViewGroup) v;
      for (int i = 0; i < g.getChildCount(); i++) {
        View f = findShown(g.getChildAt(i), match);
        if (f != null) {
          return f;
        }
      }
    }
    return null;
  }

  private void print(String label) throws Exception {
    Activity a = current();
    System.out.println("== screen " + a.getClass().getSimpleName() + " (" + label + ")"
        + (a.getTitle() != null ? " title: " + a.getTitle() : ""));
    List<View> roots = roots();
    for (int i = 0; i < roots.size(); i++) {
      if (i > 0) {
        System.out.println("  -- dialog");
      }
      dump(roots.get(i), "  ");
    }
    for (android.app.Notification n : shadowOf(a.getSystemService(android.app.NotificationManager.class)).getAllNotifications()) {
      System.out.println("  -- notification: " + n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE)
          + (n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT) == null ? "" : ": " + n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT)));
    }
    List<String> callbacks = com.alnolix.mpos.sdk.jni.GatewayWebServer.appLinkCallbacks;
    for (; callbacksShown < callbacks.size(); callbacksShown++) {
      System.out.println("  -- callback URL received: " + callbacks.get(callbacksShown));
    }
    View root = roots.get(roots.size() - 1);
    if (root.getWidth() > 0 && root.getHeight() > 0) {
      Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
      root.draw(new Canvas(b));
      File dir = new File("target/start");
      dir.mkdirs();
      File png = new File(dir, String.format("screen-%02d.png", shot++));
      try (FileOutputStream out = new FileOutputStream(png)) {
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
      }
      System.out.println("  (picture " + png + ")");
    }
  }

  private static void dump(View v, String indent) {
    if (v.getVisibility() != View.VISIBLE) {
      return;
    }
    if (v instanceof WebView && shadowOf((WebView) v).getLastLoadDataWithBaseURL() != null) {
      String page = shadowOf((WebView) v).getLastLoadDataWithBaseURL().data.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
      System.out.println(indent + name(v) + ": " + (page.length() > 300 ? page.substring(0, 300) + "..." : page));
    } else if (v instanceof TextView) {
      CharSequence t = v instanceof EditText && ((EditText) v).getText().length() == 0 ? "[" + ((EditText) v).getHint() + "]" : ((TextView) v).getText();
      String state = v instanceof CompoundButton ? (((CompoundButton) v).isChecked() ? "[on]" : "[off]") : "";
      if (t != null && t.length() > 0 || !state.isEmpty()) {
        System.out.println(indent + name(v) + ":" + (t == null || t.length() == 0 ? "" : " " + t.toString().replace('\n', ' '))
            + (state.isEmpty() ? "" : " " + state));
      }
    } else if (v.getId() != View.NO_ID && v.isClickable()) {
      System.out.println(indent + name(v) + " (" + v.getClass().getSimpleName() + ")");
    }
    if (v instanceof ViewGroup) {
      ViewGroup g = (ViewGroup) v;
      for (int i = 0; i < g.getChildCount(); i++) {
        dump(g.getChildAt(i), indent);
      }
    }
  }

  private static String name(View v) {
    try {
      return v.getId() == View.NO_ID ? "-" : v.getResources().getResourceEntryName(v.getId());
    } catch (RuntimeException e) {
      return "#" + Integer.toHexString(v.getId());
    }
  }

  private standin.BluetoothReceiptPrinter receiptPrinter;

  private void printer(String[] w) throws Exception {
    if ("off".equals(w[1])) {
      receiptPrinter.on = false;
      return;
    }
    android.bluetooth.BluetoothAdapter adapter = android.bluetooth.BluetoothAdapter.getDefaultAdapter();
    android.bluetooth.BluetoothDevice device = adapter.getRemoteDevice(w[2]);
    shadowOf(device).setName(w[1]);
    shadowOf(device).setBondState(android.bluetooth.BluetoothDevice.BOND_BONDED);
    java.util.Set<android.bluetooth.BluetoothDevice> bonded = new java.util.HashSet<>(adapter.getBondedDevices());
    bonded.add(device);
    shadowOf(adapter).setBondedDevices(bonded);
    shadowOf(adapter).setEnabled(true);
    // the serial link's socket; the app's connection gets this one
    android.bluetooth.BluetoothSocket socket = device.createRfcommSocketToServiceRecord(printer.bluetooth.BluetoothPrinterAdapter.SPP_UUID);
    receiptPrinter = new standin.BluetoothReceiptPrinter(w[1], shadowOf(socket).getInputStreamFeeder(), new File("target/printer/" + w[1] + ".bin"));
    shadowOf(socket).setOutputStream(receiptPrinter);
  }

  private boolean offline;

  /**
   * sale AMOUNT [cash] [EMAIL] [-Nd] [xN]: a keyed card sale, or a cash one (stored while the network is off), its receipt
   * e-mailed to EMAIL, N days ago, N times.
   */
  private void sale(String[] w) throws Exception {
    String dollars = w[1];
    int cents = new java.math.BigDecimal(dollars).movePointRight(2).intValueExact();
    boolean cash = false;
    int times = 1;
    String email = null;
    for (int i = 2; i < w.length; i++) {
      if ("cash".equals(w[i])) {
        cash = true;
      } else if (w[i].contains("@")) {
        email = w[i];
      } else if (w[i].startsWith("x")) {
        times = Integer.parseInt(w[i].substring(1));
      } else {
        com.alnolix.mpos.sdk.jni.NativeHelper.daysBack = Integer.parseInt(w[i].substring(1, w[i].length() - 1));
      }
    }
    for (int i = 0; i < times; i++) {
      boolean[] done = {false};
      String receiptTo = email;
      com.alnolix.mpos.sdk.callbacks.TransactionCallback callback = new com.alnolix.mpos.sdk.callbacks.TransactionCallback() {
        public void updateProgress(Integer progressCode, String message) {
        }

        public void applicationSelection(List<com.valnetia.roamreaderunifiedapi.data.ApplicationIdentifier> apps,
            com.alnolix.mpos.sdk.callbacks.ApplicationSelectionCallback callback) {
        }

        public void done(Integer code, com.alnolix.mpos.sdk.response.TransactionResponse response) {
          System.out.println("== sale of " + dollars + ": result " + code + ", transaction "
              + (response == null ? null : response.getTransactionId() != null ? response.getTransactionId() : response.getClientTransactionId()));
          if (receiptTo != null && response != null && response.getTransactionId() == null) {
            // stored: the receipt goes out when the sale is uploaded
            com.alnolix.mpos.sdk.Ingenico.getInstance().storeAndForward().storeReceiptForStoredTransaction(response.getClientTransactionId(),
                receiptTo, rc -> done[0] = true);
          } else if (receiptTo != null && response != null) {
            // the customer's receipt address, as the sale's receipt step records it
            com.alnolix.mpos.sdk.Ingenico.getInstance().user().updateTransaction(response.getTransactionId(),
                new com.alnolix.mpos.sdk.data.CardholderInfo(null, null, null, receiptTo, null, null, null, null, null, null),
                null, false, true, rc -> done[0] = true);
          } else {
            done[0] = true;
          }
        }
      };
      com.alnolix.mpos.sdk.data.Amount amount = new com.alnolix.mpos.sdk.data.Amount("USD", cents, cents, 0, 0, null, 0);
      com.alnolix.mpos.sdk.Ingenico sdk = com.alnolix.mpos.sdk.Ingenico.getInstance();
      if (cash && offline) {
        sdk.storeAndForward().processStoreAndForwardCashTransaction(new com.alnolix.mpos.sdk.request.StoreAndForwardCashSaleTransactionRequest(
            amount, null, null, null, null, null, null, null, false, null, false), callback);
      } else if (cash) {
        sdk.payment().processCashTransaction(new com.alnolix.mpos.sdk.request.CashSaleTransactionRequest(amount, false), callback);
      } else {
        com.alnolix.mpos.sdk.data.Card card = new com.alnolix.mpos.sdk.data.Card("4111111111111111", "1230", "02139", "123",
            com.alnolix.mpos.sdk.constants.POSEntryMode.Keyed);
        sdk.payment().processKeyedTransaction(new com.alnolix.mpos.sdk.request.KeyedCardSaleTransactionRequest(card, amount, false), callback);
      }
      for (int wait = 0; wait < 500 && !done[0]; wait++) {
        shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
        Thread.sleep(10);
      }
    }
    com.alnolix.mpos.sdk.jni.NativeHelper.daysBack = 0;
  }


  /** `reader MODEL SERIAL nokey`: a reader without its transaction key, and the key server it names. */
  private static void readerWithoutKey(String[] w) throws Exception {
    String[] serial = w.length > 2 ? w[2].split("\\s+") : new String[0];
    com.landicorp.emv.comm.api.StandInReader.keyLoaded = !(serial.length > 1 && "nokey".equals(serial[1]));
    if (serial.length > 1) {
      com.landicorp.emv.comm.api.StandInReader.serialNumber = serial[0];
      standin.KeyServer.start();
    }
  }
}
