/*
 * A bottom-sheet dial pad that inflates the keypad layout, wires every key button to one shared
 * click listener, and maps the clicked button's id to its character. Each key press appends that
 * character to the input text view and then forwards it to the ClientCallback given to the
 * constructor. onCreateView must run before any click, since appendDigit needs the input view it
 * stores.
 */
package app.pjsip.adapters;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.api.ClientCallback;

import se.zalvanix.communicativ.R;

import kotlin.jvm.internal.Intrinsics;

public final class DialPadFragment extends BottomSheetFragment {
  /**
   * Set in onCreateView and null before that; appendDigit turns a null here into an
   * uninitialized-property exception.
   */
  private TextView inputView;
  private final ClientCallback listener;
  /**
   * One listener instance is shared by all twelve key buttons and dispatches on the clicked view's
   * id.
   */
  private final View.OnClickListener buttonClickListener;

  public DialPadFragment(ClientCallback listener) {
    super();
    Intrinsics.checkNotNullParameter(listener, "listener");
    this.listener = listener;
    final DialPadFragment dialPadFragment = this;
    this.buttonClickListener = new View.OnClickListener() {
      public final void onClick(View it) {
        onDialButtonClicked(dialPadFragment, it);
      }
    };
  }

  /**
   * Appends before notifying, so the shown text already holds the digit when the callback runs;
   * for example, text "12" plus "3" shows "123" and sends only "3".
   */
  private final void appendDigit(String digit) {
    TextView inputView = this.inputView;
    if (inputView == null) {
      Intrinsics.throwUninitializedPropertyAccessException("mInputView");
      inputView = null;
    }
    String text = inputView.getText() + digit;
    inputView.setText(text);
    listener.onDigit(digit);
  }

  private static final void onDialButtonClicked(DialPadFragment fragment, View it) {
    String digit;
    // Ids not listed fall to default and return without appending or notifying.
    switch (it.getId()) {
      default:
        return;
      case R.id.dial_button_0:
        digit = "0";
        break;
      case R.id.dial_button_1:
        digit = "1";
        break;
      case R.id.dial_button_2:
        digit = "2";
        break;
      case R.id.dial_button_3:
        digit = "3";
        break;
      case R.id.dial_button_4:
        digit = "4";
        break;
      case R.id.dial_button_5:
        digit = "5";
        break;
      case R.id.dial_button_6:
        digit = "6";
        break;
      case R.id.dial_button_7:
        digit = "7";
        break;
      case R.id.dial_button_8:
        digit = "8";
        break;
      case R.id.dial_button_9:
        digit = "9";
        break;
      case R.id.dial_button_star:
        digit = "*";
        break;
      case R.id.dial_button_square:
        digit = "#";
        break;
    }
    fragment.appendDigit(digit);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // attachToRoot is false because the fragment framework adds the returned view to its container
    // itself.
    View v = inflater.inflate(R.layout.call_dial_pad_view, container, false);
    // Kept for appendDigit, which fails if this lookup has not run.
    this.inputView = v.findViewById(R.id.dial_pad_input);
    ((Button)v.findViewById(R.id.dial_button_0)).setOnClickListener(this.buttonClickListener);
    ((Button)v.findViewById(R.id.dial_button_1)).setOnClickListener(this.buttonClickListener);
    ((Button)v.findViewById(R.id.dial_button_2)).setOnClickListener(this.buttonClickListener);
    ((Button)v.findViewById(R.id.dial_button_3)).setOnClickListener(this.buttonClickListener);
    ((Button)v.findViewById(R.id.dial_button_4)).setOnClickListener(this.buttonClickListener);
    ((Button)v.findViewById(R.id.dial_button_5)).setOnClickListener(this.buttonClickListener);
    ((Button)v.findViewById(R.id.dial_button_6)).setOnClickListener(this.buttonClickListener);
    ((Button)v.findViewById(R.id.dial_button_7)).setOnClickListener(this.buttonClickListener);
    ((Button)v.findViewById(R.id.dial_button_8)).setOnClickListener(this.buttonClickListener);
    ((Button)v.findViewById(R.id.dial_button_9)).setOnClickListener(this.buttonClickListener);
    ((Button)v.findViewById(R.id.dial_button_star)).setOnClickListener(this.buttonClickListener);
    ((Button)v.findViewById(R.id.dial_button_square)).setOnClickListener(this.buttonClickListener);

    return v;
  }
}
