/*
 * Shows a reporting screen with net revenue and transaction totals for a date range, plus a line
 * chart of daily values that switches between revenue and counts. onCreate sets or restores the
 * date range, the chart type and the per-type gesture bitsets. onResume registers SummaryCallback,
 * then either requests a summary from the gateway or redraws from data already held. The server
 * reply is a flat string map: loadSummary turns it into chart entries and date labels, and
 * refreshChart turns those into text views and chart data. Radio-button changes and chart gestures
 * feed analytics events, and each gesture is logged at most once per chart type.
 */
package app.chart.format;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.allavik.player.android.threex.R;

import app.data.types.GestureType;
import app.data.types.TotalsType;
import app.device.AnalyticsTracker;
import app.common.util.CommonUtils;
import app.money.imaging.CurrencyUtils;
import app.money.imaging.DateFormats;
import app.money.imaging.Logger;
import app.payment.RouterCallback;
import app.payment.TransactionManager2;
import payment.callback.DialogCallback;
import payment.device.ReaderFeature;
import app.payment2.TransactionGateway;
import app.reader.ui.BaseFragment;
import app.reader.ui.DatePickerDialogFragment;
import app.reader.ui.ThrottledClickListener;
import app.roam.types.ServerRequest;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Utils;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The host activity must implement ScreenHost, which supplies amount formatting, the BigDecimal
 * scale arguments, response handling and the progress display used throughout.
 */
public final class ReportingFragment extends BaseFragment implements
    RadioGroup.OnCheckedChangeListener,
    View.OnClickListener, OnChartGestureListener, OnChartValueSelectedListener {
  public static final String TAG = ReportingFragment.class.getSimpleName();

  /**
   * Set in onAttach, so it is non-null from attachment onward.
   */
  public ScreenHost listener;

  /**
   * Start and end of the reported range; onCreate defaults them to seven days ago and yesterday.
   */
  public Calendar startDate;
  public Calendar endDate;
  public TextView startDateView;
  public TextView endDateView;
  public TextView revenueView;
  public TextView transactionsView;

  public TotalsType chartType; // Revenue == $, otherwise counts
  public LineChart chart;
  /**
   * Raw server response keyed by field name; null until a summary has been loaded or restored,
   * which makes refreshChart return early.
   */
  public HashMap<String, String> summaryData;
  /**
   * Entries use the day index as x, so entry i lines up with dateLabels[i].
   */
  public List<Entry> revenueEntries;
  public List<Entry> transactionEntries;
  public String[] dateLabels;
  /**
   * Set in onCreate and cleared by the first onResume, so each created instance loads or redraws
   * once on resume.
   */
  public boolean loadPending;
  /**
   * True when the spread of daily amounts is below the axis label count; formatAmount then keeps
   * the fractional part.
   */
  public boolean axisCompact;

  // Gestures already reported, tracked separately per chart type
  public BitSet revenueGestures;
  public BitSet transactionGestures;
  public BitSet activeGestures; // points to one of the above object references

  public TextView chartHeadingView;
  /**
   * Last highlighted point, saved across recreation so refreshChart can highlight it again.
   */
  public Entry selectedEntry;

  @Override
  public String getScreenTitle(Context context) {
    return context.getString( R.string.reporting_title );
  }

  @Override
  public void onCreate( Bundle savedInstanceState ) {
    // The gesture bitsets must be assigned before setChartType runs, because setChartType points
    // activeGestures at one of them.
    super.onCreate( savedInstanceState );

    TotalsType chartType;
    if( savedInstanceState == null ) {
      // Default range with no saved state: from seven days back to yesterday.
      Calendar calendar = Calendar.getInstance();
      calendar.add( Calendar.DATE, -7 );
      startDate = calendar;

      calendar = Calendar.getInstance();
      calendar.add( Calendar.DATE, -1 );
      endDate = calendar;

      revenueGestures = new BitSet( GestureType.values().length );
      transactionGestures = new BitSet( GestureType.values().length );
      chartType = TotalsType.Revenue;

    } else {
      // Restoring relies on onSaveInstanceState having written every key; a missing key gives null
      // here.
      startDate = (Calendar)savedInstanceState.getSerializable( SAVEKEY_START_DATE );
      endDate = (Calendar)savedInstanceState.getSerializable( SAVEKEY_END_DATE );

      revenueGestures = (BitSet)savedInstanceState.getSerializable(
        SAVEKEY_CHART_GESTURES_REVENUE );
      transactionGestures = (BitSet)savedInstanceState.getSerializable(
        SAVEKEY_CHART_GESTURES_TRANSACTIONS );

      chartType = (TotalsType)savedInstanceState.getSerializable( SAVEKEY_CHART_TYPE );
    }
    setChartType( chartType );

    // Forces onResume to request data or redraw, whether or not the state was restored.
    loadPending = true;
  }

  @Override
  public View onCreateView( LayoutInflater inflater, ViewGroup container,
                            Bundle savedInstanceState ) {

    // Inflated with the activity's inflater and no parent, so the container argument is not used
    // for layout params.
    View root = getActivity().getLayoutInflater().inflate( R.layout.fragment_reporting, null,
        false );
    // Each findViewById below assumes the layout contains that id; a missing view fails on the
    // first call made on it.
    if( root == null ) return null;
    startDateView = (TextView)root.findViewById( R.id.fragment_reporting_start_date );
    // Only the start date view gets a click listener, so onClick handles just that id.
    startDateView.setOnClickListener( ThrottledClickListener.wrap( this ) );
    endDateView = (TextView)root.findViewById( R.id.fragment_reporting_end_date );
    revenueView = (TextView)root.findViewById( R.id.fragment_reporting_revenue );
    transactionsView = (TextView)root.findViewById( R.id.fragment_reporting_transactions );
    chartHeadingView = (TextView)root.findViewById( R.id.fragment_reporting_chart_heading );

    chart = (LineChart)root.findViewById( R.id.fragment_reporting_chart );
    // Animate the Y phase of the chart from 0 to 1
    chart.animateY( 600 );
    chart.setNoDataText( "" );
    chart.setHighlightPerTapEnabled( true );
    chart.setOnChartValueSelectedListener( this );
    // The chart's extra-offset setters take dp, so the pixel dimension is converted; the bottom
    // offset is one third of the top.
    float topOffset = Utils.convertPixelsToDp(
      getResources().getDimension( R.dimen.reporting_chart_extra_offset ) );
    float bottomOffset = Utils.convertPixelsToDp(
      getResources().getDimension( R.dimen.reporting_chart_extra_offset ) / 3f );
    chart.setExtraLeftOffset( 0.0f );
    chart.setExtraTopOffset( topOffset );
    chart.setExtraRightOffset( 0.0f );
    chart.setExtraBottomOffset( bottomOffset );

    chart.getAxisRight().setEnabled( false );
    chart.getLegend().setEnabled( false );
    chart.setDescription( null );

    // Same color as the circle holes in refreshChart, so the holes blend into the chart
    // background.
    ColorDrawable background = new ColorDrawable( androidx.core.content.ContextCompat.getColor( getContext(),
      R.color.C10 ) );
    chart.setBackground( background );

    chart.setOnChartGestureListener( this );

    // Styling shared by both axes
    DashPathEffect dashPathEffect = new DashPathEffect( new float[] { 5, 5 }, 0 );
    int gridlineColor = getResources().getColor( R.color.C4 );
    int labelTextColor = getResources().getColor( R.color.C16 );
    // Converted to dp because the axis text-size setters expect dp values.
    float labelTextSize = Utils.convertPixelsToDp(
      getResources().getDimension( R.dimen.reporting_chart_axis_labels_textsize ) );

    YAxis leftAxis = chart.getAxisLeft();
    leftAxis.setEnabled( true );
    leftAxis.setXOffset( 6.0f );
    leftAxis.setSpaceTop( 10.0f );

    leftAxis.setGridDashedLine( dashPathEffect );
    leftAxis.setGridColor( gridlineColor );
    leftAxis.setAxisLineWidth( 4.0f );
    leftAxis.setAxisLineColor( labelTextColor );
    leftAxis.setTextColor( labelTextColor );
    leftAxis.setTextSize( labelTextSize );

    // The left axis labels are formatted by AmountAxisFormatter, which receives this fragment.
    leftAxis.setValueFormatter( new AmountAxisFormatter( this ) );

    XAxis xAxis = chart.getXAxis();
    xAxis.setYOffset( 6.0f );
    xAxis.setSpaceMin( 1.0f );
    xAxis.setSpaceMax( 1.0f );
    xAxis.setPosition( XAxis.XAxisPosition.BOTTOM );

    xAxis.setGridDashedLine( dashPathEffect );
    xAxis.setGridColor( gridlineColor );
    xAxis.setAxisLineWidth( 4.0f );
    xAxis.setAxisLineColor( labelTextColor );
    xAxis.setTextColor( labelTextColor );
    xAxis.setTextSize( labelTextSize );

    // Rotates date labels on devices held in portrait so longer labels fit.
    if( getResources().getBoolean( R.bool.prevent_landscape_orientation ) ) {
      xAxis.setLabelRotationAngle( -25.0f );
    }
    xAxis.setValueFormatter( new LabelAxisFormatter( this ) );

    RadioGroup buttonGroup = (RadioGroup)root.findViewById( R.id.fragment_reporting_buttongroup );
    // The saved chart type is checked before the listener is attached, so restoring the selection
    // neither logs an analytics event nor redraws.
    buttonGroup.check( chartType == TotalsType.Transactions ?
        R.id.fragment_reporting_button_transactions :
        R.id.fragment_reporting_button_revenue );
    buttonGroup.setOnCheckedChangeListener( this );

    // Saved chart data is loaded here instead of in onCreate because loadSummary reads the chart's
    // axis, and the chart exists only after inflation.
    if( savedInstanceState != null ) {
      HashMap<String, String> chartData = (HashMap<String, String>)savedInstanceState.
          getSerializable( SAVEKEY_CHART_DATA );
      loadSummary( chartData );
      // Restored after loading; onResume's refreshChart then re-highlights it.
      selectedEntry = savedInstanceState.getParcelable( SAVEKEY_LAST_SELECTED_ENTRY );
    }

    return root;
  }

  @Override
  public void onAttach( Context context ) {
    super.onAttach( context );
    try {
      // A host that does not implement ScreenHost fails at attach time with a message naming the
      // context, not later with an unexplained cast error.
      listener = (ScreenHost)context;
    } catch( ClassCastException e ) {
      throw new ClassCastException( new StringBuilder().
          append( context ).
          append( " must implement " ).
          append( ScreenHost.class ).
          toString() );
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    // Paired with the registration in onResume, so SummaryCallback is registered only while the
    // fragment is resumed.
    getMerchantInfo().unregisterEventHandler( ServerRequest.GetTransactionsSummary );
  }

  @Override
  public void onResume() {
    super.onResume();
    // A new SummaryCallback is registered on each resume and removed by request type on pause.
    getMerchantInfo().registerEventHandler( ServerRequest.GetTransactionsSummary,
      new SummaryCallback() );
    if( loadPending ) {
      // Cleared before the work so a later resume does not reload; with saved data present only a
      // redraw is needed.
      loadPending = false;
      if( summaryData == null )
        requestSummary();
      else
        refreshChart();
    }
  }

  @Override
  public void onSaveInstanceState( Bundle outState ) {
    super.onSaveInstanceState( outState );
    // Everything needed to rebuild the screen without a new request, including both gesture
    // bitsets so gestures already logged stay logged.
    outState.putSerializable( SAVEKEY_START_DATE, startDate );
    outState.putSerializable( SAVEKEY_END_DATE, endDate );
    outState.putSerializable( SAVEKEY_CHART_TYPE, chartType );
    outState.putSerializable( SAVEKEY_CHART_DATA, summaryData );
    outState.putParcelable( SAVEKEY_LAST_SELECTED_ENTRY, selectedEntry );
    outState.putSerializable( SAVEKEY_CHART_GESTURES_REVENUE, revenueGestures );
    outState.putSerializable( SAVEKEY_CHART_GESTURES_TRANSACTIONS, transactionGestures );
  }

  @Override
  public void onClick( View view ) {
    switch( view.getId() ) {
      case R.id.fragment_reporting_start_date: {
        // Picker bounds: the earliest selectable start is six months back and the latest is seven
        // days back, each passed through DateFormats.normalize.
        Calendar minDate = Calendar.getInstance();
        minDate.add( Calendar.MONTH, -6 );
        DateFormats.normalize( minDate );

        Calendar maxDate = Calendar.getInstance();
        maxDate.add( Calendar.DATE, -7 );
        DateFormats.normalize( maxDate );

        // Shows all dates within previous six months, but only available up to seven days ago.
        DatePickerDialogFragment fragment = new DatePickerDialogFragment();
        Bundle args = new Bundle();
        args.putString( "ARG_PICKER_ID", "DIALOG_REPORTING_DATE_PICKER" );
        args.putSerializable( "ARG_MIN_DATE", minDate );
        args.putSerializable( "ARG_MAX_DATE", maxDate );
        fragment.setArguments( args );
        // Shown with the picker id as its tag.
        fragment.show( getActivity().getSupportFragmentManager(),
          "DIALOG_REPORTING_DATE_PICKER" );
      }
    }
  }

  @Override
  public void onCheckedChanged( RadioGroup radioGroup, int id ) {
    // An unknown id leaves the chart type unchanged but still logs and redraws.
    if( id == R.id.fragment_reporting_button_revenue ) {
      setChartType( TotalsType.Revenue );

    } else if( id == R.id.fragment_reporting_button_transactions ) {
      setChartType( TotalsType.Transactions );
    }

    AnalyticsTracker tracker = AnalyticsTracker.INSTANCE;
    TotalsType requestedType = chartType;
    Bundle bundle = new Bundle();
    bundle.putString( "Chart_Requested",
      requestedType == TotalsType.Revenue ? "Daily Revenue" : "Daily Transactions" );
    tracker.analytics.logEvent( "Reporting_Screen_Interactions", bundle );
    refreshChart();
  }

  // Refresh all elements using the currently loaded data
  public final void refreshChart() {
    // Both must be set; loadSummary leaves dateLabels null when no dates came back, so the screen
    // keeps its previous contents.
    if( summaryData == null || dateLabels == null ) return;

    SimpleDateFormat sdf = new SimpleDateFormat(
        getContext().getString( R.string.reporting_format_daterange_date ),
        Locale.getDefault() );
    startDateView.setText( sdf.format( startDate.getTime() ) );
    endDateView.setText(
        String.format( getString( R.string.reporting_format_daterange_range ),
          sdf.format( endDate.getTime() ) ) );

    // Net total is reported in cents
    String totalAmount = summaryData.get( "TransactionsSummaryNetAmountInCents" );
    // A missing net amount key gives a null string and the BigDecimal constructor throws. With a
    // scale of 2, "123456" cents becomes 1234.56 after the divide by 100.
    BigDecimal amount = new BigDecimal( totalAmount ).
        setScale( listener.getScale(), listener.getRetryCount() );
    revenueView.setText( listener.formatAmount(
        amount.divide( BigDecimal.valueOf( 100.0 ), listener.getScale(), listener.getRetryCount() ) ) );
    // formatCount returns "?" for a missing or unparsable count.
    transactionsView.setText( formatCount( summaryData.get( "TransactionsSummaryNetCount" ) ) );

    // Both stay at their defaults only if chartType is neither known value.
    int headingResId = 0;
    List<Entry> entries = null;
    if( chartType == TotalsType.Revenue ) {
      headingResId = R.string.reporting_heading_daily_revenue;
      entries = revenueEntries;
    } else if( chartType == TotalsType.Transactions ) {
      headingResId = R.string.reporting_heading_daily_transactions;
      entries = transactionEntries;
    }

    chartHeadingView.setText( headingResId );
    // A new data set is built on every refresh, so style changes here take effect on each redraw.
    LineDataSet dataset = new LineDataSet( entries, "" );

    int dataColor = getResources().getColor( R.color.brand_primary );
    dataset.setColor( dataColor );

    int secondaryColor = getResources().getColor( R.color.brand_primary );
    dataset.setCircleColor( secondaryColor );
    dataset.setCircleHoleColor( getResources().getColor( R.color.C10 ) );

    dataset.setCircleRadius( 8.0f );
    dataset.setCircleHoleRadius( 5.0f );
    dataset.setLineWidth( 4.0f );
    dataset.setDrawVerticalHighlightIndicator( false );
    dataset.setDrawHorizontalHighlightIndicator( false );

    // Shifts drawn icons up by 20 units relative to each point.
    MPPointF xLabelOffset = new MPPointF( 0.0f, -20.0f );
    dataset.setIconsOffset( xLabelOffset );

    LineData chartData = new LineData( dataset );

    chartData.setDrawValues( false );

    // Keep Y axes vertically aligned
    // For transaction counts, widen a range narrower than the axis label count
    if( chartType == TotalsType.Transactions ) {
      // Data is set first so the Y range can be read from it. Example: counts 3 to 5 with 6 labels
      // give a diff of 2, so the max becomes 9 and the min stays 3; a minimum of 0 gives an axis
      // minimum of -0.75.
      chart.setData( chartData );

      int labelCount = chart.getAxisLeft().getLabelCount();
      float maxValue = chart.getData().getYMax();
      float minValue = chart.getData().getYMin();
      float diff = maxValue - minValue;
      // When the spread already reaches the label count, the axis limits are left as they were.
      if( diff < labelCount ) {
        maxValue += labelCount - diff;
        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setAxisMaximum( maxValue );
    
        float floor = minValue >= 1f ? 0f : 0.75f;
        leftAxis.setAxisMinimum( minValue - floor );
      }

    } else {
      // Revenue lets the chart choose its own range, clearing any limits set while transaction
      // counts were shown.
      chart.getAxisLeft().resetAxisMaximum();
      chart.getAxisLeft().resetAxisMinimum();
      chart.setData( chartData );
    }

    // The marker inflates an empty layout and draws only a filled circle, 6dp converted to pixels,
    // at the highlighted point.
    chart.setMarker( new MarkerView(
      getContext(), R.layout.empty_layout ) {
      public Paint paint;
      public float circleRadius;
    
      {
        paint = new Paint();
        paint.setColor( getResources().getColor( R.color.brand_primary_focused ) );
        circleRadius = Utils.convertDpToPixel( 6.0f );
      }
    
      @Override
      public void draw( Canvas canvas, float x, float y ) {
        // The base draw runs first, so the circle is painted on top of it.
        super.draw( canvas, x, y );
        canvas.drawCircle( x, y, circleRadius, paint );
      }
    } );

    // Restore the highlight of the previously selected entry
    if( this.selectedEntry != null ) {
      Entry previous = this.selectedEntry;
      LineChart chart = this.chart;
      float x = previous.getX();
      // A NaN y with data set index 0 asks the chart to highlight by x alone on the only data set.
      float y = Float.NaN;
      // With no data sets the highlight is cleared. Passing true makes the chart call back
      // onValueSelected or onNothingSelected, which updates selectedEntry.
      if( chart.getData().getDataSetCount() <= 0 )
        chart.highlightValue( null, true );
      else
        chart.highlightValue( new Highlight( x, y, 0 ), true );
    }

    // Redraws the chart with the new data, marker and highlight.
    chart.invalidate();
  }

  public final void loadSummary( Map<String, String> chartData ) {
    // Stored even when null, which makes refreshChart skip drawing afterwards.
    summaryData = (HashMap<String, String>)chartData;
    if( summaryData == null ) return;

    // A missing or non-numeric count throws here. Zero or fewer dates returns early, keeping
    // earlier entries and labels.
    int dates = Integer.parseInt( summaryData.get( "TransactionsSummaryDatesReturned" ) );
    if( dates <= 0 ) return;

    String dateFormat = getContext().getString( R.string.reporting_format_dataset_date );
    // Both lists and the label array are sized to the date count and filled in the same pass.
    revenueEntries = new ArrayList<>( dates );
    transactionEntries = new ArrayList<>( dates );
    dateLabels = new String[dates];

    // Spread of the daily amounts, used to decide how axis labels are formatted
    float minValue, maxValue;
    // Start at the opposite extremes so the first day sets both bounds.
    minValue = Float.MAX_VALUE;
    maxValue = -Float.MAX_VALUE;

    for( int i = 0; i < dates; i++ ) {
      // Every per-day key gets the same suffix built from the day index.
      String dateQualifier = CommonUtils.prefixWithUnderscore( i );

      String amountKey = "TransactionsSummaryAmountInCents" + dateQualifier;
      String amountString = summaryData.get( amountKey );
      float totalAmount;
      try {
        // Amounts arrive in cents; "1250" becomes 12.5. An unparsable or missing amount is logged
        // and counted as zero.
        totalAmount = Float.parseFloat( amountString ) / 100.0f;
      } catch( NumberFormatException e ) {
        Logger.log( TAG, "Error parsing: " + amountString, Logger.LogLevel.DEBUG );
        totalAmount = 0.0f;
      }
      revenueEntries.add( new Entry( i, totalAmount ) );

      String transactionsKey = "TransactionsSummaryCount" + dateQualifier;
      // Counts, months and dates are parsed without a catch, so a malformed value throws out of
      // loadSummary.
      float totalTransactions = Float.parseFloat( summaryData.get( transactionsKey ) );
      transactionEntries.add( new Entry( i, totalTransactions ) );

      int month = Integer.parseInt( summaryData.get( "TransactionsSummaryMonth" + dateQualifier ) );
      int date = Integer.parseInt( summaryData.get( "TransactionsSummaryDate" + dateQualifier ) );
      // The format string receives month then day as integers.
      dateLabels[i] = String.format( dateFormat, month, date );

      // Only revenue amounts feed the spread; transaction counts are scaled separately in
      // refreshChart.
      if( totalAmount < minValue ) {
        minValue = totalAmount;
      }
      if( totalAmount > maxValue ) {
        maxValue = totalAmount;
      }
    }

    // A spread below the axis label count keeps the fractional part on axis labels
    axisCompact = (maxValue - minValue) < chart.getAxisLeft().getLabelCount();
  }

  // Formats an amount; the fractional part is dropped when requested and the axis is not compact
  public final String formatAmount( String in, boolean negative ) {
    try {
      // Scaled with the host's two setScale arguments, then formatted by the host.
      BigDecimal decimal = new BigDecimal( in ).
          setScale( listener.getScale(), listener.getRetryCount() );
      String amount = listener.formatAmount( decimal );
      // The part from the decimal separator onward is cut off. If the separator is ".", "1,234.50"
      // becomes "1,234", and ".50" becomes empty.
      if( negative && !axisCompact ) {
        int index = amount.indexOf( CurrencyUtils.decimalSeparator() );
        if( index > 0 ) {
          amount = amount.substring( 0, index );
        } else if( index == 0 ) {
          amount = "";
        }
      }
      return amount;
    } catch( Exception e ) {
      Logger.log( TAG, "Error parsing: " + in, Logger.LogLevel.DEBUG );
      return "?";
    }
  }

  public final String formatCount( String in ) {
    try {
      // Uses grouping separators and up to three decimals; "12345" becomes "12,345" in an English
      // locale.
      DecimalFormat formatter = new DecimalFormat( "###,###.###" );
      return formatter.format( Double.parseDouble( in ) );
    } catch( Exception e ) {
      Logger.log( TAG, "Error parsing: " + in, Logger.LogLevel.DEBUG );
      return "?";
    }
  }

  public final void requestSummary() {
    TransactionManager2 manager = getMerchantInfo();
    // The range fields are passed to the gateway as they stand.
    Calendar startDate = this.startDate;
    Calendar endDate = this.endDate;
    Logger.log( "c", "GetTransactionsSummary", Logger.LogLevel.VERBOSE );
    ReaderFeature gateway = manager.gateway;
    // Tagged with the same ServerRequest value that onResume registers SummaryCallback under.
    RouterCallback<String, String> callback =
      new RouterCallback<>( manager, ServerRequest.GetTransactionsSummary );
    ( (ReaderFeature)gateway ).getTransactionSummary( callback, startDate, endDate );
    // The progress display stays up until SummaryCallback hides it.
    listener.showProgress(
      getString( R.string.common_progress_generic ) );
  }

  // Callback Classes

  public class SummaryCallback extends DialogCallback<String, String> {
    @Override
    public void onResponse( Map<String, String> response ) {
      listener.handleResponse( response );
      listener.hideProgress();
      // loadSummary must run before refreshChart, which draws from the fields it fills.
      loadSummary( response );
      refreshChart();
    }
  }

  // Gesture Tracking

  @Override
  public void onValueSelected( Entry e, Highlight h ) {
    // Kept so that refreshChart and a restored state highlight the same day again.
    selectedEntry = e;
  }

  @Override
  public void onNothingSelected() {
    // Cleared so later refreshes and a restored state do not bring back a highlight.
    selectedEntry = null;
  }

  @Override
  public void onChartGestureStart( MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture ) {
  }

  @Override
  public void onChartGestureEnd( MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture ) {
  }

  @Override
  public void onChartLongPressed( MotionEvent me ) {
    reportGesture( GestureType.LongPress );
  }

  @Override
  public void onChartDoubleTapped( MotionEvent me ) {
    reportGesture( GestureType.DoubleTap );
  }

  @Override
  public void onChartSingleTapped( MotionEvent me ) {
    reportGesture( GestureType.SingleTap );
  }

  @Override
  public void onChartFling( MotionEvent me1, MotionEvent me2, float velocityX, float velocityY ) {
    reportGesture( GestureType.Fling );
  }

  @Override
  public void onChartScale( MotionEvent me, float scaleX, float scaleY ) {
    reportGesture( GestureType.Scale );
  }

  @Override
  public void onChartTranslate( MotionEvent me, float dX, float dY ) {
    reportGesture( GestureType.Translate );
  }

  /**
   * Logs a gesture only the first time it is seen on the current chart type. The bit is set even
   * when nothing is logged, for example when chartType is null.
   */
  public final void reportGesture( GestureType gestureType ) {
    if( !activeGestures.get( gestureType.ordinal() ) ) {
      activeGestures.set( gestureType.ordinal() );
      AnalyticsTracker tracker = AnalyticsTracker.INSTANCE;
      TotalsType chartType = this.chartType;
      String gestureName = null;
      String chartName = null;
      if( chartType != null ) {
        // Names come from the enum ordinal, not the constant, so this switch follows the
        // declaration order of GestureType; ordinal 4 gives "SingleTap".
        switch( gestureType.ordinal() ) {
          case 0: gestureName = "DoubleTap"; break;
          case 1: gestureName = "Fling"; break;
          case 2: gestureName = "LongPress"; break;
          case 3: gestureName = "Scale"; break;
          case 4: gestureName = "SingleTap"; break;
          case 5: gestureName = "Translate"; break;
        }
        switch( chartType.ordinal() ) {
          case 0: chartName = "Daily_Revenue_Chart"; break;
          case 1: chartName = "Daily_Transactions_Chart"; break;
        }
      }
      if( gestureName != null ) {
        Bundle bundle = new Bundle();
        // The chart name is the bundle key and the gesture name its value, such as
        // "Daily_Revenue_Chart" mapped to "SingleTap".
        bundle.putString( chartName, gestureName );
        tracker.analytics.logEvent( "Reporting_Screen_Interactions", bundle );
      }
    }
  }

  public final void setChartType( TotalsType chartType ) {
    this.chartType = chartType;
    // Any value other than Revenue, including null, selects the transactions bitset. Bits set
    // through activeGestures land in the per-type field that onSaveInstanceState writes.
    activeGestures = chartType == TotalsType.Revenue ? revenueGestures : transactionGestures;
  }

  /**
   * Bundle keys used by onSaveInstanceState and read back in onCreate and onCreateView.
   */
  public static final String SAVEKEY_START_DATE = "SAVEKEY_START_DATE";
  public static final String SAVEKEY_END_DATE = "SAVEKEY_END_DATE";
  public static final String SAVEKEY_CHART_GESTURES_REVENUE = "SAVEKEY_CHART_GESTURES_REVENUE";
  public static final String SAVEKEY_CHART_GESTURES_TRANSACTIONS = "SAVEKEY_CHART_GESTURES_TRANSACTIONS";
  public static final String SAVEKEY_CHART_TYPE = "SAVEKEY_CHART_TYPE";
  public static final String SAVEKEY_CHART_DATA = "SAVEKEY_CHART_DATA";
  public static final String SAVEKEY_LAST_SELECTED_ENTRY = "SAVEKEY_LAST_SELECTED_ENTRY";
}
