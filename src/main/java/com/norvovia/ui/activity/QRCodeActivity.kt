package com.norvovia.ui.activity

/**
 * The scanner picked when ConfigUtils.mOpenCVQRCode is set. No OpenCV decoder is in the app, so
 * it scans as ScannerActivity does.
 */
class QRCodeActivity : ScannerActivity()
