package com.norbero.camjam.inject

import android.content.Context
import com.norbero.camjam.data.Preferences
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import java.io.File
import javax.inject.Singleton

/** App-wide bindings. */
@Module
@InstallIn(SingletonComponent::class)
class AppModule {
    /** The app's private files folder. */
    @Provides
    fun provideFile(@ApplicationContext context: Context): File = context.filesDir

    @Provides
    @Singleton
    fun providePreferences(@ApplicationContext context: Context): Preferences = Preferences(context)
}
