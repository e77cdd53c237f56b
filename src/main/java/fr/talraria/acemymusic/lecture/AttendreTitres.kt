package fr.talraria.acemymusic.lecture

import fr.talraria.acemymusic.coeur.TitreDiffuse
import kotlinx.coroutines.Deferred

/** Attend la liste des titres diffusés. */
internal suspend fun attendreTitres(d: Deferred<List<TitreDiffuse>>): List<TitreDiffuse> =
    d.await()
