/*
 * Static forwarders, each making exactly one call on the object passed in and returning what that
 * call returns. They hold no state of their own. The calls cover elevation and state-list
 * animators on a floating action button, outline providers and outline invalidation on an app bar,
 * chip and shapeable image view, and autofill data from a text input layout. Others cover a
 * snackbar layout's root window insets, focus settings on a toolbar and a navigation item, and
 * permission checks and requests on the two receiving activities.
 */
package com.ralbeto.auth;

import android.animation.StateListAnimator;
import android.transition.PathMotion;
import android.view.ViewOutlineProvider;
import android.view.ViewStructure;
import android.view.WindowInsets;
import android.view.autofill.AutofillId;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.chip.Chip;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.navigation.NavigationBarItemView;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.material.transition.platform.MaterialContainerTransform;
import com.ralbeto.receiving.ReceivingActivity;
import com.ralbeto.receiving.ReceivingDocumentsActivity;

public final class QRAuthActivity$$ExternalSyntheticApiModelOutline0 {
  /**
   * Returns the translation Z, not the elevation, which m$1 returns. Because m, m_2 and m$1 all
   * take only a FloatingActionButton, they need distinct names to coexist as overloads.
   */
  public static float m(FloatingActionButton floatingActionButton) {
    return floatingActionButton.getTranslationZ();
  }

  /**
   * Returns PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED for the permission name in str,
   * as checked by the activity itself.
   */
  public static int m(ReceivingActivity receivingActivity, String str) {
    return receivingActivity.checkSelfPermission(str);
  }

  public static int m(ReceivingDocumentsActivity receivingDocumentsActivity, String str) {
    return receivingDocumentsActivity.checkSelfPermission(str);
  }

  /**
   * Pairs with the setter below: the animator read here can be handed back later to restore the
   * button's state-driven elevation changes.
   */
  public static StateListAnimator m_2(FloatingActionButton floatingActionButton) {
    return floatingActionButton.getStateListAnimator();
  }

  public static PathMotion m(MaterialContainerTransform materialContainerTransform) {
    return materialContainerTransform.getPathMotion();
  }

  /**
   * Can be null while the layout is not attached to a window.
   */
  public static WindowInsets m(BaseTransientBottomBar.SnackbarBaseLayout snackbarBaseLayout) {
    return snackbarBaseLayout.getRootWindowInsets();
  }

  public static AutofillId m(TextInputLayout textInputLayout) {
    return textInputLayout.getAutofillId();
  }

  public static void m(AppBarLayout appBarLayout, ViewOutlineProvider viewOutlineProvider) {
    appBarLayout.setOutlineProvider(viewOutlineProvider);
  }

  public static void m(MaterialToolbar materialToolbar, boolean z) {
    materialToolbar.setTouchscreenBlocksFocus(z);
  }

  public static void m(Chip chip) {
    chip.invalidateOutline();
  }

  public static void m(Chip chip, ViewOutlineProvider viewOutlineProvider) {
    chip.setOutlineProvider(viewOutlineProvider);
  }

  public static void m(FloatingActionButton floatingActionButton, StateListAnimator stateListAnimator) {
    floatingActionButton.setStateListAnimator(stateListAnimator);
  }

  public static void m(ShapeableImageView shapeableImageView) {
    shapeableImageView.invalidateOutline();
  }

  public static void m(ShapeableImageView shapeableImageView, ViewOutlineProvider viewOutlineProvider) {
    shapeableImageView.setOutlineProvider(viewOutlineProvider);
  }

  public static void m(NavigationBarItemView navigationBarItemView, boolean z) {
    navigationBarItemView.setDefaultFocusHighlightEnabled(z);
  }

  /**
   * The int is passed through unchanged as the autofill flags argument. m$1 below forwards the
   * same pair to the virtual-structure variant instead.
   */
  public static void m(TextInputLayout textInputLayout, ViewStructure viewStructure, int i) {
    textInputLayout.onProvideAutofillStructure(viewStructure, i);
  }

  /**
   * The grant result comes back later through the activity's onRequestPermissionsResult with the
   * same request code i, not as a return value here.
   */
  public static void m(ReceivingActivity receivingActivity, String[] strArr, int i) {
    receivingActivity.requestPermissions(strArr, i);
  }

  public static void m(ReceivingDocumentsActivity receivingDocumentsActivity, String[] strArr, int i) {
    receivingDocumentsActivity.requestPermissions(strArr, i);
  }

  public static float m$1(FloatingActionButton floatingActionButton) {
    return floatingActionButton.getElevation();
  }

  public static void m$1(TextInputLayout textInputLayout, ViewStructure viewStructure, int i) {
    textInputLayout.onProvideAutofillVirtualStructure(viewStructure, i);
  }
}
