package fr.talraria.acemymusic.donnees

import android.content.Context
import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.getRadios
import fr.talraria.acemymusic.coeur.ChampsTags
import fr.talraria.acemymusic.coeur.DossiersSuivis
import fr.talraria.acemymusic.coeur.PlanTags

/**
 * Écriture groupée des tags connus d’une liste de titres (ids locaux).
 */
class DepotEcritureTagsConnus(private val contexte: Context) {

    private val app: RadiosApp
        get() = contexte.getRadios()

    /** Ce qui serait écrit dans un fichier, lu sans rien toucher. */
    data class Apercu(
        val id: Long,
        val nom: String,
        /** Ce que l’écriture changerait. */
        val changements: List<String>,
        /** Raison de la protection, null si le fichier peut être écrit. */
        val lectureSeule: String?,
    )

    /** Résultat de l’écriture groupée. */
    data class Bilan(
        val faits: Int,
        val justes: Int,
        val laisses: List<Pair<Long, String>>,
    ) {
        /** Résumé lisible du bilan, la liste des laissés tronquée à 160 caractères. */
        val texte: String
            get() = buildString {
                append("$faits fichier(s) écrit(s)")
                if (justes > 0) append(", $justes déjà juste(s)")
                // The limit cuts the joined reasons, not the count.
                if (laisses.isNotEmpty()) append(", ${laisses.size} laissé(s) : " + laisses.joinToString("; ") { it.second }.take(160))
            }
    }

    /**
     * Les ids qui ne se trouvent dans aucun dossier suivi.
     */
    fun aAccorder(ids: List<Long>): List<Long> =
        ids.filterNot(DossiersSuivis::estSuivi)

    /**
     * Aperçu, sans rien écrire, des changements prévus pour chaque titre connu
     * présent dans l’index, trié par nom.
     */
    fun apercu(): List<Apercu> = app.tagsConnus.tous.value.mapNotNull { (id, tags) ->
        val indexe = app.locaux.fiche(id) ?: return@mapNotNull null
        // The preview plans from indexed values, while the write plans from a fresh file read, so
        // the two can differ.
        val surete = app.corrections.verdict(indexe)
        val actuels = ChampsTags(
            indexe.titre.ifBlank { null }, indexe.artiste.ifBlank { null },
            indexe.artisteAlbum?.ifBlank { null }, indexe.album.ifBlank { null },
            indexe.annee, indexe.piste?.ifBlank { null },
            indexe.disque?.ifBlank { null },
            anneeAlbum = indexe.anneeAlbum,
        )
        val plan = PlanTags.plan(actuels, tags, surete, indexe.ids())
        Apercu(id, indexe.nom, plan.changements, if (surete.sure) null else surete.raison.ifBlank { "lecture seule" })
    }.sortedBy { it.nom.lowercase() }

    /**
     * Écrit les tags connus des [ids] sélectionnés. Un fichier déjà juste est
     * seulement contrôlé, un échec part dans le bilan avec sa raison. Les tags
     * connus des titres traités sont ensuite oubliés et l’index relu.
     */
    suspend fun ecrire(ids: List<Long>, serie: Long, progression: (Int) -> Unit = {}): Bilan {
        val corrections = app.corrections
        var faits = 0; var justes = 0; val laisses = ArrayList<Pair<Long, String>>()
        val ecrits = ArrayList<Long>()
        val pochettes = HashMap<String, ByteArray?>()
        ids.forEachIndexed { rang, id ->
            progression(rang)
            // Ids without known tags are skipped silently and appear nowhere in the summary.
            val cible = app.tagsConnus.de(id) ?: return@forEachIndexed
            val indexe = app.locaux.fiche(id)
            if (indexe == null) { laisses += id to "fichier absent"; return@forEachIndexed }
            val lu = corrections.lire(indexe)
            val lecture = lu.erreur
            if (lecture != null) { laisses += id to lecture; return@forEachIndexed }
            val surete = corrections.verdict(indexe)
            val donnees = PlanTags.plan(lu.champs, cible, surete, indexe.ids())
            // A cover is only embedded when the file is writable and allows covers, has none in
            // the file or the index, and known covers exist.
            val pochette = if (surete.sure && surete.pochette && lu.pochette == null && indexe.pochette == null && cible.pochettes.isNotEmpty())
                // Identical candidate lists are fetched once per call; a null result is not kept,
                // since getOrPut runs again for a key mapped to null.
                pochettes.getOrPut(cible.pochettes.joinToString("|")) { corrections.pochetteAEcrire(contexte, cible.pochettes)?.octets }
            else null
            // Nothing to write. With no withheld fields the file counts as already right and is
            // checked; otherwise it is left with the safety reason.
            if (donnees.vide && pochette == null) {
                if (donnees.nonEcrits.isEmpty()) {
                    justes++; ecrits += id; app.controles.verifier(id, oui = true)
                } else laisses += id to surete.raison.ifBlank { "lecture seule" }
                return@forEachIndexed
            }
            val preuves = listOfNotNull(if (pochette != null) "Pochette intégrée" else null)
            val envoi = corrections.preparer(indexe, donnees.valeurs, pochette, "tags", donnees.changements + preuves, SOURCE, donnees.identifiants)
            // A failure while preparing or while applying lands in the left list with its message.
            runCatching { corrections.appliquer(envoi.getOrThrow(), serie, relire = false).getOrThrow() }
                .onFailure { laisses += id to (it.message ?: "écriture impossible") }
                .onSuccess { faits++; ecrits += id }
        }
        progression(ids.size)
        // Only written or already-right ids lose their known tags, so left files can be retried.
        app.tagsConnus.oublier(ecrits)
        corrections.journalChange()
        // Relecture non forcée de l’index ; un échec est ignoré.
        runCatching { app.locaux.relire(dossiers = false) }
        return Bilan(faits, justes, laisses)
    }

    companion object {
        /** Source indiquée lors de la préparation des écritures. */
        const val SOURCE = "tags connus"
    }
}
