package fr.talraria.acemymusic.coeur

import fr.talraria.acemymusic.coeur.TagsDossier.Classement
import fr.talraria.acemymusic.coeur.TagsDossier.Colonne
import fr.talraria.acemymusic.coeur.TagsDossier.Fichier
import fr.talraria.acemymusic.coeur.TagsDossier.Proposition
import fr.talraria.acemymusic.coeur.menage.Correction
import fr.talraria.acemymusic.coeur.menage.Operation
import fr.talraria.acemymusic.coeur.menage.ReglesOperations
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Préremplissage, plan d'écriture, rangement et (dé)sérialisation du lot
 * « taguer le dossier ».
 */
object LotTagsDossier {

    /** Source des écritures de ce lot. */
    const val SOURCE = "taguer le dossier"

    /** Origine des valeurs préremplies depuis l'empreinte. */
    const val ORIGINE = "empreinte (taguer le dossier)"

    /** Libellé de l'option « Ranger aussi ». */
    const val RANGER_AUSSI = "Ranger aussi"

    /** Entrées de menu « taguer » (dossier, sélection). */
    const val ENTREE_DOSSIER = "Taguer ce dossier…"
    const val ENTREE_SELECTION = "Taguer la sélection…"

    /** Libellé de la case qui inclut les fichiers déjà contrôlés. */
    const val INCLURE_CONTROLES = "Inclure les fichiers déjà contrôlés"

    /**
     * L'analyse d'un lot, sérialisée en JSON pour pouvoir être reprise.
     *
     * [cles] associe un `_id` à sa clé, pour recoller un fichier qui a changé
     * d'`_id` ; [retires] compte les fichiers qu'on n'a pas pu recoller.
     *
     * @param requetes appels à AcoustID déjà faits
     */
    @Serializable
    data class Analyse(
        val cle: String,
        val libelle: String,
        val ids: List<Long>,
        val inclureControles: Boolean = false,
        val exclus: Int = 0,
        val resultats: Map<String, Classement> = emptyMap(),
        val annulee: Boolean = false,
        val le: Long = 0,
        val requetes: Int = 0,
        val serie: Long = 0,
        val cles: Map<String, String> = emptyMap(),
        val retires: Int = 0,
        val mbComplete: Boolean = false,
        val requetesMb: Int = 0,
    ) {
        /** Nombre de fichiers du lot déjà classés. */
        val faits get() = ids.count { resultats.containsKey(it.toString()) }

        /**
         * Only results under current ids count, so leftover entries for other ids cannot finish
         * the lot.
         */
        val finie get() = faits >= ids.size

        fun restants(): List<Long> = ids.filter { !resultats.containsKey(it.toString()) }

        fun resultat(id: Long): Classement? = resultats[id.toString()]

        /**
         * A null or empty key is not recorded. The request counter goes up only when a lookup was
         * really made.
         */
        fun avec(id: Long, c: Classement, requete: Boolean, cle: String? = null): Analyse = copy(
            resultats = resultats + (id.toString() to c),
            requetes = requetes + if (requete) 1 else 0,
            cles = if (cle.isNullOrEmpty()) cles else cles + (id.toString() to cle),
        )

        /**
         * Recolle le lot à l'état actuel de la bibliothèque.
         *
         * [presents] : les `_id` réellement trouvés.
         * [parCle] : le `_id` actuel de chaque clé notée dans [cles].
         *
         * Tant que rien n'a disparu, l'analyse sort inchangée.
         */
        fun rattacher(presents: Set<Long>, parCle: Map<String, Long>): Analyse {
            // If every id is still there, the same instance is returned, so callers can compare by
            // reference to see that nothing moved.
            if (ids.all { it in presents }) return this
            val nouveaux = mutableListOf<Long>()
            val om = LinkedHashMap(resultats)
            val kc = LinkedHashMap(cles)
            var perdus = 0
            // Order of ids is kept, and a repeated id is kept only once.
            for (id in ids) {
                if (id in presents) {
                    if (id !in nouveaux) nouveaux += id
                    continue
                }
                // A missing id is recovered only through its stored key: its key must map to an id
                // that is present, is not already taken, and is not already in the lot. Otherwise
                // two entries would share one file.
                val cible = cles[id.toString()]?.let { parCle[it] }
                val pris = cible != null && cible in presents
                    && cible !in nouveaux && cible !in ids
                // The result and key are removed from the old id in both cases. If the id is
                // recovered, they move to the new id; if not, they are dropped and the file counts
                // as removed.
                val c = om.remove(id.toString())
                val k = kc.remove(id.toString())
                if (pris) {
                    // Example: ids [1, 2], presents {1, 5}, cles {"2": "k"}, parCle {"k": 5} gives
                    // ids [1, 5], with the result of 2 now under "5".
                    nouveaux += cible!!
                    if (c != null) om[cible.toString()] = c
                    if (k != null) kc[cible.toString()] = k
                } else {
                    perdus++
                }
            }
            // retires adds up across calls; it is never reset here.
            return copy(ids = nouveaux, resultats = om, cles = kc, retires = retires + perdus)
        }

        /**
         * Relit le classement de chaque fichier avec les propositions gardées,
         * sans rien interroger. Les fichiers écartés (long, libre, erreur)
         * gardent leur classement.
         */
        fun reclasser(
            donnees: (Long) -> Pair<Fichier, List<PropositionAcoustid>>?,
            groupes: Map<String, List<ParutionAcoustid>>,
        ): Analyse {
            // The map is copied only on the first change, so an unchanged lot returns this.
            var om: LinkedHashMap<String, Classement>? = null
            for (id in ids) {
                val avant = resultat(id) ?: continue
                // Long, free and failed files keep their old ranking, because replaying them would
                // need a new lookup.
                if ("long" in avant.raisons || "libre" in avant.raisons || "erreur" in avant.raisons) {
                    continue // rien à rejouer
                }
                // Missing data also keeps the old ranking instead of dropping it.
                val (f, props) = donnees(id) ?: continue
                if (f.long || f.libre) continue
                val apres = TagsDossier.classer(f, props, null, groupes)
                if (apres != avant) (om ?: LinkedHashMap(resultats).also { om = it })[id.toString()] = apres
            }
            return om?.let { copy(resultats = it) } ?: this
        }

        /** Les identifiants MusicBrainz à chercher, sans doublon, dans l'ordre du lot. */
        fun aChercherMb(): List<String> =
            ids.mapNotNull { resultat(it)?.mbAChercher }.distinct()

        fun colonne(c: Colonne): List<Long> {
            // Files not yet ranked never appear in any column.
            return ids.filter { resultat(it)?.colonne == c.code }
        }

        /**
         * For example "3 / 10": 3 ranked out of 10.
         */
        val progression get() = "$faits / ${ids.size}"
    }

    /** Ce qu'il y a à écrire sur ce fichier. */
    data class Plan(
        val valeurs: Map<ChampTag, Any>,
        /** Identifiants MusicBrainz, seulement sur une proposition sûre. */
        val identifiants: Map<Identifiant, List<String>>,
        /** Champs qui diffèrent mais dont la proposition n'est pas sûre. */
        val nonEcrits: List<ChampTag>,
        /** Une ligne par écriture prévue, pour la notice. */
        val changements: List<String>,
    ) {
        /**
         * nonEcrits is not checked, so a plan with only uncertain differences is empty.
         */
        val vide get() = valeurs.isEmpty() && identifiants.isEmpty()
    }

    /** Les champs qu'on propose d'écrire, dans l'ordre. */
    val CHAMPS: List<ChampTag> = listOf(
        ChampTag.TITRE, ChampTag.ARTISTE, ChampTag.ALBUM,
        ChampTag.ANNEE, ChampTag.PISTE, ChampTag.DISQUE,
    )

    /** La valeur proposée pour ce champ, ou null. */
    fun valeur(p: Proposition, c: ChampTag): Any? = when (c) {
        ChampTag.TITRE -> p.titre
        ChampTag.ARTISTE -> p.artiste
        ChampTag.ALBUM -> p.album
        ChampTag.ANNEE -> p.annee
        ChampTag.PISTE -> p.piste
        // The disc number is given as text; the other fields are passed as they are.
        ChampTag.DISQUE -> p.disque?.toString()
        else -> null
    }

    /**
     * Le renommage et le déplacement de ce fichier d'après ses tags, ou la
     * raison pour laquelle il ne se range pas.
     */
    fun rangement(
        id: Long,
        nom: String,
        dossier: String,
        `final`: ChampsTags,
        zone: Boolean,
        existants: Collection<RangementCorrection.Existant>,
        cible: String = "Music/acemymusic",
        /** Fiche du fichier à ranger ; sans elle, un conflit garde les deux fichiers. */
        fraichement: ConflitsNoms.Fiche? = null,
        ficheDe: (RangementCorrection.Existant) -> ConflitsNoms.Fiche = {
            ConflitsNoms.Fiche(
                it.nom, empreinteImpossible = true,
            )
        },
    ): Pair<Correction.Nom?, String?> {
        val dest = RangementCorrection.case(`final`, zone, null, cible)
        // A folder that exists but is marked not possible is refused too. The case's own reason
        // comes first.
        val dossierVise = dest.dossier?.takeIf { dest.possible }
            ?: return null to (dest.raison ?: "sans artiste dans les tags : pas de dossier Artiste")
        val suggestion = RenommageCorrection.nom(nom, `final`, zone, true)
        // With no suggestion, the current name is kept and only a move can happen.
        val apres = suggestion.nouveau ?: nom
        return when (
            val issue = RangementCorrection.planifier(
                id, true, nom, dossier, apres, dossierVise, existants,
                // sans fiche, on garde les deux fichiers
                RangementCorrection.ChoixConflit.GARDER_LES_DEUX.takeIf { fraichement == null },
                fraichement,
                ficheDe,
            ) { true }
        ) {
            is RangementCorrection.Issue.Conflit -> null to
                (ConflitsNoms.libelle(issue.nature) + " que « " + issue.existant.nom +
                    " », déjà rangé (Ménage › Doublons)")
            is RangementCorrection.Issue.Pret -> {
                val plan = issue.plan
                // A ready result without a plan is treated as a name clash.
                if (plan == null) null to "nom déjà pris"
                else if (!plan.renomme && !plan.deplace) null to "déjà rangé"
                else Correction.Nom(id, plan.nomAvant, plan.dossierAvant, plan.nomApres, plan.dossierApres) to null
            }
            else -> null to "nom déjà pris"
        }
    }

    /** La ligne du bilan, avec les non-rangés regroupés par raison. */
    fun resume(ecrits: Int, ranges: Int, nonRanges: List<String>, ranger: Boolean): String {
        // Example: ecrits 1, ranges 2, nonRanges ["a", "b", "a"] gives "1 écrit, 2 rangés, 3 non
        // rangés : a (2), b".
        val s = if (ecrits > 1) "s" else ""
        return buildString {
            append("$ecrits écrit$s")
            if (ranger) {
                append(", $ranges rangé${if (ranges > 1) "s" else ""}")
                if (nonRanges.isNotEmpty()) {
                    append(", ${nonRanges.size} non rangé${if (nonRanges.size > 1) "s" else ""} : ")
                    // Reasons are sorted by count, highest first. When counts are equal, the order
                    // of first appearance is kept.
                    append(
                        nonRanges.groupingBy { it }.eachCount()
                            .entries.sortedByDescending { it.value }
                            .joinToString(", ") { (raison, compte) -> if (compte > 1) "$raison ($compte)" else raison },
                    )
                }
            }
        }
    }

    /**
     * Met dans [c] les valeurs proposées pour les champs écrivables, et la
     * pochette proposée s'il y en a une.
     * Une valeur qui ne se normalise pas (une année qui n'en est pas
     * une) ne se met pas.
     */
    fun preremplir(c: ChoixTags, p: Proposition): ChoixTags {
        var choix = c.choix
        for (champ in CHAMPS) {
            if (champ !in c.ecrivables) continue // champ non écrivable
            val brut = valeur(p, champ) ?: continue
            // A value that fails to normalize is skipped rather than stopping the prefill.
            val valeur = runCatching { ValeursTags.normaliser(champ, brut) }.getOrNull() ?: continue
            choix = choix + (champ to ValeurChoisie(valeur, ORIGINE))
        }
        val avecChoix = c.copy(choix = choix)
        return if (p.pochettes.isNotEmpty()) {
            // The second cover is passed too, or null when there is only one.
            avecChoix.choisirPochette(p.pochettes.first(), p.pochettes.getOrNull(1))
        } else avecChoix
    }

    /**
     * Ce qu'il y a à écrire. Champ par champ : une valeur différente de
     * l'actuelle s'écrit si le champ est sûr, sinon elle est notée comme
     * non écrite.
     */
    fun plan(actuels: ChampsTags, p: Proposition, surete: Surete): Plan {
        // If the proposal is not sure, no field counts as sure, and every differing field goes to
        // nonEcrits.
        val sure = if (surete.sure) surete.champs else emptySet()
        val valeurs = mutableMapOf<ChampTag, Any>()
        val nonEcrits = mutableListOf<ChampTag>()
        val changements = mutableListOf<String>()
        for (champ in CHAMPS) {
            val brut = valeur(p, champ) ?: continue
            val valeur = runCatching { ValeursTags.normaliser(champ, brut) }.getOrNull() ?: continue
            // Values already equal to the current ones are neither written nor listed as not
            // written.
            if (valeur == actuels.get(champ)) continue
            if (champ in sure) {
                valeurs[champ] = valeur
                // "—" stands for a field that has no current value.
                changements += "${champ.libelle} : ${actuels.get(champ) ?: "—"} → $valeur"
            } else {
                nonEcrits += champ
            }
        }
        // Les identifiants MusicBrainz ne s'écrivent que sur une proposition sûre.
        val identifiants = if (surete.sure) {
            // Ids whose name matches no Identifiant are dropped.
            IdentifiantsMusicBrainz.propres(
                p.ids.mapNotNull { (nom, v) -> Identifiant.entries.find { it.nom == nom }?.let { it to v } }.toMap(),
            ).valeurs
        } else emptyMap()
        if (identifiants.isNotEmpty()) {
            changements += "Identifiants MusicBrainz : " + identifiants.keys.joinToString(", ") { it.libelle }
        }
        return Plan(valeurs = valeurs, identifiants = identifiants, nonEcrits = nonEcrits, changements = changements)
    }

    /**
     * Les écritures de ce lot : la dernière série du journal, si c'est la sienne.
     */
    fun operationsDuLot(journal: List<Operation>, serie: Long): List<Operation> {
        // 0 is the default serie, meaning this lot has written nothing.
        if (serie == 0L) return emptyList()
        val derniere = ReglesOperations.derniereSerie(journal)
        // Only the last series is returned; if later writes came after this lot, its own
        // operations are not returned.
        return if (derniere.firstOrNull()?.serie == serie) derniere else emptyList()
    }

    fun encoder(a: Analyse): String = json.encodeToString(Analyse.serializer(), a)

    /**
     * Null or unreadable text gives null instead of an exception.
     */
    fun decoder(texte: String?): Analyse? =
        texte?.let { runCatching { json.decodeFromString(Analyse.serializer(), it) }.getOrNull() }

    /**
     * Default fields are not written and come back from their defaults when read. Unknown keys are
     * skipped.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = false }
}
