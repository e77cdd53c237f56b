/*
 * Lists listening platforms and builds a search URL on each one for an artist and title. de maps a
 * stored code back to an entry, and ordonner sorts the entries for display.
 */
package fr.talraria.acemymusic.coeur

/** Une plateforme où écouter un morceau ailleurs. Le paquet Android sert à
 * repérer les applications installées. */
enum class ServiceEcoute(
	val code: String,
	val libelle: String,
	val paquet: String,
) {
	YOUTUBE_MUSIC("youtube-music", "YouTube Music", "com.google.android.apps.youtube.music"),
	SPOTIFY("spotify", "Spotify", "com.spotify.music"),
	DEEZER("deezer", "Deezer", "deezer.android.app"),
	APPLE_MUSIC("apple-music", "Apple Music", "com.apple.android.music"),
	QOBUZ("qobuz", "Qobuz", "com.qobuz.music");

	/** URL de recherche du service pour ce morceau, avec le texte de requête
	 * de [RequeteMorceau]. */
	fun urlRecherche(artiste: String, titre: String): String {
		val terme = RequeteMorceau.texte(artiste, titre)
		return when (this) {
			// Le lien YouTube Music garde son format dédié.
			YOUTUBE_MUSIC -> YouTubeMusic.urlRecherche(artiste, titre)
			// Spotify and Deezer take the query in the URL path, so it is segment-encoded. Apple
			// Music and Qobuz take it as a query parameter, so it is form-encoded.
			SPOTIFY -> "https://open.spotify.com/search/${EncodageUrl.segment(terme)}"
			DEEZER -> "https://www.deezer.com/search/${EncodageUrl.segment(terme)}"
			APPLE_MUSIC -> "https://music.apple.com/search?term=${EncodageUrl.formulaire(terme)}"
			QOBUZ -> "https://www.qobuz.com/search?q=${EncodageUrl.formulaire(terme)}"
		}
	}

	/**
	 * In ordonner, with dernier set to QOBUZ and only Deezer installed, the result is Qobuz,
	 * Deezer, then the rest in declaration order.
	 */
	companion object {
		const val ACTION = "Écouter ailleurs ↗"
		const val LISTE = "À écouter ailleurs"

		/**
		 * Returns null for a null or unknown code, since no entry's code matches either.
		 */
		fun de(code: String?): ServiceEcoute? =
			entries.firstOrNull { it.code == code }

		/** Place le dernier service utilisé en tête, sans enlever les autres. Les
		 * services installés passent d'abord parmi les égalités. */
		fun ordonner(installes: Set<String>, dernier: ServiceEcoute? = null): List<ServiceEcoute> =
			entries.sortedWith(
				compareBy<ServiceEcoute>(
					{ if (it == dernier) 0 else 1 },
					{ if (it.paquet in installes) 0 else 1 },
					{ it.ordinal },
				),
			)
	}
}
