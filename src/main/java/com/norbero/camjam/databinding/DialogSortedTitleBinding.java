/*
 * Binds the dialog_sorted_title layout to typed fields: a LinearLayout root, the btn_sort
 * MaterialButton and the tv_title text, with getRoot returning the root. inflate builds the layout
 * and bind looks up the two ids in order. bind throws a NullPointerException naming the first id
 * it cannot find.
 */
package com.norbero.camjam.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.norbero.camjam.R;
import com.google.android.material.button.MaterialButton;

public final class DialogSortedTitleBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnSort;

  @NonNull
  public final TextView tvTitle;

  private DialogSortedTitleBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnSort, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnSort = btnSort;
    this.tvTitle = tvTitle;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogSortedTitleBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSortedTitleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false makes inflate return the new root rather than parent, and the view is then added by
    // hand. parent must be non-null if attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_sorted_title, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogSortedTitleBinding bind(@NonNull View rootView) {
    // A missing view leaves its id in id and jumps to the error below.
    int id;
    // If btn_sort is missing, tv_title is never looked up, and only btn_sort is named in the
    // error.
    missingId: {
      id = R.id.btn_sort;
      MaterialButton btnSort = ViewBindings.findChildViewById(rootView, id);
      if (btnSort == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // Throws ClassCastException if the layout root is not a LinearLayout.
      return new DialogSortedTitleBinding((LinearLayout) rootView, btnSort, tvTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
