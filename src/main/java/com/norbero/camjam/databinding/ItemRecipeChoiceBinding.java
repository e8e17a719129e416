/*
 * Holds typed references to the three children of a recipe-choice row: a listen button, a radio
 * button and a name label, under a LinearLayout root. inflate builds the row from
 * item_recipe_choice and passes it to bind. bind looks up each child by id in a fixed order and
 * either returns the binding or throws, naming the first id it did not find.
 */
package com.norbero.camjam.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.norbero.camjam.R;

public final class ItemRecipeChoiceBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnListen;

  @NonNull
  public final RadioButton rbChoice;

  @NonNull
  public final TextView tvName;

  private ItemRecipeChoiceBinding(@NonNull LinearLayout rootView, @NonNull ImageButton btnListen,
      @NonNull RadioButton rbChoice, @NonNull TextView tvName) {
    this.rootView = rootView;
    this.btnListen = btnListen;
    this.rbChoice = rbChoice;
    this.tvName = tvName;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemRecipeChoiceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches the row itself; parent only supplies layout params, and the
    // explicit addView below runs only when attachToParent is true.
    View root = inflater.inflate(R.layout.item_recipe_choice, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemRecipeChoiceBinding bind(@NonNull View rootView) {
    int id;
    // Each failed lookup breaks out of this labeled block and skips the return, with id still
    // holding the id just tried. If both rb_choice and tv_name are missing, only rb_choice is
    // reported.
    missingId: {
      id = R.id.btn_listen;
      ImageButton btnListen = ViewBindings.findChildViewById(rootView, id);
      if (btnListen == null) {
        break missingId;
      }

      id = R.id.rb_choice;
      RadioButton rbChoice = ViewBindings.findChildViewById(rootView, id);
      if (rbChoice == null) {
        break missingId;
      }

      id = R.id.tv_name;
      TextView tvName = ViewBindings.findChildViewById(rootView, id);
      if (tvName == null) {
        break missingId;
      }

      return new ItemRecipeChoiceBinding((LinearLayout) rootView, btnListen, rbChoice, tvName);
    }
    // getResourceName turns the id into a name like com.norbero.camjam:id/tv_name for the
    // exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
