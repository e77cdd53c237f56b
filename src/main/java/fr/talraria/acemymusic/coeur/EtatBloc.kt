package fr.talraria.acemymusic.coeur

/** État d'un bloc, identifié par son code. */
enum class EtatBloc(val code: String) {
    OK("ok"),
    INTROUVABLE("introuvable"),
    INDISPONIBLE("indisponible");

    companion object {
        /**
         * A null or unknown code gives null, with no fallback state.
         */
        fun de(code: String?): EtatBloc? = entries.firstOrNull { it.code == code }
    }
}
