package fr.talraria.acemymusic.ui

/** Format d'une liste exportée : extension du fichier et type MIME. */
internal enum class FormatListe(val extension: String, val mime: String) { M3U("m3u8", "audio/x-mpegurl"), XSPF("xspf", "application/xspf+xml") }
