/*
 * Looks up product rows by their _id column and maps them to TransactionRequest records, turns a
 * cart cursor row into a ProductItem with an optional thumbnail, and writes a record back. Each
 * lookup that opens a cursor also closes it, while toCartProduct reads the caller's cursor at its
 * current row and leaves closing to the caller.
 */
package app.roam.model;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.util.Base64;

import app.money.imaging.BitmapLoader;
import app.storage.secure.ShopDatabase;

import java.io.ByteArrayOutputStream;
import java.util.Locale;

public class ProductRepository {
    public final ShopDatabase database;

    public ProductRepository(ShopDatabase database) {
        this.database = database;
    }

    public Cursor queryById(long productId) {
        // A negative id skips the query and yields null; otherwise the id is bound as a selection
        // argument to the "_id=?" clause.
        return productId < 0 ? null : database.queryProducts(String.format(Locale.US, "%s=?", "_id"), new String[]{Long.toString(productId)});
    }

    public TransactionRequest findRecordById(long productId) {
        TransactionRequest record = null;
        Cursor cursor = queryById(productId);
        if (cursor != null && cursor.moveToFirst()) {
            record = ShopDatabase.productFromCursor(cursor);
        }
        if (cursor != null) {
            cursor.close();
        }
        return record;
    }

    public ProductItem toCartProduct(ContentResolver resolver, Cursor cursor) {
        ProductItem cartProduct = null;
        TransactionRequest record = ShopDatabase.productFromCursor(cursor);
        if (record != null) {
            // The productId column is read as text and parsed, so a non-numeric value throws
            // NumberFormatException and stops the whole cart load.
            record.transactionId = Long.parseLong(cursor.getString(cursor.getColumnIndex("productId")));
            cartProduct = new ProductItem();
            String base64 = null;
            cartProduct.quantity = record.orderId;
            cartProduct.category = record.description;
            cartProduct.taxRate = record.tipAmount;
            cartProduct.color = record.amount.toString();
            cartProduct.brand = Integer.toString(cursor.getInt(cursor.getColumnIndex("quantity")));
            cartProduct.unitOfMeasure = Long.toString(record.transactionId);
            cartProduct.taxable = record.signatureRequired;
            cartProduct.hasDiscount = record.offline;
            cartProduct.name = record.memo;

            // When memo names an existing file, the picture is scaled to 100 by 100 pixels without
            // filtering, JPEG-encoded at quality 75 and Base64-encoded without line breaks into
            // sku; otherwise both image and sku end up null.
            if (record.memo != null && record.memo.length() > 0 && BitmapLoader.fileExists(record.memo)) {
                Bitmap bitmap = BitmapLoader.loadBitmapFromPath(resolver, record.memo);
                cartProduct.image = Bitmap.createScaledBitmap(bitmap, 100, 100, false);

                ByteArrayOutputStream b = new ByteArrayOutputStream();
                cartProduct.image.compress(Bitmap.CompressFormat.JPEG, 75, b);
                base64 = Base64.encodeToString(b.toByteArray(), Base64.NO_WRAP);
            } else {
                cartProduct.image = null;
            }

            cartProduct.sku = base64;
        }

        return cartProduct;
    }

    public int update(TransactionRequest record) {
        // Records with a negative transactionId are not written and report 0 rows changed.
        return record.transactionId < 0 ? 0 : database.updateProduct(record.transactionId, ShopDatabase.productValues(record));
    }
}
