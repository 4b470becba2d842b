/*
 * Supplies an Indication that returns one shared instance for any interaction source, so
 * interactions show no visual feedback.
 */
package jewel

import androidx.compose.foundation.Indication
import androidx.compose.foundation.IndicationInstance
import androidx.compose.foundation.interaction.InteractionSource

object NoIndication : Indication {
    @androidx.compose.runtime.Composable
    override fun rememberUpdatedInstance(source: InteractionSource): IndicationInstance {
        return NoIndicationInstance
    }
}
