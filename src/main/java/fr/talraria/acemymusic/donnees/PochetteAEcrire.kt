package fr.talraria.acemymusic.donnees

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import coil.Coil
import coil.memory.MemoryCache
import fr.talraria.acemymusic.coeur.PochetteEcriture
import fr.talraria.acemymusic.coeur.ValeursTags
import java.io.ByteArrayOutputStream
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Produit la pochette gravée à l'enregistrement d'une correction.
 *
 * Le choix commence par ce qui était déjà là : une adresse locale (`content://`
 * ou `file://`) est lue puis passée par [normaliser].
 *
 * À défaut, une pochette distante est téléchargée. Si aucun téléchargement
 * n'aboutit, l'image affichée à l'écran sert de repli.
 *
 * La pochette retenue passe toujours par [normaliser] avant d'être renvoyée.
 */
suspend fun DepotCorrections.pochetteAEcrire(
    contexte: Context,
    adresses: List<String>,
): PochetteEcriture.Obtenue? {
    // Anything without a local prefix is treated as distant. The order of the list is kept.
    val (locales, distantes) = adresses.partition {
        it.startsWith("content://") || it.startsWith("file://")
    }

    // La première pochette locale lisible est retenue ; si elle ne passe pas
    // la normalisation, on se rabat sur les adresses distantes.
    val locale = locales.firstNotNullOfOrNull { adresse -> lireLocale(contexte, adresse) }
    // Only the first readable local image is tried. If it fails normalisation, the search moves on
    // to the distant addresses.
    if (locale != null) {
        val normalisees = normaliser(locale)
        if (normalisees != null) {
            return PochetteEcriture.Obtenue(normalisees, PochetteEcriture.Origine.ADRESSE)
        }
    }

    // Les tailles tirées de la première adresse distante sont celles demandées ;
    // toute autre taille obtenue n'est qu'un repli.
    val preferencesGhost = distantes.firstOrNull()?.let { adresse ->
        PochetteEcriture.tailles(listOf(adresse))
    } ?: emptyList()
    val candidates = PochetteEcriture.tailles(distantes)

    val telechargee = candidates.firstNotNullOfOrNull { adresse ->
        val octets = telechargerPochette(adresse)
        if (octets != null && octets.isNotEmpty()) {
            // ADRESSE only for a size taken from the first distant address. Every other size
            // counts as a fallback.
            val origine = if (adresse in preferencesGhost) PochetteEcriture.Origine.ADRESSE
            else PochetteEcriture.Origine.REPLI
            PochetteEcriture.Obtenue(octets, origine)
        } else null
    }

    // The on-screen image is consulted only when no download gave any bytes.
    val distante = telechargee ?: distantes.firstNotNullOfOrNull { adresse ->
        val affichage = imageAffichee(contexte, adresse)
        if (affichage != null && affichage.isNotEmpty())
            PochetteEcriture.Obtenue(affichage, PochetteEcriture.Origine.ECRAN) else null
    } ?: return null

    // If this fails, null is returned and the other candidates are not retried.
    val normalisees = normaliser(distante.octets) ?: return null
    return PochetteEcriture.Obtenue(normalisees, distante.origine)
}

private suspend fun lireLocale(contexte: Context, adresse: String): ByteArray? =
    withContext(Dispatchers.IO) {
        runCatching {
            contexte.contentResolver.openInputStream(Uri.parse(adresse))?.use { entree ->
                val sortie = ByteArrayOutputStream()
                val tampon = ByteArray(32 * 1024)
                while (true) {
                    val lus = entree.read(tampon)
                    if (lus < 0) break
                    sortie.write(tampon, 0, lus)
                    // Au-delà de 8 Mio, inutile d'achever : nous n'embarquerions rien.
                    if (sortie.size() > 8 * 1024 * 1024) return@use null
                }
                sortie.toByteArray()
            }
        }.getOrNull()
    }

/**
 * Vérifie que [octets] est une image lisible et la ré-encode en JPEG
 * (1200 px de côté au plus) quand [PochetteEcriture.aReencoder] le demande.
 *
 * Renvoie null si le type d'image n'est pas reconnu, si ses dimensions ne
 * peuvent être lues ou si le ré-encodage échoue.
 */
suspend fun normaliser(octets: ByteArray): ByteArray? = withContext(Dispatchers.Default) {
    runCatching {
        val mime = ValeursTags.typeImage(octets) ?: return@runCatching null
        val mesures = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // With inJustDecodeBounds, only the dimensions are read and no pixels are allocated. An
        // unreadable header leaves them non-positive.
        BitmapFactory.decodeByteArray(octets, 0, octets.size, mesures)
        if (mesures.outWidth <= 0 || mesures.outHeight <= 0) return@runCatching null

        if (!PochetteEcriture.aReencoder(mime, mesures.outWidth, mesures.outHeight, octets.size))
            // No re-encoding is needed, so the original bytes are returned as they are.
            return@runCatching octets

        // Décodage sous-échantillonné à la source, pour ne pas charger l'image
        // en pleine taille.
        var facteur = 1
        // Halve the sample size while the halved side stays at least 1200, so decoding never goes
        // below 1200 and the final scaling only shrinks. A 5000 px side gives a factor of 4 and
        // about 1250 px decoded.
        while (max(mesures.outWidth, mesures.outHeight) / (facteur * 2) >= 1200)
            facteur *= 2
        val options = BitmapFactory.Options().apply { inSampleSize = facteur }
        val bitmap = BitmapFactory.decodeByteArray(octets, 0, octets.size, options)
            ?: return@runCatching null
        jpeg(bitmap)
    }.getOrNull()
}

private fun jpeg(bitmap: Bitmap): ByteArray? {
    val echelle = min(
        1.0,
        1200.0 / max(bitmap.width, bitmap.height),
    )
    // A 1250 px side gives a scale of 0.96 and 1200 px. The minimum of 1 keeps a very thin image
    // from reaching a zero size, which createScaledBitmap rejects.
    val redimensionnee = if (echelle < 1.0) Bitmap.createScaledBitmap(
        bitmap,
        (bitmap.width * echelle).toInt().coerceAtLeast(1),
        (bitmap.height * echelle).toInt().coerceAtLeast(1),
        true,
    ) else bitmap
    val sortie = ByteArrayOutputStream()
    if (!redimensionnee.compress(Bitmap.CompressFormat.JPEG, 90, sortie))
        return null
    val octets = sortie.toByteArray()
    // Un ré-encodage qui dépasse toujours 8 Mio ne sert à rien : on le dit plutôt
    // que d'enregistrer une image que les lecteurs rejetteraient.
    if (octets.size > 8 * 1024 * 1024) return null
    // Ceinture et bretelles : ce que l'on produit doit être reconnu comme une image.
    return octets.takeIf { ValeursTags.typeImage(it) != null }
}

/**
 * L'image que l'écran affiche, reprise du cache mémoire de Coil et
 * ré-encodée en JPEG. C'est un **repli** et rien de plus.
 *
 * Silencieux par construction : si l'image n'est pas dans le cache (pas
 * encore chargée, mémoire vidée, adresse modifiée), on renvoie null sans
 * rien signaler à l'utilisateur.
 */
private suspend fun imageAffichee(contexte: Context, url: String): ByteArray? =
    withContext(Dispatchers.Default) {
        runCatching {
            val imageLoader = Coil.imageLoader(contexte)
            val bitmap = imageLoader.memoryCache
                ?.get(MemoryCache.Key(url))?.bitmap
                ?: return@runCatching null
            jpeg(bitmap)
        }.getOrNull()
    }
