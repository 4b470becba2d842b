/*
 * Provides one shared Function1 over String that ignores its argument and does nothing, reached
 * through INSTANCE.
 */
package compose.views

@Suppress("NAME_SHADOWING", "UNCHECKED_CAST", "UNUSED_ANONYMOUS_PARAMETER", "ANONYMOUS_VALUE_PARAMETER")
internal class ComposableSingletonsKitchenSinkKt16_1 private constructor() : Function1<String, Unit> {
  override operator fun invoke(it: String) {
  }

  companion object {
    val INSTANCE: Function1<String, Unit> = ComposableSingletonsKitchenSinkKt16_1()
  }
}
