package com.jetbrains.toolbox

private val strings = arrayOf(
    "l@ic_PJ_6("
)

fun filenameFromUrl(url: String): String
    = url.substringAfterLast('/').let {
        if (it.contains('?')) it.substringBeforeLast('?') else it
    }.replace(Regex(strings[0]), "")
