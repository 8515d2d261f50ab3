package com.valdavio.alertapagos.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import com.valdavio.alertapagos.ValdavioApp

/**
 * Throws ClassCastException if the application object is not a ValdavioApp.
 */
@Composable
fun rememberApp(): ValdavioApp =
    LocalContext.current.applicationContext as ValdavioApp
