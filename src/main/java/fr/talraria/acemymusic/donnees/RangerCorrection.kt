/*
 * Gathers the decisions and actions that a tag correction needs for one track. It builds
 * comparison records from the app's local index and the AcoustID fingerprint store, and ranks a
 * corrected file against an existing one. It also asks Android for write or trash permission and
 * records trashed files in the journal. Every call goes through the app singleton reached from the
 * context. Trash recording switches to the main thread, while undo runs on the IO dispatcher: it
 * restores tags first, then names and folders, then waits on the media store and rereads the index
 * before it builds its message.
 */
package fr.talraria.acemymusic.donnees

import android.app.PendingIntent
import android.content.Context
import android.net.Uri
import android.os.Environment

import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.radios
import fr.talraria.acemymusic.coeur.ChampsTags
import fr.talraria.acemymusic.coeur.ConflitsNoms.Fiche
import fr.talraria.acemymusic.coeur.MeilleurFichier
import fr.talraria.acemymusic.coeur.RangementCorrection
import fr.talraria.acemymusic.coeur.RangementCorrection.Existant
import fr.talraria.acemymusic.coeur.RangementLot
import fr.talraria.acemymusic.coeur.chromaprint.CompressionChromaprint
import fr.talraria.acemymusic.coeur.menage.Correction
import fr.talraria.acemymusic.coeur.menage.Operation
import fr.talraria.acemymusic.donnees.DepotCorrections.IssueAnnulation
import fr.talraria.acemymusic.lecture.EtatLecture

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class RangerCorrection(private val contexte: Context) {
  private val app: RadiosApp get() = contexte.radios

  // ───────────────────────── DÉCISIONS SUR UNE PISTE ─────────────────────────

  fun long(id: Long): Boolean = runCatching { app.typesFichiers.verdict(id)?.long }.getOrNull() ?: false

  fun existants(): List<Existant> = app.locaux.fiches.value.values.map { Existant(it.id, it.dossier, it.nom) }

  /**
   * Returns true when the other file is no longer indexed. Otherwise it returns true when the
   * ordering places f before the other file or ties it (compare <= 0).
   */
  fun correctionMeilleure(f: FichierIndexe, autre: Existant): Boolean {
    val indexe = app.locaux.fiche(autre.id) ?: return true
    return MeilleurFichier.ordre.compare(f.biblio(), indexe.biblio()) <= 0
  }

  /**
   * Stored data is looked up by uri, size and modification time first, then by audio key; any
   * exception yields no data. Given tags override the file's artist and title, and a duration of 0
   * or less becomes null. empreinteImpossible is true whenever decompression produced no
   * fingerprint.
   */
  fun fiche(f: FichierIndexe, tags: ChampsTags? = null): Fiche {
    // Empreinte connue par signature du fichier, sinon par sa clé audio
    val donnees = runCatching {
      val depot = DepotEmpreintesAcoustid.de(contexte)
      depot.parSignature(f.uri, f.taille, f.modifie) ?: depot.parCle(f.cleAudio)
    }.getOrNull()
    val empreinte = donnees?.empreinte?.let { texte ->
      runCatching { CompressionChromaprint.decompresser(texte)?.second }.getOrNull()
    }
    return Fiche(
      f.nom,
      f.cleAudio,
      empreinte,
      f.dureeMs.takeIf { it > 0L },
      tags?.artiste ?: f.artiste,
      tags?.titre ?: f.titre,
      mbid = donnees?.recordingMbid,
      empreinteImpossible = empreinte == null,
      sha256 = f.sha256 ?: donnees?.sha256
    )
  }

  /**
   * If the other file has left the index, the result is a bare record holding only its name, with
   * empreinteImpossible set to true.
   */
  fun ficheDe(autre: Existant): Fiche {
    val indexe = app.locaux.fiche(autre.id)
    return indexe?.let(::fiche) ?: Fiche(
      autre.nom,
      empreinteImpossible = true
    )
  }

  /**
   * Computes fingerprints only for files whose record has none and swallows each failure. It
   * returns true if at least one new fingerprint came back, and false if the store cannot be
   * opened.
   */
  suspend fun completerEmpreintes(f: FichierIndexe, autre: Existant?): Boolean {
    val depot = runCatching {
      DepotEmpreintesAcoustid.de(contexte)
    }.getOrNull() ?: return false
    val fiches = listOfNotNull(f, autre?.let { existant -> app.locaux.fiche(existant.id) })
    var complete = false
    for (indexe in fiches) {
      if (fiche(indexe).empreinte != null) continue
      val nouvelle = runCatching {
        depot.empreinte(Uri.parse(indexe.uri), true)
      }.getOrNull()
      if (nouvelle != null) complete = true
    }
    return complete
  }

  fun nouvelleSerie(): Long = app.journal.nouvelleSerie()

  fun derniere(id: Long): List<Operation> = RangementCorrection.derniereCorrection(app.journal.toutes(), id)

  fun demandeEcriture(ids: List<Long>): PendingIntent? = app.rangement.demandeEcriture(ids)

  fun demandeCorbeille(ids: List<Long>, mettre: Boolean): PendingIntent? = app.lots.demandeCorbeille(ids, mettre)

  /**
   * Does nothing if the id is not indexed. After recording, the id is emitted to playback state
   * and the corrections journal is signalled.
   */
  suspend fun noterCorbeille(id: Long, serie: Long, raison: String) {
    val indexe = app.locaux.fiche(id) ?: return
    withContext(Dispatchers.Main) {
      app.lots.noterCorbeille(
        listOf(
          Correction.Corbeille(
            indexe.id, indexe.nom, indexe.dossier, raison
          )
        ),
        serie,
        "corriger les tags"
      )
    }
    EtatLecture.fichiersSupprimes.tryEmit(setOf(id))
    app.corrections.journalChange()
  }

  /**
   * Journal removal and the signal sit outside runCatching, so their exceptions propagate; only a
   * rescan failure ends up in the Result.
   */
  suspend fun sortirCorbeille(ops: List<Operation>): Result<Unit> = withContext(Dispatchers.IO) {
    app.journal.retirer(ops); app.corrections.journalChange()
    runCatching { app.locaux.relire(false) }
  }

  suspend fun annuler(f: FichierIndexe, ops: List<Operation>): IssueAnnulation = withContext(Dispatchers.IO) {
    val annulation = RangementCorrection.annulation(ops)
    val morceaux = mutableListOf<String>()
    // Only the first tag write is reverted, using the freshly indexed record when there is one.
    // Any outcome other than Faite is returned as it stands, so names are never touched after a
    // failed tag undo.
    annulation.ecritures.firstOrNull()?.let {
      val faite = app.corrections.annuler(app.locaux.fiche(f.id) ?: f, it.versEcriture())
      if (faite !is IssueAnnulation.Faite) return@withContext faite
      morceaux += "anciens tags"
    }
    if (annulation.noms.isNotEmpty()) {
      val resultat = app.rangement.annuler(annulation.noms)
      // A count of zero means Android refused. The message mentions the restored tags only if that
      // step already ran.
      if (resultat == 0) return@withContext IssueAnnulation.Erreur(
        (if (morceaux.isEmpty()) "" else "Anciens tags remis ; ") +
          "nom et dossier refusés par Android."
      )
      // The last rename entry gives the awaited path: storage root, then the cleaned original
      // folder, then the original name.
      val avant = annulation.noms.last()
      app.musique.attendreMediaStore(
        f.id,
        Environment.getExternalStorageDirectory().absolutePath + "/" +
          RangementLot.dossierPropre(avant.dossierAvant) + "/" + avant.nomAvant
      )
      runCatching { app.locaux.relire(false) }
      if (annulation.noms.any { it.nomAvant != it.nomApres }) morceaux += "ancien nom « ${avant.nomAvant} »"
      // Folders count as moved only if they still differ after dossierPropre, ignoring case.
      if (annulation.noms.any {
          !RangementLot.dossierPropre(it.dossierAvant).equals(RangementLot.dossierPropre(it.dossierApres), true)
        }) morceaux += "remis dans « ${RangementLot.dossierPropre(avant.dossierAvant)} »"
    }
    app.corrections.journalChange()
    // For example, restored tags and name give "Correction annulée : anciens tags, ancien nom « x
    // »."
    IssueAnnulation.Faite(if (morceaux.isEmpty()) "Correction annulée." else
      "Correction annulée : ${morceaux.joinToString(", ")}.")
  }

}
