package fr.talraria.acemymusic.donnees

import android.content.Context
import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.radios
import fr.talraria.acemymusic.coeur.AnneeOriginale
import fr.talraria.acemymusic.coeur.ChampTag
import fr.talraria.acemymusic.coeur.ChampsTags
import fr.talraria.acemymusic.coeur.FiltreFichiersAIdentifier
import fr.talraria.acemymusic.coeur.IdentificationAuto
import fr.talraria.acemymusic.coeur.LotIdentification
import fr.talraria.acemymusic.coeur.LotTags
import fr.talraria.acemymusic.coeur.LotTagsDossier
import fr.talraria.acemymusic.coeur.PochetteEcriture
import fr.talraria.acemymusic.coeur.RangementCorrection
import fr.talraria.acemymusic.coeur.menage.Correction
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json

/**
 * Identification automatique de la bibliothèque : recherche des
 * propositions, décision, puis écriture des tags et rangement par lots.
 */
class DepotIdentificationAuto(private val contexte: Context) {

    private val app: RadiosApp get() = contexte.radios

    /** Fichier persistant du lot en cours, relu au démarrage. */
    private val fichierLot = File(contexte.filesDir, "identification-auto-lot.json")

    private val json = Json { ignoreUnknownKeys = true }

    private val _enCours = MutableStateFlow(
        runCatching {
            // A missing, unreadable or undecodable file yields null, which means there is no lot
            // to resume.
            json.decodeFromString(LotIdentification.serializer(), fichierLot.readText())
        }.getOrNull()
    )
    /** Lot non terminé, repris depuis le fichier persistant. */
    val enCours: StateFlow<LotIdentification?> = _enCours.asStateFlow()

    /** Persiste l'état du lot en cours ; `null` (ou lot terminé) = fichier
     *  supprimé. */
    fun noterEnCours(lot: LotIdentification?) {
        // A finished lot is stored as null, so the file is deleted rather than rewritten.
        _enCours.value = lot?.takeUnless { it.fini }
        // Delete and write failures are swallowed, and the in-memory state stays updated even if
        // the file does not follow.
        runCatching {
            val cible = _enCours.value
            if (cible == null) fichierLot.delete()
            else {
                // The lot is written to a side file and then renamed over the real one, so a crash
                // during this write never leaves a truncated lot file.
                val tmp = File(fichierLot.parentFile, fichierLot.name + ".tmp")
                tmp.writeText(json.encodeToString(LotIdentification.serializer(), cible))
                tmp.renameTo(fichierLot)
            }
        }
    }

    /** Passerelle : le même verdict que les corrections. */
    private fun etat(f: FichierIndexe, longs: Set<Long>): IdentificationAuto.Fichier {
        val verdict = app.corrections.verdict(f)
        return IdentificationAuto.Fichier(
            regleALaMain = app.corrections.regleALaMain(f.id),
            long = f.id in longs,
            lectureSeule = if (verdict.sure) null else verdict.raison,
        )
    }

    /**
     * Fichiers à identifier, présents dans l'index et que l'identification
     * automatique n'exclut pas.
     */
    fun candidats(): List<Long> {
        val depot = app.corrections
        val fiches = app.locaux.fiches.value
        val longs = app.typesFichiers.longs()
        return depot.liste(fiches, depot.entrees.value, FiltreFichiersAIdentifier.TOUT)
            .map { it.id }
            .filter { id ->
                val f = fiches[id]
                // A file missing from the index is dropped silently here, while chercher reports
                // it as "fichier disparu".
                f != null && IdentificationAuto.exclusion(etat(f, longs)) == null
            }
    }

    /**
     * Carries the reading made during the search, so ecrire can show the before values for each
     * changed field.
     */
    class Retenu internal constructor(
        internal val fichier: FichierIndexe,
        internal val lecture: DepotCorrections.Lecture,
        internal val decision: IdentificationAuto.Decision.Retenue,
    ) {
        val id: Long get() = fichier.id
    }

    class Recherche internal constructor(
        val retenus: List<Retenu>,
        /** Fichiers écartés, avec la raison. */
        val laisses: List<Pair<Long, String>>,
    )

    /** Lecture + recherche sur une tranche ; l'écriture, elle, passe par
     *  [ecrire]. */
    suspend fun chercher(
        tranche: List<Long>,
        progression: (fait: Int) -> Unit = {},
    ): Recherche = withContext(Dispatchers.IO) {
        val depot = app.corrections
        val longs = app.typesFichiers.longs()
        val retenus = mutableListOf<Retenu>()
        val laisses = mutableListOf<Pair<Long, String>>()
        tranche.forEachIndexed { i, id ->
            val f = app.locaux.fiche(id)
            if (f == null) {
                laisses += id to "fichier disparu"
            } else {
                val exclusion = IdentificationAuto.exclusion(etat(f, longs))
                if (exclusion != null) {
                    laisses += id to exclusion
                } else {
                    val (retenu, raison) = decider(f, depot)
                    if (retenu != null) retenus += retenu
                    else laisses += id to (raison ?: "à vérifier")
                }
            }
            // Called once per id, including the ones set aside, with the count done so far
            // starting at 1.
            progression(i + 1)
        }
        Recherche(retenus, laisses)
    }

    /** Lit les champs, recherche les propositions et décide. `null` + raison
     *  pour tout écart ; la durée de la fiche n'est prise que si positive. */
    private suspend fun decider(f: FichierIndexe, depot: DepotCorrections):
        Pair<Retenu?, String?> {
        val lue = depot.lire(f)
        lue.erreur?.let { return null to it }
        // An exception during the search sets the file aside instead of aborting the batch.
        val propositions = runCatching { depot.rechercheAuto(f, lue.champs) }
            .getOrElse { return null to "recherche impossible" }.propositions
        // A zero or negative duration counts as unknown. For example, 215000 ms becomes 215.0 s.
        val duree = f.dureeMs.takeIf { it > 0 }
        val decision = IdentificationAuto.decider(
            actuels = lue.champs,
            propositions = propositions,
            dureeFichierS = duree?.let { it / 1000.0 },
            ecrivables = depot.verdict(f).champs,
            // Pochette déjà présente dans la lecture ou dans la fiche.
            pochetteDansFichier = lue.pochette != null || f.pochette != null,
            // Refus déjà connus pour ce fichier.
            refuses = app.tagsConnus.refusDe(f.id),
            anneeMax = AnneeOriginale.anneeMax(f.modifie * 1000),
        )
        return when (decision) {
            is IdentificationAuto.Decision.Retenue ->
                Retenu(f, lue, decision) to null
            is IdentificationAuto.Decision.AVerifier ->
                null to decision.motif
        }
    }

    /**
     * Écrit les tags identifiés, un par un dans la série donnée, puis range
     * les fichiers MediaStore. Les échecs d'écriture ne passent pas au
     * rangement.
     */
    suspend fun ecrire(
        retenus: List<Retenu>,
        serie: Long,
        progression: (fait: Int) -> Unit = {},
    ): Bilan = withContext(Dispatchers.IO) {
        val depot = app.corrections
        val rangement = depot.rangerCorrection
        val laisses = mutableListOf<Pair<Long, String>>()
        val ecrits = mutableListOf<Pair<Retenu, ChampsTags>>()

        // Write failures go to laisses and are never added to ecrits, so they never reach
        // renaming.
        retenus.forEachIndexed { i, r ->
            ecrireTags(r, serie, depot)
                .onSuccess { ecrits += r to it }
                .onFailure { laisses += r.id to (it.message ?: "écriture impossible") }
            progression(i + 1)
        }

        var fait = 0
        // This is a mutable copy, updated after each project so that later collision checks see
        // earlier moves within the same batch.
        val existants = rangement.existants().toMutableList()
        val projets = mutableListOf<Correction.Nom>()
        val nonRanges = mutableListOf<Pair<String, String>>()
        ecrits.forEach { (r, tags) ->
            val f = r.fichier
            // Only MediaStore files are renamed. Others keep their written tags and are reported
            // as not moved.
            if (f.source != "mediastore") {
                // Dossier suivi : tags écrits, pas de rangement automatique.
                laisses += f.id to "dossier suivi : tags écrits, non rangé"
                nonRanges += f.nom to "dossier suivi"
            } else {
                val (projet, raison) = LotTagsDossier.rangement(
                    id = f.id,
                    nom = f.nom,
                    dossier = f.dossier,
                    `final` = tags,
                    zone = rangement.long(f.id),
                    existants = existants,
                    fraichement = rangement.fiche(f, tags),
                    ficheDe = rangement::ficheDe,
                )
                if (projet != null) {
                    projets += projet
                    // Le suivant du lot mesure sa collision sur les
                    // chemins à jour (y compris celui-ci).
                    existants.removeAll { e -> e.id == f.id }
                    existants += RangementCorrection.Existant(
                        f.id, projet.dossierApres, projet.nomApres,
                    )
                } else if (raison == RAISON_DEJA_RANGE) {
                    fait++
                } else {
                    laisses += r.id to "tags écrits, non rangé : ${raison ?: "raison inconnue"}"
                    nonRanges += f.nom to (raison ?: "raison inconnue")
                }
            }
        }
        val vides = if (projets.isEmpty()) emptyList()
        else {
            val faits = app.rangement.ranger(
                projets, serie, SOURCE,
            )
            fait += faits
            val videsServis = app.rangement.derniersVides
            // Android peut refuser une partie des renommages.
            if (faits < projets.size) {
                val refuses = projets.size - faits
                // The refusal count is attached to the first project's id, not to the refused
                // files. For example, 5 projects with 3 done give one entry reading "2 fichier(s)
                // …".
                laisses += projets.first().id to
                    "$refuses fichier(s) non rangé(s), refusé(s) par Android"
            }
            videsServis
        }
        // Recorded once, after all writes and renames of the batch.
        depot.journalChange()
        // Relit l'index local ; un échec est ignoré.
        runCatching { app.locaux.relire(dossiers = false) }
        Bilan(fait, laisses, vides, nonRanges)
    }

    /**
     * Tags, pochette et identifiants MusicBrainz en une seule écriture, via
     * le canal commun des corrections.
     */
    private suspend fun ecrireTags(
        r: Retenu,
        serie: Long,
        depot: DepotCorrections,
    ): Result<ChampsTags> {
        val f = r.fichier
        val choix = r.decision.choix
        val proposition = r.decision.proposition
        val valeurs = LotTags.valeurs(choix)
        val fusion = choix.resultat()
        // Pochette seulement si le verdict l'autorise et que le fichier est sûr.
        val verdict = depot.verdict(f)
        // No cover is written unless a URL exists and the verdict allows the cover and is sure.
        val octets = if (choix.pochetteUrl == null || !verdict.pochette || !verdict.sure) null
        else (depot.pochetteAEcrire(contexte, choix.pochettesAEssayer)
                as PochetteEcriture.Obtenue?)?.octets
        // Identifiants à écrire ; un titre ou un album modifié est signalé.
        val identifier = depot.identifiantsAEcrire(
            f, proposition,
            ChampTag.TITRE in valeurs || ChampTag.ALBUM in valeurs,
            true,
        )
        // With nothing to change, the file is left untouched, but the merged tags still feed
        // renaming.
        if (valeurs.isEmpty() && octets == null && identifier.isEmpty())
            return Result.success(fusion)
        val changements = valeurs.map { (champ, nouveau) ->
            "${champ.libelle} : ${r.lecture.champs[champ] ?: "—"} → ${nouveau ?: "—"}"
        }
        val mbids = if (identifier.isNotEmpty())
            "Identifiants MusicBrainz : " +
                "${identifier.count { it.value != null }} écrits" else null
        val resume = changements + listOfNotNull(
            "Pochette intégrée".takeIf { octets != null },
            mbids,
        )
        val score = "score ${proposition.score}, empreinte"
        val source = "$SOURCE : ${proposition.nom} ($score)"
        val apercu = depot.preparer(
            f, valeurs, octets, "tags", resume, source, identifier,
        ).getOrElse { return Result.failure(it) }
        // A failed apply and a thrown exception both end up as a failed Result. On success, the
        // merged tags are returned for renaming.
        return runCatching { depot.appliquer(apercu, serie, false).getOrThrow(); fusion }
    }

    /**
     * identifies counts only files that were renamed or were already in place. Files in a followed
     * folder get their tags written but are never counted here.
     */
    data class Bilan(
        val identifies: Int,
        val laisses: List<Pair<Long, String>>,
        /** Derniers vides signalés par le rangement. */
        val vides: List<String>,
        /** Fichiers aux tags écrits mais non rangés, avec la raison. */
        val nonRanges: List<Pair<String, String>> = emptyList(),
    )

    companion object {
        /** Raison de rangement qui compte le fichier comme déjà rangé. */
        private const val RAISON_DEJA_RANGE = "déjà rangé"

        /** Source journalisée du lot d'identification automatique. */
        const val SOURCE = "identification automatique"
    }
}
