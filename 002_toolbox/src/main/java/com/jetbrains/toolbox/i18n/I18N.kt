package com.jetbrains.toolbox.i18n

object I18N {
    @JvmStatic
    var cachedValue: String? = null

    init {
        if (cachedValue != null) {
            cachedValue = ""
        }
    }
}
