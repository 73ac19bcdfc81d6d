/*
 * Turns the image at a content Uri into a base64 JPEG string. It decodes the image, crops a
 * centred square, scales it to 512×512, compresses it at quality 86 and encodes it without line
 * breaks.
 */
package br.com.zenteria.h6notas.ui

import android.net.Uri

/** Downscale pra 512px e comprime em JPEG — base64 levinho. */
internal fun encodeAvatar(context: android.content.Context, uri: Uri): String {
    val src = context.contentResolver.openInputStream(uri)!!.use {
        android.graphics.BitmapFactory.decodeStream(it)
    } ?: throw IllegalArgumentException("Não foi possível ler esta imagem")
    // recorta quadrado central
    val size = minOf(src.width, src.height)
    // For example, a 1200×800 image gives size 800, an x offset of 200 and a y offset of 0.
    val sq = android.graphics.Bitmap.createBitmap(src, (src.width - size) / 2, (src.height - size) / 2, size, size)
    val scaled = android.graphics.Bitmap.createScaledBitmap(sq, 512, 512, true)
    val out = java.io.ByteArrayOutputStream()
    scaled.compress(android.graphics.Bitmap.CompressFormat.JPEG, 86, out)
    return android.util.Base64.encodeToString(out.toByteArray(), android.util.Base64.NO_WRAP)
}
