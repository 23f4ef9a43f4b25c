/*
 * Starts the app under Robolectric, as the README's start command runs it, doing the host's part
 * only: the stand-ins for the outside servers are started (StandIns), MainActivity is built with
 * an intent made from -D properties (neli.deepLink, neli.channel, neli.movie, neli.tab), its network
 * has the capabilities of a connected phone, the main looper runs for neli.runMs milliseconds, the window is drawn to
 * neli.screenshot (a PNG) and the text on screen is printed.
 */
package com.example.launcher

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import com.example.MainActivity
import com.example.standins.StandIns
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NeliLauncher {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun start() {
        StandIns.start()
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        })
        val intent = Intent(context, MainActivity::class.java)
        System.getProperty("neli.deepLink")?.let { intent.action = Intent.ACTION_VIEW; intent.data = Uri.parse(it) }
        System.getProperty("neli.channel")?.let { intent.putExtra(MainActivity.EXTRA_CHANNEL_ID, it) }
        System.getProperty("neli.movie")?.let { intent.putExtra(MainActivity.EXTRA_MOVIE_ID, it) }
        System.getProperty("neli.tab")?.let { intent.putExtra(MainActivity.EXTRA_TAB, it) }
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val runMs = System.getProperty("neli.runMs", "8000").toLong()
        // Under the compose rule, composition's clock (the splash's wait and the animations) moves
        // with the rule's main clock, so each 10 ms step moves both without waiting in real time.
        for (elapsed in 0 until runMs step 10) {
            rule.mainClock.advanceTimeBy(10)
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
        }

        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File(System.getProperty("neli.screenshot", "target/neli-screen.png"))
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${png.absolutePath}")
        println("Text on screen:")
        composeRoots(root).forEach { printTexts(it.semanticsOwner.unmergedRootSemanticsNode) }
    }

    private fun composeRoots(view: View): List<ViewRootForTest> = when (view) {
        is ViewRootForTest -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun printTexts(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { println("  " + it.text) }
        node.children.forEach { printTexts(it) }
    }
}
