/*
 * Resolves a playback request against a list of tracks into one of three answers: the personal
 * radio, a set of track ids with a label and a shuffle flag, or nothing. resoudre normalises the
 * structured fields through Recherche.normaliser and strips leading command and qualifier words
 * from the free text. It then indexes every track with its normalised fields and tries exact
 * title, album and artist matches, first from the structured fields and then from the free text.
 * The first non-null answer wins.
 */
package fr.talraria.acemymusic.coeur

import kotlin.text.Regex

object RechercheVocale {

    sealed interface Reponse {
        data object MaRadio : Reponse
        data class Fichiers(
            val ids: List<Long>,
            val libelle: String,
            val melange: Boolean
        ) : Reponse
        data object Aucune : Reponse
    }

    data class Fichier(
        val id: Long,
        val artiste: String,
        val titre: String,
        val album: String
    )

    data class Demande(
        val texte: String = "",
        val artiste: String = "",
        val titre: String = "",
        val album: String = ""
    )

    fun resoudre(d: Demande, fichiers: List<Fichier>): Reponse {
        val artiste = Recherche.normaliser(d.artiste)
        val titre = Recherche.normaliser(d.titre)
        val album = Recherche.normaliser(d.album)
        val texte = nettoyer(d.texte)

        /**
         * With every structured field empty, an empty text or a text equal to one of MOTS_RADIO
         * gives MaRadio, so a default Demande() always yields the radio.
         */
        if (artiste.isEmpty() && titre.isEmpty() && album.isEmpty() && (texte.isEmpty() || MOTS_RADIO.contains(texte))) {
            return Reponse.MaRadio
        }

        /**
         * Built once per call so each matcher compares against already-normalised fields instead
         * of normalising every track repeatedly.
         */
        val index = fichiers.map { Cle(it, Recherche.normaliser(it.artiste), Recherche.normaliser(it.titre), Recherche.normaliser(it.album)) }

        /**
         * Structured fields are tried before the free text, and in the order title, album, artist;
         * the artist only narrows title and album matches here.
         */
        if (titre.isNotEmpty()) {
            titreExact(index, titre, artiste)?.let { return it }
        }
        if (album.isNotEmpty()) {
            albumExact(index, album, artiste)?.let { return it }
        }
        if (artiste.isNotEmpty()) {
            artisteExact(index, artiste)?.let { return it }
        }
        /**
         * Structured fields were given but none matched, and there is no text to fall back on.
         */
        if (texte.isEmpty()) return Reponse.Aucune

        /**
         * The free text is tried against each field with no artist filter, and the combined
         * title-plus-artist scan comes last.
         */
        titreExact(index, texte, "")?.let { return it }
        albumExact(index, texte, "")?.let { return it }
        artisteExact(index, texte)?.let { return it }
        titreEtArtiste(index, texte)?.let { return it }
        return Reponse.Aucune
    }

    private class Cle(val f: Fichier, val artiste: String, val titre: String, val album: String)

    private fun nettoyer(texte: String): String {
        val base = Recherche.normaliser(texte)
        /**
         * Both patterns are anchored and applied once, so a normalised "mets l album x" loses
         * "mets " and then "l album ", leaving "x"; a second qualifier would stay.
         */
        val sansIntro = INTRODUCTION.replace(base, "")
        return QUALIFICATIFS.replace(sansIntro, "").trim()
    }

    private fun titreExact(index: List<Cle>, titre: String, artiste: String): Reponse.Fichiers? {
        // Only the first matching track in list order is played.
        var candidats = index.filter { it.titre == titre }
        if (candidats.isEmpty()) return null
        if (artiste.isNotEmpty()) {
            val filtres = candidats.filter { artisteCorrespond(it.f.artiste, artiste) }
            // The artist narrows the candidates only when at least one survives; otherwise every
            // title match is kept.
            if (filtres.isNotEmpty()) candidats = filtres
        }
        val premier = candidats.first().f
        return Reponse.Fichiers(listOf(premier.id), premier.titre, false)
    }

    private fun albumExact(index: List<Cle>, album: String, artiste: String): Reponse.Fichiers? {
        var candidats = index.filter { it.album == album }
        if (artiste.isNotEmpty()) {
            val filtres = candidats.filter { artisteCorrespond(it.f.artiste, artiste) }
            if (filtres.isNotEmpty()) candidats = filtres
        }
        if (candidats.isEmpty()) return null
        // All matching tracks are returned in list order, labelled with the first one's raw album.
        return Reponse.Fichiers(candidats.map { it.f.id }, candidats.first().f.album, false)
    }

    private fun artisteExact(index: List<Cle>, artiste: String): Reponse.Fichiers? {
        val candidats = index.filter { artisteCorrespond(it.f.artiste, artiste) }
        if (candidats.isEmpty()) return null
        // Artist matches are capped at 200 ids and are the only answer with melange set to true.
        return Reponse.Fichiers(candidats.map { it.f.id }.take(200), candidats.first().f.artiste, true)
    }

    // Texte libre contenant à la fois un titre et son artiste, en mots entiers ; la plus longue correspondance l'emporte.
    private fun titreEtArtiste(index: List<Cle>, texte: String): Reponse.Fichiers? {
        // Padding both ends lets a title or artist at the very start or end still match as whole
        // words; on equal lengths maxByOrNull keeps the earliest track.
        val texteBalise = " $texte "
        val candidat = index
            .filter { it.titre.isNotEmpty() && it.artiste.isNotEmpty() }
            .filter { texteBalise.contains(" ${it.titre} ") && texteBalise.contains(" ${it.artiste} ") }
            .maxByOrNull { it.titre.length + it.artiste.length }
            ?: return null
        val f = candidat.f
        return Reponse.Fichiers(listOf(f.id), f.titre, false)
    }

    private fun artisteCorrespond(artisteFichier: String, demande: String): Boolean {
        // A track matches if its whole artist string equals the request or if any name from
        // Correspondance.artistes does.
        if (Recherche.normaliser(artisteFichier) == demande) return true
        return Correspondance.artistes(artisteFichier).any { Recherche.normaliser(it) == demande }
    }

    /**
     * Compared for exact equality with the cleaned text, not as substrings.
     */
    private val MOTS_RADIO = setOf(
        "ma radio", "mon mix", "ma musique", "musique", "la musique",
        "de la musique", "radio", "quelque chose", "n importe quoi"
    )

    private val INTRODUCTION = Regex(
        "^(?:mets|mettre|joue|jouer|lance|lancer|ecoute|ecouter|passe|passer|play)\\s+"
    )

    private val QUALIFICATIFS = Regex(
        "^(?:l album|album|le titre|la chanson|le morceau|la musique de|de la musique de|musique de|du|de|des|le groupe|l artiste|artiste)\\s+"
    )
}
