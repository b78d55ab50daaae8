/*
 * Asks the user to confirm deleting one transaction: OK opens the savings database for the account
 * id in the arguments, deletes the transaction by id, dismisses the dialog and then fires the
 * inherited result callback with null, while cancel only dismisses.
 */
package com.solbenix.savingstrackermobile_v1.transaksi;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solbenix.savingstrackermobile_v1.BaseDialog;
import com.solbenix.savingstrackermobile_v1.MainActivity;
import com.solbenix.savingstrackermobile_v1.R;

public class ConfirmDeleteTransactionFragment extends BaseDialog {

    public ConfirmDeleteTransactionFragment(View parent) {
        super(parent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_confirm_hapus_transaksi, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        // Both ids fall back to -1 when their key is absent, but the bundle itself is read without
        // a null check, so arguments must be set before the view is created.
        int id = bundle.getInt("id", -1);
        int simpananId = bundle.getInt("simpananId", -1);

        TextView okBtn = view.findViewById(R.id.chtr_btnOk);
        okBtn.setOnClickListener(view1 -> {
            MainActivity activity = (MainActivity) getActivity();
            TransaksiModel model = activity.getTransaksiModel();
            model.deleteTransaksi(model.openDatabase(simpananId), id);

            dismiss();

            // The callback runs only after the delete call has returned, so a caller that reloads
            // its list in the callback sees the row already gone.
            if (resultCallback != null)
                resultCallback.call(null);
        });

        TextView cancelBtn = view.findViewById(R.id.chtr_btnBatal);
        cancelBtn.setOnClickListener(view1 -> dismiss());
    }
}
