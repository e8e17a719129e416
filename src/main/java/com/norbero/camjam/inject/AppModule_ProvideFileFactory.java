package com.norbero.camjam.inject;

import android.content.Context;

import dagger.internal.Preconditions;
import dagger.internal.Provider;

import java.io.File;

public abstract class AppModule_ProvideFileFactory implements Provider<File> {
  /**
   * A null result from provideFile throws NullPointerException here rather than being injected.
   */
  public static File provideFile(AppModule instance, Context context) {
    return Preconditions.checkNotNullFromProvides(instance.provideFile(context));
  }

}
