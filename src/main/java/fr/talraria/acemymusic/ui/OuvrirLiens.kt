package fr.talraria.acemymusic.ui

import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import fr.talraria.acemymusic.coeur.AdresseOuverte
import fr.talraria.acemymusic.coeur.AutresVersions
import fr.talraria.acemymusic.coeur.OuvrirAvec
import fr.talraria.acemymusic.coeur.YouTubeMusic
import fr.talraria.acemymusic.radios

/** Paquet de l'appli YouTube Music. */
const val PAQUET_YOUTUBE_MUSIC = "com.google.android.apps.youtube.music"

/**
 * Ouvre le lien avec le paquet donné s'il sait le traiter,
 * sinon avec l'appli par défaut. Schéma https uniquement, sinon on ne fait rien.
 */
fun ouvrirLien(c: Context, url: String, paquet: String? = null) {
    // Anything other than an https link is dropped silently, with no activity started.
    if (!url.startsWith("https://")) return
    val vue = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // The package is pinned only if one of its activities resolves the link under
    // MATCH_DEFAULT_ONLY. Otherwise the default app opens it, so a missing package never blocks
    // the link.
    if (paquet != null && c.packageManager.queryIntentActivities(
            Intent(vue).setPackage(paquet),
            PackageManager.MATCH_DEFAULT_ONLY
        ).isNotEmpty()
    ) vue.setPackage(paquet)
    try { c.startActivity(vue) }
    catch (e: ActivityNotFoundException) {}
}

/** Vrai si le paquet est installé. */
fun installe(c: Context, paquet: String): Boolean =
    runCatching { c.packageManager.getPackageInfo(paquet, 0); true }.getOrDefault(false)

/** Applis capables d'ouvrir un lien YouTube (paquet, libellé), la nôtre exclue. */
fun applisMorceau(c: Context): List<Pair<String, String>> {
    val pm = c.packageManager
    // A sample watch link serves as the probe. MATCH_ALL also returns activities without the
    // default category, and distinctBy keeps the first activity's label per package.
    return pm.queryIntentActivities(
        Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://www.youtube.com/watch?v=dQw4w9WgXcQ")),
        PackageManager.MATCH_ALL
    ).filter { it.activityInfo.packageName != c.packageName } // jamais nous-mêmes
        .distinctBy { it.activityInfo.packageName }
        .map { it.activityInfo.packageName to it.loadLabel(pm).toString() }
}

/**
 * Une destination explicite pour chaque appli qui ouvre la vue ; pour une recherche
 * YouTube, on ajoute les applis de morceaux qui acceptent les termes en texte partagé.
 */
fun ciblesExplicites(c: Context, vue: Intent): List<Intent> {
    val pm = c.packageManager
    val vraies = pm.queryIntentActivities(vue, PackageManager.MATCH_ALL)
        .map { it.activityInfo }
        .filter { it.packageName != c.packageName }
        .distinctBy { it.packageName }
        .map { Intent(vue).setClassName(it.packageName, it.name) }
    // Only a /results link carrying search_query gets the share fallback. Any other link returns
    // just the view targets.
    val termes = vue.data
        ?.takeIf { it.path == "/results" }
        ?.getQueryParameter("search_query")
        ?: return vraies
    // A package already listed as a view target is not added a second time as a share target.
    val dejaPresents = vraies.mapNotNull { it.component?.packageName }.toSet()
    return vraies + applisMorceau(c).map { it.first }.filter { it !in dejaPresents }
        .mapNotNull { paquet ->
            val envoi = Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, termes)
                .setPackage(paquet)
            // The first share activity of each package is used, and packages with none are
            // skipped.
            pm.queryIntentActivities(envoi, PackageManager.MATCH_ALL)
                .firstOrNull()?.activityInfo
                ?.let { Intent(envoi).setClassName(it.packageName, it.name) }
        }
}

/** URL du morceau : lien `watch` si l'identifiant vidéo est valide, sinon une recherche. */
fun adresseMorceau(artiste: String, titre: String, videoId: String?): String =
    videoId?.takeIf(YouTubeMusic.ID_VIDEO::matches)?.let(YouTubeMusic::urlWatch)
        ?: YouTubeMusic.urlRecherche(artiste, titre)

/** Ouvre un morceau selon le réglage « Ouvrir avec ». */
fun ouvrirMorceau(c: Context, url: String) {
    if (!url.startsWith("https://")) return
    // The https check ran before conversion, so the converted address is not checked again.
    val url = AdresseOuverte.convertir(url)
    var vue = Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url))
    val mode = c.radios.reglages
    when (mode.ouvrirAvec.value) {
        OuvrirAvec.DEFAUT -> Unit
        // If the stored app no longer handles the link, pourPaquet gives null and the chooser is
        // shown instead.
        OuvrirAvec.DERNIERE -> vue = mode.derniereAppli.value?.let {
            vue.pourPaquet(c, it)
        } ?: c.selecteur(vue)
        OuvrirAvec.APPLI -> vue = mode.appliFixe.value?.let { vue.pourPaquet(c, it) }
            ?: c.selecteur(vue)
        OuvrirAvec.DEMANDER -> vue = c.selecteur(vue)
    }
    // NEW_TASK lets the start work from a context that is not an activity.
    try { c.startActivity(vue.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    catch (e: ActivityNotFoundException) {}
}

fun ouvrirMorceauAvecChoix(c: Context, url: String) {
    if (!url.startsWith("https://")) return
    val vue = Intent(Intent.ACTION_VIEW, android.net.Uri.parse(AdresseOuverte.convertir(url)))
    try { c.startActivity(c.selecteur(vue).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    catch (e: ActivityNotFoundException) {}
}

/** Demande une recherche à NewPipe. */
fun rechercherDansNewPipe(c: Context, artiste: String, titre: String) {
    envoyerANewPipe(c, artiste, titre, AutresVersions.texteRecherche(artiste, titre))
}

/** Partage le texte aux applis de morceaux, l'appli préférée en tête. */
fun envoyerANewPipe(c: Context, artiste: String, titre: String, texte: String) {
    // The opening is recorded before any target is searched, even if nothing starts.
    c.radios.locaux.noterOuvert(artiste, titre, "NewPipe")
    val envoi = Intent(Intent.ACTION_SEND).setType("text/plain")
        .putExtra(Intent.EXTRA_TEXT, texte)
    val pm = c.packageManager
    val reglages = c.radios.reglages
    val cible = if (reglages.ouvrirAvec.value == OuvrirAvec.APPLI) reglages.appliFixe else reglages.derniereAppli
    val prefere = cible.value
    val proposees = applisMorceau(c).mapNotNull { (paquet, _) ->
        pm.queryIntentActivities(Intent(envoi).setPackage(paquet), PackageManager.MATCH_ALL)
            .firstOrNull()?.activityInfo
            ?.let { Intent(envoi).setClassName(it.packageName, it.name) }
    }.sortedBy { if (it.component?.packageName == prefere) 0 else 1 }
    val finale = when {
        proposees.size == 1 -> proposees.first() // une seule appli: pas de sheet
        prefere != null && proposees.firstOrNull()?.component?.packageName == prefere -> proposees.first() // appli préférée: pas de sheet
        else -> proposees.takeIf { it.isNotEmpty() }
            ?.let { Intent.createChooser(it.first(), "Rechercher avec")
                .putExtra(Intent.EXTRA_INITIAL_INTENTS, it.drop(1).toTypedArray()) }
            ?: Intent.createChooser(envoi, "Rechercher avec")
    }
    try { c.startActivity(finale.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    catch (e: ActivityNotFoundException) {}
}

private fun Intent.pourPaquet(c: Context, paquet: String): Intent? =
    ciblesExplicites(c, this).firstOrNull { it.component?.packageName == paquet }

/** Sélecteur « Ouvrir avec » ; l'appli choisie est signalée à ReceptionChoix. */
private fun Context.selecteur(vue: Intent): Intent {
    // Request code 0 with UPDATE_CURRENT makes every chooser share one callback. MUTABLE lets the
    // system add the chosen component to the broadcast.
    val rappel = PendingIntent.getBroadcast(this, 0, Intent(this, ReceptionChoix::class.java),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
    val cibles = ciblesExplicites(this, vue)
    val base = cibles.firstOrNull() ?: return Intent.createChooser(vue, "Ouvrir avec", rappel.intentSender)
    return Intent.createChooser(base, "Ouvrir avec", rappel.intentSender)
        .putExtra(Intent.EXTRA_INITIAL_INTENTS, cibles.drop(1).toTypedArray())
}

/**
 * Une seule fois : oublie la dernière appli si elle ouvre n'importe quel lien
 * ou si elle n'ouvre pas les morceaux.
 */
fun nettoyerChoixAppli(c: Context) {
    val reglages = c.radios.reglages
    // Runs once per key, so a new key runs the cleanup again.
    if (!reglages.premiereFois("nettoyage_choix_2026111605")) return
    val memorise = reglages.derniereAppli.value ?: return
    // An app that resolves this unrelated link opens any https link.
    val inspection = Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://exemple.invalid/"))
        .setPackage(memorise)
    val aResoluGeneriquement = c.packageManager.queryIntentActivities(
        inspection,
        PackageManager.MATCH_ALL
    ).isNotEmpty()
    val estUneVraieCible = applisMorceau(c).any { it.first == memorise }
    if (aResoluGeneriquement || !estUneVraieCible) reglages.oublierDerniereAppli()
}
