/*
 * A DialogFragment base that sizes its window from an anchor view every time it resumes, and
 * reports results and dismissal through optional callbacks. Subclasses decide when to call
 * resultCallback themselves. onDismiss calls dismissCallback with a null argument, after the
 * fragment's own dismissal handling has run.
 */
package com.solbenix.savingstrackermobile_v1;

import android.content.DialogInterface;
import android.graphics.Point;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.solbenix.androidutil.Callback;
import com.solbenix.androidutil.DimensionConverter;

public class BaseDialog extends DialogFragment {
    protected View anchorView = null;

    protected Callback resultCallback = null;
    protected Callback dismissCallback = null;

    /**
     * When true, the window height wraps its content. When false, the height follows the anchor's
     * height less the same margin as the width.
     */
    protected boolean wrapHeight = true;

    public BaseDialog(@NonNull View anchorView) {
        this(anchorView,true);
    }

    public BaseDialog(@NonNull View anchorView, boolean wrapHeight) {
        this.anchorView = anchorView;
        this.wrapHeight = wrapHeight;
    }

    @Override public void onResume() {
        DimensionConverter dimensionConverter = new DimensionConverter(getActivity());
        // The anchor's laid-out size is read again on each resume, so the window follows whatever
        // size the anchor has at that moment.
        Point size = new Point(anchorView.getWidth(),anchorView.getHeight());

        // dialog width follows the anchor view, minus a small margin
        if(wrapHeight) {
            // For example, a 1080-pixel-wide anchor with dpToPx(10) returning 30 gives a
            // 1050-pixel-wide window.
            requireDialog().getWindow().setLayout(
                    (int)(size.x-dimensionConverter.dpToPx(10)),WindowManager.LayoutParams.WRAP_CONTENT);
        }
        else {
            requireDialog().getWindow().setLayout(
                    (int)(size.x-dimensionConverter.dpToPx(10)),(int)(size.y-dimensionConverter.dpToPx(10)));
        }

        super.onResume();
    }

    public void setResultCallback(Callback _resultCallback) {
        resultCallback = _resultCallback;
    }

    public void setDismissCallback(Callback _dismissCallback) {
        dismissCallback = _dismissCallback;
    }

    @Override public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);

        if(dismissCallback != null) {
            dismissCallback.call(null);
        }
    }
}
