/*
 * Runs one launch of the app as on a fresh install. The launcher intent must resolve to
 * MainActivity, and the activity must ask for camera and microphone together. Once the grant is
 * delivered, the controller must bind the camera and show the bundled recipe's first shot. It then
 * prints the visible texts and writes a PNG of the whole window for a person to look at.
 */
package com.norbero.camjam

import android.Manifest
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.drawToBitmap
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.norbero.camjam.screen.main.MainActivity
import com.norbero.camjam.screen.main.MainViewModel
import com.norbero.camjam.service.PermProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app from its launcher on the stand-in camera, grants what it asks for and reports what the
 * first screen shows (README's start command).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    @Test
    fun launcherOpensTheCameraScreen() {
        val app = ApplicationProvider.getApplicationContext<MainApp>()
        // The double-bang fails the test at once if the manifest declares no launcher activity.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        // Runs before buildActivity so the activity finds it in place from its first lifecycle
        // call.
        installCameraStandIn(app)
        // As on a fresh install: not yet granted (Robolectric grants what the manifest asks for).
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO), asked.requestedPermissions.toList())
        // The shadow is granted first so that any permission check made inside the callback below
        // already sees the grant.
        shadowOf(app).grantPermissions(*asked.requestedPermissions)
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PERMISSION_GRANTED, PERMISSION_GRANTED))
        // ViewModelProvider on the same activity hands back the instance the activity itself
        // holds, so this is its live controller.
        val controller = ViewModelProvider(activity)[MainViewModel::class.java].controller
        // idleUntil keeps running the main looper, for up to 20 s by default, until the camera is
        // bound.
        idleUntil("the camera") { controller.isCameraBound }
        assertEquals(PermProvider.Perms(true, true), activity.permProvider.grantedPerms.value)
        // The next shot's line and hint of the bundled recipe.
        assertTrue(activity.findViewById<TextView>(R.id.tv_shot).text.startsWith("Shot 1 of 6"))
        assertTrue(activity.findViewById<TextView>(R.id.tv_hint).text.isNotBlank())
        val root = activity.window.decorView
        assertTrue(root.isShown)
        println("Screen texts: " + texts(root))
        // The path is relative to the working directory; the target folder must already exist or
        // outputStream throws.
        val png = File("target/screen.png")
        // drawToBitmap needs a laid-out view, and with GraphicsMode NATIVE Robolectric renders
        // real pixels into it.
        png.outputStream().use { root.drawToBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${png.absolutePath}")
    }

    private fun texts(view: View): List<String> = when {
        // A hidden view drops its whole subtree, since isShown is false for every child of a
        // hidden parent.
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        // Children are visited in order, so texts come out depth first as laid out in the
        // hierarchy; subclasses of TextView such as buttons are included.
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
