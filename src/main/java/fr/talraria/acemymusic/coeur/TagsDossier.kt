package fr.talraria.acemymusic.coeur

import kotlinx.serialization.Serializable

/**
 * Le classement des rapports d'empreintes en trois colonnes : Sûrs,
 * À vérifier, Non identifiés.
 *
 * Sûrs : probabilité ≥ 85 %, artistes, titre et durée en accord. À vérifier :
 * probabilité de 50 à 84 %, ou désaccord (artistes, titre, durée), ou remix
 * disjoint du nom de fichier, ou parution « compilation ». Non identifiés :
 * empreinte inconnue ou impossible, mix long, morceau libre de droits,
 * probabilité < 50 %. Les sûrs sont cochés, sauf les fichiers déjà contrôlés.
 */
object TagsDossier {

  private const val CAA = "https://coverartarchive.org/"

  /** Les trois colonnes du classement. */
  enum class Colonne(val code: String, val titre: String, val sousTitre: String) {
    SURS("surs", "Sûrs", "≥ 85 %, artistes et durée en accord"),
    A_VERIFIER("a_verifier", "À vérifier", "50–84 % ou désaccord"),
    NON_IDENTIFIES("non_identifies", "Non identifiés", "empreinte inconnue, mix, libre de droits")
  }

  /** Raison d'un classement : le code stocké, son explication affichée. */
  val RAISONS: Map<String, String> = linkedMapOf(
    "long" to "mix ou long enregistrement : pas d'empreinte",
    "libre" to "titre libre de droits : inconnu d'AcoustID",
    "erreur" to "empreinte impossible",
    "inconnu" to "empreinte inconnue d'AcoustID",
    "faux" to "probablement faux",
    "remix" to "remix et original différents",
    "compilation" to "seulement en compilation ou DJ-mix",
    "artistes" to "artistes en désaccord",
    "titre" to "titre en désaccord",
    "duree" to "durée en désaccord",
    "douteux" to "probabilité de 50 à 84 %",
    "accord" to "artistes, titre et durée en accord"
  )

  /** Un fichier du dossier, tel qu'analysé. */
  data class Fichier(
    val nom: String,
    val artiste: String? = null,
    val titre: String? = null,
    val dureeS: Double? = null,
    val long: Boolean = false,
    val libre: Boolean = false,
    val controle: Boolean = false
  )

  /**
   * La proposition de tags pour un fichier : les champs MusicBrainz, ses
   * identifiants et les pochettes candidates, dans l'ordre de recherche. Les
   * champs null et les collections vides sont omis à la sérialisation.
   */
  @Serializable
  data class Proposition(
    val titre: String? = null,
    val artiste: String? = null,
    val album: String? = null,
    val annee: Int? = null,
    val piste: String? = null,
    val disque: Int? = null,
    val ids: Map<String, List<String>> = emptyMap(),
    val pochettes: List<String> = emptyList(),
    val parutionTitre: String? = null,
    val parutionType: String? = null
  ) {
    /** Les champs renseignés, les textes vides exclus. */
    fun champs(): Map<String, Any> = buildMap {
      // Empty texts are dropped, but a year or disc of 0 is kept.
      titre?.takeIf { it.isNotEmpty() }?.let { put("titre", it) }
      artiste?.takeIf { it.isNotEmpty() }?.let { put("artiste", it) }
      album?.takeIf { it.isNotEmpty() }?.let { put("album", it) }
      annee?.let { put("annee", it) }
      piste?.takeIf { it.isNotEmpty() }?.let { put("piste", it) }
      disque?.let { put("disque", it) }
    }
  }

  /**
   * Le classement d'un fichier : le code de sa [colonne], les codes de ses
   * [raisons] (clés de RAISONS) et le texte affiché [raison] ; s'il y a un
   * jugement, sa probabilité, sa [proposition] de tags, et [mbAChercher]
   * quand l'origine de l'enregistrement reste à chercher.
   */
  @Serializable
  data class Classement(
    val colonne: String,
    val raisons: List<String>,
    val raison: String,
    val probabilite: Int? = null,
    val coche: Boolean = false,
    val mbid: String? = null,
    val proposition: Proposition? = null,
    val mbAChercher: String? = null
  ) {
    /**
     * Throws NoSuchElementException when colonne is not one of the three codes, for example a
     * value deserialized from elsewhere.
     */
    val laColonne: Colonne get() = Colonne.entries.first { it.code == colonne }
  }

  private val MBID = Regex("^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$")

  /** L'identité recherchée d'un fichier : artiste et titre nettoyés. */
  fun identite(f: Fichier): Pair<String?, String?> {
    val (artiste, titre) = NettoyageFichiers.identite(f.artiste, f.titre, f.nom)
    return AppartenanceEmpreinte.identiteFichier(artiste, titre, f.nom)
  }

  /** L'origine à proposer pour une cible : sa parution d'origine, ou celle du groupe. */
  fun origine(
    p: PropositionAcoustid,
    groupes: Map<String, List<ParutionAcoustid>>? = null
  ): ParutionAcoustid? =
    AppartenanceEmpreinte.origineOfficielle(p.parutions)
      ?: groupes?.get(p.mbid)?.let(AppartenanceEmpreinte::origineOfficielle)

  /**
   * La cible d'un enregistrement demande des recherches si son origine n'est ni
   * dans sa propre liste de parutions, ni dans un groupe déjà cartographié.
   */
  fun aChercher(
    p: PropositionAcoustid,
    groupes: Map<String, List<ParutionAcoustid>>? = null
  ): Boolean =
    AppartenanceEmpreinte.origineOfficielle(p.parutions) == null &&
      groupes?.containsKey(p.mbid) != true

  /**
   * La proposition de tags pour l'enregistrement [p], d'après la parution
   * [origine] retenue ; les textes vides deviennent null.
   */
  fun proposition(
    p: PropositionAcoustid,
    origine: ParutionAcoustid?
  ): Proposition {
    val groupeMbid = origine?.groupeMbid
    val ids = linkedMapOf<String, List<String>>()
    ids["mb_recording"] = listOf(p.mbid)
    // When the origin is a release group rather than a release, there is no mb_album and no
    // release cover, only the group's.
    if (origine != null && !origine.groupe)
      ids["mb_album"] = listOf(origine.mbid)
    if (groupeMbid != null)
      ids["mb_releasegroup"] = listOf(groupeMbid)
    origine?.pisteMbid?.let { ids["mb_releasetrack"] = listOf(it) }
    if (p.artistesMbid.isNotEmpty())
      ids["mb_artist"] = p.artistesMbid
    // The AcoustID id is kept only in lowercase UUID form; any other text leaves acoustid_id out.
    p.acoustid.takeIf(MBID::matches)?.let { ids["acoustid_id"] = listOf(it) }
    return Proposition(
      titre = p.titre.ifEmpty { null },
      artiste = p.credit.ifEmpty { p.artiste }.ifEmpty { null },
      album = origine?.titre?.ifEmpty { null },
      annee = origine?.annee,
      piste = origine?.numero,
      disque = origine?.disque,
      ids = ids,
      pochettes = buildList {
        if (origine != null && !origine.groupe)
          add("${CAA}release/${origine.mbid}/front-250")
        if (groupeMbid != null)
          add("${CAA}release-group/$groupeMbid/front-250")
      },
      parutionTitre = origine?.titre,
      parutionType = origine?.type
    )
  }

  /**
   * Classe un fichier analysé. Ordre des règles : mix long, libre de droits,
   * erreur, empreinte inconnue, probabilité < 50 %, puis Sûrs ou À vérifier
   * selon les raisons de désaccord. [erreur] non null classe un échec de
   * l'empreinte.
   */
  fun classer(
    f: Fichier,
    propositions: List<PropositionAcoustid>?,
    erreur: String? = null,
    groupes: Map<String, List<ParutionAcoustid>>? = null
  ): Classement {
    fun sortie(
      colonne: Colonne,
      raisons: List<String>,
      modele: AppartenanceEmpreinte.Jugement? = null,
      raison: String? = null,
      origine: ParutionAcoustid? = null
    ): Classement {
      // Without an explicit raison, the text is the verdict's label followed by each reason's
      // explanation, such as "label · artistes en désaccord, durée en désaccord". Every code must
      // be a key of RAISONS, or getValue throws.
      val raisonAffichee = raison ?: buildString {
        modele?.let { append(it.libelle).append(" · ") }
        append(raisons.joinToString(", ") { RAISONS.getValue(it) })
      }
      return Classement(
        colonne = colonne.code,
        raisons = raisons,
        raison = raisonAffichee,
        probabilite = modele?.probabilite,
        coche = colonne == Colonne.SURS && !f.controle,
        mbid = modele?.proposition?.mbid,
        proposition = modele?.proposition?.let { proposition(it, origine) },
        mbAChercher = modele?.proposition
          ?.takeIf { aChercher(it, groupes) }?.mbid
      )
    }

    // Long mixes and royalty-free titles are classed before any error, so a long file whose
    // fingerprint failed still reads "long".
    if (f.long) return sortie(Colonne.NON_IDENTIFIES, listOf("long"))
    if (f.libre) return sortie(Colonne.NON_IDENTIFIES, listOf("libre"))
    if (erreur != null)
      return sortie(Colonne.NON_IDENTIFIES, listOf("erreur"),
        raison = RAISONS.getValue("erreur") + " : " + erreur.take(160))
    val (artiste, titre) = identite(f)
    val modele = AppartenanceEmpreinte.juger(propositions ?: emptyList(), artiste, titre,
      f.dureeS?.takeIf { it > 0 })
    val meilleur = modele.meilleur
      ?: return sortie(Colonne.NON_IDENTIFIES, listOf("inconnu"))
    val origine = origine(meilleur.proposition, groupes)
    if (meilleur.probabilite < 50)
      // Below 50 % the candidate and its origin are still kept, so the proposal stays visible.
      return sortie(Colonne.NON_IDENTIFIES, listOf("faux"), meilleur, origine = origine)
    val raisons = mutableListOf<String>()
    if (!CandidatsAssociation.remixCompatible(
        meilleur.proposition.titre,
        CandidatsAssociation.titreFichier(f.titre ?: "", f.nom)))
      raisons += "remix"
    // Sans parution d'origine, ou relégué par AppartenanceEmpreinte :
    // l'enregistrement n'est connu qu'en compilation.
    if (origine == null || AppartenanceEmpreinte.relegueTitre(meilleur.proposition))
      raisons += "compilation"
    // Thresholds are strict: an artist score of exactly 0.9 agrees. Reasons add up, so a
    // probability of 70 with fa = 0.8 gives "artistes, douteux".
    if (meilleur.evaluation.fa < 0.9) raisons += "artistes"
    if (meilleur.evaluation.fi < 0.95) raisons += "titre"
    if (meilleur.evaluation.fd < 0.9) raisons += "duree"
    if (meilleur.probabilite < 85) raisons += "douteux"
    // Sûrs only when no reason was raised, which requires a probability of at least 85 and every
    // score at or above its threshold.
    return if (raisons.isNotEmpty())
      sortie(Colonne.A_VERIFIER, raisons, meilleur, origine = origine)
    else
      sortie(Colonne.SURS, listOf("accord"), meilleur, origine = origine)
  }

}
