package fr.talraria.acemymusic.coeur

import kotlin.math.sqrt

/**
 * Mesure d'équité de la rotation : pistes éligibles, éligibles déjà jouées dans le cycle,
 * nombre de titres distincts (clé artiste/titre), moyenne et écart type des écoutes par titre,
 * et titres jamais écoutés.
 */
data class Equite(
    val eligibles: Int,
    val cycleJoues: Int,
    val titres: Int,
    val moyenne: Double,
    val ecartType: Double,
    val jamais: Int,
) {
    companion object {
        /**
         * Empty ids are left out of eligibles and cycleJoues, but every track still seeds its
         * artist/title key, so titres can exceed eligibles.
         */
        fun de(pistes: List<Piste>, cycle: Collection<String>, entrees: List<EcouteRotation>): Equite {
            val ids = pistes.map { it.id }.filter { it.isNotEmpty() }.toSet()

            // Écoutes par titre : chaque titre du pool part de 0, seules ses écoutes comptent
            val compte = LinkedHashMap<String, Int>()
            for (p in pistes) {
                // Seeding each pool title with 0 keeps never-played titles in the mean and in
                // jamais.
                compte.getOrPut(RotationEquitable.cleTitre(p.artiste, p.titre)) { 0 }
            }
            for (e in entrees) {
                val k = RotationEquitable.cleTitre(e.artiste, e.titre)
                // Plays whose title is not in the pool are ignored.
                if (compte.containsKey(k)) compte[k] = compte.getValue(k) + 1
            }

            val n = compte.size
            val moyenne = if (n > 0) compte.values.sum().toDouble() / n else 0.0
            var ecart = 0.0
            if (n > 0) {
                for (v in compte.values) ecart += (v - moyenne) * (v - moyenne)
                // Population deviation (divided by n). Counts 0, 2, 4 give mean 2 and sqrt(8/3) ≈
                // 1.63.
                ecart = sqrt(ecart / n)
            }

            val joues = ids.count { cycle.toSet().contains(it) }

            return Equite(
                eligibles = ids.size,
                cycleJoues = joues,
                titres = n,
                moyenne = Math.round(moyenne * 100.0) / 100.0,
                ecartType = Math.round(ecart * 100.0) / 100.0,
                jamais = compte.values.count { it == 0 },
            )
        }
    }
}
