package com.solbenix.androidutil;

import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Pages over the given item views, keyed by position. With a zoom callback, each page can be
 * pinch-zoomed (1x to 4x) and, while zoomed, dragged to pan; every new scale is passed to the
 * zoom callback. Without one, the pages only show and take clicks.
 */
public class PicPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {
    private static final float MAX_SCALE = 4f;

    private final SparseArray<View> itemViews;
    private final Callback<Float> zoomCallback;
    private Callback<Integer> pageCallback = null;
    private ScaleGestureDetector scaleDetector;
    private View touchedView;
    private boolean panning = false;
    private float lastX, lastY;

    public PicPagerAdapter(FragmentActivity activity, SparseArray<View> itemViews, Callback<Float> zoomCallback) {
        this.itemViews = itemViews;
        this.zoomCallback = zoomCallback;
        if (zoomCallback == null)
            return;
        scaleDetector = new ScaleGestureDetector(activity, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = touchedView.getScaleX() * detector.getScaleFactor();
                scale = Math.max(1f, Math.min(scale, MAX_SCALE));
                touchedView.setScaleX(scale);
                touchedView.setScaleY(scale);
                // zooming out pulls the picture back inside the page
                panBy(touchedView, 0, 0);
                PicPagerAdapter.this.zoomCallback.call(scale);
                return true;
            }
        });
        for (int i = 0; i < itemViews.size(); i++) {
            itemViews.valueAt(i).setOnTouchListener(this::onPageTouch);
        }
    }

    /** pageCallback is called with the position of each newly selected page */
    public void setPageCallback(Callback<Integer> pageCallback) {
        this.pageCallback = pageCallback;
    }

    private boolean onPageTouch(View view, MotionEvent event) {
        touchedView = view;
        scaleDetector.onTouchEvent(event);
        // One finger moving on a zoomed page pans it; any other event restarts the pan.
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1
                && !scaleDetector.isInProgress() && view.getScaleX() > 1f) {
            if (panning)
                panBy(view, event.getRawX() - lastX, event.getRawY() - lastY);
            panning = true;
            lastX = event.getRawX();
            lastY = event.getRawY();
        } else {
            panning = false;
        }
        // An unzoomed page handles the event itself, so clicks still work.
        return view.getScaleX() > 1f || scaleDetector.isInProgress();
    }

    /** moves view by dx, dy, kept so that the zoomed picture still covers its page */
    private void panBy(View view, float dx, float dy) {
        float maxX = (view.getScaleX() - 1f) * view.getWidth() / 2f;
        float maxY = (view.getScaleY() - 1f) * view.getHeight() / 2f;
        view.setTranslationX(Math.max(-maxX, Math.min(view.getTranslationX() + dx, maxX)));
        view.setTranslationY(Math.max(-maxY, Math.min(view.getTranslationY() + dy, maxY)));
    }

    @Override
    public int getCount() {
        return itemViews.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View view = itemViews.get(position);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        if (pageCallback != null)
            pageCallback.call(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
