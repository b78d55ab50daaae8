/*
 * Lets the user split one stored transaction into two parts. On view creation it loads the
 * original from the account's database, shows its amounts, and starts each part at half of the
 * original's kredit, debet and value. Editing any amount field of one part recomputes the other
 * through splitAmounts, keeping their combined value at the previous total, which starts as the
 * original's. refreshAmounts then rewrites all four fields while the shared updating flag is set.
 * Submitting updates the original row as part one, inserts part two as a new row and pops the
 * fragment back stack.
 */
package com.solbenix.savingstrackermobile_v1.transaksi;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.solbenix.androidutil.GuardedTextWatcher;
import com.solbenix.savingstrackermobile_v1.BaseFragment;
import com.solbenix.savingstrackermobile_v1.MainActivity;
import com.solbenix.savingstrackermobile_v1.R;
import com.solbenix.savingstrackermobile_v1.TagModel;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;

public class SplitTransactionFragment extends BaseFragment {

    private int simpananId;
    private int transactionId;
    /**
     * Loaded in onViewCreated; splitAmounts uses its debet and kredit as the amounts the two parts
     * must add up to.
     */
    private TransaksiModel.Transaksi originalEntry;
    /**
     * Both parts are replaced with copies of the original in onViewCreated before any field is
     * shown.
     */
    private TransaksiModel.Transaksi partOne = new TransaksiModel.Transaksi();
    private TransaksiModel.Transaksi partTwo = new TransaksiModel.Transaksi();

    /**
     * A one-element array, so that every GuardedTextWatcher holds the same flag object;
     * refreshAmounts sets it while it writes text.
     */
    private boolean[] updating = new boolean[] {false};

    /**
     * Replaces the text with value formatted by nf and moves the caret by the change in length.
     * Worked example with a format giving grouping and two decimals: old text "1234" with caret at
     * 4 becomes "1,234.00", so index = 4 + 8 - 4 = 8; because the caret was at the end of text
     * with no decimal separator, it moves back 3 to 5, just before ".00".
     */
    private void setFormattedText(EditText editText, double value, NumberFormat nf) {
        int caretIndex = editText.getSelectionStart();
        String str1 = editText.getText().toString();
        int len1 = str1.length();
        String str2 = nf.format(value);
        int len2 = str2.length();

        editText.setText(str2);

        // nf must be a DecimalFormat, or this cast throws.
        char sep = ((DecimalFormat) nf).getDecimalFormatSymbols().getDecimalSeparator();

        Log.d("SplitTransaksiPage", "sep is " + sep + " str1 " + str1 + " str2 " + str2);

        int index = caretIndex + len2 - len1;

        if ((caretIndex == len1) && (str1.contains(sep + "") == false)) {
            index = index - 3;
        }

        // Clamped into 0..len2 so setSelection always gets an index inside the new text.
        if (index < 0)
            index = 0;

        if (index > len2)
            index = len2;

        editText.setSelection(index);
    }

    /**
     * partA is the part the user edited and partB takes the rest. B's debet and kredit become the
     * original's minus A's, and a negative debet is moved over to B's kredit. Example: original
     * debet 100, parts at debet 50 each, user sets A's debet to 120; B's debet becomes -20, so B
     * ends with kredit 20 and debet 0, giving values -120 and 20, which still sum to -100.
     */
    private void splitAmounts(TransaksiModel.Transaksi partA, TransaksiModel.Transaksi partB) {

        // Taken from the values before they are recomputed below, so it is the combined value to
        // preserve.
        double total = partA.value + partB.value;
        partB.debet = originalEntry.debet - partA.debet;
        partB.kredit = originalEntry.kredit - partA.kredit;

        if (partB.debet < 0) {
            partB.kredit = partB.kredit + (-partB.debet);
            partB.debet = 0;
        }

        partA.value = partA.kredit - partA.debet;
        partB.value = partB.kredit - partB.debet;

        // Any difference from the old total is added to B's kredit, so after this step the two
        // values sum to total.
        double err = total - (partA.value + partB.value);
        if (err != 0) {
            partB.kredit = partB.kredit + err;
            partB.value = partB.kredit - partB.debet;
        }
    }

    /**
     * Part one was edited, so part two is recomputed; the results are copied back into the
     * existing objects rather than replacing them.
     */
    private void onPartOneChanged() {
        TransaksiModel.Transaksi a = new TransaksiModel.Transaksi(partOne);
        TransaksiModel.Transaksi b = new TransaksiModel.Transaksi(partTwo);

        splitAmounts(a, b);

        partOne.copyFrom(a);
        partTwo.copyFrom(b);

        refreshAmounts();
    }

    /**
     * Mirror of onPartOneChanged: part two is the edited side and part one is recomputed.
     */
    private void onPartTwoChanged() {
        TransaksiModel.Transaksi a = new TransaksiModel.Transaksi(partTwo);
        TransaksiModel.Transaksi b = new TransaksiModel.Transaksi(partOne);

        splitAmounts(a, b);

        partTwo.copyFrom(a);
        partOne.copyFrom(b);

        refreshAmounts();
    }

    /**
     * Rewrites the four amount fields from the parts and shows the sum of both values as the
     * total.
     */
    private void refreshAmounts() {

        NumberFormat nf = ((MainActivity) getActivity()).getNumberFormat();
        View view = getView();

        // Block recursive updates
        updating[0] = true;

        EditText a = view.findViewById(R.id.str_txtKreditPart1);
        setFormattedText(a, partOne.kredit, nf);

        a = view.findViewById(R.id.str_txtDebetPart1);
        setFormattedText(a, partOne.debet, nf);

        a = view.findViewById(R.id.str_txtKreditPart2);
        setFormattedText(a, partTwo.kredit, nf);

        a = view.findViewById(R.id.str_txtDebetPart2);
        setFormattedText(a, partTwo.debet, nf);

        TextView tv = view.findViewById(R.id.str_txtValue);
        tv.setText(nf.format(partOne.value + partTwo.value));

        updating[0] = false;
    }

    private void submitSplit() {

        MainActivity activity = (MainActivity) getActivity();

        TransaksiModel model = activity.getTransaksiModel();
        SQLiteDatabase db = model.openDatabase(simpananId);

        TagModel tagModel = activity.getTagModel();

        // Part one kept the original's id through copyFrom, so the original row is updated in
        // place, with the original's tags passed alongside part one's.
        model.updateTransaksi(
                db,
                tagModel,
                partOne.id,
                partOne.tanggal,
                partOne.keterangan,
                partOne.debet,
                partOne.kredit,
                partOne.saldo,
                originalEntry.tags,
                partOne.tags
        );

        // Part two is written as a new row through the list-based insert.
        ArrayList<TransaksiModel.Transaksi> transaksis = new ArrayList<>();
        transaksis.add(partTwo);

        model.insertTransaksi(
                db,
                activity.getTagModel(),
                true,
                transaksis
        );

        // If any back-stack entry is named TransaksiPage, that entry and everything above it are
        // popped; otherwise only this page is popped.
        boolean backToEntryPage = false;
        FragmentManager fm = activity.getSupportFragmentManager();

        for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
            String name = fm.getBackStackEntryAt(i).getName();

            if (name != null) {
                if (name.equals("TransaksiPage")) {
                    backToEntryPage = true;
                    break;
                }
            }
        }

        if (backToEntryPage)
            fm.popBackStack("TransaksiPage", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        else
            fm.popBackStack();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_split_transaksi, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Bundle bundle = getArguments();

        // These reads have no default, so a missing key yields 0.
        simpananId = bundle.getInt("simpananId");
        transactionId = bundle.getInt("id");

        MainActivity activity = (MainActivity) getActivity();
        TransaksiModel transaksiModel = activity.getTransaksiModel();
        TagModel tagModel = activity.getTagModel();
        NumberFormat nf = activity.getNumberFormat();

        SQLiteDatabase db = transaksiModel.openDatabase(simpananId);
        originalEntry = transaksiModel.loadTransaksiById(db, tagModel, transactionId);
        // value is set here as kredit minus debet, so kredit 150 and debet 50 give 100.
        originalEntry.value = originalEntry.kredit - originalEntry.debet;

        TextView tv;
        tv = view.findViewById(R.id.str_txtKetOld);
        tv.setText(originalEntry.keterangan);

        tv = view.findViewById(R.id.str_txtKreditOld);
        tv.setText(nf.format(originalEntry.kredit));

        tv = view.findViewById(R.id.str_txtDebetOld);
        tv.setText(nf.format(originalEntry.debet));

        tv = view.findViewById(R.id.str_txtValueOld);
        tv.setText(nf.format(originalEntry.value));

        partOne = new TransaksiModel.Transaksi();
        partOne.copyFrom(originalEntry);
        partOne.keterangan = "[Part 1] " + originalEntry.keterangan;
        // Amounts are doubles, so an odd amount splits into halves, e.g. kredit 101 gives 50.5 to
        // each part.
        partOne.kredit = originalEntry.kredit / 2;
        partOne.debet = originalEntry.debet / 2;
        partOne.value = originalEntry.value / 2;

        partTwo = new TransaksiModel.Transaksi();
        partTwo.copyFrom(originalEntry);
        partTwo.keterangan = "[Part 2] " + originalEntry.keterangan;
        partTwo.kredit = originalEntry.kredit / 2;
        partTwo.debet = originalEntry.debet / 2;
        partTwo.value = originalEntry.value / 2;

        // Fields are filled before any watcher is attached, so this first write triggers no
        // recalculation.
        refreshAmounts();

        EditText a = view.findViewById(R.id.str_txtKreditPart1);
        a.addTextChangedListener(new GuardedTextWatcher(updating) {
            @Override
            public void onTextEdited(String val) {
                // When the text does not parse, the exception is printed and the part keeps its
                // previous amount, with no recalculation.
                try {
                    partOne.kredit = nf.parse(val).doubleValue();
                    onPartOneChanged();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        });

        a = view.findViewById(R.id.str_txtDebetPart1);
        a.addTextChangedListener(new GuardedTextWatcher(updating) {
            @Override
            public void onTextEdited(String val) {
                try {
                    partOne.debet = nf.parse(val).doubleValue();
                    onPartOneChanged();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        });

        a = view.findViewById(R.id.str_txtKreditPart2);
        a.addTextChangedListener(new GuardedTextWatcher(updating) {
            @Override
            public void onTextEdited(String val) {
                try {
                    partTwo.kredit = nf.parse(val).doubleValue();
                    onPartTwoChanged();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        });

        a = view.findViewById(R.id.str_txtDebetPart2);
        a.addTextChangedListener(new GuardedTextWatcher(updating) {
            @Override
            public void onTextEdited(String val) {
                try {
                    partTwo.debet = nf.parse(val).doubleValue();
                    onPartTwoChanged();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        });

        Button btn = view.findViewById(R.id.str_btnSubmit);
        btn.setOnClickListener(v -> submitSplit());

        btn = view.findViewById(R.id.str_btnBatal);
        // Cancel leaves the page without writing anything to the database.
        btn.setOnClickListener(v -> {
            activity.getSupportFragmentManager().popBackStack();
        });
    }
}
