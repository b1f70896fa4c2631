package app.payment.tender;

import com.allavik.player.android.threex.R;

import app.reader.ui.PresenterView;
import app.roam.types.TenderType2;

import java.util.List;

/**
 * The tender picker's presenter: offers the merchant's tenders, the card ones only with a reader
 * that can take them, keyed only online, and hands the chosen tender to the host. Back with part of the sale paid
 * asks whether to cancel the payments made, which voids them one by one.
 */
public final class TenderChoicePresenter extends CancelPartialAuthPresenter<TipScreenView, PaymentInputModel> implements ProcessingView {

    public final TenderFlowPresenter flow;

    public TenderChoicePresenter(TenderFlowPresenter flow) {
        super(flow, false);
        this.flow = flow;
    }

    @Override
    public void start() {
        super.start();
        List<TenderType2> tenders = flow.session.getMerchantConfig().getTenderTypes().items;
        boolean reader = flow.config.isConnected();
        boolean pinpad = reader && flow.config.isRp750xOrMoby8500();
        boolean card = tenders.contains(TenderType2.Credit);
        boolean keyedOnPinPad = tenders.contains(TenderType2.KeyedOnPinPad);
        view.render(new TipOptions(tenders.contains(TenderType2.Cash), card,
                card && !reader ? flow.context.getString(R.string.choosetender_label_noreader) : null,
                // a keyed sale's answer is not taken offline (KeyedSalePresenter)
                tenders.contains(TenderType2.Keyed), flow.session.offlineLogin ? flow.context.getString(R.string.notavailableoffline_alert_message) : null,
                keyedOnPinPad,
                keyedOnPinPad && !pinpad ? flow.context.getString(R.string.choosetender_label_nopinpad) : null));
        view.showMessage(flow.getFormattedAmount());
    }

    @Override
    public void showTipInput(TenderType2 tenderType) {
        view.onTenderSelected(tenderType);
    }

    /** Back: with part of the sale paid, the host asks whether to cancel those payments. */
    @Override
    public boolean isComplete() {
        if (flow.transaction.split && flow.hasAmountDue()) {
            view.onRetry();
            return true;
        }
        return false;
    }

    /** Nothing is under way on the picker. */
    @Override
    public void cancelPreauthTransaction() {
    }

    @Override
    public void attachView(TipScreenView view) {
        onStateChanged(view, null);
    }

    @Override
    public PaymentInputModel getState() {
        return new NoOpTenderHandler(this);
    }

    @Override
    public void onStateChanged(TipScreenView view, PaymentInputModel state) {
        this.view = view;
        view2 = view;
        view.attachPresenter(this);
    }
}
