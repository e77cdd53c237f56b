package fr.talraria.acemymusic.coeur.importation

/**
 * Logique de previsualisation d'un ou plusieurs imports, sans aucune lecture
 * de fichier ni effet : pur, testable. Plusieurs exports de services
 * differents (Takeout, Spotify, Deezer…) composent une meme previsualisation ;
 * les videos a resoudre sont depliees et dedoublonnees sur l'ensemble.
 */
class SessionImport(
    val exports: List<ExportLu>,
    /** Resolutions deja obtenues, par id de video. */
    val resolus: Map<String, Resolution> = emptyMap(),
    /** Ids de videos ignores, transmis tels quels a l'apercu. */
    val ignores: List<String> = emptyList(),
) {
    /** Ids de videos des titres a resoudre, dedoublonnes, dans l'ordre. */
    fun videos(): List<String> = exports
        .flatMap { lu -> listOf(lu.aimes) + lu.listes.map { it.titres } }
        .flatten()
        .filter { it.aResoudre }
        .map { it.idVideo }
        .distinct()

    /** Ce qui reste a resoudre (non deja resolu). */
    fun aResoudre(): List<String> = videos().filterNot { it in resolus }

    /** Integre une nouvelle vague de resolutions. */
    fun avec(nouveaux: Map<String, Resolution>): SessionImport =
        SessionImport(exports, resolus + nouveaux, ignores)

    /** Le titre avec son artiste/titre resolus s'il etait une video a resoudre. */
    fun titre(t: TitreImporte): TitreImporte {
        // Only a Trouvee resolution replaces artist and title. A title not to resolve, an unknown
        // id or any other Resolution case returns t unchanged.
        val r = (if (t.aResoudre) resolus[t.idVideo] else null) as? Resolution.Trouvee
            ?: return t
        return t.resolu(r.artiste, r.titre)
    }

    /** Vue d'ensemble affichable : totaux par export et par liste. */
    fun apercu(): Apercu {
        // Each list's aResoudre counts titles still unresolved after titre(), so it shrinks as
        // waves are merged with avec.
        val parExport = exports.map { lu ->
            ApercuExport(
                service = lu.service,
                libelle = ServicesImport.libelle(lu.service),
                aimes = lu.aimes.size,
                listes = lu.listes.mapIndexed { i, n ->
                    ApercuListe(
                        cle = cle(lu.service, i),
                        nom = n.nom,
                        titres = n.titres.size,
                        aResoudre = n.titres.map { titre(it) }.count { it.aResoudre },
                    )
                },
            )
        }
        // Both totals count distinct video ids across all exports, not titles, so a video shared
        // by two lists counts once.
        return Apercu(parExport, aResoudre().size, videos().size, ignores)
    }

    /**
     * Les morceaux aimes et listes que [aimes] / [listes] designent, leurs
     * titres resolus, regroupes par service source dans l'ordre d'import.
     * Les services ou rien n'est choisi n'apparaissent pas.
     */
    fun selection(aimes: Set<String>, listes: Set<String>): SelectionImport =
        SelectionImport(
            aimes = exports.filter { it.service in aimes && it.aimes.isNotEmpty() }
                .map { lu -> lu.service to lu.aimes.map { t -> titre(t) } },
            listes = exports.flatMap { lu ->
                lu.listes.mapIndexedNotNull { i, n ->
                    if (cle(lu.service, i) in listes) {
                        // Resolved titles go into the copy; the list held by the export keeps its
                        // raw titles.
                        lu.service to n.copy(titres = n.titres.map { t -> titre(t) })
                    } else null
                }
            },
        )

    /**
     * Keys use the list's rank within its export, so two exports of the same service yield equal
     * keys, and one chosen key selects both lists.
     */
    companion object {
        /** Identifiant de choix d'une liste : service et rang de la liste. */
        fun cle(service: String, rang: Int) = "$service:$rang"
    }
}
