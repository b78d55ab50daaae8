/*
 * Shows one transaction in full. The saving id and transaction id come from the fragment
 * arguments. Each resume makes the picture area square, restores the scroll position and loads the
 * data on a single background thread, then binds it to the views on the UI thread. The bound views
 * include tag chips, a picture pager, and edit, split, delete and back buttons. The scroll
 * position lives in a Bundle that MainActivity keeps under this class's simple name; onPause
 * writes it and onResume reads it.
 */
package com.solbenix.savingstrackermobile_v1.transaksi;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.flexbox.FlexboxLayout;
import com.solbenix.androidutil.ImageUtils;
import com.solbenix.androidutil.ListUtils;
import com.solbenix.androidutil.PicPagerFragment;
import com.solbenix.savingstrackermobile_v1.BaseFragment;
import com.solbenix.savingstrackermobile_v1.MainActivity;
import com.solbenix.savingstrackermobile_v1.R;
import com.solbenix.savingstrackermobile_v1.TagModel;
import com.solbenix.savingstrackermobile_v1.account.SavingsRepository;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TransaksiPage extends BaseFragment {
	/**
	 * Both are -1 when the argument is absent, and onResume then skips all loading.
	 */
	int simpananId, transaksiId;
	/**
	 * One thread, so loads run one at a time in the order submitted. shutdown in onDestroy refuses
	 * new tasks but lets queued ones finish.
	 */
	ExecutorService executor = Executors.newSingleThreadExecutor();

	@Override
	public void onDestroy() {
		super.onDestroy();
		executor.shutdown();
		Log.d("TransaksiPage", "onDestroy");
	}

	@Override
	public void onPause() {
		super.onPause();
		Bundle bundle = ((MainActivity)getActivity()).getFragmentBundle(TransaksiPage.class.getSimpleName());
		// With no bundle from MainActivity, the scroll position is not kept.
		if (bundle!=null) {
			// Save the ScrollView's scroll position
			ScrollView scrollView = getView().findViewById(R.id.tr_scrollView);
			Log.d("TransaksiPage", "save scrollY "+scrollView.getScrollY());
			bundle.putInt("scrollY", scrollView.getScrollY());
		}
		Log.d("TransaksiPage", "onPause");
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d("TransaksiPage", "onResume");
		if (simpananId==-1 || transaksiId==-1)
			return;

		View v = getView();
		FrameLayout picLayout = v.findViewById(R.id.tr_picFragmentContainer);
		// post waits until layout has run, so getWidth returns the measured width; the height is
		// set equal to it to make the picture area square.
		v.post(() -> {
			ViewGroup.LayoutParams layoutParams = picLayout.getLayoutParams();
			layoutParams.height = picLayout.getWidth(); // set to square
			picLayout.setLayoutParams(layoutParams);
			// The second post runs after the relayout with the new height, so scrolling and the
			// picture cropping in loadDetailsAsync see the square size.
			v.post(() -> {
				MainActivity activity = (MainActivity) getActivity();

				ScrollView scrollView = v.findViewById(R.id.tr_scrollView);
				Bundle fragmentData = activity.getFragmentBundle(TransaksiPage.class.getSimpleName());
				if (fragmentData!=null) {
					int scrollY = fragmentData.getInt("scrollY",0);
					Log.d("TransaksiPage", "scrollY "+scrollY);
					scrollView.scrollTo(0, scrollY);
				}
				else {
					Log.d("TransaksiPage", "onResume fragmentData is null");
				}
				// Runs on every resume, so coming back to the page reloads and rebinds everything.
				loadDetailsAsync();
			});
		});
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.d("TransaksiPage", "onStop");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d("TransaksiPage", "onCreateView");
		Log.d("TransaksiPage", "onCreateView savedInstanceState is "+(savedInstanceState==null?"null":"not null"));
		return inflater.inflate(R.layout.layout_transaksi, container, false);
	}

	@Override
	public void onViewCreated(View v, @Nullable Bundle savedInstanceState) {
		Log.d("TransaksiPage", "onViewCreated");
		simpananId = getArguments().getInt("simpananId", -1);
		transaksiId = getArguments().getInt("transaksiId", -1);
		Log.d("TransaksiPage", "onViewCreated savedInstanceState is "+(savedInstanceState==null?"null":"not null"));
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.d("TransaksiPage", "onSaveInstanceState");
	}

	/**
	 * Database reads run on the executor thread; all view work is posted with runOnUiThread, since
	 * Android views may only be touched on the UI thread. Tag names are loaded for the reverse
	 * lookup done when a chip is tapped.
	 */
	void loadDetailsAsync() {
		executor.submit(() -> {
			MainActivity activity = (MainActivity) getActivity();
			SavingsRepository savingsStore = activity.getSavingsStore();
			TransaksiModel transaksiModel = activity.getTransaksiModel();
			TagModel tagModel = activity.getTagModel();
			SavingsRepository.SavingsItem savings = savingsStore.getSavingsById(savingsStore.getMainDb(), simpananId);
			// Each saving has its own database, opened by simpananId; the transaction and its
			// pictures are both read from it.
			SQLiteDatabase db = transaksiModel.openDatabase(simpananId);
			TransaksiModel.Transaksi transaksi = transaksiModel.loadTransaksiById(db, tagModel, transaksiId);
			SparseArray<String> tagNames = tagModel.getTagNames(tagModel.getDatabase());

			SparseArray<Bitmap> picArray = transaksiModel.loadPics(db, transaksiId);
			ArrayList<Pair<Integer, Bitmap>> pics = ListUtils.toPairList(picArray);
			// Filled on the UI thread with cropped copies keyed by the same picture ids as pics,
			// once picLayout has its square size.
			ArrayList<Pair<Integer, Bitmap>> bitmaps = new ArrayList<>();
			activity.runOnUiThread(() -> {
				View v = getView();
				NumberFormat formatter = activity.getNumberFormat();
				((TextView) v.findViewById(R.id.txtBank)).setText(savings.name);
				((ImageView) v.findViewById(R.id.iconBank)).setImageResource(savingsStore.getIconResId(savings.type, savings.iconId));
				TextView ketTxt = v.findViewById(R.id.txtKet);
				ketTxt.setText(transaksi.keterangan);
				if (transaksi.isUntracked) ketTxt.setTypeface(ketTxt.getTypeface(), Typeface.ITALIC);

				((TextView) v.findViewById(R.id.txtTanggal)).setText(transaksi.tanggalStr);
				((TextView) v.findViewById(R.id.txtDebet)).setText("Rp " + formatter.format(transaksi.debet));
				((TextView) v.findViewById(R.id.txtKredit)).setText("Rp " + formatter.format(transaksi.kredit));

				ViewGroup tagListLayout = v.findViewById(R.id.tagList);
				int tagLen = transaksi.tags.size();
				// The list is cleared only when there are tags, which stops a repeat resume from
				// adding the chips twice. With no tags, the layout's own content stays.
				if (tagLen > 0)
					tagListLayout.removeAllViews();
				for (final String tagName : transaksi.tags) {
					TextView txt = new TextView(new ContextThemeWrapper(activity, R.style.DarkBoxShadow));
					txt.setText(tagName);
					FlexboxLayout.LayoutParams layoutParams = new FlexboxLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					// These margins are raw pixels.
					layoutParams.setMargins(0, 0, 10, 10);
					txt.setLayoutParams(layoutParams);
					// Same tag-to-id lookup as the rows in TransaksiLayoutFactory, opening a
					// browse view filtered by that tag.
					txt.setOnClickListener(view -> {
						FilterDialogFragment.FilterState filterState = new FilterDialogFragment.FilterState(new ArrayList<>());
						filterState.tagIds = new ArrayList<>(Arrays.asList(ListUtils.keyOfValue(tagNames, tagName)));
						activity.showFragment(new BrowseTransaksiFragment(tagName, false, false, true, filterState), null);
					});
					tagListLayout.addView(txt);
				}

				FrameLayout picLayout = v.findViewById(R.id.tr_picFragmentContainer);
				// An IOException stops the loop, and the pager then gets only the bitmaps cropped
				// before it; with 3 pictures and a failure on the second, only the first is shown
				// cropped.
				try {
					for (int i = 0; i < picArray.size(); i++) {
						Bitmap bitmap = ImageUtils.getCroppedBitmap(activity, picArray.valueAt(i), picLayout.getWidth(), picLayout.getHeight(), 1);
						bitmaps.add(new Pair<>(picArray.keyAt(i), bitmap));
					}
				} catch (IOException e) {
					e.printStackTrace();
				}

				PicPagerFragment.ViewIds viewIds = new PicPagerFragment.ViewIds();
				viewIds.layoutId = R.layout.layout_pic_slider;
				viewIds.emptyLayoutId = R.layout.layout_no_pic;
				viewIds.labelId = R.id.picsl_btnHapus;
				viewIds.countTextId = R.id.picsl_txtPagerInfo;
				viewIds.pagerId = R.id.picsl_pager;
				// The pager goes into tr_picFragmentContainer with both the original and the
				// cropped lists; any fragment it asks to open is shown through MainActivity.
				PicPagerFragment.newInstance(activity, R.id.tr_picFragmentContainer, pics, bitmaps, null, fragment -> {
					activity.showFragment(fragment, null);
				}, viewIds);

				v.findViewById(R.id.tr_btnEdit).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Fragment f = new TambahTransaksiPage();
						Bundle b = new Bundle();
						// The edit and split pages receive the transaction under "id", not the
						// "transaksiId" key this page reads.
						b.putInt("simpananId", simpananId);
						b.putInt("id", transaksiId);
						f.setArguments(b);
						activity.showFragment(f, null);
					}
				});

				v.findViewById(R.id.tr_btnSplit).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Fragment f = new SplitTransactionFragment();
						Bundle b = new Bundle();
						b.putInt("simpananId", simpananId);
						b.putInt("id", transaksiId);
						f.setArguments(b);
						activity.showFragment(f, null);
					}
				});

				v.findViewById(R.id.tr_btnBack).setOnClickListener(view -> {
					activity.getSupportFragmentManager().popBackStack();
				});

				v.findViewById(R.id.tr_btnDelete).setOnClickListener(view -> {
					ConfirmDeleteTransactionFragment dialog = new ConfirmDeleteTransactionFragment(v);
					Bundle b = new Bundle();
					b.putInt("simpananId", simpananId);
					b.putInt("id", transaksiId);
					dialog.setArguments(b);
					// Once the delete is confirmed, the page pops itself off the back stack.
					dialog.setResultCallback(result -> {
						activity.getSupportFragmentManager().popBackStack();
					});
					dialog.show(activity.getSupportFragmentManager(), ConfirmDeleteTransactionFragment.class.getSimpleName());
				});
			});
		});
	}
}
