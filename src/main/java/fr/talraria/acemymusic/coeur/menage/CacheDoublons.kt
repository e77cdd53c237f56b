package fr.talraria.acemymusic.coeur.menage

import java.io.DataInput
import java.io.DataOutput

/**
 * Mémoire de la recherche de doublons : les clefs des fichiers déjà vus et les paires
 * déjà comparées.
 */
class CacheDoublons {

    private val _connus = HashSet<Long>()
    private val liens = HashMap<Long, HashSet<Long>>()

    /** Clefs déjà vues. */
    val connus: Set<Long> get() = _connus

    /** Vrai si la mémoire a bougé : à réécrire. */
    var change = false
        private set

    /** Note une clef comme vue. */
    fun noter(k: Long) {
        if (_connus.add(k)) change = true
    }

    /** Note qu'une paire a déjà été comparée, dans les deux sens. */
    fun lier(a: Long, b: Long) {
        // Only the first direction is checked for a change. The reverse link is added to mirror
        // it.
        if (liens.getOrPut(a) { HashSet() }.add(b)) change = true
        liens.getOrPut(b) { HashSet() }.add(a)
    }

    fun lies(k: Long): Set<Long> = liens[k] ?: emptySet()

    /** Hygiène : ce qui n'est plus présent s'oublie. */
    fun garder(presentes: Set<Long>) {
        if (_connus.retainAll(presentes)) change = true
        // Dropping a key removes its whole set. The next line prunes absent keys from the
        // remaining sets.
        if (liens.keys.retainAll(presentes)) change = true
        liens.values.forEach { if (it.retainAll(presentes)) change = true }
    }

    fun ecrire(o: DataOutput) {
        o.writeInt(VERSION)
        o.writeInt(_connus.size)
        _connus.forEach(o::writeLong)
        // Une fois par paire : le lien est gardé dans les deux sens et se reconstruit à la lecture.
        val paires = liens.flatMap { (a, ds) -> ds.filter { a < it }.map { a to it } }
        o.writeInt(paires.size)
        paires.forEach { (a, b) -> o.writeLong(a); o.writeLong(b) }
        change = false
    }

    companion object {
        const val VERSION = 1

        /** Clef d'un fichier : hachage de type FNV-1a de l'empreinte, amorcé par la durée. */
        fun cle(empreinte: IntArray, dureeMs: Long): Long {
            // These are the standard 64-bit FNV offset basis and prime. Each 32-bit value is mixed
            // whole, followed by an extra shift-xor.
            var h = dureeMs xor -0x340d631b7bdddcdbL
            for (x in empreinte) {
                // The mask keeps negative ints from sign-extending into the high bits.
                val m = (h xor (x.toLong() and 0xffffffffL)) * 0x100000001b3L
                h = m xor (m ushr 29)
            }
            return h
        }

        /** Relit le cache ; null si la version diffère ou s'il est illisible. */
        fun lire(i: DataInput): CacheDoublons? {
            return try {
                if (i.readInt() != VERSION) return null
                val c = CacheDoublons()
                repeat(i.readInt()) { c.noter(i.readLong()) }
                repeat(i.readInt()) { c.lier(i.readLong(), i.readLong()) }
                // noter and lier set `change` while reading. It is cleared so a freshly loaded
                // cache does not count as needing a rewrite.
                c.change = false
                c
            } catch (_: Throwable) { null }
        }
    }
}
