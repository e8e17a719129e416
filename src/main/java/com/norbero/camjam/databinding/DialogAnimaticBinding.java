/*
 * Holds typed references to the views of the dialog_animatic layout, so callers reach each view
 * through a field instead of an id lookup. inflate builds the layout from R.layout.dialog_animatic
 * and hands its root to bind. bind looks up fifteen child ids in a fixed order and passes them,
 * with the root, to the private constructor. The root must be a LinearLayout, and the private
 * rootView and the public root field both end up holding that same view. The first id that cannot
 * be found stops binding with a NullPointerException naming that resource, so a partly filled
 * binding is never returned.
 */
package com.norbero.camjam.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.norbero.camjam.R;
import com.norbero.camjam.view.CameraMoveView;

public final class DialogAnimaticBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnClose;

  @NonNull
  public final ImageButton btnPlay;

  @NonNull
  public final FrameLayout flPanel;

  @NonNull
  public final FrameLayout flStage;

  @NonNull
  public final ImageView ivBottom;

  @NonNull
  public final ImageView ivTop;

  @NonNull
  public final LinearLayout llStrip;

  /**
   * Same object as rootView: bind casts the layout root itself instead of searching for a child,
   * so there is no separate id to check for it.
   */
  @NonNull
  public final LinearLayout root;

  @NonNull
  public final SeekBar sbTime;

  @NonNull
  public final HorizontalScrollView svStrip;

  @NonNull
  public final TextView tvHint;

  @NonNull
  public final TextView tvMeta;

  @NonNull
  public final TextView tvTime;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final View vBlack;

  @NonNull
  public final CameraMoveView vMove;

  /**
   * Only bind calls this, and only after every lookup has returned a view, so no argument is null
   * in practice.
   */
  private DialogAnimaticBinding(@NonNull LinearLayout rootView, @NonNull ImageButton btnClose,
      @NonNull ImageButton btnPlay, @NonNull FrameLayout flPanel, @NonNull FrameLayout flStage,
      @NonNull ImageView ivBottom, @NonNull ImageView ivTop, @NonNull LinearLayout llStrip,
      @NonNull LinearLayout root, @NonNull SeekBar sbTime, @NonNull HorizontalScrollView svStrip,
      @NonNull TextView tvHint, @NonNull TextView tvMeta, @NonNull TextView tvTime,
      @NonNull TextView tvTitle, @NonNull View vBlack, @NonNull CameraMoveView vMove) {
    this.rootView = rootView;
    this.btnClose = btnClose;
    this.btnPlay = btnPlay;
    this.flPanel = flPanel;
    this.flStage = flStage;
    this.ivBottom = ivBottom;
    this.ivTop = ivTop;
    this.llStrip = llStrip;
    this.root = root;
    this.sbTime = sbTime;
    this.svStrip = svStrip;
    this.tvHint = tvHint;
    this.tvMeta = tvMeta;
    this.tvTime = tvTime;
    this.tvTitle = tvTitle;
    this.vBlack = vBlack;
    this.vMove = vMove;
  }

  @NonNull
  public static DialogAnimaticBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the root's layout parameters from the XML are not resolved against any
    // container, and the view is returned unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogAnimaticBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false here, even when attaching, makes inflate return the new layout root rather
    // than parent, and the view is then added by hand below. parent still decides which
    // LayoutParams type the root gets.
    View root = inflater.inflate(R.layout.dialog_animatic, parent, false);
    // parent must be non-null whenever attachToParent is true, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogAnimaticBinding bind(@NonNull View rootView) {
    // A missing view leaves its id in id and jumps to the error below.
    int id;
    // Each lookup sets id before it searches, so at a break id already names the missing view.
    // Example: if btn_close and btn_play are found but fl_panel is not, id equals R.id.fl_panel
    // when control leaves the block. The message then names fl_panel, and the ids after it are
    // never searched.
    missingId: {
      id = R.id.btn_close;
      ImageButton btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.btn_play;
      ImageButton btnPlay = ViewBindings.findChildViewById(rootView, id);
      if (btnPlay == null) {
        break missingId;
      }

      id = R.id.fl_panel;
      FrameLayout flPanel = ViewBindings.findChildViewById(rootView, id);
      if (flPanel == null) {
        break missingId;
      }

      id = R.id.fl_stage;
      FrameLayout flStage = ViewBindings.findChildViewById(rootView, id);
      if (flStage == null) {
        break missingId;
      }

      id = R.id.iv_bottom;
      ImageView ivBottom = ViewBindings.findChildViewById(rootView, id);
      if (ivBottom == null) {
        break missingId;
      }

      id = R.id.iv_top;
      ImageView ivTop = ViewBindings.findChildViewById(rootView, id);
      if (ivTop == null) {
        break missingId;
      }

      id = R.id.ll_strip;
      LinearLayout llStrip = ViewBindings.findChildViewById(rootView, id);
      if (llStrip == null) {
        break missingId;
      }

      // Throws ClassCastException if the layout root is not a LinearLayout, before any of the
      // remaining lookups run.
      LinearLayout root = (LinearLayout) rootView;

      id = R.id.sb_time;
      SeekBar sbTime = ViewBindings.findChildViewById(rootView, id);
      if (sbTime == null) {
        break missingId;
      }

      id = R.id.sv_strip;
      HorizontalScrollView svStrip = ViewBindings.findChildViewById(rootView, id);
      if (svStrip == null) {
        break missingId;
      }

      id = R.id.tv_hint;
      TextView tvHint = ViewBindings.findChildViewById(rootView, id);
      if (tvHint == null) {
        break missingId;
      }

      id = R.id.tv_meta;
      TextView tvMeta = ViewBindings.findChildViewById(rootView, id);
      if (tvMeta == null) {
        break missingId;
      }

      id = R.id.tv_time;
      TextView tvTime = ViewBindings.findChildViewById(rootView, id);
      if (tvTime == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.v_black;
      View vBlack = ViewBindings.findChildViewById(rootView, id);
      if (vBlack == null) {
        break missingId;
      }

      id = R.id.v_move;
      // The lookup result is cast to the variable's type on assignment, so a view under v_move
      // that is not a CameraMoveView fails here with ClassCastException, not with the missing-view
      // error.
      CameraMoveView vMove = ViewBindings.findChildViewById(rootView, id);
      if (vMove == null) {
        break missingId;
      }

      // Reached only when all fifteen lookups returned a view.
      return new DialogAnimaticBinding((LinearLayout) rootView, btnClose, btnPlay, flPanel,
          flStage, ivBottom, ivTop, llStrip, root, sbTime, svStrip, tvHint, tvMeta, tvTime, tvTitle,
          vBlack, vMove);
    }
    // getResourceName turns the numeric id into its package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
