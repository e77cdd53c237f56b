package fr.talraria.acemymusic.coeur

import kotlinx.serialization.Serializable

/**
 * « Coups de cœur » globaux (la librairie musicale). Chaque entrée est un COUPLE unique
 * (artiste, chanson) avec, si on l'a trouvée, son lien YouTube. Liste plafonnée à [CAPACITE].
 *
 * Classe PURE Kotlin (aucune dépendance Android) : ajout/retrait, liaison YouTube, dédoublonnage,
 * recherche, sérialisation + repli tolérant. Les opérations mutent l'état interne ; l'état se
 * réécrit via [serialiser].
 */
class TitresAimes private constructor(private val liste: MutableList<TitreAime>) {
    constructor() : this(mutableListOf())

    fun tous(): List<TitreAime> = liste.toList()

    fun contient(artiste: String, titre: String): Boolean = liste.any { Coeur.meme(it, artiste, titre) }

    /** Ajoute ou retire le couple ; renvoie true s'il est désormais aimé. Un titre vide n'est pas
     *  mémorisé. La jaquette est enregistrée en https. Au-delà de [CAPACITE], l'entrée la plus
     *  ancienne (fin de liste) est évincée. */
    fun basculer(t: TitreAime): Boolean {
        // A successful removal means the couple was already liked, so this toggles it off. It runs
        // before the blank check, so an entry with a blank title can still be removed.
        if (liste.removeAll { Coeur.meme(it, t.artiste, t.titre) }) return false
        if (t.titre.isBlank()) return false
        liste.add(0, t.copy(jaquette = urlHttpsSure(t.jaquette)))
        // New entries go in at index 0, so the last index always holds the oldest one.
        while (liste.size > CAPACITE) liste.removeAt(liste.lastIndex) // évincer le plus ancien
        return true
    }

    /**
     * Importe des morceaux (paires artiste/titre) comme coups de cœur. Les titres vides sont ignorés,
     * un couple déjà aimé (ou déjà présent dans l'import) est compté sans être réinséré, et les
     * morceaux au-delà de [CAPACITE] sont comptés comme sans place.
     *
     * @param provenance origine du morceau.
     * @param stationNom libellé "d'où" à afficher.
     * @param maintenant horodate [TitreAime.le].
     * @return résultat de l'import ([ResultatImport.ajoutes], [ResultatImport.dejaAimes],
     *   [ResultatImport.sansPlace]) ; les morceaux ajoutés s'insèrent EN TÊTE.
     */
    fun ajouterImportes(titres: List<Pair<String, String>>, provenance: String, stationNom: String, maintenant: Long): ResultatImport {
        var ajoutes = 0; var dejaAimes = 0; var sansPlace = 0
        val prevus = mutableListOf<TitreAime>()
        for ((artiste, titre) in titres) {
            if (titre.isBlank()) continue
            // Checking prevus also catches duplicates inside the import itself. For example,
            // importing the same couple twice gives ajoutes=1 and dejaAimes=1.
            if (liste.any { Coeur.meme(it, artiste, titre) } || prevus.any { Coeur.meme(it, artiste, titre) }) { dejaAimes++; continue }
            // Pending entries count toward the limit. Once the limit is reached, every later new
            // couple counts as sansPlace, while duplicates still count as dejaAimes because that
            // check runs first.
            if (liste.size + prevus.size >= CAPACITE) { sansPlace++; continue }
            prevus += TitreAime(artiste = artiste, titre = titre, stationId = provenance, stationNom = stationNom, le = maintenant)
            ajoutes++
        }
        // The import keeps its own order at the head. For example, a list [A] and an import [B, C]
        // give [B, C, A].
        liste.addAll(0, prevus)
        return ResultatImport(ajoutes, dejaAimes, sansPlace)
    }

    /** Lie (ou délie, si null ou id invalide) manuellement la vidéo YouTube de la clé et efface toute
     *  piste proposée ; renvoie true si la clé existait. */
    fun lier(cle: String, videoId: String?): Boolean {
        val i = liste.indexOfFirst { it.cle == cle }; if (i < 0) return false
        // Any call resets the link to manual and clears the proposal, even when the id is rejected
        // and the link becomes null.
        liste[i] = liste[i].copy(youtube = videoId?.takeIf { YouTubeMusic.ID_VIDEO.matches(it) }, youtubeAuto = false, pisteProposee = null)
        return true
    }

    /** Pose une liaison YouTube automatique (et efface toute piste proposée). Ne la pose QUE si la clé
     *  existe, que l'id est valide ET qu'il n'y a pas déjà une liaison manuelle : on n'écrase jamais
     *  un choix utilisateur.
     *  @return true si la liaison a été posée maintenant (à persister). */
    fun lierAuto(cle: String, videoId: String): Boolean {
        val i = liste.indexOfFirst { it.cle == cle }
        if (i < 0 || !YouTubeMusic.ID_VIDEO.matches(videoId)) return false
        // An automatic link can be replaced here, but a manual one is never overwritten.
        val t = liste[i]; if (t.youtube != null && !t.youtubeAuto) return false // liaison utilisateur intacte
        liste[i] = t.copy(youtube = videoId, youtubeAuto = true, pisteProposee = null)
        return true
    }

    /** (Dé)pose la piste proposée pour un coup de cœur ; null ou un id invalide efface la
     *  proposition. @return true si la clé existe (à persister). */
    fun proposerPiste(cle: String, videoId: String?): Boolean {
        val i = liste.indexOfFirst { it.cle == cle }; if (i < 0) return false
        liste[i] = liste[i].copy(pisteProposee = videoId?.takeIf { YouTubeMusic.ID_VIDEO.matches(it) })
        return true
    }

    fun retirer(cle: String) { liste.removeAll { it.cle == cle } }

    /** Recherche normalisée, multi-mots (tous doivent figurer), sur artiste + titre + radio.
     *  Requête vide = tous. */
    fun chercher(requete: String): List<TitreAime> {
        // Filtering out empty strings means repeated spaces produce no empty words, which would
        // match every entry.
        val mots = Recherche.normaliser(requete).split(' ').filter { it.isNotEmpty() }
        if (mots.isEmpty()) return tous()
        // Each word is a substring test, so "ab" also matches "abc".
        return liste.filter { t -> val cible = Recherche.normaliser("${t.artiste} ${t.titre} ${t.stationNom}"); mots.all { it in cible } }
    }

    /** Sérialise l'état en JSON. */
    fun serialiser(): String = json.encodeToString(Etat.serializer(), Etat(liste))

    @Serializable
    private data class Etat(val titres: List<TitreAime>)

    /** Bilan d'un import (insertion groupée). */
    data class ResultatImport(val ajoutes: Int, val dejaAimes: Int, val sansPlace: Int)

    companion object {
        /** Couples (avant, après) des entrées dont l'artiste porte un préfixe « Topic » : « après »
         *  est l'entrée avec l'artiste nettoyé par [Nettoyage.sansTopic]. */
        fun topics(l: List<TitreAime>): List<Pair<TitreAime, TitreAime>> {
            return l.mapNotNull { t ->
                val n = Nettoyage.sansTopic(t.artiste)
                if (n == t.artiste) null else t to t.copy(artiste = n)
            }
        }

        /**
         * Migration du préfixe YouTube Music : réécrit les entrées « Topic » en forme canonique
         * ([Nettoyage.sansTopic]). Les couples qui deviennent identiques FUSIONNENT : l'entrée la plus
         * récente (par date) est gardée et, si elle n'a pas de liaison manuelle, adopte la liaison
         * YouTube d'un doublon (manuelle de préférence, sinon automatique). Résultat trié du plus
         * récent au plus ancien. Pur → testable ; appelé au [charger].
         */
        fun migrer(l: List<TitreAime>): List<TitreAime> {
            val renommes = l.map { it.copy(artiste = Nettoyage.sansTopic(it.artiste)) }
            val groupes = renommes.groupBy { it.cle }
            return groupes.values.map { groupe ->
                val keeper = groupe.maxBy { it.le }
                val adopte = groupe.firstOrNull { it.youtube != null && !it.youtubeAuto }
                    ?: groupe.firstOrNull { it.youtube != null } // à défaut, une liaison automatique
                // The keeper's own manual link always beats one adopted from a duplicate.
                if (adopte != null && (keeper.youtube == null || keeper.youtubeAuto))
                    keeper.copy(youtube = adopte.youtube, youtubeAuto = adopte.youtubeAuto)
                else keeper
            }.sortedByDescending { it.le }
        }

        /** [topics] appliqué aux entrées d'un JSON sérialisé ; texte vide ou illisible → liste vide. */
        fun topicsDans(texte: String?): List<Pair<TitreAime, TitreAime>> {
            if (texte.isNullOrBlank()) return emptyList()
            // Decode errors are swallowed, so a malformed text is treated as having no Topic
            // entries.
            return runCatching { topics(json.decodeFromString(Etat.serializer(), texte).titres) }.getOrDefault(emptyList())
        }

        /** Nombre maximal de coups de cœur conservés. */
        const val CAPACITE = 5_000

        /** Inverse de [serialiser] : restaure l'état persisté après [migrer]. Texte vide ou JSON
         *  illisible → état VIDE, jamais de crash. */
        fun charger(texte: String?): TitresAimes {
            if (texte.isNullOrBlank()) return TitresAimes()
            // Migration runs inside the try as well, so any exception it throws also produces an
            // empty state.
            return try { TitresAimes(migrer(json.decodeFromString(Etat.serializer(), texte).titres).toMutableList()) }
            catch (ex: Exception) { TitresAimes() }
        }
    }
}
