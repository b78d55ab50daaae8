/*
 * Asks the user to confirm deleting one savings account, using the id passed in the dialog
 * arguments. The OK button deletes only when the confirmation box is ticked, then closes and
 * notifies the caller. Otherwise it shows a message. Cancel just closes.
 */
package com.solbenix.savingstrackermobile_v1.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.solbenix.savingstrackermobile_v1.BaseDialog;
import com.solbenix.savingstrackermobile_v1.MainActivity;
import com.solbenix.savingstrackermobile_v1.R;

import java.io.IOException;

public class DeleteSimpananDialog extends BaseDialog {
    
    /**
     * Account id read from the "simpananId" argument; it is -1 when that key is absent.
     */
    int savingsId;
    
    public DeleteSimpananDialog(View parent) {
        super(parent);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_confirm_hapus_simpanan, group, false);
    }
    
    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        
        // Arguments must be set before the dialog is shown, because this line reads them directly.
        savingsId = getArguments().getInt("simpananId", -1);
        final MainActivity activity = (MainActivity)getActivity();

        view.findViewById(R.id.chsmp_btnOk).setOnClickListener(okView->{

            if (((CheckBox)view.findViewById(R.id.chsmp_cbConfirm)).isChecked()) {

                // A failed delete is only printed. The dialog still closes and the callback still
                // fires.
                try {
                    SavingsRepository database = activity.getSavingsStore();
                    database.deleteSavings(database.getMainDb(), savingsId);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Cancel closes the dialog without calling resultCallback, so the caller only
                // hears about a confirmed delete.
                dismiss();
                if (resultCallback!=null){
                    resultCallback.call(null);
                }
            } else {
                // deletion needs the confirmation box to be ticked
                view.findViewById(R.id.chsmp_txtMsg).setVisibility(View.VISIBLE);
            }

        });
        
        view.findViewById(R.id.chsmp_btnBatal).setOnClickListener(cancelView-> {

            dismiss();

        });
    }
    
}
