package lib.monmonja.library.extensions

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri

/**
 * Decodes the image at uri and scales it to the given height, keeping its aspect ratio.
 */
fun getBitmapAndScaleWithHeight(context: Context, uri: Uri, height: Int): Bitmap {
    val bitmap = context.contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it) }
    return Bitmap.createScaledBitmap(bitmap, bitmap.width * height / bitmap.height, height, true)
}
