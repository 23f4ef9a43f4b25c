package com.example.data

import android.app.Activity
import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.example.data.local.NeliDatabase
import com.example.data.local.UserAccountEntity
import com.example.standins.StandIns
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AuthenticationRepositoryTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val dao = NeliDatabase(context).mediaDao()
    private val repository = AuthenticationRepository(context, dao)

    @Before
    fun startStandIns() {
        StandIns.start()
    }

    private fun activeEmail() = runBlocking { dao.getActiveUserOnce()?.email }

    @Test
    fun aRegisteredAccountSignsInByEmailOrUsernameWithItsPasswordOnly() = runBlocking {
        assertTrue(repository.registerWithEmailAndPassword("Asha Juma", "Asha@Mail.tz", "secret1").isSuccess)
        assertEquals("asha@mail.tz", activeEmail())
        repository.signOut()
        // The same password is stored under a different salted hash for each account.
        repository.registerWithEmailAndPassword("Neema", "neema@mail.tz", "secret1").getOrThrow()
        repository.signOut()
        assertTrue(dao.getAccountByEmail("asha@mail.tz")!!.passwordHash != dao.getAccountByEmail("neema@mail.tz")!!.passwordHash)
        // A second sign-up under the same e-mail is refused and leaves the first password.
        assertTrue(repository.registerWithEmailAndPassword("Someone Else", "asha@mail.tz", "wrong-pass").isFailure)

        assertTrue(repository.signInWithPhoneNumber("asha@mail.tz", "wrong-pass").isFailure)
        assertNull(activeEmail())
        assertEquals("asha@mail.tz", repository.signInWithPhoneNumber("asha@mail.tz", "secret1").getOrThrow().email)
        assertEquals("asha@mail.tz", repository.signInWithPhoneNumber("asha juma", "secret1").getOrThrow().email)
        assertTrue(repository.signInWithPhoneNumber("nobody", "secret1").isFailure)
    }

    @Test
    fun aPhoneSignUpSignsInAgainByPhoneOrUsername() = runBlocking {
        val account = repository.signUpWithPhoneNumber("Baraka", "+255 712 345 678", "secret2").getOrThrow()
        repository.signOut()

        assertEquals(account.email, repository.signInWithPhoneNumber("255-712-345-678", "secret2").getOrThrow().email)
        assertEquals(account.email, repository.signInWithPhoneNumber("baraka", "secret2").getOrThrow().email)
        assertTrue(repository.signInWithPhoneNumber("255712345678", "secret3").isFailure)
    }

    @Test
    fun guestAndPhoneAccountsBecomeTheActiveUserUntilSignOut() = runBlocking {
        val guest = repository.signInAsGuest("Neema Ali").getOrThrow()
        assertEquals("neema_ali@guest.nelitv.online", activeEmail())
        assertTrue(repository.signInAsGuest("N").isFailure)

        val phone = repository.signInOrRegisterWithPhoneNumber("0755 111 222", "Juma", "").getOrThrow()
        assertEquals(phone.email, activeEmail())
        assertEquals(false, dao.getAccountByEmail(guest.email)?.isLoggedIn)
        // A phone account's own password signs it in by e-mail; one made without a password takes none.
        val withPassword = repository.signInOrRegisterWithPhoneNumber("0755 333 444", "Asha", "juma-pass").getOrThrow()
        assertTrue(repository.signInWithPhoneNumber(withPassword.email, "juma-pass").isSuccess)
        assertTrue(repository.signInWithPhoneNumber(phone.email, "neli_0755111222").isFailure)

        repository.signOut()
        assertNull(activeEmail())
        // The same number signs the saved account in again.
        repository.signInOrRegisterWithPhoneNumber("0755 111 222", "", "").getOrThrow()
        assertEquals(phone.email, activeEmail())
    }

    @Test
    fun switchingChangesTheActiveUserAndAFreeForeverAccountTakesNoThirdDevice() = runBlocking {
        repository.registerWithEmailAndPassword("Rehema", "rehema@mail.tz", "secret4").getOrThrow()
        dao.upsertUserAccount(UserAccountEntity(uid = "u_saved", realName = "Saved", email = "saved@mail.tz", isLoggedIn = false))
        assertEquals("saved@mail.tz", repository.switchActiveSession("saved@mail.tz").getOrThrow().email)
        assertEquals("saved@mail.tz", activeEmail())
        assertEquals(true, dao.getAccountByEmail("saved@mail.tz")?.isActive)

        // A free-forever account already signed in on two other devices.
        val registry = "${AuthRepository.RTDB_URL}/free_forever_accounts/vip_mail_tz"
        val vip = """{"email":"vip@mail.tz","displayName":"VIP","maxDevices":2,
            "devices":{"phone-a":{"deviceName":"A","lastSeenMs":1},"phone-b":{"deviceName":"B","lastSeenMs":2}}}"""
        AuthRepository.send("PUT", "$registry.json", vip)
        NeliFreeForeverAccountsManager.syncAllAccountsFromCloud(context)
        dao.upsertUserAccount(UserAccountEntity(uid = "u_vip", realName = "VIP", email = "vip@mail.tz", isLoggedIn = false))

        val refused = repository.switchActiveSession("vip@mail.tz")
        assertEquals("Akaunti hii (vip@mail.tz) imefika kikomo cha vifaa 2.", refused.exceptionOrNull()?.message)
        assertEquals("saved@mail.tz", activeEmail())

        // One device leaves: this one takes the free slot, and gives it back on sign-out.
        AuthRepository.send("DELETE", "$registry/devices/phone-b.json", null)
        assertTrue(repository.switchActiveSession("vip@mail.tz").isSuccess)
        assertEquals(2, devicesOf(registry))
        repository.signOut()
        assertEquals(1, devicesOf(registry))
    }

    private suspend fun devicesOf(registry: String): Int =
        org.json.JSONObject(AuthRepository.send("GET", "$registry/devices.json", null)!!.second).length()

    @Test
    fun googleSignInWithoutACredentialProviderOffersEmailInstead() {
        // The phone has no credential service (StandIns), so Credential Manager finds no provider.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The Firebase OAuth step runs on the main looper, which this test thread drives.
        val result = CoroutineScope(Dispatchers.IO).async { repository.signInWithGoogle(activity, forceInteractive = true) }
        while (!result.isCompleted) shadowOf(Looper.getMainLooper()).idle()
        val fallback = runBlocking { result.await() } as GoogleAutoSignInResult.UseEmailFallback
        assertEquals("getCredentialAsync no provider dependencies found - please ensure the desired provider dependencies are added", fallback.message)

        val silent = runBlocking { repository.signInWithGoogle(context) }
        assertEquals(GoogleAutoSignInResult.UseEmailFallback("No active Google session found."), silent)
        assertNull(activeEmail())
    }
}
