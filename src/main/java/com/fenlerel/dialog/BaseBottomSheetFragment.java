/*
 * Base class for bottom-sheet dialogs whose content comes from a layout supplied by a subclass.
 * Each time that content is laid out, it resizes the dialog window from the multi-pane resource
 * flag and the screen orientation, using overridable size hooks, and pins the window to the
 * bottom. When the sheet is dismissed, the dismissal is also passed to the hosting activity if
 * that activity listens for it.
 */
package com.fenlerel.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.fenlerel.msdict.licensing.DeviceUtils;
import com.fenlerel.msdict.util.Dimens;
import com.fenlerel.msdict.viewer.R;

public abstract class BaseBottomSheetFragment extends BottomSheetDialogFragment implements View.OnLayoutChangeListener {
    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // With a null parent, the root element's own layout_ attributes are not applied, so the
        // window size set in onLayoutChange decides the sheet's size.
        View v = View.inflate(getContext(), getLayoutResId(), null);

        // Resize the dialog window whenever the content is laid out.
        v.addOnLayoutChangeListener(this);
        return v;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        FragmentActivity activity = getActivity();
        // An activity that does not implement OnDismissListener is simply not notified.
        if (activity instanceof DialogInterface.OnDismissListener) {
            ((DialogInterface.OnDismissListener) activity).onDismiss(dialog);
        }
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Layout changes can fire while the fragment is detached or before the dialog has a
        // window, so resizing is skipped in those cases.
        if (getActivity() != null && getDialog() != null && getDialog().getWindow() != null) {
            if (isMultiPaneLayout()) {
                // With the defaults this is 400dp wide and 450dp plus the vertical margin tall.
                getDialog().getWindow().setLayout(getMultiPaneWidth(), getMultiPaneHeight());
            } else {
                // In portrait, without the multi-pane layout, the dialog takes the tablet width
                // with the 450dp-plus-margin height.
                if (DeviceUtils.isPortrait(getActivity())) {
                    getDialog().getWindow().setLayout(getTabletWidth(), getMultiPaneTabletHeight());
                } else {
                    // In landscape the defaults give 400dp wide with wrapped height.
                    getDialog().getWindow().setLayout(getDefaultWidth(), getDefaultHeight());
                }
            }

            // Gravity is set again after every resize, so the window stays at the bottom.
            getDialog().getWindow().setGravity(Gravity.BOTTOM);
        }
    }

    @LayoutRes
    protected abstract int getLayoutResId();

    /**
     * Subclasses override this to add to both 450dp heights; for example, 48px at density 2 gives
     * 48 + 900 = 948px.
     */
    protected int getVerticalMargin() {
        return 0;
    }

    protected int getTabletWidth() {
        return ViewGroup.LayoutParams.MATCH_PARENT;
    }

    protected int getDefaultHeight() {
        // The sheet wraps its content whatever the margin.
        return ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    protected int getMultiPaneTabletHeight() {
        // The int cast drops fractional pixels, so 450dp at density 1.5 gives 675px.
        return getVerticalMargin() + (int) Dimens.dpToPx(450f);
    }

    protected int getMultiPaneHeight() {
        return getVerticalMargin() + (int) Dimens.dpToPx(450f);
    }

    protected int getDefaultWidth() {
        return (int) Dimens.dpToPx(400f);
    }

    protected int getMultiPaneWidth() {
        return (int) Dimens.dpToPx(400f);
    }

    private boolean isMultiPaneLayout() {
        // The flag is read on every layout change, so a configuration change that switches the
        // resource value takes effect at the next layout.
        return getResources().getBoolean(R.bool.multi_pane_layout);
    }
}
