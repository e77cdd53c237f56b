package fr.talraria.acemymusic.coeur

import kotlin.random.Random

/** Ordre d'écoute aléatoire, construction PURE. Contrat : **les titres de tête restent en tête**, et
 * l'ordre d'origine peut être restauré. */
object OrdreAleatoire {

    /** Mélange le bloc situé après les `enTete` premiers titres, qui restent en place. La même graine
     * donne le même ordre (test déterministe). */
    fun <K> melanger(aVenir: List<K>, enTete: Int = 0, graine: Long = Random.nextLong()): List<K> =
        aVenir.take(enTete) + aVenir.drop(enTete).shuffled(Random(graine))

    /** Remet le bloc situé après les `enTete` premiers titres dans l'ordre de `origine` ; un élément
     * absent de `origine` passe en fin. */
    fun <K> restaurer(aVenir: List<K>, origine: List<K>, enTete: Int = 0): List<K> {
        val rang = origine.withIndex().associate { it.value to it.index }
        // The sort is stable, so elements unknown to `origine` go last in their current order.
        // With duplicates in `origine`, the last index wins.
        return aVenir.take(enTete) + aVenir.drop(enTete).sortedBy { rang[it] ?: Int.MAX_VALUE }
    }

    /** Pour chaque élément de `voulu`, son index dans `actuel`. Les doublons se désambiguïsent par
     * consommation : chaque index n'est pris qu'une fois. */
    fun <K> permutation(actuel: List<K>, voulu: List<K>): List<Int> {
        val pris = BooleanArray(actuel.size)
        // `first` throws if `voulu` holds an element missing from `actuel`, or more copies than
        // `actuel` has.
        return voulu.map { cle ->
            actuel.indices.first { !pris[it] && actuel[it] == cle }.also { pris[it] = true }
        }
    }

    /** Déplacements `[(from, to)]` qui, appliqués dans l'ordre reçu, réalisent exactement la
     * permutation `ordre`. Renvoie une liste vide si `ordre` est déjà l'identité. */
    fun deplacements(ordre: List<Int>): List<Pair<Int, Int>> {
        val actuelle = ordre.indices.toMutableList()
        val deplacements = mutableListOf<Pair<Int, Int>>()
        ordre.indices.forEach { cibleIndex ->
            val actuelIndex = actuelle.indexOf(ordre[cibleIndex])
            if (actuelIndex != cibleIndex) {
                deplacements.add(actuelIndex to cibleIndex)
                // Each move is applied to `actuelle`, so later indices refer to the list after the
                // earlier moves. For example, [2,0,1] gives the single move (2,0).
                actuelle.add(cibleIndex, actuelle.removeAt(actuelIndex))
            }
        }
        return deplacements
    }
}
