/*
 * Binds a strip cell layout to named fields: a FrameLayout root holding a thumbnail, a slow-motion
 * icon, four text labels and two plain views. inflate creates the cell from item_strip_cell and
 * passes the root to bind. bind resolves all eight children in declaration order and builds the
 * binding only when every one is present. Callers then use the public fields directly instead of
 * calling findViewById.
 */
package com.norbero.camjam.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.norbero.camjam.R;
import com.google.android.material.imageview.ShapeableImageView;

public final class ItemStripCellBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView ivSlowMo;

  @NonNull
  public final ShapeableImageView ivThumb;

  @NonNull
  public final TextView tvLock;

  @NonNull
  public final TextView tvNum;

  @NonNull
  public final TextView tvPad;

  @NonNull
  public final TextView tvSound;

  @NonNull
  public final View vInspect;

  @NonNull
  public final View vTransition;

  private ItemStripCellBinding(@NonNull FrameLayout rootView, @NonNull ImageView ivSlowMo,
      @NonNull ShapeableImageView ivThumb, @NonNull TextView tvLock, @NonNull TextView tvNum,
      @NonNull TextView tvPad, @NonNull TextView tvSound, @NonNull View vInspect,
      @NonNull View vTransition) {
    this.rootView = rootView;
    this.ivSlowMo = ivSlowMo;
    this.ivThumb = ivThumb;
    this.tvLock = tvLock;
    this.tvNum = tvNum;
    this.tvPad = tvPad;
    this.tvSound = tvSound;
    this.vInspect = vInspect;
    this.vTransition = vTransition;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemStripCellBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent without attaching lets the root take its layout params from parent. With
    // attachToParent true, parent must be non-null or addView throws NullPointerException.
    View root = inflater.inflate(R.layout.item_strip_cell, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemStripCellBinding bind(@NonNull View rootView) {
    int id;
    // The eight lookups run in this order and stop at the first miss, so the exception names only
    // that id even when later ones are absent too.
    missingId: {
      id = R.id.iv_slow_mo;
      ImageView ivSlowMo = ViewBindings.findChildViewById(rootView, id);
      if (ivSlowMo == null) {
        break missingId;
      }

      id = R.id.iv_thumb;
      // The result is assigned to a ShapeableImageView variable, so a child with id iv_thumb of
      // another view type fails here with ClassCastException rather than the missing-view error.
      ShapeableImageView ivThumb = ViewBindings.findChildViewById(rootView, id);
      if (ivThumb == null) {
        break missingId;
      }

      id = R.id.tv_lock;
      TextView tvLock = ViewBindings.findChildViewById(rootView, id);
      if (tvLock == null) {
        break missingId;
      }

      id = R.id.tv_num;
      TextView tvNum = ViewBindings.findChildViewById(rootView, id);
      if (tvNum == null) {
        break missingId;
      }

      id = R.id.tv_pad;
      TextView tvPad = ViewBindings.findChildViewById(rootView, id);
      if (tvPad == null) {
        break missingId;
      }

      id = R.id.tv_sound;
      TextView tvSound = ViewBindings.findChildViewById(rootView, id);
      if (tvSound == null) {
        break missingId;
      }

      id = R.id.v_inspect;
      View vInspect = ViewBindings.findChildViewById(rootView, id);
      if (vInspect == null) {
        break missingId;
      }

      id = R.id.v_transition;
      View vTransition = ViewBindings.findChildViewById(rootView, id);
      if (vTransition == null) {
        break missingId;
      }

      // The cast requires the root itself to be a FrameLayout; any other root type throws
      // ClassCastException.
      return new ItemStripCellBinding((FrameLayout) rootView, ivSlowMo, ivThumb, tvLock, tvNum,
          tvPad, tvSound, vInspect, vTransition);
    }
    // For example, a missing tv_pad gives "Missing required view with ID:
    // com.norbero.camjam:id/tv_pad".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
