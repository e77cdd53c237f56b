package fr.talraria.acemymusic.coeur

/**
 * « Mon mix de » une radio précise : la radio sert de point d'entrée, la config auto porte un
 * identifiant préréglé `st-<station>`.
 */
object MaRadioDe {

    /** Préfixe d'identifiant réservé aux configs auto « mix de la radio X ». */
    private const val PREFIXE_CONFIG = "st-"

    /** La config auto créée pour une radio : non globale, non stable, candidats = la seule radio
     *  d'entrée, période au mois. */
    fun config(station: String, nomStation: String): ConfigMaRadio = ConfigMaRadio(
        PREFIXE_CONFIG + station,
        nom(nomStation),
        false,
        false,
        listOf(station),
        Periode.MOIS,
        false,
    )

    /** Le nom de la config auto, dérivé du nom de la radio. */
    fun nom(nomStation: String): String = "Mon mix de $nomStation"

    /** TRUE si [configId] est un mix auto « radio précise » (préfixe réservé). */
    fun estPreregle(configId: String): Boolean = configId.startsWith(PREFIXE_CONFIG)

    /** L'id du mode mix de la radio [station]. */
    fun id(station: String): String = config(station, station).stationId

    /** La radio cible d'un mix auto, ou `null` si [id] n'est pas un mix auto. */
    fun station(id: String?): String? {
        // Only ids that pass estMaRadio after normalisation qualify. The "maradio-" prefix is
        // stripped so that the reserved "st-" prefix can be tested next.
        val norm = MaRadio.normaliser(id)
            ?.takeIf(MaRadio::estMaRadio)
            ?.removePrefix("maradio-") ?: return null
        // After stripping, "st-fip" yields "fip", while a bare "st-" yields null rather than an
        // empty station.
        return norm.takeIf { it.startsWith(PREFIXE_CONFIG) }?.removePrefix(PREFIXE_CONFIG)?.takeIf { it.isNotBlank() }
    }
}
