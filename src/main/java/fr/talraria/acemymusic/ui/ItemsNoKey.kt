package fr.talraria.acemymusic.ui

/** Default per-item lambda that always yields null. */
private object ItemsNoKey : (Any?) -> Nothing? by { null }
