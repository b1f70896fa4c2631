/*
 * Reads the cart rows stored for one transaction and turns each into a ProductItem through
 * ProductRepository.toCartProduct, which reads whichever row the cursor currently points at.
 */
package app.roam.model;

import android.content.ContentResolver;
import android.database.Cursor;

import app.storage.secure.ShopDatabase;

import java.util.ArrayList;
import java.util.List;

public class ProductListLoader {
    public final ShopDatabase database;
    public final ProductRepository repository;

    public ProductListLoader(ShopDatabase database, ProductRepository repository) {
        this.database = database;
        this.repository = repository;
    }

    /**
     * Returns null rather than an empty list when there is no database, the id is negative, or the
     * query yields no rows; any cursor returned is closed in every case.
     */
    public List<ProductItem> loadProducts(ContentResolver resolver, long transactionId) {
        List<ProductItem> cartList = null;
        Cursor cursor;
        if (database != null && transactionId >= 0) {
            cursor = database.queryCartItems(transactionId);
            if (cursor != null && cursor.moveToFirst()) {
                cartList = new ArrayList<>(cursor.getCount());
                do {
                    cartList.add(repository.toCartProduct(resolver, cursor));
                } while (cursor.moveToNext());
            }
            if (cursor != null)
                cursor.close();
        }
        return cartList;
    }
}
