/*
 * Defines one package-wide top-level string constant, VS_INSTANCE_ID_KEY.
 */
package com.jetbrains.toolbox

val VS_INSTANCE_ID_KEY: String = "L+*\u000f+,5-92#5"
