package fr.talraria.acemymusic.coeur

import java.security.SecureRandom

/**
 * La file de lecture en rotation sur la bibliothèque locale, alimentée par les
 * morceaux aimés ([ajouterAimes]) et diffusés ([ajouterDiffuses]), avancée un
 * morceau à la fois ([suivant]).
 */
class FileRotation(
    /** Bibliothèque locale, relue à chaque [suivant]. */
    private val bibliotheque: () -> List<Morceau>,
    /** Index local (clé → id) : sert à joindre les entrées ajoutées en vol. */
    private val index: () -> Map<String, Long>,
    /** Joue aussi ce qui n'est ni aimé ni diffusé. */
    private val completer: Boolean,
    private val exclu: (Morceau) -> Boolean = { false },
    memoire: MemoireRotation = MemoireRotation(),
    cycle: Collection<String> = emptyList(),
    rng: SplitMix64 = SplitMix64(SecureRandom().nextLong()),
    horloge: () -> Double = { System.currentTimeMillis() / 1000.0 },
    nouveauCycle: (() -> Unit)? = null,
    /**
     * L'humeur en cours : non-null → les morceaux sont retenus selon leur
     * proximité avec elle (pesée par [profil]). Lue à chaque préparation.
     */
    private val cible: () -> CibleMix? = { null },
    private val profil: (Morceau) -> ProfilSon? = { null },
) {
    val rotation = Rotation(emptyList(), memoire, cycle, rng, horloge, nouveauCycle)

    private val aimes = HashSet<Long>()
    private val fois = HashMap<Long, Int>()

    // Cache de préparation : la rotation n'est reconstruite que si la
    // bibliothèque (identité), les sources ou l'ensemble des pistes retenues
    // changent.
    private var biblioVue: List<Morceau>? = null
    private var sourcesChangees = true
    private var ensembleVu: Set<String> = emptySet()
    // Prochain morceau à émettre, si forcé.
    private var premier: Long? = null

    /** Joindre des entrées aimées (par clé) aux sources. */
    fun ajouterAimes(cles: Collection<String>) {
        val indexationCourante = index()
        // Keys the index cannot resolve are skipped without error.
        for (cle in cles) IndexLocal.fichierParCle(indexationCourante, cle)?.let(aimes::add)
        sourcesChangees = true
    }

    /** Joindre des entrées diffusées (clé → écoutes) aux sources. */
    fun ajouterDiffuses(cles: Map<String, Int>) {
        val indexationCourante = index()
        for ((cle, n) in cles) {
            IndexLocal.fichierParCle(indexationCourante, cle)?.let {
                // Counts add up across calls: 2 then 3 for one file gives 5.
                fois[it] = (fois[it] ?: 0) + n
            }
        }
        sourcesChangees = true
    }

    /** Forcer le re-filtrage au prochain morceau. */
    fun reexaminer() { sourcesChangees = true }
    val sansSource get() = aimes.isEmpty() && fois.isEmpty()

    /** Forcer [id] comme prochain morceau émis (ignoré s'il n'est pas dans la bibliothèque). */
    fun commencerPar(id: Long) { premier = id }

    /**
     * Les pistes à faire tourner : morceaux aimés ou diffusés (ou tous si
     * [completer]), hors exclus, retenus selon l'humeur si [avecHumeur]. Si rien
     * ne reste alors que des sources existent, repli sur toute la bibliothèque
     * non exclue.
     */
    private fun pistes(avecHumeur: Boolean = true): List<Piste> {
        val biblio = bibliotheque()
        val mix = if (avecHumeur) cible() else null
        // Sans humeur, l'univers est gardé tel quel.
        fun retenir(univers: List<Morceau>): List<Morceau> = mix?.let {
            RepliHumeur.retenir(univers) { m -> poidsHumeur(it, m) }
        } ?: univers
        val elus = retenir(
            biblio.filter { (completer || it.id in aimes || it.id in fois) && !exclu(it) },
        )
        // The fallback applies only when sources exist. With no sources and completer false, the
        // result is empty.
        val retenus = if (elus.isEmpty() && !sansSource)
            retenir(biblio.filter { !exclu(it) }) else elus
        return retenus.map { piste(it, it.id in aimes, fois[it.id] ?: 0) }
    }

    companion object {
        fun piste(m: Morceau, aime: Boolean = false, fois: Int = 0): Piste {
            // Prefers the first identity from IndexLocal, else the track's own artist and title.
            val (artiste, titre) = IndexLocal.identites(m).firstOrNull() ?: (m.artiste to m.titre)
            return Piste(m.id.toString(), artiste, titre, m.album, aime, fois)
        }
    }

    /** Le poids d'un morceau pour le mix courant ; 1.0 sans profil. */
    private fun poidsHumeur(c: CibleMix, m: Morceau): Double =
        profil(m)?.let { ProximiteMix.poids(c, it) } ?: 1.0

    fun suivant(): Morceau? {
        val biblio = bibliotheque()
        val pistes = pistes()
        val identites = HashSet<String>()
        for (piste in pistes) identites.add(piste.id)
        // Rebuilds only when the library is a different list object, the sources changed, or the
        // set of kept ids changed. An equal but new list still forces a rebuild. Otherwise the
        // rotation keeps its state.
        if (biblio !== biblioVue || sourcesChangees || identites != ensembleVu) {
            rotation.remplacer(pistes)
            biblioVue = biblio
            sourcesChangees = false; ensembleVu = identites
        }
        val parId = biblio.associateBy { it.id }

        // Le titre forcé passe d'abord, une seule fois.
        premier?.let { id ->
            premier = null
            parId[id]?.let {
                // Taken out of the rotation and put in waiting, so a later lance records it like a
                // drawn track.
                rotation.retirer(id.toString(), true)
                attendre(id.toString())
                return it
            }
        }
        // Tries tirer(4) only while something is waiting, then falls back to tirer(5). Returns
        // null when both give nothing.
        val tirage = (if (rotation.attente.isEmpty()) null else rotation.tirer(4))
            ?: rotation.tirer(5) ?: return null
        attendre(tirage.piste.id)
        // Null if the drawn id is no longer in the current library.
        return parId[tirage.piste.id.toLong()]
    }

    // Ids with no rotation key are never put in waiting, so lance ignores them.
    private fun attendre(id: String) { rotation.cleDe(id)?.let { rotation.attente.add(it) } }

    /** Le morceau [id] a été lancé : s'il était attendu, la mémoire l'enregistre. */
    fun lance(id: Long) {
        val cle = rotation.cleDe(id.toString()) ?: return
        // Only a waiting key is recorded, and removing it means a second lance for the same wait
        // records nothing.
        if (rotation.attente.remove(cle)) rotation.memoire.lance(cle)
    }

    /** D'où vient le morceau : aimé, diffusé ou simple rotation. */
    fun origine(id: Long): String = when {
        // A liked track reports "aime" even if it was also broadcast.
        id in aimes -> "aime"
        (fois[id] ?: 0) >= 1 -> "diffuse"
        else -> "rotation"
    }

    /** Mesurer l'équité du cycle sur les pistes retenues sans filtre d'humeur. */
    fun equite(entrees: List<EcouteRotation>): Equite =
        Equite.de(pistes(avecHumeur = false), rotation.cycle, entrees)
}
