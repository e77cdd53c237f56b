package fr.talraria.acemymusic.donnees

import android.content.Context
import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.coeur.AlignementAlbum
import fr.talraria.acemymusic.coeur.DossiersSuivis
import fr.talraria.acemymusic.coeur.Identifiant
import fr.talraria.acemymusic.coeur.PropositionTags
import fr.talraria.acemymusic.coeur.SourceTags
import fr.talraria.acemymusic.coeur.TagsConnus
import fr.talraria.acemymusic.radios
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Le dépôt de l'alignement par album : chercher l'album complet correspondant aux fichiers d'un
 * dossier, puis écrire ses tags fichier par fichier via le dépôt des corrections.
 */
class DepotAlignementAlbum(private val contexte: Context) {
  private val app: RadiosApp get() = contexte.radios

  /**
   * CHERCHER : les fichiers du même dossier et de la même source que [f], et l'album complet du
   * groupe de parution. Il faut au moins deux fichiers, et au moins autant que de pistes dans l'album.
   */
  suspend fun chercher(
    f: FichierIndexe,
    p: Parution,
  ): AlignementAlbum.Proposition? = withContext(Dispatchers.Default) {
    val dossier = f.dossier
    val source = f.source
    val groupe = p.groupe
    val fichiers = app.locaux.fiches.value.values
      .filter { it.dossier == dossier && it.source == source }
    // Fewer than two files in the same folder and source never yields a proposal.
    if (fichiers.size < 2) return@withContext null
    val album = app.albumsComplets.parGroupe(groupe, p.parution)
      ?: return@withContext null
    // The folder must hold at least as many files as the album has tracks. A 12-track album needs
    // 12 or more matching files.
    if (fichiers.size < album.pistes.size) return@withContext null
    // L'enregistrement connu s'impose au fichier de départ.
    val exact = p.enregistrement
    val repere =
      if (exact != null) {
        // File ids are compared as text, so the starting file's id is converted to match. Only
        // that file takes the known recording.
        app.albumsComplets.fichiersAlbum(fichiers)
          .map { fichier -> if (fichier.id == f.id.toString()) fichier.copy(mbRecording = exact) else fichier }
      } else {
        app.albumsComplets.fichiersAlbum(fichiers)
      }
    AlignementAlbum.proposer(album, repere)
  }

  /** Les fichiers de la proposition dont l'identifiant n'est pas encore suivi. */
  fun aAccorder(prop: AlignementAlbum.Proposition): List<Long> =
    prop.lignes.mapNotNull { ligne -> ligne.id.toLongOrNull() }
      .filterNot(DossiersSuivis::estSuivi)

  /** Enregistre l'album comme tags connus de chacun de ses fichiers, horodatés en secondes. */
  suspend fun ranger(prop: AlignementAlbum.Proposition) {
    // Epoch time in seconds, the unit the known tags are stamped with.
    val maintenant = System.currentTimeMillis() / 1000
    app.tagsConnus.garder(
      prop.lignes.mapNotNull { ligne ->
        val id = ligne.id.toLongOrNull() ?: return@mapNotNull null
        id to TagsConnus.depuis(prop, ligne, maintenant)
      }.toMap(),
    )
  }

  /**
   * ÉCRIRE : l'album posé, piste par piste, puis un bilan. [progression] reçoit l'index du
   * fichier en cours, puis le nombre de lignes à la fin.
   *
   * Chaque fichier passe par la préparation et l'application des corrections. La pochette n'est
   * embarquée qu'aux fichiers sûrs qui l'acceptent.
   */
  suspend fun ecrire(
    prop: AlignementAlbum.Proposition,
    serie: Long,
    progression: (index: Int) -> Unit = {},
  ): Bilan {
    val corrections = app.corrections
    val pochetteExiste = corrections.pochetteAEcrire(contexte, prop.pochettes)
    val pochette = pochetteExiste?.octets
    val annee = AlignementAlbum.annee(prop.album.date)
    val faits = mutableListOf<Pair<Long, String>>()
    val ecrits = mutableListOf<Long>()
    var faitsOk = 0
    var justes = 0
    prop.lignes.forEachIndexed { index, ligne ->
      progression(index)
      // A line whose id is not a number is skipped without an entry in the report, though
      // progression was already called for it.
      val fichierId = ligne.id.toLongOrNull() ?: return@forEachIndexed
      val fichier = app.locaux.fiche(fichierId)
      if (fichier == null) { faits += fichierId to "fichier absent"; return@forEachIndexed }
      val lecture = corrections.lire(fichier)
      if (lecture.erreur != null) { faits += fichierId to lecture.erreur; return@forEachIndexed }
      val surete = corrections.verdict(fichier)
      val actuel = lecture.champs
      val plan = AlignementAlbum.plan(actuel, ligne, annee, surete, fichier.ids())
      // Pochette embarquée si le fichier est sûr et l'accepte, et si des tags changent ou si
      // le fichier n'a encore aucune pochette.
      val embarquerPochette = pochette != null && surete.sure && surete.pochette &&
        (!plan.vide || (lecture.pochette == null && fichier.pochette == null))
      val aPrendre = if (embarquerPochette) pochette else null
      val pochetteTexte = if (aPrendre != null) listOf("Pochette de l'album") else emptyList()
      val changements = plan.changements + pochetteTexte
      // With no tags to change and no cover to embed, no write happens.
      if (plan.vide && aPrendre == null) {
        // Rien à écrire : soit le fichier est déjà juste, soit des champs ne peuvent pas l'être.
        if (plan.nonEcrits.isEmpty()) {
          justes++
          ecrits += fichierId
          app.controles.verifier(fichierId, true)
        } else {
          // A blank reason falls back to "lecture seule".
          faits += fichierId to surete.raison.ifBlank { "lecture seule" }
        }
        return@forEachIndexed
      }
      corrections.preparer(
        fichier,
        plan.valeurs,
        aPrendre,
        "tags",
        changements,
        "aligner l'album",
        plan.identifiants,
      ).mapCatching { preparation ->
        corrections.appliquer(preparation, serie, false).getOrThrow()
      }.onFailure { erreur ->
        faits += fichierId to (erreur.message ?: "écriture impossible")
      }.onSuccess {
        faitsOk++
        ecrits += fichierId
      }
    }
    app.tagsConnus.oublier(ecrits) // l'écriture a touché ces fichiers : le souvenir les décrirait à tort
    // The final call passes the line count, one past the last index, to signal the end.
    progression(prop.lignes.size)
    corrections.journalChange()
    // Les tags ont changé : l'index local est relu.
    runCatching { app.locaux.relire(false) }
    return Bilan(faitsOk, justes, faits)
  }

  /** Le résultat de l'écriture. [justes] = déjà alignés. */
  data class Bilan(val faits: Int, val justes: Int, val laisses: List<Pair<Long, String>>) {
    val texte: String
      get() = buildString {
        append("$faits fichier(s) de l'album écrit(s)")
        if (justes > 0) append(", $justes déjà juste(s)")
        if (laisses.isNotEmpty()) {
          append(", ${laisses.size} laissé(s) : ")
          // Only the reasons are listed, not the ids, and the joined text is cut to 160
          // characters.
          append(laisses.joinToString("; ") { it.second }.take(160))
        }
      }
  }

  /**
   * La parution MusicBrainz : le groupe de parutions, la parution précise et l'enregistrement
   * exact quand ils sont connus.
   */
  data class Parution(
    val groupe: String,
    val parution: String?,
    val enregistrement: String?,
  ) {
    companion object {
      fun de(ids: Map<Identifiant, String?>): Parution? {
        val groupe = ids[Identifiant.MB_RELEASEGROUP]
        // Without a release-group id there is no parution, even if the release or recording id is
        // known.
        return groupe?.let {
          Parution(groupe, ids[Identifiant.MB_ALBUM], ids[Identifiant.MB_RECORDING])
        }
      }

      /** Seule une proposition venue de MusicBrainz donne une parution. */
      fun de(p: PropositionTags?): Parution? {
        if (p == null || p.source != SourceTags.MUSICBRAINZ) return null
        return de(Identifiant.entries.associateWith { p.identifiants[it] })
      }

      /** La parution tirée des premiers identifiants des tags connus. */
      fun de(t: TagsConnus?): Parution? {
        if (t == null) return null
        return de(
          Identifiant.entries.associateWith { id ->
            t.identifiants[id.nom]?.firstOrNull()
          },
        )
      }
    }
  }
}
