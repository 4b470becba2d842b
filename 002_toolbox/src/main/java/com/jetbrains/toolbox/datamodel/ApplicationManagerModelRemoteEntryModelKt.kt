/*
 * Converts feed quality and product-overview records into model types, passing each text field
 * with its translated counterpart through l10nMaybe.
 */
@file:UseSerializers(FreshnessPeriod.Companion.FreshnessDateSerializer::class)
@file:JvmName("ApplicationManagerModelRemoteEntryModelKt")

package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.i18n.l10nMaybe
import kotlinx.serialization.UseSerializers

@Suppress("UsePropertyAccessSyntax")
fun ApplicationQuality.toModel(): ApplicationManagerModelApplicationQuality {
    // Arguments go positionally as description, name, then order, and order is copied unchanged.
    return ApplicationManagerModelApplicationQuality(
        l10nMaybe(description, descriptionTranslated),
        l10nMaybe(name, nameTranslated),
        order
    )
}

fun ProductOverview.toModel(): ApplicationManagerModelProductOverview {
    return ApplicationManagerModelProductOverview(
        l10nMaybe(htmlDescription, htmlDescriptionTranslated),
        additionalLinks.map {
            // A link's type is copied as is, and its name and target each go through l10nMaybe
            // with their translations.
            ApplicationManagerModelAdditionalLink(
                it.type,
                l10nMaybe(it.name, it.nameTranslated),
                l10nMaybe(it.link, it.linkTranslated)
            )
        }
    )
}
