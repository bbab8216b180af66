/*
 * Registers an account authenticator that supports no account operation: each of its seven
 * overrides throws UnsupportedOperationException instead of returning a result Bundle, so any
 * AccountManager request routed to it for accounts, tokens, credentials, properties or features
 * fails.
 */
package com.ixrivik.android.util.communication

import android.accounts.AbstractAccountAuthenticator
import android.accounts.Account
import android.accounts.AccountAuthenticatorResponse
import android.content.Context
import android.os.Bundle

class IxrivikAccountAuthenticator(context: Context) : AbstractAccountAuthenticator(context) {
    override fun editProperties(response: AccountAuthenticatorResponse, accountType: String): Bundle =
        throw UnsupportedOperationException()

    /**
     * Accounts are not created through this path; IxrivikAccountManager adds its account directly
     * with addAccountExplicitly, which does not call this method.
     */
    override fun addAccount(
        response: AccountAuthenticatorResponse,
        accountType: String,
        authTokenType: String,
        requiredFeatures: Array<out String>,
        options: Bundle,
    ): Bundle =
        throw UnsupportedOperationException()

    override fun confirmCredentials(
        response: AccountAuthenticatorResponse,
        account: Account,
        options: Bundle,
    ): Bundle =
        throw UnsupportedOperationException()

    /**
     * No auth token is issued here for any token type.
     */
    override fun getAuthToken(
        response: AccountAuthenticatorResponse,
        account: Account,
        authTokenType: String,
        options: Bundle,
    ): Bundle =
        throw UnsupportedOperationException()

    override fun getAuthTokenLabel(authTokenType: String): String =
        throw UnsupportedOperationException()

    override fun updateCredentials(
        response: AccountAuthenticatorResponse,
        account: Account,
        authTokenType: String,
        options: Bundle,
    ): Bundle =
        throw UnsupportedOperationException()

    override fun hasFeatures(response: AccountAuthenticatorResponse, account: Account, features: Array<out String>): Bundle =
        throw UnsupportedOperationException()
}
