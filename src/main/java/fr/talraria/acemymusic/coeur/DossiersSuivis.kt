package fr.talraria.acemymusic.coeur

import java.security.MessageDigest
import kotlinx.serialization.Serializable

/**
 * Parcours des dossiers suivis par l'utilisateur et fabrication des morceaux qui en sont issus.
 *
 * Objet JVM pur (aucune dépendance AndroidX). Les ids synthétiques des morceaux suivis
 * occupent l'espace négatif (voir [estSuivi]).
 */
object DossiersSuivis {

    /** Un fichier ou un dossier énuméré sous un dossier suivi. */
    data class Document(
        val uri: String,
        val nom: String,
        val mime: String?,
        val taille: Long,
        val modifie: Long,
        /** Vrai pour un dossier : parcouru, jamais retenu comme morceau. */
        val dossier: Boolean = false,
    )

    /** Extensions retenues comme morceaux dans un dossier suivi. */
    val EXTENSIONS: Set<String> = setOf(
        "mp3", "m4a", "aac", "opus", "ogg", "oga", "webm", "mka", "flac", "wav",
    )

    /** Retient les fichiers non vides dont l'extension figure dans [EXTENSIONS]. */
    fun retenu(d: Document): Boolean {
        if (d.dossier || d.taille <= 0) return false
        /**
         * A name without a dot yields "" and is rejected. Lowercasing lets "A.MP3" match "mp3".
         */
        val ext = d.nom.substringAfterLast('.', "").lowercase()
        return ext in EXTENSIONS
    }

    /** Id stable par URI dans l'espace négatif : 8 premiers octets du SHA-256, bit de signe
     * effacé, bit de poids faible forcé, puis négation → toujours < 0, jamais 0. */
    fun id(uri: String): Long {
        val octets = MessageDigest.getInstance("SHA-256").digest(uri.toByteArray(Charsets.UTF_8))
        var poids = 0L
        // Big-endian accumulation. The `and 0xFF` stops negative bytes from sign-extending over
        // the higher bits.
        for (i in 0 until 8) poids = (poids shl 8) or (octets[i].toLong() and 0xFF)
        // Clearing the sign bit and forcing bit 0 keeps the value between 1 and 2^63-1, so the
        // negation lies in -(2^63-1)..-1 and never reaches 0 or Long.MIN_VALUE. Eight zero bytes
        // would give -1.
        return -((poids and 0x7FFF_FFFF_FFFF_FFFFL) or 1L)
    }

    /** Fabrique la fiche d'une piste suivie : repli sur le nom de fichier sans extension si le
     * titre est vide. Les champs absents prennent les replis ("", 0L). */
    fun morceau(
        d: Document,
        artiste: String?,
        titre: String?,
        album: String?,
        dureeMs: Long?,
        annee: Int?,
    ): Morceau = Morceau(
        id = id(d.uri),
        artiste = artiste?.trim().orEmpty(),
        titre = titre?.trim().takeUnless { it.isNullOrEmpty() } ?: d.nom.substringBeforeLast('.'),
        album = album.orEmpty(),
        dureeMs = dureeMs ?: 0L,
        taille = d.taille,
        modifie = d.modifie,
        annee = annee,
        nom = d.nom,
    )

    /** Un id négatif désigne un morceau issu d'un dossier suivi. */
    fun estSuivi(id: Long): Boolean = id < 0

    /** Énumération récursive depuis la racine. `enfants` fournit les enfants directs d'une
     * URI de dossier. Bornée en profondeur et sur le nombre de résultats, immunisée aux
     * cycles (chaque URI n'est visitée qu'une fois). Seuls les fichiers acceptés par
     * [retenu] sont renvoyés. */
    fun parcourir(
        racine: String,
        enfants: (String) -> List<Document>,
        profondeurMax: Int = 8,
        max: Int = 20_000,
    ): List<Document> {
        val resultat = mutableListOf<Document>()
        val visites = HashSet<String>()
        visiter(racine, 0, profondeurMax, max, enfants, visites, resultat)
        return resultat
    }

    private fun visiter(
        uri: String,
        profondeur: Int,
        profondeurMax: Int,
        max: Int,
        enfants: (String) -> List<Document>,
        visites: HashSet<String>,
        resultat: MutableList<Document>,
    ) {
        // The depth check runs before `visites.add`, so a URI turned away for depth is not marked
        // visited. A URI seen again through a cycle is skipped here.
        if (profondeur > profondeurMax || !visites.add(uri) || resultat.size >= max) return
        for (e in enfants(uri)) {
            // Folders found at the maximum depth are neither descended into nor returned.
            if (e.dossier && profondeur < profondeurMax) {
                visiter(e.uri, profondeur + 1, profondeurMax, max, enfants, visites, resultat)
            } else if (!e.dossier && retenu(e)) {
                resultat.add(e)
            }
            // Stopping right after each addition keeps the result at or below `max`. Calls higher
            // in the recursion stop on the same check.
            if (resultat.size >= max) return
        }
    }

    /**
     * Entrée d'index d'un fichier suivi. Les champs optionnels valent `null` ou `false`
     * lorsqu'ils sont absents.
     */
    @Serializable
    data class Entree(
        val taille: Long,
        val modifie: Long,
        val nom: String,
        val artiste: String? = null,
        val titre: String? = null,
        val album: String? = null,
        /** Durée (ms). */
        val dureeMs: Long? = null,
        val annee: Int? = null,
        val technique: Boolean = false,
        /** Débit audio (bit/s). */
        val debitBps: Int? = null,
        /** Type MIME. */
        val mime: String? = null,
        val pochette: Boolean = false,
        /** Fréquence d'échantillonnage (Hz). */
        val frequenceHz: Int? = null,
    )
}
