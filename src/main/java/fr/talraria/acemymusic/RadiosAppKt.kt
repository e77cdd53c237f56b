@file:JvmName("RadiosAppKt")

package fr.talraria.acemymusic

import android.content.Context

/** Accès à la composition racine depuis les écrans. */
val Context.radios: RadiosApp
    get() = applicationContext as RadiosApp

/** The same access, in the two forms that the callers use: getRadios(contexte) and contexte.getRadios(). */
@JvmName("radiosDe")
fun getRadios(contexte: Context): RadiosApp = contexte.radios

@JvmName("radiosDuContexte")
fun Context.getRadios(): RadiosApp = radios
