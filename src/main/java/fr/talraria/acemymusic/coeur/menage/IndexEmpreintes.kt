package fr.talraria.acemymusic.coeur.menage

/**
 * Index inversé des empreintes Chromaprint d'une bibliothèque.
 *
 * Chaque point des [LONGUEUR] premiers de chaque empreinte est indexé par ses deux
 * demi-points 16 bits. Pour interroger :
 * 1. on parcourt les entrées partageant un demi-point avec l'empreinte interrogée ;
 * 2. on vote par fichier et par décalage (±[DEC] cases), sur une matrice réutilisée ;
 * 3. seuls les décalages cumulant [SEUIL] voix ou plus (cases voisines comprises)
 *    sont remontés.
 *
 * Les candidats sont les indices des fichiers passés au constructeur.
 */
class IndexEmpreintes(private val empreintes: List<IntArray>) {

    private val count = empreintes.size

    // CSR : entrées[debuts[cle] until debuts[cle + 1]] = (indexFichier shl 9) or position.
    private val debuts = IntArray(CLES + 1)
    private val entrees: IntArray

    // Au-delà de ce nombre d'entrées, une clé ne vote pas.
    private val plafond: Int

    // Votes et cellules touchées, réutilisés d'une recherche à l'autre.
    private val votes: IntArray
    /**
     * votes and touches are shared, so queries on one index must not overlap.
     */
    private var touches: IntArray

    init {
        // A file index shifted left by BITS_POS must stay below 2^31. Entries then remain
        // non-negative, which the binary search and ushr decoding rely on.
        require(count < 1 shl 22) { "trop d'empreintes" }

        // High halves map to 0..0xFFFF and low halves to 0x10000..0x1FFFF, so the two halves never
        // share a key among the CLES = 2^17 keys.
        fun cle(x: Int, moitie: Int): Int =
            if (moitie == 0) x ushr 16 else (x and 0xFFFF) or 0x10000

        // First pass counts each key into debuts[key + 1]. The prefix sum that follows turns
        // debuts[k] into the start of key k.
        for (e in empreintes) {
            for (i in 0 until minOf(e.size, LONGUEUR)) {
                debuts[cle(e[i], 0) + 1]++
                debuts[cle(e[i], 1) + 1]++
            }
        }
        for (c in 0 until CLES) debuts[c + 1] += debuts[c]
        entrees = IntArray(debuts[CLES])
        // The second pass fills files in index order. Each key's entries are therefore sorted by
        // file and then position, which premiere depends on.
        val curseurs = debuts.copyOf(CLES)
        for ((f, e) in empreintes.withIndex()) {
            for (i in 0 until minOf(e.size, LONGUEUR)) {
                val k0 = cle(e[i], 0)
                // Position i < LONGUEUR = 512 fits in the BITS_POS low bits.
                entrees[curseurs[k0]++] = (f shl BITS_POS) or i
                val k1 = cle(e[i], 1)
                entrees[curseurs[k1]++] = (f shl BITS_POS) or i
            }
        }
        // Example: 1000 files of 512 points give 1,024,000 entries. 1,024,000 * 16 / 131072 = 125,
        // so the cap is 500.
        plafond = maxOf(500, entrees.size * 16 / CLES)
        // One row of LARGEUR = 161 cells per file, so 1000 files take 161,000 ints.
        votes = IntArray(count * LARGEUR)
        touches = IntArray(1 shl 10)
    }

    /** Indice de la première entrée de [de, a) dont le fichier est [g] ou plus. */
    private fun premiere(de: Int, a: Int, g: Int): Int {
        // The file index sits in the high bits, so entries >= g shl 9 are exactly those of file g
        // or later.
        val cible = g shl BITS_POS
        var lo = de
        var hi = a
        while (lo < hi) {
            val mid = (lo + hi) ushr 1
            if (entrees[mid] < cible) lo = mid + 1 else hi = mid
        }
        return lo
    }

    /**
     * Fichiers d'indice dans [[deFichier], [aFichier]) (autre que [f]) retenus par
     * [candidatsDecalages].
     */
    fun candidats(
        f: Int,
        deFichier: Int = 0,
        aFichier: Int = count,
        admis: (Int) -> Boolean = { true },
    ): List<Int> = candidatsDecalages(f, deFichier, aFichier, admis).keys.toList()

    /**
     * [candidats], avec les décalages réunissant [SEUIL] voix ou plus (case et cases
     * voisines cumulées).
     *
     * Une clé portant plus de [plafond] entrées ne vote pas. [admis] écarte tôt les
     * indices sans intérêt ; [deFichier]/[aFichier] restreignent le vote à ces indices.
     */
    fun candidatsDecalages(
        f: Int,
        deFichier: Int = 0,
        aFichier: Int = count,
        admis: (Int) -> Boolean = { true },
    ): Map<Int, IntArray> {
        val e = empreintes[f]
        val restreint = deFichier > 0 || aFichier < count
        var nombre = 0
        for (i in 0 until minOf(e.size, LONGUEUR)) {
            for (moitie in 0..1) {
                val k = if (moitie == 0) e[i] ushr 16 else (e[i] and 0xFFFF) or 0x10000
                var debut = debuts[k]
                var fin = debuts[k + 1]
                if (fin - debut > plafond) continue
                if (restreint) {
                    debut = premiere(debut, fin, deFichier)
                    // Searches from the already narrowed start.
                    fin = premiere(debut, fin, aFichier)
                }
                for (j in debut until fin) {
                    val cible = entrees[j]
                    val g = cible ushr BITS_POS
                    if (g == f) continue
                    // The mask extracts the target's position. The offset is the target position
                    // minus the source position.
                    val dec = (cible and 0x1FF) - i  // case de la cible moins case de la source
                    if (dec !in -DEC..DEC) continue
                    val cellule = g * LARGEUR + (dec + DEC)
                    // Only a cell's first vote records it, so only touched cells are later read
                    // and cleared.
                    if (votes[cellule]++ == 0) {
                        if (nombre == touches.size) touches = touches.copyOf(nombre * 2)
                        touches[nombre++] = cellule
                    }
                }
            }
        }
        // Seuil de SEUIL voix, cases voisines cumulées.
        val resultat = LinkedHashMap<Int, MutableList<Int>>()
        val refuses = HashSet<Int>()
        for (k in 0 until nombre) {
            val cellule = touches[k]
            // This is the column 0..160; subtracting DEC gives the offset. The edge checks stop
            // neighbour sums leaking into the next file's row.
            val dec = cellule % LARGEUR
            if (votes[cellule] + (if (dec > 0) votes[cellule - 1] else 0) +
                (if (dec < LARGEUR - 1) votes[cellule + 1] else 0) >= SEUIL
            ) {
                val g = cellule / LARGEUR
                val liste = resultat[g]
                when {
                    liste != null -> liste.add(dec - DEC)
                    // admis runs at most once per file, and refusals are remembered.
                    g in refuses -> Unit
                    admis(g) -> resultat[g] = mutableListOf(dec - DEC)
                    else -> refuses.add(g)
                }
            }
        }
        // Remise à zéro après le décompte : les cases voisines servent jusqu'au bout.
        for (k in 0 until nombre) {
            // Clearing inside the previous loop would hide counts that neighbouring cells still
            // add.
            votes[touches[k]] = 0
        }
        return resultat.mapValues { it.value.toIntArray() }
    }

    companion object {
        private const val BITS_POS = 9
        private const val CLES = 1 shl 17
        const val LONGUEUR = 512

        // Décalage maximal, en cases, de part et d'autre.
        private val DEC = 80

        // Voix nécessaires pour retenir un décalage.
        const val SEUIL = 3
        private val LARGEUR = 2 * DEC + 1
    }
}
