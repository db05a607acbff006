/*
 * Holds the views of one call row (avatar, avatar text, title, button row, attended, direct and
 * wait buttons, and a wait card) so they are looked up once and reused. Each getter returns its
 * field or, while that field is still null, throws Kotlin's uninitialized-property exception
 * naming the field, so callers must run the matching setter first. Setters reject null through
 * Kotlin's parameter check, so a set field cannot be cleared back to null through them. The fields
 * are public, though, and direct assignment skips both checks.
 */
package app.pjsip.adapters;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import kotlin.jvm.internal.Intrinsics;

final class CallViewHolder {
  /**
   * Public so a caller can assign it directly; only the getter below enforces that it was set.
   */
  public Button attendedButton;
  public Button directButton;
  public ImageView avatar;
  public TextView avatarTextView;
  public TextView title;
  public LinearLayout buttonsLayout;

  public CardView waitCardView;
  public Button waitButton;

  public CallViewHolder() {
  }

  /**
   * Returns the stored button; with no prior setAttendedButton or direct assignment, it throws
   * instead of returning null.
   */
  public final Button getAttendedButton() {
    Button button = this.attendedButton;
    if (button != null) {
      return button;
    }
    Intrinsics.throwUninitializedPropertyAccessException("attendedButton");
    // Not reached, because the call above always throws; the return only satisfies Java's need for
    // a value on every path.
    return null;
  }

  public final ImageView getAvatar() {
    ImageView imageView = this.avatar;
    if (imageView != null) {
      return imageView;
    }
    Intrinsics.throwUninitializedPropertyAccessException("avatar");
    return null;
  }

  public final TextView getAvatarTextView() {
    TextView textView = this.avatarTextView;
    if (textView != null) {
      return textView;
    }
    Intrinsics.throwUninitializedPropertyAccessException("avatarTextView");
    return null;
  }

  public final LinearLayout getButtonsLayout() {
    LinearLayout linearLayout = this.buttonsLayout;
    if (linearLayout != null) {
      return linearLayout;
    }
    Intrinsics.throwUninitializedPropertyAccessException("buttonsLayout");
    return null;
  }

  public final Button getDirectButton() {
    Button button = this.directButton;
    if (button != null) {
      return button;
    }
    Intrinsics.throwUninitializedPropertyAccessException("directButton");
    return null;
  }

  public final TextView getTitle() {
    TextView textView = this.title;
    if (textView != null) {
      return textView;
    }
    Intrinsics.throwUninitializedPropertyAccessException("title");
    return null;
  }

  public final Button getWaitButton() {
    Button button = this.waitButton;
    if (button != null) {
      return button;
    }
    Intrinsics.throwUninitializedPropertyAccessException("waitButton");
    return null;
  }

  public final CardView getWaitCardView() {
    CardView cardView = this.waitCardView;
    if (cardView != null) {
      return cardView;
    }
    Intrinsics.throwUninitializedPropertyAccessException("waitCardView");
    return null;
  }

  public final void setAttendedButton(Button button) {
    // A null argument throws a NullPointerException here, with "<set-?>" as the parameter name
    // shown in its message, before the field changes.
    Intrinsics.checkNotNullParameter(button, "<set-?>");
    this.attendedButton = button;
  }

  public final void setAvatar(ImageView imageView) {
    Intrinsics.checkNotNullParameter(imageView, "<set-?>");
    this.avatar = imageView;
  }

  public final void setAvatarTextView(TextView textView) {
    Intrinsics.checkNotNullParameter(textView, "<set-?>");
    this.avatarTextView = textView;
  }

  public final void setButtonsLayout(LinearLayout linearLayout) {
    Intrinsics.checkNotNullParameter(linearLayout, "<set-?>");
    this.buttonsLayout = linearLayout;
  }

  public final void setDirectButton(Button button) {
    Intrinsics.checkNotNullParameter(button, "<set-?>");
    this.directButton = button;
  }

  public final void setTitle(TextView textView) {
    Intrinsics.checkNotNullParameter(textView, "<set-?>");
    this.title = textView;
  }

  public final void setWaitButton(Button button) {
    Intrinsics.checkNotNullParameter(button, "<set-?>");
    this.waitButton = button;
  }

  public final void setWaitCardView(CardView cardView) {
    Intrinsics.checkNotNullParameter(cardView, "<set-?>");
    this.waitCardView = cardView;
  }
}
