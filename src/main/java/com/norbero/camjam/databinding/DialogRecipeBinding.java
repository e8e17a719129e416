/*
 * Holds the views of the dialog_recipe layout, each read by id. inflate expands the layout,
 * optionally adds it to a parent, and passes the root to bind. bind looks each view up in a fixed
 * order. It either returns a binding whose every field is non-null, or throws naming the first id
 * it could not find.
 */
package com.norbero.camjam.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.norbero.camjam.R;

/**
 * Views of dialog_recipe. The root is a ScrollView; llKnobs holds the genre, dramaturgy, half and
 * dice knobs.
 */
public final class DialogRecipeBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button btnDice;

  @NonNull
  public final CheckBox cbHalf;

  @NonNull
  public final LinearLayout llKnobs;

  @NonNull
  public final Spinner spDrama;

  @NonNull
  public final Spinner spGenre;

  @NonNull
  public final TextView tvName;

  @NonNull
  public final TextView tvNotes;

  @NonNull
  public final TextView tvPlan;

  /**
   * Private, so bind is the only way in, and it passes only non-null views.
   */
  private DialogRecipeBinding(@NonNull ScrollView rootView, @NonNull Button btnDice,
      @NonNull CheckBox cbHalf, @NonNull LinearLayout llKnobs, @NonNull Spinner spDrama,
      @NonNull Spinner spGenre, @NonNull TextView tvName, @NonNull TextView tvNotes,
      @NonNull TextView tvPlan) {
    this.rootView = rootView;
    this.btnDice = btnDice;
    this.cbHalf = cbHalf;
    this.llKnobs = llKnobs;
    this.spDrama = spDrama;
    this.spGenre = spGenre;
    this.tvName = tvName;
    this.tvNotes = tvNotes;
    this.tvPlan = tvPlan;
  }

  @NonNull
  public ScrollView getRoot() {
    // The same ScrollView that was cast in bind.
    return rootView;
  }

  @NonNull
  public static DialogRecipeBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout_ attributes have nothing to resolve against and are not
    // applied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogRecipeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Parent only supplies layout params here. With attachToParent true it must be non-null for
    // addView.
    View root = inflater.inflate(R.layout.dialog_recipe, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding starts only after any addView, so the lookup runs on the inflated tree either way.
    return bind(root);
  }

  @NonNull
  public static DialogRecipeBinding bind(@NonNull View rootView) {
    // A missing view leaves its id in id and jumps to the error below.
    int id;
    // The lookup order decides which id is reported when several views are missing.
    missingId: {
      id = R.id.btn_dice;
      Button btnDice = ViewBindings.findChildViewById(rootView, id);
      if (btnDice == null) {
        break missingId;
      }

      id = R.id.cb_half;
      CheckBox cbHalf = ViewBindings.findChildViewById(rootView, id);
      if (cbHalf == null) {
        break missingId;
      }

      id = R.id.ll_knobs;
      LinearLayout llKnobs = ViewBindings.findChildViewById(rootView, id);
      if (llKnobs == null) {
        break missingId;
      }

      id = R.id.sp_drama;
      Spinner spDrama = ViewBindings.findChildViewById(rootView, id);
      if (spDrama == null) {
        break missingId;
      }

      id = R.id.sp_genre;
      Spinner spGenre = ViewBindings.findChildViewById(rootView, id);
      if (spGenre == null) {
        break missingId;
      }

      id = R.id.tv_name;
      TextView tvName = ViewBindings.findChildViewById(rootView, id);
      if (tvName == null) {
        break missingId;
      }

      id = R.id.tv_notes;
      TextView tvNotes = ViewBindings.findChildViewById(rootView, id);
      if (tvNotes == null) {
        break missingId;
      }

      id = R.id.tv_plan;
      TextView tvPlan = ViewBindings.findChildViewById(rootView, id);
      if (tvPlan == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout's root is not a ScrollView.
      return new DialogRecipeBinding((ScrollView) rootView, btnDice, cbHalf, llKnobs, spDrama,
          spGenre, tvName, tvNotes, tvPlan);
    }
    // The full resource name, in package:id/entry form, which names the absent view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
