package payment.device;

import android.content.Context;

import app.roam.model.TransactionBasket;
import app.roam.model.TransactionBasket.TransactionStatus2;

import java.util.List;

/**
 * The local store of transaction baskets (post-auth info and refunds) kept for the signed-in user.
 */
public interface ReaderHandle {

    boolean save(TransactionBasket basket);

    boolean removeByBasketId(String basketId);

    TransactionBasket getByBasketId(String basketId);

    List<TransactionBasket> getByStatus(TransactionStatus2 status);

    void close();

    void open(Context context, String user, String secret);

    boolean update(TransactionBasket basket);
}
