/*
 * Sniffs the first 12 bytes through a random-access reader and routes to ID3, FLAC or Ogg parsing,
 * then passes the track-gain tags to Sonie.sonieDepuisTags. runCatching swallows any exception, so
 * malformed files yield null. Ogg is read through an InputStream adapter over the same reader.
 */
package fr.talraria.acemymusic.coeur

import java.io.InputStream

/** Lit la sonie depuis les tags ReplayGain ou R128 d'un fichier ID3, FLAC ou Ogg. */
object SonieTags {
	fun lire(taille: Long, lire: (debut: Long, nombre: Int) -> ByteArray): Double? = runCatching {
		val tete = lire(0L, 12)
		if (tete.size < 12) return null
		when {
			type(tete, 0).startsWith("ID3") -> {
				// The tag region size is capped at 16 MiB before it is read whole.
				val fin = Id3v2.debutAudio(tete).coerceAtMost(16 * 1024 * 1024)
				val id3 = Id3v2.textesTxxx(lire(0L, fin))
				val locaux = Sonie.sonieDepuisTags(id3["replaygain_track_gain"], id3["r128_track_gain"])
				// Sans tag ID3 utile, un flux FLAC peut suivre l'en-tête ID3.
				locaux ?: run {
					// The FLAC marker is looked for exactly where the ID3 tag region ends.
					val marqueur = fin.toLong()
					val entete = lire(marqueur, 4)
					if (entete.size == 4 && type(entete, 0) == "fLaC") flac(marqueur, lire) else null
				}
			}

			type(tete, 0) == "fLaC" -> flac(0L, lire)
			type(tete, 0) == "OggS" -> {
				val entetes = OggCommentaires.entetes(OggCommentaires.LecteurPages(Flux(taille, lire)))
				vorbis(OggCommentaires.commentaires(entetes).commentaires)
			}
			else -> null
		}
	}.getOrNull()

	private fun type(p: ByteArray, i: Int) = String(p, i, 4, Charsets.ISO_8859_1)

	fun vorbis(c: List<String>): Double? = Sonie.sonieDepuisTags(
		c.firstOrNull { it.substringBefore('=').equals("REPLAYGAIN_TRACK_GAIN", true) }?.substringAfter('='),
		c.firstOrNull { it.substringBefore('=').equals("R128_TRACK_GAIN", true) }?.substringAfter('='),
	)

	/** Parcourt les blocs de métadonnées FLAC jusqu'au bloc de commentaires (type 4). */
	@Throws(ErreurTags::class)
	private fun flac(debut: Long, lire: (Long, Int) -> ByteArray): Double? {
		var position = debut + 4
		// At most 64 blocks are visited, which bounds the walk on files with no last-block flag.
		repeat(64) {
			val entete = lire(position, 4)
			if (entete.size < 4) return null
			val longueur = ((entete[1].toInt() and 255) shl 16) or
				((entete[2].toInt() and 255) shl 8) or (entete[3].toInt() and 255)
			// The low seven bits of the first header byte give the block type. The next three
			// bytes give a big-endian 24-bit length, so 00 01 00 is 256.
			when (entete[0].toInt() and 127) {
				4 -> return vorbis(CommentairesVorbis.decoder(lire(position + 4, longueur), 0, "FLAC").commentaires)
				else -> {
					// Bit de poids fort : dernier bloc de métadonnées.
					if (entete[0].toInt() and 128 != 0) return null
					position += 4 + longueur
				}
			}
		}
		return null
	}

	private class Flux(private val taille: Long, private val lire: (Long, Int) -> ByteArray) : InputStream() {
		private var position = 0L
		override fun read(): Int = ByteArray(1).let { if (read(it, 0, 1) < 1) -1 else it[0].toInt() and 255 }
		override fun read(b: ByteArray, off: Int, len: Int): Int {
			if (len == 0) return 0
			if (position >= taille) return -1
			// Requests never go past taille, and an empty read is taken as the end of the stream.
			val morceau = lire(position, minOf(len.toLong(), taille - position).toInt())
			if (morceau.isEmpty()) return -1
			morceau.copyInto(b, off)
			position += morceau.size
			return morceau.size
		}
	}
}
