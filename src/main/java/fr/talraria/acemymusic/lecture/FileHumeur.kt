package fr.talraria.acemymusic.lecture

import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.coeur.Morceau
import fr.talraria.acemymusic.coeur.humeur.FicheHumeur
import fr.talraria.acemymusic.coeur.humeur.Humeur
import fr.talraria.acemymusic.coeur.humeur.OrdreHumeur
import fr.talraria.acemymusic.coeur.humeur.OrdresHumeur
import fr.talraria.acemymusic.coeur.humeur.RetenueHumeur
import fr.talraria.acemymusic.coeur.humeur.SelectionHumeur
import java.util.concurrent.ConcurrentHashMap
import kotlin.collections.ArrayDeque

/**
 * Radios d'humeur : retient les morceaux qui conviennent à une [Humeur] et
 * les sert un à un, avec un état par clé.
 */
class FileHumeur(
    private val radios: RadiosApp,
    private val identite: (Morceau) -> Pair<String, String>,
) {
    /** Chargées à la première demande. */
    private val fiches by lazy { FichesHumeur(radios, identite) }

    /** État de chaque radio d'humeur, par clé. */
    private val etats = ConcurrentHashMap<String, Etat>()

    /** Une radio d'humeur : son pool retenu, les rangs assignés et la file à servir. */
    private class Etat(
        val humeur: Humeur,
        val pool: List<FicheHumeur>,
        val rangs: Map<Long, Int>,
    ) {
        val file = ArrayDeque<FicheHumeur>()

        /**
         * Ids déjà pris. Effacé quand [refaire] remet le pool en jeu, ou quand
         * [replanifier] a fait le tour du pool.
         */
        val joues = HashSet<Long>()
    }

    /** Publie dans [EtatLecture] le résumé de la radio d'humeur. */
    fun publier(h: Humeur, r: RetenueHumeur, rangs: Map<Long, Int> = emptyMap()) {
        EtatLecture.humeur.value = InfoHumeur(h, r.elargi, r.titres.size, r.manque, rangs)
    }

    /** Analyse l'ensemble et retient le tirage — **sans rien toucher** à la file. */
    fun retenir(h: Humeur, morceaux: List<Morceau>, exclu: (Morceau) -> Boolean): RetenueHumeur =
        SelectionHumeur.retenir(
            h,
            fiches.de(morceaux.filterNot(exclu)),
            System.currentTimeMillis() / 1000,
        )

    fun suivants(
        cle: String,
        h: Humeur,
        nouveau: Boolean,
        combien: Int,
        morceaux: List<Morceau>,
        exclu: (Morceau) -> Boolean,
    ): List<Morceau> {
        // The saved state is reused only when no fresh start is asked for and the mood is the
        // same. Otherwise the selection is done again and the state under this key is replaced.
        var o = etats[cle]?.takeIf { !nouveau && it.humeur == h }
        if (o == null) {
            val retenue = retenir(h, morceaux, exclu)
            val ordre = OrdresHumeur.ordonner(h, retenue.titres)
            o = Etat(h, retenue.titres, ordre.rangs).also { it.file += ordre.titres }.also { etats[cle] = it }
            publier(h, retenue, ordre.rangs)
        }

        // Index par id, pour retrouver chaque morceau sans parcourir la liste.
        val index = morceaux.associateBy { it.id }

        // A fresh start serves only 2 tracks, whatever combien says.
        val courte = if (nouveau) 2 else combien

        // This can return fewer than asked when nothing readable is left.
        return (1..courte).mapNotNull { prochain(o, index) }
    }

    /** Le prochain titre retenu et **lisible**, en sautant ce qui a disparu. */
    private fun prochain(e: Etat, parId: Map<Long, Morceau>): Morceau? {
        // The number of tries is bounded so that ids missing from morceaux can't loop forever.
        // With an empty pool, the first try returns null.
        repeat(e.pool.size + 2) {
            // Time-aligned moods rebuild the queue from the current time before each pick.
            if (e.humeur.ordre == OrdreHumeur.CALAGE_HORAIRE) replanifier(e)
            if (e.file.isEmpty()) refaire(e)
            val f = e.file.removeFirstOrNull() ?: return null
            // The track is marked as taken even when it can't be played, so replanifier won't
            // offer it again.
            e.joues += f.id
            parId[f.id]?.let { return it }
        }
        return null
    }

    /** Une nouvelle passe dans l'ordre propre à la radio. */
    private fun refaire(e: Etat) {
        e.joues.clear()
        val ordre = OrdresHumeur.ordonner(e.humeur, e.pool)
        e.file.addAll(ordre.titres)
    }

    /**
     * Recale la file sur l'heure cible de l'humeur (minuit par défaut).
     *
     * Les morceaux **déjà pris** en sont écartés ; si tout a été pris, on a
     * fait le tour — on repart de zéro.
     */
    private fun replanifier(e: Etat) {
        val maintenant = System.currentTimeMillis() / 1000
        // Once every track has been taken, the whole pool is back in play.
        val candidats = e.pool.filter { it.id !in e.joues }.ifEmpty {
            e.joues.clear()
            e.pool
        }
        val cible = OrdresHumeur.prochaineHeure(maintenant, e.humeur.heureCible ?: "00:00")
        e.file.clear()
        e.file.addAll(OrdresHumeur.calage(candidats, maintenant, cible).titres)
    }

    /** Oublie l'état de la radio d'humeur de clé [cle]. */
    fun oublier(cle: String) {
        etats.remove(cle)
    }
}
