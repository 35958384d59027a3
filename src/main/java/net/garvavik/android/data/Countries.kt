package net.garvavik.android.data

/**
 * Keys are lowercase because isoFromFlag lowercases its result before lookup; codes not listed
 * yield null.
 */
private val ISO_COUNTRY = mapOf(
    "de" to "Germany", "fr" to "France", "at" to "Austria", "it" to "Italy",
    "us" to "United States", "gb" to "United Kingdom", "nl" to "Netherlands",
    "se" to "Sweden", "fi" to "Finland", "no" to "Norway", "dk" to "Denmark",
    "ch" to "Switzerland", "es" to "Spain", "pt" to "Portugal", "pl" to "Poland",
    "cz" to "Czechia", "ro" to "Romania", "bg" to "Bulgaria", "gr" to "Greece",
    "ie" to "Ireland", "be" to "Belgium", "lu" to "Luxembourg", "ca" to "Canada",
    "jp" to "Japan", "sg" to "Singapore", "hk" to "Hong Kong", "kr" to "South Korea",
    "in" to "India", "ae" to "UAE", "tr" to "Turkey", "ru" to "Russia", "ua" to "Ukraine",
    "au" to "Australia", "br" to "Brazil", "za" to "South Africa", "ir" to "Iran",
    "am" to "Armenia", "ge" to "Georgia", "az" to "Azerbaijan", "kz" to "Kazakhstan",
    "qa" to "Qatar", "om" to "Oman", "il" to "Israel", "cy" to "Cyprus",
    "hu" to "Hungary", "sk" to "Slovakia", "si" to "Slovenia", "hr" to "Croatia",
    "rs" to "Serbia", "ee" to "Estonia", "lv" to "Latvia", "lt" to "Lithuania",
    "is" to "Iceland", "mt" to "Malta", "li" to "Liechtenstein", "md" to "Moldova",
    "by" to "Belarus", "mx" to "Mexico", "ar" to "Argentina", "cl" to "Chile",
    "tw" to "Taiwan", "my" to "Malaysia", "th" to "Thailand", "id" to "Indonesia",
    "vn" to "Vietnam", "ph" to "Philippines",
)

/** Two-letter ISO code from a regional-indicator flag emoji (lowercase), else null. */
fun isoFromFlag(flag: String?): String? {
    // Trimming matters because a flag is exactly two code points; surrounding whitespace would
    // otherwise fail the size check. Null input and null-safe calls both end in the early return.
    val cps = flag?.trim()?.codePoints()?.toArray() ?: return null
    if (cps.size != 2) return null
    // Regional indicators run from U+1F1E6 (A) to U+1F1FF (Z); anything outside, such as a
    // variation selector or plain letters, is rejected.
    if (cps.any { it < 0x1F1E6 || it > 0x1F1FF }) return null
    // Each indicator maps back to a letter by offset: U+1F1E9 U+1F1EA gives 3 and 4, so "DE",
    // returned as "de".
    return cps.joinToString("") { (it - 0x1F1E6 + 'A'.code).toChar().toString() }
        .lowercase()
}

/** English country display name from a flag emoji, else null. */
fun countryFromFlag(flag: String?): String? = isoFromFlag(flag)?.let { ISO_COUNTRY[it] }

/**
 * Best ISO code for a server entry: prefer the flag emoji, then the `flag` field if it is
 * already a two-letter code, then the `country` field if it is one.
 */
fun isoCode(flag: String?, country: String?): String? =
    isoFromFlag(flag)
        ?: flag?.trim()?.takeIf { it.matches(Regex("^[A-Za-z]{2}$")) }?.lowercase()
        ?: country?.trim()?.takeIf { it.matches(Regex("^[A-Za-z]{2}$")) }?.lowercase()
