package fr.talraria.acemymusic.ui

/** Somme de deux entiers (référence à `Int::plus`). */
private object IndexPlus : (Int, Int) -> Int {
    /**
     * No overflow check: a sum above Int.MAX_VALUE wraps to a negative value.
     */
    override fun invoke(i: Int, autre: Int): Int = i + autre
}
