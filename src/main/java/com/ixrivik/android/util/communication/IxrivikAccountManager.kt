/*
 * Ensures a local account with the resource-defined name and type exists. It first asks the system
 * AccountManager for accounts of that type and adds one explicitly only when none is found,
 * logging the outcome.
 */
package com.ixrivik.android.util.communication

import android.accounts.Account
import android.accounts.AccountManager
import android.content.Context

import com.bosphere.filelogger.FL
import com.ixrivik.android.R
import com.ixrivik.android.util.logging.Log

class IxrivikAccountManager(
    private val context: Context,
) {
    private val TAG = Log.getTag(IxrivikAccountManager::class.java, Log.Cat.CONTACT)
    /**
     * Fixed password stored with every account this class adds.
     */
    private val IXRIVIK_ACCOUNT_PASSWORD = "ixrivik"
    val IXRIVIK_ACCOUNT_NAME: String = context.getString(R.string.account_name)
    val IXRIVIK_ACCOUNT_TYPE: String = context.getString(R.string.account_type)

    private fun getAccountManager(): AccountManager {
        return AccountManager.get(context)
    }

    /**
     * Short-circuits, so creation runs only when no account of the type exists; true means the
     * account already existed or was just added.
     */
    fun createIxrivikAccountIfNotExists(): Boolean =
        doesIxrivikAccountExist() || createNewIxrivikAccount()

    fun createNewIxrivikAccount(): Boolean {
        val account = Account(IXRIVIK_ACCOUNT_NAME, IXRIVIK_ACCOUNT_TYPE)

        return try {
            // Returns false instead of throwing when the account cannot be added, for example when
            // it already exists; that case takes the warning branch.
            val isCreated = getAccountManager().addAccountExplicitly(account, IXRIVIK_ACCOUNT_PASSWORD, null)

            if (isCreated) {
                FL.i(TAG, "Ixrivik Account created")
            } else {
                FL.w(TAG, "Ixrivik Account creation failed. Look at previous logs to investigate")
            }

            isCreated
        } catch (e: Exception) {
            FL.e("IxrivikAccountManager", "Error IxrivikAccountManager: " + e.message)
            false
        }
    }

    /**
     * Matches on type only, so an account of this type with any name counts as existing.
     */
    fun doesIxrivikAccountExist(): Boolean = getAccountManager().getAccountsByType(IXRIVIK_ACCOUNT_TYPE).size > 0
}
