package fr.talraria.acemymusic.coeur

// Limiteur de débit avant le réseau : espace les requêtes d'au moins intervalleMs.
class Limiteur(private val intervalleMs: Long = 1100) {

    private var prochain: Long = 0L

    // Réserve le prochain créneau et renvoie le temps à attendre, en millisecondes.
    @Synchronized
    fun reserver(maintenantMs: Long): Long {
        // Slots chain: calls at 1000 then 1500 wait 0 then 600, next slot 2100.
        val creneau = maxOf(maintenantMs, prochain)
        prochain = creneau + intervalleMs
        return creneau - maintenantMs
    }
}
