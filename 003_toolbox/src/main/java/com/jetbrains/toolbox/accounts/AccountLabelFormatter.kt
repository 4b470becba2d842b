/*
 * Builds an account's label by joining its provider's id with the account's own id.
 */
package com.jetbrains.toolbox.accounts

internal object AccountLabelFormatter : (Account) -> CharSequence {
    private const val LABEL_INFIX = ""

    override fun invoke(account: Account): CharSequence = "${account.provider.id}${LABEL_INFIX}${account.id}"
}
