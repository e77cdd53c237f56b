package fr.talraria.acemymusic.donnees

import android.content.Context
import fr.talraria.acemymusic.coeur.ChampsTags
import fr.talraria.acemymusic.coeur.ResultatAcoustid
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/**
 * The constructor is private, so instances can only be created from inside this class.
 */
class DepotCorrections private constructor(
    private val contexte: Context,
) {

    val discogs: StateFlow<EtatDiscogs> = MutableStateFlow(EtatDiscogs(null, "", 0L))

    /** Dernier résultat AcoustID connu, par identifiant de fichier. */
    private val _acoustid = MutableStateFlow<Map<Long, ResultatAcoustid>>(emptyMap())
    val acoustid: StateFlow<Map<Long, ResultatAcoustid>> = _acoustid

    /** Lecture des champs et de la pochette intégrée d'un fichier. */
    data class Lecture(val champs: ChampsTags, val pochette: ByteArray?, val depuisFichier: Boolean,
                       val erreur: String? = null)

    /** Proposition d'identification AcoustID (par empreinte). */
    data class Reconnu(
        val artiste: String, val titre: String, val par: String,
        val album: String? = null, val annee: Int? = null,
    )

    /**
     * Reconnaît le morceau par son EMPREINTE (AcoustID), sans dépendre du tag.
     * Le résultat AcoustID est mémorisé pour le fichier. Renvoie la première
     * proposition de score suffisant ayant un titre et un artiste, sinon null.
     */
    suspend fun reconnaitre(f: FichierIndexe): Result<Reconnu?> = withContext(Dispatchers.IO) {
        /**
         * Any fingerprinting failure, including a thrown exception, becomes an Erreur result so
         * that it is still recorded below. The function therefore always returns success, with
         * null when nothing is recognized.
         */
        val resultat = try {
            DepotEmpreintesAcoustid.de(contexte).identifier(uri(f))
        } catch (e: Throwable) {
            ResultatAcoustid.Erreur(e.message ?: "empreinte impossible")
        }
        /**
         * Stored before branching, so errors and unmatched results also replace the previous entry
         * for this file id.
         */
        _acoustid.update { it + (f.id to resultat) }
        when (resultat) {
            is ResultatAcoustid.Trouve -> {
                // Takes the first qualifying proposal in the order returned, which is not
                // necessarily the highest score. A score of exactly 0.5 qualifies, and a blank
                // title or artist is skipped even when its score is high.
                val prop = resultat.propositions
                    .firstOrNull { it.score >= SCORE_AUTO && it.titre.isNotBlank() && it.artiste.isNotBlank() }
                if (prop != null) {
                    Result.success(
                        Reconnu(
                            artiste = prop.artiste, titre = prop.titre,
                            par = "AcoustID (score ${prop.score100} %)",
                            album = prop.album, annee = prop.annee,
                        ),
                    )
                } else Result.success(null)
            }
            else -> Result.success(null)
        }
    }

    /** Écriture de tags préparée sur un fichier, avec sa copie de secours. */
    class EcriturePreparee(
        val fiche: FichierIndexe,
        val format: String,
        internal val nouveau: File,
        internal val empreinteNouveau: String,
        internal val empreinteAvant: String,
        internal val secours: File,
        val nature: String,
        val changements: List<String>,
        val sources: String,
        internal val cles: Pair<String, String> = "" to "",
    )

    data class EtatDiscogs(val jeton: String?, val raison: String, val le: Long)

    sealed class IssueAnnulation {
        data object Accord : IssueAnnulation()

        data class Erreur(val message: String) : IssueAnnulation()

        data class Faite(val message: String) : IssueAnnulation()
    }

    companion object {
        /** Score AcoustID (0–1) à partir duquel une proposition est retenue (50 / 100). */
        const val SCORE_AUTO = 0.5
    }
}
