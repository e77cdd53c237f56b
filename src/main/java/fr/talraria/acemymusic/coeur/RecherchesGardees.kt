package fr.talraria.acemymusic.coeur

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * État gardé des recherches automatiques, en donnée pure. Deux mémoires :
 *
 *   - [resultats] : le résultat trouvé pour chaque clé, avec son horodatage.
 *   - [proposes] : la signature de ce qui a déjà été proposé pour chaque album.
 *
 * Chaque élément porte sa propre date : les pauses de [RechercheAuto]
 * sont individuelles, pas globales.
 */
@Serializable
data class RecherchesGardees(
    val resultats: Map<String, Resultat> = emptyMap(),
    val proposes: Map<String, Propose> = emptyMap(),
) {
    @Serializable
    data class Resultat(val le: Long, val resultat: ResultatTags)

    @Serializable
    data class Propose(val le: Long, val signature: String)

    /** Le résultat gardé pour une clé, s'il est encore dans la fenêtre de fraîcheur. */
    fun recent(cle: String, maintenant: Long): ResultatTags? =
        resultats[cle]?.takeIf { RechercheAuto.recente(it.le, maintenant) }?.resultat

    fun avecResultat(cle: String, r: ResultatTags, maintenant: Long): RecherchesGardees =
        copy(resultats = resultats + (cle to Resultat(maintenant, r)))

    /** L'album a-t-il déjà été proposé dans la fenêtre de garde ? */
    fun enPause(id: Long, maintenant: Long): Boolean =
        RechercheAuto.enPause(proposes[id.toString()]?.le, maintenant)

    /**
     * Garde ce qui a été proposé. [r] non null : on garde sa signature ;
     * null : on garde la signature déjà connue (ou vide). L'horodatage est
     * rafraîchi dans les deux cas.
     */
    fun avecPropose(id: Long, r: ResultatTags?, maintenant: Long): RecherchesGardees {
        // A null result keeps the last known signature, so sansNouveaute still compares against
        // what was really proposed. The timestamp is refreshed anyway, which restarts the pause.
        val sig = when {
            r != null -> RechercheAuto.signature(r)
            else -> proposes[id.toString()]?.signature ?: ""
        }
        // Keys are id.toString(), the same form enPause and sansNouveaute look up, so all three
        // must build the key identically.
        return copy(proposes = proposes + (id.toString() to Propose(maintenant, sig)))
    }

    /** [r] ne propose-t-il rien de plus que déjà proposé ? */
    fun sansNouveaute(id: Long, r: ResultatTags): Boolean =
        proposes[id.toString()]?.let {
            // Is true only when an entry exists and nothing is new. With no entry, everything
            // counts as new.
            !RechercheAuto.nouveautes(it.signature, RechercheAuto.signature(r))
        } == true

    /** Jette ce qui a expiré. */
    fun nettoyees(maintenant: Long): RecherchesGardees = copy(
        resultats = resultats.filterValues { RechercheAuto.recente(it.le, maintenant) },
        proposes = proposes.filterValues { maintenant - it.le < GARDE_PROPOSES_S },
    )

    /**
     * Times are in seconds. GARDE_PROPOSES_S is 60 × 86,400 = 5,184,000.
     */
    companion object {
        /** 60 jours. */
        const val GARDE_PROPOSES_S = 60L * 86_400

        // Unknown fields in stored text don't make decoding fail. Empty maps are left out of the
        // output.
        private val json = Json { ignoreUnknownKeys = true; encodeDefaults = false }

        /** Encode en JSON. */
        fun encoder(r: RecherchesGardees): String =
            json.encodeToString(serializer(), r)

        /** Texte illisible ou absent → mémoire neuve. */
        fun decoder(texte: String?): RecherchesGardees =
            texte?.let { runCatching { json.decodeFromString(serializer(), it) }.getOrNull() }
                ?: RecherchesGardees()
    }
}
