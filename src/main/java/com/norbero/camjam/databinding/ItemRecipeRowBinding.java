/*
 * Binds one item_recipe_row layout to typed fields: a LinearLayout root, an ImageView, four text
 * views and a ShotSizeView. inflate builds R.layout.item_recipe_row under the given parent and
 * hands the root to bind. bind searches the six ids in order and passes them to the private
 * constructor only when every one is found. Otherwise it throws a NullPointerException naming the
 * first id that is missing.
 */
package com.norbero.camjam.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.norbero.camjam.R;
import com.norbero.camjam.view.ShotSizeView;

public final class ItemRecipeRowBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivToggle;

  @NonNull
  public final TextView tvN;

  @NonNull
  public final TextView tvRole;

  @NonNull
  public final TextView tvSec;

  @NonNull
  public final TextView tvSize;

  @NonNull
  public final ShotSizeView vSize;

  private ItemRecipeRowBinding(@NonNull LinearLayout rootView, @NonNull ImageView ivToggle,
      @NonNull TextView tvN, @NonNull TextView tvRole, @NonNull TextView tvSec,
      @NonNull TextView tvSize, @NonNull ShotSizeView vSize) {
    this.rootView = rootView;
    this.ivToggle = ivToggle;
    this.tvN = tvN;
    this.tvRole = tvRole;
    this.tvSec = tvSec;
    this.tvSize = tvSize;
    this.vSize = vSize;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemRecipeRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps inflate returning the row rather than parent, while parent still decides the
    // LayoutParams type of the root.
    View root = inflater.inflate(R.layout.item_recipe_row, parent, false);
    // parent must be non-null whenever attachToParent is true, since addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemRecipeRowBinding bind(@NonNull View rootView) {
    // A missing view leaves its id in id and jumps to the error below.
    int id;
    // Example: if iv_toggle and tv_n are found but tv_role is not, id equals R.id.tv_role at the
    // break, and tv_sec, tv_size and v_size are never looked up.
    missingId: {
      id = R.id.iv_toggle;
      ImageView ivToggle = ViewBindings.findChildViewById(rootView, id);
      if (ivToggle == null) {
        break missingId;
      }

      id = R.id.tv_n;
      TextView tvN = ViewBindings.findChildViewById(rootView, id);
      if (tvN == null) {
        break missingId;
      }

      id = R.id.tv_role;
      TextView tvRole = ViewBindings.findChildViewById(rootView, id);
      if (tvRole == null) {
        break missingId;
      }

      id = R.id.tv_sec;
      TextView tvSec = ViewBindings.findChildViewById(rootView, id);
      if (tvSec == null) {
        break missingId;
      }

      id = R.id.tv_size;
      TextView tvSize = ViewBindings.findChildViewById(rootView, id);
      if (tvSize == null) {
        break missingId;
      }

      id = R.id.v_size;
      // The result is cast on assignment, so a view under v_size that is not a ShotSizeView fails
      // here with ClassCastException instead of the missing-view error.
      ShotSizeView vSize = ViewBindings.findChildViewById(rootView, id);
      if (vSize == null) {
        break missingId;
      }

      // Throws ClassCastException if the row root is not a LinearLayout.
      return new ItemRecipeRowBinding((LinearLayout) rootView, ivToggle, tvN, tvRole, tvSec, tvSize,
          vSize);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
