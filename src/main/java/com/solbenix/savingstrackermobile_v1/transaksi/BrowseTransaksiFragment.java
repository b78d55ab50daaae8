/*
 * Shows a pageable list of transactions, or of monthly or yearly summaries, for the savings chosen
 * in a filter, with an optional line chart and legend above it. A single-thread executor runs all
 * loading. The task queued first in onViewCreated fills savings and, when every saving is
 * selected, the filter's ids, so the loadDataTask queued after it can rely on both. loadDataTask
 * builds a query from the filter, loads and lays out rows off the UI thread, then posts a render
 * that swaps in the list, the count and the chart. Paging raises the row limit by 500 and reloads,
 * and the filter panel's callback resets it.
 */
package com.solbenix.savingstrackermobile_v1.transaksi;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.widget.NestedScrollView;

import com.google.android.flexbox.FlexboxLayout;
import com.solbenix.androidutil.Callback;
import com.solbenix.androidutil.DateUtil;
import com.solbenix.androidutil.DimensionConverter;
import com.solbenix.androidutil.StringUtils;
import com.solbenix.androidutil.Triple;
import com.solbenix.chart.ExpandingLineChart;
import com.solbenix.chart.ExpandingLineChart.ChartOptions;
import com.solbenix.chart.ExpandingLineChart.ChartParams;
import com.solbenix.chart.ExpandingLineChart.ChartPoint;
import com.solbenix.savingstrackermobile_v1.BaseFragment;
import com.solbenix.savingstrackermobile_v1.MainActivity;
import com.solbenix.savingstrackermobile_v1.R;
import com.solbenix.savingstrackermobile_v1.TagModel;
import com.solbenix.savingstrackermobile_v1.account.SavingsRepository;
import com.solbenix.savingstrackermobile_v1.account.SavingsRepository.SavingsItem;
import com.solbenix.savingstrackermobile_v1.transaksi.FilterDialogFragment.FilterState;
import com.solbenix.savingstrackermobile_v1.transaksi.TransaksiModel.MonthlySummary;
import com.solbenix.savingstrackermobile_v1.transaksi.TransaksiModel.PeriodSummary;
import com.solbenix.savingstrackermobile_v1.transaksi.TransaksiModel.Transaksi;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BrowseTransaksiFragment extends BaseFragment {
    /**
     * Queue for every load; tasks run one at a time in submission order, which the first load
     * depends on.
     */
    private ExecutorService executor;
    private String title;
    /**
     * Whether the chart container is visible; flipped by showChartListener and applied by
     * updateHeader.
     */
    private boolean showChart;
    /**
     * Whether the filter button is shown; applied in updateHeader.
     */
    private boolean filterVisible;
    /**
     * Whether the show-chart checkbox is shown; applied in updateHeader.
     */
    private boolean chartToggleVisible;
    /**
     * The same object is handed to the filter panel; loadDataTask reads mode, saving ids, tag ids
     * and date range from it on the worker thread.
     */
    private FilterDialogFragment.FilterState filter;
    /**
     * Savings keyed by id, filled by the first executor task in onViewCreated and null until then.
     */
    private SparseArray<SavingsRepository.SavingsItem> savings;
    /**
     * Ids for the current query, rebuilt on each load from the filter, or from all savings when
     * the filter lists none.
     */
    private ArrayList<Integer> savingIds = new ArrayList<>();
    /**
     * 1-based page; each load asks for pageNumber * 500 rows from the start, so page 3 means a
     * limit of 1500.
     */
    private int pageNumber = 1;
    /**
     * Rows returned by the last load; loadMore compares it with the current limit to tell whether
     * more rows may exist.
     */
    private int dataCount = 0;
    /**
     * Time of the last scroll-triggered loadMore, used to throttle scroll loads.
     */
    private Date lastLoadTime = new Date();
    /**
     * When true, onResume queues a fresh load.
     */
    private boolean needsReload = false;
    /**
     * Copied from filter.mode at the start of each load and used to pick the query, layout and
     * chart.
     */
    private int mode = FilterState.modeRegular;
    /**
     * When true, the first background task replaces the filter's saving ids with every loaded
     * saving.
     */
    private boolean selectAllSavings;
    /**
     * Null until savings have loaded; the filter button ignores taps until then.
     */
    private FilterDialogFragment filterPanel = null;
    /**
     * Index 0 colours the total line; saving i gets (i + 1) % 5, so savings 0 to 3 take indexes 1
     * to 4 and the fifth saving wraps to index 0.
     */
    private String[] chartColors = {"#390099", "#9e0059", "#ee4266", "#ff5400", "#ffbd00"};

    /**
     * Full browsing page: chart shown, filter button and chart toggle visible, and an empty id
     * list that the first load fills with every saving.
     */
    public BrowseTransaksiFragment () {
        FilterDialogFragment.FilterState filter = new FilterDialogFragment.FilterState(new ArrayList<>());
        selectAllSavings = true;
        configure("TELUSURI TRANSAKSI", true, true, true, filter);
    }

    /**
     * Configurable use; the caller's filter keeps the saving ids it was given.
     */
    public BrowseTransaksiFragment (String title, boolean showChart, boolean filterVisible, boolean chartToggleVisible, FilterDialogFragment.FilterState filter) {
        selectAllSavings = false;
        configure(title, showChart, filterVisible, chartToggleVisible, filter);
    }

    /**
     * Builds series in a fixed order: the total first, then the zero-valued range series when
     * there is data, then one per saving in data.second order. Labels, series and colours stay
     * index-aligned, which buildLegend relies on. Runs on the UI thread through the render posted
     * by loadDataTask.
     */
    private void showYearlyChart (Triple<ArrayList<TransaksiModel.PeriodSummary>, SparseArray<SavingsRepository.SavingsItem>, SparseArray<Double>> data) {
        ExpandingLineChart lineChart = getView().findViewById(R.id.brws_lineChart);
        ArrayList<String> legends = new ArrayList<>();
        ArrayList<ArrayList<ChartPoint>> series = new ArrayList<>();
        ArrayList<String> colors = new ArrayList<>();
        SparseArray<ArrayList<ChartPoint>> seriesMap = new SparseArray<>();

        legends.add("Total saldo");
        ArrayList<ChartPoint> totalPoints = new ArrayList<>();
        series.add(totalPoints);
        colors.add(chartColors[0]);

        // With no rows, only the total and the saving series are added, all empty, and no x bounds
        // are set.
        if (data.first.size() > 0) {
            PeriodSummary firstData = data.first.get(0);
            PeriodSummary lastData = data.first.get(data.first.size() - 1);

            // Unlabelled, uncoloured series with a zero point for every year in the range
            legends.add(null);
            colors.add(null);
            long lastYear = DateUtil.yearToEpochSeconds(Integer.parseInt(lastData.year));
            long firstYear = DateUtil.yearToEpochSeconds(Integer.parseInt(firstData.year));
            ArrayList<ExpandingLineChart.ChartPoint> invisiblePoints = new ArrayList<>();
            DateUtil.forEachYear(lastYear, firstYear, seconds -> invisiblePoints.add(new ChartPoint(seconds.longValue(), 0.0)));
            series.add(invisiblePoints);
        }

        // One empty series per saving, registered by id so summary rows can find it.
        for (int i = 0; i < data.second.size(); i ++) {
            SavingsItem saving = data.second.valueAt(i);
            legends.add(saving.name);
            ArrayList<ChartPoint> list = new ArrayList<>();
            series.add(list);
            seriesMap.put(saving.id, list);
            colors.add(chartColors[(i + 1) % chartColors.length]);
        }

        // Walks data.first from its last entry to its first, so points are appended in the reverse
        // of list order; rows whose saving has no series are dropped.
        for (int i = data.first.size() - 1; i >= 0; i--) {
            PeriodSummary period = data.first.get(i);
            ArrayList<ChartPoint> pts = seriesMap.get(period.simpananId);
            if (pts != null) {
                long tSeconds = DateUtil.yearToEpochSeconds(Integer.parseInt(period.year));
                pts.add(new ChartPoint(tSeconds, period.saldo));
                // The total keeps one point per year in visiting order: a new year appends a
                // point, a repeated year overwrites the last one, so its value is the saldoAwal of
                // the last row visited for that year. Only consecutive repeats merge.
                if (totalPoints.isEmpty() || tSeconds != (long) totalPoints.get(totalPoints.size() - 1).x) {
                    totalPoints.add(new ChartPoint(tSeconds, period.saldoAwal));
                }
                else {
                    ChartPoint lastTotalPoint = totalPoints.get(totalPoints.size() - 1);
                    lastTotalPoint.x = tSeconds;
                    lastTotalPoint.y = period.saldoAwal;
                }
            }
        }

        ChartOptions options = new ChartOptions();
        options.autoScale = false;
        options.useMinX = true;
        options.useMaxX = true;
        // Bounds come from the first and last total points, widened by 15,768,000 seconds (365
        // days / 2) on each side.
        if (data.first.size() > 0) {
            // pad the x range by half a year, in seconds
            options.minX = totalPoints.get(0).x - 3600L * 24 * 365 / 2;
            options.maxX = totalPoints.get(totalPoints.size() - 1).x + 3600L * 24 * 365 / 2;
        }

        // Indonesian grouping and decimal marks, so 1234567.5 prints as 1.234.567,5; at most two
        // decimals, none forced.
        NumberFormat numFormat = NumberFormat.getInstance(new Locale("id", "ID"));
        numFormat.setMinimumFractionDigits(0);
        numFormat.setMaximumFractionDigits(2);
        ChartParams params = new ChartParams();
        params.options = options;
        params.showArea = false;
        params.showDots = true;
        params.labels = legends;
        params.series = series;
        params.colors = colors;
        params.xLabelFormat = ExpandingLineChart.FORMAT_CUSTOM;
        params.xLabelFormatter = seconds -> {
            Calendar cal = Calendar.getInstance();
            // Chart x values are epoch seconds, so they are scaled to milliseconds for Calendar.
            cal.setTimeInMillis((long) seconds * 1000);
            return "" + cal.get(Calendar.YEAR);
        };
        params.yLabelFormat = ExpandingLineChart.FORMAT_CUSTOM;
        params.yLabelFormatter = val -> numFormat.format(val);
        // Chart first, then the legend built from the same params.
        lineChart.setParams(params);
        buildLegend(params);
    }

    /**
     * Rebuilds the legend from scratch: one item per labelled series, a 5 dp square in that
     * series' colour next to a 10 sp label. Null labels, such as the zero-range series, are
     * skipped before their null colour would reach Color.parseColor.
     */
    private void buildLegend (ChartParams params) {
        FlexboxLayout frLegend = getView().findViewById(R.id.brws_lineChartLegend);
        frLegend.removeAllViews();
        MainActivity activity = (MainActivity) getActivity();
        // Views are created with the app theme applied.
        ContextThemeWrapper wrapper = new ContextThemeWrapper(activity, R.style.AppTheme);
        DimensionConverter dc = new DimensionConverter(activity);
        int size = (int) dc.dpToPx(5);
        for (int i = 0; i < params.labels.size(); i ++) {
            String name = params.labels.get(i);
            if (name == null) {
                continue;
            }
            View icoView = new View(wrapper);
            // mutate gives this icon its own drawable state, so setting its colour does not
            // recolour the other icons loaded from the same resource.
            GradientDrawable drawable = (GradientDrawable) getResources().getDrawable(R.drawable.bg_legend_icon, null).mutate();
            drawable.setColor(Color.parseColor(params.colors.get(i)));
            icoView.setBackground(drawable);

            LinearLayout.LayoutParams icoParams = new LinearLayout.LayoutParams(size, size);
            icoParams.setMarginEnd(size);
            icoParams.gravity = Gravity.CENTER;
            icoView.setLayoutParams(icoParams);

            TextView lbField = new TextView(wrapper);
            lbField.setTextSize(10);
            lbField.setText(name);
            lbField.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            LinearLayout llItem = new LinearLayout(wrapper);
            LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Spacing after every item except the one at the last label index.
            if (i < params.labels.size() - 1) {
                itemParams.setMarginEnd(size);
            }
            llItem.setLayoutParams(itemParams);
            llItem.addView(icoView);
            llItem.addView(lbField);
            frLegend.addView(llItem);
        }
    }

    /**
     * Only stores settings; updateHeader applies them once the view exists.
     */
    private void configure (String title, boolean showChart, boolean filterVisible, boolean chartToggleVisible, FilterDialogFragment.FilterState filter) {
        this.title = title;
        this.showChart = showChart;
        this.filterVisible = filterVisible;
        this.chartToggleVisible = chartToggleVisible;
        this.filter = filter;
    }

    /**
     * Same construction as showYearlyChart with months as the x unit: total, zero range, then one
     * series per saving, and the total keeps the saldoAwal of the last row visited for each month.
     */
    private void showMonthlyChart (Triple<ArrayList<MonthlySummary>, SparseArray<SavingsItem>, SparseArray<Double>> data) {
        ExpandingLineChart lineChart = getView().findViewById(R.id.brws_lineChart);
        ArrayList<String> legends = new ArrayList<>();
        ArrayList<ArrayList<ChartPoint>> series = new ArrayList<>();
        ArrayList<String> colors = new ArrayList<>();
        SparseArray<ArrayList<ChartPoint>> seriesMap = new SparseArray<>();

        legends.add("Total saldo");
        ArrayList<ChartPoint> totalPoints = new ArrayList<>();
        series.add(totalPoints);
        colors.add(chartColors[0]);

        if (data.first.size() > 0) {
            MonthlySummary firstData = data.first.get(0);
            MonthlySummary lastData = data.first.get(data.first.size() - 1);

            // Unlabelled, uncoloured series with a zero point for every month in the range
            legends.add(null);
            colors.add(null);
            // The month field is parsed and reduced by one before conversion, so "03" is passed as
            // 2.
            long lastMonth = DateUtil.monthToEpochSeconds(Integer.parseInt(lastData.year), Integer.parseInt(lastData.month) - 1);
            long firstMonth = DateUtil.monthToEpochSeconds(Integer.parseInt(firstData.year), Integer.parseInt(firstData.month) - 1);
            ArrayList<ExpandingLineChart.ChartPoint> invisiblePoints = new ArrayList<>();
            DateUtil.forEachMonth(lastMonth, firstMonth, seconds -> invisiblePoints.add(new ChartPoint(seconds.longValue(), 0.0)));
            series.add(invisiblePoints);
        }

        for (int i = 0; i < data.second.size(); i ++) {
            SavingsItem saving = data.second.valueAt(i);
            legends.add(saving.name);
            colors.add(chartColors[(i + 1) % chartColors.length]);
            ArrayList<ChartPoint> list = new ArrayList<>();
            series.add(list);
            seriesMap.put(saving.id, list);
        }

        for (int i = data.first.size() - 1; i >= 0; i--) {
            MonthlySummary period = data.first.get(i);
            ArrayList<ChartPoint> pts = seriesMap.get(period.simpananId);
            if (pts != null) {
                long tSeconds = DateUtil.monthToEpochSeconds(Integer.parseInt(period.year), Integer.parseInt(period.month) - 1);
                pts.add(new ChartPoint(tSeconds, period.saldo));
                if (totalPoints.isEmpty() || tSeconds != (long) totalPoints.get(totalPoints.size() - 1).x) {
                    totalPoints.add(new ChartPoint(tSeconds, period.saldoAwal));
                }
                else {
                    ChartPoint lastTotalPoint = totalPoints.get(totalPoints.size() - 1);
                    lastTotalPoint.x = tSeconds;
                    lastTotalPoint.y = period.saldoAwal;
                }
            }
        }

        ChartOptions options = new ChartOptions();
        options.autoScale = false;
        options.useMinX = true;
        options.useMaxX = true;
        // Asks the chart for five x labels.
        options.xLabelCount = 5;
        if (data.first.size() > 0) {
            // pad the x range by 15 days, in seconds
            options.minX = totalPoints.get(0).x - 3600L * 24 * 15;
            options.maxX = totalPoints.get(totalPoints.size() - 1).x + 3600L * 24 * 15;
        }

        NumberFormat numFormat = NumberFormat.getInstance(new Locale("id", "ID"));
        numFormat.setMinimumFractionDigits(0);
        numFormat.setMaximumFractionDigits(2);
        ChartParams params = new ChartParams();
        params.options = options;
        params.showArea = false;
        params.showDots = true;
        params.labels = legends;
        params.series = series;
        params.colors = colors;
        params.xLabelFormat = ExpandingLineChart.FORMAT_CUSTOM;
        // No locale or zone is given, so labels use the device defaults.
        SimpleDateFormat format = new SimpleDateFormat("MM/yyyy");
        params.xLabelFormatter = seconds -> format.format(new Date((long) seconds * 1000));
        params.yLabelFormat = ExpandingLineChart.FORMAT_CUSTOM;
        params.yLabelFormatter = val -> numFormat.format(val);
        lineChart.setParams(params);
        buildLegend(params);
    }

    /**
     * Plots one point per transaction at the start of its day. Unlike the yearly and monthly
     * charts it adds no zero-range series, sets no ChartOptions and hides dots.
     */
    private void showDailyChart (Triple<ArrayList<Transaksi>, SparseArray<SavingsItem>, SparseArray<Double>> data) {
        ExpandingLineChart lineChart = getView().findViewById(R.id.brws_lineChart);
        ArrayList<String> legends = new ArrayList<>();
        ArrayList<ArrayList<ChartPoint>> series = new ArrayList<>();
        ArrayList<String> colors = new ArrayList<>();
        SparseArray<ArrayList<ChartPoint>> seriesMap = new SparseArray<>();

        legends.add("Total Saldo");
        colors.add(chartColors[0]);
        ArrayList<ChartPoint> totalPoints = new ArrayList<>();
        series.add(totalPoints);
        // Maps id -1 to the total series itself: such a transaction appends its saldo there, and
        // the same-day check below then overwrites that point with its saldoBefore.
        seriesMap.put(-1, totalPoints);

        for (int i = 0; i < data.second.size(); i ++) {
            SavingsItem saving = data.second.valueAt(i);
            legends.add(saving.name);
            colors.add(chartColors[(i + 1) % chartColors.length]);
            ArrayList<ChartPoint> list = new ArrayList<>();
            series.add(list);
            seriesMap.put(saving.id, list);
        }

        for (int i = data.first.size() - 1; i >= 0; i--) {
            Transaksi trx = data.first.get(i);
            ArrayList<ChartPoint> pts = seriesMap.get(trx.simpananId);
            if (pts != null) {
                // Dividing by 1000 gives the epoch seconds the chart uses; every transaction of
                // one day shares this x, so the total keeps one point per day.
                long tSeconds = DateUtil.startOfDay(trx.tanggal).getTime() / 1000;
                pts.add(new ChartPoint(tSeconds, trx.saldo));
                if (totalPoints.isEmpty() || tSeconds != (long) totalPoints.get(totalPoints.size() - 1).x) {
                    totalPoints.add(new ChartPoint(tSeconds, trx.saldoBefore));
                }
                else {
                    ChartPoint lastTotalPoint = totalPoints.get(totalPoints.size() - 1);
                    lastTotalPoint.x = tSeconds;
                    lastTotalPoint.y = trx.saldoBefore;
                }
            }
        }

        SimpleDateFormat format = new SimpleDateFormat("dd/MM");
        NumberFormat numFormat = NumberFormat.getInstance(new Locale("id", "ID"));
        numFormat.setMinimumFractionDigits(0);
        numFormat.setMaximumFractionDigits(2);
        ChartParams params = new ChartParams();
        params.showArea = false;
        params.showDots = false;
        params.labels = legends;
        params.series = series;
        params.colors = colors;
        params.xLabelFormat = ExpandingLineChart.FORMAT_CUSTOM;
        params.xLabelFormatter = seconds -> format.format(new Date((long) seconds * 1000));
        params.yLabelFormat = ExpandingLineChart.FORMAT_CUSTOM;
        params.yLabelFormatter = val -> numFormat.format(val);
        lineChart.setParams(params);
        buildLegend(params);
    }

    /**
     * Runs on the executor. Builds a query from the filter, asks the model for the rows of the
     * current mode, lays them out off the UI thread, then posts a render. Each run loads from the
     * first row up to the current page limit and replaces what was shown.
     */
    Runnable loadDataTask = () -> {
        Log.d("BrowseTransaksiPage", "loadDataTask");
        MainActivity activity = (MainActivity) getActivity();
        SavingsRepository sRepo = activity.getSavingsStore();
        TransaksiModel tModel = activity.getTransaksiModel();
        TagModel tagModel = activity.getTagModel();
        // Tag names are read from the database on each run, for the regular layout.
        SparseArray<String> tagNames = tagModel.getTagNames(tagModel.getDatabase());
        mode = filter.mode;
        Log.d("BrowseTransaksiPage", "mode " + mode);

        // An empty selection in the filter means every loaded saving; savings is already set
        // because the task that loads it was queued first on the same single thread.
        savingIds.clear();
        savingIds.addAll(filter.simpananIds);
        Log.d("BrowseTransaksiPage", "simpananIds " + StringUtils.join(",", savingIds));

        if (savingIds.isEmpty()) {
            for (int i = 0; i < savings.size(); i  ++) {
                savingIds.add(savings.keyAt(i));
            }
        }

        TransaksiModel.QueryFilter queryFilter = new TransaksiModel.QueryFilter();
        // For example pageNumber 2 requests up to 1000 rows.
        queryFilter.limit = pageNumber * 500;
        queryFilter.simpananIds = StringUtils.toIntArray(savingIds);
        queryFilter.tagIds = StringUtils.toIntArray(filter.tagIds);

        // With the date filter off, no dates are set on the query.
        if (filter.dateFilterEnabled) {
            if (filter.rangeMode == FilterState.rangeDate) {
                // A copy of its own: this runs on the worker thread, while the date picker may
                // parse with the shared one on the UI thread.
                SimpleDateFormat sdf = (SimpleDateFormat) FilterState.dateFormat.clone();
                try {
                    queryFilter.startDate = sdf.parse(filter.dateStart);
                    queryFilter.startDate = DateUtil.startOfDay(queryFilter.startDate);
                } catch (ParseException e) {
                    queryFilter.startDate = null;
                }
                // The end is parsed only when the start parsed; a failed start leaves startDate
                // null and skips the end.
                if (queryFilter.startDate != null) {
                    try {
                        queryFilter.endDate = sdf.parse(filter.dateEnd);
                        queryFilter.endDate = DateUtil.endOfDay(queryFilter.endDate);
                    } catch (ParseException e) {
                        queryFilter.endDate = null;
                    }
                }
            } else if (filter.rangeMode == FilterState.rangeLastMonths) {
                // End is midnight today for the arithmetic, then moved to the end of today; start
                // is the same day months back at midnight. A non-numeric lastMonths falls back to
                // 1.
                queryFilter.endDate = new Date();
                queryFilter.endDate = DateUtil.startOfDay(queryFilter.endDate);
                int months = 1;
                try {
                    months = Integer.parseInt(filter.lastMonths);
                } catch (Exception e) {

                }
                Calendar cal = Calendar.getInstance();
                cal.setTime(queryFilter.endDate);
                // Re-sets year, month and day to their current values; the time of day stays at
                // midnight from startOfDay.
                cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
                // Calendar.add clamps the day, so one month back from the 31st lands on the last
                // day of a shorter month.
                cal.add(Calendar.MONTH, -months);
                queryFilter.startDate = cal.getTime();
                queryFilter.endDate = DateUtil.endOfDay(queryFilter.endDate);
            } else if (filter.rangeMode == FilterState.rangeLastYears) {
                // Same shape as the month range, with lastYears falling back to 1 when it is not a
                // number.
                queryFilter.endDate = new Date();
                queryFilter.endDate = DateUtil.startOfDay(queryFilter.endDate);
                int years = 1;
                try {
                    years = Integer.parseInt(filter.lastYears);
                } catch (Exception e) {

                }
                Calendar cal = Calendar.getInstance();
                cal.setTime(queryFilter.endDate);
                // set does not clamp: from the 29th of February, a target year without that day
                // rolls over to the first of March under the default lenient calendar.
                cal.set(cal.get(Calendar.YEAR) - years, cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
                queryFilter.startDate = cal.getTime();
                queryFilter.endDate = DateUtil.endOfDay(queryFilter.endDate);
            }
        }

        // One-element array so the model can return a second number; it is printed as the second
        // count in the status text and passed to the layout factory.
        int[] iResult = { 0 };
        Runnable resultRender = null;
        if (mode == FilterState.modeRegular) {
            Triple<
                    ArrayList<Transaksi>,
                    SparseArray<SavingsItem>,
                    SparseArray<Double>
                    > data = tModel.loadRegularData(sRepo, tagModel, queryFilter, true, iResult);
            // Written on the worker thread and read by loadMore, which also runs from UI
            // callbacks.
            dataCount = data.first.size();
            // Views are built here on the worker thread and only attached in the render; the
            // factory's load-more callback calls loadMore.
            TransaksiLayoutFactory factory = new TransaksiLayoutFactory();
            LinearLayout llDates = factory.createVerticalLayout(activity);
            factory.fillRegularLayoutWithTotal(activity, data.first, data.second, tagNames, activity.getSavingsStore(), llDates, iResult[0], result -> {
                loadMore();
            }, true);
            // Replaces the whole list, since each load holds every row up to the current limit.
            resultRender = () -> {
                LinearLayout dataRoot = getView().findViewById(R.id.brws_listTransaksi);
                dataRoot.removeAllViews();
                llDates.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                ));
                dataRoot.addView(llDates);
                TextView txtDataCount = getView().findViewById(R.id.brws_txtDataCount);
                txtDataCount.setText("Menampilkan " + dataCount + " dari " + iResult[0] + " data");
                showDailyChart(data);
            };
        }
        else if (mode == FilterState.modeMonthly) {
            Triple<
                    ArrayList<MonthlySummary>,
                    SparseArray<SavingsItem>,
                    SparseArray<Double>
                    > data = tModel.loadMonthlyData(sRepo, queryFilter, true, iResult);
            // Same flow as the regular mode, with monthly summaries and the monthly chart.
            dataCount = data.first.size();
            TransaksiLayoutFactory factory = new TransaksiLayoutFactory();
            LinearLayout llMonths = factory.buildMonthLayout(activity, data.first, data.second, activity.getSavingsStore(), iResult[0], result -> {
                loadMore();
            }, true);
            resultRender = () -> {
                LinearLayout dataRoot = getView().findViewById(R.id.brws_listTransaksi);
                dataRoot.removeAllViews();
                llMonths.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                ));
                dataRoot.addView(llMonths);
                TextView txtDataCount = getView().findViewById(R.id.brws_txtDataCount);
                txtDataCount.setText("Menampilkan " + dataCount + " dari " + iResult[0] + " data");
                showMonthlyChart(data);
            };
        }
        else if (mode == FilterState.modeAnnually) {
            Triple<
                    ArrayList<PeriodSummary>,
                    SparseArray<SavingsItem>,
                    SparseArray<Double>
                    > data = tModel.loadAnnuallyData(sRepo, queryFilter, true, iResult);
            // Same flow again, with yearly summaries and the yearly chart.
            dataCount = data.first.size();
            TransaksiLayoutFactory factory = new TransaksiLayoutFactory();
            LinearLayout llPeriods = factory.buildPeriodLayout(activity, data.first, data.second, activity.getSavingsStore(), iResult[0], result -> {
                loadMore();
            }, true);
            resultRender = () -> {
                LinearLayout dataRoot = getView().findViewById(R.id.brws_listTransaksi);
                dataRoot.removeAllViews();
                llPeriods.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                ));
                dataRoot.addView(llPeriods);
                TextView txtDataCount = getView().findViewById(R.id.brws_txtDataCount);
                txtDataCount.setText("Menampilkan " + dataCount + " dari " + iResult[0] + " data");
                showYearlyChart(data);
            };
        }
        // Stays null when mode matches none of the three, so nothing is rendered.
        if (resultRender != null) {
            Log.d("BrowseTransaksiPage", "loadTransaksiTask, submit render");
            // resultRender is assigned in several branches and so is not effectively final; this
            // copy is what the lambda can capture.
            Runnable render = resultRender;
            // No view once the user has left the page while this loaded.
            activity.runOnUiThread(() -> {
                if (getView() != null) render.run();
            });
        }
    };

    /**
     * Only updates state and header; the chart was already drawn with the list, so no reload is
     * needed.
     */
    CompoundButton.OnCheckedChangeListener showChartListener = (v, isChecked) -> {
        showChart = isChecked;
        updateHeader();
    };

    /**
     * A full page means more rows may exist: with pageNumber 1 and 500 rows loaded, 500 <= 500 so
     * page 2 (limit 1000) loads; if that returns 730 rows, 1000 > 730 and paging stops.
     */
    private void loadMore () {
        Log.d("BrowseTransaksiPage", "load more " + pageNumber + " " + 500 + " " + dataCount);
        if (pageNumber * 500 <= dataCount) {
            pageNumber++;
            executor.submit(loadDataTask);
        }
    }

    /**
     * Applies title, visibility flags and chart state on the UI thread.
     */
    private void updateHeader () {
        getActivity().runOnUiThread(() -> {
            View view = getView();
            ((TextView) view.findViewById(R.id.brws_txtTitle)).setText(title);
            view.findViewById(R.id.brws_btnFilter).setVisibility(filterVisible ? View.VISIBLE : View.GONE);

            CheckBox chkShowChart = view.findViewById(R.id.brws_chkShowChart);
            chkShowChart.setVisibility(chartToggleVisible ? View.VISIBLE : View.GONE);
            // The listener is detached while setting the checked state, so this programmatic
            // change does not fire showChartListener, which would call updateHeader again.
            chkShowChart.setOnCheckedChangeListener(null);
            chkShowChart.setChecked(showChart);
            chkShowChart.setOnCheckedChangeListener(showChartListener);
            view.findViewById(R.id.brws_lineChartContainer).setVisibility(showChart ? View.VISIBLE : View.GONE);
        });
    }

    /**
     * Only the page goes back to 1; dataCount is overwritten by the next load.
     */
    private void resetPaging () {
        Log.d("BrowseTransaksiPage", "reset paging");
        pageNumber = 1;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("BrowseTransaksiPage", "onResume " + Thread.currentThread().getId());
        // Without needsReload set, returning to the page keeps the rows already shown.
        if (needsReload) {
            executor.submit(loadDataTask);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Each view gets its own executor in onViewCreated; loads already queued still finish.
        executor.shutdown();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_browse_transaksi, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // A shut-down executor rejects new submissions, so the one stopped in onDestroyView cannot
        // be reused.
        executor = Executors.newSingleThreadExecutor();
        MainActivity activity = (MainActivity) getActivity();
        // Window height is read now to size the chart below.
        int windowHeight = activity.getWindow().getDecorView().getHeight();
        SavingsRepository repository = activity.getSavingsStore();
        TagModel tagModel = activity.getTagModel();

        // Called by the filter panel: back to page 1, then reload with the panel's filter.
        Callback reloader = result -> {
            resetPaging();
            executor.submit(loadDataTask);
        };

        // Queued before the first loadDataTask, so on this single thread savings and the filter
        // ids are ready when that load runs.
        executor.submit(() -> {
            savings = repository.getAllSavings(repository.getMainDb());
            if (selectAllSavings) {
                filter.simpananIds.clear();
                for (int i = 0; i < savings.size(); i ++) {
                    filter.simpananIds.add(savings.keyAt(i));
                }
            }
            // The panel is built on the UI thread once savings exist; it shares this fragment's
            // filter object.
            activity.runOnUiThread(() -> {
                filterPanel = new FilterDialogFragment(
                        view,
                        savings,
                        tagModel.getTagNames(tagModel.getDatabase()),
                        filter
                );
                filterPanel.setListener(reloader);
                filterPanel.setDismissCallback(result -> {
                    view.findViewById(R.id.brws_btnFilter).setEnabled(true);
                });
            });
        });
        View filterBtn = view.findViewById(R.id.brws_btnFilter);
        filterBtn.setOnClickListener(v -> {
            if (filterPanel == null) {
                return;
            }
            // Disabled while the panel is open so a second tap cannot show it twice; the dismiss
            // callback re-enables it.
            filterBtn.setEnabled(false);
            filterPanel.show(
                    activity.getSupportFragmentManager(),
                    filterPanel.getClass().getSimpleName());
        });

        CheckBox chkShowChart = view.findViewById(R.id.brws_chkShowChart);
        chkShowChart.setOnCheckedChangeListener(showChartListener);
        NestedScrollView scrollView = view.findViewById(R.id.brws_scrollView);
        // The bottom is reached when y >= content height minus viewport height; for example 3000
        // px of content in a 1200 px view triggers from y 1800.
        scrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (nsv, x, y, oX, oY) -> {
            int contentHeight = nsv.getChildAt(0).getHeight();
            int scrollViewHeight = nsv.getHeight();
            Date now = new Date();
            // load the next page at the bottom, at most once every 2 seconds
            if (now.getTime() - lastLoadTime.getTime() > 2000 && y >= (contentHeight - (scrollViewHeight))) {
                lastLoadTime = now;
                loadMore();
            }
        });

        ExpandingLineChart lineChart = view.findViewById(R.id.brws_lineChart);
        // 40% of the window, so a 2000 px window gives an 800 px chart.
        int chartHeight = (int)(0.4d * windowHeight);
        Log.d("BrowseTransaksiPage", "setting linechart height " + chartHeight);
        lineChart.getLayoutParams().height = chartHeight;

        // Header applied first, then the first load queued behind the savings task.
        updateHeader();
        executor.submit(loadDataTask);
    }
}
