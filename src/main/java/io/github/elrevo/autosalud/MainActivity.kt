/*
 * Shows the web app bundled under assets/app in a full-screen WebView and connects it to Android
 * through a small bridge. After every page load, a script replaces the «vConsulta» view with two
 * buttons. Those buttons call the object registered as "AutoSalud": one opens the notebook link in
 * an external app, the other copies that link to the clipboard. On the back key, the activity
 * first asks the page to close an open panel and finishes only when the page reports that nothing
 * was closed.
 */
package io.github.elrevo.autosalud

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

/**
 * Muestra en un WebView la app web que viene empaquetada dentro de este APK
 * (en assets/app/).
 */
class MainActivity : Activity() {

    /**
     * Assigned in onCreate. onDestroy checks isInitialized before touching it, so it never reads
     * the property if creation stopped before this assignment.
     */
    private lateinit var web: WebView

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Barras del sistema del color oscuro de la app.
        window.statusBarColor = Color.parseColor("#060a13")
        window.navigationBarColor = Color.parseColor("#060a13")

        // The background uses the same dark color as the system bars, so the view is not blank
        // white before the page paints.
        web = WebView(this).apply {
            setBackgroundColor(Color.parseColor("#060a13"))
            overScrollMode = View.OVER_SCROLL_NEVER
            isVerticalScrollBarEnabled = false
            isHorizontalScrollBarEnabled = false

            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                allowFileAccess = true          // assets/ empaquetado dentro del APK
                allowContentAccess = true
                mediaPlaybackRequiresUserGesture = false
                setSupportZoom(false)
                builtInZoomControls = false
                displayZoomControls = false
                // Fixes text scaling at 100 percent, so the page's own font sizes are used as
                // written.
                textZoom = 100
                cacheMode = WebSettings.LOAD_DEFAULT
                // Appends a marker to the default user agent, which lets the page or a server tell
                // requests from this APK apart.
                userAgentString = userAgentString + " AutoSaludAPK/1.1"
            }

            // The name must match the global "AutoSalud" that PARCHE_MOVIL's click handlers call.
            // Only Puente methods annotated with @JavascriptInterface are reachable from the page.
            addJavascriptInterface(Puente(), "AutoSalud")

            webChromeClient = WebChromeClient()
            webViewClient = object : WebViewClient() {
                // Runs after every finished load, including reloads, so the patch is applied again
                // each time. If the page has no «vConsulta» element, the script returns without
                // changes.
                override fun onPageFinished(view: WebView, url: String?) {
                    // Se reemplaza la vista «Consulta» por botones que abren el cuaderno
                    // en el navegador del teléfono o copian su enlace.
                    view.evaluateJavascript(PARCHE_MOVIL, null)
                }
            }
        }

        setContentView(web)
        // The clients and the bridge are all set before this call, so the first load already
        // triggers onPageFinished and can use the bridge.
        web.loadUrl("file:///android_asset/app/index.html")
    }

    /** El botón «atrás» cierra primero los paneles abiertos (#panelDic, lector) y después la app. */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // The callback gets the script result serialized as JSON, so a true result arrives as the
        // string "true". A false, null or failed result finishes the activity.
        web.evaluateJavascript(JS_ATRAS) { r ->
            if (r != "true") finish()
        }
    }

    override fun onDestroy() {
        if (::web.isInitialized) {
            web.stopLoading()
            web.destroy()
        }
        super.onDestroy()
    }

    /** Puente mínimo entre la página y el sistema. */
    private inner class Puente {
        @JavascriptInterface
        fun abrirCuaderno() {
            // Bridge methods are called on a WebView background thread, not the main thread.
            // Starting the activity and showing the Toast are therefore posted to the UI thread.
            runOnUiThread {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(CUADERNO))
                // Opens the handling app in its own task, separate from this activity's task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                try {
                    startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(this@MainActivity,
                        "No hay navegador instalado para abrir el cuaderno.", Toast.LENGTH_LONG).show()
                }
            }
        }

        @JavascriptInterface
        fun copiarEnlace() {
            runOnUiThread {
                val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                cm.setPrimaryClip(ClipData.newPlainText("Cuaderno NotebookLM", CUADERNO))
                Toast.makeText(this@MainActivity, "Enlace copiado.", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private companion object {
        /**
         * The same link is used both to open the notebook and to copy it.
         */
        const val CUADERNO = "https://notebook.google.com/notebook/00000000-0000-0000-0000-000000000000"

        /**
         * The click handlers are attached only after innerHTML has created the buttons. Any error
         * is caught and ignored, so a failed patch leaves the page unchanged. It also injects a
         * style that turns off overscroll.
         */
        const val PARCHE_MOVIL = """
            (function () {
              try {
                var vista = document.getElementById('vConsulta');
                if (!vista) return;
                vista.innerHTML =
                  '<div class="consulta">' +
                    '<div class="consultaHead"><div>' +
                      '<div class="miga">Cuaderno de NotebookLM</div>' +
                      '<h2>Preguntale a los libros</h2>' +
                      '<p>La consulta se abre en el cuaderno "Salud - enfermedad y creencias", en el navegador del telefono, con tu cuenta de Google. Cuando termines, volves a esta app.</p>' +
                    '</div></div>' +
                    '<div style="margin-top:20px;display:flex;flex-direction:column;gap:10px;max-width:420px">' +
                      '<button type="button" id="btnCuaderno" style="font:inherit;font-size:15px;font-weight:600;padding:15px 18px;border-radius:10px;border:1px solid #2a7f77;background:#0f2f2c;color:#b9fff4;cursor:pointer">Abrir el cuaderno en el navegador</button>' +
                      '<button type="button" id="btnCopiar" style="font:inherit;font-size:13px;padding:11px 18px;border-radius:10px;border:1px solid #1d2b45;background:#0a1424;color:#a9bcda;cursor:pointer">Copiar el enlace</button>' +
                    '</div>' +
                    '<div class="notaConsulta">Si el navegador te pide elegir cuenta, usa la misma de Google con la que abris el cuaderno en la compu.</div>' +
                  '</div>';
                var abrir = document.getElementById('btnCuaderno');
                if (abrir) abrir.addEventListener('click', function () { AutoSalud.abrirCuaderno(); });
                var copiar = document.getElementById('btnCopiar');
                if (copiar) copiar.addEventListener('click', function () { AutoSalud.copiarEnlace(); });
                var estilo = document.createElement('style');
                estilo.textContent = 'html,body{overscroll-behavior:none}';
                document.head.appendChild(estilo);
              } catch (e) {}
            })();
        """

        /**
         * Only the first open panel matched is handled on each press. It clicks that panel's
         * «.volver» button if one exists, otherwise it removes «abierto». It returns false when no
         * panel is open.
         */
        const val JS_ATRAS = """
            (function () {
              var panel = document.querySelector('#panelDic.abierto, .lector.abierto');
              if (!panel) return false;
              var volver = panel.querySelector('.volver');
              if (volver) { volver.click(); return true; }
              panel.classList.remove('abierto');
              return true;
            })();
        """
    }
}
