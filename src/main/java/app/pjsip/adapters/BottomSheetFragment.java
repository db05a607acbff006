/*
 * A bottom-sheet dialog fragment base that styles its dialog with the app's bottom-sheet theme;
 * onCreateDialog builds the dialog from getTheme, so subclasses inherit both.
 */
package app.pjsip.adapters;

import android.app.Dialog;
import android.os.Bundle;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import se.zalvanix.communicativ.R;

public class BottomSheetFragment extends BottomSheetDialogFragment {

    @Override
    public int getTheme() {
        return R.style.BottomSheetDialogTheme;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

         return new BottomSheetDialog(requireContext(), getTheme());
    }
}
