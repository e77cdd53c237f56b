package fr.talraria.acemymusic.coeur.importation

import java.security.MessageDigest
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Registre des listes importées, sérialisé en JSON kotlinx.
 * L'identifiant d'une liste est l'empreinte stable de (service, nom) :
 * réimporter la même liste remplace l'ancienne.
 */
object ListesImportees {
    /** Bornes du registre : au-delà, on refuse proprement. */
    const val LISTES_MAX: Int = 500
    const val TITRES_MAX: Int = 10_000

    /** Levée quand une liste ne peut pas être enregistrée (quota atteint)
     *  ou supprimée (identifiant inconnu). */
    class ErreurListes(message: String) : Exception(message)

    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = false
    }

    /** Empreinte stable d'une liste : la dédoublonnage (réimport = remplacement)
     *  en dépend. */
    fun identifiant(service: String, nom: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        // The newline separates service from name, so ("ab", "c") and ("a", "bc") hash
        // differently. Name case and surrounding spaces are ignored, so "Rock " and "rock" share
        // an id.
        val octets = (service + "\n" + nom.trim().lowercase()).toByteArray()
        // Only the first 12 hex digits (48 bits) of the SHA-256 hash are kept.
        return digest.digest(octets).joinToString("") { "%02x".format(it) }.take(12)
    }

    /** Lit l'index sérialisé ; un texte absent, vide ou illisible donne une
     *  liste vide. */
    fun decoder(texte: String?): List<ListeEnregistree> {
        if (texte.isNullOrBlank()) return emptyList()
        // Malformed JSON yields an empty list, and encoding that empty list would overwrite the
        // stored index.
        return runCatching {
            json.decodeFromString(ListSerializer(ListeEnregistree.serializer()), texte)
        }.getOrElse { emptyList() }
    }

    fun encoder(l: List<ListeEnregistree>): String =
        json.encodeToString(ListSerializer(ListeEnregistree.serializer()), l)

    /** Petit résumé de chaque liste : nombre de titres et d'introuvables. */
    fun resume(l: List<ListeEnregistree>): List<ResumeListe> =
        l.map {
            ResumeListe(
                id = it.id,
                nom = it.nom,
                service = it.service,
                importeeLe = it.importeeLe,
                titres = it.titres.size,
                introuvables = it.titres.count { t -> t.introuvable },
            )
        }

    /** Les champs vides ([album], [isrc], [idVideo], [ajouteLe]) montent à
     *  `null` : moins de bruit dans le fichier quand le service ne les a pas
     *  renseignés. */
    fun titre(t: TitreImporte): TitreListe = TitreListe(
        artiste = t.artiste,
        titre = t.titre,
        album = t.album.ifEmpty { null },
        dureeMs = t.dureeMs,
        isrc = t.isrc.ifEmpty { null },
        idVideo = t.idVideo.ifEmpty { null },
        ajouteLe = t.ajouteLe.ifEmpty { null },
    )

    /**
     * Ajoute (ou remplace, si le nom est déjà pris pour ce service) une liste.
     * Nom vide → repli sur un libellé générique. Le nombre de titres est borné
     * par [TITRES_MAX]. Renvoie la nouvelle liste + l'empreinte attribuée.
     * @throws ErreurListes si le nombre de listes atteint [LISTES_MAX].
     */
    fun enregistrer(
        l: List<ListeEnregistree>,
        service: String,
        nom: String,
        titres: List<TitreImporte>,
        maintenant: Long,
    ): Pair<List<ListeEnregistree>, String> {
        // Every unnamed list falls back to the same label, so for a given service each one
        // replaces the previous.
        val nomPropre = texteImport(nom).ifEmpty { "Liste importée" }
        val id = identifiant(service, nomPropre)
        // The old copy is removed before the quota check, so re-importing an existing list still
        // works at 500 lists.
        val toutes = l.filterNot { it.id == id }
        if (toutes.size >= LISTES_MAX) {
            throw ErreurListes("500 listes importées au plus : supprimez-en d'abord")
        }
        val entree = ListeEnregistree(
            id = id,
            nom = nomPropre,
            service = service,
            importeeLe = maintenant,
            titres = titres.take(TITRES_MAX).map { titre(it) },
        )
        // A replaced list moves to the end of the index.
        return (toutes + entree) to id
    }

    /**
     * Retire une liste de l'index. Renvoie la liste réduite.
     * @throws ErreurListes si [id] est inconnu.
     */
    fun supprimer(l: List<ListeEnregistree>, id: String): List<ListeEnregistree> {
        val restantes = l.filterNot { it.id == id }
        // If the size is unchanged, nothing matched the id.
        if (restantes.size == l.size) throw ErreurListes("liste importée inconnue")
        return restantes
    }
}
