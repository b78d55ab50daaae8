/*
 * Builds the scrolling rows of the transaction screens as Android views: one inflated row per
 * transaction, per yearly summary or per monthly summary, stacked in a vertical LinearLayout. Each
 * row shows the savings name, the net amount (kredit minus debet) coloured by sign, and the
 * balance. Taps open TransaksiPage or a BrowseTransaksiFragment through MainActivity.showFragment,
 * with a FilterState built from the tapped row. fillRegularLayoutWithTotal refills a container the
 * caller owns and can append a "Load more.." entry, while the two summary builders return a new
 * container each call.
 */
package com.solbenix.savingstrackermobile_v1.transaksi;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.google.android.flexbox.FlexboxLayout;
import com.solbenix.androidutil.Callback;
import com.solbenix.androidutil.DateUtil;
import com.solbenix.androidutil.DimensionConverter;
import com.solbenix.androidutil.ListUtils;
import com.solbenix.savingstrackermobile_v1.BaseActivity;
import com.solbenix.savingstrackermobile_v1.MainActivity;
import com.solbenix.savingstrackermobile_v1.R;
import com.solbenix.savingstrackermobile_v1.account.SavingsRepository;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public class TransaksiLayoutFactory {
	/**
	 * colorNegative is used only when the net value is below zero, so zero shows in colorPositive;
	 * kredit 0 and debet 5000 gives -5000 and the negative colour.
	 */
	private int colorNegative = Color.parseColor("#862a5c");
	private int colorPositive = Color.parseColor("#16817a");

	/**
	 * Gives an empty vertical container of the kind fillRegularLayout expects to clear and fill.
	 */
	public LinearLayout createVerticalLayout(BaseActivity activity) {
		LinearLayout linearLayout = new LinearLayout(activity);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		return linearLayout;
	}

	/**
	 * Same as fillRegularLayoutWithTotal with showTotal false, so the total-saldo line keeps
	 * whatever visibility the row layout defines.
	 */
	public void fillRegularLayout(MainActivity activity, ArrayList<TransaksiModel.Transaksi> transaksiList, SparseArray<SavingsRepository.SavingsItem> savingsList, SparseArray<String> tagNameMap, SavingsRepository savingsStore, LinearLayout linearLayout, int totalCount, Callback<Void> showMoreCallback) {
		fillRegularLayoutWithTotal(activity, transaksiList, savingsList, tagNameMap, savingsStore, linearLayout, totalCount, showMoreCallback, false);
	}

	/**
	 * Clears the container first, so each call replaces the list instead of appending to it.
	 * totalCount is the number of transactions available; when the list holds fewer, a "Load
	 * more.." entry follows the rows and runs showMoreCallback on tap. For example, 20 rows of 35
	 * gives 20 rows, each with a bottom gap, plus the entry.
	 */
	public void fillRegularLayoutWithTotal(MainActivity activity, ArrayList<TransaksiModel.Transaksi> transaksiList, SparseArray<SavingsRepository.SavingsItem> savingsList, SparseArray<String> tagNameMap, SavingsRepository savingsStore, LinearLayout linearLayout, int totalCount, Callback<Void> showMoreCallback, boolean showTotal) {
		Log.d("TransaksiLayoutFactory", "setTransaksiRegularLayoutData, ms 0");
		int len = transaksiList.size();
		linearLayout.removeAllViews();
		DimensionConverter dimensionConverter = new DimensionConverter(activity);
		// Converted once per call and reused for every tag chip: 2 dp above and below, 4 dp to the
		// right.
		int margin = (int) dimensionConverter.dpToPx(2);
		for (int i=0; i<len; i++) {
			// Inflated with no parent, so LinearLayout params are set by hand below for rows that
			// need a gap.
			ConstraintLayout layout = (ConstraintLayout) LayoutInflater.from(activity).inflate(R.layout.transaksi_reg_view, null);
			TextView txtBank = layout.findViewById(R.id.txtBank);
			ImageView iconBank = layout.findViewById(R.id.iconBank);
			TextView txtKet = layout.findViewById(R.id.txtKet);
			TextView txtVal = layout.findViewById(R.id.txtVal);
			TextView txtSaldoVal = layout.findViewById(R.id.txtSaldoVal);
			TextView txtTanggal = layout.findViewById(R.id.txtTanggal);
			NumberFormat formatter = activity.getNumberFormat();

			TransaksiModel.Transaksi transaksi = transaksiList.get(i);
			SavingsRepository.SavingsItem savingsItem = savingsList.get(transaksi.simpananId);
			// A simpananId missing from savingsList leaves the bank name and icon as the layout
			// defines them rather than failing.
			if (savingsItem!=null) {
				txtBank.setText(savingsItem.name);
				iconBank.setImageResource(savingsStore.getIconResId(savingsItem.type, savingsItem.iconId));
			}
			txtKet.setText(transaksi.keterangan);
			// Each row is freshly inflated, so the italic style never needs to be reset for
			// tracked transactions.
			if (transaksi.isUntracked) txtKet.setTypeface(txtKet.getTypeface(), Typeface.ITALIC);
			txtTanggal.setText(transaksi.tanggalStr);
			// kredit 150000 and debet 0 gives +150000 in the positive colour.
			double val = transaksi.kredit - transaksi.debet;
			txtVal.setText(formatter.format(val));
			txtVal.setTextColor(val<0?colorNegative:colorPositive);
			txtSaldoVal.setText("Saldo Rp "+formatter.format(transaksi.saldo));
			// The extra line shows saldoBefore, the value before this transaction, while
			// txtSaldoVal shows saldo.
			if (showTotal) {
				TextView txtTotalSaldo = layout.findViewById(R.id.trreg_totalSaldo);
				txtTotalSaldo.setVisibility(View.VISIBLE);
				txtTotalSaldo.setText("Total saldo Rp "+formatter.format(transaksi.saldoBefore));
			}

			// Passes the two argument keys that TransaksiPage reads in onViewCreated.
			layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Fragment f = new TransaksiPage();
					Bundle b = new Bundle();
					b.putInt("simpananId", transaksi.simpananId);
					b.putInt("transaksiId", transaksi.id);
					f.setArguments(b);
					activity.showFragment(f, null);
				}
			});

			ViewGroup tagListLayout = layout.findViewById(R.id.tagList);
			// Each tag becomes a small chip inside the row's tagList.
			for (final String tag : transaksi.tags) {
				TextView txt = new TextView(new ContextThemeWrapper(activity, R.style.BtnDarkBox));
				txt.setText(tag);
				txt.setTextSize(9);
				FlexboxLayout.LayoutParams layoutParams = new FlexboxLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				layoutParams.setMargins(0, margin, margin*2, margin);
				txt.setLayoutParams(layoutParams);
				// The chip holds only the tag name, so its id is found by a reverse lookup of the
				// name in tagNameMap, and the browse view is filtered to that id.
				txt.setOnClickListener(v -> {
					FilterDialogFragment.FilterState filterState = new FilterDialogFragment.FilterState(new ArrayList<>());
					filterState.tagIds = new ArrayList<>(Arrays.asList(ListUtils.keyOfValue(tagNameMap, tag)));
					activity.showFragment(new BrowseTransaksiFragment(tag, false, false, true, filterState), null);
				});
				tagListLayout.addView(txt);
			}

			// Every row except the last gets a bottom gap. The last row also gets one when len <
			// totalCount, because the "Load more.." entry is then added after it.
			if (len < totalCount || i < len - 1) {
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				// This 20 is in raw pixels, unlike the dp-based chip margins.
				layoutParams.bottomMargin = 20;
				layout.setLayoutParams(layoutParams);
			}
			linearLayout.addView(layout);
		}

		// The entry goes last, after every row, so it sits below the gap that the last row got.
		if (len < totalCount) {
			TextView txt = new TextView(new ContextThemeWrapper(activity, R.style.BtnLightBox));
			txt.setText("Load more..");
			txt.setTextSize(11);
			txt.setGravity(Gravity.CENTER);
			int padding = (int) dimensionConverter.dpToPx(3);
			txt.setPadding(padding, padding, padding, padding);
			txt.setOnClickListener(v -> {
				// With a null callback the entry still shows but a tap does nothing.
				if (showMoreCallback!=null) showMoreCallback.call(null);
			});
			linearLayout.addView(txt);
		}
	}

	/**
	 * One row per yearly summary, labelled with item.year. A tap opens a browse view limited to
	 * that saving and that calendar year. Every item.simpananId needs an entry in savingsList, as
	 * its name is read with no null check.
	 */
	public LinearLayout buildPeriodLayout(MainActivity activity, ArrayList<TransaksiModel.PeriodSummary> periodList, SparseArray<SavingsRepository.SavingsItem> savingsList, SavingsRepository savingsStore, int totalCount, Callback<Void> showMoreCallback, boolean showTotal) {
		int len = periodList.size();

		LinearLayout linearLayout = new LinearLayout(activity);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		for (int i=0; i<len; i++) {
			TransaksiModel.PeriodSummary item = periodList.get(i);
			ConstraintLayout layout = (ConstraintLayout) LayoutInflater.from(activity).inflate(R.layout.transaksi_mon_view, null);
			layout.setOnClickListener(v -> {
				// The filter starts with this row's saving as its only savings id.
				FilterDialogFragment.FilterState filterState = new FilterDialogFragment.FilterState(new ArrayList<>(Arrays.asList(item.simpananId)));
				filterState.mode = FilterDialogFragment.FilterState.modeMonthly;
				filterState.dateFilterEnabled = true;
				filterState.rangeMode = FilterDialogFragment.FilterState.rangeDate;
				// item.year must parse as an integer, or the tap throws NumberFormatException. The
				// range runs from the first to the last day of year Y, both days included.
				filterState.dateStart = FilterDialogFragment.FilterState.dateFormat.format(new Date(DateUtil.startOfYear(Integer.parseInt(item.year))));
				// Start of the following year less 1 ms, the last instant of year Y.
				filterState.dateEnd = FilterDialogFragment.FilterState.dateFormat.format(new Date(DateUtil.startOfYear(Integer.parseInt(item.year)+1)-1));

				activity.showFragment(new BrowseTransaksiFragment(item.year, false, false, true, filterState), null);
			});
			TextView txtBank = layout.findViewById(R.id.txtBank);
			TextView txtBulan = layout.findViewById(R.id.txtBulan);
			TextView txtVal = layout.findViewById(R.id.txtVal);
			TextView txtSaldoVal = layout.findViewById(R.id.txtSaldoVal);
			NumberFormat formatter = activity.getNumberFormat();

			txtBank.setText(savingsList.get(item.simpananId).name);
			txtBulan.setText(item.year);
			double val = item.kredit-item.debet;
			txtVal.setText(formatter.format(val));
			txtVal.setTextColor(val<0?colorNegative:colorPositive);
			txtSaldoVal.setText("Saldo Rp "+formatter.format(item.saldo));
			if (showTotal) {
				TextView txtTotalSaldo = layout.findViewById(R.id.trmon_totalSaldo);
				txtTotalSaldo.setVisibility(View.VISIBLE);
				// The total line uses saldoAwal, not saldo.
				txtTotalSaldo.setText("Total saldo Rp "+formatter.format(item.saldoAwal));
			}

			// Only the gaps between rows are set, since no trailing entry follows here.
			if (i<len-1) {
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				layoutParams.bottomMargin = 20;
				layout.setLayoutParams(layoutParams);
			}
			linearLayout.addView(layout);
		}
		return linearLayout;
	}

	/**
	 * Same shape as buildPeriodLayout, but one row per month with an Indonesian month name and the
	 * year as label. item.month must be a string from "1" to "12": "0" or "13" throws
	 * ArrayIndexOutOfBoundsException, and text that is not a number throws NumberFormatException.
	 */
	public LinearLayout buildMonthLayout(MainActivity activity, ArrayList<TransaksiModel.MonthlySummary> monthlyList, SparseArray<SavingsRepository.SavingsItem> savingsList, SavingsRepository savingsStore, int totalCount, Callback<Void> showMoreCallback, boolean showTotal) {
		int len = monthlyList.size();

		LinearLayout linearLayout = new LinearLayout(activity);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		final String[] months = {"Januari", "Februari", "Maret", "April", "Mei", "Juni", "Juli", "Agustus", "September", "Oktober", "November", "Desember"};
		for (int i=0; i<len; i++) {
			TransaksiModel.MonthlySummary item = monthlyList.get(i);
			// month "3" gives index 2, "Maret", followed by a space and the year.
			String period = months[Integer.parseInt(item.month)-1]+" "+item.year;
			ConstraintLayout layout = (ConstraintLayout) LayoutInflater.from(activity).inflate(R.layout.transaksi_mon_view, null);
			// Unlike yearly rows, the filter mode is left at the FilterState default.
			layout.setOnClickListener(v -> {
				FilterDialogFragment.FilterState filterState = new FilterDialogFragment.FilterState(new ArrayList<>(Arrays.asList(item.simpananId)));
				filterState.dateFilterEnabled = true;
				filterState.rangeMode = FilterDialogFragment.FilterState.rangeDate;
				// The start passes month-1 and the end passes month, one index apart, less 1 ms, so
				// the filter spans the days of a single month. For month 12 the end index is 12.
				filterState.dateStart = FilterDialogFragment.FilterState.dateFormat.format(new Date(DateUtil.startOfMonth(Integer.parseInt(item.year), Integer.parseInt(item.month)-1)));
				filterState.dateEnd = FilterDialogFragment.FilterState.dateFormat.format(new Date(DateUtil.startOfMonth(Integer.parseInt(item.year), Integer.parseInt(item.month))-1));

				// The browse view's title is the same label the row shows.
				BrowseTransaksiFragment f = new BrowseTransaksiFragment(period, false, false, true, filterState);
				activity.showFragment(f, null);
			});

			TextView txtBank = layout.findViewById(R.id.txtBank);
			TextView txtBulan = layout.findViewById(R.id.txtBulan);
			TextView txtVal = layout.findViewById(R.id.txtVal);
			TextView txtSaldoVal = layout.findViewById(R.id.txtSaldoVal);
			NumberFormat formatter = activity.getNumberFormat();

			txtBank.setText(savingsList.get(item.simpananId).name);
			txtBulan.setText(period);
			double val = item.kredit-item.debet;
			txtVal.setText(formatter.format(val));
			txtVal.setTextColor(val<0?colorNegative:colorPositive);
			txtSaldoVal.setText("Saldo Rp "+formatter.format(item.saldo));
			if (showTotal) {
				TextView txtTotalSaldo = layout.findViewById(R.id.trmon_totalSaldo);
				txtTotalSaldo.setVisibility(View.VISIBLE);
				txtTotalSaldo.setText("Total saldo Rp "+formatter.format(item.saldoAwal));
			}

			if (i<len-1) {
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				layoutParams.bottomMargin = 20;
				layout.setLayoutParams(layoutParams);
			}
			linearLayout.addView(layout);
		}
		return linearLayout;
	}
}
