/*
 * Declares a package-wide nullable int array that starts as null.
 */
package androidx.compose.ui.graphics.vector

var vectorCache: IntArray? = null
