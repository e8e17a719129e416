/*
 * Binds the dialog_start layout, whose root is a ScrollView, to typed fields for three cards, the
 * ll_sketches container and two text views. inflate builds R.layout.dialog_start and passes the
 * root to bind. bind looks up the six ids in a fixed order and stops at the first one it cannot
 * find with a NullPointerException naming it. getRoot returns the ScrollView that inflate or the
 * caller supplied.
 */
package com.norbero.camjam.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.norbero.camjam.R;
import com.google.android.material.card.MaterialCardView;

public final class DialogStartBinding {
  /**
   * Unlike the LinearLayout roots of the other bindings, this root is a ScrollView, so bind
   * requires the layout's top element to be one.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialCardView cardPlan;

  @NonNull
  public final MaterialCardView cardSong;

  @NonNull
  public final MaterialCardView cardVideos;

  @NonNull
  public final LinearLayout llSketches;

  @NonNull
  public final TextView tvPlan;

  @NonNull
  public final TextView tvPlanNote;

  private DialogStartBinding(@NonNull ScrollView rootView, @NonNull MaterialCardView cardPlan,
      @NonNull MaterialCardView cardSong, @NonNull MaterialCardView cardVideos,
      @NonNull LinearLayout llSketches, @NonNull TextView tvPlan, @NonNull TextView tvPlanNote) {
    this.rootView = rootView;
    this.cardPlan = cardPlan;
    this.cardSong = cardSong;
    this.cardVideos = cardVideos;
    this.llSketches = llSketches;
    this.tvPlan = tvPlan;
    this.tvPlanNote = tvPlanNote;
  }

  /**
   * Returns the inflated or bound root itself, never the parent passed to inflate.
   */
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogStartBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the root stays unattached, and its XML layout parameters are not resolved.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogStartBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps inflate returning the new root instead of parent, and the view is then attached
    // by hand. parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_start, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogStartBinding bind(@NonNull View rootView) {
    // A missing view leaves its id in id and jumps to the error below.
    int id;
    // Example: if card_plan and card_song exist but card_videos does not, id holds
    // R.id.card_videos at the break. The error names card_videos, and ll_sketches and the later
    // ids are not searched.
    missingId: {
      id = R.id.card_plan;
      MaterialCardView cardPlan = ViewBindings.findChildViewById(rootView, id);
      if (cardPlan == null) {
        break missingId;
      }

      id = R.id.card_song;
      MaterialCardView cardSong = ViewBindings.findChildViewById(rootView, id);
      if (cardSong == null) {
        break missingId;
      }

      id = R.id.card_videos;
      MaterialCardView cardVideos = ViewBindings.findChildViewById(rootView, id);
      if (cardVideos == null) {
        break missingId;
      }

      id = R.id.ll_sketches;
      LinearLayout llSketches = ViewBindings.findChildViewById(rootView, id);
      if (llSketches == null) {
        break missingId;
      }

      id = R.id.tv_plan;
      TextView tvPlan = ViewBindings.findChildViewById(rootView, id);
      if (tvPlan == null) {
        break missingId;
      }

      id = R.id.tv_plan_note;
      TextView tvPlanNote = ViewBindings.findChildViewById(rootView, id);
      if (tvPlanNote == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a ScrollView. This is checked only after all
      // six lookups have succeeded.
      return new DialogStartBinding((ScrollView) rootView, cardPlan, cardSong, cardVideos,
          llSketches, tvPlan, tvPlanNote);
    }
    // getResourceName gives the package:type/entry form of the id for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
