package fr.talraria.acemymusic.coeur.migration

/** La base de destination de l'import. */
interface BaseCible {
    /** Les colonnes connues, par table. */
    fun colonnes(): Map<String, Set<String>>

    /**
     * Runs one statement with its positional arguments.
     */
    fun executer(sql: String, args: List<Any?>)

    /**
     * Runs bloc as one transaction.
     */
    fun transaction(bloc: () -> Unit)
}
