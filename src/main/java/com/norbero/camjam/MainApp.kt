package com.norbero.camjam

import android.app.Application
import androidx.camera.camera2.Camera2Config
import androidx.camera.core.CameraXConfig
import androidx.hilt.work.HiltWorkerFactory
import androidx.work.Configuration
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.decode.VideoFrameDecoder
import coil.request.CachePolicy
import com.arthenica.ffmpegkit.FFmpegKitConfig
import com.norbero.camjam.screen.main.MainActivity
import com.norbero.camjam.service.CrashReporter
import com.google.android.material.color.DynamicColors
import dagger.hilt.android.HiltAndroidApp
import javax.inject.Inject
import timber.log.Timber

/**
 * With this form the class must extend the generated Hilt_MainApp, which performs field injection
 * in its onCreate.
 */
@HiltAndroidApp(Application::class)
class MainApp : Hilt_MainApp(), CameraXConfig.Provider, ImageLoaderFactory,
    Configuration.Provider {

    @Inject
    lateinit var workerFactory: HiltWorkerFactory

    /**
     * WorkManager builds this on demand. Reading workerFactory before injection throws, so nothing
     * may request it before super.onCreate has run. Workers then get their dependencies from Hilt.
     */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder()
            .setWorkerFactory(workerFactory)
            .build()

    override fun onCreate() {
        // Must stay first because it injects workerFactory.
        super.onCreate()

        if (BuildConfig.DEBUG) Timber.plant(Timber.DebugTree())

        CrashReporter.install(this)

        // Run at most two FFmpegKit sessions asynchronously at the same time.
        FFmpegKitConfig.setAsyncConcurrencyLimit(2)

        // Material dynamic color for every activity except MainActivity.
        DynamicColors.applyToActivitiesIfAvailable(this) { activity, _ ->
            activity !is MainActivity
        }
    }

    /**
     * CameraX configuration based on the default Camera2 implementation.
     */
    override fun getCameraXConfig(): CameraXConfig {
        return CameraXConfig.Builder.fromConfig(Camera2Config.defaultConfig()).build()
    }

    /**
     * Coil loader that can decode a frame from a video file via [VideoFrameDecoder].
     * The disk cache is disabled.
     */
    override fun newImageLoader(): ImageLoader {
        // The application context keeps the loader from holding on to an activity.
        return ImageLoader.Builder(applicationContext)
            .components {
                add(VideoFrameDecoder.Factory())
            }
            .diskCachePolicy(CachePolicy.DISABLED)
            .build()
    }
}
