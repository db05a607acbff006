/*
 * Shows the supplied fragments as pages of a ViewPager inside a cancelable dialog, with
 * TransferPagerAdapter supplying them and their titles. The pager is rebuilt each time the view is
 * created. A cancel button dismisses the dialog, and onStart stretches the dialog window to fill
 * the screen.
 */
package app.pjsip.adapters;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.util.List;

import se.zalvanix.communicativ.R;

import kotlin.jvm.internal.Intrinsics;

public final class TransferDialogFragment extends DialogFragment {

    /**
     * The page fragments, handed to a new pager adapter every time the view is created.
     */
    private final List<Fragment> fragments;

    public TransferDialogFragment(@NonNull List<? extends Fragment> fragments) {
        super();
        Intrinsics.checkNotNullParameter(fragments, "fragments");
        this.fragments = (List<Fragment>) fragments;
    }

    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets back presses and outside touches dismiss the dialog.
        setCancelable(true);
    }

    @NonNull
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        final View view = inflater.inflate(R.layout.transfer_dialog_view, container, false);
        final ViewPager pager = (ViewPager)view.findViewById(R.id.transfer_view_pager);

        // Uses the child fragment manager so the page fragments are owned by this dialog and
        // follow its lifecycle.
        pager.setAdapter(new TransferPagerAdapter(requireContext(), getChildFragmentManager(), fragments));

        final View cancelButton = view.findViewById(R.id.transfer_view_cancel_button);
        cancelButton.setOnClickListener(v -> onCancelClick(this, v));

        return view;
    }

    private static final void onCancelClick(@NonNull TransferDialogFragment fragment, @NonNull View v) {
        fragment.dismiss();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The dialog and its window exist by onStart, so the size is set here; the null checks
        // skip resizing when either is missing.
        final Dialog dialog = getDialog();
        if (dialog != null) {
            final Window window = dialog.getWindow();
            if (window != null) {
                // MATCH_PARENT in both directions makes the dialog fill the screen instead of
                // wrapping its content.
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
        }
    }
}
