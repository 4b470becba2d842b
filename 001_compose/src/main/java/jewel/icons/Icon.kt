package jewel.icons

/** The receiver of the project's vector icons (jewel.icons.icon): `Icon.copy`, `Icon.settings`, ... */
object Icon
