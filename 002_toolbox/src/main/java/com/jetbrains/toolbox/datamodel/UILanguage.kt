package com.jetbrains.toolbox.datamodel

import java.util.Locale
import kotlinx.serialization.Serializable

/** Languages the UI is translated to; [toString] is the locale's language tag. */
@Serializable
enum class UILanguage(val locale: Locale) {
    EN(Locale.ENGLISH),
    ES_ES(Locale.forLanguageTag("es-ES")),
    RU(Locale.forLanguageTag("ru")),
    ZH_CN(Locale.forLanguageTag("zh-CN")),
    DE(Locale.GERMAN),
    JA(Locale.JAPANESE),
    KO(Locale.KOREAN),
    FR(Locale.FRENCH),
    PT_BR(Locale.forLanguageTag("pt-BR"));

    override fun toString(): String = locale.toLanguageTag()
}
