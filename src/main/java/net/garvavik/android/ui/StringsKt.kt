@file:JvmName("StringsKt")

package net.garvavik.android.ui

// Generic bilingual picker: returns the Persian string by default, or the
// English one when the language is "en".
fun tr(lang: String, fa: String, en: String): String =
    if (lang == "en") en else fa
