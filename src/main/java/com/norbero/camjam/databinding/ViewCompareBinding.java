/*
 * Gives typed access to a compare view: a FrameLayout root holding two ImageViews, frame and
 * neighbor, plus a compare label. It offers only bind, so callers must already hold the inflated
 * root. bind looks up the three children in order and throws on the first one missing.
 */
package com.norbero.camjam.databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBindings;

import com.norbero.camjam.R;

public final class ViewCompareBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView ivFrame;

  @NonNull
  public final ImageView ivNeighbor;

  @NonNull
  public final TextView tvCompare;

  private ViewCompareBinding(@NonNull FrameLayout rootView, @NonNull ImageView ivFrame,
      @NonNull ImageView ivNeighbor, @NonNull TextView tvCompare) {
    this.rootView = rootView;
    this.ivFrame = ivFrame;
    this.ivNeighbor = ivNeighbor;
    this.tvCompare = tvCompare;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewCompareBinding bind(@NonNull View rootView) {
    int id;
    // A failed lookup breaks out here with id left on the missing child. The code after the block
    // turns that id into a resource name such as com.norbero.camjam:id/iv_neighbor.
    missingId: {
      id = R.id.iv_frame;
      ImageView ivFrame = ViewBindings.findChildViewById(rootView, id);
      if (ivFrame == null) {
        break missingId;
      }

      id = R.id.iv_neighbor;
      ImageView ivNeighbor = ViewBindings.findChildViewById(rootView, id);
      if (ivNeighbor == null) {
        break missingId;
      }

      id = R.id.tv_compare;
      TextView tvCompare = ViewBindings.findChildViewById(rootView, id);
      if (tvCompare == null) {
        break missingId;
      }

      // The cast requires rootView to be a FrameLayout, checked only after all three children are
      // found.
      return new ViewCompareBinding((FrameLayout) rootView, ivFrame, ivNeighbor, tvCompare);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
