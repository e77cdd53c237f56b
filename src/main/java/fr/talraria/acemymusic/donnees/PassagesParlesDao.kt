/*
 * Declares storage access for PassageParleLocal results, reading all stored rows or saving a list.
 */
package fr.talraria.acemymusic.donnees

interface PassagesParlesDao {
    fun tous(): List<PassageParleLocal>

    fun ranger(passages: List<PassageParleLocal>)
}
