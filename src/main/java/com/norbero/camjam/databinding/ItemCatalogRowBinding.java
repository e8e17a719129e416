/*
 * Binds one item_catalog_row layout to typed fields: a LinearLayout root, two image buttons and
 * four text views. Only the three-argument inflate exists, so every caller passes a parent and an
 * attach flag. bind looks up the six ids in order, returns the binding when all are found, and
 * otherwise throws a NullPointerException naming the first id that is missing.
 */
package com.norbero.camjam.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.norbero.camjam.R;

public final class ItemCatalogRowBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnOwnCut;

  @NonNull
  public final ImageButton btnPlay;

  @NonNull
  public final TextView tvAbout;

  @NonNull
  public final TextView tvBadge;

  @NonNull
  public final TextView tvMeta;

  @NonNull
  public final TextView tvName;

  private ItemCatalogRowBinding(@NonNull LinearLayout rootView, @NonNull ImageButton btnOwnCut,
      @NonNull ImageButton btnPlay, @NonNull TextView tvAbout, @NonNull TextView tvBadge,
      @NonNull TextView tvMeta, @NonNull TextView tvName) {
    this.rootView = rootView;
    this.btnOwnCut = btnOwnCut;
    this.btnPlay = btnPlay;
    this.tvAbout = tvAbout;
    this.tvBadge = tvBadge;
    this.tvMeta = tvMeta;
    this.tvName = tvName;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCatalogRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false gives the root LayoutParams of parent's type while leaving the
    // attaching to the caller. inflate returns the row, not parent. parent must be non-null if
    // attachToParent is true.
    View root = inflater.inflate(R.layout.item_catalog_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCatalogRowBinding bind(@NonNull View rootView) {
    // A missing view leaves its id in id and jumps to the error below.
    int id;
    // Lookups run in field order and stop at the first miss. If tv_about is missing, id holds
    // R.id.tv_about, and tv_badge onward are never searched.
    missingId: {
      id = R.id.btn_own_cut;
      ImageButton btnOwnCut = ViewBindings.findChildViewById(rootView, id);
      if (btnOwnCut == null) {
        break missingId;
      }

      id = R.id.btn_play;
      ImageButton btnPlay = ViewBindings.findChildViewById(rootView, id);
      if (btnPlay == null) {
        break missingId;
      }

      id = R.id.tv_about;
      TextView tvAbout = ViewBindings.findChildViewById(rootView, id);
      if (tvAbout == null) {
        break missingId;
      }

      id = R.id.tv_badge;
      TextView tvBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvBadge == null) {
        break missingId;
      }

      id = R.id.tv_meta;
      TextView tvMeta = ViewBindings.findChildViewById(rootView, id);
      if (tvMeta == null) {
        break missingId;
      }

      id = R.id.tv_name;
      TextView tvName = ViewBindings.findChildViewById(rootView, id);
      if (tvName == null) {
        break missingId;
      }

      // Reached only after all six lookups succeed. The cast throws ClassCastException if the row
      // root is not a LinearLayout.
      return new ItemCatalogRowBinding((LinearLayout) rootView, btnOwnCut, btnPlay, tvAbout,
          tvBadge, tvMeta, tvName);
    }
    // Converts the id to its package:type/entry name for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
