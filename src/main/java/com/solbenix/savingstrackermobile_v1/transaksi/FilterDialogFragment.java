/*
 * Builds a filter panel whose controls edit a FilterState held by the caller and report each
 * change by calling an optional Callback with null. The constructor records which radio view id
 * stands for each view mode and each date-range mode. onViewCreated sets every control from the
 * current state, adds one checkbox per savings account and per tag, and wires listeners that write
 * back into the state before notifying. The date and last-N text fields go through
 * commitFilterText, which stores them only while date filtering is on and the matching range radio
 * is selected.
 */
package com.solbenix.savingstrackermobile_v1.transaksi;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.flexbox.FlexboxLayout;
import com.solbenix.androidutil.Callback;
import com.solbenix.androidutil.DimensionConverter;
import com.solbenix.androidutil.ListUtils;
import com.solbenix.androidutil.RadioGroupNoView;
import com.solbenix.savingstrackermobile_v1.BaseDialog;
import com.solbenix.savingstrackermobile_v1.MainActivity;
import com.solbenix.savingstrackermobile_v1.R;
import com.solbenix.savingstrackermobile_v1.account.SavingsRepository;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class FilterDialogFragment extends BaseDialog {

    /**
     * Tag id to display name; when null or empty, a placeholder label is shown instead of
     * checkboxes.
     */
    private SparseArray<String> tagItems;
    /**
     * Maps each FilterState mode constant to its radio view id; it is read both ways, key to view
     * id when checking a radio and view id back to key inside listeners.
     */
    private SparseArray<Integer> modeViewIds = new SparseArray<>();
    private SparseArray<Integer> rangeViewIds = new SparseArray<>();
    private FilterState filterState;
    /**
     * Savings account id to item; each item's name labels its checkbox.
     */
    private SparseArray<SavingsRepository.SavingsItem> simpananItems;
    /**
     * Stays null until setListener is called, and every notification site checks for null first.
     */
    private Callback listener = null;
    /**
     * Created in onViewCreated, so commitFilterText can only run once the view exists.
     */
    private RadioGroupNoView radioSelector;

    public void setListener(Callback listener) {
        this.listener = listener;
    }

    /**
     * mode and rangeMode hold the int constants below; dates are kept as text in the yyyy-MM-dd
     * pattern of dateFormat, and the last-months and last-years counts are kept as the raw text
     * typed by the user.
     */
    public static class FilterState {

        public int mode;
        /**
         * Starts empty, so a new state has no tag selected.
         */
        public ArrayList<Integer> tagIds = new ArrayList<>();
        public ArrayList<Integer> simpananIds;
        /**
         * One static formatter shared by every state; it fills the default dates and is also
         * passed to the date picker, so both use the same pattern.
         */
        public static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

        public boolean dateFilterEnabled;
        public int rangeMode;
        public String dateStart;
        public String dateEnd;
        public String lastMonths;
        public String lastYears;

        public static int modeRegular = 0;
        public static int modeMonthly = 1;
        public static int modeAnnually = 2;

        public static int rangeDate = 0;
        public static int rangeLastMonths = 1;
        public static int rangeLastYears = 2;

        /**
         * Starts in regular mode with date filtering off and the date range selected, both dates
         * set to today and both counts at "1". The simpananIds list is stored by reference, so the
         * account checkboxes later add to and remove from the caller's own list.
         */
        public FilterState(ArrayList<Integer> simpananIds) {

            this.mode = modeRegular;
            this.dateFilterEnabled = false;
            this.rangeMode = rangeDate;
            this.simpananIds = simpananIds;

            Date today = new Date();
            this.dateStart = dateFormat.format(today);
            this.dateEnd = dateFormat.format(today);
            this.lastMonths = "1";
            this.lastYears = "1";

        }
    }

    /**
     * The keys put here must be the FilterState constants, since the listeners recover a mode or
     * range by looking up the checked view id among these values.
     */
    public FilterDialogFragment(View parent, SparseArray<SavingsRepository.SavingsItem> simpananItems, SparseArray<String> tagItems, FilterState filterState) {
        super(parent, false);

        this.simpananItems = simpananItems;
        this.tagItems = tagItems;
        this.filterState = filterState;

        modeViewIds.put(FilterState.modeRegular, R.id.fltr_radioModeReg);
        modeViewIds.put(FilterState.modeMonthly, R.id.fltr_radioModeMonthly);
        modeViewIds.put(FilterState.modeAnnually, R.id.fltr_radioModeAnnually);

        rangeViewIds.put(FilterState.rangeDate, R.id.fltr_radioDateRange);
        rangeViewIds.put(FilterState.rangeLastMonths, R.id.fltr_radioLastMonths);
        rangeViewIds.put(FilterState.rangeLastYears, R.id.fltr_radioLastYears);
    }

    /**
     * Copies one text field into the state. It returns early when a checkbox is given and
     * unchecked, or when the selected range radio is not radioDateId, so typing in the last-months
     * field while the date range radio is selected stores nothing. Passing null for the checkbox
     * skips the first test.
     */
    private void commitFilterText(CheckBox dateCheckBox, int radioDateId, int textViewId) {
        if (dateCheckBox != null)
            if (!dateCheckBox.isChecked())
                return;

        if (radioSelector.getCheckedId() != radioDateId)
            return;

        // textViewId picks which state field is written; an id matching no branch writes nothing
        // but still notifies the listener.
        if (textViewId == R.id.fltr_txtDateStart) {
            EditText textVal = getView().findViewById(textViewId);
            filterState.dateStart = textVal.getText().toString();
        } else if (textViewId == R.id.fltr_txtDateEnd) {
            EditText textVal = getView().findViewById(textViewId);
            filterState.dateEnd = textVal.getText().toString();
        } else if (textViewId == R.id.fltr_txtLastMonths) {
            EditText textVal = getView().findViewById(textViewId);
            filterState.lastMonths = textVal.getText().toString();
        } else if (textViewId == R.id.fltr_txtLastYears) {
            EditText textVal = getView().findViewById(textViewId);
            filterState.lastYears = textVal.getText().toString();
        }

        if (listener != null)
            listener.call(null);
    }

    @Override
    public void onDestroy() {
        Log.d("FilterPane", "onDestroy");
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_filter, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Log.d("FilterPane", "onViewCreated");

        RadioGroup radioMode = view.findViewById(R.id.fltr_radioGroupMode);
        // The saved mode is checked before the listener is attached, so restoring it does not
        // notify.
        radioMode.check(modeViewIds.get(filterState.mode));
        radioMode.setOnCheckedChangeListener((radioGroup, checkedId) -> {

            // Reverse lookup: the checked view id is found among the values of modeViewIds and its
            // key becomes the mode, so the monthly radio id yields modeMonthly, 1.
            filterState.mode = modeViewIds.keyAt(ListUtils.indexOfValue(modeViewIds, checkedId));

            if (listener != null)
                listener.call(null);
        });

        MainActivity activity = (MainActivity) getActivity();

        // Checkboxes and labels built in code use this themed context so they pick up the app
        // theme.
        ContextThemeWrapper ctw = new ContextThemeWrapper(activity, R.style.AppTheme);

        DimensionConverter dc = new DimensionConverter(ctw);

        // 3 dp converted to pixels, used as the right and bottom gap after each item in both
        // flexbox lists.
        int smallMarginPx = (int)dc.dpToPx(3);

        FlexboxLayout listSimpanan = view.findViewById(R.id.fltr_listSimpanan);

        // With no accounts, a single small placeholder label takes the place of the checkbox list.
        if (simpananItems == null || simpananItems.size() <= 0) {
            TextView tv = new TextView(ctw);
            tv.setTextSize(10);
            tv.setText("Tidak ada simpanan");

            FlexboxLayout.LayoutParams layoutParams = new FlexboxLayout.LayoutParams(
                    FlexboxLayout.LayoutParams.WRAP_CONTENT, FlexboxLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0, 0, smallMarginPx, smallMarginPx);
            listSimpanan.addView(tv, layoutParams);
        } else {
            for (int i = 0; i < simpananItems.size(); i++) {
                // key is captured by the listener below, so each checkbox adds or removes only its
                // own account id.
                int key = simpananItems.keyAt(i);

                CheckBox cb = new CheckBox(ctw);
                // A checkbox starts checked only when its id is already in the state's list.
                if (filterState.simpananIds.contains(key))
                    cb.setChecked(true);
                else
                    cb.setChecked(false);

                cb.setText(simpananItems.valueAt(i).name);
                cb.setOnCheckedChangeListener((compoundButton, b) -> {
                    // Removal goes through Integer.valueOf so that List.remove(Object) drops the
                    // id value rather than the element at that index.
                    if (b)
                        filterState.simpananIds.add(key);
                    else
                        filterState.simpananIds.remove(Integer.valueOf(key));

                    if (listener != null)
                        listener.call(null);
                });

                FlexboxLayout.LayoutParams layoutParams = new FlexboxLayout.LayoutParams(
                        FlexboxLayout.LayoutParams.WRAP_CONTENT, FlexboxLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(0, 0, smallMarginPx, smallMarginPx);
                listSimpanan.addView(cb, layoutParams);
            }
        }

        FlexboxLayout listTag = view.findViewById(R.id.fltr_listTag);

        // Same layout and rules as the account list, driven by tagItems and filterState.tagIds.
        if (tagItems == null || tagItems.size() <= 0) {
            TextView tv = new TextView(ctw);
            tv.setTextSize(10);
            tv.setText("Tidak ada tag");

            FlexboxLayout.LayoutParams layoutParams = new FlexboxLayout.LayoutParams(
                    FlexboxLayout.LayoutParams.WRAP_CONTENT, FlexboxLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0, 0, smallMarginPx, smallMarginPx);
            listTag.addView(tv, layoutParams);
        } else {
            for (int i = 0; i < tagItems.size(); i++) {
                int key = tagItems.keyAt(i);

                CheckBox cb = new CheckBox(ctw);
                if (filterState.tagIds.contains(key))
                    cb.setChecked(true);
                else
                    cb.setChecked(false);

                cb.setText(tagItems.valueAt(i));
                cb.setOnCheckedChangeListener((compoundButton, b) -> {
                    if (b)
                        filterState.tagIds.add(key);
                    else
                        filterState.tagIds.remove(Integer.valueOf(key));

                    if (listener != null)
                        listener.call(null);
                });

                FlexboxLayout.LayoutParams layoutParams = new FlexboxLayout.LayoutParams(
                        FlexboxLayout.LayoutParams.WRAP_CONTENT, FlexboxLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(0, 0, smallMarginPx, smallMarginPx);
                listTag.addView(cb, layoutParams);
            }
        }

        CheckBox chkDate = view.findViewById(R.id.fltr_chkDate);
        // Toggling date filtering notifies the listener whichever range mode is selected.
        chkDate.setChecked(filterState.dateFilterEnabled);
        chkDate.setOnCheckedChangeListener((compoundButton, b) -> {
            filterState.dateFilterEnabled = b;

            if (listener != null)
                listener.call(null);
        });

        // radioSelector is also read by commitFilterText to tell whether a text field belongs to
        // the selected range.
        radioSelector = new RadioGroupNoView(
                view,
                R.id.fltr_radioDateRange,
                R.id.fltr_radioLastMonths,
                R.id.fltr_radioLastYears
        );
        radioSelector.setListener((checkedId) -> {

            // Same reverse lookup as for mode, through rangeViewIds.
            filterState.rangeMode = rangeViewIds.keyAt(ListUtils.indexOfValue(rangeViewIds, checkedId));

            // A range change notifies only while date filtering is on; otherwise the state changes
            // without a callback.
            if (filterState.dateFilterEnabled) {
                if (listener != null)
                    listener.call(null);
            }
        });

        radioSelector.setCheckedId(rangeViewIds.get(filterState.rangeMode));

        EditText txtDateStart = view.findViewById(R.id.fltr_txtDateStart);
        txtDateStart.setText(filterState.dateStart);
        // Any editor action commits the field, the action id being only logged; returning true
        // reports the action as handled.
        txtDateStart.setOnEditorActionListener((textView, i, keyEvent) -> {

            // The action id is logged as eight hex digits.
            Log.d("FilterPane", "txtDateStart actionId " + String.format("%08X", i));

            commitFilterText(chkDate, R.id.fltr_radioDateRange, R.id.fltr_txtDateStart);

            return true;
        });
        // Losing focus commits the typed text; gaining focus opens the activity's date picker for
        // this field with the shared date format.
        txtDateStart.setOnFocusChangeListener((view1, focused) -> {
            if (!focused) {
                commitFilterText(chkDate, R.id.fltr_radioDateRange, R.id.fltr_txtDateStart);
            } else {
                activity.showDatePicker(txtDateStart, FilterState.dateFormat);
            }
        });

        EditText txtDateEnd = view.findViewById(R.id.fltr_txtDateEnd);
        txtDateEnd.setText(filterState.dateEnd);
        txtDateEnd.setOnEditorActionListener((textView, i, keyEvent) -> {

            Log.d("FilterPane", "txtDateEnd actionId " + String.format("%08X", i));

            commitFilterText(chkDate, R.id.fltr_radioDateRange, R.id.fltr_txtDateEnd);

            return true;
        });
        txtDateEnd.setOnFocusChangeListener((view1, focused) -> {
            if (!focused) {
                commitFilterText(chkDate, R.id.fltr_radioDateRange, R.id.fltr_txtDateEnd);
            } else {
                activity.showDatePicker(txtDateEnd, FilterState.dateFormat);
            }
        });

        EditText txtLastMonths = view.findViewById(R.id.fltr_txtLastMonths);
        txtLastMonths.setText(filterState.lastMonths);
        txtLastMonths.setOnEditorActionListener((textView, i, keyEvent) -> {

            Log.d("FilterPane", "txtLastMonths actionId " + String.format("%08X", i));

            commitFilterText(chkDate, R.id.fltr_radioLastMonths, R.id.fltr_txtLastMonths);

            return true;
        });
        // The count fields open no picker, so only losing focus or an editor action commits them.
        txtLastMonths.setOnFocusChangeListener((view1, focused) -> {
            if (!focused) {
                commitFilterText(chkDate, R.id.fltr_radioLastMonths, R.id.fltr_txtLastMonths);
            }
        });

        EditText txtLastYears = view.findViewById(R.id.fltr_txtLastYears);
        txtLastYears.setText(filterState.lastYears);
        txtLastYears.setOnEditorActionListener((textView, i, keyEvent) -> {

            Log.d("FilterPane", "txtLastYears actionId " + String.format("%08X", i));

            commitFilterText(chkDate, R.id.fltr_radioLastYears, R.id.fltr_txtLastYears);

            return true;
        });
        txtLastYears.setOnFocusChangeListener((view1, focused) -> {
            if (!focused) {
                commitFilterText(chkDate, R.id.fltr_radioLastYears, R.id.fltr_txtLastYears);
            }
        });

        View btnClose = view.findViewById(R.id.fltr_btnClose);
        // Closing only dismisses: the state was already written as each control changed, so
        // nothing is applied here.
        btnClose.setOnClickListener(view1 -> dismiss());
    }

    @Override
    public void onDismiss(DialogInterface dialog) {

        Log.d("FilterPane", "onDismiss");

        super.onDismiss(dialog);
    }
}
