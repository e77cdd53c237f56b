package fr.talraria.acemymusic.coeur.humeur

import fr.talraria.acemymusic.coeur.ProximiteMix
import java.time.Instant
import java.time.ZoneId
import java.time.LocalTime
import kotlin.math.abs
import kotlin.random.Random

/**
 * Résolveurs de playlists-humeur — logique pure, sans Android, sans base. Chaque résolveur prend
 * une matière déjà chargée (les fiches) et rend un [ListeHumeur].
 */
object OrdresHumeur {

    /** Durée par défaut d'une humeur (1 h). */
    const val DUREE_DEFAUT_MS: Long = 60L * 60_000
    private const val DUREE_TITRE_DEFAUT_MS: Long = 210_000

    /** Tolérance relative sur le tempo (3 %) : au-delà, deux morceaux « ne sont pas ensemble ». */
    const val TOLERANCE_BPM: Double = 0.03

    /** Décompte par défaut : le top 100. */
    const val DECOMPTE_MAX: Int = 100

    /** Durée par décennie pour le Voyage (20 min). */
    const val DUREE_DECENNIE_MS: Long = 20L * 60_000
    /**
     * At 0.65 of the duration the arc reaches 1.0; at the start and the end it is 0.3.
     */
    private const val SOMMET = 0.65

    /** Le temps d'un titre, en ms ([DUREE_TITRE_DEFAUT_MS] s'il est inconnu). */
    fun dureeMs(f: FicheHumeur): Long =
        if (f.dureeMs > 0) f.dureeMs else DUREE_TITRE_DEFAUT_MS

    /** [hasard] injectable : les résolveurs aléatoires sont déterministes en test. */
    fun ordonner(h: Humeur, titres: List<FicheHumeur>, hasard: Random = Random.Default): ListeHumeur =
        when (h.ordre) {
            OrdreHumeur.ALEATOIRE_PONDERE -> ListeHumeur(titres.shuffled(hasard))
            OrdreHumeur.DECOMPTE -> decompte(titres)
            OrdreHumeur.RAMPE_TEMPO -> ListeHumeur(rampeTempo(titres, minutes(h)))
            OrdreHumeur.ARC_ENERGIE -> ListeHumeur(arcEnergie(titres, minutes(h)))
            OrdreHumeur.VOYAGE_DECENNIES -> ListeHumeur(voyageDecennies(titres, hasard))
            OrdreHumeur.CALAGE_HORAIRE -> ListeHumeur(titres.shuffled(hasard))
            OrdreHumeur.CHAINE_DJ -> ListeHumeur(chaineDj(titres, null, hasard = hasard))
            OrdreHumeur.VOISINS ->
                ListeHumeur(voisins(titres.firstOrNull { it.id == h.depart }, titres))
        }

    /** Durée de l'humeur en ms (60 min si elle n'est pas précisée). */
    private fun minutes(h: Humeur): Long =
        (h.dureeMin?.toLong() ?: 60L) * 60_000

    /**
     * Top ordonné en compte à rebours : les N plus écoutés (aimé, puis id en départage), rangés
     * **du moins au plus écouté**, le n°1 en dernier. Rangs : [DECOMPTE_MAX] = 100e … 1 = le plus
     * écouté.
     */
    fun decompte(titres: List<FicheHumeur>, max: Int = DECOMPTE_MAX): ListeHumeur {
        val top = titres
            .sortedWith(compareByDescending<FicheHumeur> { it.ecoutes }
                .thenByDescending { it.aime }
                .thenBy { it.id })
            .take(max)
            .reversed() // du moins au plus écouté : le n°1 arrive en dernier
        // Ranks count down to 1 from the list size, so three titles get ranks 3, 2 and 1, not 100.
        return ListeHumeur(top, top.mapIndexed { i, t -> t.id to top.size - i }.toMap())
    }

    /**
     * Énergie normalisée dans `[0, 1]`, depuis trois signaux : l'**attaque** (F forte, D douce),
     * l'**énergie intégrée par genre** (ProximiteMix) et le **tempo** ramené de 60-180 bpm à `[0,1]`.
     * Moyenne des signaux présents ; 0,5 (neutre) s'il n'y en a aucun.
     */
    fun energie(f: FicheHumeur): Double {
        val parts = listOfNotNull(
            when (f.attaque) { "F" -> 0.8; "D" -> 0.3; else -> null },
            ProximiteMix.energieDesGenres(f.genres),
            f.bpm?.takeIf { it > 0 }?.let { ((it - 60) / 120.0).coerceIn(0.0, 1.0) },
        )
        // Attack F with no genre energy and 120 bpm gives (0.8 + 0.5) / 2 = 0.65.
        return if (parts.isEmpty()) 0.5 else parts.average()
    }

    /**
     * Rampe de tempo **linéaire** du bpm le plus bas au plus haut sur [dureeMs]. Moins de deux
     * titres au tempo connu → on suit à la place une énergie montante.
     */
    fun rampeTempo(titres: List<FicheHumeur>, dureeMs: Long): List<FicheHumeur> {
        val connus = titres.filter { it.bpm != null && it.bpm > 0 }
        // With the identity profile, the target equals the progress, so energy is matched from 0
        // up to 1.
        if (connus.size < 2) return suivreProfil(titres, dureeMs, { it }) { energie(it) }
        val lo = connus.minOf { it.bpm!! }
        val hi = connus.maxOf { it.bpm!! }
        // Titles without a tempo are left out here. The target rises linearly from lo to hi over
        // the duration.
        return suivreProfil(connus, dureeMs, { lo + (hi - lo) * it }) { it.bpm!! }
    }

    /**
     * Arc d'énergie **montant puis descendant** : de 0,3 à 1 au sommet (65 % de la durée), puis
     * retour vers 0,3.
     */
    fun arcEnergie(titres: List<FicheHumeur>, dureeMs: Long): List<FicheHumeur> =
        suivreProfil(titres, dureeMs, { t ->
            if (t <= SOMMET) (t * 0.7 / SOMMET) + 0.3 else 1.0 - ((t - SOMMET) * 0.7 / (1.0 - SOMMET))
        }) { energie(it) }

    /** Choisit, chaque étape, le titre le plus proche de la cible du profil — sans répétition. */
    private fun suivreProfil(
        titres: List<FicheHumeur>,
        dureeMs: Long,
        profil: (Double) -> Double,
        valeur: (FicheHumeur) -> Double,
    ): List<FicheHumeur> {
        // Sorting by id makes the tie-break deterministic: minByOrNull keeps the first, lowest-id
        // title.
        val restants = titres.sortedBy { it.id }.toMutableList()
        val sortie = mutableListOf<FicheHumeur>()
        var acc = 0L
        // When dureeMs is zero or less, the loop never runs, so the division below never sees
        // zero. The last title chosen may run past the duration.
        while (restants.isNotEmpty() && acc < dureeMs) {
            // Progression sur la durée demandée → cible du profil.
            val cible = profil((acc.toDouble() / dureeMs).coerceIn(0.0, 1.0))
            val choisi = restants.minByOrNull { abs(valeur(it) - cible) }!!
            restants.remove(choisi)
            sortie.add(choisi)
            acc += dureeMs(choisi)
        }
        return sortie
    }

    /**
     * Voyage des décennies : des sous-listes mélangées de [parDecennieMs] chacune, de la plus
     * ancienne à la plus récente. Les titres à décennie inconnue sont mis de côté.
     */
    fun voyageDecennies(
        titres: List<FicheHumeur>,
        hasard: Random = Random.Default,
        parDecennieMs: Long = DUREE_DECENNIE_MS,
    ): List<FicheHumeur> {
        val parDecennie = titres.filter { it.decennie != null }.groupBy { it.decennie!! }.toSortedMap()
        val sortie = mutableListOf<FicheHumeur>()
        for ((_, groupe) in parDecennie) {
            var acc = 0L
            // The budget check runs before the title's length is added, so the title that crosses
            // it is still kept and each decade can run over by one title. With 3.5 min titles and
            // 20 min, six are kept (21 min).
            val tirage = groupe.shuffled(hasard).takeWhile { t -> val ok = acc < parDecennieMs; acc += dureeMs(t); ok }
            sortie.addAll(tirage)
        }
        return sortie
    }

    /**
     * Le prochain instant (en **secondes epoch**) où il sera [heure] (`"HH:mm"`, minuit si illisible)
     * dans [zone] — la zone du système par défaut.
     */
    fun prochaineHeure(maintenantS: Long, heure: String, zone: ZoneId = ZoneId.systemDefault()): Long {
        val h = runCatching { LocalTime.parse(heure) }.getOrElse { LocalTime.MIDNIGHT }
        val maintenant = Instant.ofEpochSecond(maintenantS).atZone(zone)
        val cible = maintenant.with(h)
        // A time equal to now counts as passed, so the next day's is returned. The time is set
        // again after plusDays so a daylight-saving shift on the first day is not carried over.
        val prochaine = if (cible.isAfter(maintenant)) cible else cible.plusDays(1).with(h)
        return prochaine.toEpochSecond()
    }

    /**
     * Calage : ordre **hasard**, rempli sans dépasser l'écart jusqu'à [cibleS], puis affiné par
     * un **ajustement glouton**. Le titre d'atterrissage ferme la liste ; le reste non comblé est
     * rendu en secondes.
     */
    fun calage(
        titres: List<FicheHumeur>,
        maintenantS: Long,
        cibleS: Long,
        hasard: Random = Random.Default,
    ): ListeHumeur {
        if (titres.isEmpty()) return ListeHumeur(emptyList())
        // L'atterrissage : le plus aimé (puis le plus écouté) — c'est lui qui termine la liste.
        val ancre = titres.sortedWith(
            compareByDescending<FicheHumeur> { it.aime }
                .thenByDescending { it.ecoutes }
                .thenBy { it.id },
        ).first()
        // A target at or before now gives 0 ms, so only the anchor is returned. Integer division
        // later drops leftover milliseconds.
        val dureeCibleMs = ((cibleS - maintenantS) * 1000).coerceAtLeast(0)
        val restants = titres
            .filter { it.id != ancre.id }
            .shuffled(hasard)
            .toMutableList()
        val gardes = mutableListOf<FicheHumeur>()
        var acc = 0L
        val it = restants.iterator()
        while (it.hasNext()) {
            val t = it.next()
            // First-fit, not stop-at-first-miss: a title too long is skipped and shorter ones
            // after it are still tried.
            if (acc + dureeMs(t) <= dureeCibleMs) {
                gardes.add(t); acc += dureeMs(t); it.remove()
            }
        }
        acc = ajuster(gardes, restants, acc, dureeCibleMs)
        // The anchor is appended after the fill and its length is not counted in acc, so gifleS is
        // the gap left before the anchor starts.
        val ordre = gardes + ancre
        return ListeHumeur(ordre, ecartS = (dureeCibleMs - acc) / 1000)
    }

    /** Remplacement glouton borné (50 tours) : échange un titre gardé contre un titre libre qui
     *  rapproche la somme de la cible sans la dépasser. */
    private fun ajuster(
        gardes: MutableList<FicheHumeur>, restants: MutableList<FicheHumeur>,
        accStart: Long, cible: Long,
    ): Long {
        var acc = accStart
        var ameliore = true
        var tours = 0
        while (ameliore && tours++ < 50) {
            ameliore = false
            for (i in gardes.indices) {
                for (j in restants.indices) {
                    val ecart = acc - dureeMs(gardes[i]) + dureeMs(restants[j])
                    // Only strict gains that stay at or under the target are accepted, so acc
                    // rises on every swap and the pass ends once no swap helps. The 50-pass cap
                    // bounds the work.
                    if (ecart <= cible && ecart > acc) {
                        val sortant = gardes[i]
                        gardes[i] = restants[j]
                        restants[j] = sortant
                        ameliore = true
                        acc = ecart
                        // This leaves only the inner loop; the next kept title is tried against
                        // the updated acc. The swapped-out title goes back into restants at j and
                        // may be swapped back in later.
                        break
                    }
                }
            }
        }
        return acc
    }

    /**
     * Couple de tempos comparables : `|a − b| / a ≤` [TOLERANCE_BPM]. Écart en **pourcentage**,
     * pas en bpm absolu.
     */
    fun tempoProche(a: Double, b: Double): Boolean =
        a > 0.0 && b > 0.0 && abs(a - b) / a <= TOLERANCE_BPM

    /**
     * Affinité de transition pour un cheminement musicalement cohérent : tempo proche +3 (sinon
     * une pénalité selon l'écart de bpm), genres communs jusqu'à +2, époque proche jusqu'à +1 ;
     * un artiste **identique** compte −2.
     */
    internal fun affinite(a: FicheHumeur, b: FicheHumeur): Double {
        var s = 0.0
        if (a.bpm != null && b.bpm != null) {
            // The ratio is taken against a, so this is not symmetric: 100 and 97 give 0.03
            // (close), but 97 and 100 give about 0.031 (not close).
            s += if (tempoProche(a.bpm, b.bpm)) 3.0 else -abs(a.bpm - b.bpm) / 100.0
        }
        val ga = a.genres.map { it.lowercase() }.toSet()
        val gb = b.genres.map { it.lowercase() }.toSet()
        // Genre overlap over union, case-insensitive: {rock, pop} against {rock} adds 2 × 1/2 =
        // 1.0.
        if (ga.isNotEmpty() && gb.isNotEmpty()) s += 2.0 * ga.intersect(gb).size / ga.union(gb).size
        // Years 10 apart add 0.5; 20 or more add nothing.
        if (a.annee != null && b.annee != null) s += 1.0 - (abs(a.annee - b.annee) / 20.0).coerceAtMost(1.0)
        if (a.artiste.isNotBlank() && a.artiste == b.artiste) s -= 2.0
        return s
    }

    /**
     * Le suivant d'un cheminement : le candidat à l'affinité maximale avec [precedent], départage
     * par l'id ; sans [precedent], un tirage au [hasard]. Candidats vides → null : la chaîne
     * s'arrête.
     */
    fun suivantDj(
        precedent: FicheHumeur?,
        candidats: List<FicheHumeur>,
        hasard: Random = Random.Default,
    ): FicheHumeur? {
        if (candidats.isEmpty()) return null
        if (precedent == null) return candidats[hasard.nextInt(candidats.size)]
        // Sorting by id first makes maxByOrNull keep the lowest id among equal affinities.
        return candidats.sortedBy { it.id }
            .maxByOrNull { affinite(precedent, it) }
    }

    /**
     * Le cheminement : à partir de [depart] (s'il est présent) ou d'un titre tiré au hasard,
     * enchaîne le suivant de plus grande affinité ([suivantDj]) jusqu'à [n] titres, sans répétition.
     */
    fun chaineDj(
        titres: List<FicheHumeur>,
        depart: FicheHumeur?,
        n: Int = titres.size,
        hasard: Random = Random.Default,
    ): List<FicheHumeur> {
        val restants = titres.toMutableList()
        val sortie = mutableListOf<FicheHumeur>()
        // A departure title not found among the titles by id falls back to a random start.
        var courant = depart?.let { d -> restants.firstOrNull { it.id == d.id } } ?: suivantDj(null, restants, hasard)
        while (courant != null && sortie.size < n) {
            sortie.add(courant)
            restants.remove(courant)
            courant = suivantDj(courant, restants, hasard)
        }
        return sortie
    }

    /**
     * Voisins musicaux : du plus au moins ressemblant à [depart], selon l'affinité, la proximité
     * de tempo et un bonus pour le même artiste ; départage par l'id. [n] borne la taille.
     * Sans [depart] résolu : repli sur l'ordre donné. Le [depart] lui-même ouvre toujours.
     */
    fun voisins(
        depart: FicheHumeur?,
        titres: List<FicheHumeur>,
        n: Int = 100,
    ): List<FicheHumeur> {
        if (depart == null) return titres.take(n)
        // The same-artist bonus of 3 here outweighs the −2 in affinite, so a shared artist nets
        // +1. When depart is set, n must be at least 1, because take rejects a negative count.
        return listOf(depart) +
            titres.filter { it.id != depart.id }
                .sortedWith(compareByDescending<FicheHumeur> { affinite(depart, it) + proximiteTempo(depart, it) +
                    if (it.artiste.isNotBlank() && it.artiste == depart.artiste) 3.0 else 0.0 }
                    .thenBy { it.id })
                .take(n - 1)
    }

    /** Proximité de tempo de `[0, 1]` (1 = identiques, 0 = 60 bpm et plus d'écart). */
    private fun proximiteTempo(a: FicheHumeur, b: FicheHumeur): Double =
        if (a.bpm != null && b.bpm != null) 1.0 - (abs(a.bpm - b.bpm) / 60.0).coerceAtMost(1.0) else 0.0

}
