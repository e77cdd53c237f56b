package fr.talraria.acemymusic.donnees

import android.graphics.Bitmap

/** Image d'une icône de station et sa provenance. */
class Vignette(val image: Bitmap?, val source: SourceVignette)
