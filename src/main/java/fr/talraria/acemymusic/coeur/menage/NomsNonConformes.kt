package fr.talraria.acemymusic.coeur.menage

import fr.talraria.acemymusic.coeur.ConflitsNoms
import fr.talraria.acemymusic.coeur.FichierARanger
import fr.talraria.acemymusic.coeur.RangementCorrection
import fr.talraria.acemymusic.coeur.RangementLot
import fr.talraria.acemymusic.coeur.RangementMusique

/**
 * NOMMAGE + DOSSIERS d'un coup. L'identité vient des tags d'abord, sinon d'une identification
 * connue, sinon du nom nettoyé. On compare le NOM COMPLET à ce que la convention-cible en
 * ferait, dossier inclus : un fichier au bon format mais mal rangé est aussi signalé.
 */
class NomsNonConformes(
    private val identifications: Map<Long, Pair<String, String>> = emptyMap(),
    private val cible: String? = null,
) : Detecteur {

    /** Source d'identité d'un fichier : ses tags (d'abord), sinon une identification, sinon le nom nettoyé. */
    private fun source(f: FicheMenage): Triple<String, String, String>? {
        val fiche = f.fiche
        // Tags count only when both fields are set and the title differs from the file name
        // without its extension; a title equal to that name falls through to the next source.
        if (fiche.artiste.isNotBlank() && fiche.titre.isNotBlank() &&
            fiche.titre.trim() != fiche.nom.substringBeforeLast('.').trim()
        ) return Triple(fiche.artiste, fiche.titre, "tags")
        return identifications[fiche.id]?.let { (a, t) -> Triple(a, t, "identifié") }
            ?: RangementMusique.analyserNom(fiche.nom)?.let { (a, t) -> Triple(a, t, "nom nettoyé") }
    }

    /**
     * A duration of zero or less is passed as null.
     */
    private fun conflit(f: FicheMenage, titre: String = f.fiche.titre): ConflitsNoms.Fiche = ConflitsNoms.Fiche(
        nom = f.fiche.nom, cle = f.cleAudio, empreinte = f.empreinte,
        dureeMs = f.fiche.dureeMs.takeIf { it > 0 }, artiste = f.fiche.artiste,
        titre = titre, empreinteImpossible = f.empreinte == null,
        sha256 = f.sha256,
    )

    override fun detecter(fiches: List<FicheMenage>): List<Constat> {
        // Index des noms présents par dossier (minuscules).
        val presentsParDossier = HashMap<String, MutableSet<String>>()
        for (f in fiches) {
            // Folder and name keys are lowercased, so all occupancy checks ignore case.
            val d = RangementLot.dossierPropre(f.dossier).lowercase()
            presentsParDossier.getOrPut(d) { mutableSetOf() }.add(f.fiche.nom.lowercase())
        }
        // Fiche de conflit par (dossier, nom), pour comparer les candidats de renommage.
        val origine = fiches.associateTo(HashMap<Pair<String, String>, ConflitsNoms.Fiche>()) { f ->
            val d = RangementLot.dossierPropre(f.dossier).lowercase()
            (d to f.fiche.nom.lowercase()) to conflit(f)
        }
        val out = mutableListOf<Constat>()
        // Files are handled in lowercase-name order, so earlier files claim contested names first
        // and the result is repeatable.
        for (f in fiches.sortedBy { it.fiche.nom.lowercase() }) {
            if (!f.ecrivable) continue
            // Long mode applies only when a target convention is set.
            val long = f.long && cible != null
            val id = source(f)
            // With no identity, only long files go on; they keep their name and may move to the
            // mixes folder.
            if (id == null && !long) continue
            val parSource = id?.third ?: "mix"
            val ranger = id?.let {
                FichierARanger(f.id, f.fiche.nom, f.dossier, it.first, it.second,
                    f.fiche.annee, album = f.fiche.album, piste = f.fiche.piste,
                    disque = f.fiche.disque, artisteAlbum = f.fiche.artisteAlbum, anneeAlbum = f.fiche.anneeAlbum)
            }
            var nom = ranger
                ?.let { RangementLot.nomVoulu(it, long, cible != null || RangementCorrection.dansBibliotheque(f.dossier)) }
            // For long files, a missing computed name keeps the current name.
            if (nom == null) { if (long) nom = f.fiche.nom else continue }

            val dossierAvant = RangementLot.dossierPropre(f.dossier)
            // Dossier cible du fichier.
            val dossierApres = if (cible != null)
                (ranger?.let { RangementLot.dossierPour(cible, it.champs(), long) }
                    ?: if (long) RangementLot.dossierMixes(cible) else dossierAvant)
            else dossierAvant
            // Folders are compared ignoring case, but the name check below is case-sensitive, so a
            // case-only rename is still reported.
            val aBouger = !dossierApres.equals(dossierAvant, ignoreCase = true)
            if (!aBouger && f.fiche.nom == nom) continue      // déjà conforme, rien à dire

            // The destination set is created if absent, so names claimed here are seen by later
            // files.
            val mapDest = presentsParDossier.getOrPut(dossierApres.lowercase()) { mutableSetOf() }
            // Dans le même dossier, son propre nom actuel ne compte pas comme pris.
            val occupes = if (aBouger) mapDest else mapDest - f.fiche.nom.lowercase()
            // Le nom visé est-il déjà pris à destination ?
            if (nom.lowercase() in occupes) {
                val titre = id?.second ?: f.fiche.titre
                val entrant = conflit(f, titre)
                val dest = dossierApres.lowercase()
                // Only the wanted name and its candidates that are already taken are passed, each
                // with its known fiche or a placeholder.
                val res = ConflitsNoms.resoudre(nom, entrant,
                    (listOf(nom) + ConflitsNoms.candidats(nom, entrant).map { it.second })
                        .filter { it.lowercase() in occupes }
                        .associateWith { origine[dest to it.lowercase()]
                            ?: ConflitsNoms.Fiche(it, empreinteImpossible = true) })
                // A duplicate produces no finding.
                if (res.issue == "doublon") continue
                nom = res.nom
            }
            // Virtuellement déplacé + nommé à destination.
            if (aBouger || f.fiche.nom != nom) {
                // Record the claim so later files in this pass avoid it.
                mapDest.add(nom.lowercase())
                origine[dossierApres.lowercase() to nom.lowercase()] = conflit(f)
                if (!aBouger && !f.fiche.nom.equals(nom, ignoreCase = true)) mapDest.remove(f.fiche.nom.lowercase())   // renommé sur place : l'ancien nom se libère
                val detail = if (aBouger) "${f.chemin} → $dossierApres/$nom ($parSource)"
                             else "${f.chemin} → $nom ($parSource)"
                out += Constat(
                    type = TypeMenage.NOMS, titre = nom, detail = detail,
                    ids = listOf(f.id),
                    corrections = listOf(Correction.Nom(f.id, f.fiche.nom, dossierAvant, nom, dossierApres)),
                    sorte = parSource,
                )
            }
        }
        return out
    }
}
