package compose.views

internal object KitchenSink15_1 : Function1<String, Unit> {

    // The selected value is ignored.
    override fun invoke(value: String) {
    }
}
