package com.bridabex.goservice.utils.qrScanner

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.view.SurfaceHolder
import android.view.SurfaceView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat

import com.google.android.gms.vision.CameraSource
import com.google.android.gms.vision.Detector
import com.google.android.gms.vision.barcode.Barcode
import com.google.android.gms.vision.barcode.BarcodeDetector
import com.bridabex.goservice.R
import com.bridabex.goservice.utils.ZYLog
import com.bridabex.goservice.utils.permissions.PermissionUtils

/**
 * Shows the camera preview and returns the first barcode it reads: RESULT_OK with the [Barcode]
 * under [BarcodeObject]. Extra "AutoFocus" turns on continuous focus. Without a camera or a
 * working detector the screen just stays open until the user goes back.
 */
class BarcodeCaptureActivity : AppCompatActivity(), SurfaceHolder.Callback {

    companion object {
        const val BarcodeObject = "Barcode"
    }

    private var cameraSource: CameraSource? = null
    private var surfaceHolder: SurfaceHolder? = null
    private var barcodeReturned = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_barcode_capture)
        findViewById<SurfaceView>(R.id.preview_surface).holder.addCallback(this)

        createCameraSource(intent.getBooleanExtra("AutoFocus", false))

        if (!PermissionUtils.isPermissionGranted(this, Manifest.permission.CAMERA)) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), PermissionUtils.REQUEST_CAMERA)
        }
    }

    private fun createCameraSource(autoFocus: Boolean) {
        // The detector and the camera come from Play services and the device; when either is
        // missing the screen keeps running without a preview.
        try {
            val detector = BarcodeDetector.Builder(applicationContext).build()
            detector.setProcessor(object : Detector.Processor<Barcode> {
                override fun release() {}

                // Called on the camera's frame thread.
                override fun receiveDetections(detections: Detector.Detections<Barcode>) {
                    val barcodes = detections.detectedItems
                    if (barcodes.size() > 0) {
                        val barcode = barcodes.valueAt(0)
                        runOnUiThread { returnBarcode(barcode) }
                    }
                }
            })
            if (!detector.isOperational) {
                ZYLog.log("Barcode detector is not operational")
            }
            cameraSource = CameraSource.Builder(applicationContext, detector)
                .setFacing(CameraSource.CAMERA_FACING_BACK)
                .setRequestedPreviewSize(1600, 1024)
                .setRequestedFps(15.0f)
                .setAutoFocusEnabled(autoFocus)
                .build()
        } catch (e: Throwable) {
            ZYLog.log("Barcode scanner unavailable: $e")
            cameraSource = null
        }
    }

    private fun startCameraSource() {
        val holder = surfaceHolder ?: return
        val source = cameraSource ?: return
        if (!PermissionUtils.isPermissionGranted(this, Manifest.permission.CAMERA)) return
        try {
            source.start(holder)
        } catch (e: Exception) {
            ZYLog.log("Unable to start the camera: $e")
        }
    }

    private fun returnBarcode(barcode: Barcode) {
        // Several frames can hold a barcode before the screen closes; only the first is returned.
        if (barcodeReturned) return
        barcodeReturned = true
        val data = Intent()
        data.putExtra(BarcodeObject, barcode)
        setResult(RESULT_OK, data)
        finish()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Nothing can be scanned without the camera. When it is granted, onResume starts it.
        if (requestCode == PermissionUtils.REQUEST_CAMERA && !PermissionUtils.isPermissionGranted(permissions, grantResults, Manifest.permission.CAMERA)) {
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        startCameraSource()
    }

    override fun onPause() {
        super.onPause()
        cameraSource?.stop()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Also releases the detector.
        try {
            cameraSource?.release()
        } catch (e: Exception) {
            ZYLog.log("Unable to release the camera: $e")
        }
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        surfaceHolder = holder
        startCameraSource()
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        surfaceHolder = null
        cameraSource?.stop()
    }
}
