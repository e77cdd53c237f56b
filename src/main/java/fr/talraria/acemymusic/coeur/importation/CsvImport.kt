package fr.talraria.acemymusic.coeur.importation

/**
 * Lecture d'un CSV vers une [Table] uniforme : la première rangée donne les colonnes, chaque
 * [Ligne] sait en rendre n'importe laquelle par son nom.
 *
 * Volontairement tolérant : le séparateur peut être une virgule, un point-virgule ou une
 * tabulation.
 */
object CsvImport {

    private val SEPARATEURS = listOf(',', ';', '\t')

    /** Le séparateur le plus représenté dans l'en-tête — la première rangée fait foi. */
    fun separateur(texte: String): Char {
        // Only the first line within the first 4096 characters counts.
        val entete = texte.take(4096).lineSequence().firstOrNull().orEmpty()
        val decompte = HashMap<Char, Int>()
        var dansGuillemets = false
        for (c in entete) {
            when {
                // Separators inside quoted header names are not counted.
                c == '"' -> dansGuillemets = !dansGuillemets
                !dansGuillemets && c in SEPARATEURS -> decompte[c] = (decompte[c] ?: 0) + 1
            }
        }
        // Ties go to the earlier separator in the list; none found falls back to comma. Example:
        // "a;b,c;d" gives ';' (2 against 1).
        return SEPARATEURS.maxByOrNull { decompte[it] ?: 0 }?.takeIf { (decompte[it] ?: 0) > 0 } ?: ','
    }

    fun lire(texte: String, sep: Char = ','): Table {
        val rangees = rangees(texte, sep)
        val entetes = rangees.firstOrNull().orEmpty()
        // Blank rows come back as empty lists and are dropped here; the first row is always the
        // header.
        val lignes = rangees.drop(1).filter { it.isNotEmpty() }.map { Ligne(entetes, it) }
        return Table(entetes, lignes)
    }

    /** Rangées de champs, les guillemets étant respectés. */
    private fun rangees(texte: String, sep: Char): List<List<String>> {
        val res = mutableListOf<List<String>>()
        var champs = mutableListOf<String>()
        var champ = StringBuilder()
        var aDuContenu = false
        var guillemets = false

        fun finChamp() {
            champs.add(champ.toString())
            champ = StringBuilder()
        }

        fun finRangee() {
            // finChamp adds the last field to the row before it is stored.
            res.add(if (aDuContenu) champs.also { finChamp() } else emptyList())
            champs = mutableListOf()
            aDuContenu = false
        }

        var i = 0
        while (i < texte.length) {
            val c = texte[i]
            when {
                // Inside quotes, separators and line breaks are kept, so a field may span lines.
                guillemets -> when {
                    c == '"' && texte.getOrNull(i + 1) == '"' -> {
                        champ.append('"')
                        i++
                    }
                    c == '"' -> guillemets = false
                    else -> champ.append(c)
                }
                c == '"' -> {
                    guillemets = true
                    aDuContenu = true
                }
                c == sep -> {
                    finChamp()
                    aDuContenu = true
                }
                // CRLF ends one row, not two; a lone CR also ends a row.
                c == '\r' -> {
                    if (texte.getOrNull(i + 1) == '\n') i++
                    finRangee()
                }
                c == '\n' -> finRangee()
                else -> {
                    champ.append(c)
                    aDuContenu = true
                }
            }
            i++
        }
        // Keeps a last row with no final newline; a trailing newline adds no row.
        if (aDuContenu) finRangee()
        return res
    }

    class Table(val entetes: List<String>, val lignes: List<Ligne>)

    class Ligne(val colonnes: List<String>, private val valeurs: List<String>) {

        /** Valeur de la colonne nommée, ou `null` si la colonne ou la valeur est absente. */
        operator fun get(nom: String?): String? {
            if (nom == null) return null
            val i = colonnes.indexOf(nom)
            // A short row gives null for missing trailing columns; with duplicate names, the first
            // wins.
            return if (i < 0) null else valeurs.getOrNull(i)
        }

        /**
         * Valeur de la première colonne nommée qui n'est pas dans [sauf], ou `null` si aucune
         * colonne ne convient ou si la valeur est absente.
         */
        fun premiereAutre(sauf: Collection<String>): String? {
            for (i in colonnes.indices) {
                if (colonnes[i].isNotEmpty() && colonnes[i] !in sauf) return valeurs.getOrNull(i)
            }
            return null
        }
    }
}
