package fr.talraria.acemymusic.coeur

import kotlinx.serialization.json.JsonObject

/**
 * Identifiants MusicBrainz: validation, lecture des réponses MusicBrainz et arbitrage
 * de l'écriture des tags.
 */
object IdentifiantsMusicBrainz {
    /**
     * Only lowercase hex in the 8-4-4-4-12 layout matches, which is why mbid() lowercases before
     * testing.
     */
    private val MBID = Regex("^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$")
    private val EMPREINTE = Regex("^[A-Za-z0-9_-]+$")

    /** MBID normalisé en minuscules, ou null si invalide. */
    fun mbid(valeur: String?): String? =
        valeur?.trim()?.lowercase()?.takeIf { MBID.matches(it) }

    /** Valeur valide d'un identifiant: MBID normalisé ou empreinte AcoustID, sinon null. */
    fun valeur(i: Identifiant, v: String?): String? =
        if (i == Identifiant.ACOUSTID_FINGERPRINT) {
            // A fingerprint is trimmed but keeps its case. Any character other than letters,
            // digits, '_' or '-' rejects the whole value.
            v?.trim()?.takeIf { it.matches(EMPREINTE) }
        } else {
            mbid(v)
        }

    /** Vrai si l'ensemble suffit au fetch des métadonnées (enregistrement, ou piste de release et album). */
    fun identifie(ids: Identifiants): Boolean {
        val trackId = mbid(ids[Identifiant.MB_RECORDING]) != null
        // A release track alone is not enough. It counts only when the album MBID is also valid.
        val anchor = mbid(ids[Identifiant.MB_RELEASETRACK]) != null && mbid(ids[Identifiant.MB_ALBUM]) != null
        return trackId || anchor
    }

    /** URL externe canonique pour une valeur donnée; null sans modèle de lien ou si la valeur est invalide. */
    fun lien(i: Identifiant, v: String): String? {
        val service = i.lien ?: return null
        val propre = valeur(i, v) ?: return null
        return service.replace("{id}", propre)
    }

    /** Valeurs valides uniques selon la sémantique du tag (simple ou multivalué). */
    fun valides(i: Identifiant, brut: List<String>): List<String> {
        val propres = brut.mapNotNull { valeur(i, it) }.distinct()
        // A single-valued tag keeps only the first valid distinct value. For example, ["bad", A,
        // A, B] gives [A], or [A, B] when multiple.
        return if (i.multiple) propres else propres.take(1)
    }

    /** Nettoie toutes les valeurs brutes et retire les identifiants sans valeur valide. */
    fun propres(brut: Map<Identifiant, List<String>>): Identifiants {
        val netts = Identifiant.entries.mapNotNull { id ->
            brut[id]?.let { valides(id, it) }?.takeIf { it.isNotEmpty() }?.let { id to it }
        }.toMap()
        return if (netts.isEmpty()) Identifiants.VIDE else Identifiants(netts)
    }

    /**
     * Nettoie les valeurs des clés présentes: une liste null est conservée (suppression),
     * une liste sans valeur valide est retirée.
     */
    fun nettoyer(m: Map<Identifiant, List<String>?>): Map<Identifiant, List<String>?> {
        val netts = mutableMapOf<Identifiant, List<String>?>()
        for (id in Identifiant.entries) {
            // An absent key is skipped, while a key mapped to null is kept as a deletion. A list
            // that cleans to empty is dropped, so it neither writes nor deletes.
            if (!m.containsKey(id)) continue
            val liste = m[id]
            if (liste == null) {
                netts[id] = null
                continue
            }
            val propres = valides(id, liste)
            if (propres.isNotEmpty()) netts[id] = propres
        }
        return netts
    }

    /**
     * Changements à appliquer aux tags. Une valeur null supprime le tag.
     * Les identifiants proposés valides sont écrits même s'ils étaient absents d'origine.
     */
    fun aEcrire(
        existants: Identifiants,
        proposes: Identifiants,
        albumOuTitreChange: Boolean,
        empreinte: Boolean,
    ): Map<Identifiant, List<String>?> = buildMap {
        for (id in Identifiant.entries) {
            // Unless requested, the fingerprint is left out entirely, so an existing one is
            // neither rewritten nor deleted.
            if (id == Identifiant.ACOUSTID_FINGERPRINT && !empreinte) continue
            val valeurs = valides(id, proposes.tous(id))
            when {
                valeurs.isNotEmpty() -> put(id, valeurs)
                // Existing identifiers without a valid proposal are deleted only when album or
                // title changed. Otherwise their tags are left untouched.
                albumOuTitreChange && existants.tous(id).isNotEmpty() -> put(id, null)
            }
        }
    }

    /**
     * Valide la relecture complète d'une écriture d'identifiants.
     * [ecrits] peut contenir une liste null pour supprimer explicitement un identifiant.
     */
    @Throws(ErreurTags::class)
    fun controleRelecture(ecrits: Map<Identifiant, List<String>?>, relus: Identifiants) {
        // A null entry must read back as an empty list. Entries that clean to empty are dropped by
        // nettoyer and never checked.
        nettoyer(ecrits).forEach { (id, attendu) ->
            val releve = relus.tous(id)
            if (releve != attendu.orEmpty()) throw ErreurTags(
                "contrôle : identifiant « ${id.libelle} » relu $releve au lieu de ${attendu.orEmpty()} ; fichier inchangé"
            )
        }
    }

    /** Sépare les valeurs tolérées dans un tag texte multivalué. */
    fun separer(s: String): List<String> = s.split('\u0000', '/', ';').map(String::trim).filter(String::isNotEmpty)

    private fun artistes(objet: JsonObject?): List<String> =
        JsonTags.objets(objet?.get("artist-credit")).mapNotNull { it["artist"]?.objet().texte("id") }

    /**
     * Construit les identifiants utiles depuis un enregistrement MusicBrainz et, si fournies,
     * sa release [p] et sa piste de release [piste].
     */
    fun depuisEnregistrement(
        rec: JsonObject,
        p: JsonObject?,
        piste: String?,
    ): Identifiants {
        val artistesRecording = artistes(rec)
        return propres(buildMap {
            put(Identifiant.MB_RECORDING, listOfNotNull(rec.texte("id")))
            put(Identifiant.MB_ARTIST, artistesRecording)
            if (p != null) {
                put(Identifiant.MB_ALBUM, listOfNotNull(p.texte("id")))
                put(Identifiant.MB_RELEASEGROUP, listOfNotNull(p["release-group"]?.objet().texte("id")))
                put(Identifiant.MB_RELEASETRACK, listOfNotNull(piste))
                // Album artists fall back to the recording artists when the release has no
                // credited artist.
                put(Identifiant.MB_ALBUMARTIST, artistes(p).ifEmpty { artistesRecording })
            }
        })
    }
}
