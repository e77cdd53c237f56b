/*
 * Carries a playlist between the app and ServiceLectureListes as Intent extras, holding parallel
 * lists of ids, titles and artists plus an optional list of addresses. `de` builds one from a
 * received request and the tracks found locally, optionally keeping only tracks that have an
 * address. `versIntent` flattens the lists into arrays under private keys. `depuis` reads those
 * same keys back and returns null instead of throwing when extras are missing or inconsistent.
 */
package fr.talraria.acemymusic.protocole

import android.content.Context
import android.content.Intent

import fr.talraria.acemymusic.coeur.Morceau
import fr.talraria.contrat.mymusic1.Contexte
import fr.talraria.contrat.mymusic1.ListeDemandee

/**
 * Liste à jouer, transmise par intent au service de lecture.
 *
 * Les URI sont optionnelles : soit aucune, soit une par identifiant.
 */
data class ListeAJouer(
    val contexte: Contexte,
    val libelle: String,
    val ids: List<Long>,
    val titres: List<String>,
    val artistes: List<String>,
    val uris: List<String> = emptyList(),
) {
    /**
     * These checks run on every construction, including from `de` and `depuis`, so mismatched
     * lists throw IllegalArgumentException.
     */
    init {
        require(ids.size == titres.size && ids.size == artistes.size) {
            "listes de longueurs différentes"
        }
        // soit aucune adresse, soit une par identifiant.
        require(uris.isEmpty() || uris.size == ids.size) {
            "adresses et identifiants de longueurs différentes"
        }
    }

    /** Intent adressé au service de lecture. */
    fun versIntent(contexteAndroid: Context): Intent =
        Intent(contexteAndroid, ServiceLectureListes::class.java)
            .putExtra(CONTEXTE, contexte.code)
            .putExtra(LIBELLE, libelle)
            .putExtra(IDS, ids.toLongArray())
            .putExtra(TITRES, titres.toTypedArray())
            .putExtra(ARTISTES, artistes.toTypedArray())
            .putExtra(URIS, uris.toTypedArray())

    companion object {
        /**
         * Construit la liste à jouer depuis une demande reçue et les
         * morceaux trouvés localement. Quand [adresse] est fourni, les
         * morceaux dont l'adresse est absente ou vide sont écartés.
         */
        fun de(
            liste: ListeDemandee,
            trouves: List<Morceau>,
            adresse: ((Long) -> String?)? = null,
        ): ListeAJouer {
            // The address function runs once per track in the filter and again in the map below;
            // with three tracks and one blank address, two ids and two uris remain.
            val retenus = if (adresse != null) trouves.filter { !adresse(it.id).isNullOrBlank() } else trouves
            // Without an address function, uris stays empty, which the init block accepts.
            return ListeAJouer(
                contexte = liste.contexte,
                libelle = liste.libelle,
                ids = retenus.map { it.id },
                titres = retenus.map { it.titre },
                artistes = retenus.map { it.artiste },
                uris = if (adresse == null) emptyList() else retenus.map { adresse(it.id)!! },
            )
        }

        /** Reconstruit depuis l'intent interne du service. */
        fun depuis(i: Intent): ListeAJouer? {
            // Any required extra that is absent makes the whole read return null.
            val ids = i.getLongArrayExtra(IDS)?.toList() ?: return null
            val titres = i.getStringArrayExtra(TITRES)?.toList() ?: return null
            val artistes = i.getStringArrayExtra(ARTISTES)?.toList() ?: return null
            val contexte = Contexte.depuisCode(i.getStringExtra(CONTEXTE)) ?: return null
            // A missing URIS extra is treated as "no addresses", not as an error.
            val uris = i.getStringArrayExtra(URIS)?.toList().orEmpty()
            // Repeats the constructor's checks so bad extras yield null rather than an exception,
            // and also rejects an empty list; for example, 3 ids with 2 titles returns null.
            if (ids.isEmpty() || ids.size != titres.size || ids.size != artistes.size
                || (uris.isNotEmpty() && uris.size != ids.size)
            ) return null
            return ListeAJouer(
                contexte = contexte,
                libelle = i.getStringExtra(LIBELLE).orEmpty(),
                ids = ids,
                titres = titres,
                artistes = artistes,
                uris = uris,
            )
        }

        // `versIntent` and `depuis` share these keys, so renaming one side breaks the round trip.
        private const val CONTEXTE = "fr.talraria.acemymusic.interne.CONTEXTE"
        private const val LIBELLE = "fr.talraria.acemymusic.interne.LIBELLE"
        private const val IDS = "fr.talraria.acemymusic.interne.IDS"
        private const val TITRES = "fr.talraria.acemymusic.interne.TITRES"
        private const val ARTISTES = "fr.talraria.acemymusic.interne.ARTISTES"
        private const val URIS = "fr.talraria.acemymusic.interne.URIS"
    }
}
