@file:JvmName("RadiosAppKt")

package fr.talraria.acemymusic

import android.content.Context

/** Accès à la composition racine depuis les écrans. */
val Context.radios: RadiosApp
    get() = applicationContext as RadiosApp
