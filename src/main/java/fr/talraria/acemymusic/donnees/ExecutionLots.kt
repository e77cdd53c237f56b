package fr.talraria.acemymusic.donnees

import android.app.PendingIntent
import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.getRadios
import fr.talraria.acemymusic.coeur.AcoustId
import fr.talraria.acemymusic.coeur.ChampTag
import fr.talraria.acemymusic.coeur.Normalisation
import fr.talraria.acemymusic.coeur.ResultatAcoustid
import fr.talraria.acemymusic.coeur.menage.Correction
import fr.talraria.acemymusic.coeur.menage.Operation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Fait tourner les corrections choisies dans le tableau de bord.
 *
 * Chaque écriture passe par
 * [DepotCorrections.preparer] puis [DepotCorrections.appliquer].
 */
class ExecutionLots(private val contexte: Context) {
    private val app: RadiosApp get() = contexte.getRadios()

    /** Le résultat d'un passage. */
    data class Resultat(
        /** Fichiers modifiés ou rangés. */
        val faits: Int,
        /** Corrections laissées en route, avec la raison. */
        val laisses: List<Pair<Long, String>>,
        /** Dossiers vidés par les renommages du passage. */
        val vides: List<String> = emptyList(),
    )

    /** Les fichiers des corrections autres que la corbeille, sans doublon. */
    fun aAccorder(l: List<Correction>): List<Long> =
        l
            .filter { it !is Correction.Corbeille }
            .map { it.id }
            .distinct()

    /** Une demande d'accord système pour les fichiers donnés. */
    fun demandeEcriture(ids: List<Long>): PendingIntent? = app.rangement.demandeEcriture(ids)

    /**
     * Une demande d'accord pour la corbeille système (Android 11+),
     * `null` avant ou sans fichier. `mettre` à faux pour en retirer.
     */
    fun demandeCorbeille(ids: List<Long>, mettre: Boolean): PendingIntent? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && ids.isNotEmpty()) {
            // createTrashRequest needs Android 11 (R). When mettre is false, the request asks to
            // restore the files from the trash.
            MediaStore.createTrashRequest(
                contexte.contentResolver,
                ids.map { app.musique.uri(it) },
                mettre,
            )
        } else {
            null
        }

    /**
     * Null or blank values are shown as "—", matching the right-hand side of each line.
     */
    private fun libelle(champ: ChampTag, valeur: Any?): String =
        "${champ.libelle} : ${valeur?.toString()?.takeUnless { it.isBlank() } ?: "—"}"

    /**
     * L'exécution d'une tranche : tags, pochettes et durées un par un,
     * les renommages en lot à la fin.
     */
    suspend fun appliquer(
        tranche: List<Correction>,
        serie: Long,
        progression: (Int) -> Unit = {},
    ): Resultat = withContext(Dispatchers.IO) {
        var faits = 0
        val laisses = mutableListOf<Pair<Long, String>>()
        var lu = 0
        tranche.forEach { correction ->
            if (correction is Correction.Nom || correction is Correction.Corbeille) {
                // Renames are done in one batch below and trash items elsewhere, so neither
                // advances the per-file counter here.
                return@forEach // les renommages passent en lot plus bas, la corbeille à part
            }
            val fiche = app.locaux.fiche(correction.id)
            if (fiche == null) {
                laisses += correction.id to "fichier disparu"
                return@forEach
            }
            when (correction) {
                is Correction.Tags -> {
                    val lignes = correction.apres.map { (champ, valeur) ->
                        "${libelle(champ, correction.avant[champ])} → ${valeur?.toString()?.takeUnless { it.isBlank() } ?: "—"}"
                    }
                    // A failure thrown inside appliquer is caught by mapCatching, so it is
                    // reported like a failure from preparer.
                    app.corrections
                        .preparer(fiche, correction.apres, null, "tags", lignes, "ménage")
                        .mapCatching { app.corrections.appliquer(it, serie, false).getOrThrow() }
                        .onSuccess { faits++ }
                        .onFailure { laisses += correction.id to (it.message ?: "écriture impossible") }
                }
                is Correction.Pochette -> {
                    // Les octets de la pochette décidée, et la décision
                    // revérifiée juste avant l'écriture.
                    val octets = app.corrections.pochetteDecidee(fiche)
                        ?.first?.let { runCatching { it.readBytes() }.getOrNull() }
                    val decision = app.corrections.decisionPochette(fiche)
                    // Missing bytes and a refused decision both leave the correction with the
                    // reason taken from the rechecked decision.
                    if (octets == null || !decision.possible) {
                        laisses += correction.id to decision.raison
                    } else {
                        app.corrections
                            .preparer(fiche, emptyMap(), octets, "pochette", listOf("Pochette intégrée"), "ménage")
                            .mapCatching { app.corrections.appliquer(it, serie, false).getOrThrow() }
                            .onSuccess { faits++ }
                            .onFailure {
                                laisses += correction.id to (it.message ?: "écriture impossible")
                            }
                    }
                }
                is Correction.Duree -> {
                    app.durees.reparer(fiche, serie)
                        .onSuccess { faits++ }
                        .onFailure { laisses += correction.id to (it.message ?: "réparation impossible") }
                }
                else -> {}
            }
            // Only corrections that got as far as a write attempt advance the counter. A vanished
            // file returns before this point.
            progression(++lu)
        }
        // Les renommages passent en lot.
        var vides = emptyList<String>()
        val rangs = tranche.filterIsInstance<Correction.Nom>()
        if (rangs.isNotEmpty()) {
            val rangement = app.rangement
            val renommes = rangement.ranger(rangs, serie)
            vides = rangement.derniersVides
            faits += renommes
            // The counter jumps by the whole batch at once, for example from 4 to 7 for three
            // renames.
            progression(lu + rangs.size)
            if (renommes < rangs.size) {
                // A shortfall is reported once, under the first rename's id. With 5 renames and 3
                // done, the message is "2 nom(s) refusé(s) par Android".
                laisses += rangs.first().id to
                    "${rangs.size - renommes} nom(s) refusé(s) par Android"
            }
        }
        Resultat(faits, laisses, vides)
    }

    /**
     * Note au journal les mises à la corbeille, puis les retire de
     * l'index local. [sources] est reporté tel quel dans le journal.
     */
    fun noterCorbeille(
        l: List<Correction.Corbeille>,
        serie: Long,
        sources: String = "",
    ) {
        // This is seconds since the epoch, and every entry of one call shares the same timestamp.
        val t = System.currentTimeMillis() / 1000
        app.journal.ajouter(
            l.map { c ->
                Operation(
                    serie,
                    t,
                    "corbeille",
                    c.id,
                    c.nom,
                    c.dossier,
                    sources = sources,
                    uri = app.musique.uri(c.id).toString(),
                )
            },
        )
        // The ids are dropped from the local index only after the journal entries are recorded.
        app.locaux.oublier(l.map { it.id })
    }

    /**
     * Le nombre de titres aimés, sans doublon, dont le fichier fait
     * partie de [ids], après une relecture de l'index local.
     */
    suspend fun rapprocher(ids: Collection<Long>): Int = withContext(Dispatchers.IO) {
        // A failed reread is ignored, and counting uses the index as it stands.
        runCatching { app.locaux.relire(false) }
        val idsLot = ids.toSet()
        // Liked entries with the same normalised artist and title count once.
        app.aimes.liste.value.distinctBy { Normalisation.cleAime(it.artiste, it.titre) }.count { aime ->
            app.locaux.fichier(aime.artiste, aime.titre) in idsLot
        }
    }

    /**
     * L'identification AcoustID d'une tranche : chaque fichier identifié
     * est noté au rangement.
     *
     * @return le nombre de fichiers notés, `-1` si aucune clé AcoustID
     *   n'est configurée.
     */
    suspend fun identifierAcoustid(
        ids: List<Long>,
        progression: (Int) -> Unit = {},
    ): Int = withContext(Dispatchers.IO) {
        val depot = DepotEmpreintesAcoustid.de(contexte)
        // Without a local key, -1 is returned before any file is read.
        if (depot.cleLocale() == null) return@withContext -1
        var notes = 0
        val longs = app.typesFichiers.longs()
        var position = 0
        for (id in ids) {
            // The position is taken before any skip, so the next reported value still counts
            // skipped files.
            val rang = position++
            val fiche = app.locaux.fiche(id)?.takeUnless { it.id in longs } ?: continue
            // Un échec local compte simplement comme pas de résultat.
            val resultat = runCatching { depot.identifier(Uri.parse(fiche.uri)) }.getOrNull()
            // A missing key found mid-run returns -1 for the whole tranche, and files already
            // noted are not counted.
            if (resultat is ResultatAcoustid.SansCle) return@withContext -1
            val identification = resultat?.let { AcoustId.pourRangement(it) }
            if (identification != null) {
                app.rangement.noter(fiche, identification)
                notes++
            }
            progression(rang + 1)
        }
        notes
    }

    /** La demande d'accord pour annuler une série : corbeille s'il y en a, écriture sinon. */
    fun demandeAnnulation(serie: List<Operation>): PendingIntent? {
        // If the series holds any trash entries, only they get an accord request, and the
        // rewritten files get none. Before Android 11 this returns null.
        val enCorbeille = serie.filter { it.nature == "corbeille" }.map { it.id }.distinct()
        return if (enCorbeille.isNotEmpty()) demandeCorbeille(enCorbeille, false) else demandeEcriture(serie.map { it.id }.distinct())
    }

    /** Annule une série et résume ce qui a été remis comme avant. */
    suspend fun annuler(serie: List<Operation>): String = withContext(Dispatchers.IO) {
        var faits = 0
        val problemes = mutableListOf<String>()
        // Writes are undone newest first, so a file written several times ends up in its earliest
        // recorded state.
        serie.filter { it.ecriture }.reversed().forEach { op ->
            val fiche = app.locaux.fiche(op.id)
            if (fiche == null) {
                problemes += "${op.nomAvant} : fichier disparu"
            } else {
                when (val r = app.corrections.annuler(fiche, op.versEcriture(), false)) {
                    is DepotCorrections.IssueAnnulation.Faite -> faits++
                    DepotCorrections.IssueAnnulation.Accord ->
                        problemes += "${op.nomAvant} : écriture refusée par Android"
                    is DepotCorrections.IssueAnnulation.Erreur ->
                        problemes += "${op.nomAvant} : ${r.message}"
                }
            }
        }
        // Les renommages, en lot.
        serie.filter { it.nature == "nom" }.let { rangs -> if (rangs.isNotEmpty()) faits += app.rangement.annuler(rangs) }
        // Les mises à la corbeille sont retirées du journal.
        serie.filter { it.nature == "corbeille" }.let { retraits ->
            if (retraits.isNotEmpty()) {
                // Trash entries count as undone as soon as they leave the journal, without
                // touching the files.
                app.journal.retirer(retraits)
                faits += retraits.size
            }
        }
        // The index is rescanned once, after all undo steps.
        app.locaux.rescanner()
        "$faits fichier(s) remis comme avant." + if (problemes.isEmpty()) "" else " " + problemes.take(3).joinToString(" ; ")
    }

}
