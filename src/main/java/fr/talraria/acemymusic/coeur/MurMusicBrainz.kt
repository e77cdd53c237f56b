package fr.talraria.acemymusic.coeur

import kotlin.math.abs
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull

/** Réglages MusicBrainz du noyau : les gabarits d'URL, l'outillage pur, et la
 *  dissection d'un recording. */
object MurMusicBrainz {

  const val URL_MB = "https://musicbrainz.org/ws/2/"
  const val SCORE_MIN: Int = 90
  const val PARUTIONS_TRONQUEES: Int = 25
  const val TOLERANCE_DUREE_S: Int = 15

  // Un id MusicBrainz est un UUID ; ce qui n'en est pas un est jeté à l'entrée.
  internal val UUID = Regex("^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}\$")
  private val ISRC = Regex("^[A-Z]{2}[A-Z0-9]{3}\\d{7}\$")
  private val ANNEE = Regex("^(\\d{4})")

  /**
   * Only lowercase hexadecimal matches, so an uppercase id becomes null.
   */
  internal fun uuid(v: String?): String? = v?.takeIf { UUID.matches(it) }

  // La variante signale remix/live/édition dans le titre ou la désambiguïsation.
  private val VARIANTE = Regex("\\b(live|remix|mix|edit|version|acoustic|acoustique|karaoke|instrumental|demo|cover|remaster(ed)?|session)\\b", RegexOption.IGNORE_CASE)

  // Ordre métier canonique. La date n'est qu'un départage.
  private val TYPES_PARUTION = mapOf("Single" to 0, "EP" to 1, "Album" to 2)

  private val COMPILATIONS = setOf("compilation", "soundtrack", "dj-mix", "mixtape/street")
  // Secondaires écartables : jamais choisis comme parution d'un enregistrement.
  private val SECONDAIRES_EXCLUS = setOf("compilation", "soundtrack", "dj-mix", "live", "remix", "mixtape/street", "interview", "spokenword", "audiobook", "audio drama", "field recording", "demo")
  private val STATUTS_ECARTES = setOf("bootleg", "promotion")

  private val VARIOUS = setOf("various artists", "artistes divers")

  // Rôles de relation repris par la fiche ; un rôle inconnu reste ignoré.
  val ROLES_OEUVRE = mapOf(
    "composer" to "compositeurs",
    "lyricist" to "paroliers",
    "librettist" to "paroliers",
    "writer" to "auteurs",
  )

  val ROLES_ENREGISTREMENT = mapOf(
    "producer" to "producteurs",
    "mix" to "mixage",
    "engineer" to "ingenieurs",
    "recording" to "ingenieurs",
    "mastering" to "ingenieurs",
  )

  // requête de recherche — le titre est d'abord épuré ; s'il n'en reste rien, le titre brut sert.
  fun requeteRecherche(artiste: String, titre: String): String {
    val (interprete, t) = RequeteMorceau.interpreteEtTitre(artiste, titre)
    val nu = RequeteMorceau.titre(t)
    return ArtistesDiffuses.requete(interprete, nu.ifEmpty { t })
  }
  fun urlRecherche(artiste: String, titre: String): String =
    "${URL_MB}recording/?query=${EncodageUrl.formulaire(requeteRecherche(artiste, titre))}&fmt=json&limit=5"

  const val INC_RECORDING = "artist-credits+isrcs+releases+release-groups+artist-rels+work-rels+work-level-rels+url-rels"
  fun urlRecording(mbid: String): String = "${URL_MB}recording/$mbid?inc=$INC_RECORDING&fmt=json"
  fun urlRelease(mbid: String): String = "${URL_MB}release/$mbid?inc=labels+artist-rels&fmt=json"
  // Les parutions officielles de l'enregistrement, avec leur release-group.
  fun urlParutions(mbid: String): String =
      "${URL_MB}release?recording=$mbid&inc=release-groups+artist-credits&status=official&limit=100&fmt=json"
  fun urlWork(mbid: String): String = "${URL_MB}work/$mbid?inc=artist-rels+url-rels&fmt=json"
  fun urlArtiste(mbid: String, inc: String): String = "${URL_MB}artist/$mbid?inc=$inc&fmt=json"
  fun urlPochette(releaseGroup: String): String = "https://coverartarchive.org/release-group/$releaseGroup/front-250"

  // Texte d'un champ, épuré et borné à n points de code ; "" s'il manque.
  internal fun texte(o: JsonObject?, cle: String, n: Int = 300): String =
    o?.let { it.chaine(cle) }?.trim()?.prendre(n).orEmpty()

  /**
   * Counting code points keeps a surrogate pair from being cut in half.
   */
  internal fun String.prendre(n: Int): String =
    if (codePointCount(0, length) > n) substring(0, offsetByCodePoints(0, n)) else this

  // L'absence de tout indice d'année devient 9999-99-99 pour laisser les inconnus
  // derrière les dates explicites.
  fun dateDebut(date: String?): String {
    val d = date.orEmpty()
    // Dates are padded to a fixed YYYY-MM-DD width so they compare as strings: "1987" gives
    // "1987-01-01", and "1987-05" gives "1987-05-01".
    if (!Regex("^\\d{4}").containsMatchIn(d)) return "9999-99-99"
    return when (d.length) {
      4 -> "$d-01-01"
      7 -> "$d-01"
      else -> d.take(10)
    }
  }

  fun credit(o: JsonObject?): String {
    val ac = o?.get("artist-credit")?.liste().orEmpty().mapNotNull { it.objet() }
    // Only string names are kept, which is why the !! on name below holds.
    return ac.filter { (it["name"] as? JsonPrimitive)?.isString == true }.joinToString(" ") { objet ->
      val name = objet.chaine("name")!!
      // joinphrase absente ou vide : une espace
      val join = objet.chaine("joinphrase")
      val joinStr : String
      if (join == null || join == "") joinStr = " "
      else joinStr = join
      name + joinStr
    }
  }

  // Le filtre ne doit pas écarter une vraie parution signée par une autre entrée
  // artistique MusicBrainz ; il rejette un credit vide ou contradictoire.
  fun memeArtiste(artiste: String, credit: String): Boolean {
    val a = CleTitre.normaliser(artiste)
    val c = CleTitre.normaliser(credit)
    // An empty requested artist accepts any credit. An empty credit is rejected otherwise.
    return a.isEmpty() || c.isNotEmpty() && (a == c ||
      c.split(" ").contains(a) || c.startsWith(a) || a.startsWith(c) || " $c ".contains(" $a ") ||
      ArtistesDiffuses.contientTous(artiste, credit))
  }

  private fun secondaires(rg: JsonObject?): List<String> =
    rg?.get("secondary-types")?.liste().orEmpty().mapNotNull { (it as? JsonPrimitive)?.content }

  // Sans creditVide, une release sans artist-credit n'a pas de credit (null).
  private fun lireParution(p: JsonObject, creditVide: Boolean): Parution {
    val rg = p["release-group"]?.objet()
    // With creditVide false, a missing credit becomes null and passes choisirParution's credit
    // check. With true, credit() may return "".
    val r = if (!creditVide && p["artist-credit"]?.liste().isNullOrEmpty()) null else credit(p)
    return Parution(
      id = uuid(p.chaine("id")), titre = p.chaine("title").orEmpty(), statut = p.chaine("status"),
      date = dateTexte(p), rg = uuid(rg?.let { it.chaine("id") }),
      type = rg?.let { it.chaine("primary-type") }, secondaires = secondaires(rg), rgDate = dateTexte(rg, "first-release-date"), credit = r,
    )
  }

  // Date MusicBrainz telle quelle, ou "" si absente ou JSON null.
  internal fun dateTexte(o: JsonObject?, cle: String = "date"): String =
    ((o?.get(cle) as? JsonPrimitive)?.takeUnless { it is JsonNull }?.content).orEmpty()

  // —— Pochettes —— /////////////////////////////////////////////////////////////

  /** Lit les parutions directement dans le payload déjà reçu. */
  fun parutionsDetaillees(recording: JsonObject?): List<Parution> {
    return recording?.get("releases")?.liste().orEmpty()
      .mapNotNull { it.objet() }
      .filter { uuid(it.chaine("id")) != null }
      .map { lireParution(it, creditVide = true) }
  }

  // Rang d'une parution pour la pochette, null si écartée : compilation ou credit
  // étranger d'abord pénalisé, puis l'officiel, le type principal, la date.
  fun rangPochette(p: Parution, artiste: String = ""): List<Comparable<*>>? {
    val statut = p.statut.orEmpty().lowercase()
    if (statut in STATUTS_ECARTES) return null
    val secs = p.secondaires.map { it.lowercase() }.toSet()
    // An empty credit counts as absent, so it is never penalized.
    val credit = p.credit?.takeIf { it.isNotEmpty() }
    val varieteOuAutre = credit != null && (CleTitre.normaliser(credit) in VARIOUS ||
      !memeArtiste(artiste, credit))
    val grpPrincipal = when {
      p.type == "Album" && secs.isEmpty() -> 0
      (p.type == "Single" || p.type == "EP") && secs.isEmpty() -> 1
      else -> 2
    }
    // A compilation-type secondary, a Various credit and a foreign credit all give the same
    // penalty of 1.
    val compilation = if (secs.any { it in COMPILATIONS }) 1 else if (varieteOuAutre) 1 else 0
    return listOf(compilation,
      if (statut == "official") 0 else 1,
      grpPrincipal, dateDebut(p.rgDate.ifEmpty { p.date }))
  }

  /** Famille d'affichage dérivée du MÊME classement que la pochette. */
  fun groupePochette(p: Parution, artiste: String = ""): String {
    val r = rangPochette(p, artiste)
    return when {
      r == null -> "Autre"
      // r[0] is the compilation flag and r[2] is grpPrincipal. When r[2] == 1 the type is Single
      // or EP, so p.type is non-null.
      r[0] == 1 -> "Compilation"
      r[2] == 0 -> "Album"
      r[2] == 1 -> p.type!!
      else -> "Autre"
    }
  }

  @Suppress("UNCHECKED_CAST")
  private fun comparer(a: List<Comparable<*>>, b: List<Comparable<*>>): Int {
    for (idx in a.indices) {
      // The unchecked cast assumes b is at least as long as a and holds mutually comparable values
      // at each index. Every rank built here uses Int and String at fixed positions.
      val c = (a[idx] as Comparable<Any>).compareTo(b[idx])
      if (c != 0) return c
    }
    return 0
  }

  // —— fin pochettes —— /////////////////////////////////////////////////////////

  // Trie par rang ; les rangs null passent en dernier.
  private fun <T : Any> classer(l: List<T>, rang: (T) -> List<Comparable<*>>?): List<Pair<List<Comparable<*>>?, T>> {
    return l
      .map { rang(it) to it }
      .sortedWith { x, yGarde ->
        val (rangX, _) = x
        val (rangY, _) = yGarde
        when {
          rangX == null && rangY == null -> 0
          rangX == null -> 1
          rangY == null -> -1
          else -> comparer(rangX, rangY)
        }
      }
  }

  /**
   * Série de pochettes, une par release-group, dans l'ordre de [rangPochette].
   */
  fun parutionsPochette(parutions: List<Parution>, artiste: String = "", n: Int = 30): List<ParutionPochette> {
    val vus = mutableSetOf<String>()
    return classer(parutions.filter { it.rg != null }) { rangPochette(it, artiste) }
      .filter { (rang, p) ->
        if (rang == null || !vus.add(p.rg!!)) {
          false
        } else {
          true
        }
      }
      .take(n.coerceAtLeast(1))  // au moins une pochette, même si n ≤ 0
      .map { (_, p) ->
        val rg = p.rg!!
        val premiereDate =
          p.rgDate.ifEmpty { p.date }.take(10).takeIf { it.isNotEmpty() }
        ParutionPochette(rg, p.titre.trim().prendre(200), groupePochette(p, artiste), premiereDate, urlPochette(rg))
      }
  }

  /** Les parutions en série de pochettes sur le corps d'un recording. */
  fun parutions(recording: JsonObject?): List<ParutionPochette> {
    val detaillees = parutionsDetaillees(recording)
    // Covers are ranked against the recording's own credit.
    return parutionsPochette(detaillees, credit(recording))
  }

  /** Élit la première parution depuis une réponse déjà complète, ou renonce si le
   * payload ne contient aucune date originale.
   */
  fun premiereParution(recording: JsonObject?, artiste: String? = null): ParutionFiche? {
    val cleArtiste = AnneeOriginale.cleArtiste(recording, artiste)
    val ordonnees = recording?.get("releases")?.liste().orEmpty().mapIndexedNotNull { index, x ->
      val obj = x.objet() ?: return@mapIndexedNotNull null
      val mbid = uuid(obj.chaine("id")) ?: return@mapIndexedNotNull null
      // Releases without an original date are skipped. If none remain, the result is null.
      val date = AnneeOriginale.dateOriginale(obj, cleArtiste) ?: return@mapIndexedNotNull null
      val release = obj["release-group"]?.objet()
      val type = release?.let { it.chaine("primary-type") }
      // An unknown or missing primary type ranks 3, after Album.
      val rangType = TYPES_PARUTION[type] ?: 3
      (listOf(dateDebut(date), rangType, dateDebut(dateTexte(obj)), index) to
        ParutionFiche(mbid, texte(obj, "title", 200), date.take(10), uuid(release?.let { it.chaine("id") }), null, type))
    }
    // The key is original date, type rank, the release's own date, then position in the payload.
    return ordonnees.minWithOrNull { x, y -> comparer(x.first, y.first) }?.second
  }

  /** Ajoute au recording les parutions de [js] qu'il n'a pas encore.
   *
   * Les deux réponses restent immuables ; seules les releases absentes sont ajoutées.
   */
  fun avecParutions(recording: JsonObject, js: JsonObject?): JsonObject {
    // Raw ids are compared, but only new releases with a UUID id are added.
    val presentes = recording["releases"]?.liste().orEmpty().mapNotNull { it.objet()?.let { o -> o.chaine("id") } }.toSet()
    val ajout = js?.get("releases")?.liste().orEmpty().filter {
      val o = it.objet()
      o != null && uuid(o.chaine("id")) != null && o.chaine("id") !in presentes
    }
    if (ajout.isEmpty()) return recording
    val fusion = recording["releases"]?.liste().orEmpty() + ajout
    // Map plus replaces the "releases" key and builds a new object; recording itself is untouched.
    return JsonObject(recording + ("releases" to JsonArray(fusion)))
  }

  // —— choix du recording —— ////////////////////////////////////////////////////

  private fun analyserRecherche(js: JsonObject?): List<Candidat> =
    js?.get("recordings")?.liste().orEmpty().mapNotNull { it.objet() }.mapNotNull { o ->
      val id = uuid(o.chaine("id")) ?: return@mapNotNull null
      // The score must be a JSON number. A textual or missing score drops the candidate.
      val score = (o["score"] as? JsonPrimitive)?.takeUnless { it.isString }?.longOrNull ?: return@mapNotNull null
      Candidat(
        id, score.toInt(), o.chaine("title").orEmpty(), credit(o), entierStrict(o, "length"),
        (o["first-release-date"] as? JsonPrimitive)?.takeIf { it.isString }?.content,
        o.chaine("disambiguation").orEmpty(),
        o["releases"]?.liste().orEmpty().mapNotNull { it.objet() }.map { lireParution(it, creditVide = false) },
      )
    }

  // Entier JSON non textuel tenant dans un Int, sinon null.
  internal fun entierStrict(o: JsonObject?, cle: String): Int? =
    (o?.get(cle) as? JsonPrimitive)?.takeUnless { it.isString }?.longOrNull
      ?.takeIf { it in Int.MIN_VALUE.toLong()..Int.MAX_VALUE.toLong() }?.toInt()

  // Seul un candidat assez proche, signé par une identité artistique non
  // contradictoire, survit. Parmi eux, une variante n'est choisie qu'à défaut
  // d'original ; la durée n'avale jamais le score ni l'absence de parution.

  /** L'UUID de l'enregistrement retenu parmi les candidats et leurs parutions
   * embarquées, ou null si aucun ne passe les filtres.
   */
  fun choisirRecording(recherche: JsonObject?, artiste: String, titre: String, dureeS: Int? = null): String? {
    val retenus = analyserRecherche(recherche).mapIndexedNotNull { i, x ->
      if (dureeS != null && dureeS != 0 && x.longueur != null && x.longueur != 0 && abs(x.longueur / 1000.0 - dureeS) > TOLERANCE_DUREE_S.toDouble()) null
      else if (x.score < SCORE_MIN || !memeArtiste(artiste, x.credit)) null
      else {
        // Operator precedence matters here: && binds before ||. A variant word in the candidate
        // title counts only when the requested title lacks one, but any variant word in the
        // disambiguation always counts.
        val variante = VARIANTE.containsMatchIn(x.titre) && !VARIANTE.containsMatchIn(titre) || VARIANTE.containsMatchIn(x.desambiguisation)
        val parution = parution(x, artiste, titre)
        // The candidate's first-release-date comes first, then the date of its chosen parution.
        val date = x.premiere.takeIf { !it.isNullOrEmpty() } ?: parution?.date
        Retenu(i, x, parution, variante, dateDebut(date))
      }
    }
    if (retenus.isEmpty()) return null
    // Durée de référence : celle du morceau, sinon la durée la plus partagée des originaux.
    val habituelle = if (dureeS != null && dureeS != 0) dureeS.toDouble()
      else dureeHabituelle(retenus.filter { !it.variante }.map { Triple(it.r.longueur, it.date, -it.r.score) })
    // Ordering: originals before variants, then duration gap (0, 1, 2), earliest date, highest
    // score, having a parution, and search position. The !! holds because retenus was checked
    // non-empty.
    return retenus.minWithOrNull(compareBy<Retenu>(
      { it.variante }, { ecartDuree(it.r.longueur, habituelle) }, { it.date }, { -it.r.score },
      { if (it.p != null) 0 else 1 }, { it.i },
    ))!!.r.id
  }

  private fun parution(c: Candidat, artiste: String, titre: String): Parution? {
    // Keeps only parutions whose id is a UUID.
    val avecRg = c.parutions.filter { it.id != null }
    // When choisirParution finds nothing, the first by cover rank is used. Null ranks sort last
    // but are still returned if every rank is null.
    return choisirParution(avecRg, artiste, titre) ?: run {
      val groupes = classer(avecRg) { rangPochette(it, artiste) }
      groupes.firstOrNull()?.second
    }
  }

  // La durée la plus partagée (à la tolérance près) ; départage par date puis score.
  private fun dureeHabituelle(candidats: List<Triple<Int?, String, Int>>): Double? {
    // Keeps lengths from 1 s to 1 h, in ms, converted to seconds.
    val durees = candidats.filter { (s, _, _) -> s != null && s in 1_000..3_600_000 }.map { (s, d, i) -> Triple(s!! / 1000.0, d, i) }
    if (durees.isEmpty()) return null
    // The key is minus the number of durations within tolerance, so the most shared duration wins.
    // For 200, 205 and 260 s, both 200 and 205 have two neighbours and 260 has one; the earlier
    // date then settles it, and then the negated score, so the higher score wins.
    return durees.minWithOrNull(compareBy<Triple<Double, String, Int>>(
      { -durees.count { o -> abs(o.first - it.first) <= TOLERANCE_DUREE_S } }, { it.second }, { it.third },
    ))!!.first
  }

  /**
   * Returns 0 with no reference duration, 1 for an unknown or sub-second length, 0 within
   * tolerance, and 2 beyond it. An unknown length therefore sorts between a close match and a far
   * one.
   */
  private fun ecartDuree(longueur: Int?, habituelle: Double?): Int =
    if (habituelle == null || habituelle == 0.0) 0 else if (longueur == null || longueur < 1_000) 1 else if (abs(longueur / 1000.0 - habituelle) <= TOLERANCE_DUREE_S.toDouble()) 0 else 2

  private data class Candidat(val id: String, val score: Int, val titre: String, val credit: String, val longueur: Int?, val premiere: String?, val desambiguisation: String, val parutions: List<Parution>)
  private data class Retenu(val i: Int, val r: Candidat, val p: Parution?, val variante: Boolean, val date: String)

  data class Parution(val id: String?, val titre: String, val statut: String?, val date: String, val rg: String?, val type: String?, val secondaires: List<String>, val rgDate: String = "", val credit: String? = null)

  /**
   * La parution officielle de l'artiste la plus typée (Single, EP, Album) puis la plus
   * ancienne ; les secondaires écartables sont exclus, sauf live/remix demandés par le titre.
   */
  fun choisirParution(parutions: List<Parution>, artiste: String, titre: String): Parution? {
    /**
     * "live" or "remix" as a whole word in the requested title lifts the exclusion of that
     * secondary type.
     */
    val t = titre.lowercase(); val tiree = listOf("live", "remix").filter { Regex("""\b$it\b""").containsMatchIn(t) }.toSet()
    return parutions.mapIndexedNotNull { i, p ->
      if (p.id != null && p.statut == "Official" && p.type in TYPES_PARUTION
        && (p.credit == null || CleTitre.normaliser(p.credit) !in VARIOUS && memeArtiste(artiste, p.credit))
        && p.secondaires.map { it.lowercase() }.none { it !in tiree && it in SECONDAIRES_EXCLUS })
        // The key is type rank, date, then position. The status must be exactly "Official", while
        // rangPochette compares it lowercased.
        listOf(TYPES_PARUTION.getValue(p.type!!), dateDebut(p.rgDate.ifEmpty { p.date }), i) to p
      else null
    }.minWithOrNull { x, y -> comparer(x.first, y.first) }?.second
  }

  /** La première relation vers une œuvre dont l'id est un UUID. */
  fun oeuvre(recording: JsonObject?): JsonObject? {
    val rel = recording?.get("relations")?.liste().orEmpty().mapNotNull { it.objet() }
      .firstOrNull { it.chaine("target-type") == "work" && uuid(it["work"]?.objet()?.let { w -> w.chaine("id") }) != null }
    return rel?.get("work")?.objet()
  }

  private fun personnes(relations: JsonArray?, roles: Map<String, String>, r: Map<String, MutableList<Personne>>, vus: MutableSet<String>) {
    for (rel in relations.orEmpty().mapNotNull { it.objet() }) {
      if (rel.chaine("target-type") != "artist") continue
      // Role types are lowercased before lookup; unknown roles are skipped.
      val rubrique = roles[rel.chaine("type").orEmpty().lowercase()] ?: continue
      val artiste = rel["artist"]?.objet()
      val nom = texte(artiste, "name", 200).ifEmpty { null } ?: continue
      val mbid = uuid(artiste?.let { it.chaine("id") })
      // dédoublonnage par rubrique : l'id MusicBrainz, sinon le nom en minuscules
      if (vus.add(rubrique + "\u0000" + (mbid ?: nom.lowercase()))) {
        // Every value of ROLES_OEUVRE and ROLES_ENREGISTREMENT must be a key of
        // CreditsPersonnes.RUBRIQUES, or getValue throws.
        r.getValue(rubrique).add(Personne(nom, mbid))
      }
    }
  }

  /** Les crédits d'un morceau, lus depuis l'enregistrement MusicBrainz, son œuvre et sa release. */
  fun credits(recording: JsonObject?, work: JsonObject? = null, release: JsonObject? = null, equivalentes: List<JsonObject> = emptyList()): BlocCredits {
    val rec = recording ?: JsonObject(emptyMap())
    val interpretes = rec["artist-credit"]?.liste().orEmpty().mapNotNull { it.objet() }.mapNotNull { ac ->
      val artiste = ac["artist"]?.objet()
      val nom = texte(ac, "name", 200).ifEmpty { texte(artiste, "name", 200) }.ifEmpty { null }
      nom?.let { Personne(it, uuid(artiste?.let { a -> a.chaine("id") })) }
    }
    val longueur = entierStrict(rec, "length")
    val isrcs = rec["isrcs"]?.liste().orEmpty()
      .mapNotNull { (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content }
      .filter { ISRC.matches(it) }
      .toSortedSet().toList()
    val presentes = rec["releases"]?.liste().orEmpty().mapNotNull { it.objet()?.let { o -> o.chaine("id") } }.toSet()
    // Equivalent releases are merged only for electing the first parution. The cover series below
    // still reads rec alone.
    val manquantes = equivalentes.filter { it.chaine("id") !in presentes }
    val complet = if (manquantes.isEmpty()) rec
      else JsonObject(rec + ("releases" to JsonArray(rec["releases"]?.liste().orEmpty() + manquantes)))
    val fiche = premiereParution(complet, credit(rec))
    // A supplied work is used only if its id is a UUID. Otherwise the recording's first work
    // relation is used.
    val oeuvre = if (work == null || uuid(work.chaine("id")) == null) oeuvre(rec) else work

    val rubriques = CreditsPersonnes.RUBRIQUES.associateWith { mutableListOf<Personne>() }
    // vus is shared by all three passes, so the order work, recording, release decides which
    // source keeps a person listed twice under the same rubrique.
    val vus = mutableSetOf<String>()
    personnes(oeuvre?.get("relations")?.liste(), ROLES_OEUVRE, rubriques, vus)
    personnes(rec["relations"]?.liste(), ROLES_ENREGISTREMENT, rubriques, vus)
    if (release != null) {
      personnes(release["relations"]?.liste(), ROLES_ENREGISTREMENT, rubriques, vus)
    }

    // Le label n'est repris que si la release fournie est celle de la première parution.
    val parution = fiche?.let { f ->
      val label = if (release != null && release.chaine("id") == f.mbid) {
        release["label-info"]?.liste().orEmpty()
          .mapNotNull { it.objet()?.get("label")?.objet() }
          .firstOrNull { texte(it, "name", 200).isNotEmpty() }
      } else null
      f.copy(
        label = label?.let { texte(it, "name", 200) },
        labelMbid = label?.let { uuid(it.chaine("id")) },
      )
    }
    val date = fiche?.date ?: dateTexte(rec, "first-release-date")
    val pochettes = parutions(rec)
    // Rounds ms to the nearest second: 215499 gives 215, and 215500 gives 216.
    val duree = longueur?.takeIf { it in 1_000..3_600_000 }?.let { (it / 1000.0 + 0.5).toInt() }
    // The year is the first four digits of the date, or null.
    val annee = ANNEE.find(date)?.groupValues?.get(1)?.toInt()
    val recordingFiche = RecordingFiche(uuid(rec.chaine("id")), texte(rec, "title", 200), interpretes, duree, isrcs, annee, date.take(10).ifEmpty { null })
    // The id is non-null because both sources of oeuvre were checked for a UUID id.
    val oeuvreFiche = oeuvre?.let { OeuvreFiche(it.chaine("id")!!, texte(it, "title", 200)) }
    val personnes = CreditsPersonnes(
      rubriques.getValue("auteurs"),
      rubriques.getValue("compositeurs"),
      rubriques.getValue("paroliers"),
      rubriques.getValue("producteurs"),
      rubriques.getValue("mixage"),
      rubriques.getValue("ingenieurs"),
    )
    // The cover is the best-ranked entry of the series.
    val pochette = pochettes.firstOrNull()?.let { PochetteFiche(it.mbidReleaseGroup, it.url) }
    val albums = Albums.depuisRecording(rec)
    return BlocCredits(
      etat = EtatBloc.OK,
      recording = recordingFiche,
      parution = parution,
      oeuvre = oeuvreFiche,
      credits = personnes,
      pochette = pochette,
      parutions = pochettes,
      albums = albums,
    )
  }
}
