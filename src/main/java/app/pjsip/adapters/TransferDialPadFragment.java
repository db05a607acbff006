/*
 * Shows a phone-style keypad that builds a number in a text field and hands it to a ClientCallback
 * as either a direct or an attended transfer. The single digit listener and the two
 * transfer-button listeners are attached in onCreateView. Digits and backspace go through
 * onDialPadClick into appendDigit or deleteDigit, which edit the text and show or hide the
 * transfer buttons to match. A transfer click reads the number, clears the field, and then calls
 * the matching callback method.
 */
package app.pjsip.adapters;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.api.ClientCallback;

import se.zalvanix.communicativ.R;

public final class TransferDialPadFragment extends Fragment {

    /**
     * Receives the typed number when either transfer button is pressed; it is supplied by whoever
     * builds the fragment.
     */
    private final ClientCallback listener;
    /**
     * One listener is shared by all ten digit buttons and the backspace button, which
     * onDialPadClick tells apart by view id.
     */
    private final View.OnClickListener clickListener;

    public TransferDialPadFragment(@NonNull ClientCallback listener) {
        super();
        this.listener = listener;

        // Built in the constructor so the listener already exists when onCreateView attaches it to
        // the buttons.
        clickListener = v -> onDialPadClick(this, v);
    }

    /**
     * Maps the clicked view's id to a digit or a deletion; an id not listed here does nothing.
     */
    private static final void onDialPadClick(TransferDialPadFragment fragment, View v) {
        switch (v.getId()) {
            case R.id.dial_button_0:
                fragment.appendDigit(0);
                break;
            case R.id.dial_button_1:
                fragment.appendDigit(1);
                break;
            case R.id.dial_button_2:
                fragment.appendDigit(2);
                break;
            case R.id.dial_button_3:
                fragment.appendDigit(3);
                break;
            case R.id.dial_button_4:
                fragment.appendDigit(4);
                break;
            case R.id.dial_button_5:
                fragment.appendDigit(5);
                break;
            case R.id.dial_button_6:
                fragment.appendDigit(6);
                break;
            case R.id.dial_button_7:
                fragment.appendDigit(7);
                break;
            case R.id.dial_button_8:
                fragment.appendDigit(8);
                break;
            case R.id.dial_button_9:
                fragment.appendDigit(9);
                break;
            case R.id.dial_button_backspace:
                fragment.deleteDigit();
                break;
        }
    }

    /**
     * Copies the number before clearing the field, so the callback gets the typed digits and the
     * field is already empty while it runs.
     */
    private static final void onDirectClick(TransferDialPadFragment fragment, View v) {
        final String number = fragment.dialInput.getText().toString();
        fragment.dialInput.setText("");
        fragment.listener.onTransfer(number);
    }

    /**
     * Same sequence as onDirectClick, but the number goes to onAttendedTransfer instead.
     */
    private static final void onAttendedClick(TransferDialPadFragment fragment, View v) {
        final String number = fragment.dialInput.getText().toString();
        fragment.dialInput.setText("");
        fragment.listener.onAttendedTransfer(number);
    }


    /**
     * These views are bound in onCreateView and stay null until then; all click handlers rely on
     * that having happened.
     */
    private TextView dialInput;
    private LinearLayout buttonsLayout;
    private Button directButton;
    private Button attendedButton;

    /**
     * Appends the digit to the current text, so "12" followed by digit 3 becomes "123".
     */
    private void appendDigit(int digit) {
        dialInput.setText(new StringBuilder().append(dialInput.getText()).append(digit).toString());

        // The first digit reveals the transfer buttons and makes them clickable; later digits skip
        // this because the layout is already visible.
        if (buttonsLayout.getVisibility() != View.VISIBLE) {
            buttonsLayout.setVisibility(View.VISIBLE);
            directButton.setClickable(true);
            attendedButton.setClickable(true);
        }
    }

    private void deleteDigit() {
        // Backspace on an empty field does nothing.
        boolean hasText = dialInput.getText().length() > 0;
        if (hasText) {
            // Drops the last character, so "123" becomes "12".
            dialInput.setText(dialInput.getText().subSequence(0, dialInput.getText().length() - 1).toString());
            // Removing the last digit hides the buttons with INVISIBLE, which keeps their space in
            // the layout, and disables their clicks so an empty number cannot be sent.
            if (dialInput.getText().length() == 0) {
                buttonsLayout.setVisibility(View.INVISIBLE);
                directButton.setClickable(false);
                attendedButton.setClickable(false);
            } else {
                buttonsLayout.setVisibility(View.VISIBLE);
                directButton.setClickable(true);
                attendedButton.setClickable(true);
            }
        }
    }


    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        final View v = inflater.inflate(R.layout.transfer_dial_pad_fragment, container, false);

        dialInput = v.findViewById(R.id.dial_pad_input);

        ((Button) v.findViewById(R.id.dial_button_0)).setOnClickListener(clickListener);
        ((Button) v.findViewById(R.id.dial_button_1)).setOnClickListener(clickListener);
        ((Button) v.findViewById(R.id.dial_button_2)).setOnClickListener(clickListener);
        ((Button) v.findViewById(R.id.dial_button_3)).setOnClickListener(clickListener);
        ((Button) v.findViewById(R.id.dial_button_4)).setOnClickListener(clickListener);
        ((Button) v.findViewById(R.id.dial_button_5)).setOnClickListener(clickListener);
        ((Button) v.findViewById(R.id.dial_button_6)).setOnClickListener(clickListener);
        ((Button) v.findViewById(R.id.dial_button_7)).setOnClickListener(clickListener);
        ((Button) v.findViewById(R.id.dial_button_8)).setOnClickListener(clickListener);
        ((Button) v.findViewById(R.id.dial_button_9)).setOnClickListener(clickListener);
        ((ImageButton) v.findViewById(R.id.dial_button_backspace)).setOnClickListener(clickListener);

        buttonsLayout = v.findViewById(R.id.dial_pad_transfer_buttons_layout);
        directButton = v.findViewById(R.id.dial_pad_direct_button);
        attendedButton = v.findViewById(R.id.dial_pad_attended_button);

        // Each lambda passes this fragment to the static handler, which reads the current input
        // and the listener.
        directButton.setOnClickListener(directView -> onDirectClick(this, directView));
        attendedButton.setOnClickListener(attendedView -> onAttendedClick(this, attendedView));

        return v;
    }
}
