/*
 * Holds typed references to the views of the item_structure_card layout: the card root, a
 * RecipeStripView and two TextViews. inflate builds the view tree and passes its root to bind,
 * which looks up each child by ID and throws if one is absent.
 */
package com.norbero.camjam.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.norbero.camjam.R;
import com.norbero.camjam.view.RecipeStripView;
import com.google.android.material.card.MaterialCardView;

public final class ItemStructureCardBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final RecipeStripView strip;

  @NonNull
  public final TextView tvDesc;

  @NonNull
  public final TextView tvName;

  private ItemStructureCardBinding(@NonNull MaterialCardView rootView,
      @NonNull RecipeStripView strip, @NonNull TextView tvDesc, @NonNull TextView tvName) {
    this.rootView = rootView;
    this.strip = strip;
    this.tvDesc = tvDesc;
    this.tvName = tvName;
  }

  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemStructureCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates unattached and adds the view itself afterwards, so attachToParent true
    // requires a non-null parent.
    View root = inflater.inflate(R.layout.item_structure_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemStructureCardBinding bind(@NonNull View rootView) {
    int id;
    // Each failed lookup breaks out with id still set to the missing ID, so the message below
    // names the first absent view in the order strip, tv_desc, tv_name.
    missingId: {
      id = R.id.strip;
      RecipeStripView strip = ViewBindings.findChildViewById(rootView, id);
      if (strip == null) {
        break missingId;
      }

      id = R.id.tv_desc;
      TextView tvDesc = ViewBindings.findChildViewById(rootView, id);
      if (tvDesc == null) {
        break missingId;
      }

      id = R.id.tv_name;
      TextView tvName = ViewBindings.findChildViewById(rootView, id);
      if (tvName == null) {
        break missingId;
      }

      // Requires the layout root to be a MaterialCardView, or the cast throws.
      return new ItemStructureCardBinding((MaterialCardView) rootView, strip, tvDesc, tvName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
