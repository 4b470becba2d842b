/*
 * Wraps Win32Integration.quoteArgument as a function object, usable wherever a
 * String-to-CharSequence mapper is expected.
 */
package com.jetbrains.toolbox

internal object ArgumentQuoter : Function1<String, CharSequence> {

  override fun invoke(arg: String): CharSequence = Win32Integration.quoteArgument(arg)
}
