package fr.talraria.acemymusic.coeur.humeur
