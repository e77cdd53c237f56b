package fr.talraria.acemymusic.coeur

import kotlin.math.min

/**
 * Lecture de l'année dans l'étiquette ID3v2, basée sur [Id3v2].
 *
 * Ordre original d'abord : TDOR/TORY (original) avant TDRC/TYER (enregistrement), puis
 * TDRL/TYE.
 */
public object AnneeEtiquette {

  /** Taille de la fenêtre de tête d'un fichier à lire (64 Kio). */
  public const val OCTETS: Int = 65536

  // Original avant enregistrement. v2.3 : TORY ; v2.4 : TDOR ; puis TDRC, TYER…
  private val ORDRE: List<String> = listOf("TDOR", "TORY", "TDRC", "TYER", "TDRL", "TYE")
  // « 2005 », « 2005-03-17 », « 2005 ou 2006 » → 2005 (on prend le tout début).
  private val ANNEE: Regex = Regex("^\\s*(\\d{4})")

  private fun u8(o: ByteArray, i: Int): Int = o[i].toInt() and 0xFF

  private fun syncsafe(o: ByteArray, i: Int): Int? {
    for (k in 0 until 4) if (u8(o, i + k) >= 0x80) return null // bit haut = non-syncsafe
    // Each byte carries 7 bits, so the result fits in 28 bits: 00 00 02 01 gives 2×128+1 = 257.
    return (u8(o, i) shl 21) or (u8(o, i + 1) shl 14) or (u8(o, i + 2) shl 7) or u8(o, i + 3)
  }

  // Entier gros-boutiste sur n octets.
  private fun entier(o: ByteArray, i: Int, n: Int): Int {
    var v = 0
    // A 4-byte value with the high bit set comes out negative. The pos >= 0 and taille < 0 checks
    // catch this.
    for (k in 0 until n) v = (v shl 8) or u8(o, i + k)
    return v
  }

  /** L'année d'un texte d'étiquette (bornes partagées [Annee.valide]), ou null. Fonction pure. */
  public fun annee(texte: String?): Int? = texte.orEmpty()
      .let { ANNEE.find(it)?.groupValues?.get(1)?.toLongOrNull() }
      ?.let { Annee.valide(it) }

  /** L'année du tag ID3v2 en tête d'un fichier audio, lue dans ses premiers octets. Null si
   *  absente/invalide. */
  public fun lire(debut: ByteArray): Int? {
    if (debut.size < 10 || debut[0] != 'I'.code.toByte() ||
        debut[1] != 'D'.code.toByte() || debut[2] != '3'.code.toByte()) return null
    val versionMaj = u8(debut, 3)
    if (versionMaj !in 2..4) return null
    val drapeaux = u8(debut, 5)
    val tailleTag = syncsafe(debut, 6) ?: return null
    if (versionMaj < 4 && (drapeaux and 0x80) != 0) return null // désynchronisation non gérée

    // The tag may extend past the bytes read, so the body is truncated to what is available.
    val corps = debut.copyOfRange(10, min(debut.size, 10 + tailleTag))
    var pos = 0
    if (versionMaj > 2 && (drapeaux and 0x40) != 0 && corps.size >= 4) {
      // In v2.3 the extended header size excludes its own 4-byte field, so 4 is added. The v2.4
      // syncsafe size already counts itself.
      pos = if (versionMaj == 3) 4 + entier(corps, 0, 4) else syncsafe(corps, 0) ?: return null
    }
    val entete = if (versionMaj == 2) 6 else 10
    val idLen = if (versionMaj == 2) 3 else 4

    val trouves = LinkedHashMap<String, Int>()
    while (pos >= 0 && pos <= corps.size - entete) {
      if (corps[pos].toInt() == 0) break // padding
      val id = String(corps, pos, idLen, Charsets.ISO_8859_1)
      if (!id.all { it in 'A'..'Z' || it in '0'..'9' }) break // en-tête corrompu : on s'arrête
      val taille = when (versionMaj) {
        2 -> entier(corps, pos + 3, 3)
        3 -> entier(corps, pos + 4, 4)
        else -> syncsafe(corps, pos + 4) ?: break // taille invalide : on garde l'acquis
      }
      // A frame cut off by the 64 KiB window or by a bad size ends the scan, keeping the years
      // already found.
      if (taille < 0 || taille > corps.size - pos - entete) break
      // Only the first valid frame of each ID is kept.
      if (id in ORDRE && id !in trouves) {
        val drapeauxTrame =
          if (versionMaj == 2) 0 else (u8(corps, pos + 8) shl 8) or u8(corps, pos + 9)
        val cadre = Id3v2.Cadre(id, drapeauxTrame, corps.copyOfRange(pos + entete, pos + entete + taille))
        // v2.2 frames are decoded with the v2.3 text rules.
        annee(Id3v2.texte(cadre, versionMaj.takeIf { it > 2 } ?: 3))?.let { trouves[id] = it }
      }
      pos += entete + taille
    }
    // Priority follows ORDRE, not the order of frames in the file.
    return ORDRE.firstNotNullOfOrNull { trouves[it] }
  }
}
