package fr.talraria.acemymusic.coeur.menage

import fr.talraria.acemymusic.coeur.FicheBiblio
import fr.talraria.acemymusic.coeur.Nettoyage
import fr.talraria.acemymusic.coeur.Qualite
import fr.talraria.acemymusic.coeur.Recherche
import java.nio.charset.Charset

/**
 * Règles partagées : noms d'artiste, casse, encodage, copies de fichiers et choix de la copie à garder.
 *
 * Pur Kotlin.
 */
object ReglesCommunes {

    /** Écart de débit, en pour cent, en deçà duquel deux fichiers sont traités comme de même qualité. */
    const val ECART_DEBIT_PCT = 5
    private val CASSE_INDIFFERENTE = RegexOption.IGNORE_CASE

    /** Mention de collaborateurs en fin de nom : « (feat. X) », « [ft. X] », « featuring X ». */
    private val INVITES = Regex(
        """\s*[(\[]?\s*\b(feat\.?|ft\.?|featuring)\s+([^)\]]+?)\s*[)\]]?\s*$""",
        CASSE_INDIFFERENTE,
    )

    private val ESPACES = Regex("\\s+")

    /** Marqueurs de mojibake : « Ã » ou « Â » suivis d'un caractère lu depuis un octet haut, ou « â » suivi de « € ». */
    private val MOJIBAKE = Regex(
        "[\u00C3\u00C2][\\u0080-\\u00BF\\u2018-\\u203A\\u0152\\u0153\\u0160\\u0161\\u0178\\u017D\\u017E\\u0192\\u02C6\\u02DC]|\u00E2\u20AC"
    )

    /**
     * Sépare le nom de tête de la mention des invités.
     * @return le couple (nom d'artiste, invités), sans les espaces de bord ; les invités valent null s'il n'y en a pas.
     */

    fun invites(texte: String): Pair<String, String?> {
        val m = INVITES.find(texte) ?: return texte.trim() to null
        val tete = texte.substring(0, m.range.first).trim()
        // Un tag entièrement coiffé de « feat. » ne laisse rien devant : on rend alors le nom tel quel.
        if (tete.isEmpty()) return texte.trim() to null
        val invites = m.groupValues[2].trim()
        // "feat." followed only by spaces gives null guests.
        return tete to invites.ifEmpty { null }
    }

    /**
     * L'artiste de tête, normalisé pour servir de clé de rencontre ; les invités n'en font pas partie.
     */
    fun cleArtiste(artiste: String): String {
        val nettoye = Nettoyage.sansTopic(artiste.trim())
        val tete = invites(nettoye).first
        // « & » et « + » deviennent « and », pour que les deux noms restent séparés après normalisation.
        val liee = tete.replace("&", " and ").replace("+", " and ")
        return Recherche.normaliser(liee).replace(ESPACES, " ").trim()
    }

    // --- Casse ---

    private fun lettres(s: String): String = s.filter { it.isLetter() }

    /** La graphie est-elle tout en majuscules ? Il faut au moins six lettres et plusieurs mots. */
    fun enMajuscules(s: String): Boolean {
        val l = lettres(s)
        // Un tag d'un seul mot ne se juge pas à la casse.
        return l.length >= 6 && s.trim().contains(' ') && l == l.uppercase() && l != l.lowercase()
    }

    fun enMinuscules(s: String): Boolean {
        val l = lettres(s)
        return l.isNotEmpty() && l == l.lowercase() && l != l.uppercase()
    }

    // Les petits mots laissés en minuscules dans un titre, sauf en premier mot.
    
    private val PETITS = setOf(
        "a", "à", "au", "aux", "de", "des", "du", "en", "et", "la", "le", "les",
        "l", "d", "un", "une",
        "the", "of", "and", "in", "on", "to", "a", "an", "for", "by", "feat.", "ft.",
    )

    /**
     * Le titre sorti du tout-majuscules ou du tout-minuscules.
     * En mode phrase, seul le premier mot prend une capitale.
     */
    fun casseTitre(s: String, phrase: Boolean = false): String {
        // Splitting on single spaces and dropping empty pieces collapses repeated spaces. Tabs are
        // not split.
        val mots = s.trim().lowercase().split(' ').filter { it.isNotEmpty() }
        val monte = mots.mapIndexed { i, m ->
            val minuscule = i > 0 && (phrase || m in PETITS)
            when {
                minuscule -> m
                m.isEmpty() -> m
                else -> m[0].titlecase() + m.substring(1)
            }
        }.joinToString(" ")
        // La lettre qui suit un trait d'union passe en majuscule : « Hip-hop » devient « Hip-Hop ».
        return monte.replace(Regex("-(\\p{Ll})")) { "-" + it.groupValues[1].uppercase() }
    }

    /**
     * Le texte contient-il du mojibake ? Les marqueurs « Ã » ou « Â » suivis d'un caractère issu d'un octet haut, et « â » suivi de « € ».
     */
    fun encodageCasse(s: String): Boolean =
        MOJIBAKE.containsMatchIn(s)

    /**
     * Le texte réparé, ou null.
     * On ne répare que si l'original montre le mojibake et si le résultat ne porte ni mojibake ni le caractère de remplacement de l'UTF-8 invalide.
     */
    fun reparerEncodage(s: String): String? {
        if (!encodageCasse(s)) return null
        // CP1252 d'abord : il donne une place aux caractères que Latin-1 ne sait pas dire (guillemets typographiques, etc.).
        val cp1252 = runCatching { s.toByteArray(Charset.forName("windows-1252")) }.getOrNull() ?: return null
        val lu = String(cp1252, Charsets.UTF_8)
        // U+FFFD means the re-read bytes were not valid UTF-8. An unchanged result means nothing
        // was repaired, so the next charset is tried.
        if (!lu.contains('\uFFFD') && !encodageCasse(lu) && lu != s) return lu
        // Repli Latin-1.
        val latin1 = s.toByteArray(Charsets.ISO_8859_1)
        val luLatin1 = String(latin1, Charsets.UTF_8)
        return if (!luLatin1.contains('\uFFFD') && !encodageCasse(luLatin1) && luLatin1 != s) luLatin1 else null
    }

    /** Note d'une graphie : sans parasite éditorial (8), sans mojibake (8), pas tout en minuscules (4), pas tout en majuscules (2), avec une lettre non ASCII (1). */
    private fun notePreferee(s: String): Int {
        var n = 0
        if (Nettoyage.sansTopic(s) == s) n += 8
        if (!encodageCasse(s)) n += 8
        // Under six letters or without a space, a name is never all-caps here: "AC DC" keeps its 2
        // points.
        if (!enMajuscules(s)) n += 2
        if (!enMinuscules(s)) n += 4
        // Une lettre accentuée gagne un point.
        if (s.any { it.code > 127 && it.isLetter() }) n += 1
        return n
    }

    /** La graphie qui l'emporte dans un groupe de variantes : meilleure note, puis la plus fréquente, puis pas tout en majuscules, puis la plus longue, puis l'ordre alphabétique.
    * @param variantes graphie (casse et accents tels quels) → nombre de morceaux qui la portent.
    * @return la graphie préférée, nettoyée du parasite éditorial.
    */
    fun graphiePreferee(variantes: Map<String, Int>): String {
        // Sorted in descending order of score: a variant with mojibake or an editorial tag loses
        // to a clean one, however often it appears.
        val choisie = variantes.entries.sortedWith(
            compareByDescending<Map.Entry<String, Int>> { notePreferee(it.key) }
                .thenByDescending { it.value }
                .thenBy { lettres(it.key) == lettres(it.key).uppercase() }   // le non tout-capitalisé en tête
                .thenByDescending { it.key.length }
                .thenBy { it.key },                                          // dernier arbitre : déterminisme
        ).first().key
        return Nettoyage.sansTopic(choisie)
    }

    /**
     * Matches "Titre (2).mp3", "Titre - Copie.flac", "Titre copy.m4a" or "Titre_3.ogg". Only one
     * digit is allowed after the underscore, so "Titre_12.ogg" is not a copy.
     */
    private val COPIE = Regex("""(\s\(\d{1,2}\)|\s-\s(copie|copy)|\scopy|_\d)\.[A-Za-z0-9]{2,5}$""", CASSE_INDIFFERENTE)

    /** Nom de fichier de copie ? « Copie » ou « Copy » en suffixe, un compteur entre parenthèses ou un « _N » juste avant l'extension. */
    fun estCopie(nom: String): Boolean = COPIE.containsMatchIn(nom)

    /**
     * Débit faible pour le format ?
     * - AAC/M4A/MP4/MKA : sous 96 kb/s ; - Opus/OGG/OGA/WebM : sous 64 kb/s ; - sans perte : jamais ; - autres : sous 128 kb/s.
     */
    fun debitFaible(format: String, debitKbps: Int?): Boolean {
        if (debitKbps == null) return false
        val seuil = when (format.lowercase()) {
            "m4a", "aac", "mp4", "mka" -> 96
            "ogg", "oga", "opus", "webm" -> 64
            "wav", "flac", "alac", "aiff" -> return false  // sans perte : pas un défaut
            else -> 128
        }
        return debitKbps < seuil
    }

    /**
     * Candidat pour `meilleur`.
     */
    data class Candidat(
        /** Format : seuls les formats sans perte sont préférés. */
        val format: String,
        /** Le débit n'intervient qu'après le format et dans la limite de l'écart toléré : un MP3 à 320 ne gagne pas contre un FLAC. */
        val debitKbps: Int?,
        /** Nombre de champs de tags remplis (artiste, titre, album, année). */
        val champsTags: Int,
        /** Pochette présente. */
        val pochette: Boolean,
        /** Nom de fichier : permet d'identifier une copie évidente. */
        val nom: String,
        /** Chemin complet, pour un départage reproductible. */
        val chemin: String = nom,
        /** Fichier jugé suspect par `Qualite`. */
        val suspect: Boolean = false
    )

    /**
     * L'indice de la piste à garder. Les critères sont successifs, et chacun ne s'applique que s'il laisse quelque chose : non suspect, sans perte, débit dans l'écart toléré du plus haut, le plus de tags, pochette, pas une copie.
     */
    fun meilleur(l: List<Candidat>): Int {
        /**
         * An empty list throws IllegalArgumentException, and so does aGarder on an empty list.
         */
        require(l.isNotEmpty())
        var courants = l.indices.toList()

        courants = garder(courants, l) { !it.suspect }

        courants = garder(courants, l) { it.format.lowercase() in SANS_PERTE }

        val debitMax = courants.maxOf { l[it].debitKbps ?: 0 }
        /**
         * A copy stays if its bitrate is within 5 % of the highest: 320 kb/s at the top keeps 305
         * (30 500 ≥ 32 000) and drops 304. Products are taken in Long so large values cannot
         * overflow. When no candidate has a bitrate the step is skipped; otherwise an unknown
         * bitrate counts as 0 and is dropped.
         */
        if (debitMax > 0) courants = garder(courants, l) { c ->
            debitMax * 100L <= (c.debitKbps ?: 0).toLong() * (100 + ECART_DEBIT_PCT)
        }

        val champsMax = courants.maxOf { l[it].champsTags }
        courants = garder(courants, l) { it.champsTags == champsMax }
        courants = garder(courants, l) { it.pochette }
        courants = garder(courants, l) { !estCopie(it.nom) }

        // Dernier départage, déterministe : chemin le plus court, puis ordre alphabétique du chemin, puis l'indice.
        return courants.minWith(compareBy<Int> { l[it].chemin.length }.thenBy { l[it].chemin }.thenBy { it })
    }

    private fun garder(c: List<Int>, liste: List<Candidat>, g: (Candidat) -> Boolean): List<Int> {
        val r = c.filter { g(liste[it]) }
        // A criterion that would eliminate every candidate is ignored, so the list is never empty
        // and minWith below cannot fail.
        return r.ifEmpty { c }
    }

    /** La fiche à garder parmi des doublons. */
    fun aGarder(l: List<FicheBiblio>): FicheBiblio =
        l[meilleur(l.map { candidat(it) })]

    fun candidat(f: FicheBiblio, chemin: String = f.nom): Candidat {
        val suspect = Qualite.suspect(Qualite.codes(f))
        return Candidat(
            f.format,
            f.debitKbps,
            listOf(f.artiste.isNotBlank(), f.titre.isNotBlank(), f.album.isNotBlank(), f.annee != null).count { it },
            f.pochette,
            f.nom,
            chemin,
            suspect
        )
    }

    /** Version courte ? Moins d'une minute contre au moins une minute, ou moins de 60 % de la durée longue. Durées en millisecondes. */
    fun versionCourte(courte: Long, longue: Long): Boolean =
        courte > 0 && longue > 0 &&
            (courte < 60_000 && longue >= 60_000 || courte < longue * 6 / 10)

    /** Formats jugés sans perte pour le rangement. */
    val SANS_PERTE = setOf("flac", "wav", "alac", "aif", "aiff")
}
