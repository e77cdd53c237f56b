/*
 * Holds the built-in mood catalogue as a single object with no mutable state. Shared genre,
 * keyword, language and artist lists feed either `Palier` tiers or `genresInclus` criteria. The
 * private `humeur` helper wraps those criteria into each entry of `TOUTES`. `parId` looks an entry
 * up in that list. `voisinsDe` builds a track-anchored mood outside the list on each call, so that
 * mood is never part of the catalogue.
 */
package fr.talraria.acemymusic.coeur.humeur

import fr.talraria.acemymusic.coeur.HumeurMix

/**
 * Catalogue des humeurs livrées avec l'application.
 * `isSystem = true` et une `description` libre sont renseignés sur chacune.
 */
object HumeursLivrees {

    /**
     * Used only through `noel()` as the `GENRE_MOT` tier. All three terms also appear in
     * `MOTS_NOEL`, so the same words can be reached through both tiers.
     */
    val GENRES_NOEL = listOf("christmas", "noel", "xmas")
    /**
     * Has 18 entries, all lowercase and without accents, mixing single words with multi-word song
     * titles and greetings. It becomes the `MOTS` tier of both Noël moods through `noel()`.
     */
    val MOTS_NOEL = listOf(
        "noel", "noels", "christmas", "xmas", "navidad", "weihnachten",
        "jingle bells", "sleigh bells", "jingle bell", "santa claus", "santa baby",
        "pere noel", "mistletoe", "silent night", "nativite", "merry christmas",
        "joyeux noel", "petit papa noel"
    )
    /**
     * Has ten genres. `nouveautes-dance` and `mix-dj` use it as it stands. `reveillon-decompte`
     * appends "pop" and "funk", giving twelve. "electro" also appears in the separate genre list
     * of `concentration`.
     */
    val GENRES_DANSE = listOf("dance", "electro", "electronic", "house", "techno", "trance", "edm", "eurodance", "disco", "club")
    /**
     * Has nine genres and is used only by `dimanche-matin`, together with the calm ambiance.
     */
    val GENRES_DOUX = listOf("acoustic", "acoustique", "folk", "jazz", "bossa", "piano", "soul", "singer songwriter", "easy listening")

    // Critère « France » : plusieurs signaux recoupés (langue, pays, genre, artistes, mots).
    val LANGUES_FR = listOf("fr", "fra", "fre", "french", "francais")
    /**
     * Forms the `GENRE` tier of the France mood. It holds the two-word names alongside the bare
     * words "chanson" and "variete" as separate entries.
     */
    val GENRES_FRANCAIS = listOf("chanson francaise", "variete francaise", "french pop", "chanson", "variete")
    /**
     * Unlike the other lists, names keep their capitals, accents, hyphens and spaces as written.
     * Both "Maître Gims" and "Gims" are listed. It is used only as the `ARTISTES` tier of the
     * France mood.
     */
    val ARTISTES_FRANCOPHONES = listOf(
        "Jean-Jacques Goldman", "Johnny Hallyday", "Michel Sardou", "Jacques Brel", "Georges Brassens",
        "Édith Piaf", "Charles Aznavour", "Serge Gainsbourg", "Claude François", "Joe Dassin",
        "Michel Polnareff", "Renaud", "Francis Cabrel", "Alain Souchon", "Laurent Voulzy",
        "Indochine", "Téléphone", "Daniel Balavoine", "Étienne Daho", "Mylène Farmer",
        "Vanessa Paradis", "Patricia Kaas", "Zazie", "Calogero", "Louane", "Vianney",
        "Julien Doré", "Stromae", "Angèle", "Christine and the Queens", "Orelsan",
        "Soprano", "Maître Gims", "Gims", "Pomme", "Clara Luciani", "Benjamin Biolay",
        "Alizée", "Jean-Louis Aubert", "Bénabar", "Gérard Lenorman", "Dave",
        "Sheila", "France Gall", "Françoise Hardy", "Sylvie Vartan", "Dalida", "Mireille Mathieu",
        "Nino Ferrer", "Yves Montand",
        "Mano Negra", "Louise Attaque", "Les Rita Mitsouko", "Niagara", "Début de Soirée",
        "Gold", "Images", "Partenaire Particulier", "Jean-Pierre Mader", "Axel Bauer",
        "Elmer Food Beat", "Les Négresses Vertes", "Noir Désir",
        "Kery James", "IAM", "NTM", "MC Solaar", "Oxmo Puccino",
        "Air", "Daft Punk", "Justice", "Cassius", "Bob Sinclar", "David Guetta",
        "Martin Solveig", "Kavinsky", "Phoenix", "M83",
        "Camille", "Cœur de pirate", "Jain", "Zaz", "Matmatah", "Tryo",
        "Les Innocents", "Alain Bashung", "Hubert-Félix Thiéfaine", "Bernard Lavilliers",
        "Julien Clerc", "Eddy Mitchell", "Jacques Dutronc", "Michel Berger", "Michel Delpech",
        "Christophe", "Hervé Vilard", "Mike Brant", "Gilbert Bécaud", "Léo Ferré",
        "Barbara", "Juliette Gréco", "Henri Salvador", "Tino Rossi", "Maurice Chevalier",
        "Charles Trenet", "Line Renaud", "Enrico Macias", "Hélène Ségara",
        "Garou", "Natasha St-Pier", "Florent Pagny", "Pascal Obispo", "Patrick Bruel",
        "Isabelle Boulay", "Jenifer", "Nolwenn Leroy", "Kendji Girac", "M. Pokora",
        "Black M", "Booba", "Nekfeu", "Lomepal", "Aya Nakamura", "Vitaa", "Slimane",
        "Amir", "Kids United", "Les Enfoirés", "Patrick Fiori", "Hugues Aufray",
        "Pierre Perret", "Maxime Le Forestier", "Yves Duteil", "Nicoletta", "Herbert Léonard",
        "Jeanne Mas", "Desireless", "Gilbert Montagné", "Peter et Sloane", "Jakie Quartz",
        "Corynne Charby", "Lio", "Stone et Charden", "Jean-Michel Jarre",
        "Les Compagnons de la chanson",
        "Thomas Dutronc", "Louis Chedid", "Matthieu Chedid", "Raphaël", "Hoshi",
        "Gaël Faye", "Pierre Bachelet", "Richard Anthony", "Alain Barrière",
        "Marcel Amont", "Michèle Torr", "Chantal Goya", "Anne Sylvestre", "Guy Béart",
        "Serge Reggiani", "Jean Ferrat", "Georges Moustaki", "Claude Nougaro",
        "Gérard Manset", "Ibrahim Maalouf", "Fatal Bazooka", "Les Wriggles",
        "Superbus", "Mademoiselle K", "Emmanuelle Seigner", "Carla Bruni"
    )

    /**
     * Returns a fresh two-element list on every call: the genre tier first, then the word tier.
     * The two Noël entries call it and differ only in their `ambiance` value.
     */
    private fun noel(): List<Palier> = listOf(
        Palier(TypePalier.GENRE_MOT, GENRES_NOEL),
        Palier(TypePalier.MOTS, MOTS_NOEL)
    )

    /**
     * Every catalogue entry goes through this helper, so each one always gets livree = true.
     * With no criteria it uses CriteresHumeur() and ALEATOIRE_PONDERE. dureeMin and heureCible
     * are passed on, heureCible written as "HH:mm" (for example "00:00").
     * Both stay null unless given. depart is left at its default; only voisinsDe sets it.
     */
    private fun humeur(
        id: String,
        nom: String,
        description: String,
        criteres: CriteresHumeur = CriteresHumeur(),
        ordre: OrdreHumeur = OrdreHumeur.ALEATOIRE_PONDERE,
        dureeMin: Int? = null,
        heureCible: String? = null
    ): Humeur = Humeur(
        id = id,
        nom = nom,
        criteres = criteres,
        ordre = ordre,
        dureeMin = dureeMin,
        heureCible = heureCible,
        livree = true,
        description = description
    )

    /**
     * Object properties initialise in declaration order. This list must therefore stay below every
     * list it reads, including `GENRES_NOEL` and `MOTS_NOEL`, which `noel()` reads. Placed above
     * them, it would read lists that do not exist yet. The list holds twenty entries with distinct
     * ids, in catalogue order, grouped by the section comments. Only `reveil-douceur` (30) and
     * `soiree-monte` (120) set `dureeMin`, and only `reveillon-decompte` sets `heureCible`. The
     * `france` entry has five tiers, the last with an empty word list.
     */
    val TOUTES: List<Humeur> = listOf(
        // --- Occasions ---
        humeur("noel-repas", "Soir de Noël – repas", "Chansons de Noël, calmes et douces.",
            CriteresHumeur(noel(), true,
                ambiance = HumeurMix.CALME)),
        humeur("noel-danse", "Soir de Noël – danse", "Chansons de Noël qui font bouger.",
            CriteresHumeur(noel(), true,
                ambiance = HumeurMix.ENERGIQUE)),

        // --- Le profil musical ---
        humeur("decompte-80", "Décompte années 80",
            "Les années 80, du moins écouté au plus écouté : le numéro 1 en dernier.",
            CriteresHumeur(decennies = listOf(1980)),
            ordre = OrdreHumeur.DECOMPTE),

        // --- Spéciales fréquentes ---
        humeur("retour-travail", "On rentre du travail",
            "Détente, tempo moyen, vos titres aimés.",
            CriteresHumeur(bpmMin = 85.0, bpmMax = 120.0,
                ambiance = HumeurMix.DETENTE, aimesSeulement = true)),
        humeur("nouveautes-dance", "Nouveautés dance",
            "Sorties récentes et ajouts des 90 derniers jours, dance et électro.",
            CriteresHumeur(genresInclus = GENRES_DANSE, sortiesRecentes = true,
                ajoutesDepuisJours = 90)),
        humeur("nouveautes-pop", "Nouveautés pop",
            "Sorties récentes et ajouts des 90 derniers jours, pop.",
            CriteresHumeur(genresInclus = listOf("pop"), sortiesRecentes = true,
                ajoutesDepuisJours = 90)),
        humeur("france", "France", "Chanson et variété françaises.",
            CriteresHumeur(
                listOf(
                    Palier(TypePalier.LANGUE, LANGUES_FR),
                    Palier(TypePalier.PAYS, listOf("FR")),
                    Palier(TypePalier.GENRE, GENRES_FRANCAIS),
                    Palier(TypePalier.ARTISTES, ARTISTES_FRANCOPHONES),
                    Palier(TypePalier.MOTS_FRANCAIS, emptyList())
                ),
                true,
                true
            )),

        // --- Parcours : ensemble ordonné et durée ---
        humeur("reveil-douceur", "Réveil en douceur",
            "Calme, avec un tempo qui monte doucement pendant 30 minutes.",
            CriteresHumeur(tempoRequis = true, ambiance = HumeurMix.CALME),
            ordre = OrdreHumeur.RAMPE_TEMPO, dureeMin = 30),
        humeur("soiree-monte", "Soirée qui monte",
            "Deux heures : l'énergie monte, culmine, puis redescend.",
            CriteresHumeur(),
            ordre = OrdreHumeur.ARC_ENERGIE, dureeMin = 120),
        humeur("voyage-temps", "Voyage dans le temps",
            "Une décennie après l'autre, une vingtaine de minutes chacune.",
            CriteresHumeur(),
            ordre = OrdreHumeur.VOYAGE_DECENNIES),
        humeur("decompte-90", "Décompte années 90",
            "Les années 90, du moins écouté au plus écouté.",
            CriteresHumeur(decennies = listOf(1990)),
            ordre = OrdreHumeur.DECOMPTE),
        humeur("decompte-2000", "Décompte années 2000",
            "Les années 2000, du moins écouté au plus écouté.",
            CriteresHumeur(decennies = listOf(2000)),
            ordre = OrdreHumeur.DECOMPTE),
        humeur("reveillon-decompte", "Réveillon – décompte jusqu'à minuit",
            "Titres festifs : le dernier démarre à minuit.",
            CriteresHumeur(genresInclus = GENRES_DANSE + listOf("pop", "funk"),
                ambiance = HumeurMix.ENTRAINANT),
            ordre = OrdreHumeur.CALAGE_HORAIRE, heureCible = "00:00"),
        humeur("mix-dj", "Mix DJ",
            "Dance et électro enchaînés au même tempo, comme un DJ.",
            CriteresHumeur(genresInclus = GENRES_DANSE, tempoRequis = true),
            ordre = OrdreHumeur.CHAINE_DJ),

        // --- Sports (tempo épinglé) ---
        humeur("course-pied", "Course à pied", "160 à 175 battements par minute.",
            CriteresHumeur(tempoRequis = true, bpmMin = 160.0, bpmMax = 175.0)),
        humeur("course-velo", "Course à vélo", "125 à 135 battements par minute.",
            CriteresHumeur(tempoRequis = true, bpmMin = 125.0, bpmMax = 135.0)),

        // --- Ambiances ---
        humeur("concentration", "Concentration",
            "Ambient, électro doux, instrumental ; tempo lent, son doux.",
            CriteresHumeur(genresInclus = listOf("ambient", "electro", "instrumental", "classical", "classique", "new age", "downtempo"), bpmMax = 115.0, sonieMaxLufs = -12.0, ambiance = HumeurMix.CALME)),
        humeur("dimanche-matin", "Dimanche matin", "Acoustique et calme.",
            CriteresHumeur(genresInclus = GENRES_DOUX, ambiance = HumeurMix.CALME)),
        humeur("apero", "Apéro entre amis",
            "Vos titres aimés et les plus écoutés, énergie moyenne.",
            CriteresHumeur(ambiance = HumeurMix.DETENTE,
                aimesOuPlusEcoutes = true)),
        humeur("oublies", "Les oubliés",
            "Jamais écoutés, ou pas depuis six mois.",
            CriteresHumeur(nonEcoutesDepuisJours = 180))
    )

    /**
     * Scans `TOUTES` linearly and returns the first entry whose id equals the argument. Every
     * catalogue id is a non-null string, so a null argument yields null. Ids produced by
     * `voisinsDe`, such as "voisins-42", are never found, because those moods are not in `TOUTES`.
     */
    fun parId(id: String?): Humeur? = TOUTES.firstOrNull { it.id == id }

    /** Humeur-filtre « voisins » ancrée sur un titre. */
    fun voisinsDe(fichier: Long, nomTitre: String): Humeur = Humeur(
        id = "voisins-$fichier",
        nom = "Voisins de $nomTitre",
        criteres = CriteresHumeur(),
        ordre = OrdreHumeur.VOISINS,
        depart = fichier,
        description = "Même genre, tempo et époque que ce titre."
    )
}
