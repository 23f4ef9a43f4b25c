/*
 * The system-overlay copy of the "split-screen not supported" notice, drawn over other apps so it
 * is seen even when split-screen hides the app's window. It needs the draw-over-apps permission;
 * without it nothing is shown and the in-app notice stands alone. It removes itself after 3 s.
 */
package com.example.notifications

import android.content.Context
import android.graphics.PixelFormat
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.WindowManager
import android.widget.TextView

object NeliFloatingOverlayService {

    fun showSplitScreenOverlayToast(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || !Settings.canDrawOverlays(context)) return
        val appCtx = context.applicationContext
        val windowManager = appCtx.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val view = TextView(appCtx).apply {
            text = "Split-screen isn't supported on this device"
            setTextColor(0xFFFFFFFF.toInt())
            setBackgroundColor(0xE6202030.toInt())
            setPadding(36, 20, 36, 20)
        }
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            PixelFormat.TRANSLUCENT
        ).apply {
            gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
            y = 120
        }
        windowManager.addView(view, params)
        Handler(Looper.getMainLooper()).postDelayed({ runCatching { windowManager.removeView(view) } }, 3000)
    }
}
