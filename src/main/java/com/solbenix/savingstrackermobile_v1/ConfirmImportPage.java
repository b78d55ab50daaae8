/*
 * Dialog that makes the user tick a confirmation box before an import goes ahead. OK with the box
 * ticked closes the dialog and calls the result callback with null. OK without it shows a hint and
 * keeps the dialog open. Cancel closes it without calling the callback.
 */
package com.solbenix.savingstrackermobile_v1;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;


public class ConfirmImportPage extends BaseDialog {

 public ConfirmImportPage(View opener) {
  super(opener);
 }

 @Override
 public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
  return inflater.inflate(R.layout.layout_confirm_import, container, false);
 }

 @Override
 public void onViewCreated(View view, Bundle savedInstanceState) {
  view.findViewById(R.id.cim_btnOk).setOnClickListener((v) -> {
   CheckBox cb = view.findViewById(R.id.cim_cbConfirm);
   if (cb.isChecked()) {
    dismiss();
    // The dialog is dismissed before the callback runs. When no callback is set, confirming only
    // closes the dialog.
    if (resultCallback != null) resultCallback.call(null);
   }
   else {
    TextView txtMsg = view.findViewById(R.id.cim_txtMsg);
    txtMsg.setVisibility(View.VISIBLE);
   }
  });
  view.findViewById(R.id.cim_btnBatal).setOnClickListener((v) -> dismiss());
 }
}
