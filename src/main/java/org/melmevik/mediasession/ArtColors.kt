/*
 * Reduces decoded cover pixels to one opaque ARGB colour: averageColor takes the plain mean of
 * every pixel, while vividColor samples a fixed grid and favours saturated pixels. Both read four
 * bytes per pixel in R, G, B, A order and ignore alpha; they share no state and can be called
 * independently.
 */
@file:JvmName("ArtColors")

package org.melmevik.mediasession

import kotlin.math.max
import kotlin.math.min

// Colour sampling on decoded RGBA cover bytes.

private const val SAMPLE = 24
/**
 * Total saturation-squared weight needed to trust the weighted mean; one fully saturated sample
 * contributes exactly 1.
 */
private const val MIN_VIVID = 2.0
private const val MIN_BRIGHTNESS = 170.0

/**
 * Mean colour of all pixels, packed as opaque ARGB (0xFF000000 | rgb), or null when there are no pixels.
 */
fun averageColor(rgba: ByteArray): Int? {
    var r = 0L
    var g = 0L
    var b = 0L
    var n = 0L
    var i = 0
    // Stops before a trailing partial pixel, so an array of 6 bytes counts only one pixel.
    while (i + 3 < rgba.size) {
        r += (rgba[i].toInt() and 0xFF).toLong()
        g += (rgba[i + 1].toInt() and 0xFF).toLong()
        b += (rgba[i + 2].toInt() and 0xFF).toLong()
        n++
        i += 4
    }
    if (n == 0L) return null
    return (0xFF shl 24) or ((r / n).toInt() shl 16) or ((g / n).toInt() shl 8) or (b / n).toInt()
}

/**
 * Samples a 24×24 grid of the cover and returns one accent colour as opaque ARGB. Each sample is
 * weighted by its saturation squared, so saturated pixels outweigh grey ones. When the total weight
 * stays below [MIN_VIVID] the cover is treated as grey and the plain mean is used instead. A result
 * darker than [MIN_BRIGHTNESS] in its brightest channel is scaled up to reach it.
 */
fun vividColor(
    rgba: ByteArray,
    width: Int,
    height: Int,
): Int {
    var wR = 0.0
    var wG = 0.0
    var wB = 0.0
    var totalWeight = 0.0
    var sumR = 0.0
    var sumG = 0.0
    var sumB = 0.0
    val samples = SAMPLE * SAMPLE
    for (sy in 0 until SAMPLE) {
        for (sx in 0 until SAMPLE) {
            // Picks the centre of each grid cell; with width 48, sx 0 maps to x 1 and sx 23 to x
            // 47.
            val x = (sx * 2 + 1) * width / (SAMPLE * 2)
            val y = (sy * 2 + 1) * height / (SAMPLE * 2)
            val i = (y * width + x) * 4
            val r = rgba[i].toInt() and 0xFF
            val g = rgba[i + 1].toInt() and 0xFF
            val b = rgba[i + 2].toInt() and 0xFF
            val mx = max(r, max(g, b))
            val mn = min(r, min(g, b))
            val sat = (mx - mn) / 255.0
            val w = sat * sat // saturation² to favour the chroma blob, not skip any floor
            wR += r * w
            wG += g * w
            wB += b * w
            totalWeight += w
            sumR += r
            sumG += g
            sumB += b
        }
    }
    // Below the threshold the weighted sums are discarded and the unweighted sums over all 576
    // samples are used instead.
    val hadChroma = totalWeight >= MIN_VIVID
    val n = if (hadChroma) totalWeight else samples.toDouble()
    val avgR = (if (hadChroma) wR else sumR) / n
    val avgG = (if (hadChroma) wG else sumG) / n
    val avgB = (if (hadChroma) wB else sumB) / n
    val mx = max(avgR, max(avgG, avgB))
    // All channels share one factor so the hue is kept: a mean of (100, 50, 20) becomes (170, 85,
    // 34), and pure black stays black.
    val scale = if (mx > 0.0 && mx < MIN_BRIGHTNESS) MIN_BRIGHTNESS / mx else 1.0
    val r = (avgR * scale).toInt().coerceIn(0, 255)
    val g = (avgG * scale).toInt().coerceIn(0, 255)
    val b = (avgB * scale).toInt().coerceIn(0, 255)
    return (0xFF shl 24) or (r shl 16) or (g shl 8) or b
}
