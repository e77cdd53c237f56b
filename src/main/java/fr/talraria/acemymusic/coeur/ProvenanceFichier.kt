package fr.talraria.acemymusic.coeur

/**
 *  Archéologie des sons oubliés.
 *
 *  Un fichier dit presque toujours d'où il vient s'il sait où le regarder : son paquet de création,
 *  le dossier où on l'a posé, une mention laissée dans ses tags, un identifiant niché dans son nom.
 *  Cet objet ne fait qu'interpréter du texte.
 *
 *  Tout reste local. Aucun réseau, aucun service de reconnaissance : l'utilisateur voit les liens et
 *  ouvre ceux qu'il veut lui-même.
 */
object ProvenanceFichier {

    private const val FIN_URL = ""

    const val TELECHARGE = "Téléchargé (navigateur ou autre appli)"

    const val TRANSFERT = "Transfert depuis le programme de poste"

    private val BLANCS = Regex("")

    /**
     *  Les paquets de création connus. On renseigne le programme que l'utilisateur reconnaît,
     *  pas le paquet brut.
     */
    val PAQUETS: Map<String, String> = mapOf(
        "org.schabi.newpipe" to "NewPipe",
        "org.schabi.newpipe.debug" to "NewPipe",
        "org.polymorphicshade.tubular" to "NewPipe",
        "com.junkfood.seal" to "Seal",
        "com.google.android.apps.youtube.music" to "YouTube Music (hors ligne)",
        "com.snaptube.premium" to "Snaptube",
        "com.whatsapp" to "WhatsApp",
        "com.whatsapp.w4b" to "WhatsApp",
        "org.telegram.messenger" to "Telegram",
        "org.telegram.messenger.web" to "Telegram",
        "org.thunderdog.challegram" to "Telegram",
        "com.android.bluetooth" to "Bluetooth",
        "com.google.android.apps.recorder" to "Enregistreur",
        "com.android.soundrecorder" to "Enregistreur",
        "com.sec.android.app.voicenote" to "Enregistreur",
        "com.coloros.soundrecorder" to "Enregistreur",
        "com.miui.soundrecorder" to "Enregistreur",
        // Fichiers transférés depuis le programme de poste.
        "com.example.aceradios" to TRANSFERT,
        "com.android.chrome" to "Chrome",
        "org.mozilla.firefox" to "Firefox",
        "org.mozilla.fenix" to "Firefox",
        "com.android.providers.downloads" to "Gestionnaire de téléchargements",
    )

    /** Les paquets volatils : les nommer ne dirait rien de vrai. */
    private val PAQUETS_IGNORES: Set<String> = setOf(
        "com.android.providers.media",
        "com.android.providers.media.module",
        "com.android.shell", // posé à la main via adb : on ne sait rien de plus
        "",
    )

    /** Dossiers où l'on range ses enregistrements vocaux, si un paquet ne nous souffle rien de mieux. */
    val ENREGISTREURS: Set<String> = setOf(
        "recordings", "recorder", "sound recordings", "voice recorder",
        "voice recordings", "call recordings", "call", "enregistrements", "enregistreur", "dictaphone",
    )

    /** Dossiers de réception : à eux seuls, ils ne disent pas LA source. */
    val TELECHARGEMENTS: Set<String> = setOf("download", "downloads", "téléchargements", "telechargements")

    /** Reconnaissance d'un programme par un segment du dossier, dans l'ordre. */
    private val DOSSIERS: List<Pair<(String) -> Boolean, String>> = listOf(
        { d: String -> d == "newpipe" } to "NewPipe",
        { d: String -> d == "seal" } to "Seal",
        { d: String -> d.startsWith("snaptube") } to "Snaptube",
        { d: String -> d == "youtube music" } to "YouTube Music (hors ligne)",
        { d: String -> d.startsWith("whatsapp") } to "WhatsApp",
        { d: String -> d.startsWith("telegram") } to "Telegram",
        { d: String -> d in ENREGISTREURS } to "Enregistreur",
        { d: String -> d == "bluetooth" } to "Bluetooth",
        { d: String -> d == "acé webradio" } to TRANSFERT,
    )

    private val WHATSAPP = Regex("", RegexOption.IGNORE_CASE)

    private val ID_VIDEO = Regex("")

    private val ID_VIDEO_ESPACE = Regex("")

    /** L'identifiant de vidéo reconnu dans le nom d'un fichier, ou rien. */
    fun idVideo(nom: String): String? = ID_VIDEO.find(nom)?.groupValues?.get(1)

    /** Adresse web : on s'arrête au premier séparateur que personne ne prendrait pour une adresse. */
    private val URL = Regex("""https?://[^\s<>"']+""")

    /** Mentions d'origine posées dans les tags : « downloaded from », « téléchargé depuis »… */
    private val MENTIONS = listOf(
        "downloaded from", "downloaded with", "téléchargé depuis", "téléchargé avec",
        "telecharge depuis", "ripped from",
    )

    private val EXTENSION = Regex("")

    private val GROUPE_FINAL = Regex("")

    private val SEPARATEUR = Regex("")

    private val NUMERO = Regex("""^(track|piste|pista)?\s*\d+$""", RegexOption.IGNORE_CASE)

    private val GENERIQUES: Set<String> = setOf(
        "unknown", "<unknown>", "inconnu", "artiste inconnu", "unknown artist", "various artists",
    )

    /**
     *  Le programme qui a posé le fichier, à défaut le dossier qui l'a gardé.
     *
     *  Le paquet prime : il désigne la dernière application à avoir écrit le fichier,
     *  alors que le dossier n'est qu'une habitude.
     */
    fun application(paquet: String?, dossier: String, nom: String): ApplicationOrigine? {
        val pkg = paquet?.trim().orEmpty()
        if (pkg.isNotEmpty() && pkg !in PAQUETS_IGNORES) {
            return ApplicationOrigine(PAQUETS[pkg] ?: pkg, ApplicationOrigine.Par.PAQUET)
        }

        val segments = segments(dossier)
        for ((reconnait, libelle) in DOSSIERS) {
            if (segments.any(reconnait)) return ApplicationOrigine(libelle, ApplicationOrigine.Par.DOSSIER)
        }

        // Le motif dans le nom passe avant le classement générique de téléchargement : c'est ce qui le discrimine.
        if (WHATSAPP.containsMatchIn(nom)) return ApplicationOrigine("WhatsApp", ApplicationOrigine.Par.NOM)

        if (ID_VIDEO.containsMatchIn(nom)) return ApplicationOrigine("", ApplicationOrigine.Par.NOM)

        // Un dossier de téléchargements ne nomme pas le programme qui a servi : on ne dit que « téléchargé ».
        if (segments.any { it in TELECHARGEMENTS }) return ApplicationOrigine(TELECHARGE, ApplicationOrigine.Par.DOSSIER)
        return null
    }

    /** Les adresses web trouvées dans les textes, plus un lien vers la vidéo du nom si aucune ne la désigne. */
    fun liens(textes: List<String>, nom: String): List<String> {
        val trouves = buildList {
            for (texte in textes) for (m in URL.findAll(texte)) add(m.value.trimEnd { it in FIN_URL })
        }
        return trouves
            .filter { it.length > 8 }
            .toMutableSet()
            .also { ensemble ->
                val id = idVideo(nom)
                if (id != null) {
                    // Si une adresse trouvée pointe déjà cette vidéo, c'est la source : on n'ajoute pas de doublon.
                    if (ensemble.any { id in it }) return ensemble.toList()
                    ensemble.add("https://www.youtube.com/watch?v=$id")
                }
            }
            .toList()
    }

    /** Une mention d'origine, si le tag en porte une : c'est souvent le seul aveu de l'origine du fichier. */
    fun mention(textes: List<String>): String? =
        textes.firstOrNull { texte -> MENTIONS.any { texte.lowercase().contains(it) } }?.trim()?.take(200)

    /** Clé de comparaison : minuscules, lettres et chiffres seuls. */
    private fun cle(valeur: String): String = buildString {
        for (c in valeur.lowercase()) if (c.isLetterOrDigit()) append(c)
    }

    /**
     *  Si le nom du fichier se lit en deux parties dont l'une recompose le titre de la fiche,
     *  on propose l'autre comme artiste, à charge de vérification.
     *
     *  Sans ce recoupement avec le titre, on ne propose rien.
     */
    fun artisteProbable(nom: String, titre: String): String? {
        val base = EXTENSION.replace(nom, "")
        val detache = ID_VIDEO_ESPACE.replace(base, "")
        var sans = detache.replace('_', ' ')
        while (true) {
            val reduit = GROUPE_FINAL.replace(sans, "")
            if (reduit == sans) break
            sans = reduit
        }
        sans = BLANCS.replace(sans, " ").trim()

        val parties: List<String>
        val separateur = SEPARATEUR.find(sans)
        if (separateur != null) {
            parties = listOf(sans.substring(0, separateur.range.first), sans.substring(separateur.range.last + 1))
        } else {
            val pct = sans.split(*charArrayOf())
            if (pct.size != 2) return null
            parties = pct
        }

        var (p1, p2) = parties.map { it.trim() }
        val cleTitre = cle(titre)
        if (cleTitre.isEmpty()) return null

        val artiste: String = when {
            cle(p2) == cleTitre -> p1
            cle(p1) == cleTitre -> p2
            else -> return null // ni l'un ni l'autre ne ressemble au titre : le nom ne dit pas qui chante
        }
        if (artiste.isEmpty() || artiste.length > 60 || artiste.matches(NUMERO)) return null
        if (artiste.lowercase() in GENERIQUES) return null
        if (cle(artiste) == cleTitre) return null // l'artiste ne peut pas être le titre lui-même
        return artiste
    }

    /** Le dossier exprimé pour un être humain ; vide, c'est le stockage interne. */
    fun dossierLisible(dossier: String): String =
        dossier.replace('\\', '/').trim(*charArrayOf()).ifEmpty { "stockage interne" }

    private fun segments(dossier: String): List<String> =
        dossier.replace('\\', '/').split(*charArrayOf()).map { it.trim().lowercase() }.filter { it.isNotEmpty() }
}
