package com.valdavio.alertapagos

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import com.valdavio.alertapagos.service.ListenerReconnect
import com.valdavio.alertapagos.service.ListenerState
import com.valdavio.alertapagos.service.SofiaKeepAliveService
import com.valdavio.alertapagos.ui.AppNavigation
import com.valdavio.alertapagos.ui.theme.ValdavioTheme

/** Activity única con Compose. Decide onboarding vs panel según el primer uso. */
class MainActivity : ComponentActivity() {

    /**
     * Permiso para notificar (Android 13+). Se pide una sola vez; el pedido se recuerda
     * en las preferencias "valdavio_flags".
     */
    private val notifPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { _ ->
        // Tras responder el diálogo, intentar levantar el servicio.
        SofiaKeepAliveService.start(this, "permiso de notificaciones respondido")
    }

    // Intento diferido de levantar la foreground.
    private val recheck = Runnable {
        SofiaKeepAliveService.ensureForeground(this, "comprobación tras abrir")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        val app = application as ValdavioApp
        // Ruta desde la que arranca la navegación. Se valida contra las rutas conocidas
        // para no arrancar en una ruta inexistente.
        val startRoute = intent?.getStringExtra("route")
            ?.takeIf { it in ROUTES }

        setContent {
            ValdavioTheme {
                // Onboarding state is read once here; changing it later does not rebuild this
                // content.
                AppNavigation(startOnboarding = !app.settings.current.onboardingDone, initialRoute = startRoute)
            }
        }

        // Pedir el permiso de notificaciones una sola vez, después del onboarding.
        val prefs = getSharedPreferences("valdavio_flags", Context.MODE_PRIVATE)
        // On first run onboarding isn't done yet, so the prompt waits for a later onCreate after
        // onboarding.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            app.settings.current.onboardingDone &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED &&
            !prefs.getBoolean("asked_post_notifications", false)
        ) {
            // The flag is saved before launching, so a dismissed dialog or killed process never
            // causes a second prompt.
            prefs.edit().putBoolean("asked_post_notifications", true).apply()
            notifPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    override fun onStop() {
        super.onStop()
        // Al irse la app, reafirmar la foreground y agendar una comprobación.
        window.decorView.removeCallbacks(recheck)
        SofiaKeepAliveService.ensureForeground(this, "app en segundo plano")
        SofiaKeepAliveService.scheduleCheck(this, 4_000, "comprobación tras cerrar la app")
    }

    override fun onResume() {
        super.onResume()
        // Revalidar la licencia.
        val app = application as ValdavioApp
        app.license.refresh()
        app.license.maybeCheckAsync(app.appScope)
        // Levantar la foreground al abrir la app y reforzar unos instantes después.
        SofiaKeepAliveService.ensureForeground(this, "app abierta")
        // Removing before posting keeps at most one check pending when onResume repeats quickly.
        window.decorView.removeCallbacks(recheck)
        window.decorView.postDelayed(recheck, 3_000)
        // Si el acceso a notificaciones está concedido pero el servicio de escucha no está
        // conectado, despertarlo explícitamente.
        if (ListenerState.isPermissionGranted(this) && !ListenerState.connected.value) {
            // Both conditions are rechecked on every resume, so a dropped listener gets another
            // reconnect attempt each time.
            ListenerReconnect.ensureConnected(this)
        }
    }

    companion object {
        // Rutas válidas para startRoute.
        private val ROUTES = setOf("home", "permissions", "history", "diagnostics", "owner")
    }
}
