/*
 * Wraps a shift panel laid out under a LinearLayout: three MaterialButtons, a lock checkbox, an
 * actions row, a RecyclerView of shots, a WindowTrimView and a window label. Only bind is offered,
 * so whoever owns the panel must inflate it first. bind resolves all eight children by id and
 * returns a binding that holds them as public fields.
 */
package com.norbero.camjam.databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.norbero.camjam.R;
import com.norbero.camjam.view.WindowTrimView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;

public final class ViewShiftPanelBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnDraft;

  @NonNull
  public final MaterialButton btnExport;

  @NonNull
  public final MaterialButton btnReplace;

  @NonNull
  public final MaterialCheckBox cbLock;

  @NonNull
  public final LinearLayout llActions;

  @NonNull
  public final RecyclerView rvShots;

  @NonNull
  public final WindowTrimView trim;

  @NonNull
  public final TextView tvWindow;

  private ViewShiftPanelBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton btnDraft,
      @NonNull MaterialButton btnExport, @NonNull MaterialButton btnReplace,
      @NonNull MaterialCheckBox cbLock, @NonNull LinearLayout llActions,
      @NonNull RecyclerView rvShots, @NonNull WindowTrimView trim, @NonNull TextView tvWindow) {
    this.rootView = rootView;
    this.btnDraft = btnDraft;
    this.btnExport = btnExport;
    this.btnReplace = btnReplace;
    this.cbLock = cbLock;
    this.llActions = llActions;
    this.rvShots = rvShots;
    this.trim = trim;
    this.tvWindow = tvWindow;
  }

  @NonNull
  public static ViewShiftPanelBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in field order from btn_draft to tv_window. The first null breaks out with id
    // naming that child, so later absent children go unreported.
    missingId: {
      id = R.id.btn_draft;
      MaterialButton btnDraft = ViewBindings.findChildViewById(rootView, id);
      if (btnDraft == null) {
        break missingId;
      }

      id = R.id.btn_export;
      MaterialButton btnExport = ViewBindings.findChildViewById(rootView, id);
      if (btnExport == null) {
        break missingId;
      }

      id = R.id.btn_replace;
      MaterialButton btnReplace = ViewBindings.findChildViewById(rootView, id);
      if (btnReplace == null) {
        break missingId;
      }

      id = R.id.cb_lock;
      MaterialCheckBox cbLock = ViewBindings.findChildViewById(rootView, id);
      if (cbLock == null) {
        break missingId;
      }

      id = R.id.ll_actions;
      // findChildViewById searches each direct child's subtree, so a view nested deeper, such as
      // inside ll_actions, is still found, but rootView itself is never matched.
      LinearLayout llActions = ViewBindings.findChildViewById(rootView, id);
      if (llActions == null) {
        break missingId;
      }

      id = R.id.rv_shots;
      RecyclerView rvShots = ViewBindings.findChildViewById(rootView, id);
      if (rvShots == null) {
        break missingId;
      }

      id = R.id.trim;
      WindowTrimView trim = ViewBindings.findChildViewById(rootView, id);
      if (trim == null) {
        break missingId;
      }

      id = R.id.tv_window;
      TextView tvWindow = ViewBindings.findChildViewById(rootView, id);
      if (tvWindow == null) {
        break missingId;
      }

      // The cast requires rootView to be a LinearLayout. Another root type fails with
      // ClassCastException, and only after all eight lookups have succeeded.
      return new ViewShiftPanelBinding((LinearLayout) rootView, btnDraft, btnExport, btnReplace,
          cbLock, llActions, rvShots, trim, tvWindow);
    }
    // For example, a missing tv_window yields com.norbero.camjam:id/tv_window in the message.
    // An id with no resource entry throws Resources.NotFoundException here instead.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
