/*
 * Defines the app's colours and fonts: a fixed list of accent palettes, a custom accent built from
 * a hex string, colour and brush getters that switch with the current theme, and the Material3
 * light and dark schemes with Vazirmatn typography. currentAccent uses ThemeState.customAccent
 * only when ThemeState.accentId is "__custom" and that accent is non-null. Otherwise it looks the
 * id up in ACCENT_THEMES. The surface, text and accent getters read ThemeState again on every
 * access, while the brand colours and the two Material schemes are fixed values. EldenTheme picks
 * one of those schemes. friendlyError turns error codes into Persian messages.
 */
package net.garvavik.android.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import net.garvavik.android.R

/**
 * One accent palette: [globe] is the accent colour itself and [globeLight] its pale tint; [orb1],
 * [orb2] and [orb3] are the stops of the accent's swatch gradient, and [orb2] also ends
 * [accentBrush].
 */
data class AccentTheme(
    val id: String,
    val faName: String,
    val enName: String,
    val globe: Color,
    val globeLight: Color,
    val orb1: Color,
    val orb2: Color,
    val orb3: Color,
)

/**
 * Order matters here, because accentOf falls back to index 0, which is violet. Ids are compared
 * exactly, so an unknown or differently cased id also yields violet.
 */
val ACCENT_THEMES: List<AccentTheme> = listOf(
    AccentTheme("violet", "بنفش", "Violet", Color(0xFFA77BFF), Color(0xFFE9D6FF), Color(0xFF8A5BFF), Color(0xFFE15BFF), Color(0xFF5B6BFF)),
    AccentTheme("iridescent", "فیروزه‌ای", "Teal", Color(0xFF18C7A2), Color(0xFF7CFFE9), Color(0xFF2FE0B8), Color(0xFF8A5BFF), Color(0xFFFF5BC4)),
    AccentTheme("sunset", "نارنجی", "Orange", Color(0xFFFF8E5B), Color(0xFFFFE6D0), Color(0xFFFF7A59), Color(0xFFFF5B9E), Color(0xFFFFB85B)),
    AccentTheme("cyan", "آبی", "Blue", Color(0xFF3FD0F5), Color(0xFFD6F7FF), Color(0xFF22D3EE), Color(0xFF3A7BFF), Color(0xFF2FE0B8)),
)

/** Parses "#RGB" / "#RRGGBB" (leading '#' optional) into an opaque color, or null if invalid. */
fun parseHexColor(hex: String): Color? {
    /**
     * trim removes surrounding whitespace, and removePrefix strips only one leading '#'. So "
     * #abc " becomes "abc".
     */
    var s = hex.trim().removePrefix("#")
    when (s.length) {
        // Shorthand form doubles each digit, so "abc" becomes "aabbcc". Any length other than 3 or
        // 6 is rejected before parsing.
        3 -> s = s.map { "$it$it" }.joinToString("")
        6 -> {}
        else -> return null
    }
    return try {
        // The "FF" prefix makes the colour fully opaque. For example, "#1a2" becomes "11aa22" and
        // then 0xFF11AA22. toLong throws on a non-hex character, and the catch turns that into
        // null.
        Color(("FF" + s).toLong(16))
    } catch (e: Exception) {
        null
    }
}

/**
 * Moves each channel toward white by fraction f: f = 0 keeps the colour and f = 1 gives white. For
 * example, with red 0.2 and f = 0.55, the new red is 0.2 + 0.8 × 0.55 = 0.64. Alpha is forced to 1
 * whatever the input alpha was.
 */
private fun lighten(c: Color, f: Float): Color = Color(
    red = c.red + (1f - c.red) * f, green = c.green + (1f - c.green) * f,
    blue = c.blue + (1f - c.blue) * f, alpha = 1f,
)

/** Build a custom accent from a single hex color. */
fun accentFromHex(hex: String): AccentTheme? {
    // An invalid hex gives a null accent. The id "__custom" is the value currentAccent checks for.
    // globe, orb1 and orb3 are the picked colour itself, globeLight is 55% toward white, and orb2
    // is 18% toward white. So accentBrush fades from the colour to a slightly lighter tint of it.
    val c = parseHexColor(hex) ?: return null
    return AccentTheme(
        "__custom", "دلخواه", "Custom",
        c, lighten(c, 0.55f),
        c, lighten(c, 0.18f),
        c,
    )
}

/** Resolve an accent by id, falling back to the default (Violet). */
fun accentOf(id: String): AccentTheme = ACCENT_THEMES.firstOrNull { it.id == id } ?: ACCENT_THEMES[0]

/**
 * Active accent — either the built-in theme or the user's custom (hex) one.
 * Read INSIDE composable bodies so it recomposes on theme changes.
 */
val currentAccent: AccentTheme
    get() = (ThemeState.customAccent?.takeIf { ThemeState.accentId == "__custom" } ?: accentOf(ThemeState.accentId))

// ── Theme-aware palette accessors ─────────────────
// The accent and the surface/text colors read the live ThemeState so they flip
// on dark/light toggle + recompose; brand colors are fixed.
val accent: Color get() = currentAccent.globe      // primary accent
/**
 * Brand and status colours are plain vals, so they are the same in light and dark mode.
 */
val BrandCyan: Color = Color(0xFF4FB6FF)
val BrandBlue: Color = Color(0xFF4F8CFF)
val BrandIndigo: Color = Color(0xFF6C5CE7)
val BrandPurple: Color = Color(0xFF3A1C9E)
val Ok: Color = Color(0xFF2BB985)
val Danger: Color = Color(0xFFE5484D)

// Textures & Gradients
val TealBrush: Brush = Brush.linearGradient(listOf(Color(0xFF4FE6C0), Color(0xFF1E9E8C)))
/**
 * A getter, so every read builds a new two-stop gradient from the accent that is current at that
 * moment.
 */
val accentBrush: Brush get() = Brush.linearGradient(listOf(currentAccent.globe, currentAccent.orb2))
val OnAccent: Color = Color(0xFF0B0A1F)
val BrandBrush: Brush = Brush.linearGradient(listOf(BrandCyan, BrandIndigo, BrandPurple))
val BrandTeal = Color(0xFF18C7A2)

// Surfaces / text — THEME AWARE (light | dark).
val ink: Color get() = if (ThemeState.dark) Color(0xFF070B18) else Color(0xFFEDF1F8)
val ink2: Color get() = if (ThemeState.dark) Color(0xFF0C1226) else Color(0xFFFFFFFF)
val surface1: Color get() = if (ThemeState.dark) Color(0xFF141B33) else Color(0xFFFFFFFF)
/**
 * The alpha byte is low on both sides: a faint white line on dark surfaces and a faint black line
 * on light ones.
 */
val hair: Color get() = if (ThemeState.dark) Color(0x14FFFFFF) else Color(0x14000000)
val textHi: Color get() = if (ThemeState.dark) Color(0xFFEAEEFF) else Color(0xFF101A2B)
val textMid: Color get() = if (ThemeState.dark) Color(0xFF9AA3CC) else Color(0xFF5A6680)
/**
 * The dark gradient ends at the dark ink colour, and the light gradient ends at the light scheme's
 * background. This lets the bottom of the screen blend into the plain background.
 */
val homeBgBrush: Brush get() = if (ThemeState.dark) Brush.verticalGradient(
    listOf(Color(0xFF0B2E31), Color(0xFF091327), Color(0xFF070B18)))
    else Brush.verticalGradient(listOf(Color(0xFFDDF3EE), Color(0xFFEAF0F8), Color(0xFFF3F6FB)))
// Secondary backdrop gradient.
val backgroundBrush: Brush get() = if (ThemeState.dark) Brush.verticalGradient(
    listOf(Color(0xFF0B1430), Color(0xFF070B18), Color(0xFF070B18)))
    else Brush.verticalGradient(listOf(Color(0xFFE7EDF7), Color(0xFFF3F6FB), Color(0xFFF3F6FB)))

/**
 * background, onBackground and surface repeat the dark values of ink, textHi and surface1. These
 * schemes are fixed vals, so theme switching happens by choosing the whole scheme in EldenTheme.
 */
private val DarkColors = darkColorScheme(
    primary = BrandBlue,
    onPrimary = Color.White,
    secondary = BrandIndigo,
    background = Color(0xFF070B18),
    onBackground = Color(0xFFEAEEFF),
    surface = Color(0xFF141B33),
    onSurface = Color(0xFFEAEEFF),
    surfaceVariant = Color(0xFF1B2240),
    error = Danger,
)
// Material3 light scheme.
private val LightColors = lightColorScheme(
    primary = BrandBlue,
    onPrimary = Color.White,
    secondary = BrandIndigo,
    background = Color(0xFFF3F6FB),
    onBackground = Color(0xFF101A2B),
    surface = Color(0xFFFFFFFF),
    onSurface = Color(0xFF101A2B),
    surfaceVariant = Color(0xFFE4E9F2),
    error = Danger,
)

/** ELDEN typography — bundled Vazirmatn. */
val Vazir = FontFamily(
    Font(R.font.vazirmatn_regular, FontWeight.Normal),
    Font(R.font.vazirmatn_medium, FontWeight.Medium),
    Font(R.font.vazirmatn_bold, FontWeight.Bold),
    Font(R.font.vazirmatn_black, FontWeight.Black),
)
/**
 * Built once at file initialisation from the default Typography. It must stay below Vazir, because
 * top-level properties in a file initialise in textual order.
 */
private val EldenTypography: Typography = Typography().withFont(Vazir)

/**
 * Copies all fifteen Material3 text styles and replaces only fontFamily, so default sizes, weights
 * and line heights are kept.
 */
private fun Typography.withFont(ff: FontFamily) = copy(
    displayLarge = displayLarge.copy(fontFamily = ff),
    displayMedium = displayMedium.copy(fontFamily = ff),
    displaySmall = displaySmall.copy(fontFamily = ff),
    headlineLarge = headlineLarge.copy(fontFamily = ff),
    headlineMedium = headlineMedium.copy(fontFamily = ff),
    headlineSmall = headlineSmall.copy(fontFamily = ff),
    titleLarge = titleLarge.copy(fontFamily = ff),
    titleMedium = titleMedium.copy(fontFamily = ff),
    titleSmall = titleSmall.copy(fontFamily = ff),
    bodyLarge = bodyLarge.copy(fontFamily = ff),
    bodyMedium = bodyMedium.copy(fontFamily = ff),
    bodySmall = bodySmall.copy(fontFamily = ff),
    labelLarge = labelLarge.copy(fontFamily = ff),
    labelMedium = labelMedium.copy(fontFamily = ff),
    labelSmall = labelSmall.copy(fontFamily = ff),
)

@Composable
fun EldenTheme(content: @Composable () -> Unit) {
    // The scheme is chosen from ThemeState.dark each time this runs. The typography is the same
    // single instance in both modes.
    MaterialTheme(
        colorScheme = if (ThemeState.dark) DarkColors else LightColors,
        typography = EldenTypography,
        content = content,
    )
}

/** Translate server/framework errors to friendly Persian. */
fun friendlyError(msg: String?): String {
    // A null message maps to a generic "unknown error" text instead of an empty string.
    if (msg == null) return "خطای ناشناخته."
    // The map is rebuilt on every call. Keys must match the whole message exactly and
    // case-sensitively, so "Invalid credentials" matches but "invalid credentials" does not.
    val map = mapOf(
        "network_error" to "اتصال به سرور برقرار نشد. اینترنت/دامنه را بررسی کن.",
        "Invalid credentials" to "نام کاربری یا رمز عبور اشتباه است.",
        "captcha_required" to "برای ادامه، کدِ تصویر را وارد کن.",
        "expired" to "اعتبار حساب به پایان رسیده است.",
        "disabled" to "این حساب غیرفعال شده است.",
        "inactive" to "این حساب فعال نیست.",
        "device_limit_reached" to "سقف دستگاه‌های آنلاین پر است.",
        "server_unavailable" to "این سرور در دسترس نیست.",
        "no_refresh_token" to "نشست منقضی شده؛ دوباره وارد شو.",
        "invalid" to "اعتبار حساب باطل شد.",
        "traffic_exceeded" to "سقف حجم مصرفت تمام شد.",
        "vip_traffic_exceeded" to "سقف حجم سرورهای VIP تمام شد؛ از سرورهای عادی استفاده کن یا حجم VIP بخر.",
        "vip_required" to "این سرور ویژه (VIP) است و در پلن شما نیست.",
        "session_revoked" to "مدیر، نشست همه‌ی دستگاه‌هایت را بست؛ دوباره وارد شو.",
        "panel_unreachable" to "ارتباط با پنل قطع شد؛ برای امنیت، اتصال بسته شد.",
        "session_expired" to "نشست شما در پنل بسته شد؛ دوباره وصل شو.",
        "vpn_establish_failed" to "راه‌اندازی تونل VPN ناموفق بود.",
        "vpn_permission_denied" to "اجازه‌ی VPN داده نشد.",
        "core_start_failed" to "هسته‌ی اتصال راه نیفتاد. لینک سرور را بررسی کن.",
        "invalid_config" to "لینک سرور نامعتبر است.",
        "connect_failed" to "اتصال ناموفق بود. دوباره تلاش کن.",
        "invalid_code" to "کد نامعتبر است.",
        "code_expired" to "این کد منقضی شده است.",
        "code_used_up" to "ظرفیت این کد پر شده است.",
        "already_redeemed" to "این کد را قبلاً استفاده کرده‌ای.",
        "insufficient_funds" to "موجودی کیف‌پول کافی نیست؛ اول شارژ کن.",
        "gateway_disabled" to "درگاه پرداخت فعلاً غیرفعال است.",
        "gateway_error" to "ارتباط با درگاه پرداخت برقرار نشد. دوباره تلاش کن.",
        "amount_out_of_range" to "مبلغ خارج از محدوده مجاز است.",
        "amount_invalid" to "این پلن رایگان است و نیازی به پرداخت ندارد.",
        "free_plan_already_used" to "پلن رایگان را قبلاً یک بار فعال کرده‌ای.",
        "already_reserved" to "از قبل یک پلن رزروشده داری؛ بعد از فعال‌شدنش می‌توانی دوباره رزرو کنی.",
        "plan_not_found" to "این پلن موجود نیست.",
    )
    // An unmapped message is returned unchanged, so any server or exception text without an entry
    // is shown to the user as is.
    return map[msg] ?: msg
}
