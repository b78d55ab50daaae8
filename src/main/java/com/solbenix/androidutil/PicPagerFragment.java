/*
 * Shows a list of id-and-bitmap pairs as swipeable pages with a position counter, placed in an
 * activity container. newInstance puts a preview pager in the container. When a picture is tapped,
 * it builds a second instance with zoom enabled over the full bitmaps and passes it to zoomClick.
 * Each view creation calls rebuildPages, which makes the page views, wires a PicPagerAdapter into
 * the ZoomableViewPager and keeps currentIndex and the counter in step with the selected page.
 */
package com.solbenix.androidutil;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

public class PicPagerFragment extends Fragment {
    private ArrayList<Pair<Integer, Bitmap>> bitmaps; // unique Id and bitmap
    private boolean zoomEnabled; // determines if pages work or zoom works;
    private View.OnClickListener clickListener = null;
    /**
     * Replaced by each rebuildPages. It is null before the first build, so setClickListener only
     * touches views that exist.
     */
    private SparseArray<View> itemViews = null;
    /**
     * -1 when there are no bitmaps, otherwise the selected page position. It is handed to
     * pageListener when the label is tapped.
     */
    private int currentIndex = -1;
    private Callback pageListener = null;
    private ViewIds ids;
    /**
     * newInstance sets this only for the zoomed copy, and only when a page callback exists.
     */
    boolean showLabel = false;


    /**
     * The caller fills these ids. layoutId must contain views with labelId, countTextId and
     * pagerId, and the pager must be a ZoomableViewPager. emptyLayoutId is used when there are no
     * bitmaps.
     */
    public static class ViewIds {
        public int layoutId;
        public int labelId;
        public int countTextId;
        public int pagerId;
        public int emptyLayoutId;
    }

    /**
     * Used when the framework recreates the fragment. It has no pictures and shows nothing until
     * its page builds a new one with newInstance.
     */
    public PicPagerFragment() {
    }

    /**
     * zoomed selects the adapter and background in rebuildPages. The list is kept by reference, so
     * later changes to it show on the next rebuild.
     */
    public PicPagerFragment(boolean zoomed, ArrayList<Pair<Integer, Bitmap>> bitmaps, boolean showLabel, ViewIds ids) {
        this.zoomEnabled = zoomed;
        this.bitmaps = bitmaps;
        this.showLabel = showLabel;
        this.ids = ids;
    }


    /**
     * Returns the fragment it placed: a PicPagerFragment when bitmaps has entries, otherwise a
     * plain Fragment built from ids.emptyLayoutId. Showing the zoomed fragment is left to
     * zoomClick.
     */
    public static Fragment newInstance(AppCompatActivity activity, int containerId, ArrayList<Pair<Integer, Bitmap>> bitmaps, ArrayList<Pair<Integer, Bitmap>> previewBitmaps,
                                       Callback pageCallback, Callback<PicPagerFragment> zoomClick, ViewIds ids) { // if previewBitmaps is provided, use previewBitmaps for showing the initial small view, then the actual bitmaps for pager
        Fragment fragment = null;
        if (bitmaps != null && bitmaps.size() > 0) {
            ArrayList<Pair<Integer, Bitmap>> previews = previewBitmaps;
            // Previews are used only when they pair one to one with bitmaps. A null list, or a
            // count mismatch such as 2 previews for 3 bitmaps, falls back to the full bitmaps.
            if (previews == null || previews.size() != bitmaps.size())
                previews = bitmaps;
            PicPagerFragment picPagerFragment = new PicPagerFragment(false, previews, false, ids);
            fragment = picPagerFragment;
            picPagerFragment.setClickListener(view -> {
                // Each tap builds a fresh zoomed instance. Its label is shown only when
                // pageCallback is set, because tapping the label is what calls it.
                PicPagerFragment zoomedFragment = new PicPagerFragment(true, bitmaps, pageCallback != null, ids);
                zoomedFragment.setPageListener(pageCallback);
                zoomClick.call(zoomedFragment);
            });

        } else
            fragment = new Fragment(ids.emptyLayoutId);
        FragmentManager supportFragmentManager = activity.getSupportFragmentManager();
        Fragment existing = supportFragmentManager.findFragmentById(containerId);
        FragmentTransaction fragmentTransaction = supportFragmentManager.beginTransaction();
        // Adds when the container is empty and replaces otherwise, so repeated calls leave one
        // fragment there. commit only schedules the change, so the returned fragment may not have
        // a view yet.
        if (existing == null)
            fragmentTransaction.add(containerId, fragment);
        else
            fragmentTransaction.replace(containerId, fragment);
        fragmentTransaction.commit();
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Returning null means onViewCreated is not called, so rebuildPages never runs on a
        // fragment without bitmaps.
        if (ids == null) return null;
        View v = inflater.inflate(ids.layoutId, container, false);
        v.setOnTouchListener((view1, motionEvent) -> { // consumes every touch so it does not reach the views behind this overlay
            Log.d("PicPagerFragment", "onTouchListener");
            return true;
        });
        return v;
    }

    public void setClickListener(View.OnClickListener picClickListener) {
        this.clickListener = picClickListener;
        // Views from an earlier build get the new listener at once; later builds read it from the
        // field.
        if (this.itemViews != null)
            for (int i = 0; i < itemViews.size(); i++) {
                this.itemViews.valueAt(i).setOnClickListener(picClickListener);
            }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        rebuildPages();

        TextView label = view.findViewById(ids.labelId);
        // Hands the current page to pageListener, then rebuilds from whatever the shared bitmaps
        // list now holds. The rebuild resets the counter to the first page.
        label.setOnClickListener(view1 -> {
            if (pageListener != null) {
                pageListener.call(currentIndex);
                rebuildPages();
            }
        });
        if (showLabel)
            label.setVisibility(View.VISIBLE);
        view.setOnClickListener(clickListener);
    }

    public void setPageListener(Callback pageListener) {
        this.pageListener = pageListener;
    }

    /**
     * Builds a new ImageView for each bitmap on every call, keyed by position, and resets the
     * counter. For three bitmaps the counter reads "1 dari 3".
     */
    public void rebuildPages() {
        // Only valid while the fragment has a view: getView and getActivity are used without null
        // checks.
        View v = getView();
        FragmentActivity context = getActivity();
        itemViews = new SparseArray<>();
        for (int i = 0; i < bitmaps.size(); i++) { // make view pages
            Pair<Integer, Bitmap> idToBmp = bitmaps.get(i);
            Bitmap bitmap = idToBmp.second;
            ImageView imageView = new ImageView(context);
            imageView.setImageBitmap(bitmap);
            Log.d("PicPagerFragment", "bmp wh " + String.format("%d %d", bitmap.getWidth(), bitmap.getHeight()));
            // Each page is sized in pixels to its bitmap, so a 640 by 480 bitmap gets 640 by 480
            // px layout params.
            imageView.setLayoutParams(new ViewGroup.LayoutParams(bitmap.getWidth(), bitmap.getHeight()));
            imageView.setOnClickListener(clickListener);
            itemViews.put(i, imageView);
        }
        // With an empty list, currentIndex is -1 and the counter reads "0 dari 0".
        currentIndex = bitmaps.size() > 0 ? 0 : -1;
        TextView countText = getView().findViewById(ids.countTextId);
        countText.setText((currentIndex + 1) + " dari " + bitmaps.size());
        ZoomableViewPager zoomableViewPager = v.findViewById(ids.pagerId);
        PicPagerAdapter picPagerAdapter;
        if (zoomEnabled) {
            zoomableViewPager.setBackgroundColor(Color.BLACK);
            picPagerAdapter = new PicPagerAdapter(context, itemViews,
                    v1 -> {
                        // Paging is off while the reported scale is above 1.01 and back on at or
                        // below it. A scale of 1.005 still lets pages change.
                        if ((float) v1 > 1.01f)
                            zoomableViewPager.setPagerEnabled(false);
                        else
                            zoomableViewPager.setPagerEnabled(true);

                    });
        } else {
            zoomableViewPager.setBackground(null);
            picPagerAdapter = new PicPagerAdapter(context, itemViews,
                    null);
        }
        // Adapter page events are forwarded through internalPageCallback.
        picPagerAdapter.setPageCallback(internalPageCallback);
        zoomableViewPager.setAdapter(picPagerAdapter);
        // Clearing first keeps listeners from earlier rebuilds from piling up, since each call
        // adds the adapter and a counter listener again.
        zoomableViewPager.clearOnPageChangeListeners();
        zoomableViewPager.addOnPageChangeListener(picPagerAdapter);
        zoomableViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Selecting position 2 of 3 sets currentIndex to 2 and the counter to "3 dari 3".
                currentIndex = position;
                TextView countText = getView().findViewById(ids.countTextId);
                countText.setText((currentIndex + 1) + " dari " + bitmaps.size());
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /** for notifiying about any page selected events for this internal component */
    private Callback pageSelectedCallback = null;

    /**
     * Ignores the adapter's argument and passes null to pageSelectedCallback when that is set.
     */
    private Callback internalPageCallback = o -> {
        if (pageSelectedCallback != null)
            pageSelectedCallback.call(null);
    };
}
