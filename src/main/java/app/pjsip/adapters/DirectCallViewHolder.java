/*
 * Holds the views of one direct-call row: its card, call button, title, number and
 * available-members text. Each getter returns its field or, while that field is still null, throws
 * Kotlin's uninitialized-property exception naming the field. Setters reject null through Kotlin's
 * parameter check, so every field must be filled before a getter is used.
 */
package app.pjsip.adapters;

import android.widget.Button;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import kotlin.jvm.internal.Intrinsics;

final class DirectCallViewHolder {
  public CardView directCardView;
  public Button directButton;
  public TextView title;
  public TextView number;
  public TextView membersAvailable;

  public DirectCallViewHolder()
  {
  }

  /**
   * Returns the stored button; with no prior setDirectButton or direct assignment, it throws
   * instead of returning null.
   */
  public final Button getDirectButton()
  {
    Button button = this.directButton;
    if (button != null)
    {
      return button;
    }
    else
    {
      Intrinsics.throwUninitializedPropertyAccessException("directButton");
      // Not reached, because the call above always throws; the return only satisfies Java's need
      // for a value on every path.
      return null;
    }
  }

public final CardView getDirectCardView()
  {
    CardView cardView = this.directCardView;
    if (cardView != null)
    {
      return cardView;
    }
    else
    {
      Intrinsics.throwUninitializedPropertyAccessException("directCardView");
      return null;
    }
  }

public final TextView getMembersAvailable()
  {
    TextView textView = this.membersAvailable;
    if (textView != null)
    {
      return textView;
    }
    else
    {
      Intrinsics.throwUninitializedPropertyAccessException("membersAvailable");
      return null;
    }
  }

public final TextView getNumber()
  {
    TextView textView = this.number;
    if (textView != null)
    {
      return textView;
    }
    else
    {
      Intrinsics.throwUninitializedPropertyAccessException("number");
      return null;
    }
  }

public final TextView getTitle()
  {
    TextView textView = this.title;
    if (textView != null)
    {
      return textView;
    }
    else
    {
      Intrinsics.throwUninitializedPropertyAccessException("title");
      return null;
    }
  }

public final void setDirectButton( Button button)
  {
    // A null argument throws a NullPointerException here, with "<set-?>" as the parameter name in
    // its message, and leaves the field unchanged.
    Intrinsics.checkNotNullParameter(button, "<set-?>");
    this.directButton = button;
  }

public final void setDirectCardView(CardView cardView)
  {
    Intrinsics.checkNotNullParameter(cardView, "<set-?>");
    this.directCardView = cardView;
  }

public final void setMembersAvailable(TextView textView)
  {
    Intrinsics.checkNotNullParameter(textView, "<set-?>");
    this.membersAvailable = textView;
  }

public final void setNumber(TextView textView)
  {
    Intrinsics.checkNotNullParameter(textView, "<set-?>");
    this.number = textView;
  }

public final void setTitle(TextView textView)
  {
    Intrinsics.checkNotNullParameter(textView, "<set-?>");
    this.title = textView;
  }
}
