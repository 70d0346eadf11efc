/*
 * Robolectric tests for MainActivity, which hosts a WebView loading a bundled page and exposes a
 * JavaScript bridge named "AutoSalud". Each test lazily builds the activity through one shared
 * controller, reaches the WebView and the bridge through their shadows, then triggers a lifecycle
 * step, a client callback, a bridge method or a back press. The checks read what the shadows
 * recorded: loaded URL, evaluated script, started intents, toasts and the clipboard.
 */
package io.github.elrevo.autosalud

import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.AdaptiveIconDrawable
import android.net.Uri
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val cuaderno = "https://notebook.google.com/notebook/00000000-0000-0000-0000-000000000000"
    /**
     * Lazy, so the activity is only created when a test first touches it; setup() drives it
     * through create, start and resume.
     */
    private val controlador by lazy { Robolectric.buildActivity(MainActivity::class.java).setup() }
    private val activity by lazy { controlador.get() }
    /**
     * Assumes the WebView is the first child of the content frame; the cast fails otherwise.
     */
    private val web by lazy { activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView }

    /** Calls a method of the private bridge, as the page does through the global "AutoSalud". */
    private fun puente(metodo: String) {
        val puente = shadowOf(web).getJavascriptInterface("AutoSalud")
        // Reflection with isAccessible is needed because the bridge class is private; only
        // no-argument methods can be called this way.
        puente.javaClass.getDeclaredMethod(metodo).apply { isAccessible = true }.invoke(puente)
    }

    @Test
    fun arrancaDesdeElManifiesto() {
        assertEquals("file:///android_asset/app/index.html", shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled && web.settings.domStorageEnabled)
        assertEquals(Color.parseColor("#060a13"), activity.window.statusBarColor)
        assertEquals(Color.parseColor("#060a13"), activity.window.navigationBarColor)
        assertTrue(activity.getDrawable(R.mipmap.ic_launcher) is AdaptiveIconDrawable)
        assertEquals(R.style.Theme_AutoSalud, activity.packageManager.getActivityInfo(activity.componentName, 0).themeResource)
    }

    @Test
    fun alCerrarDestruyeElWebView() {
        // Destroying the activity must also destroy its WebView.
        controlador.destroy()
        assertTrue(shadowOf(web).wasDestroyCalled())
        // Destroyed before onCreate: web was never assigned.
        Robolectric.buildActivity(MainActivity::class.java).destroy()
    }

    @Test
    fun laPaginaTieneLoQueBuscanLosScripts() {
        val html = activity.assets.open("app/index.html").bufferedReader().readText()
        // Each fragment doubles as the failure message, so a failing run names the missing piece.
        for (parte in listOf("id=\"vConsulta\"", "id=\"panelDic\"", "lector", "volver")) assertTrue(parte, parte in html)
    }

    @Test
    fun alTerminarLaCargaParcheaLaConsulta() {
        // Calling onPageFinished directly stands in for the end of a real load.
        shadowOf(web).webViewClient.onPageFinished(web, shadowOf(web).lastLoadedUrl)
        val js = shadowOf(web).lastEvaluatedJavascript
        assertTrue(js.contains("AutoSalud.abrirCuaderno()") && js.contains("AutoSalud.copiarEnlace()"))
    }

    @Test
    fun abreElCuadernoEnElNavegador() {
        puente("abrirCuaderno")
        val intent = shadowOf(activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse(cuaderno), intent.data)
        // Tested bitwise because other flags may be set alongside NEW_TASK.
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

        // Without a browser.
        shadowOf(activity.application).checkActivities(true)
        // checkActivities(true) makes startActivity throw when nothing resolves, so the activity
        // must show a toast instead and queue no intent.
        puente("abrirCuaderno")
        assertEquals("No hay navegador instalado para abrir el cuaderno.", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity.application).nextStartedActivity)
    }

    @Test
    fun copiaElEnlace() {
        puente("copiarEnlace")
        val cm = activity.getSystemService(ClipboardManager::class.java)!!
        assertEquals(cuaderno, cm.primaryClip!!.getItemAt(0).text)
        assertEquals("Enlace copiado.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun atrasCierraElPanelAntesQueLaApp() {
        @Suppress("DEPRECATION") activity.onBackPressed()
        // Back press first asks the page whether the dictionary panel or the reader is open.
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("#panelDic.abierto, .lector.abierto"))
        val respuesta = shadowOf(web).lastEvaluatedJavascriptCallback
        // The callback receives JSON text: "true" keeps the activity open, while "false" lets it
        // finish.
        respuesta.onReceiveValue("true")
        assertFalse(activity.isFinishing)
        respuesta.onReceiveValue("false")
        assertTrue(activity.isFinishing)
    }
}
