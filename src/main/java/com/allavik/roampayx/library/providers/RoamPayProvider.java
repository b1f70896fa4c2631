/*
 * Serves product inventory and cart rows through a ContentProvider, routing each URI through
 * sUriMatcher to one of four codes. The backing stores are looked up on every call through the
 * application's PaymentCore session manager. When a store is missing, queries return null and
 * updates and deletes return 0, but inserts throw. The selection argument is not SQL: it is one of
 * the QUERYBY_ keywords, which picks a fixed query, while selectionArgs carries ids, a SKU or a
 * title. Writes notify the content resolver, so cursors registered in query are told to reload.
 */
package com.allavik.roampayx.library.providers;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import app.main.PaymentApplication;
import app.payment.PaymentCore;
import app.payment.SessionManager;
import app.roam.model.ProductListLoader;
import app.roam.model.ProductRepository;
import app.storage.secure.ShopDatabase;

import java.util.Locale;

/**
 * Content provider for Inventory & Cart storage.
 */
public final class RoamPayProvider extends ContentProvider {
  public static final String SCHEME = "content://";
  public static final int PRODUCTS = 1;
  public static final int PRODUCT_ID = 2;
  public static final String PATH_PRODUCTS = "/Products";
  /**
   * getType returns these MIME types, item types for numeric-id URIs and directory types for the
   * collections.
   */
  public static final String PRODUCTS_CONTENT_ITEM_TYPE =
      ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.roampay.Products";
  public static final String PRODUCTS_CONTENT_TYPE =
      ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.roampay.Products";
  public static final int CARTS = 3;
  public static final int CART_ID = 4;
  public static final String PATH_CART = "/Cart";
  /**
   * The trailing slash lets an appended id form a Cart/<id> path for a single row.
   */
  public static final String PATH_CART_ID = "/Cart/";
  public static final String CART_CONTENT_ITEM_TYPE =
      ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.roampay.Cart";
  public static final String CART_CONTENT_TYPE =
      ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.roampay.Cart";
  public static final Uri CONTENT_URI_PRODUCT =
      Uri.parse(SCHEME + PaymentApplication.mcmUrlOverride + PATH_PRODUCTS);
  public static final Uri CONTENT_URI_CART =
      Uri.parse(SCHEME + PaymentApplication.mcmUrlOverride + PATH_CART);
  public static final Uri CONTENT_ID_URI_BASE_CART =
      Uri.parse(SCHEME + PaymentApplication.mcmUrlOverride + PATH_CART_ID);
  /**
   * Path index 1 is the numeric part: Products/42 splits into [Products, 42], which yields 42.
   */
  public static final int CART_ID_PATH_POSITION = 1;
  public static final int PRODUCT_ID_PATH_POSITION = 1;
  /**
   * match returns NO_MATCH for any other URI, and each switch below then throws
   * IllegalArgumentException.
   */
  public static final UriMatcher sUriMatcher;
  /**
   * These keywords are passed in place of a SQL selection and are compared with equals.
   */
  public static final String QUERYBY_ID = "queryBy_id";
  public static final String QUERYBY_SKU = "queryBy_sku";
  public static final String QUERYBY_TITLE = "queryBy_title";
  public static final String QUERYBY_ALL = "queryBy_all";

  static {
    sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    // The "#" wildcard matches only a numeric path segment.
    sUriMatcher.addURI(PaymentApplication.mcmUrlOverride, "Products", PRODUCTS);
    sUriMatcher.addURI(PaymentApplication.mcmUrlOverride, "Products/#", PRODUCT_ID);
    sUriMatcher.addURI(PaymentApplication.mcmUrlOverride, "Cart", CARTS);
    sUriMatcher.addURI(PaymentApplication.mcmUrlOverride, "Cart/#", CART_ID);
  }

  /**
   * Walks application, PaymentCore and SessionManager, returning null if either of the last two is
   * missing. PaymentApplication.instance itself must already be set.
   */
  private ProductListLoader getCart() {
    PaymentCore serviceComponent = PaymentApplication.instance.sdk;
    if (serviceComponent == null) {
      return null;
    }
    SessionManager serviceManager = serviceComponent.serviceManager;
    if (serviceManager == null) {
      return null;
    }
    return serviceManager.createDataStore();
  }

  /**
   * Same lookup path as getCart, but it ends at getTerminalSettings.
   */
  private ProductRepository getInventory() {
    PaymentCore serviceComponent = PaymentApplication.instance.sdk;
    if (serviceComponent == null) {
      return null;
    }
    SessionManager serviceManager = serviceComponent.serviceManager;
    if (serviceManager == null) {
      return null;
    }
    return serviceManager.getTerminalSettings();
  }

  @Override
  public boolean onCreate() {
    // No storage is opened here; the stores are resolved lazily in each call.
    return true;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
      String sortOrder) {
    // Stays null when the store is missing or the arguments are rejected, and then no notification
    // URI is set.
    Cursor c = null;
    switch (sUriMatcher.match(uri)) {
      case CARTS:
      case CART_ID: {
        ProductListLoader cart = getCart();
        if (cart == null) {
          c = null;
        } else {
          // QUERYBY_ID takes two numeric arguments: the cart _id and then the productId. It
          // returns only the quantity column. A negative value skips the query, and non-numeric
          // text makes parseLong throw.
          if (selection != null && selection.equals(QUERYBY_ID)) {
            long productId = Long.parseLong(selectionArgs[0]);
            long itemProductId = Long.parseLong(selectionArgs[1]);
            SQLiteOpenHelper database = cart.database;
            if (database != null && productId >= 0 && itemProductId >= 0) {
              SQLiteDatabase db = database.getReadableDatabase();
              if (db != null) {
                c = db.query(false, "cart", new String[]{"quantity"},
                    String.format(Locale.US, "%s=? AND %s=?", "_id", "productId"),
                    new String[]{Long.toString(productId), Long.toString(itemProductId)}, null, null,
                    null, null);
              }
            }
          } else {
            // Any other selection, null included, still reads selectionArgs[0] as the cart id, so
            // selectionArgs must hold at least one element.
            long productId = Long.parseLong(selectionArgs[0]);
            ShopDatabase database = cart.database;
            if (database != null && productId >= 0) {
              c = database.queryCartItems(productId);
            }
          }
        }
        break;
      }
      case PRODUCTS:
      case PRODUCT_ID: {
        ProductRepository inventory = getInventory();
        if (inventory == null) {
          c = null;
        } else {
          // SKU lookup matches the itemNumber column exactly; an empty SKU leaves the cursor null.
          if (selection != null && selection.equals(QUERYBY_SKU)) {
            String sku = selectionArgs[0];
            if (sku != null && sku.length() != 0) {
              c = inventory.database.queryProducts(String.format(Locale.US, "%s=?", "itemNumber"),
                  new String[]{sku});
            }
          } else if (selection != null && selection.equals(QUERYBY_ID)) {
            long productId = Long.parseLong(selectionArgs[0]);
            c = inventory.queryById(productId);
          } else if (selection != null && selection.equals(QUERYBY_TITLE)) {
            String title = selectionArgs[0];
            if (title != null && title.length() != 0) {
              // Double single quotes so the title can sit inside the quoted LIKE pattern
              if (title.indexOf('\'') != -1) {
                StringBuilder builder = new StringBuilder();
                int length = title.length();
                for (int i = 0; i < length; i++) {
                  char ch = title.charAt(i);
                  if (ch == '\'') {
                    builder.append('\'');
                  }
                  builder.append(ch);
                }
                title = builder.toString();
              }
              // Matches titles containing the text, limited to rows whose isQuick is 0.
              c = inventory.database.queryProducts(String.format(Locale.US,
                  "%s LIKE '%%%s%%' AND %s=?", "title", title, "isQuick"), new String[]{"0"});
            }
          } else {
            // Without a recognized keyword, all non-quick products are returned in the caller's
            // sortOrder.
            c = inventory.database.queryNonQuickProducts(sortOrder);
          }
        }
        break;
      }
      default:
        throw new IllegalArgumentException("Unknown URI " + uri);
    }
    if (c != null) {
      // Ties the cursor to the request URI, so a notifyChange on that URI from the write methods
      // reaches it.
      c.setNotificationUri(getContext().getContentResolver(), uri);
    }
    return c;
  }

  @Override
  public String getType(Uri uri) {
    switch (sUriMatcher.match(uri)) {
      case PRODUCTS:
        return PRODUCTS_CONTENT_TYPE;

      case PRODUCT_ID:
        return PRODUCTS_CONTENT_ITEM_TYPE;

      case CARTS:
        return CART_CONTENT_TYPE;

      case CART_ID:
        return CART_CONTENT_ITEM_TYPE;

      default:
        throw new IllegalArgumentException("Unknown URI " + uri);
    }
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    // -1 is the failure marker; db.insert also returns -1 on error, so every failed path ends in
    // the SQLException below.
    long rowID = -1;
    Uri _uri;
    switch (sUriMatcher.match(uri)) {
      // Only collection URIs accept inserts; Cart/<id> and Products/<id> fall to default and
      // throw.
      case CARTS: {
        ProductListLoader cart = getCart();
        if (cart != null && cart.database != null && values != null && values.size() != 0) {
          SQLiteDatabase db = cart.database.getWritableDatabase();
          if (db != null) {
            rowID = db.insert("cart", null, values);
          }
        }
        _uri = CONTENT_URI_CART;
        break;
      }
      case PRODUCTS: {
        ProductRepository inventory = getInventory();
        if (inventory != null && values != null && values.size() != 0) {
          rowID = inventory.database.insertProduct(values);
        }
        _uri = CONTENT_URI_PRODUCT;
        break;
      }
      default:
        throw new IllegalArgumentException("Unknown URI " + uri);
    }
    if (rowID < 0) {
      throw new SQLException("Failed to insert row into " + uri);
    }
    if (getContext() != null) {
      getContext().getContentResolver().notifyChange(_uri, null);
    }
    // The new row id goes on the collection URI: rowID 7 on a cart insert gives .../Cart/7.
    return ContentUris.withAppendedId(_uri, rowID);
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {

    int count = 0;
    switch (sUriMatcher.match(uri)) {
      case PRODUCTS:
      case PRODUCT_ID: {
        ProductRepository inventory = getInventory();
        if (inventory == null) {
          return 0;
        }
        // QUERYBY_ID deletes the single product whose _id is selectionArgs[0]; a negative id
        // deletes nothing.
        if (selection != null && selection.equals(QUERYBY_ID)) {
          long productId = Long.parseLong(selectionArgs[0]);
          if (productId >= 0) {
            SQLiteDatabase db = inventory.database.getWritableDatabase();
            if (db != null) {
              count = db.delete("products", String.format(Locale.US, "%s=?", "_id"),
                  new String[]{Long.toString(productId)});
            }
          }
        } else if (selection != null && selection.equals(QUERYBY_ALL)) {
          SQLiteDatabase db = inventory.database.getWritableDatabase();
          if (db != null) {
            // A where clause of "1" matches every row, so delete removes them all and returns how
            // many it removed.
            count = db.delete("products", "1", null);
          }
        } else {
          // Other selections change nothing and notify no observers
          return count;
        }
        break;
      }
      case CARTS:
      case CART_ID: {
        ProductListLoader cart = getCart();
        if (cart == null) {
          return 0;
        }
        if (selection != null && selection.equals(QUERYBY_ID)) {
          long productId = Long.parseLong(selectionArgs[0]);
          long itemProductId = Long.parseLong(selectionArgs[1]);
          ShopDatabase database = cart.database;
          if (database != null) {
            // Removes the row matching both the cart id and the item product id; no sign check is
            // applied here.
            count = database.removeCartItem(productId, itemProductId);
          }
        } else if (selection != null && selection.equals(QUERYBY_ALL)) {
          long productId = Long.parseLong(selectionArgs[0]);
          ShopDatabase database = cart.database;
          if (database != null && productId >= 0) {
            // QUERYBY_ALL passes -1 in place of an item id for the cart given in selectionArgs[0].
            count = database.removeCartItem(productId, -1);
          }
        }
        // For carts, an unrecognized selection still reaches the notification below, with a count
        // of 0.
        break;
      }
      default:
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    if (getContext() != null) {
      getContext().getContentResolver().notifyChange(uri, null);
    }
    return count;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    Uri _uri;
    int count = 0;
    switch (sUriMatcher.match(uri)) {
      case PRODUCTS:
      case PRODUCT_ID: {
        // Stays -1 unless the update changed at least one row; that decides whether an id is
        // appended to the notified URI.
        long productId = -1;
        ProductRepository inventory = getInventory();
        if (inventory == null) {
          return 0;
        }
        if (selection != null && selection.equals(QUERYBY_ID)) {
          long id = Long.parseLong(selectionArgs[0]);
          if (values != null && values.size() != 0 && id >= 0) {
            count = inventory.database.updateProduct(id, values);
          }
          if (count > 0) {
            productId = id;
          }
        }
        if (productId < 0) {
          _uri = uri;
        } else {
          // On success the id is appended to the incoming URI, for example Products with id 5
          // becomes Products/5.
          _uri = ContentUris.withAppendedId(uri, productId);
        }
        break;
      }
      case CARTS:
      case CART_ID: {
        long productId = -1;
        ProductListLoader cart = getCart();
        if (cart == null) {
          return 0;
        }
        if (selection != null && selection.equals(QUERYBY_ID)) {
          long id = Long.parseLong(selectionArgs[0]);
          long itemProductId = Long.parseLong(selectionArgs[1]);
          // All guards must pass; otherwise count stays 0 and observers are notified on the
          // unchanged URI.
          if (cart.database != null && values != null && values.size() != 0 && id >= 0
              && itemProductId >= 0) {
            count = cart.database.updateCartItem(id, itemProductId, values);
          }
          if (count > 0) {
            productId = id;
          }
        }
        if (productId < 0) {
          _uri = uri;
        } else {
          _uri = ContentUris.withAppendedId(uri, productId);
        }
        break;
      }
      default:
        throw new IllegalArgumentException("Unknown URI " + uri);
    }
    getContext().getContentResolver().notifyChange(_uri, null);
    return count;
  }

  /**
   * Returns the numeric id segment for item URIs, and -1 for collection URIs or any URI that does
   * not match.
   */
  public static long getIdFromUri(Uri uri) {
    switch (sUriMatcher.match(uri)) {
      case PRODUCTS:
      case CARTS:
        return -1;
      case PRODUCT_ID:
      case CART_ID:
        // Both item paths keep the id at index 1, so PRODUCT_ID_PATH_POSITION serves the cart case
        // too.
        return Long.parseLong(uri.getPathSegments().get(PRODUCT_ID_PATH_POSITION));
    }

    return -1;//no such item
  }
}
