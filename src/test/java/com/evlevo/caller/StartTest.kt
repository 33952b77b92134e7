/*
 * Robolectric tests check app startup without any panel or pairing, and check that the app's
 * resources resolve. Launching MainActivity must show its actions and list headings, report
 * "Bağlantı yok" where loads fail and start CallMonitorService. It must also request the call and
 * notification permissions and open the role and overlay settings screens. The second test
 * resolves the app name, theme, launcher colour and icons through R ids.
 */
package com.evlevo.caller

import android.Manifest
import android.app.role.RoleManager
import android.content.ComponentName
import android.provider.Settings
import androidx.core.content.ContextCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun launcherShowsHomeAsksPermissionsAndStartsMonitor() {
        // Makes the call-screening role available in Robolectric's RoleManager; the role request
        // intent is checked at the end.
        shadowOf(app.getSystemService(RoleManager::class.java)).addAvailableRole(RoleManager.ROLE_CALL_SCREENING)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)

        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val ekran = act.window.decorView
        listOf("Yeni Talep", "Yeni Müşteri", "Tüm arama geçmişini gönder", "Müşteriler", "Talepler").forEach { y ->
            assertTrue(y, ekran.metinler().any { it.contains(y) })
        }
        // No stub is running, so loading fails and exactly two TextViews must read "Bağlantı yok".
        bekle { ekran.metinler().count { it == "Bağlantı yok" } == 2 }
        assertTrue(ekran.metinler().contains("Cihaz bir işletmeye bağlı değil"))

        assertEquals(ComponentName(app, CallMonitorService::class.java), shadowOf(app).nextStartedService.component)
        val izinler = shadowOf(act).lastRequestedPermission.requestedPermissions.toList()
        assertTrue(izinler.containsAll(listOf(Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ANSWER_PHONE_CALLS, Manifest.permission.POST_NOTIFICATIONS)))
        // Drains every started activity; generateSequence stops at the first null, so all intents
        // started during setup are collected.
        val acilan = generateSequence { shadowOf(act).nextStartedActivity }.map { it.action }.toList()
        assertTrue(acilan.toString(), acilan.containsAll(listOf(RoleManager.ACTION_REQUEST_ROLE, Settings.ACTION_MANAGE_OVERLAY_PERMISSION)))
    }

    @Test
    fun ownResourcesResolveAtRJavaIds() {
        assertEquals("Evlevo Caller", app.getString(R.string.app_name))
        assertEquals("Theme.CallInfo", app.resources.getResourceEntryName(R.style.Theme_CallInfo))
        // toInt is needed because 0xFF0D9488 is a Long literal, beyond the Int range.
        assertEquals(0xFF0D9488.toInt(), app.getColor(R.color.ic_launcher_background))
        // Each launcher and caller drawable must load without returning null.
        listOf(R.drawable.ic_caller, R.mipmap.ic_launcher, R.mipmap.ic_launcher_round,
            R.mipmap.ic_launcher_foreground, R.mipmap.ic_launcher_monochrome).forEach {
            assertNotNull(ContextCompat.getDrawable(app, it))
        }
    }
}
