package fr.talraria.acemymusic.lecture

import fr.talraria.acemymusic.coeur.FinRapide
import fr.talraria.acemymusic.coeur.Morceau
import fr.talraria.acemymusic.coeur.Tempo
import kotlin.coroutines.cancellation.CancellationException

/**
 * Mesure la fin rapide d'un morceau sur un extrait de 10 s décodé à partir de
 * [FinRapide.depart], et la mémorise dans [FileMaRadio.finsRapides].
 */
internal suspend fun finRapideDe(radio: FileMaRadio, morceau: Morceau) {
    // Milliseconds to seconds: 245000 ms gives 245.0.
    val duree = morceau.dureeMs / 1000.0
    val depart = FinRapide.depart(duree)
    // Any exception while decoding or measuring, except cancellation, becomes null, then NaN, instead of propagating.
    val mesure = runCatching {
        val extrait = DecodeurAudio.extrait(
            radio.contexte,
            radio.radios.musique.uri(morceau.id),
            depart,
            10.0,
        )
        val mono = extrait?.let { Tempo.versMono11025(it.mono, 1, it.frequence) }
        if (extrait != null && mono != null) FinRapide.mesurer(mono, depart) else null
    }.onFailure { if (it is CancellationException) throw it }.getOrNull()
    // NaN : mesure échouée ou sans résultat.
    radio.finsRapides[morceau.id] = mesure ?: Double.NaN
}
