package fr.talraria.acemymusic.coeur.importation

import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.text.Normalizer

/**
 * Lecteur de fichiers defensif pour les imports (Takeout, Spotify, Deezer…)
 * : encodage (UTF-8 strict, repli Latin-1, BOM), normalisation des noms de
 * fichier, et bornes de taille. Aucune dependance Android.
 */
object SourcesImport {

    /** Garde-fou : taille maximale d'un import, en octets. */
    const val TAILLE_MAX = 64L * 1024 * 1024
    /** Garde-fou : nombre maximal d'elements. */
    const val NOMBRE_MAX = 5_000

    /** Forme normalisee d'un nom de fichier (comparaison insensible a l'OS). */
    fun nomNormal(nom: String): String = Normalizer
        .normalize(nom, Normalizer.Form.NFC)
        .replace('\u00A0', ' ').replace('\u202F', ' ') // espaces insecables
        .replace('\\', '/')
        .trimStart('/')

    /**
     * Texte depuis des octets : UTF-8 strict d'abord, repli Latin-1 s'il s'y
     * trouve un octet invalide. Le BOM est retire, pour que les tetes de
     * colonnes correspondent.
     */
    fun decoder(octets: ByteArray): String {
        // Strict decoding throws on the first invalid byte instead of inserting replacement
        // characters, which is what triggers the fallback.
        val texte = try {
            Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(octets)).toString()
        } catch (e: CharacterCodingException) {
            // Latin-1 maps every byte to a character, so this fallback never fails.
            // A UTF-8 byte order mark is skipped here, as Latin-1 would turn it into three characters.
            val debut = if (octets.size >= 3 && octets[0] == 0xEF.toByte() &&
                octets[1] == 0xBB.toByte() && octets[2] == 0xBF.toByte()) 3 else 0
            String(octets, debut, octets.size - debut, Charsets.ISO_8859_1)
        }
        // Only one leading U+FEFF is removed, whichever decoder produced the text.
        return texte.removePrefix("\uFEFF")
    }
}
