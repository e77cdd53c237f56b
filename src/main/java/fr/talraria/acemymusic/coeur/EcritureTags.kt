package fr.talraria.acemymusic.coeur

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.security.DigestOutputStream

/**
 * Routeur d'écriture de tags.
 *
 * Seuls les tags changent, jamais les données audio. L'empreinte du flux audio est
 * vérifiée avant/après et l'écriture refusée si elle change.
 *
 * Mp3 et FLAC : seul leur bloc de tags (en tête de fichier) est réécrit, le reste est
 * recopié sans être relu. Ogg Vorbis et Opus : seul le paquet de commentaires est réécrit,
 * par réassemblage des pages ([OggCommentaires]) ; les paquets audio sont recopiés tels
 * quels, seuls les numéros de page et sommes de contrôle sont recalculés.
 */
internal object EcritureTags {
    /**
     * Every field can be written for the formats marked as safe.
     */
    private val TOUS = ChampTag.entries.toSet()

    /** Format de tags d'après l'extension ; null si elle n'est pas reconnue. */
    fun format(extension: String): String? =
        when (extension.lowercase().removePrefix(".")) {
            "aac", "m4a", "m4b", "mp4" -> "m4a"
            "mka" -> "mka"
            "mp3" -> "mp3"
            "oga", "ogg" -> "ogg"
            "wav" -> "wav"
            "flac" -> "flac"
            "opus" -> "opus"
            "webm" -> "webm"
            else -> null
        }

    /** Garantie d'écriture selon l'extension. */
    fun surete(extension: String): Surete {
        // Lowercasing and dropping the dot make ".MP3" and "mp3" equivalent. ext is kept for the
        // AAC test and the message.
        val ext = extension.lowercase().removePrefix(".")
        return when (format(ext)) {
            "mp3" ->
                Surete(
                    Surete.Niveau.SURE,
                    "mp3",
                    "MP3 : seul le tag ID3v2 en tête du fichier est réécrit, l'audio n'est pas touché.",
                    TOUS,
                    true,
                )
            "flac" ->
                Surete(
                    Surete.Niveau.SURE,
                    "flac",
                    "FLAC : seuls les commentaires Vorbis (et la pochette) sont réécrits, l'audio n'est pas touché.",
                    TOUS,
                    true,
                )
            "m4a" -> {
                // format() maps "aac" to "m4a", so the raw extension is needed to tell apart raw
                // AAC, which is read-only.
                if (ext == "aac") {
                    Surete(
                        Surete.Niveau.LECTURE_SEULE,
                        "m4a",
                        "AAC brut (sans conteneur) : pas de tags à corriger ici ; lecture seule.",
                    )
                } else {
                    Surete(
                        Surete.Niveau.SURE,
                        "m4a",
                        "M4A : seuls les tags iTunes (et la pochette) de l'atome moov sont réécrits ; les données audio sont recopiées telles quelles, sans réencodage (seules leurs positions sont recalculées si elles doivent être décalées). Un M4A fragmenté reste en lecture seule.",
                        TOUS,
                        true,
                    )
                }
            }
            "ogg" ->
                Surete(
                    Surete.Niveau.SURE,
                    "ogg",
                    "Ogg Vorbis : seul le paquet de commentaires (et la pochette) est réécrit ; les paquets audio sont recopiés tels quels, seuls les numéros de page et sommes de contrôle sont recalculés.",
                    TOUS,
                    true,
                )
            "opus" ->
                Surete(
                    Surete.Niveau.SURE,
                    "opus",
                    "Opus : seul le paquet de commentaires OpusTags (et la pochette) est réécrit ; les paquets audio sont recopiés tels quels, seuls les numéros de page et sommes de contrôle sont recalculés.",
                    TOUS,
                    true,
                )
            "wav" ->
                Surete(
                    Surete.Niveau.LECTURE_SEULE,
                    "wav",
                    "WAV : tags rares et peu lus (LIST INFO, id3) ; non pris en charge, comme sur le poste. Lecture seule.",
                )
            "mka", "webm" ->
                Surete(
                    Surete.Niveau.LECTURE_SEULE,
                    format(ext),
                    "WebM / Matroska : lecture seule. Les tags et les index (SeekHead, Cues) " +
                        "sont liés par des positions dans le fichier ; ni l'appli ni le programme " +
                        "de poste ne les écrivent. Sur le poste, remultiplexez-le sans réencodage " +
                        "en .opus (ffmpeg -i f.webm -c:a copy f.opus, si l'audio est en Opus), " +
                        "puis corrigez-le.",
                )
            else ->
                Surete(
                    Surete.Niveau.LECTURE_SEULE,
                    null,
                    "Format .${ext.ifEmpty { "inconnu" }} : lecture seule (MP3, FLAC, Ogg Vorbis et Opus peuvent être corrigés sur le téléphone).",
                )
        }
    }

    /** Formats dont l'écriture porte aussi les identifiants MusicBrainz. */
    fun ecritIdentifiants(format: String?): Boolean = format in setOf("mp3", "flac", "ogg", "opus", "m4a")

    /** Empreinte SHA-256 des seules données audio, en mémoire. */
    fun empreinteAudio(format: String, o: ByteArray): String = empreinteAudio(format, ByteArrayInputStream(o))

    /** Empreinte SHA-256 des seules données audio, tags exclus. */
    fun empreinteAudio(format: String, e: InputStream): String {
        val digest = FluxAudio.sha256()
        return when (format) {
            "m4a" -> Mp4Identifiants.empreinteAudio(e)
            "mp3" -> {
                // Ten bytes is the length of an ID3v2 header, which is enough for Id3v2.debutAudio
                // to find where the audio starts.
                val tete = FluxAudio.lireN(e, 10)
                val debutAudio = Id3v2.debutAudio(tete)
                if (debutAudio == 0) {
                    // pas de tag ID3v2 : les octets déjà lus font partie de l'audio
                    FluxAudio.empreinteSansId3v1(e, digest, tete)
                } else {
                    // The ten header bytes are already consumed. If debutAudio is 2058, for
                    // example, 2048 more bytes are skipped to reach the audio.
                    FluxAudio.sauter(e, debutAudio - 10L)
                    FluxAudio.empreinteSansId3v1(e, digest)
                }
                FluxAudio.hex(digest)
            }
            "flac" -> {
                // The parse result is discarded. The call only moves the stream past the metadata
                // blocks, so only what follows is hashed.
                FlacVorbis.blocs(FluxAudio.teteFlac(e))
                // A null output means the audio is hashed without being copied anywhere.
                FluxAudio.copier(e, null, digest)
                FluxAudio.hex(digest)
            }
            "ogg", "opus" -> OggCommentaires.empreinteAudio(e)
            else -> throw ErreurTags("format non pris en charge : $format")
        }
    }

    /** Empreinte comparée avant/après l'écriture ; M4A a la sienne ([Mp4Tags.empreinteControle]). */
    @Throws(ErreurTags::class, IOException::class)
    fun empreinteControle(format: String, e: InputStream): String =
        if (format == "m4a") {
            Mp4Tags.empreinteControle(e)
        } else {
            empreinteAudio(format, e)
        }

    @Throws(ErreurTags::class, IOException::class)
    fun empreinteControle(format: String, o: ByteArray): String = empreinteControle(format, ByteArrayInputStream(o))

    /** Tags d'un fichier en mémoire, lus en entier. */
    fun lire(format: String, o: ByteArray): LectureTags = lire(format, ByteArrayInputStream(o), true)

    /** Tags du flux ; erreur si le format n'est pas pris en charge. */
    fun lire(format: String, e: InputStream, complet: Boolean = false): LectureTags =
        when (format) {
            "m4a" -> Mp4Tags.lire(e)
            "mp3" -> Id3v2.lire(FluxAudio.teteMp3(e).tags) ?: LectureTags(ChampsTags(), null, "aucune")
            "ogg", "opus" -> OggCommentaires.lire(e, complet)
            "flac" -> FlacVorbis.lire(FluxAudio.teteFlac(e))
            else -> throw ErreurTags("format non pris en charge : $format")
        }

    /** Le fichier réécrit, en mémoire. */
    @Throws(ErreurTags::class, IOException::class)
    fun reecrire(
        format: String,
        o: ByteArray,
        valeurs: Map<ChampTag, Any?>,
        pochette: ByteArray? = null,
        identifiants: Map<Identifiant, List<String>?> = emptyMap(),
    ): ByteArray {
        // The extra 4096 bytes leave room for a larger tag block. The buffer still grows if more
        // is needed.
        val out = ByteArrayOutputStream(o.size + 4096)
        reecrire(format, ByteArrayInputStream(o), out, valeurs, pochette, identifiants)
        return out.toByteArray()
    }

    /**
     * Version flux de [reecrire] : écrit le fichier réécrit vers [s]. Mp3 et FLAC réécrivent
     * leur tête puis recopient le reste de [e] par flux ; Ogg et Opus réassemblent les pages.
     */
    @Throws(ErreurTags::class, IOException::class)
    fun reecrire(
        format: String,
        e: InputStream,
        s: OutputStream,
        valeurs: Map<ChampTag, Any?>,
        pochette: ByteArray? = null,
        identifiants: Map<Identifiant, List<String>?> = emptyMap(),
    ) {
        when (format) {
            "mp3" -> {
                val tete = FluxAudio.teteMp3(e)
                val tags = Id3v2.reecrire(tete.tags, valeurs, pochette, identifiants)
                // Write order is the new tag, then tete.suite, then the rest of the stream. This
                // keeps the bytes after the tag in their original order.
                s.write(tags)
                s.write(tete.suite)
                FluxAudio.copier(e, s)
            }
            "flac" -> {
                // teteFlac consumes the metadata blocks, so copier starts at the first audio byte.
                s.write(FlacVorbis.reecrire(FluxAudio.teteFlac(e), valeurs, pochette, identifiants))
                FluxAudio.copier(e, s) // audio recopié tel quel
            }
            "ogg", "opus" -> OggCommentaires.reecrire(e, s, valeurs, pochette, identifiants)
            "m4a" -> {
                // The M4A path normalizes values and cleans identifiers here, keying them by their
                // MP4 name, before handing them to Mp4Ilst.
                val normalises = valeurs.mapValues { (champ, valeur) -> ValeursTags.normaliser(champ, valeur) }
                val ids = IdentifiantsMusicBrainz.nettoyer(identifiants).mapKeys { it.key.mp4 }
                Mp4Tags.reecrire(e, s, Mp4Ilst.Modifs(normalises, pochette, ids))
            }
            else -> throw ErreurTags("format non pris en charge : $format")
        }
    }

    /**
     * Le fichier réécrit, avec son empreinte d'abord, le contrôle ensuite : rien n'est
     * renvoyé si le contrôle lève.
     */
    @Throws(ErreurTags::class, IOException::class)
    fun preparer(
        format: String,
        o: ByteArray,
        valeurs: Map<ChampTag, Any?>,
        pochette: ByteArray? = null,
        identifiants: Map<Identifiant, List<String>?> = emptyMap(),
    ): ByteArray {
        // 1. Empreinte d'avant.
        val empreinteAvant = empreinteControle(format, o)

        // 2. Réécriture, puis relecture du produit.
        val ecrit = reecrire(format, o, valeurs, pochette, identifiants)
        // Fields are checked in normalized form, the same form the M4A path writes. The check runs
        // before the product is returned.
        controler(
            format,
            ecrit,
            valeurs.mapValues { (champ, valeur) -> ValeursTags.normaliser(champ, valeur) },
            empreinteAvant,
            identifiants,
        )
        return ecrit
    }

    /**
     * Version flux de [preparer] : le fichier réécrit est produit sur disque dans [sortie],
     * son SHA-256 calculé au passage par un [DigestOutputStream] ; seuls l'empreinte et la
     * taille reviennent. La source est rouverte à chaque passe (empreinte, écriture). Le
     * produit est ensuite relu et contrôlé. Si quoi que ce soit lève, [sortie] est supprimé.
     */
    fun preparer(
        format: String,
        source: SourceAudio,
        valeurs: Map<ChampTag, Any?>,
        pochette: ByteArray?,
        sortie: File,
        identifiants: Map<Identifiant, List<String>?> = emptyMap(),
    ): Preparation {
        try {
            // 1. Empreinte d'avant.
            val empreinteAvant = (source.ouvrir() ?: throw ErreurTags("fichier introuvable")).use { empreinteControle(format, it) }
            // 2. Réécriture sur disque, le SHA-256 calculé au passage.
            val digest = FluxAudio.sha256()
            val taille =
                FileOutputStream(sortie).use { fichier ->
                    val flux = DigestOutputStream(fichier, digest).buffered(131072)
                    // The source is opened again because the first stream was consumed by the
                    // fingerprint pass.
                    (source.ouvrir() ?: throw ErreurTags("fichier introuvable")).use { entree -> reecrire(format, entree, flux, valeurs, pochette, identifiants) }
                    // The buffered wrapper is never closed, so this flush is needed. Without it,
                    // up to the last 131072 bytes would stay in the buffer and be missing from
                    // both the file and the digest.
                    flux.flush()
                    // flush only hands the bytes to the system, and sync then makes them durable.
                    // The check that follows reads the file back from disk.
                    fichier.fd.sync() // forcé sur disque avant la relecture
                    // The size is read while the file is still open, after the flush. It is the
                    // count of bytes written.
                    fichier.channel.size()
                }
            // 3. Relecture du produit.
            controler(
                format,
                SourceAudio { sortie.inputStream() },
                valeurs.mapValues { (champ, valeur) -> ValeursTags.normaliser(champ, valeur) },
                empreinteAvant,
                pochette,
                identifiants,
            )
            // Two digests come back: the audio fingerprint from before the rewrite, and the
            // SHA-256 of the whole new file.
            return Preparation(empreinteAvant, FluxAudio.hex(digest), taille)
        } catch (e: Throwable) {
            // Any failure deletes the output, including a failed check after a complete write, so
            // an unchecked product never stays on disk. The original error is then rethrown
            // unchanged.
            sortie.delete()
            throw e
        }
    }

    /** Résultat de [preparer] : empreinte d'avant, SHA-256 et taille du fichier réécrit. */
    class Preparation(val empreinteAudio: String, val empreinte: String, val taille: Long)

    /** Contrôle d'un fichier réécrit en mémoire. */
    @Throws(ErreurTags::class, IOException::class)
    fun controler(
        format: String,
        ecrit: ByteArray,
        valeurs: Map<ChampTag, Any?>,
        empreinteAvant: String,
        identifiants: Map<Identifiant, List<String>?> = emptyMap(),
    ) = controler(format, SourceAudio { ecrit.inputStream() }, valeurs, empreinteAvant, identifiants = identifiants)

    /**
     * Relit le produit : champs, identifiants, pochette (si une est donnée ; vide = aucune
     * attendue), puis empreinte audio, qui doit être celle d'avant.
     */
    @Throws(ErreurTags::class, IOException::class)
    fun controler(
        format: String,
        ecrit: SourceAudio,
        valeurs: Map<ChampTag, Any?>,
        empreinteAvant: String,
        pochette: ByteArray? = null,
        identifiants: Map<Identifiant, List<String>?> = emptyMap(),
    ) {
        // Tags are read back with the default partial read, the same way any stream is read.
        val relus = (ecrit.ouvrir() ?: throw ErreurTags("fichier introuvable")).use { lire(format, it) }
        CorrectionTags.controleRelecture(valeurs, relus.champs)
        IdentifiantsMusicBrainz.controleRelecture(identifiants, relus.identifiants)
        if (pochette != null) {
            val relue = relus.pochette
            val conforme =
                if (pochette.isEmpty()) {
                    // An empty cover means it was removed, so no cover must be read back.
                    relue == null
                } else {
                    // Covers are compared byte for byte, not by reference.
                    relue != null && relue.contentEquals(pochette)
                }
            if (!conforme) {
                throw ErreurTags("contrôle : la pochette relue n'est pas celle voulue ; fichier inchangé")
            }
        }
        // The product is opened again because the read-back stream was consumed. A changed audio
        // fingerprint rejects the write even when every tag matches.
        val empreinteApres = (ecrit.ouvrir() ?: throw ErreurTags("fichier introuvable")).use { empreinteControle(format, it) }
        if (empreinteApres != empreinteAvant) {
            throw ErreurTags("contrôle : l'audio aurait changé ; fichier inchangé")
        }
    }
}
