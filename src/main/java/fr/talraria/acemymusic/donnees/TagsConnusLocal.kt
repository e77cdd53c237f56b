package fr.talraria.acemymusic.donnees

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Mémoire persistante (table Room `tags_connus`, migration 14→15) des titres
 * déjà identifiés, indexée par `id`. `tags` = le titre brut tel qu'entendu,
 * `le` = l'instant où il a été retenu.
 */
@Entity(tableName = "tags_connus")
data class TagsConnusLocal(
    @PrimaryKey val id: Long,
    val tags: String,
    val le: Long,
)
