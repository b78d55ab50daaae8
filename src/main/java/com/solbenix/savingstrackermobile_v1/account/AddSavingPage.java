/*
 * Shows a form for creating or editing a saving. The form has a name field plus one row of four
 * selectable icons per type, and on confirm it writes the name, chosen type and icon index through
 * the activity's SavingsRepository, then pops back. The fragment arguments pick the mode: an "id"
 * other than -1 switches to editing and supplies the prefilled name, type and icon. onViewCreated
 * reads the arguments before calling populateTypes, because preselection depends on mode,
 * savedType and iconId. populateTypes fills the shared fields typeNames, iconRows, selectedRow and
 * selectedIcon, icon clicks update the selection, and the confirm button turns the selection back
 * into a type string and icon index.
 */
package com.solbenix.savingstrackermobile_v1.account;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solbenix.androidutil.LayoutUtils;
import com.solbenix.savingstrackermobile_v1.BaseFragment;
import com.solbenix.savingstrackermobile_v1.MainActivity;
import com.solbenix.savingstrackermobile_v1.R;

public class AddSavingPage extends BaseFragment {

    /**
     * Row index to the type name shown for that row; it shares its keys with iconRows so a row
     * found in one can be named from the other.
     */
    private SparseArray<String> typeNames = new SparseArray<>();
    /**
     * Row index to that row's map of icon position to icon cell, as returned by
     * createIconSelector.
     */
    private SparseArray<SparseArray<LinearLayout>> iconRows = new SparseArray<>();
    /**
     * The highlighted icon cell and the icon map of its row; populateTypes always leaves both set,
     * falling back to the first icon of the first row.
     */
    private LinearLayout selectedIcon = null;
    private SparseArray<LinearLayout> selectedRow = null;
    /**
     * Stays -1 unless the arguments carry an id, and -1 keeps the page in add mode.
     */
    private int savingId = -1;
    private String savedName;
    private String savedType;
    // 1 when editing an existing saving, 0 when adding a new one
    private int mode = 0;
    /**
     * Icon position of the saving being edited, matched against row positions in populateTypes.
     */
    private int iconId = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_tambah_simpanan, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d("TambahSimpananPage", "onViewCreated");
        final String[] types;
        final MainActivity activity;
        LinearLayout layout;
        final TextView txtNama;
        TextView btnTambah;
        Bundle arg;

        arg = this.getArguments();
        if (arg != null) {
            savingId = arg.getInt("id", -1);
        }
        if (savingId != -1) {
            mode = 1;
            savedName = this.getArguments().getString("nama");
            savedType = this.getArguments().getString("tipe");
            iconId = this.getArguments().getInt("iconId");
        }

        activity = (MainActivity) this.getActivity();
        layout = view.findViewById(R.id.tsmp_containerIconSelector);
        types = new String[]{"Tabungan", "Dompet", "Celengan"};

        txtNama = view.findViewById(R.id.tsmp_txtNama);
        txtNama.setText(savedName);

        this.populateTypes(activity, layout, types);

        (btnTambah = view.findViewById(R.id.tsmp_btnTambah)).setOnClickListener((v) -> {
            String nama = txtNama.getText().toString();
            // The type is recovered by finding which entry of iconRows is the selected row's map
            // and reading typeNames at that index. The icon index is the cell's position within
            // its row. Example: clicking the second icon of the third row gives the third type
            // name and iconId 1.
            String tipe = typeNames.valueAt(iconRows.indexOfValue(selectedRow));
            int iconId = selectedRow.indexOfValue(selectedIcon);

            SavingsRepository store = activity.getSavingsStore();
            SQLiteDatabase mainDb = store.getMainDb();
            // Edit mode updates the existing row by savingId, while add mode inserts a new one.
            if (mode == 1) {
                store.updateSavings(mainDb, savingId, nama, tipe, iconId);
            } else {
                Log.d("TambahSimpananPage", "adding simpanan " + nama + " " + tipe + " " + iconId);
                store.addSavings(mainDb, nama, tipe, iconId);
            }

            activity.getSupportFragmentManager().popBackStack();
        });
        if(mode == 1){
            btnTambah.setText("Update");
        }

        view.findViewById(R.id.tsmp_btnBatal).setOnClickListener((v) -> {
            activity.getSupportFragmentManager().popBackStack();
        });
    }

    /**
     * Builds one horizontal row of four icon cells for a type and returns the row together with a
     * map from icon position 0 to 3 to its cell.
     */
    public static Pair<LinearLayout, SparseArray<LinearLayout>> createIconSelector(Context context, String savingsType) {
        LinearLayout chooseIconRow = new LinearLayout(context);
        chooseIconRow.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout layout;
        ImageView icon;
        SparseArray<LinearLayout> icons = new SparseArray<>();
        View view;

        // The type name's position in SavingsRepository.typeNames selects the icon array. Only the
        // first four resource ids are shown, so a type with five icons displays four.
        int index = SavingsRepository.typeNames.indexOfValue(savingsType);
        int[] typeIcons = SavingsRepository.typeIconResIds.valueAt(index);

        for (int i = 0; i < 4; i++) {
            layout = new LinearLayout(context);
            layout.setLayoutParams(LayoutUtils.createSizedLayoutParams(context, 75, 50, 0, 0, 0, 0));
            layout.setGravity(Gravity.CENTER);
            icon = new ImageView(context);
            icon.setImageResource(typeIcons[i]);
            icon.setLayoutParams(LayoutUtils.createSizedLayoutParams(context, 45, 30, 0, 0, 0, 0));
            icon.setClickable(true);
            layout.addView(icon);
            chooseIconRow.addView(layout);
            // Keys equal positions, so indexOfValue on this map later yields the icon index
            // directly.
            icons.put(i, layout);

            // Spacer between icons
            if (i < 3) {
                // Zero width with weight 1 makes the three spacers split the leftover width
                // evenly, spreading the icons across the row.
                view = new View(context);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
                params.weight = 1;
                view.setLayoutParams(params);
                chooseIconRow.addView(view);
            }
        }

        return new Pair<>(chooseIconRow, icons);
    }

    private void populateTypes(final MainActivity activity, LinearLayout layout, String[] types) {
        TextView label;
        Context context = new ContextThemeWrapper(activity, R.style.AppTheme);
        for (int i = 0; i < types.length; i++) {
            typeNames.put(i, types[i]);
            label = new TextView(context);
            label.setText(types[i]);
            label.setLayoutParams(LayoutUtils.createLayoutParams(activity, 10, 10, 10, 0));
            layout.addView(label);

            Pair<LinearLayout, SparseArray<LinearLayout>> itemResult;

            itemResult = createIconSelector(activity, types[i]);
            // Only the last row gets the extra bottom margin of 20.
            itemResult.first.setLayoutParams(i < types.length - 1 ? LayoutUtils.createLayoutParams(activity, 10, 10, 10, 0) : LayoutUtils.createLayoutParams(activity, 10, 10, 10, 20));
            layout.addView(itemResult.first);
            iconRows.put(i, itemResult.second);

            // In edit mode, the row whose type matches the saved type becomes the selected row.
            if (mode == 1 && types[i].equals(savedType)) {
                selectedRow = itemResult.second;
                for (int iconIdx = 0; iconIdx < itemResult.second.size(); iconIdx++) {
                    // Only an iconId within 0 to size-1 matches a cell; for example, 2 highlights
                    // the third cell. An out-of-range value such as 4 matches nothing and leaves
                    // the default selection below.
                    if (iconIdx == iconId) {
                        selectedIcon = itemResult.second.get(iconId);
                        selectedIcon.setBackgroundResource(R.drawable.bg_darkborder);
                        break;
                    }
                }
            }

            for (int j = 0; j < itemResult.second.size(); j++) {
                LinearLayout btn = itemResult.second.get(j);
                // The listener sits on the clickable ImageView. It clears the old highlight
                // through selectedIcon, which the default selection has set before any click can
                // occur. Each lambda captures its own cell and row map.
                btn.getChildAt(0).setOnClickListener((v) -> {
                    selectedIcon.setBackground(null);
                    btn.setBackgroundResource(R.drawable.bg_darkborder);
                    selectedIcon = btn;
                    selectedRow = itemResult.second;
                });
            }
        }
        Log.d("TambahSimpananPage", "mode " + mode + " currBtnIcon " + selectedIcon);
        // When nothing was preselected (add mode or an unmatched saved icon), the first icon of
        // the first row is selected.
        if (selectedIcon == null) {
            selectedIcon = this.iconRows.valueAt(0).get(0);
            selectedIcon.setBackgroundResource(R.drawable.bg_darkborder);
            selectedRow = this.iconRows.valueAt(0);
        }
    }
}
