/*
 * Draws a round flag icon at a given size. CircleFlag turns the flag string into a code with
 * isoFromFlag; if that code is in SUPPORTED it paints a Canvas through drawFlag, otherwise it
 * shows a dark circle holding a centred text glyph. drawFlag picks a recipe by code. Some recipes
 * use the shared helpers hbands, vbands, nordicCross and star, and others draw rectangles and
 * circles inline. Every position is a fraction of the canvas size, so the same recipe works at any
 * size. Keep SUPPORTED and the branches of drawFlag in step, because a supported code with no
 * branch leaves the canvas blank.
 */
package net.garvavik.android.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import net.garvavik.android.data.isoFromFlag
import kotlin.math.cos
import kotlin.math.sin

/**
 * Circular vector flag for a server country (circle-cropped national flag).
 *
 * The flag value is mapped to an ISO code and the flag is drawn with shapes.
 * Anything that can't be mapped to a supported flag falls back to a neutral
 * globe monogram.
 */
@Composable
fun CircleFlag(flag: String, size: Dp) {
    // isoFromFlag may return null, and the branch below sends both null and unlisted codes to the
    // fallback.
    val iso = isoFromFlag(flag)
    Box(
        modifier = Modifier
            .size(size)
            .clip(CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        if (iso != null && iso in SUPPORTED) {
            Canvas(Modifier.fillMaxSize()) { drawFlag(iso) }
        } else {
            // Neutral globe fallback (never a misleading flag).
            Box(Modifier.fillMaxSize().background(Color(0xFF263149)), contentAlignment = Alignment.Center) {
                // The glyph size follows the icon size: for example, 40.dp gives 24.sp.
                Text("\uD83C\uDF10", fontSize = (size.value * 0.6f).sp)
            }
        }
    }
}

/**
 * Lookup is an exact string match, so only these lowercase codes get a drawn flag.
 */
private val SUPPORTED = setOf(
    "de","at","fr","it","us","fi","tr","nl","be","ru","ua","ae","om",
    "ie","es","pt","pl","hu","ro","se","ch","dk","no",
)

// ---------------------------------------------------------------------------
// Drawing recipes (relative geometry so they scale with `size`).
// ---------------------------------------------------------------------------

private fun DrawScope.hbands(colors: List<Color>) {
    val n = colors.size
    val h = size.height / n
    // The last band takes whatever height is left rather than h, so float rounding leaves no gap
    // at the bottom. For example, a height of 100 with 3 colours gives bands 33.33 tall, and the
    // third band fills the remaining 33.33 exactly. An empty list draws nothing.
    colors.forEachIndexed { i, c -> drawRect(c, Offset(0f, i * h), Size(size.width, if (i == n - 1) size.height - i * h else h)) }
}

private fun DrawScope.vbands(colors: List<Color>) {
    val n = colors.size
    val w = size.width / n
    // The same rule applies to widths: the last column takes the remaining width.
    colors.forEachIndexed { i, c -> drawRect(c, Offset(i * w, 0f), Size(if (i == n - 1) size.width - i * w else w, size.height)) }
}

/** Nordic cross: field + offset upright cross (Sweden/Norway/Denmark). */
private fun DrawScope.nordicCross(field: Color, cross: Color) {
    drawRect(field, Offset(0f, 0f), Size(size.width, size.height))
    // With a 100×100 canvas, the cross is 18 units thick. The upright runs from x=34 to x=52,
    // toward the hoist, and the bar runs from y=41 to y=59, centred vertically.
    val t = size.height * 0.18f
    val cx = size.width * 0.34f
    drawRect(cross, Offset(cx, 0f), Size(t, size.height))
    drawRect(cross, Offset(0f, (size.height - t) / 2f), Size(size.width, t))
}

private fun DrawScope.star(cx: Float, cy: Float, rOuter: Float, color: Color) {
    // The outline has 10 vertices at 36° steps, alternating between the outer radius and an inner
    // radius of 40% of it. It starts at -90°, which points straight up because screen y grows
    // downward.
    val rInner = rOuter * 0.4f
    val path = Path()
    for (i in 0 until 10) {
        val r = if (i % 2 == 0) rOuter else rInner
        val ang = Math.toRadians(-90.0 + i * 36.0)
        val x = cx + (r * cos(ang)).toFloat()
        val y = cy + (r * sin(ang)).toFloat()
        if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
    }
    path.close()
    drawPath(path, color)
}

private fun DrawScope.drawFlag(iso: String) {
    val w = size.width; val h = size.height
    // m keeps the round and square parts from stretching when the width and height differ.
    val m = minOf(w, h)
    val white = Color.White
    when (iso) {
        // Horizontal bands
        "de" -> hbands(listOf(Color(0xFF000000), Color(0xFFDD0000), Color(0xFFFFCE00)))
        "at" -> hbands(listOf(Color(0xFFED2939), white, Color(0xFFED2939)))
        "ru" -> hbands(listOf(white, Color(0xFF0039A6), Color(0xFFD52B1E)))
        "nl" -> hbands(listOf(Color(0xFFAE1C28), white, Color(0xFF21468B)))
        "hu" -> hbands(listOf(Color(0xFFCD2A3E), white, Color(0xFF436F4D)))
        "ua" -> hbands(listOf(Color(0xFF0057B7), Color(0xFFFFDD00)))
        "pl" -> hbands(listOf(white, Color(0xFFDC143C)))

        // Vertical tricolours
        "fr" -> vbands(listOf(Color(0xFF002395), white, Color(0xFFED2939)))
        "it" -> vbands(listOf(Color(0xFF009246), white, Color(0xFFCE2B37)))
        "be" -> vbands(listOf(Color(0xFF000000), Color(0xFFFDDA24), Color(0xFFEF3340)))
        "ie" -> vbands(listOf(Color(0xFF169B62), white, Color(0xFFFF883E)))
        "ro" -> vbands(listOf(Color(0xFF002B7F), Color(0xFFFCD116), Color(0xFFCE1126)))

        // Nordic crosses
        "se" -> nordicCross(Color(0xFF006AA7), Color(0xFFFECC00))
        "fi" -> {
            // Finland draws its own cross instead of calling nordicCross, so it can use different
            // proportions.
            drawRect(white, Offset(0f, 0f), Size(w, h))
            drawRect(Color(0xFF003580), Offset(0.28f * w, 0f), Size(0.2f * w, h)) // vertical
            drawRect(Color(0xFF003580), Offset(0f, 0.4f * h), Size(w, 0.2f * h)) // horizontal
        }
        "no" -> {
            // The blue cross is drawn over the white one at 8% thickness. On a square canvas of
            // side 100, the white upright spans 34 to 52 and the blue one spans 39 to 47, both
            // centred on 43.
            nordicCross(Color(0xFFBA0C2F), white)
            val t = h * 0.08f
            drawRect(Color(0xFF00205B), Offset(0.39f * w, 0f), Size(t, h))
            drawRect(Color(0xFF00205B), Offset(0f, (h - t) / 2f), Size(w, t))
        }
        "dk" -> nordicCross(Color(0xFFC8102E), white)
        "ch" -> {
            drawRect(Color(0xFFD52B1E), Offset(0f, 0f), Size(w, h))
            // Both white bars are centred. For example, on a 100 square each arm is 18 thick and
            // 55 long.
            val arm = m * 0.18f
            val len = m * 0.55f
            drawRect(white, Offset((w - arm) / 2f, (h - len) / 2f), Size(arm, len))
            drawRect(white, Offset((w - len) / 2f, (h - arm) / 2f), Size(len, arm))
        }

        // Other distinctive ones
        "tr" -> { // red field, white crescent + star
            drawRect(Color(0xFFE30A17), Offset(0f, 0f), Size(w, h))
            // The crescent is a white disc partly covered by a field-red disc with 80% of its
            // radius, shifted right by 0.3r. The star sits to its right at 62% of the width.
            val cx = w * 0.42f; val cy = h * 0.5f; val r = m * 0.23f
            drawCircle(white, r, Offset(cx, cy))
            drawCircle(Color(0xFFE30A17), r * 0.8f, Offset(cx + r * 0.3f, cy))
            star(w * 0.62f, cy, m * 0.11f, white)
        }
        "ae" -> { // red hoist + horizontal U.A.E. triband
            // The three stripes share the width right of the hoist. The last stripe takes h minus
            // two stripe heights to absorb rounding.
            val hw = w * 0.26f
            drawRect(Color(0xFFFF0000), Offset(0f, 0f), Size(hw, h))
            val bw = w - hw
            val bh = h / 3f
            drawRect(Color(0xFF00732F), Offset(hw, 0f), Size(bw, bh))
            drawRect(white, Offset(hw, bh), Size(bw, bh))
            drawRect(Color(0xFF000000), Offset(hw, 2 * bh), Size(bw, h - 2 * bh))
        }
        "om" -> { // Oman: red hoist, white / red / green stripes
            // This uses the same layout as the UAE recipe but with a 30% hoist.
            val hw = w * 0.30f
            drawRect(Color(0xFFDB161B), Offset(0f, 0f), Size(hw, h))
            val bw = w - hw
            val bh = h / 3f
            drawRect(white, Offset(hw, 0f), Size(bw, bh))
            drawRect(Color(0xFFDB161B), Offset(hw, bh), Size(bw, bh))
            drawRect(Color(0xFF008000), Offset(hw, 2 * bh), Size(bw, h - 2 * bh))
        }
        "pt" -> { // Portugal: green + red (no full coat of arms)
            // The field is split 40/60 between green and red.
            drawRect(Color(0xFF006600), Offset(0f, 0f), Size(w * 0.4f, h))
            drawRect(Color(0xFFFF0000), Offset(w * 0.4f, 0f), Size(w * 0.6f, h))
        }
        "es" -> { // Spain: red / yellow / red horizontal
            // The bands follow a 1:2:1 height ratio.
            drawRect(Color(0xFFAA151B), Offset(0f, 0f), Size(w, h * 0.25f))
            drawRect(Color(0xFFF1BF00), Offset(0f, h * 0.25f), Size(w, h * 0.5f))
            drawRect(Color(0xFFAA151B), Offset(0f, h * 0.75f), Size(w, h * 0.25f))
        }
        "us" -> { // stars & stripes, simplified
            // There are 13 stripes, and even indices are red, so the first and last stripes are
            // red. The canton covers the top 7 stripes and 46% of the width.
            val stripeH = h / 13
            for (i in 0 until 13) {
                drawRect(if (i % 2 == 0) Color(0xFFB22234) else white, Offset(0f, i * stripeH), Size(w, stripeH))
            }
            val cw = w * 0.46f
            val ch = stripeH * 7
            drawRect(Color(0xFF3C3B6E), Offset(0f, 0f), Size(cw, ch))
            // This draws a 5×5 grid of dots with a radius of 2.8% of m. The grid starts 14% into
            // the canton and steps 18% each time, so the last row and column land at 86%.
            val dot = m * 0.028f
            for (r in 0 until 5) for (c in 0 until 5) {
                drawCircle(white, dot, Offset(0.14f * cw + c * 0.18f * cw, 0.14f * ch + r * 0.18f * ch))
            }
        }
    }
}
