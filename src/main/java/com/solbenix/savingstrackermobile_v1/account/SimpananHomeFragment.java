/*
 * Shows one savings account: a header with its name, icon, colours and balance, and a content pane
 * with three tabs. The tabs are a paged transaction list, monthly summaries for one year, and
 * yearly summaries. All loading and view building runs as tasks on one single-thread executor, so
 * header loads, tab refreshes, page loads and the clearing in onPause run one at a time, in
 * submission order. Each task posts its view changes back with runOnUiThread. The cached lists and
 * the paging counters are fields shared by those tasks and the UI thread. onResume loads the
 * header and then calls refresh. Tab clicks set selectedTab and call refresh, and scrolling or the
 * list factory's callback grows the overview page through loadNextPage.
 */
package com.solbenix.savingstrackermobile_v1.account;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import com.solbenix.androidutil.DimensionConverter;
import com.solbenix.savingstrackermobile_v1.BaseFragment;
import com.solbenix.savingstrackermobile_v1.MainActivity;
import com.solbenix.savingstrackermobile_v1.MainApplication;
import com.solbenix.savingstrackermobile_v1.R;
import com.solbenix.savingstrackermobile_v1.TagModel;
import com.solbenix.savingstrackermobile_v1.transaksi.TambahTransaksiPage;
import com.solbenix.savingstrackermobile_v1.transaksi.TransaksiLayoutFactory;
import com.solbenix.savingstrackermobile_v1.transaksi.TransaksiModel;
import com.solbenix.savingstrackermobile_v1.transaksi.UpdateSaldoPage;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SimpananHomeFragment extends BaseFragment {

    MainApplication application;
    /**
     * -1 means no account. The header load is skipped and each tab view comes back without data or
     * buttons.
     */
    int simpananId = -1;
    int selectedTab = 0;       // 0=OVERVIEW,1=MONTHLY, 2=ANNUALLY

    /**
     * Header values are written by onResume's executor task and read in the UI posts that follow
     * it.
     */
    private String bankName = "";
    private double balance = 0;
    private String bankCategory = "Tabungan";
    private int iconId = 0;
    /**
     * The overview always reloads from the top with limit pageIndex * pageSize. With page size 10,
     * page 1 asks for 10 rows and page 2 for 20, replacing the whole list.
     */
    private int pageIndex = 1;
    private int pageSize = 10;
    /**
     * Size of the last loaded overview list. loadNextPage compares it with the current limit to
     * tell whether a full page came back.
     */
    private int loadedCount = 0;
    int year;
    /**
     * One-element holder passed to every load method. Index 0 is displayed as the total number of
     * matching rows.
     */
    private int[] resultCount = new int[1];
    /**
     * Time of the last scroll that triggered a page load, used to space page loads at least two
     * seconds apart.
     */
    private Date lastScrollTime = new Date();

    /**
     * A single thread keeps the loads ordered. For example, the null-out in onPause runs only
     * after any load queued before it finishes.
     */
    ExecutorService executor = Executors.newSingleThreadExecutor();
    ArrayList<TransaksiModel.Transaksi> overviewItems = null;
    ArrayList<TransaksiModel.MonthlySummary> monthlyItems = null;
    ArrayList<TransaksiModel.PeriodSummary> yearlyItems = null;
    SparseArray<SavingsRepository.SavingsItem> accounts = null;
    SparseArray<String> tagNames = null;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        
        application = (MainApplication) getActivity().getApplication();
        Log.d("SimpananHomePage", "onCreate start " + (System.currentTimeMillis() - application.startTime) + " ms");

        application.markTime();

        view.findViewById(R.id.shm_tabOverview).setOnClickListener(v -> showOverview(v));
        view.findViewById(R.id.shm_tabBulanan).setOnClickListener(v -> showMonthly(v));
        view.findViewById(R.id.shm_tabTahunan).setOnClickListener(v -> showYearly(v));

        simpananId = getArguments().getInt("simpananId", -1);

        // Date.getYear counts years since 1900, so 1900 is added to get the calendar year shown in
        // the monthly tab.
        year = new Date().getYear() + 1900;
        
        Log.d("SimpananHomePage", "onViewCreated done "+(System.currentTimeMillis()-application.startTime)+" ms");
    }

    public void showOverview(View view) {
        selectedTab = 0;
        refresh();
    }

    public void showMonthly(View view) {
        selectedTab = 1;
        // Opening the monthly tab always starts from the current year, dropping any year picked
        // with the arrows.
        year = new Date().getYear() + 1900;
        refresh();
    }

    public void showYearly(View view) {
        selectedTab = 2;
        refresh();
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d("SimpananHomePage", "onResume start "+(System.currentTimeMillis()-application.startTime)+" ms");
        application.markTime();

        final MainActivity activity = (MainActivity) getActivity();
        // The header is loaded off the UI thread. Because the executor runs tasks in order, it
        // finishes before the refresh queued below starts.
        executor.submit(()->{
            SavingsRepository database = activity.getSavingsStore();
            TransaksiModel transactionModel = activity.getTransaksiModel();
            NumberFormat numberFormat = activity.getNumberFormat();

            View view = getView();
            // No view when the user left the page before this task ran.
            if (simpananId >= 0 && view != null) {
                // Uses the main database handle to look up the account row that supplies name,
                // type and icon.
                SavingsRepository.SavingsItem account = database.getSavingsById(database.getMainDb(), simpananId);
                bankName = account.name;
                bankCategory = account.type;
                iconId = account.iconId;

                activity.runOnUiThread(()->{
                    ((TextView)view.findViewById(R.id.txtBank)).setText(bankName);
                    ((ImageView)view.findViewById(R.id.iconBank)).setImageResource(database.getIconResId(bankCategory, iconId));

                    // The account's colour string, parsed with Color.parseColor, tints the content
                    // border and all three tab backgrounds.
                    String iconColor = database.getIconColor(bankCategory, iconId);

                    Drawable border = view.findViewById(R.id.shm_contentBorderView).getBackground();
                    // The 5 dp stroke is set only when the border background is a
                    // GradientDrawable.
                    if (border instanceof GradientDrawable) {
                        DimensionConverter dimensionConverter = new DimensionConverter(activity);
                        ((GradientDrawable) border).setStroke((int)dimensionConverter.dpToPx(5), Color.parseColor(iconColor));
                    }

                    ((GradientDrawable)view.findViewById(R.id.shm_tabOverview).getBackground()).setColor(Color.parseColor(iconColor));
                    ((GradientDrawable)view.findViewById(R.id.shm_tabBulanan).getBackground()).setColor(Color.parseColor(iconColor));
                    ((GradientDrawable)view.findViewById(R.id.shm_tabTahunan).getBackground()).setColor(Color.parseColor(iconColor));
                });

                // the latest transaction holds the current balance
                Cursor cursor = transactionModel.openDatabase(simpananId).rawQuery("SELECT *, date(transaksi_tanggal, 'unixepoch') as transaksi_tanggal_str FROM transaksi ORDER BY transaksi_datepos DESC LIMIT 1", null);
                // With no transactions the balance field keeps its previous value, which is 0 on
                // first load.
                if (cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        balance = cursor.getDouble(cursor.getColumnIndex("transaksi_saldo"));
                    }
                }
                cursor.close();
                // Posted separately from the header post, once the query has finished.
                activity.runOnUiThread(()-> {
                    ((TextView) view.findViewById(R.id.txtSaldoVal)).setText("Rp " + numberFormat.format(balance));
                });
            }
        });

        // Queued after the header task, so the tab content is built only after the header data is
        // loaded.
        refresh();
        
        Log.d("SimpananHomePage", "onResume done "+(System.currentTimeMillis()-application.startTime)+" ms");
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // The cached lists are dropped here, on the executor so that a load still running builds
        // from its own lists; onResume reloads them through refresh.
        executor.submit(() -> {
            overviewItems = null;
            monthlyItems = null;
            yearlyItems = null;
            accounts = null;
        });
        Log.d("SimpananHomePage", "onPause done");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_simpanan_home, parent, false);
    }

    /**
     * Loads the overview for this one account. loadRegularData returns a Pair of the transaction
     * list and the account map, and the tag names are reloaded each time. Callers run it on the
     * executor.
     */
    private void loadData(SavingsRepository database, TransaksiModel transactionModel, TagModel tagModel) {
        TransaksiModel.QueryFilter queryFilter = new TransaksiModel.QueryFilter();
        queryFilter.limit = pageIndex * pageSize;
        queryFilter.simpananIds = new int[]{simpananId};
        Pair result = transactionModel.loadRegularData(database, tagModel, queryFilter, true, resultCount);
        overviewItems = (ArrayList<TransaksiModel.Transaksi>) result.first;
        accounts = (SparseArray<SavingsRepository.SavingsItem>) result.second;
        tagNames = tagModel.getTagNames(tagModel.getDatabase());
        // The size of the returned list drives paging. With limit 20, a return of 20 allows
        // another page, and a return of 17 means the end was reached.
        loadedCount = overviewItems.size();
    }

    /**
     * Called from the scroll listener and from the list factory's callback. For example, with
     * pageIndex 2 and pageSize 10 the next page loads only when loadedCount is at least 20.
     */
    private void loadNextPage() {
        // only grow the page when the current one came back full
        if (pageSize * pageIndex <= loadedCount) {
            pageIndex++;
            // The bigger limit is used by loadMoreTask on the executor. The UI is then rebound in
            // place instead of rebuilt through refresh.
            executor.submit(loadMoreTask);
        }
    }

    /**
     * Reloads the whole overview list with the enlarged limit on the executor, then refills the
     * item container already on screen.
     */
    Runnable loadMoreTask = () -> {
        final MainActivity activity = (MainActivity) getActivity();
        SavingsRepository database = activity.getSavingsStore();
        TagModel tagModel = activity.getTagModel();
        TransaksiModel transactionModel = activity.getTransaksiModel();
        loadData(database, transactionModel, tagModel);
        activity.runOnUiThread(()->{
            View view = getView();
            // No view once the user has left the page, and no list once it paused; the page loads
            // the list again when it shows.
            if (view == null || overviewItems == null) return;
            LinearLayout linearLayout = view.findViewById(R.id.contentPane);
            // Relies on the overview content being the first child of contentPane, as refresh
            // places it.
            ConstraintLayout tabOverview = (ConstraintLayout) linearLayout.getChildAt(0);
            LinearLayout listTransaksi = tabOverview.findViewById(R.id.cov_listTransaksi);
            // The item container that createOverviewView added to cov_listTransaksi.
            LinearLayout listTransaksiItems = (LinearLayout) listTransaksi.getChildAt(0);
            bindOverview(activity, tabOverview, new TransaksiLayoutFactory(), listTransaksiItems);
        });
    };

    /**
     * Loads data and builds the content view for the selected tab on the executor, then swaps it
     * into contentPane on the UI thread. Every tab switch, year change and resume goes through
     * here.
     */
    private void refresh() {
        executor.submit(()-> {
            final MainActivity activity = ((MainActivity) getActivity());
            SavingsRepository database = activity.getSavingsStore();
            TransaksiModel transactionModel = activity.getTransaksiModel();
            TagModel tagModel = activity.getTagModel();

            // Captured when the task starts. A null here means the page has no view, and the UI
            // post below then does nothing.
            final View view = getView();
            // Copied once so the data loaded and the view built come from the same tab, even if a
            // click changes selectedTab mid-task.
            int currentTab = selectedTab;
            ViewGroup newContent;
            if (currentTab == 0) {
                loadData(database, transactionModel, tagModel);
                newContent = createOverviewView();
            } else if (currentTab == 1) {
                TransaksiModel.QueryFilter queryFilter = new TransaksiModel.QueryFilter();
                queryFilter.simpananIds = new int[]{simpananId};
                // The window runs from January 1 of year up to January 1 of the next year. The
                // deprecated Date constructor takes years since 1900 and a zero-based month.
                queryFilter.startDate = new Date(year-1900, 0, 1);
                queryFilter.endDate = new Date(year + 1 -1900, 0, 1);
                Pair result = transactionModel.loadMonthlyData(database, queryFilter, true, resultCount);
                monthlyItems = (ArrayList<TransaksiModel.MonthlySummary>) result.first;
                accounts = (SparseArray<SavingsRepository.SavingsItem>) result.second;
                newContent = createMonthlyView();
            } else if (currentTab == 2) {
                TransaksiModel.QueryFilter queryFilter = new TransaksiModel.QueryFilter();
                queryFilter.simpananIds = new int[]{simpananId};
                // No date range is set, so the yearly tab covers every year of the account.
                Pair result = transactionModel.loadAnnuallyData(database, queryFilter, true, resultCount);
                yearlyItems = (ArrayList<TransaksiModel.PeriodSummary>) result.first;
                accounts = (SparseArray<SavingsRepository.SavingsItem>) result.second;
                newContent = createYearlyView();
            } else {
                // Any other tab value gets an empty layout.
                newContent = new LinearLayout(activity);
            }
            activity.runOnUiThread(()->{
                // No view when the user left the page before this task ran.
                if (view == null) return;
                // The selected tab is drawn fully opaque (255). The other two get 178, about 70
                // percent.
                view.findViewById(R.id.shm_tabOverview).getBackground().setAlpha(
                        selectedTab == 0 ? 255 : 178);
                view.findViewById(R.id.shm_tabBulanan).getBackground().setAlpha(
                        selectedTab == 1 ? 255 : 178);
                view.findViewById(R.id.shm_tabTahunan).getBackground().setAlpha(
                        selectedTab == 2 ? 255: 178);

                LinearLayout contentPane = view.findViewById(R.id.contentPane);
                // Old content is removed before adding, so the pane always holds exactly one tab
                // view. loadMoreTask depends on that by reading child 0.
                contentPane.removeAllViews();
                newContent.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT
                ));
                contentPane.addView(newContent);
            });
        });
    }

    /**
     * Built on the executor thread and inflated without a parent, so refresh sets its layout
     * params when attaching it.
     */
    private ViewGroup createOverviewView() {
        final MainActivity activity = (MainActivity) getActivity();
        LayoutInflater inflater = LayoutInflater.from(activity);
        ConstraintLayout tabOverview = (ConstraintLayout) inflater.inflate(R.layout.content_overview, null);

        LinearLayout listTransaksi = tabOverview.findViewById(R.id.cov_listTransaksi);
        // The list's parent must be a NestedScrollView, since the scroll listener is attached to
        // it.
        NestedScrollView scrollView = (NestedScrollView)listTransaksi.getParent();

        // load the next page when scrolled to the bottom, at most every 2 seconds
        scrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener)(view, scrollX, scrollY, oldScrollX, oldScrollY)->{
            int scrollContentHeight = view.getChildAt(0).getHeight();
            int scrollViewHeight = view.getHeight();
            Date timestamp = new Date();
            // Bottom is reached when scrollY is at least content height minus viewport height. For
            // content 2000 px and viewport 800 px that is 1200. It also needs more than 2000 ms
            // since the last trigger.
            if (timestamp.getTime() - lastScrollTime.getTime() > 2000 && scrollY >= (scrollContentHeight - scrollViewHeight)) {
                lastScrollTime = timestamp;
                loadNextPage();
            }
        });

        // Without an account only the scroll listener is attached. There are no items and no
        // button handlers.
        if (simpananId == -1) {
            return tabOverview;
        }
        TransaksiLayoutFactory factory = new TransaksiLayoutFactory();
        LinearLayout listTransaksiItems = factory.createVerticalLayout(activity);
        listTransaksiItems.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        // Filled before being attached, so the list is complete when the tab view is swapped in.
        bindOverview(activity, tabOverview, factory, listTransaksiItems);
        tabOverview.findViewById(R.id.cov_btnTambahTransaksi).setOnClickListener(view->{
            Fragment tambahTransaksi = new TambahTransaksiPage();
            Bundle tambahTransaksiArgs = new Bundle();
            tambahTransaksiArgs.putInt("simpananId", simpananId);
            tambahTransaksi.setArguments(tambahTransaksiArgs);

            activity.showFragment(tambahTransaksi, null);

        });
        tabOverview.findViewById(R.id.cov_btnUpdateSaldo).setOnClickListener(view->{
            // The balance dialog takes the account under the key "id", not "simpananId". Its
            // callback reruns onResume, reloading the header and the current tab.
            UpdateSaldoPage updateSaldoPage = new UpdateSaldoPage(getView());
            Bundle bundle = new Bundle();
            bundle.putInt("id", simpananId);
            updateSaldoPage.setArguments(bundle);
            updateSaldoPage.setResultCallback(result -> onResume());
            updateSaldoPage.show(activity.getSupportFragmentManager(), UpdateSaldoPage.class.getSimpleName());
        });
        listTransaksi.addView(listTransaksiItems);
        return tabOverview;
    }

    /**
     * Shared by the first build and loadMoreTask. It fills the item container from the cached
     * lists and updates the count label, and the factory's callback asks for the next page.
     */
    private void bindOverview(MainActivity activity, ConstraintLayout tabOverview, TransaksiLayoutFactory factory, LinearLayout listTransaksiItems) {
        factory.fillRegularLayout(activity, overviewItems, accounts, tagNames, activity.getSavingsStore(), listTransaksiItems, resultCount[0],
                result -> loadNextPage());

        TextView txtDataCount = tabOverview.findViewById(R.id.ov_txtDataCount);
        // Shows loaded versus total rows, for example 20 of 57 after two pages.
        txtDataCount.setText("Menampilkan " + loadedCount + " dari " + resultCount[0] + " data");
    }

    private ViewGroup createMonthlyView() {
        final MainActivity activity = (MainActivity) getActivity();
        LayoutInflater inflater = LayoutInflater.from(activity);
        ConstraintLayout tabBulanan = (ConstraintLayout)inflater.inflate(R.layout.content_monthly, null);
        LinearLayout listMonthly = tabBulanan.findViewById(R.id.listMonthly);
        // The inflated list is cleared so it holds only the year's summary or the placeholder
        // text.
        listMonthly.removeAllViews();
        if (simpananId == -1) {
            return tabBulanan;
        }
        ImageView btnLeft = tabBulanan.findViewById(R.id.btnLeft);
        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Arrow clicks change only year and rebuild the whole monthly tab through refresh.
                year--;
                refresh();
            }
        });
        ImageView btnRight = tabBulanan.findViewById(R.id.btnRight);
        btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                year++;
                refresh();
            }
        });
        TextView txtYear = tabBulanan.findViewById(R.id.txtYear);
        txtYear.setText(year + "");

        View monthlyLayout;
        TransaksiLayoutFactory factory = new TransaksiLayoutFactory();
        // monthlyItems was loaded by refresh just before this call. An empty list shows a
        // placeholder text instead of the month layout.
        if (monthlyItems.size() > 0) {
            monthlyLayout = factory.buildMonthLayout(activity, monthlyItems, accounts, activity.getSavingsStore(), resultCount[0], null, false);
        } else {
            // Wraps the activity in the app theme so the placeholder text is styled like the rest
            // of the app.
            Context context = new ContextThemeWrapper(activity, R.style.AppTheme);
            TextView tv = new TextView(context);
            tv.setText("Tidak ada data.");
            monthlyLayout = tv;
        }
        monthlyLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        listMonthly.addView(monthlyLayout);
        return tabBulanan;
    }

    /**
     * A bare scroll view is returned for no account. Otherwise it holds the period layout or the
     * same placeholder text as the monthly tab.
     */
    private ViewGroup createYearlyView() {
        Log.d("SimpananHomePage", "createContentAnnually");
        final MainActivity activity = ((MainActivity)getActivity());
        NestedScrollView scrollView = new NestedScrollView(activity);
        if (simpananId == -1) {
            return scrollView;
        }

        View yearlyLayout;
        TransaksiLayoutFactory factory = new TransaksiLayoutFactory();
        // yearlyItems was set by refresh in the same task, so it is non-null here.
        if (yearlyItems.size() > 0) {
            yearlyLayout = factory.buildPeriodLayout(activity, yearlyItems, accounts, activity.getSavingsStore(), resultCount[0], null, false);
        } else {
            Context context = new ContextThemeWrapper(activity, R.style.AppTheme);
            TextView tv = new TextView(context);
            tv.setText("Tidak ada data.");
            yearlyLayout = tv;
        }
        yearlyLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        scrollView.addView(yearlyLayout);
        return scrollView;
    }
}
