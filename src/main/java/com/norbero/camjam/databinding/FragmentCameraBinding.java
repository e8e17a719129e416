/*
 * Holds the views of the fragment_camera layout: preview surfaces, an overlay with buttons and
 * texts, a GuidesView and a PlayerView. inflate expands the layout, optionally adds it to a
 * parent, and hands the root to bind. bind looks up all fourteen views in a fixed order, from
 * btn_slowmo to tv_zoom. It either returns a binding with every field set, or throws naming the
 * first id it could not find.
 */
package com.norbero.camjam.databinding;

import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBindings;

import com.norbero.camjam.R;
import com.norbero.camjam.view.GuidesView;

/**
 * Views of fragment_camera. The root must be a FrameLayout; tvHighSpeed is the TextureView that the
 * direct high-speed path draws into in place of the preview.
 */
public final class FragmentCameraBinding {
  /**
   * Returned by getRoot; bind casts the inflated root into this type.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageButton btnSlowmo;

  @NonNull
  public final ImageButton btnSwitch;

  @NonNull
  public final ImageButton btnTorch;

  @NonNull
  public final ImageButton btnZoomIn;

  @NonNull
  public final ImageButton btnZoomOut;

  @NonNull
  public final ConstraintLayout clOverlay;

  @NonNull
  public final GuidesView guides;

  @NonNull
  public final LinearLayout llHint;

  /**
   * Camera preview view; tvHighSpeed stands in for it on the high-speed path.
   */
  @NonNull
  public final PreviewView preview;

  /**
   * A Media3 PlayerView.
   */
  @NonNull
  public final PlayerView pvOnion;

  @NonNull
  public final TextureView tvHighSpeed;

  @NonNull
  public final TextView tvHint;

  @NonNull
  public final TextView tvShot;

  @NonNull
  public final TextView tvZoom;

  /**
   * Private, so every instance comes from bind with all fourteen views found.
   */
  private FragmentCameraBinding(@NonNull FrameLayout rootView, @NonNull ImageButton btnSlowmo,
      @NonNull ImageButton btnSwitch, @NonNull ImageButton btnTorch, @NonNull ImageButton btnZoomIn,
      @NonNull ImageButton btnZoomOut, @NonNull ConstraintLayout clOverlay,
      @NonNull GuidesView guides, @NonNull LinearLayout llHint, @NonNull PreviewView preview,
      @NonNull PlayerView pvOnion, @NonNull TextureView tvHighSpeed, @NonNull TextView tvHint,
      @NonNull TextView tvShot, @NonNull TextView tvZoom) {
    this.rootView = rootView;
    this.btnSlowmo = btnSlowmo;
    this.btnSwitch = btnSwitch;
    this.btnTorch = btnTorch;
    this.btnZoomIn = btnZoomIn;
    this.btnZoomOut = btnZoomOut;
    this.clOverlay = clOverlay;
    this.guides = guides;
    this.llHint = llHint;
    this.preview = preview;
    this.pvOnion = pvOnion;
    this.tvHighSpeed = tvHighSpeed;
    this.tvHint = tvHint;
    this.tvShot = tvShot;
    this.tvZoom = tvZoom;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Only this three-argument form exists here, unlike DialogRecipeBinding, so callers always state
   * a parent and whether to attach.
   */
  @NonNull
  public static FragmentCameraBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Parent only supplies layout params here. With attachToParent true it must be non-null for
    // addView.
    View root = inflater.inflate(R.layout.fragment_camera, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Called after any addView, so the lookup sees the tree however it was attached.
    return bind(root);
  }

  /**
   * Any view lookup returning null ends construction; no partial binding is ever returned.
   */
  @NonNull
  public static FragmentCameraBinding bind(@NonNull View rootView) {
    // A missing view leaves its id in id and jumps to the error below.
    int id;
    // The lookup order decides which id is reported when several views are missing.
    missingId: {
      id = R.id.btn_slowmo;
      ImageButton btnSlowmo = ViewBindings.findChildViewById(rootView, id);
      if (btnSlowmo == null) {
        break missingId;
      }

      id = R.id.btn_switch;
      ImageButton btnSwitch = ViewBindings.findChildViewById(rootView, id);
      if (btnSwitch == null) {
        break missingId;
      }

      id = R.id.btn_torch;
      ImageButton btnTorch = ViewBindings.findChildViewById(rootView, id);
      if (btnTorch == null) {
        break missingId;
      }

      id = R.id.btn_zoom_in;
      ImageButton btnZoomIn = ViewBindings.findChildViewById(rootView, id);
      if (btnZoomIn == null) {
        break missingId;
      }

      id = R.id.btn_zoom_out;
      ImageButton btnZoomOut = ViewBindings.findChildViewById(rootView, id);
      if (btnZoomOut == null) {
        break missingId;
      }

      id = R.id.cl_overlay;
      ConstraintLayout clOverlay = ViewBindings.findChildViewById(rootView, id);
      if (clOverlay == null) {
        break missingId;
      }

      id = R.id.guides;
      GuidesView guides = ViewBindings.findChildViewById(rootView, id);
      if (guides == null) {
        break missingId;
      }

      id = R.id.ll_hint;
      LinearLayout llHint = ViewBindings.findChildViewById(rootView, id);
      if (llHint == null) {
        break missingId;
      }

      id = R.id.preview;
      PreviewView preview = ViewBindings.findChildViewById(rootView, id);
      if (preview == null) {
        break missingId;
      }

      id = R.id.pv_onion;
      PlayerView pvOnion = ViewBindings.findChildViewById(rootView, id);
      if (pvOnion == null) {
        break missingId;
      }

      // Must be declared as a TextureView in the layout, since its type is checked only through
      // this typed lookup.
      id = R.id.tv_high_speed;
      TextureView tvHighSpeed = ViewBindings.findChildViewById(rootView, id);
      if (tvHighSpeed == null) {
        break missingId;
      }

      id = R.id.tv_hint;
      TextView tvHint = ViewBindings.findChildViewById(rootView, id);
      if (tvHint == null) {
        break missingId;
      }

      id = R.id.tv_shot;
      TextView tvShot = ViewBindings.findChildViewById(rootView, id);
      if (tvShot == null) {
        break missingId;
      }

      id = R.id.tv_zoom;
      TextView tvZoom = ViewBindings.findChildViewById(rootView, id);
      if (tvZoom == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout's root is not a FrameLayout.
      return new FragmentCameraBinding((FrameLayout) rootView, btnSlowmo, btnSwitch, btnTorch,
          btnZoomIn, btnZoomOut, clOverlay, guides, llHint, preview, pvOnion, tvHighSpeed, tvHint,
          tvShot, tvZoom);
    }
    // The full resource name, in package:id/entry form, which points to the view that is absent
    // from the layout.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as NullPointerException even though nothing was dereferenced, so callers cannot tell
    // it apart by type from other null errors.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
