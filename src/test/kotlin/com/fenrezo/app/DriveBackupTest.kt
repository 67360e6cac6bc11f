/*
 * Robolectric test of DriveBackup against a local Drive server that the "fenrezo.drive.base"
 * property points to. Signing in, uploading, listing with pruning and downloading are checked in
 * one flow. The server's tokens are expired before list and before download, so both calls must
 * retry with a fresh token to succeed.
 */
package com.fenrezo.app

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.content.Intent
import com.google.android.gms.auth.api.signin.GoogleSignIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.DriveServer

// Drive backup into appData through the sign-in stand-in and the Drive replacement.
@RunWith(RobolectricTestRunner::class)
class DriveBackupTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private lateinit var drive: DriveServer

    @Before fun up() {
        drive = DriveServer().start()
        // The property is set before any DriveBackup call and cleared in down().
        System.setProperty("fenrezo.drive.base", drive.url)
    }

    @After fun down() { System.clearProperty("fenrezo.drive.base"); drive.stop() }

    @Test fun uploadListPruneDownloadAndRetryOnExpiredToken() {
        shadowOf(AccountManager.get(ctx)).addAccount(Account("a@x", "com.google"))
        // No account is signed in before the sign-in flow runs.
        assertNull(DriveBackup.account(ctx))
        // Building the sign-in intent and then reading a result carrying the account name and type
        // leaves that account signed in, which DriveBackup.account returns.
        DriveBackup.client(Robolectric.buildActivity(Activity::class.java).setup().get()).signInIntent
        GoogleSignIn.getSignedInAccountFromIntent(Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "a@x")
            .putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.google"))
        val acc = DriveBackup.account(ctx)!!.account!!
        for (n in 1..4) DriveBackup.upload(ctx, acc, "instamedical-$n.json", "backup $n".toByteArray())
        // Expired tokens make the first list request fail, so the result below also shows the
        // retry worked.
        drive.expireTokens()
        val files = DriveBackup.list(ctx, acc)
        // After four uploads only the three newest remain, newest first; file 1 has been pruned.
        assertEquals(listOf("instamedical-4.json", "instamedical-3.json", "instamedical-2.json"),
            (0 until files.length()).map { files.getJSONObject(it).getString("name") })
        drive.expireTokens()
        // Index 1 of the list is instamedical-3.json, so the bytes read back are "backup 3".
        assertEquals("backup 3", String(DriveBackup.download(ctx, acc, files.getJSONObject(1).getString("id"))))
    }
}
