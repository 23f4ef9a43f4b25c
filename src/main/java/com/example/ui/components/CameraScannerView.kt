/*
 * The scan-to-cast camera scanner: asks for the CAMERA permission, shows the back or front lens
 * through android.hardware.camera2 and reads each frame's luminance for a QR code with ZXing; the
 * first code read (the TV's receiver link or session ID) goes to onScanned. Back and Close leave
 * through onClose. Without a camera (as under Robolectric) the preview stays empty.
 */
package com.example.ui.components

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.ImageFormat
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.media.ImageReader
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.view.Surface
import android.view.TextureView
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.google.zxing.BinaryBitmap
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

@Composable
fun CameraScannerView(onScanned: (String) -> Unit, onClose: () -> Unit) {
    val context = LocalContext.current
    var hasPermission by remember {
        mutableStateOf(ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
    }
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { hasPermission = it }
    var lensFacing by remember { mutableIntStateOf(CameraCharacteristics.LENS_FACING_BACK) }
    BackHandler(onBack = onClose)

    Column(Modifier.fillMaxWidth().padding(16.dp).testTag("camera_scanner"), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onClose, content = `ComposableSingletons$CameraScannerViewKt`.`lambda$-1793619566`)
            Spacer(Modifier.weight(1f))
            IconButton(
                onClick = {
                    lensFacing = if (lensFacing == CameraCharacteristics.LENS_FACING_BACK) CameraCharacteristics.LENS_FACING_FRONT
                    else CameraCharacteristics.LENS_FACING_BACK
                },
                modifier = Modifier.testTag("camera_switch"), content = `ComposableSingletons$CameraScannerViewKt`.`lambda$2118476636`
            )
            IconButton(onClick = onClose, content = `ComposableSingletons$CameraScannerViewKt`.`lambda$-1513013047`)
        }
        if (!hasPermission) {
            Button(onClick = { permissionLauncher.launch(Manifest.permission.CAMERA) }, modifier = Modifier.testTag("camera_grant"),
                content = `ComposableSingletons$CameraScannerViewKt`.`lambda$-1207180163`)
        } else {
            val preview = remember { TextureView(context) }
            AndroidView(factory = { preview }, modifier = Modifier.fillMaxWidth().aspectRatio(3f / 4f))
            DisposableEffect(lensFacing) {
                val camera = QrCameraSession(context, lensFacing, preview, onScanned)
                onDispose { camera.close() }
            }
        }
    }
}

/** The decode step of each camera frame: its luminance (Y) plane, width × height bytes, read for a QR code. */
internal fun decodeQrFrame(luminance: ByteArray, width: Int, height: Int): String? = runCatching {
    val source = PlanarYUVLuminanceSource(luminance, width, height, 0, 0, width, height, false)
    QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text
}.getOrNull()

// One lens open through camera2: the preview draws into the TextureView and YUV frames reach
// decodeQrFrame on the session's own thread; the camera's callbacks and close() run on the main thread.
private class QrCameraSession(context: Context, private val lensFacing: Int, private val preview: TextureView, private val onScanned: (String) -> Unit) {
    private val manager = context.getSystemService(CameraManager::class.java)!!
    private val main = Handler(Looper.getMainLooper())
    private val thread = HandlerThread("qr-camera").apply { start() }
    private val handler = Handler(thread.looper)
    private val reader = ImageReader.newInstance(640, 480, ImageFormat.YUV_420_888, 2)
    private var device: CameraDevice? = null
    private var closed = false
    private var scanned = false

    init {
        reader.setOnImageAvailableListener({ frames ->
            val text = frames.acquireLatestImage()?.use { image ->
                val plane = image.planes[0]
                val luminance = ByteArray(plane.rowStride * image.height)
                plane.buffer.get(luminance, 0, minOf(luminance.size, plane.buffer.remaining()))
                decodeQrFrame(luminance, plane.rowStride, image.height)
            }
            if (text != null && !scanned) {
                scanned = true
                main.post { if (!closed) onScanned(text) }
            }
        }, handler)
        if (preview.isAvailable) open() else preview.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) = open()
            override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {}
            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture) = true
            override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}
        }
    }

    @SuppressLint("MissingPermission") // CameraScannerView opens a session only once CAMERA is granted.
    private fun open() {
        val id = manager.cameraIdList.firstOrNull { manager.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) == lensFacing } ?: return
        val texture = preview.surfaceTexture ?: return
        texture.setDefaultBufferSize(640, 480)
        val targets = listOf(Surface(texture), reader.surface)
        runCatching {
            manager.openCamera(id, object : CameraDevice.StateCallback() {
                override fun onOpened(camera: CameraDevice) {
                    if (closed) return camera.close()
                    device = camera
                    @Suppress("DEPRECATION")
                    camera.createCaptureSession(targets, object : CameraCaptureSession.StateCallback() {
                        override fun onConfigured(session: CameraCaptureSession) {
                            if (closed) return
                            val request = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply { targets.forEach(::addTarget) }
                            session.setRepeatingRequest(request.build(), null, main)
                        }
                        override fun onConfigureFailed(session: CameraCaptureSession) {}
                    }, main)
                }
                override fun onDisconnected(camera: CameraDevice) = camera.close()
                override fun onError(camera: CameraDevice, error: Int) = camera.close()
            }, main)
        }
    }

    fun close() {
        closed = true
        preview.surfaceTextureListener = null
        device?.close()
        handler.post {
            reader.close()
            thread.quitSafely()
        }
    }
}
