package net.garvavik.android.data

/**
 * Iranian mobile/fixed ISP list with Persian and English names.
 */
val ISPS = listOf(
    IspEntry("irancell", "ایرانسل", "Irancell"),
    IspEntry("mci", "همراه اول", "MCI (Hamrah-e Aval)"),
    IspEntry("rightel", "رایتل", "Rightel"),
    IspEntry("shatel-mobile", "شاتل موبایل", "Shatel Mobile"),
    IspEntry("samantel", "سامانتل", "Samantel"),
    IspEntry("tci", "مخابرات", "TCI"),
    IspEntry("hiweb", "های‌وب", "HiWeb"),
    IspEntry("shatel", "شاتل", "Shatel"),
    IspEntry("parsonline", "پارس آنلاین", "ParsOnline"),
    IspEntry("asiatech", "آسیاتک", "Asiatech"),
    IspEntry("sabanet", "صبانت", "SabaNet"),
    IspEntry("pishgaman", "پیشگامان", "Pishgaman"),
    IspEntry("respina", "رسپینا", "Respina"),
    IspEntry("afranet", "افرانت", "AfraNet"),
    IspEntry("fanava", "فن‌آوا", "Fanava"),
    IspEntry("zitel", "زی‌تل", "ZiTel"),
    IspEntry("mobinnet", "مبین‌نت", "MobinNet"),
    IspEntry("sepanta", "سپنتا", "Sepanta"),
    IspEntry("datak", "داتک", "Datak"),
    IspEntry("asretelecom", "عصر تلکام", "Asre Telecom"),
    IspEntry("other", "سایر", "Other"),
)

/** True if any of the server's ISP ids is among the user's; false when either set is empty. */
fun ispMatch(serverIsps: List<String>, mine: Set<String>): Boolean =
    serverIsps.isNotEmpty() && mine.isNotEmpty() && serverIsps.any { it in mine }
