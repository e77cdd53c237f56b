package fr.talraria.acemymusic.coeur

/**
 * Choix de la pochette à afficher, par ordre de priorité. Logique pure, sans dépendance Android.
 */
object ChoixJaquette {
    /**
     * Quelle jaquette afficher. Ordre : pochette radio, pochette ID3 locale (`file:/`), Base ACE,
     * Cover Art Archive, fichier local (`content://`), recherche automatique, logo de la station.
     * Les URL distantes ne sont retenues que si elles sont sûres ; sinon on passe au rang suivant.
     * @param pochetteRadio pochette fournie par la radio ;
     * @param apicLocale pochette ID3 locale ;
     * @param coverArt jaquette de Cover Art Archive ;
     * @param logo logo de la station ;
     * @param auto résultat de la recherche automatique (`content://` ou URL https publique) ;
     * @param baseAce jaquette de la Base ACE ;
     * @param fichier couverture locale (URI `content://`).
     */
    fun choisir(
        pochetteRadio: String?,
        apicLocale: String?,
        coverArt: String?,
        logo: String?,
        auto: String? = null,
        baseAce: String? = null,
        fichier: String? = null
    ): Jaquette {
        val radio = urlHttpsSure(pochetteRadio)
        if (radio != null) return Jaquette(radio, SourceJaquette.RADIO)
        // The ID3 cover counts only as a file:/ URI. Any other form falls through to the next
        // rank.
        if (apicLocale?.startsWith("file:/") == true) return Jaquette(apicLocale, SourceJaquette.ID3)
        urlHttpsSure(baseAce)?.let { return Jaquette(it, SourceJaquette.BASE_ACE) }
        urlHttpsSure(coverArt)?.let { return Jaquette(it, SourceJaquette.COVER_ART_ARCHIVE) }
        if (fichier?.startsWith("content://") == true) return Jaquette(fichier, SourceJaquette.FICHIER)
        if (auto != null && (auto.startsWith("content://") ||
            Adresses.httpsPublique(auto) != null)) {
            return Jaquette(auto, SourceJaquette.DDG_AUTO)
        }
        val dernier = urlHttpsSure(logo)
        // The logo is the last resort. If it fails urlHttpsSure, the Jaquette carries a null
        // address with SourceJaquette.AUCUNE.
        return Jaquette(dernier, if (dernier != null) SourceJaquette.LOGO else SourceJaquette.AUCUNE)
    }

    /**
     * Une recherche de jaquette n'est utile que sans pochette radio sûre ni pochette ID3,
     * et avec un artiste et un titre connus.
     */
    fun rechercheUtile(
        artiste: String,
        titre: String,
        pochette: String?,
        apicLocale: String?
    ): Boolean =
        urlHttpsSure(pochette) == null && apicLocale?.startsWith("file:/") != true &&
            artiste.isNotBlank() && titre.isNotBlank()
}
