/*
 * Sets a saving's balance to a typed figure by recording the difference as a transaction. The
 * dialog shows the latest balance. On Update it parses the field and subtracts the balance shown,
 * then inserts one untracked transaction dated now that holds the difference. It then dismisses
 * and calls resultCallback.
 */
package com.solbenix.savingstrackermobile_v1.transaksi;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solbenix.savingstrackermobile_v1.BaseDialog;
import com.solbenix.savingstrackermobile_v1.MainActivity;
import com.solbenix.savingstrackermobile_v1.R;
import com.solbenix.savingstrackermobile_v1.TagModel;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

public class UpdateSaldoPage extends BaseDialog {
	private int simpananId;

	public UpdateSaldoPage(View source) {
		super(source);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.layout_update_saldo, container, false);
	}

	@Override
	public void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState) {
		// The "id" argument is the saving's id, which openDatabase receives below.
		simpananId = getArguments().getInt("id", -1);

		MainActivity activity = (MainActivity) getActivity();
		TransaksiModel transaksiStore = activity.getTransaksiModel();
		NumberFormat formatter = activity.getNumberFormat();
		SQLiteDatabase db = transaksiStore.openDatabase(simpananId);
		// Read once when the view is created; Update always works out the difference against this
		// value.
		double saldo = transaksiStore.getLatestSaldo(db, null);
		EditText txtSaldo = v.findViewById(R.id.us_txtSaldo);
		txtSaldo.setText(formatter.format(saldo));
		Button btnUpdate = v.findViewById(R.id.us_btnUpdate);
		btnUpdate.setOnClickListener(view -> {
			try {
				TagModel tagStore = activity.getTagModel();
				// Shown 100000, typed 150000: val 50000, so kredit 50000 and debet 0. Typed 80000:
				// val -20000, so debet 20000 and kredit 0. Typed equal: both 0, and a transaction
				// is still inserted.
				double val = formatter.parse(txtSaldo.getText().toString()).doubleValue()-saldo;
				TransaksiModel.Transaksi transaksi = new TransaksiModel.Transaksi();
				transaksi.tanggal = new Date();
				transaksi.debet = val>0?0:-val;
				transaksi.kredit = val<0?0:val;
				transaksi.keterangan = "Transaksi generated dari update saldo";
				transaksi.isUntracked = true;
				ArrayList<TransaksiModel.Transaksi> transaksiList = new ArrayList<>();
				transaksiList.add(transaksi);
				transaksiStore.insertTransaksi(transaksiStore.openDatabase(simpananId), tagStore, true, transaksiList);
				dismiss();
				if (resultCallback!=null) resultCallback.call(null);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		});
	}
}
