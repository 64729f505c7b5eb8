/*
 * Dialog built on BaseInfoDialog that shows a value both in full and with its numbers masked, up
 * to six info rows, and dates counted from the current time. onViewCreated binds the title views,
 * fills the rows from primaryItems and then secondaryItems, and sets up the call-to-action text
 * and the overlay. It then calls bindViews and refreshDates, in that order, because refreshDates
 * needs the views that bindViews finds. Dates are recomputed again on resume and on layout
 * changes. The scroll position is saved under SCROLL_Y_KEY, read back in the constructor and
 * applied once the scroll view is laid out.
 */
package com.mobile.bizo.videolibrary;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.mobile.bizo.common.Util;
import com.mobile.bizo.widget.TextFitGroup;
import com.mobile.bizo.widget.TextFitTextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class ExpiryInfoActivity extends BaseInfoDialog {
  protected static final String SCROLL_Y_KEY = "scrollY";
  protected ScrollView scrollContainer;
  /**
   * Scroll offset to restore, read from the saved state; 0 when there is none.
   */
  protected int initialScrollY;
  protected String[] primaryItems;
  protected String[] secondaryItems;

  protected TextFitTextView titleView;
  protected TextFitTextView subtitleView;
  protected TextFitTextView fullValueView;
  protected TextFitTextView maskedValueView;

  protected ConstraintLayout infoLayout;
  protected ViewGroup[] infoRows;

  protected TextFitTextView bigTextOne;
  protected TextFitTextView bigTextTwo;
  protected TextFitTextView bigTextThree;

  protected TextView ctaLabel;

  protected View overlayView;
  /**
   * Kept so that a value set before the views exist is applied in onViewCreated.
   */
  protected boolean overlayHidden;

  protected TextView firstDateView;
  protected ViewGroup dateContainer;

  protected TextView firstRowView;
  protected TextView secondRowView;

  protected TextView secondDateView;
  protected TextView thirdDateView;

  protected TextView thirdValueView;
  protected TextView fourthValueView;

  public ExpiryInfoActivity(Context context, String[] productIds, String[] primaryItems, String[] secondaryItems,
      boolean fromStartup, String productName, Bundle state) {
    super(context, productIds, fromStartup, productName, state);
    this.primaryItems = primaryItems;
    this.secondaryItems = secondaryItems;

    initialScrollY = readScrollY(state);
  }

  /**
   * Returns 0 for a null Bundle or a missing key.
   */
  public static int readScrollY(Bundle state) {
    if (state != null) {
      return state.getInt(SCROLL_Y_KEY, 0);
    }
    return 0;
  }

  /**
   * Returns the calendar date that many hours from now, formatted as d MMM yyyy in the default
   * locale with the time of day dropped. For example, 120 hours gives the date five days ahead.
   */
  private String formatDateHoursFromNow(int hours) {
    Calendar c = Calendar.getInstance();
    c.add(Calendar.HOUR, hours);

    SimpleDateFormat t = new SimpleDateFormat("d MMM yyyy", Locale.getDefault());
    return t.format(c.getTime());
  }

  /**
   * Returns 0 until onViewCreated has found the scroll view.
   */
  public int scrollOffset() {
    return scrollContainer != null ? scrollContainer.getScrollY() : 0;
  }

  /**
   * Finds the date and value views and fits their text; refreshDates returns early until
   * dateContainer is set here.
   */
  protected void bindViews() {
    firstDateView = findViewById(R.id.expiry_first_date);
    dateContainer = findViewById(R.id.expiry_dates_container);

    firstRowView = findViewById(R.id.expiry_first_row);
    secondRowView = findViewById(R.id.expiry_second_row);
    secondDateView = findViewById(R.id.expiry_second_date);
    thirdDateView = findViewById(R.id.expiry_third_date);
    thirdValueView = findViewById(R.id.expiry_third_value);
    fourthValueView = findViewById(R.id.expiry_fourth_value);

    TextView t[] = { firstRowView, secondRowView, thirdValueView, fourthValueView };
    for (int i = 0; i < t.length; i++) {
      Util.adjustTextSize(t[i], 0.6f);
    }

    t = new TextView[] { secondDateView, thirdDateView };
    for (int i = 0; i < t.length; i++) {
      Util.adjustTextSize(t[i], 0.27f);
    }

    bigTextOne = findViewById(R.id.expiry_big_text_one);
    bigTextTwo = findViewById(R.id.expiry_big_text_two);
    bigTextThree = findViewById(R.id.expiry_big_text_three);
    // The three large texts are fitted as one group.
    new TextFitGroup().addViews(bigTextOne, bigTextTwo, bigTextThree);
  }

  /**
   * The flag is stored even while the overlay view is null; onViewCreated applies it once the view
   * exists.
   */
  public void setOverlayHidden(boolean hidden) {
    overlayHidden = hidden;
    if (overlayView != null) {
      overlayView.setVisibility(hidden ? View.GONE : View.VISIBLE);
    }
  }

  /**
   * True only when the user is neither premium nor has used the trial; refreshDates shows the date
   * block only in that case.
   */
  protected boolean isBannerAllowed() {
    return !PremiumState.isPremium(getContext()) && !PremiumState.isTrialUsed(getContext());
  }

  /**
   * An empty or null item makes the row INVISIBLE, so it keeps its space. Otherwise its text joins
   * fitGroup, which all rows share, and the icon marks the item as primary or secondary.
   */
  protected void bindInfoRow(ViewGroup parent, String info, boolean isPrimary, TextFitGroup fitGroup) {
    if (TextUtils.isEmpty(info)) {
      parent.setVisibility(View.INVISIBLE);
      return;
    }

    TextFitTextView tv = parent.findViewById(R.id.expiry_row_text);
    tv.setText(info);

    fitGroup.addView(tv);

    ImageView iv = parent.findViewById(R.id.expiry_row_icon);
    iv.setImageResource(isPrimary ? R.drawable.expiry_row_primary : R.drawable.expiry_row_secondary);
  }

  /**
   * Fills rows in order, primary items first and then secondary items, stopping when every row is
   * used, and blanks the rest. An empty item still takes a row and counts toward i. Example: 3
   * primary items and 1 secondary item give i = 4, so rows 5 and 6 are hidden.
   */
  protected void fillInfoRows() {
    TextFitGroup fitGroup = new TextFitGroup();

    int i = 0;
    for (String primaryItem : primaryItems) {
      if (i >= infoRows.length) {
        break;
      }

      bindInfoRow(infoRows[i], primaryItem, true, fitGroup);
      i++;
    }

    for (String secondaryItem : secondaryItems) {
      if (i >= infoRows.length) {
        break;
      }

      bindInfoRow(infoRows[i], secondaryItem, false, fitGroup);
      i++;
    }

    for (int j = i; j < infoRows.length; j++) {
      bindInfoRow(infoRows[j], null, false, fitGroup);
    }

    // With 4 rows filled, the info block's width gets 1.0 and both spacers' heights 0.1; with 5, 0.9 and 0.05; with all 6
    // nothing is changed.
    if (i < 6) {
      ConstraintLayout.LayoutParams info = (ConstraintLayout.LayoutParams) infoLayout.getLayoutParams();
      info.matchConstraintPercentWidth = (i < 5 ? 1.f : 0.9f);
      infoLayout.setLayoutParams(info);

      View spaceA = findViewById(R.id.expiry_space_top);
      ConstraintLayout.LayoutParams spaceAParam =
          (ConstraintLayout.LayoutParams) spaceA.getLayoutParams();
      spaceAParam.matchConstraintPercentHeight = (i < 5 ? 0.1f : 0.05f);
      spaceA.setLayoutParams(spaceAParam);

      View spaceB = findViewById(R.id.expiry_space_bottom);
      ConstraintLayout.LayoutParams paramB =
          (ConstraintLayout.LayoutParams) spaceB.getLayoutParams();
      // The bottom spacer always copies the top spacer's percentage.
      paramB.matchConstraintPercentHeight = spaceAParam.matchConstraintPercentHeight;
      spaceB.setLayoutParams(paramB);
    }

    // The first row never shows its connector, so infoRows must not be empty.
    infoRows[0].findViewById(R.id.expiry_row_connector).setVisibility(View.INVISIBLE);
  }

  protected void refreshTitle() {
    // Example of the masking: "12.99 per month" becomes "0 per month", while fullValueView gets
    // the text unchanged.
    String valueForMasked = valueText;
    if (!TextUtils.isEmpty(valueForMasked)) {
      // replace every number with zero
      valueForMasked = valueForMasked.replaceAll("[0-9]+[.,]?[0-9]*", "0");
    }

    maskedValueView.setText(valueForMasked);
    fullValueView.setText(valueText);
  }

  /**
   * 120 hours, or five days; it is protected, so a subclass can return another span.
   */
  protected int getShortHours() {
    return 24 * 5;
  }

  /**
   * 168 hours, or seven days.
   */
  protected int getLongHours() {
    return 24 * 7;
  }

  /**
   * Shows the date block only while isBannerAllowed is true. The second date is getShortHours from
   * now, and the third value and second big text use getLongHours from now. The fourth value is
   * valueText followed by a slash and a suffix, or an empty string when valueText is empty.
   */
  protected void refreshDates() {
    if (dateContainer == null) {
      return;
    }

    if (!isBannerAllowed()) {
      firstDateView.setVisibility(View.GONE);
      dateContainer.setVisibility(View.GONE);
    } else {
      firstDateView.setVisibility(View.VISIBLE);
      dateContainer.setVisibility(View.VISIBLE);

      secondDateView.setText(formatDateHoursFromNow(getShortHours()));

      String futureDate = formatDateHoursFromNow(getLongHours());
      thirdValueView.setText(futureDate);

      bigTextTwo.setText(getContext().getString(R.string.expiry_date_text, futureDate));

      String lastValue = "";
      if (!TextUtils.isEmpty(valueText)) {
        lastValue = valueText + " / " + getContext().getString(R.string.expiry_value_suffix);
      }

      fourthValueView.setText(lastValue);
    }
  }

  @Override
  public Bundle saveInstanceState() {
    Bundle saveState = super.saveInstanceState();
    // Stores the current scroll offset with the base state; readScrollY reads it back.
    saveState.putInt(SCROLL_Y_KEY, scrollOffset());
    return saveState;
  }

  @Override
  public int getLayoutResId() {
    return R.layout.expiry_info;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public void onResume() {
    super.onResume();

    // Dates depend on the current time, so they are recomputed every time the dialog resumes.
    refreshDates();
  }

  @Override
  public void onViewCreated(View root, Bundle savedInstanceState) {
    super.onViewCreated(root, savedInstanceState);

    scrollContainer = findViewById(R.id.expiry_scroll);
    // The scroll is posted so it runs after the scroll view has been laid out; before then its
    // content height may not allow the offset.
    scrollContainer.post(new Runnable() {
      @Override
      public void run() {
        scrollContainer.scrollTo(0, initialScrollY);
      }
    });

    maskedValueView = findViewById(R.id.expiry_masked_value);

    titleView = findViewById(R.id.expiry_title);
    fullValueView = findViewById(R.id.expiry_full_value);
    subtitleView = findViewById(R.id.expiry_subtitle);

    new TextFitGroup().addViews(titleView, subtitleView);

    // refreshTitle needs both value views, which are found just above.
    refreshTitle();

    infoLayout = findViewById(R.id.expiry_info_layout);
    infoRows = new ViewGroup[]{
        findViewById(R.id.expiry_info_row_1),
        findViewById(R.id.expiry_info_row_2),
        findViewById(R.id.expiry_info_row_3),
        findViewById(R.id.expiry_info_row_4),
        findViewById(R.id.expiry_info_row_5),
        findViewById(R.id.expiry_info_row_6)
    };
    fillInfoRows();

    TextFitTextView headingView = findViewById(R.id.expiry_space_top);
    headingView.setMaxLines(1);

    headingView = findViewById(R.id.expiry_caption);
    headingView.setMaxLines(1);

    ctaLabel = findViewById(R.id.expiry_cta_label);
    ctaLabel.setText(getContext().getString(R.string.expiry_cta_text, getContext().getString(R.string.expiry_cta_value)));

    overlayView = findViewById(R.id.expiry_overlay);
    // Applies a flag that may have been set before the overlay view existed.
    setOverlayHidden(overlayHidden);

    // bindViews must run before refreshDates, which uses the views it finds.
    bindViews();
    refreshDates();
  }

  @Override
  protected void onLayoutChanged(boolean wasNarrow, boolean isNarrow) {
    super.onLayoutChanged(wasNarrow, isNarrow);

    // Dates are redrawn after the base class has handled the layout change.
    refreshDates();
  }
}
