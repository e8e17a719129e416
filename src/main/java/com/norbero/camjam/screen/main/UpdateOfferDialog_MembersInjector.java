package com.norbero.camjam.screen.main;

import com.norbero.camjam.data.Preferences;
import com.norbero.camjam.service.AppUpdater;

/**
 * Plain field setters; the dialog's preferences and updater fields must stay non-private.
 */
public abstract class UpdateOfferDialog_MembersInjector {
  public static void injectPreferences(UpdateOfferDialog instance, Preferences preferences) {
    instance.preferences = preferences;
  }

  public static void injectUpdater(UpdateOfferDialog instance, AppUpdater updater) {
    instance.updater = updater;
  }
}
