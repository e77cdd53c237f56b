/*
 * Enumerates services that need a key or token, each carrying an identifying code, a display
 * label, a visible name and a flag giving that name's grammatical gender.
 */
package fr.talraria.acemymusic.coeur

/** Service qui demande une clé ou un jeton. Le code, le libellé et le nom
 * visible restent ensemble ; [feminin] indique le genre de [nom]. */
enum class ServiceCle(val code: String, val libelle: String, val nom: String, val feminin: Boolean) {
	ACOUSTID("acoustid", "AcoustID", "clé AcoustID", true),
	DISCOGS("discogs", "Discogs", "jeton Discogs", false),
	DOGMAZIC("dogmazic", "Dogmazic", "clé d'API Dogmazic", true),
	JAMENDO("jamendo", "Jamendo", "clé Jamendo", true),
	LISTENBRAINZ("listenbrainz", "ListenBrainz", "jeton ListenBrainz", false),
}
