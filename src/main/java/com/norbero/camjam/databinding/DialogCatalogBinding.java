/*
 * Binds the views of the dialog_catalog layout to typed fields. inflate builds
 * R.layout.dialog_catalog and passes the root to bind, which looks up nine child ids in order and
 * hands them, with the LinearLayout root, to the private constructor. rootView and root hold the
 * same view. An id that is not found ends binding with a NullPointerException naming it, and a
 * root that is not a LinearLayout fails with ClassCastException.
 */
package com.norbero.camjam.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.norbero.camjam.R;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public final class DialogCatalogBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnClose;

  @NonNull
  public final ImageButton btnFilter;

  @NonNull
  public final ChipGroup cgTopics;

  @NonNull
  public final TextInputEditText etSearch;

  @NonNull
  public final HorizontalScrollView hsvTopics;

  /**
   * Same view as rootView; bind casts the root instead of looking it up by id.
   */
  @NonNull
  public final LinearLayout root;

  @NonNull
  public final RecyclerView rvRecipes;

  @NonNull
  public final TextInputLayout tilSearch;

  @NonNull
  public final TextView tvEmpty;

  @NonNull
  public final TextView tvTitle;

  private DialogCatalogBinding(@NonNull LinearLayout rootView, @NonNull ImageButton btnClose,
      @NonNull ImageButton btnFilter, @NonNull ChipGroup cgTopics, @NonNull TextInputEditText etSearch,
      @NonNull HorizontalScrollView hsvTopics, @NonNull LinearLayout root,
      @NonNull RecyclerView rvRecipes, @NonNull TextInputLayout tilSearch, @NonNull TextView tvEmpty,
      @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnClose = btnClose;
    this.btnFilter = btnFilter;
    this.cgTopics = cgTopics;
    this.etSearch = etSearch;
    this.hsvTopics = hsvTopics;
    this.root = root;
    this.rvRecipes = rvRecipes;
    this.tilSearch = tilSearch;
    this.tvEmpty = tvEmpty;
    this.tvTitle = tvTitle;
  }

  @NonNull
  public static DialogCatalogBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root is left unattached and its XML layout parameters are
    // not resolved.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogCatalogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps inflate returning the new root instead of parent, and the view is then attached
    // by hand. parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_catalog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogCatalogBinding bind(@NonNull View rootView) {
    // A missing view leaves its id in id and jumps to the error below.
    int id;
    // Lookups stop at the first miss. If et_search is absent, id holds R.id.et_search at the
    // break, and hsv_topics and every later id are never searched.
    missingId: {
      id = R.id.btn_close;
      ImageButton btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.btn_filter;
      ImageButton btnFilter = ViewBindings.findChildViewById(rootView, id);
      if (btnFilter == null) {
        break missingId;
      }

      id = R.id.cg_topics;
      // The result is cast on assignment, so a view with this id that is not a ChipGroup fails
      // with ClassCastException instead of the missing-view error. The same holds for the Material
      // text-input fields below.
      ChipGroup cgTopics = ViewBindings.findChildViewById(rootView, id);
      if (cgTopics == null) {
        break missingId;
      }

      id = R.id.et_search;
      TextInputEditText etSearch = ViewBindings.findChildViewById(rootView, id);
      if (etSearch == null) {
        break missingId;
      }

      id = R.id.hsv_topics;
      HorizontalScrollView hsvTopics = ViewBindings.findChildViewById(rootView, id);
      if (hsvTopics == null) {
        break missingId;
      }

      // The cast runs before rv_recipes is looked up and throws ClassCastException if the layout
      // root is not a LinearLayout.
      LinearLayout root = (LinearLayout) rootView;

      id = R.id.rv_recipes;
      RecyclerView rvRecipes = ViewBindings.findChildViewById(rootView, id);
      if (rvRecipes == null) {
        break missingId;
      }

      id = R.id.til_search;
      TextInputLayout tilSearch = ViewBindings.findChildViewById(rootView, id);
      if (tilSearch == null) {
        break missingId;
      }

      id = R.id.tv_empty;
      TextView tvEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvEmpty == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // Reached only when all nine lookups succeeded.
      return new DialogCatalogBinding((LinearLayout) rootView, btnClose, btnFilter, cgTopics,
          etSearch, hsvTopics, root, rvRecipes, tilSearch, tvEmpty, tvTitle);
    }
    // Turns the id into its package:type/entry name for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
