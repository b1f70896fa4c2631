/*
 * Shows the merchant's transaction history as a paged, searchable list, with a filter picker and
 * an upload action for stored transactions. loadPage sends a history or stored-transaction request
 * through the merchant's event router. TransactionsCallback parses each keyed response into
 * records, appends them to loadedTransactions and copies them into transactions, which is the list
 * the adapter displays. Each edit of the search field restarts a SearchLoader that filters a copy
 * of loadedTransactions off the main thread, and showResults then replaces transactions with the
 * matches. A shared scroll listener fetches the next page near the end of an unsearched list, and
 * onResume and onPause hand the two request types between transactionsCallback and whatever
 * handler held them before.
 */
package app.history.dialog.detail;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.allavik.player.android.threex.R;

import app.payment.EventRouter;
import app.payment.RouterCallback;
import app.payment.SessionManager;
import app.payment.TransactionManager2;
import payment.callback.DialogCallback;
import app.payment2.TransactionGateway;
import app.roam.model.TransactionBasket;
import app.settings.flags.BoolOption;
import app.terminal.config.TerminalConfig;
import app.roam.types.CardBrand;
import app.roam.types.ServerRequest;
import app.roam.types.TenderType2;
import app.roam.types.RoamAction;
import app.money.imaging.CurrencyUtils;
import app.money.imaging.Logger;
import app.money.imaging.Logger.LogLevel;
import app.common.util.CommonUtils;
import device.pairing.PairedDeviceStore;
import app.data.payment.TransactionRecord;
import app.device.AnalyticsTracker;
import app.device.DateTimeHelper;
import app.device.InteractionWatcher;
import app.device.OfflineUploader;
import app.device.ResourceUtils;
import app.loader.AsyncResultLoader;
import app.loader.ResultOrException;
import app.reader.ui.BaseFragment;
import app.reader.ui.ThrottledClickListener;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public final class HistoryFragment extends BaseFragment
                                   implements View.OnClickListener, HistoryAdapter.HistoryActions,
                                              TextWatcher, SessionManager.SessionListener,
                                              LoaderManager.LoaderCallbacks<ResultOrException<HistoryFragment.SearchResult, Exception>> {
  
  public static final String TAG = HistoryFragment.class.getSimpleName();
  
  /**
   * Bundle keys for state kept across recreation. The record lists themselves are not put in the
   * bundle; onSaveInstanceState parks them in static fields of PairedDeviceStore instead.
   */
  private static final String SAVE_KEY_CURRENT_TRANSACTION_FILTER_TYPE = "savekey_currenttransactionfiltertype";
  private static final String SAVE_KEY_TOTAL_TRANSACTIONS = "savekey_totaltransactions";
  private static final String SAVE_KEY_CHECKED_ITEM = "savekey_checkeditem";
  private static final String SAVE_KEY_CURRENT_PAGE = "savekey_currentpage";
  private static final String SAVE_KEY_PREVIOUS_SEARCH = "savekey_previoussearch";
  private static final String SAVE_KEY_SEARCH_QUERY = "savekey_searchquery";
  private static final String SAVE_KEY_SCROLLY = "savekey_scrolly";
  /**
   * Key under which afterTextChanged passes the query text to onCreateLoader.
   */
  private static final String ARG_FILTER_QUERY = "ARG_FILTER_QUERY";
  /**
   * Id of the single search loader, so restartLoader with this id replaces any search still
   * running for an older query.
   */
  private static final int LOADERID_SEARCH = 207;
  
  /**
   * Read through active(); while it is false, the first page of a listing does not auto-select its
   * first row.
   */
  public boolean active;
  
  public HistoryListener listener;
  public StickyListHeadersListView listView;
  public HistoryAdapter adapter;
  public EditText searchField;
  public ImageView filterButton;
  public Button uploadButton;
  
  public View loadingProgress;
  public TextView loadingText;
  
  public TextView emptyView;
  public TextView storedEmptyView;
  public TextView offlineView;
  
  public TransactionsCallback transactionsCallback;
  /**
   * Handler that held GetStoredTransactions before onResume took it over; onPause registers it
   * again.
   */
  public DialogCallback storedLoader;
  /**
   * Upload errors read from preferences in onCreate. Stored entries are matched against them by
   * transaction id to get a row's error code, and a non-empty list switches the filter icon to its
   * alert form.
   */
  public List<OfflineUploader.ErrorRecord> pendingErrors;
  
  /**
   * Pairs a query with its matches, so showResults can record which query produced the rows on
   * screen.
   */
  public static class SearchResult {
    
    public final List<TransactionRecord> items;
    public final String query;
    
    public SearchResult(String query, List<TransactionRecord> items) {
      this.items = items;
      this.query = query;
    }
    
    /**
     * False for a null list as well as an empty one; showResults shows the empty view when this is
     * false.
     */
    public boolean hasItems() {
      return items != null && !items.isEmpty();
    }
    
  }
  
  /**
   * Filters a list of records against a query on the loader's background thread and wraps the
   * outcome in a ResultOrException.
   */
  public static class SearchLoader extends AsyncResultLoader<SearchResult> {
    
    public final String searchQuery;
    public final List<TransactionRecord> sourceTransactions;
    
    public SearchLoader(Context context,
                        String searchQuery,
                        List<TransactionRecord> sourceTransactions) {
      super(context);
      this.searchQuery = searchQuery;
      this.sourceTransactions = sourceTransactions;
    }
    
    /**
     * A record matches when the lower-cased query appears in any one of its fields. Each check
     * after the first reuses the flag before it, so once one field matches, the later and costlier
     * lookups for that record are skipped.
     */
    @Override public ResultOrException<SearchResult, Exception> loadInBackground() {
      
      final Context context = getContext();
      
      final List<TransactionRecord> foundItems;
      // An empty query returns the source list itself, not a copy, so the result shares the
      // list the loader was given.
      if (searchQuery.length() == 0) {
        foundItems = sourceTransactions;
      } else {
        foundItems = new ArrayList<>();
        // Only the query is lower-cased here. Text fields are lower-cased at their own checks, but
        // the formatted amounts are compared exactly as formatted.
        final String lowCaseSearch = searchQuery.toLowerCase();
        for (TransactionRecord item : sourceTransactions) {
          final String originalDate = item.getDisplayTimestamp();
          // Builds the date text from the stored timestamp with the row label date format and the
          // record's time zone, so a search can match the date as the user sees it. This is
          // computed for every record, even one that has already matched on an amount.
          final String displayDate =
                DateTimeHelper.formatWithZone(originalDate,
                                              "yyyyMMddHHmmss",
                                              new SimpleDateFormat(context.getString(R.string.history_rowlabel_dateformat),
                                                                   Locale.getDefault()),
                                              item.getDisplayTimezone());
    
          final boolean containsAmount;
    
          if (item.authorizedAmount == null) {
            containsAmount = false;
          } else {
            // The raw amount string is parsed to a BigDecimal and formatted through CurrencyUtils
            // with the masked PAN, and the query must occur inside that formatted text.
            final BigDecimal sale = new BigDecimal(item.authorizedAmount);
            final String formattedAmount = CurrencyUtils.formatCurrency(item.maskedPan, sale);
            containsAmount = formattedAmount.contains(lowCaseSearch);
          }
          
          final boolean containsTotalAmount;
    
          if (containsAmount) {
            containsTotalAmount = containsAmount;
          } else if (item.totalAmount == null) {
            containsTotalAmount = false;
          } else {
            final BigDecimal sale = new BigDecimal(item.totalAmount);
            final String formattedAmount = CurrencyUtils.formatCurrency(item.maskedPan, sale);
            containsTotalAmount = formattedAmount.contains(lowCaseSearch);
          }
    
          // The date is tested only when the record has a stored timestamp.
          final boolean containsDate = containsTotalAmount
                || (originalDate != null && displayDate.toLowerCase().contains(lowCaseSearch));
    
          final boolean containsInvoice = containsDate
                || HistoryDetailsFragment.transactionIdOrEmpty(item).toLowerCase()
                                                                       .contains(lowCaseSearch);
    
          final boolean containsPaymentID = containsInvoice
                || HistoryDetailsFragment.paymentIdOf(item, context.getResources()).toLowerCase()
                                                                                      .contains(lowCaseSearch);
          final boolean containsSettlementDate;
          if (containsPaymentID) {
            containsSettlementDate = containsPaymentID;
          } else if (item.settlementDate == null) {
            containsSettlementDate = false;
          } else {
            containsSettlementDate = item.settlementDate.toLowerCase().contains(lowCaseSearch);
          }
    
          final boolean containsReceiptNumber;
          if (containsSettlementDate) {
            containsReceiptNumber = containsSettlementDate;
          } else if (item.receiptNumber == null) {
            containsReceiptNumber = false;
          } else {
            containsReceiptNumber = item.receiptNumber.toLowerCase().contains(lowCaseSearch);
          }
          
          final boolean containsLast4 = containsReceiptNumber
                || item.getCardLast4().toLowerCase().contains(lowCaseSearch);
          
          final boolean containsReferenceID;
          if (containsLast4) {
            containsReferenceID = containsLast4;
          } else if (item.merchantReference == null) {
            containsReferenceID = false;
          } else {
            containsReferenceID = item.merchantReference.toLowerCase().contains(lowCaseSearch);
          }
          
          final boolean containsMacToken;
          if (containsReferenceID) {
            containsMacToken = containsReferenceID;
          } else if (item.transactionDate == null) {
            containsMacToken = false;
          } else {
            containsMacToken = item.transactionDate.toLowerCase().contains(lowCaseSearch);
          }
    
          // The payment method matches by prefix, not substring: the query must be the start of
          // the method's search label.
          final boolean containsTransactionType = containsMacToken
                || ResourceUtils.getSearchFilterLabel(item.getPaymentMethod().toString())
                                .startsWith(lowCaseSearch);
          
          final boolean containsTerminalID;
    
          if (containsTransactionType) {
            containsTerminalID = containsTransactionType;
          } else if (item.terminalId == null) {
            containsTerminalID = false;
          } else {
            containsTerminalID = item.terminalId.toLowerCase().contains(lowCaseSearch);
          }
          
          final boolean containsCardBrand;
    
          if (containsTerminalID) {
            containsCardBrand = containsTerminalID;
          } else {
            boolean aliasMatch = false;
            // The card brand also matches by prefix, against each alias that CardBrand lists for
            // the record's authCode; the first matching alias ends the loop.
            for (String alias : CardBrand.aliasesFor(item.authCode)) {
              if (alias.startsWith(lowCaseSearch)) {
                aliasMatch = true;
                break;
              }
            }
            containsCardBrand = aliasMatch;
          }
          
          // containsCardBrand carries every earlier match, so this single test admits a record
          // matched on any field, and found records keep their source order.
          if (containsCardBrand) {
            foundItems.add(item);
          }
        }
      }
  
      // Always wraps a result, never an exception. The query travels with it so that showResults
      // can store it as previousSearch.
      return new ResultOrException<>(new SearchResult(searchQuery, foundItems));
    }
    
  }
  
  public HistoryFragment() {
    super();
  }
  
  @Override public String getScreenTitle(Context context) {
    return context.getString(R.string.history_title);
  }
  
  /**
   * Concatenation of the tender name with the Refund and Void action names. A response row whose
   * DF10 value equals this key or debitKey is hidden, together with the row that its DF64 token
   * names.
   */
  public final String creditKey =
        TenderType2.Credit.toString() + RoamAction.Refund.toString() + RoamAction.Void.toString();
  public final String debitKey =
        TenderType2.Debit.toString() + RoamAction.Refund.toString() + RoamAction.Void.toString();
  
  /**
   * Choices offered by the filter dialog. onCreateView rebuilds this list, and the dialog receives
   * the choices as ordinals.
   */
  public final List<Filter> filters = new ArrayList<>();
  
  public enum Filter {
    POSTED(R.string.history_dialog_filter_label_posted),
    REFUNDS(R.string.history_dialog_filter_label_refunds),
    VOIDS(R.string.history_dialog_filter_label_voids),
    STORED(R.string.history_dialog_filter_label_stored);
    
    public final int labelRes;
    
    Filter(int labelRes) {
      this.labelRes = labelRes;
    }
  
    /**
     * Maps a filter bit set to one choice, testing in order for all, then voids-as-refunds, then
     * stored, with POSTED as the fallback. For example, 0x0C holds the 0x04 and 0x08 bits but not
     * all of 0x0F, so it gives REFUNDS; 0x04 alone gives VOIDS; 0x200 gives STORED; and 0x0F gives
     * POSTED.
     */
    public static Filter fromFlags(int flags) {
      Filter filter = POSTED;
      if (hasFlag(flags, FILTER_ALL)) {
        filter = POSTED;
      } else if (hasFlag(flags, FILTER_VOIDSAREREFUNDS)) {
        if (hasFlag(flags, FILTER_REFUND)) {
          filter = REFUNDS;
        } else {
          filter = VOIDS;
        }
      } else if (hasFlag(flags, FILTER_STORED)) {
        filter = STORED;
      }
      return filter;
    }
    
    /**
     * True only when every bit of mask is set in flags, not merely some of them; mask 0x0F needs
     * all four low bits.
     */
    public static boolean hasFlag(int flags, int mask) {
      return mask == (flags & mask);
    }
  }
  
  /**
   * One shared instance, so passing it to or removing it with setOnScrollListener switches endless
   * paging on and off.
   */
  public final AbsListView.OnScrollListener scrollListener = new ScrollListener();

  /** The upload of stored transactions has finished: Upload is offered again and the list shows what is left. */
  public final BroadcastReceiver uploadReceiver = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) {
      updateUploadButton();
      // Reloads from page 1 with the current filter, which clears the list before the request.
      loadPage(1, filterOptions);
    }
  };
  
  /**
   * Guards against overlapping history requests. The first loadPage that sends a request sets it,
   * and onResponse clears it once the response is handled, or loadPage clears it at once under
   * offline login.
   */
  public final AtomicBoolean loading = new AtomicBoolean();
  
  /**
   * -1 means no row is checked.
   */
  public int checkedPosition = -1;
  
  /**
   * -1 means unset; onCreate replaces it with a default that depends on offline login.
   */
  public int filterOptions = -1;
  
  public int currentPage = 1;
  
  /**
   * Total reported by the server for the current listing, -1 until the first page arrives. It is
   * compared with loadedTransactions.size() to decide whether more pages exist.
   */
  public int totalMatches = -1;
  
  /**
   * Query of the last finished search. afterTextChanged skips a repeat of it while rows are on
   * screen.
   */
  public String previousSearch = "";
  
  /**
   * Starts the request for one page of history and returns at once if the view is not built yet.
   * While a request is in flight, a call still clears the search and updates the footer but sends
   * nothing. Stored transactions are requested when CommonUtils.isFlagSet accepts the filter
   * options. Under offline login the offline notice is shown instead, and otherwise the gateway is
   * asked for the given page. The response arrives later in TransactionsCallback.onResponse.
   */
  public final void loadPage(final int page, final int filterOptions) {
    Logger.log(TAG, "load", LogLevel.DEBUG);
    if (null == searchField) {
      return;
    }
    
    this.filterOptions = filterOptions;
  
    // Paging stays off until the page arrives; addPage turns it back on when more records remain.
    listView.setOnScrollListener(null);
  
    //Remove filter listener when we need to remove the text so we don't try to search.
    searchField.removeTextChangedListener(this);
    searchField.setText("");
    
    hideKeyboard();
  
    // Page 1 starts a fresh list, without the notices of the last one. It also resets hiddenParents,
    // so parent tokens from a previous listing cannot hide rows in this one.
    if (1 == page) {
      uploadButton.setVisibility(View.GONE);
      emptyView.setVisibility(View.GONE);
      storedEmptyView.setVisibility(View.GONE);
      offlineView.setVisibility(View.GONE);
      loadedTransactions.clear();
      transactions.clear();
      hiddenParents.clear();
      adapter.notifyDataSetChanged();
    }
  
    if (listener != null) {
      loadingText.setVisibility(View.VISIBLE);
      loadingProgress.setVisibility(View.VISIBLE);
      if (loadedTransactions.isEmpty()) {
        loadingText.setText(R.string.history_progress_loading);
      } else {
        loadingText.setText(R.string.history_progress_loadingmore);
      }
      // getAndSet checks and claims the flag in one step, so a second call made before the
      // response sends no duplicate request.
      if (!loading.getAndSet(true)) {
        // The screen is kept on until onResponse handles the reply.
        setKeepScreenOn(true);

        // The stored request is sent without the page number.
        if (CommonUtils.isFlagSet(filterOptions)) {
          getMerchantInfo().getStoredTransactions();
        } else if (getReaderSettings().offlineLogin) {
          loadingText.setVisibility(View.GONE);
          loadingProgress.setVisibility(View.GONE);
          offlineView.setVisibility(View.VISIBLE);
          setKeepScreenOn(false);
          // Cleared here because no response will come to clear it.
          loading.set(false);
        } else {
          // The RouterCallback is built for ServerRequest.GetTransactions, the same request type
          // that onResume registers transactionsCallback for.
          final TransactionManager2 mInfo = getMerchantInfo();
          ((TransactionGateway) mInfo.gateway).getTransactionHistory2(new RouterCallback<String, String>(mInfo, ServerRequest.GetTransactions), page, filterOptions);
        }
      }
    }
  }
  
  /**
   * Filter bit values. The default online set, FILTER_ALL | FILTER_VOIDSAREREFUNDS, equals 0x0F,
   * because the 0x04 bit is already inside 0x0F.
   */
  private static final int FILTER_ALL = 0x0F;
  private static final int FILTER_VOIDSAREREFUNDS = 0x04;
  private static final int FILTER_REFUND = 0x08;
  private static final int FILTER_STORED = 0x200;
  
  public final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
    @Override public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
      selectItem(position);
    }
  };
  
  /**
   * Rows the adapter shows: either every loaded record or the matches of the current search.
   */
  public final List<TransactionRecord> transactions = new ArrayList<>();
  /**
   * Every record fetched for the current listing, in arrival order. Each search starts from a copy
   * of this list.
   */
  public final List<TransactionRecord> loadedTransactions = new ArrayList<>();
  /**
   * Parent tokens that reversal rows point to. A later row whose DF3C token is in this list is
   * hidden and its token removed, even when that row arrives on a later page.
   */
  public final List<String> hiddenParents = new ArrayList<>();
  
  /**
   * Restores the counters and both record lists after recreation, picks a default filter, and
   * reads the stored upload errors for the signed-in user. The record lists come back from the
   * PairedDeviceStore statics that onSaveInstanceState filled, not from the bundle.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    if (null != savedInstanceState) {
      filterOptions = savedInstanceState.getInt(SAVE_KEY_CURRENT_TRANSACTION_FILTER_TYPE, -1);
      totalMatches = savedInstanceState.getInt(SAVE_KEY_TOTAL_TRANSACTIONS, -1);
      
      if (null != PairedDeviceStore.keyCache) {
        Collections.addAll(loadedTransactions, PairedDeviceStore.keyCache);
      }
      
      if (null != PairedDeviceStore.valueCache) {
        Collections.addAll(transactions, PairedDeviceStore.valueCache);
      }
  
      checkedPosition = savedInstanceState.getInt(SAVE_KEY_CHECKED_ITEM, -1);
      currentPage = savedInstanceState.getInt(SAVE_KEY_CURRENT_PAGE, -1);
      previousSearch = savedInstanceState.getString(SAVE_KEY_PREVIOUS_SEARCH);
    }
    
    // Without a saved choice, offline login starts on the stored list (0x200), and online use
    // starts on 0x0F.
    if (-1 == filterOptions) {
      filterOptions = getReaderSettings().offlineLogin ? FILTER_STORED : FILTER_ALL | FILTER_VOIDSAREREFUNDS;
    }
    
    final String username =
          PairedDeviceStore.getString2("username", "");
    CommonUtils.migratePreferences(username);
    
    final Set<String> txnErrors =
          CommonUtils.getPreferences(username).getStringSet("STORED_TXN_ERRORS", null);
    final ArrayList<OfflineUploader.ErrorRecord> errorList = new ArrayList<>();
    if (null != txnErrors) {
      // Each entry in the set is one error serialized as JSON; a missing set leaves the list
      // empty.
      for (String json : txnErrors) {
        errorList.add(OfflineUploader.ErrorRecord.fromJson(json));
      }
    }
    
    pendingErrors = errorList;
  }
  
  /**
   * The host activity must implement HistoryListener; any other host fails here with a
   * ClassCastException that names the interface. The callback is created here so that onResume can
   * register it.
   */
  @Override public void onAttach(Context context) {
    super.onAttach(context);
  
    transactionsCallback = new TransactionsCallback();
  
    try {
      listener = (HistoryListener) context;
    } catch (ClassCastException e) {
      throw new ClassCastException(context + " must implement " + HistoryListener.class);
    }
  }
  
  /**
   * Binds the views, builds the adapter over transactions, shows the alert icon when upload errors
   * are pending, and fills filters from the current terminal configuration. The first page is
   * requested only when loadedTransactions is empty, so a recreated fragment with restored records
   * sends no new request.
   */
  @Override
  public View onCreateView(LayoutInflater inflater,
                           ViewGroup container,
                           Bundle savedInstanceState) {
    final View v = getActivity().getLayoutInflater().inflate(R.layout.fragment_history_list,
                                                             null, false);
    if (null != v) {
      uploadButton = (Button) v.findViewById(R.id.history_upload);
      listView = (StickyListHeadersListView) v.findViewById(R.id.history_list);
      emptyView = (TextView) v.findViewById(R.id.history_list_empty_view);
      storedEmptyView = (TextView) v.findViewById(R.id.history_list_empty_view_stored);
      offlineView = (TextView) v.findViewById(R.id.history_list_cannotfetchwhileoffline);
      listView.setOnItemClickListener(itemClickListener);
      adapter = new HistoryAdapter(getActivity(), this, transactions);
      adapter.notifyDataSetChanged();
      listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
      searchField = (EditText) v.findViewById(R.id.history_search);
      searchField.addTextChangedListener(this);
      final InteractionWatcher interactionWatcher = new InteractionWatcher(new Runnable() {
        @Override public void run() {
          resetPosition();
        }
      });
      searchField.addTextChangedListener(interactionWatcher);
      filterButton = (ImageView) v.findViewById(R.id.history_filter);
      filterButton.setOnClickListener(ThrottledClickListener.wrap(this));
      final int filterDrawable = pendingErrors.isEmpty() ? R.drawable.transaction_list_icon :
                                                           R.drawable.transaction_list_alert_icon;
  
      final Resources resources = getResources();
      
      // The two-argument getDrawable, which takes a theme, exists only from Lollipop on, so older
      // versions use the deprecated single-argument form.
      filterButton.setImageDrawable(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                                    resources.getDrawable(filterDrawable, null) :
                                    resources.getDrawable(filterDrawable));
  
      uploadButton.setOnClickListener(ThrottledClickListener.wrap(this));
  
      // transactions is non-empty here only after a restore. On a first start the button stays
      // hidden until a stored-transaction response shows it.
      final boolean visibleUpload =
            !transactions.isEmpty() && CommonUtils.isFlagSet(filterOptions);
      uploadButton.setVisibility(visibleUpload ? View.VISIBLE : View.GONE);
      final LinearLayout footerView = (LinearLayout) LayoutInflater.from(getActivity())
                                                                   .inflate(R.layout.loading_list_view,
                                                                            null, false);
      loadingProgress = footerView.findViewById(R.id.loading_prog);
      loadingText = (TextView) footerView.findViewById(R.id.loading_tv);
      // The footer holds the loading indicator that loadPage shows and addPage hides.
      listView.addFooterView(footerView);
      loadingText.setVisibility(View.GONE);
      loadingProgress.setVisibility(View.GONE);
      listView.setAdapter(adapter);
  
      // Rebuilt from scratch on each view creation. POSTED is always offered, then at most one of
      // REFUNDS or VOIDS, with refunds taking precedence, and STORED when the device config is
      // enabled or a post-auth is pending.
      filters.clear();
      filters.add(Filter.POSTED);
      if (getCurrentTransaction().getRefundButton().first) {
        filters.add(Filter.REFUNDS);
      } else if (((BoolOption) getCurrentTransaction().configs.get(TerminalConfig.ConfigKey.VOID_BUTTON)).enabled) {
        filters.add(Filter.VOIDS);
      }
      if (getCurrentTransaction().deviceConfig.enabled ||
          getMerchantInfo().hasPendingPostAuth) {
        filters.add(Filter.STORED);
      }
  
      if (loadedTransactions.isEmpty()) {
        loadPage(currentPage, filterOptions);
      }
    }
    
    return v;
  }
  
  /**
   * After a restore, puts back the search text and scroll offset. When records were restored, it
   * re-enables paging only for an unsearched listing that is not a stored one.
   */
  @Override public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
  
    boolean emptySearch = true;
  
    if (null != savedInstanceState) {
      final String savedSearch = savedInstanceState.getString(SAVE_KEY_SEARCH_QUERY);
      if (savedSearch != null) {
        // Setting the text fires afterTextChanged, which onCreateView attached, so a restored
        // query runs its search again unless it equals previousSearch and rows are already shown.
        searchField.setText(savedSearch);
      }
      emptySearch = savedSearch == null || "".equals(savedSearch);
    }
  
    if (null != savedInstanceState) {
      final int yPosition = savedInstanceState.getInt(SAVE_KEY_SCROLLY, 0);
      listView.scrollTo(0, yPosition);
      if (loadedTransactions.isEmpty()) {
        loadPage(currentPage, filterOptions);
      } else {
        if (emptySearch && !CommonUtils.isFlagSet(filterOptions)) {
          listView.setOnScrollListener(scrollListener);
        }
        // Removing before adding keeps a single registration of this watcher, because TextView
        // keeps its watchers in a list that accepts the same one twice.
        searchField.removeTextChangedListener(this);
        searchField.addTextChangedListener(this);
      }
    }
  }
  
  /**
   * The filter button opens FilterDialog with the current options and the available choices. The
   * upload button starts the offline upload and clears the listener's upload errors.
   */
  @Override public void onClick(View v) {
    final int id = v.getId();
    if (R.id.history_filter == id) {
      final int currentfilter = filterOptions;
      
      final FilterDialog dialog = new FilterDialog();
      final Bundle arguments = new Bundle();
      arguments.putInt("arg_currentfilteroptions", currentfilter);
      
      // Ordinals follow the declaration order of Filter; for example, POSTED and STORED are sent
      // as {0, 3}.
      final int[] arr = new int[filters.size()];
      for (int i = 0; i < arr.length; i++) {
        arr[i] = filters.get(i).ordinal();
      }
      arguments.putIntArray("arg_availableoptions", arr);
      
      dialog.setArguments(arguments);
      dialog.show(getActivity().getSupportFragmentManager(), FilterDialog.class.getSimpleName());
    } else if (R.id.history_upload == id) {
      final OfflineUploader uploadManager = OfflineUploader.getInstance();
      uploadManager.start();
      listener.clearUploadErrors();
  
      // Refreshing right after start lets the button show its uploading state at once;
      // uploadReceiver reloads the list when the completion broadcast arrives.
      updateUploadButton();
    }
  }
  
  /**
   * Requests the next page when the last rows come into view, and detaches itself once more
   * records are loaded than the server reported.
   */
  public class ScrollListener implements AbsListView.OnScrollListener {
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {}
    
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
      if (isResumed() && !transactions.isEmpty()) {
        if (totalMatches >= loadedTransactions.size() && totalItemCount > 0) {
          // Fires when at most two rows remain below the visible ones. For example, with 30 items,
          // 8 visible and the first visible at 20, 30 - 8 = 22 is not more than 20 + 2 = 22, so
          // the next page is requested.
          if (totalItemCount - visibleItemCount <= firstVisibleItem + 2) {
            // currentPage is advanced before the call, and loadPage removes this listener, so
            // scrolling further does not request the same page again before it arrives.
            loadPage(++currentPage, filterOptions);
          }
        } else {
          view.setOnScrollListener(null);
        }
      }
    }
  }
  
  /**
   * Each edit drops the checked row and restarts the search loader for the full query text. A
   * query equal to the last one is skipped only while rows are shown, so a search that found
   * nothing runs again. A changed query also increments the analytics search count.
   */
  @Override
  public void afterTextChanged(Editable s) {
    checkedPosition = -1;
    final String query = s.toString();
    
    Logger.log(TAG, "doSearch::" + query, LogLevel.DEBUG);
    
    if (query.equals(previousSearch)) {
      if (!transactions.isEmpty()) {
        return;
      }
    } else {
      AnalyticsTracker.INSTANCE.searchRequestCount++;
    }
    
    final Bundle args = new Bundle();
    args.putString(ARG_FILTER_QUERY, query);
    LoaderManager.getInstance(this).restartLoader(LOADERID_SEARCH, args, this);
  }
  
  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
  
  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {}
  
  /**
   * Reached through restartLoader with the query bundle; a null bundle yields no loader.
   */
  @Override
  public Loader<ResultOrException<SearchResult, Exception>> onCreateLoader(int id, Bundle args) {
    Logger.log(TAG, "onCreateLoader", LogLevel.DEBUG);
    // The loader is given a copy of loadedTransactions, taken here, and reads it on a
    // background thread.
    return args != null ? new SearchLoader(getActivity(),
                                           args.getString(ARG_FILTER_QUERY),
                                           new ArrayList<>(loadedTransactions)) :
                          null;
  }
  
  /**
   * The loader is destroyed once its result arrives, so the next restart builds a fresh one over
   * the loadedTransactions of that moment. The result is applied in a runnable posted to the list,
   * not inside this callback.
   */
  @Override
  public void onLoadFinished(Loader<ResultOrException<SearchResult, Exception>> loader,
                             final ResultOrException<SearchResult, Exception> results) {
    Logger.log(TAG, "onLoadFinished", LogLevel.DEBUG);
    if (loader != null) {
      LoaderManager.getInstance(this).destroyLoader(loader.getId());
    }
    
    listView.post(new Runnable() {
      @Override
      public void run() {
        showResults(results);
      }
    });
  }
  
  @Override
  public void onLoaderReset(Loader<ResultOrException<SearchResult, Exception>> loader) {
    Logger.log(TAG, "onLoaderReset", LogLevel.DEBUG);
  }
  
  private boolean active() {
    return active;
  }
  
  /**
   * Run by the InteractionWatcher on the search field; it resets the retry count of the listener's
   * screen state to zero.
   */
  public void resetPosition() {
    listener.getScreenState().retries = 0;
  }
  
  /**
   * Positions at or past the adapter count are ignored. A non-negative position checks that row
   * and tells the listener only when it differs from the row already checked; a negative position
   * unchecks the previous row. In both cases checkedPosition takes the new value.
   */
  public void selectItem(int position) {
    if (position < adapter.getCount()) {
      if (-1 < position) {
        listView.setItemChecked(position, true);
        hideKeyboard();
        if (checkedPosition != position) {
          // getChildAt indexes the child views currently on screen, which match adapter positions
          // only while the list is scrolled to its top; a null child is skipped.
          if (listView.getChildAt(position) != null) {
            listView.getChildAt(position)
                    .refreshDrawableState();
          }
          final TransactionRecord transaction = transactions.get(position);
          listener.onTransactionSelected(transaction);
        }
      } else {
        int before = checkedPosition;
        listView.setItemChecked(before, false);
      }
      checkedPosition = position;
    }
  }
  
  /**
   * Replaces the shown rows with the matches and jumps to the top. Paging resumes only for an
   * empty query with more records on the server, because addPage replaces transactions with every
   * loaded record. A failed search is only logged and leaves the rows as they were.
   */
  public void showResults(ResultOrException<SearchResult, Exception> results) {
    if (results.hasResult) {
      listView.setOnScrollListener(null);
      
      listener.resetSearch();
      emptyView.setVisibility(results.result.hasItems() ? View.GONE : View.VISIBLE);
  
      transactions.clear();
      transactions.addAll(results.result.items);
      adapter.notifyDataSetChanged();
      listView.setSelection(0);
  
      previousSearch = results.result.query;
      if (loadedTransactions.size() < totalMatches &&
            searchField.getText().length() == 0 &&
            !transactions.isEmpty()) {
        listView.setOnScrollListener(scrollListener);
      }
    } else {
      Logger.logException(TAG, results.exception);
    }
  }
  
  /**
   * Receives both history and stored-transaction responses and turns them into list rows.
   */
  public final class TransactionsCallback extends DialogCallback<String, String> {
    
    /**
     * Stores the new total, appends the page and, on the main loop, copies every loaded record
     * into transactions. Paging is re-enabled while fewer records are loaded than the total. The
     * first row is selected automatically only on the first page of a listing and only while
     * active is set.
     */
    public final void addPage(final List<TransactionRecord> newList, final int totalPurchases) {
      if (listView == null) {
        return;
      }
      
      totalMatches = totalPurchases;
      
      // Captured before the append, so it tells whether this is the first page of the listing.
      final boolean empty = loadedTransactions.isEmpty();
      
      loadedTransactions.addAll(newList);
      searchField.addTextChangedListener(HistoryFragment.this);
      loadingText.setVisibility(View.GONE);
      loadingProgress.setVisibility(View.GONE);
  
      listView.post(new Runnable() {
        @Override
        public void run() {
          transactions.clear();
          transactions.addAll(loadedTransactions);
          if (loadedTransactions.size() < totalPurchases) {
            listView.setOnScrollListener(scrollListener);
          }
          adapter.notifyDataSetChanged();
          if (empty && active()) {
            selectItem(0);
          }
        }
      });
    }
    
    /**
     * Parses a keyed response in which each entry's fields carry an _i index suffix. On success,
     * GetTransactions reads DF6E as the total and DF6F as the entry count, while
     * GetStoredTransactions uses DF6E for both. Pending post-auth records join the indexed
     * entries, reversal pairs are hidden in online mode, stored entries get any pending upload
     * error, and the page goes to addPage. On failure the listener handles the response.
     */
    @Override
    public void onResponse(Map<String, String> response) {
      Logger.debugMap(TAG, response);
      setKeepScreenOn(false);
      listener.onUserInteraction();
      final RoamAction returnAction = RoamAction.fromString(response.get("DF48"));
      final String resultCodeString = response.get("DF39");
      
      final ArrayList<TransactionRecord> addedTransactions = new ArrayList<>();
      
      if (CommonUtils.isDf39Zero(response)) {
        int totalPurchases;
        // number of entries carried in this response
        final int pageCount;
        final boolean offlineMode;
        final boolean hasPostAuthInfo, hasPostAuthRefund;
        
        if (RoamAction.GetTransactions.equals(returnAction) && response.get("DF6E") != null && response.get("DF6E").length() > 0) {
          totalPurchases = Integer.parseInt(response.get("DF6E"));
          pageCount = Integer.parseInt(response.get("DF6F"));
          offlineMode = false;
          hasPostAuthInfo = false;
          hasPostAuthRefund = false;
        } else if (RoamAction.GetStoredTransactions.equals(returnAction) && response.get("DF6E") != null && response.get("DF6E").length() > 0) {
          pageCount = Integer.parseInt(response.get("DF6E"));
          hasPostAuthInfo = !getMerchantInfo().postAuthInfos.isEmpty();
          hasPostAuthRefund = !getMerchantInfo().postAuthRefunds.isEmpty();
          if (pageCount == 0 && !hasPostAuthInfo && !hasPostAuthRefund) {
            //there's no stored transactions
            storedEmptyView.setVisibility(View.VISIBLE);
          } else {
            uploadButton.setVisibility(View.VISIBLE);
          }
          offlineMode = true;
          // A stored listing has no separate total, so its entry count also serves as the total.
          totalPurchases = pageCount;
        } else {
          totalPurchases = 0;
          pageCount = 0;
          offlineMode = false;
          hasPostAuthInfo = false;
          hasPostAuthRefund = false;
        }

        // Pending post-auth records alone are enough to build a page, even when the response
        // carries no entries.
        if (pageCount > 0 || hasPostAuthInfo || hasPostAuthRefund) {
          if (hasPostAuthInfo) {
            // Only the first pending post-auth info is listed, while every pending post-auth
            // refund is. The marker key is put into the basket's own data map, so it stays there
            // after this call.
            Map<String, String> data = getMerchantInfo().postAuthInfos.get(0).data;
            data.put("PostAuthInfo", "");
            addedTransactions.add(TransactionRecord.fromIndexedResponse(getCurrentTransaction().getTransactionHistoryTimeDisplay(), null, data, null));
          }
          if (hasPostAuthRefund) {
            for (TransactionBasket txnBasket : getMerchantInfo().postAuthRefunds) {
              txnBasket.data.put("PostAuthRefund", "");
              addedTransactions.add(TransactionRecord.fromIndexedResponse(getCurrentTransaction().getTransactionHistoryTimeDisplay(), null, txnBasket.data, null));
            }
          }
          // The label lets the switch's default case skip to the next entry; a break inside the
          // switch would only end the switch and let the entry through. An entry with no DF75
          // value is kept.
          nextTransaction: for (int i = 0; i < pageCount; i++) {
            final String purchaseType = response.get("DF75_" + i);
            // entries with any other status code are skipped
            if (purchaseType != null) {
              switch (purchaseType) {
                case "0000":
                case "0005":
                case "0051":
                  break;
                default:
                  continue nextTransaction;
              }
            }
            
            boolean error = false;
            
            if (!offlineMode) {
              final String cardType = response.get("DF10_" + i);
              final String parentToken = response.get("DF3C_" + i);
              final String expectedParentToken = response.get("DF64_" + i);
          
              // A reversal row is hidden and its DF64 parent token is queued; when the row with
              // that DF3C token is reached, on this page or a later one, that row is hidden too
              // and the token is dequeued. Each hidden row lowers the total by one, so a page
              // holding a reversal and its parent reports a total 2 lower.
              if (creditKey.equals(cardType) || debitKey.equals(cardType)) {
                Logger.log(TAG, "hiding: " + cardType + ", and parent when encountered: " + expectedParentToken, LogLevel.DEBUG);
                error = true;
                hiddenParents.add(expectedParentToken);
              } else if (hiddenParents.contains(parentToken)) {
                Logger.log(TAG, "hiding: " + parentToken, LogLevel.DEBUG);
                error = true;
                hiddenParents.remove(parentToken);
              }
          
              if (error) {
                totalPurchases--;
                continue;
              }
            }
            
            String errorStr = null;
            
            if (offlineMode) {
              final String cardData =
                    response.get("DF13_" + i);
              // In offline mode, the entry's DF13 value is compared with each pending error's
              // transactionId, and the code of the first match becomes the row's error.
              for (OfflineUploader.ErrorRecord errorRecord : pendingErrors) {
                if (errorRecord.transactionId.equals(cardData)) {
                  errorStr = errorRecord.code;
                  break;
                }
              }
            }
            
            addedTransactions.add(TransactionRecord.fromIndexedResponse(getCurrentTransaction()
                                                                              .getTransactionHistoryTimeDisplay(),
                                                                        errorStr,
                                                                        response,
                                                                        i));
          }
          // Sorted in the reverse of TransactionRecord's natural order, post-auth records
          // included.
          Collections.sort(addedTransactions, Collections.reverseOrder());
          
          // After sorting, only the first approved credit or debit sale is flagged settled; the
          // loop stops there.
          for (TransactionRecord rec : addedTransactions) {
            if ((rec.getPaymentMethod() == TenderType2.Credit || rec.getPaymentMethod() == TenderType2.Debit) && rec.getTransactionType() == RoamAction.Sale && rec.isApproved()) {
              rec.isSettled = true;
              break;
            }
          }
          
          Logger.log(TAG, "transactions size: " + addedTransactions.size() +
                      "\ttotalMatches: " + totalPurchases, LogLevel.DEBUG);
          addPage(addedTransactions, totalPurchases);
        } else {
          // A successful response with nothing to list still goes through addPage, which hides the
          // loading footer and sets the total to zero.
          addPage(new ArrayList<TransactionRecord>(), 0);
        }
      } else {
        addPage(new ArrayList<TransactionRecord>(), 0);
        // The empty page is added first so the footer is cleared before the listener handles the
        // failed response.
        listener.handleResponse(response);
      }
      // Cleared last, after every branch, so that loadPage can send the next request.
      loading.set(false);
    }
  }
  
  /**
   * Login state decides whether upload is enabled, so each change refreshes the button.
   */
  @Override public void onLoggedIn() {
    updateUploadButton();
  }
  
  @Override public void onLoggedOut() {
    updateUploadButton();
  }
  
  /**
   * The record arrays go to PairedDeviceStore statics, not the bundle, so they last only as long
   * as the process. onCreate reads them back when a saved state exists.
   */
  @Override public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putInt(SAVE_KEY_CURRENT_TRANSACTION_FILTER_TYPE, filterOptions);
    outState.putString(SAVE_KEY_SEARCH_QUERY, searchField.getText().toString());
    outState.putInt(SAVE_KEY_TOTAL_TRANSACTIONS, totalMatches);
    PairedDeviceStore.keyCache =
          loadedTransactions.toArray(new TransactionRecord[loadedTransactions.size()]);
    PairedDeviceStore.valueCache =
          transactions.toArray(new TransactionRecord[transactions.size()]);
    outState.putInt(SAVE_KEY_CHECKED_ITEM, checkedPosition);
    outState.putInt(SAVE_KEY_CURRENT_PAGE, currentPage);
    outState.putInt(SAVE_KEY_SCROLLY, listView.getScrollY());
    
    outState.putString(SAVE_KEY_PREVIOUS_SEARCH, previousSearch);
  }
  
  /**
   * Saves the current GetStoredTransactions handler, then points both request types at
   * transactionsCallback. An existing search loader is re-attached only if it has started, so a
   * search begun before the pause delivers its result to this fragment. This method also
   * subscribes to settings changes and to the upload-completed broadcast, which onPause undoes.
   */
  @Override
  public void onResume() {
    super.onResume();
    
    final EventRouter eventRouter = getMerchantInfo();
  
    storedLoader = eventRouter.getEventHandler(ServerRequest.GetStoredTransactions);
  
    eventRouter.registerEventHandler(ServerRequest.GetTransactions,
                                     transactionsCallback);
  
    eventRouter.registerEventHandler(ServerRequest.GetStoredTransactions,
                                     transactionsCallback);
    // A response that came while paused is handed over without registering, so register again.
    if (eventRouter.getEventHandler(ServerRequest.GetTransactions) != transactionsCallback) {
      eventRouter.registerEventHandler(ServerRequest.GetTransactions, transactionsCallback);
    }
    if (eventRouter.getEventHandler(ServerRequest.GetStoredTransactions) != transactionsCallback) {
      eventRouter.registerEventHandler(ServerRequest.GetStoredTransactions, transactionsCallback);
    }
    final LoaderManager init = LoaderManager.getInstance(this);
  
    final Loader<ResultOrException<SearchResult, Exception>> loader = init.getLoader(LOADERID_SEARCH);
    
    if (loader != null && loader.isStarted()) {
      LoaderManager.getInstance(this).initLoader(LOADERID_SEARCH, null, this);
    }
  
    updateUploadButton();
  
    getReaderSettings().addListener(this);
    LocalBroadcastManager.getInstance(getActivity()).registerReceiver(uploadReceiver,
          new IntentFilter("com.valnetia.intent.BROADCAST_ACTION_UPLOAD_5X_OFFLINE_TRANSACTIONS_COMPLETED"));
  }
  
  /**
   * Disabled while an upload runs and under offline login; its text shows whether an upload is in
   * progress.
   */
  public final void updateUploadButton() {
    if (OfflineUploader.getInstance().isUploading()) {
      uploadButton.setText(R.string.history_button_uploading);
      uploadButton.setEnabled(false);
    } else {
      uploadButton.setText(R.string.history_button_upload);
      uploadButton.setEnabled(!getReaderSettings().offlineLogin);
    }
  }
  
  /**
   * Undoes onResume. Both handlers are removed and the saved GetStoredTransactions handler is
   * registered again, so stored responses that arrive during the pause go to it.
   */
  @Override
  public void onPause() {
    super.onPause();
    
    final EventRouter eventRouter = getMerchantInfo();
    
    eventRouter.unregisterEventHandler(ServerRequest.GetTransactions);
    eventRouter.unregisterEventHandler(ServerRequest.GetStoredTransactions);
  
    if (storedLoader != null) {
      eventRouter.registerEventHandler(ServerRequest.GetStoredTransactions, storedLoader);
    }
    getReaderSettings().removeListener(this);
    LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(uploadReceiver);
  
    hideKeyboard();
  }
  
  /**
   * Callbacks the host activity supplies; onAttach casts the context to this type.
   */
  public interface HistoryListener extends BaseFragment.ScreenHost {
    CardBrand getCardBrand(String value);
    
    void resetSearch();
    
    void clearUploadErrors();
    
    void onTransactionSelected(TransactionRecord transaction);
  }
}
