package fr.talraria.acemymusic.coeur

/** Issue d'une recherche. [Trouve] contient les propositions. */
sealed interface ResultatAcoustid {
    /**
     * A result counts as freshly fetched unless the caller sets `depuisCache`. Nothing here
     * prevents an empty `propositions` list.
     */
    data class Trouve(
        val propositions: List<PropositionAcoustid>,
        val depuisCache: Boolean = false,
    ) : ResultatAcoustid
    /**
     * Errors with their own handling (rate limit, missing key, refused key) have dedicated cases,
     * so this one carries only a message. Because the interface is sealed, an exhaustive `when`
     * over a result must cover all five cases.
     */
    data class Erreur(val message: String) : ResultatAcoustid

    /** Trop de requêtes : attendre [secondes] avant de réessayer. */
    data class TropDeRequetes(val secondes: Long) : ResultatAcoustid

    /** Pas de clé d'application : on ne peut pas interroger (mais on vient de calculer l'empreinte). */
    data class SansCle(
        val message: String =
            "Aucune clé AcoustID : l'empreinte est calculée, mais pas cherchée. " +
                "Saisissez votre clé d'application dans Réglages › Reconnaissance et identification.",
        /** Page où créer une clé d'application. */
        val aide: String = "https://acoustid.org/new-application",
        /** Version courte du message. */
        val court: String = "AcoustID : aucune clé",
    ) : ResultatAcoustid

    /** Clé refusée (souvent : clé d'utilisateur au lieu d'une clé d'application). */
    data class CleRefusee(
        val message: String =
            "Clé AcoustID refusée : il faut une clé d'application (pas une clé d'utilisateur), " +
                "à saisir dans Réglages › Reconnaissance et identification.",
        val aide: String = "https://acoustid.org/new-application",
    ) : ResultatAcoustid
}
