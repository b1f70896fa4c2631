/*
 * Edits a single product in a dialog. It either loads an existing record by id or builds an empty
 * one from the host's tax defaults, fills the form from it, and on save writes the form back and
 * inserts or updates the product through the content resolver. Product id, quantity, the
 * new-product flag and the launch type come from the arguments in onCreate; saved state overrides
 * them, and onSaveInstanceState writes them back. The host must implement Callbacks, which
 * supplies settings, formatting, price limits and the image-picker and barcode-reader hooks. Flags
 * mark a pending image import or barcode scan until onBitmapLoaded or onResult clears them.
 */
package app.payment.tender;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.allavik.player.android.threex.R;
import com.allavik.roampayx.library.providers.RoamPayProvider;
import com.allavik.roampayx.library.ui.ProductImageView;

import app.common.util.CommonUtils;
import app.device.DecimalRange;
import app.device.InteractionWatcher;
import app.device.ResourceUtils;
import app.history.dialog.base.BaseDialogFragment;
import app.money.imaging.AmountTextWatcher;
import app.money.imaging.BitmapLoader;
import app.money.imaging.CurrencyUtils;
import app.money.imaging.Logger;
import app.reader.ui.BaseFragment;
import app.reader.ui.BaseReaderActivity;
import app.reader.ui.ReaderEventListener;
import app.reader.ui.ResultCallback;
import app.reader.ui.ThrottledClickListener;
import app.roam.model.ProductRepository;
import app.roam.model.TransactionRequest;
import app.settings.flags.HiddenFlag;
import app.settings.flags.variant.AmountFlags;
import app.storage.secure.ShopDatabase;
import app.util.StringUtils;

import java.math.BigDecimal;
import java.text.DecimalFormat;

/**
 * Dialog which shows the details for a specific item and can be used to add or edit a product
 */
public final class CartItemDetailsDialog extends BaseDialogFragment
    implements View.OnClickListener, ResultCallback, BaseReaderActivity.BitmapCallback
{

    /**
     * Tag constant for log messages
     */
    public static final String TAG = CartItemDetailsDialog.class.getSimpleName();

    /**
     * Identifies where this dialog was launched from
     */
    public static enum LaunchType
    {
        /**
         * Catalog launches title the header as add or edit and show the SKU row and barcode
         * search; for an existing product they also show delete.
         */
        CATALOG,
        /**
         * Cart launches use the cart edit title, and may show the save-to-inventory row when the
         * cart settings allow it.
         */
        CART
    }

    /**
     * Interface to act as a compile-time guarantee that this fragment will be used
     * with one or more Activities with compatible callback interfaces
     */
    public interface Callbacks extends BaseFragment.ScreenHost, BaseFragment.FragmentCallbacks, ReaderEventListener
    {

        /**
         * Gets a cached instance of the DecimalFormat used for displaying amounts in the UI
         *
         * @return DecimalFormat
         */
        @Override
        DecimalFormat getAmountFormat();

        /**
         * Gets the tax settings
         *
         * @return AmountFlags
         */
        AmountFlags getTaxSettings();

        /**
         * Indicates if a fixed price is set
         *
         * @return boolean
         */
        boolean hasFixedPrice();

        /**
         * Gets the fixed price, used as the upper limit of the price input
         *
         * @return BigDecimal
         */
        BigDecimal getFixedPrice();

        /**
         * the default precision of amounts to display/enter
         *
         * @return int
         */
        @Override
        int getScale();

        /**
         * The rounding mode applied to amounts
         *
         * @return int
         */
        @Override
        int getRetryCount();

        /**
         * Gets the settings for the cart
         *
         * @return HiddenFlag
         */
        HiddenFlag getCartSettings();
    }

    public EditText descriptionEdit;

    public EditText taxRateEdit;

    public EditText skuEdit;

    public EditText titleEdit;

    public EditText priceEdit;

    public ProductImageView productImage;

    /**
     * Stays -1 unless the arguments or saved state supply an id; for a new product it is replaced
     * by the id returned from the insert.
     */
    public long productId = -1;

    /**
     * Written into the cart row when an existing product is saved.
     */
    public int quantity = -1;

    /**
     * File of a bitmap picked in this session but not yet committed; null means nothing was
     * picked. Save makes it the product's image path, and cancel deletes the file.
     */
    public String newImagePath;

    /**
     * Chooses between insert and update on save, and selects the header text and delete button
     * visibility.
     */
    public boolean isNewProduct;

    public View leftActionButton, rightActionButton;

    /**
     * Kept in saved state so a recreated dialog can tell the host again about a request that is
     * still pending.
     */
    public boolean imageImportRequested,barcodeScanRequested;

    public CompoundButton taxableToggle, saveToInventoryToggle;

    /**
     * Record being edited; form values are copied into it only when save is pressed.
     */
    public TransactionRequest product;

    /**
     * Not saved in instance state, so a recreated dialog needs two delete presses again.
     */
    public boolean deleteConfirmed;

    public LaunchType launchType;

    /**
     * Assigned in onAttach and used without null checks everywhere else.
     */
    public Callbacks callbacks;

    /**
     * Only assigned for an existing product opened from the catalog, the only case where the
     * delete button is wired.
     */
    public Button deleteButton;

    /**
     * Creates a new instance of this dialog
     *
     * @return CartItemDetailsDialog
     */
    public static CartItemDetailsDialog newInstance(long productId, int quantity, boolean isNew, LaunchType type)
    {
        CartItemDetailsDialog fragment = new CartItemDetailsDialog();
        // These keys must match the ones onCreate reads; the enum is stored as a Serializable.
        Bundle args = new Bundle();
        args.putLong("productid", productId);
        args.putBoolean("new_product", isNew);
        args.putInt("quantity", quantity);
        args.putSerializable("SAVEKEY_LAUNCH_TYPE", type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        try
        {
            // A host that lacks the interface fails here with a message naming the context, not
            // later at first use.
            this.callbacks = (Callbacks)context;
        } catch (ClassCastException e)
        {
            throw new ClassCastException(StringUtils.concatObjects(context,new StringBuilder()," must implement ",CartItemDetailsDialog.Callbacks.class));
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Repeated on each start because the title watcher that also toggles this button is only
        // added when the product has no image.
        this.rightActionButton.setEnabled(this.titleEdit.getText().length() > 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        // Each read falls back to the field's current value, so a missing productid key leaves
        // productId at -1.
        if (arguments != null) {
            productId = arguments.getLong("productid", productId);
            quantity = arguments.getInt("quantity", quantity);
            isNewProduct = arguments.getBoolean("new_product", isNewProduct);
            imageImportRequested = CommonUtils.readBoolean(arguments,"SAVEKEY_IMAGE_IMPORT_REQUESTED",imageImportRequested);
            barcodeScanRequested = CommonUtils.readBoolean(arguments,"SAVEKEY_BARCODE_SCAN_REQUESTED",barcodeScanRequested);
            // Null when absent; then neither CATALOG nor CART comparisons match and the cart edit
            // title is used.
            launchType = (LaunchType)arguments.getSerializable("SAVEKEY_LAUNCH_TYPE");
        }
        // Read after the arguments so saved values win, which keeps a picked image path and
        // pending request flags across recreation.
        if (savedInstanceState != null) {
            String savedImagePath = newImagePath;
            newImagePath = savedInstanceState != null ? savedInstanceState.getString("SAVEKEY_NEW_IMAGE_PATH", savedImagePath) : savedImagePath;
            imageImportRequested = CommonUtils.readBoolean(savedInstanceState,"SAVEKEY_IMAGE_IMPORT_REQUESTED",imageImportRequested);
            barcodeScanRequested = CommonUtils.readBoolean(savedInstanceState,"SAVEKEY_BARCODE_SCAN_REQUESTED",barcodeScanRequested);
            long savedProductId = productId;
            productId = savedInstanceState != null ? savedInstanceState.getLong("productid", savedProductId) : savedProductId;
            int savedQuantity = quantity;
            quantity = savedInstanceState != null ? savedInstanceState.getInt("quantity", savedQuantity) : savedQuantity;
            isNewProduct = CommonUtils.readBoolean(savedInstanceState,"new_product",isNewProduct);
        }
    }

    /**
     * Restarts the host's idle counter
     */
    public void resetQuantity()
    {
        // Every edit to the tracked fields counts as a user interaction.
        this.callbacks.getScreenState().retries = 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        boolean isInitiatedByCatalog = (LaunchType.CATALOG == launchType);

        // Not cancelable by an outside touch, and the keyboard starts hidden; only the action
        // buttons close the dialog.
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_fragment_cart_item_details, container, false);
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Load the product being edited, or create an empty one
        AmountFlags taxFlags = callbacks.getTaxSettings();
        if (this.isNewProduct)
        {
            // New product: empty title, zero price, and tax fields taken from the host's tax
            // flags.
            this.product = new TransactionRequest("", BigDecimal.ZERO, taxFlags.flagged, taxFlags.amount, false, taxFlags.active);
        } else
        {
            ProductRepository repository = getAccount().getTerminalSettings();
            // An existing product is looked up by productId in the account's repository.
            this.product = repository == null ? null : repository.findRecordById(productId);
        }
        leftActionButton = view.findViewById(R.id.actionbar_button_left);
        rightActionButton = view.findViewById(R.id.actionbar_button_right);
        titleEdit = view.findViewById(R.id.cartitem_dialog_addoredititem_edittext_title);
        productImage = (ProductImageView) view.findViewById(R.id.cartitem_dialog_addoredititem_button_image);
        priceEdit = view.findViewById(R.id.dialog_fragment_cart_item_details_price);
        descriptionEdit = view.findViewById(R.id.cartitem_dialog_addoredititem_edittext_description);
        saveToInventoryToggle = (CompoundButton) view.findViewById(R.id.cartitem_dialog_addoredititem_toggle_savetoinventory);

        // left button cancels the dialog
        leftActionButton.setOnClickListener(ThrottledClickListener.wrap(this));
        leftActionButton.setVisibility(View.VISIBLE);

        // Header label changes based on the specific action being performed
        int labelResourceId;
        // Example: CATALOG with a new product gives the add title, CATALOG with an existing one
        // gives the edit title, and CART or a null type gives the cart edit title.
        if ((LaunchType.CATALOG == launchType) && isNewProduct)
        {
            labelResourceId = R.string.catalog_dialog_additem_title;
        } else if (LaunchType.CATALOG == launchType)
        {
            labelResourceId = R.string.catalog_dialog_edititem_title;
        } else
        {
            labelResourceId = R.string.cart_dialog_edititem_title;
        }
        setHeaderText(view, labelResourceId, null);

        // right button saves the product and closes the dialog
        rightActionButton.setOnClickListener(ThrottledClickListener.wrap(this));
        rightActionButton.setVisibility(View.VISIBLE);

        // Upper limit for the price input
        BigDecimal maxPrice;
        // Without a fixed price, the cap is DecimalRange.maxValue scaled to the host's scale, with
        // getRetryCount passed to setScale as the rounding mode.
        if (callbacks.hasFixedPrice())
        {
            maxPrice = callbacks.getFixedPrice();
        }
        else
        {
            maxPrice = DecimalRange.maxValue.setScale(callbacks.getScale(), callbacks.getRetryCount());
        }
        // Registered before the price text is set, so the watcher already sees the initial amount.
        AmountTextWatcher amountTextWatcher = new AmountTextWatcher(priceEdit, 1, maxPrice, 3, callbacks.getAmountFormat());
        priceEdit.addTextChangedListener(amountTextWatcher);

        priceEdit.setText(product.amount.toString());
        descriptionEdit.setText(this.product.description);
        taxRateEdit = (EditText) view.findViewById(R.id.cartitem_dialog_addoredititem_edittext_taxrate);

        ((TextView)view.findViewById(R.id.cartitem_dialog_addoredititem_label_taxable)).setText(getString(R.string.catalog_dialog_addoredititem_label_taxable));

        taxableToggle = (CompoundButton) view.findViewById(R.id.cartitem_dialog_addoredititem_toggle_taxable);
        taxableToggle.setContentDescription("cartitem_dialog_addoredititem_toggle_taxable");

        // A product that is not offline is already in inventory, so the toggle is forced on and
        // locked; save stores offline as the toggle's negation.
        if (!product.offline)
        {
            saveToInventoryToggle.setChecked(true);
            saveToInventoryToggle.setEnabled(false);
        }

        // Any edit restarts the idle counter
        InteractionWatcher productChangeListener = new InteractionWatcher(this::resetQuantity);
        titleEdit.addTextChangedListener(productChangeListener);
        priceEdit.addTextChangedListener(productChangeListener);
        descriptionEdit.addTextChangedListener(productChangeListener);
        taxRateEdit.addTextChangedListener(productChangeListener);

        // If this entity is in the cart, show option to save to inventory.
        HiddenFlag cartSettings = callbacks.getCartSettings();
        // The save-to-inventory row appears only for cart launches whose cart settings have hidden
        // set.
        if ((LaunchType.CART == launchType) && cartSettings.hidden)
        {
            view.findViewById(R.id.cartitem_dialog_addoredititem_layout_savetoinventory).setVisibility(View.VISIBLE);
        }

        // hide the tax options unless tax is enabled
        if (taxFlags.flagged)
        {
            // signatureRequired serves as the taxable flag here, and the listener keeps it and the
            // rate field in step with the toggle.
            taxableToggle.setChecked(product.signatureRequired);
            taxableToggle.setOnCheckedChangeListener((CompoundButton buttonView, boolean isChecked) ->
            {
                product.signatureRequired = isChecked;
                taxRateEdit.setEnabled(isChecked);
            });

            taxRateEdit.setEnabled(product.signatureRequired);
            CommonUtils.setDecimalFormatter(taxRateEdit);

            // The product's own rate is used when it is zero or more; a negative rate falls back
            // to the default, so -1 gives taxFlags.amount and 0 stays 0.
            BigDecimal taxPercent = (BigDecimal.ZERO.compareTo(product.tipAmount) <= 0) ? product.tipAmount : taxFlags.amount;

            taxRateEdit.setText(CommonUtils.formatPercent(taxPercent));
            // Runs after the taxable-based setting, so the rate field's final enabled state
            // follows taxFlags.editable.
            taxRateEdit.setEnabled(taxFlags.editable);
        } else
        {
            // Tax disabled: the whole tax section is removed from the layout.
            view.findViewById(R.id.dialog_fragment_cart_item_details_tax_layout).setVisibility(View.GONE);
        }

        ((ProductImageView)view.findViewById(R.id.cartitem_dialog_addoredititem_button_image))
            .setOnClickListener(ThrottledClickListener.wrap(this));

        // The title-driven placeholder is used only when neither a stored image nor a newly picked
        // one exists. Otherwise the picked image takes precedence over the stored one.
        if ((this.product.memo == null) && TextUtils.isEmpty(newImagePath))
        {
            titleEdit.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                    // Nothing to do here
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {
                    // Nothing to do here
                }

                @Override
                public void afterTextChanged(Editable text)
                {
                    final String title = text.toString();
                    Logger.log(TAG, StringUtils.concat("updateProductImageView::",title), Logger.LogLevel.DEBUG);

                    // A picked image is never overwritten by the placeholder. newImagePath can
                    // become non-null after this watcher exists, once onBitmapLoaded runs.
                    if (newImagePath == null)
                    {
                        if (!TextUtils.isEmpty(title))
                        {
                            // The placeholder is drawn from the current title, so it updates as
                            // the user types.
                            productImage.setImageDrawable(ResourceUtils.createPlaceholder(getActivity(),title));
                        } else
                        {
                            productImage.setImageResource(R.drawable.catalog_add_new_item);
                        }
                    }

                    // Enabled only if title field is filled
                    rightActionButton.setEnabled(text.length() > 0);
                }
            });
        } else
        {
            // A freshly picked image takes precedence over the stored path in memo.
            if (!TextUtils.isEmpty(newImagePath))
            {
                productImage.setImagePath(newImagePath);
            } else
            {
                productImage.setImagePath(product.memo);
            }
        }

        // After recreation, the host is told again about an image import or barcode scan that was
        // still pending.
        if (imageImportRequested) {
            callbacks.onScreenChanged(this);
        }
        if (barcodeScanRequested) {
            callbacks.onReaderRemoved(this);
        }

        // Inventory-specific values
        if (isInitiatedByCatalog)
        {
            view.findViewById(R.id.cartitem_dialog_addoredititem_layout_barcode).setVisibility(View.VISIBLE);

            skuEdit = (EditText) view.findViewById(R.id.cartitem_dialog_addoredititem_edittext_skunumber);
            // skuEdit is only assigned here, so it stays null for cart launches; onClick checks
            // for that.
            skuEdit.setText(product.productCode);

            view.findViewById(R.id.cartitem_dialog_addoredititem_button_barcodesearch).setOnClickListener(ThrottledClickListener.wrap(this));

            if (!isNewProduct)
            {
                deleteButton = (Button) view.findViewById(R.id.cartitem_dialog_addoredititem_button_delete);
                deleteButton.setVisibility(View.VISIBLE);
                deleteButton.setOnClickListener(ThrottledClickListener.wrap(this));
            }
        }
        // Set last so the watchers above fire for the initial title, which sets the placeholder
        // and the save button state.
        titleEdit.setText(product.orderId);
        titleEdit.setSelection(titleEdit.getText().length());

        return view;
    }

    @Override
    public void onClick(View view)
    {
        // The keyboard is hidden for every click, including the ones that return early.
        hideKeyboard();

        int id = view.getId();
        if (id == this.leftActionButton.getId()) // Discard a newly picked image
        {
            // Cancel: only the unsaved picked file is deleted; the stored product and its image
            // stay as they were.
            if (newImagePath != null)
            {
                BitmapLoader.deleteFile(newImagePath);
            }
        } else if (id == this.rightActionButton.getId())
        {
            // Keep the previous title when the field is empty
            if (titleEdit.getText().length() > 0)
            {
                product.orderId = titleEdit.getText().toString();
            }

            // Write back changes
            product.description = descriptionEdit.getText().toString();
            // Tax rate and price are parsed from text; the price uses the host's amount format.
            product.tipAmount = AmountTextWatcher.parseCurrency(taxRateEdit.getText().toString());
            product.amount = CurrencyUtils.parseAmount(callbacks.getAmountFormat(), priceEdit.getText().toString());//converting string to big decimal
            product.signatureRequired = taxableToggle.isChecked();

            product.offline = !saveToInventoryToggle.isChecked();
            if (skuEdit != null)
            {
                product.productCode = skuEdit.getText().toString();//barcode
            }

            ContentResolver contentResolver = getActivity().getContentResolver();

            // Insert returns a URI whose id becomes both productId and the product's
            // transactionId.
            if (isNewProduct)
            {
                productId = RoamPayProvider.getIdFromUri(contentResolver.insert(RoamPayProvider.CONTENT_URI_PRODUCT, ShopDatabase.productValues(product)));
                product.transactionId = productId;
            } else
            {
                // Updates the product by its transactionId, then the cart row keyed by 1 and
                // productId with this dialog's quantity.
                contentResolver.update(RoamPayProvider.CONTENT_URI_PRODUCT,ShopDatabase.productValues(product),"queryBy_id",new String[]{Long.toString(product.transactionId)});
                contentResolver.update(RoamPayProvider.CONTENT_URI_CART,ShopDatabase.cartItemValues(1L,productId,quantity),"queryBy_id",new String[]{Long.toString(1L),Long.toString(productId)});
                contentResolver.update(RoamPayProvider.CONTENT_URI_CART,null,"queryBy_all",null);
            }

            // Replace the previous image with the new one
            if (newImagePath != null)
            {
                // The old image file is deleted only after the save. The product is then updated
                // again through the repository so the new path is stored.
                BitmapLoader.deleteFile(product.memo);
                // Now that things have saved, set image location for product
                product.memo = newImagePath;
                getAccount().getTerminalSettings().update(product);
            }
        } else if (id == R.id.cartitem_dialog_addoredititem_button_image)
        {
            // Set before the picker opens so the pending request survives recreation; the return
            // skips dismiss.
            imageImportRequested = true;
            // Setup for user to pick image
            addFragment(
                R.id.dialog_fragment_cart_item_details_container,
                callbacks.createFragment(this),
                true,
                R.anim.push_left_in,
                R.anim.push_right_out,
                R.anim.push_right_in,
                R.anim.push_right_out,
                true
            );

            return;
        } else if (id == R.id.cartitem_dialog_addoredititem_button_delete)
        {
            // The first press asks for confirmation
            if (!deleteConfirmed)
            {
                // First press only restyles the button as a confirmation and keeps the dialog
                // open. The second press applies quickFlagValues to the product and dismisses.
                deleteConfirmed = true;

                deleteButton.setBackgroundResource(R.drawable.button_k_bg_selector);
                // The theme-aware getColorStateList overload exists only from API 23 (M), so older
                // devices use the single-argument form.
                deleteButton.setTextColor((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
                    getResources().getColorStateList(R.color.button_k_fg_selector,null) :
                    getResources().getColorStateList(R.color.button_k_fg_selector));
                deleteButton.setText(R.string.catalog_dialog_edititem_button_confirmdelete);

                return;
            } else
            {
                ContentResolver contentResolver = getActivity().getContentResolver();
                contentResolver.update(RoamPayProvider.CONTENT_URI_PRODUCT, ShopDatabase.quickFlagValues(), "queryBy_id", new String[]{Long.toString(productId)});
            }
        } else if (id == R.id.cartitem_dialog_addoredititem_button_barcodesearch)
        {
            // The scan runs asynchronously, and its result arrives in onResult, so the dialog
            // stays open.
            barcodeScanRequested = true;
            callbacks.onReaderRemoved(this);
            callbacks.onDisconnected();

            return;
        } else
        {
            // Clicks from any other view neither save nor dismiss.
            return;
        }

        // Reached after cancel, save, or a confirmed delete.
        dismiss();
    }

    @Override
    public void onResult(boolean success, String text)
    {
        // Clears the pending flag and re-registers with the reader even when the scan failed.
        barcodeScanRequested = false;
        callbacks.onReaderAdded(this);

        // Only a successful, non-null result replaces the SKU; skuEdit exists because the scan
        // button is only wired for catalog launches.
        if (success && (text != null))
        {
            skuEdit.setText(text);
        }
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap)
    {
        // Cleared even for a null bitmap, which leaves the image and picker unchanged.
        imageImportRequested = false;

        if (null != bitmap)
        {
            String filesDir = BitmapLoader.filesDirPath(getActivity());
            // The file name is the current time in milliseconds appended directly to the files
            // directory path.
            newImagePath = filesDir + System.currentTimeMillis();
            BitmapLoader.saveBitmap(bitmap, newImagePath);
            productImage.setImageBitmap(bitmap);

            clearImage();
        }
    }

    /**
     * Pops the most recent entry from this dialog's child fragment back stack.
     */
    public void clearImage()
    {
        getChildFragmentManager().popBackStack();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // These keys match the ones onCreate reads from saved state.
        outState.putBoolean("SAVEKEY_BARCODE_SCAN_REQUESTED",barcodeScanRequested);
        outState.putBoolean("SAVEKEY_IMAGE_IMPORT_REQUESTED",imageImportRequested);
        outState.putString("SAVEKEY_NEW_IMAGE_PATH",newImagePath);
        outState.putLong("productid", productId);
        outState.putInt("quantity", quantity);
        outState.putBoolean("new_product", isNewProduct);

        // Does NOT restore product changes
    }
}
