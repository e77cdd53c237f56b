package fr.talraria.acemymusic.donnees

import android.content.Context
import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.coeur.ChampsTags
import fr.talraria.acemymusic.coeur.CleAudio
import fr.talraria.acemymusic.coeur.CoherenceTags
import fr.talraria.acemymusic.coeur.DecisionPochette
import fr.talraria.acemymusic.coeur.EtatSourceTags
import fr.talraria.acemymusic.coeur.PochetteIntegree
import fr.talraria.acemymusic.coeur.PochetteManuelle
import fr.talraria.acemymusic.coeur.RequeteTags
import fr.talraria.acemymusic.coeur.ResultatTags
import fr.talraria.acemymusic.coeur.SourceTags
import fr.talraria.acemymusic.coeur.SourcesTags
import fr.talraria.acemymusic.coeur.SuiviClesAudio
import fr.talraria.acemymusic.coeur.ValeursTags
import fr.talraria.acemymusic.reseau.Http
import java.io.File
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

class DepotCorrections(private val contexte: Context) {

    private val _recherches = MutableStateFlow<Map<Long, Pair<Long, ResultatTags>>>(emptyMap())

    val discogs: StateFlow<EtatDiscogs>

    companion object

    suspend fun rechercher(
        f: FichierIndexe,
        actuels: ChampsTags,
        saisie: Pair<String, String>? = null,
    ): ResultatTags = withContext(Dispatchers.IO) {
        // La requête part du lexique ; une saisie manuelle non vide remplace artiste et titre.
        val initiale = requete(f, actuels)
        val demandee = if (saisie != null) initiale.copy(
            artiste = saisie.first.trim().replace(Regex("[\\s\\p{Z}]+"), " ").take(200)
                .ifEmpty { initiale.artiste },
            titre = saisie.second.trim().replace(Regex("[\\s\\p{Z}]+"), " ").take(200)
                .ifEmpty { initiale.titre },
        ) else initiale
        val req = demandee.copy(empreinte = empreinteAcoustid(f))
        // Un état par source en ligne ; Discogs sans jeton est marqué indisponible
        // avec sa raison. Les sources sont ensuite jouées en parallèle.
        val discogsAct = etatDiscogs()
        val etats = SourceTags.entries.filter { it.enLigne }.map { s ->
            if (s == SourceTags.DISCOGS && discogsAct.jeton == null)
                EtatSourceTags(s, false, discogsAct.raison)
            else SourcesTags.etat(s, true)
        }
        // If any source throws, coroutineScope cancels the other searches and rethrows, so no
        // partial result is stored.
        val parties = coroutineScope {
            etats.map { e ->
                async {
                    SourcesTags.chercher(req, e, discogsAct.jeton)
                }
            }.awaitAll()
        }
        val props = parties.flatMap { it.propositions }
        // A zero or negative duration gives null rather than 0 s; 215000 ms gives 215.0 s.
        val dureeS = f.dureeMs.takeIf { it > 0 }?.let { it / 1000.0 }
        val resultat = ResultatTags(
            SourcesTags.trier(props, dureeS) + nettoyage(f, actuels),
            parties.flatMap { it.etats },
            CoherenceTags.alertesEmpreinte(req.empreinte),
        )
        // Keyed by file id with the time in seconds, so a new search replaces the previous entry
        // for that file.
        _recherches.update { it + (f.id to (System.currentTimeMillis() / 1000L to resultat)) }
        // Le Veilleur mémorise la trouvaille : la prochaine
        // ouverture de la fiche n'a rien à rechercher.
        runCatching { (contexte.applicationContext as RadiosApp).recherchesAuto.noter(f, resultat) }
        resultat
    }

    /** Ce que les recherches automatiques ont déjà mémorisé pour ce morceau, ou null. */
    fun rechercheRecente(f: FichierIndexe): ResultatTags? =
        runCatching { (contexte.applicationContext as RadiosApp).recherchesAuto.recent(f) }.getOrNull()

    /** Le résultat mémorisé s'il existe, sinon une nouvelle recherche. */
    suspend fun rechercheAuto(f: FichierIndexe, actuels: ChampsTags): ResultatTags =
        rechercheRecente(f) ?: rechercher(f, actuels)

    /** Télécharge la pochette (8 Mio au plus) ; null si le téléchargement échoue
     *  ou si la réponse n'est pas une image. */
    suspend fun telechargerPochette(url: String): ByteArray? = withContext(Dispatchers.IO) {
        val tmp = File(contexte.cacheDir, "corrections-pochette")
        try {
            // 8_388_608 bytes is 8 × 1024 × 1024.
            val ok = Http.telecharger(url, tmp, 8_388_608L)
            // The temporary file is deleted on every path, including a rethrown exception.
            if (!ok) { tmp.delete(); null }
            else { val b = tmp.readBytes().takeIf { ValeursTags.typeImage(it) != null }; tmp.delete(); b }
        } catch (t: Throwable) { tmp.delete(); throw t }
    }

    /** La pochette retenue pour ce morceau (choisie, sinon trouvée automatiquement),
     *  ou null (titre vide, radio ou aucune). */
    fun pochetteDecidee(f: FichierIndexe): Pair<File, String>? {
        val (artiste, titre) = f.biblio().identite
        if (titre.isBlank() || app.pochettes.radioPourTitre(artiste, titre)) return null
        val cle = PochetteManuelle.cle(artiste, titre)
        // A manual choice counts only while its file still exists; otherwise the automatic one is
        // used.
        if (app.pochettes.choisies.value.containsKey(cle)) app.pochettes.fichier(cle).takeIf { fe -> fe.isFile }?.let { return it to "choisie" }
        return app.pochettes.fichierAutoDe(artiste, titre)?.let { it to "trouvée automatiquement" }
    }

    /** [PochetteIntegree.decider] appliqué aux octets de la pochette retenue et à
     *  la présence d'une pochette embarquée, lus hors du fil principal. */
    suspend fun decisionPochette(f: FichierIndexe): DecisionPochette = withContext(Dispatchers.IO) {
        PochetteIntegree.decider(
            verdict(f),
            pochetteDecidee(f)?.let { (fichier, _) -> runCatching { fichier.readBytes() }.getOrNull() },
            f.pochette != null,
        )
    }

    /** Les clés audio avant/après, calculées seulement pour le m4a ([CleAudio.format]),
     *  en deux lectures indépendantes : une lecture qui échoue donne null sans
     *  empêcher l'autre. Paire vide si elles ne sont pas à suivre. */
    private fun clesAudio(
        nom: String,
        avant: () -> InputStream,
        apres: () -> InputStream,
    ): Pair<String, String> {
        // Any format other than m4a, or an unknown one, gives the empty pair without reading
        // either stream.
        val fmt = CleAudio.format(nom)?.takeIf { it == "m4a" } ?: return "" to ""
        val a = runCatching { CleAudio.cleEtSha(fmt, avant).first }.getOrNull()
        val b = runCatching { CleAudio.cleEtSha(fmt, apres).first }.getOrNull()
        return if (SuiviClesAudio.aSuivre(a, b)) (a!! to b!!) else "" to ""
    }

    /**
     * toULong prints a negative id as unsigned, so the name never has a second dash: id -1 becomes
     * 18446744073709551615.
     */
    private fun base(f: FichierIndexe) = "${System.currentTimeMillis()}-${f.id.toULong()}"
}
