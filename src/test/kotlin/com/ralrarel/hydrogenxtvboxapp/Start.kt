/*
 * A single Robolectric test that resolves an activity class through the package manager, builds it
 * through setup, settles its decor view, then prints the shown texts and saves a bitmap of that
 * view.
 */
package com.ralrarel.hydrogenxtvboxapp

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start in its host, Robolectric: `mvn test -Dtest=Start [-Dstart=tvguide]`. Loads the
 * sample catalogue, launches the named activity through the manifest (the launcher by default),
 * prints the texts the screen shows and writes a picture of it to target/start-NAME.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land")
class Start {

    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        Screens.loadCatalogue(context, File("stubs/sample/catalogue.json"))
        // The name comes from the start.activity system property, lowercased; unset or "dashboard"
        // both take the launcher intent, and any other name is matched against the manifest.
        val name = System.getProperty("start.activity").orEmpty().lowercase()
        val intent = if (name.isEmpty() || name == "dashboard") {
            context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        } else {
            val activities = context.packageManager
                .getPackageInfo(context.packageName, PackageManager.GET_ACTIVITIES).activities!!
            // A name matches when the activity's lowercased simple class name starts with it, and
            // the first in manifest order wins: "tvguide" picks TVGuideActivity because
            // "tvguideactivity" begins with "tvguide".
            val found = activities.firstOrNull { it.name.substringAfterLast('.').lowercase().startsWith(name) }
                ?: error("no activity named $name in the manifest: " + activities.joinToString { it.name })
            Intent(Intent.ACTION_MAIN).setClassName(context, found.name)
        }
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        val root = activity.window.decorView
        Screens.settle(root)

        println("== " + type.simpleName + " shows:")
        Screens.visibleTexts(root).forEach { println("  $it") }
        // The size is the decor view's after setup and settling; Bitmap.createBitmap throws if
        // either side is zero.
        val picture = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(picture))
        // An unset name gives start-dashboard.png; the target folder must already exist, or
        // opening the stream throws.
        val file = File("target/start-${name.ifEmpty { "dashboard" }}.png")
        file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== picture: ${file.path}")
    }
}
