/*
 * A predicate that keeps only providers equal to the expected one, by the provider's equals.
 */
package com.jetbrains.toolbox.accounts

private class ProviderMatcher(private val expectedProvider: AccountProvider<Account>) :
    (AccountProvider<Account>) -> Boolean {

    override operator fun invoke(provider: AccountProvider<Account>): Boolean = provider == expectedProvider
}
