package fr.talraria.acemymusic.coeur

/**
 * Réponse HTTP d'un tiers : corps + code de statut + le délai d'attente
 * demandé par le serveur quand il y en a un (l'en-tête `Retry-After`).
 */
data class ReponseHttp(
    val code: Int,
    val corps: String,
    val retryAfter: Long? = null,
)
