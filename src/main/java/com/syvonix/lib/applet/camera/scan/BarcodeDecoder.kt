/*
 * Decodes barcodes from raw ARGB pixel frames using one ZXing MultiFormatReader whose allowed
 * formats are fixed at construction. The flags select the linear (1D) symbologies, QR codes, or
 * both. Each frame goes through a luminance source and a hybrid binarizer before decoding, and the
 * result is null when nothing is found.
 */
package com.syvonix.lib.applet.camera.scan

import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.Result
import com.google.zxing.common.HybridBinarizer

class BarcodeDecoder(oneD: Boolean = true, qrCode: Boolean = true) {

    private val reader = MultiFormatReader()

    init {
        val hints = mutableListOf<BarcodeFormat>()
        if (oneD) {
            hints.addAll(
                    arrayListOf(
                            BarcodeFormat.UPC_A, BarcodeFormat.UPC_E,
                            BarcodeFormat.EAN_13, BarcodeFormat.EAN_8,
                            BarcodeFormat.RSS_14, BarcodeFormat.RSS_EXPANDED,
                            BarcodeFormat.CODE_39, BarcodeFormat.CODE_93, BarcodeFormat.CODE_128,
                            BarcodeFormat.ITF, BarcodeFormat.CODABAR
                    )
            )
        }
        if (qrCode) {
            hints.add(BarcodeFormat.QR_CODE)
        }

        // Hints are set once here, and decodeWithState reuses them for every frame instead of
        // taking them per call.
        reader.setHints(
                mapOf(
                    DecodeHintType.POSSIBLE_FORMATS to hints,
                    DecodeHintType.CHARACTER_SET to Charsets.UTF_8
                )
        )
    }

    fun decodePixels(width: Int, height: Int, pixels: IntArray): Result? {
        val source = RGBLuminanceSource(width, height, pixels)
        val bitmap = BinaryBitmap(HybridBinarizer(source))

        // Any failure yields null, including ZXing's exception for a frame with no code. reset
        // runs on both paths so reader state does not carry over into the next frame.
        val result = try {
            reader.decodeWithState(bitmap)
        } catch (t: Throwable) {
            reader.reset()
            return null
        }
        reader.reset()
        return result
    }
}
