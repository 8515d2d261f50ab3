/*
 * Builds the app's Compose navigation graph, mapping string routes to screens and picking the
 * start destination from the onboarding flag or a supplied route. Screens get shared back and
 * navigate lambdas instead of the controller, so they move only by route strings. The welcome flow
 * replaces itself with home before opening permissions.
 */
package com.valdavio.alertapagos.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.valdavio.alertapagos.ui.screens.BanksScreen
import com.valdavio.alertapagos.ui.screens.CategoriesScreen
import com.valdavio.alertapagos.ui.screens.DetailScreen
import com.valdavio.alertapagos.ui.screens.DiagnosticsScreen
import com.valdavio.alertapagos.ui.screens.HistoryScreen
import com.valdavio.alertapagos.ui.screens.HomeScreen
import com.valdavio.alertapagos.ui.screens.LicenseScreen
import com.valdavio.alertapagos.ui.screens.OwnerScreen
import com.valdavio.alertapagos.ui.screens.PermissionsScreen
import com.valdavio.alertapagos.ui.screens.VoiceScreen
import com.valdavio.alertapagos.ui.screens.WelcomeScreen

@Composable
fun AppNavigation(startOnboarding: Boolean, initialRoute: String? = null) {
    val nav = rememberNavController()
    val back: () -> Unit = { nav.popBackStack() }
    // launchSingleTop stops a repeated navigate to the route already on top from stacking a second
    // copy of it.
    val navigate: (String) -> Unit = { nav.navigate(it) { launchSingleTop = true } }

    // Onboarding takes priority over initialRoute: with startOnboarding true and initialRoute
    // "history", the graph still starts at "welcome". A non-null initialRoute has to match one of
    // the routes declared below.
    val start = when {
        startOnboarding -> "welcome"
        initialRoute != null -> initialRoute
        else -> "home"
    }

    NavHost(navController = nav, startDestination = start) {
        composable("welcome") {
            // Popping "welcome" inclusively before pushing permissions leaves the stack as home
            // then permissions, so back from permissions lands on home rather than on welcome.
            WelcomeScreen(onContinue = {
                nav.navigate("home") { popUpTo("welcome") { inclusive = true } }
                nav.navigate("permissions")
            })
        }
        composable("home") { HomeScreen(nav = navigate) }
        composable("permissions") { PermissionsScreen(onBack = back) }
        composable("history") { HistoryScreen(onBack = back, openDetail = { navigate("detail/$it") }) }
        // If the id argument is absent, DetailScreen receives an empty string instead of null.
        composable(
            "detail/{id}",
            arguments = listOf(navArgument("id") { type = NavType.StringType })
        ) { entry ->
            DetailScreen(id = entry.arguments?.getString("id") ?: "", onBack = back)
        }
        composable("owner") { OwnerScreen(onBack = back, nav = navigate) }
        composable("banks") { BanksScreen(onBack = back) }
        composable("categories") { CategoriesScreen(onBack = back) }
        composable("voice") { VoiceScreen(onBack = back) }
        composable("diagnostics") { DiagnosticsScreen(onBack = back) }
        composable("license") { LicenseScreen(onBack = back) }
    }
}
