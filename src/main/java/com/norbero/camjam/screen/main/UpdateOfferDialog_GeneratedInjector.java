package com.norbero.camjam.screen.main;

/**
 * Injection entry point through which UpdateOfferDialog receives its fields.
 */
public interface UpdateOfferDialog_GeneratedInjector {
  void injectUpdateOfferDialog(UpdateOfferDialog updateOfferDialog);
}
