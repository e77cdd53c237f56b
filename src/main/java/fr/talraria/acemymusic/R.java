package fr.talraria.acemymusic;

public final class R {
  private R() {}

  public static final class color {
    public static int fond_clair = 0x7f030004;
    public static int fond_sombre = 0x7f030005;
    public static int icone_fond = 0x7f030006;

    private color() {}
  }

  public static final class drawable {
    public static int ic_a_identifier = 0x7f050001;
    public static int ic_aleatoire = 0x7f050002;
    public static int ic_chevron_haut = 0x7f050003;
    public static int ic_drapeau = 0x7f050004;
    public static int ic_eye = 0x7f050005;
    public static int ic_precedent = 0x7f050006;
    public static int ic_retour = 0x7f050007;
    public static int ic_suivant = 0x7f050008;
    public static int ic_coeur = 0x7f050009;
    public static int ic_coeur_vide = 0x7f05000a;
    public static int ic_deplacer = 0x7f05000b;
    public static int ic_ecran_allume = 0x7f05000c;
    public static int ic_file = 0x7f05000d;
    public static int ic_historique = 0x7f05000e;
    public static int ic_image = 0x7f05000f;
    public static int ic_launcher_background = 0x7f050010;
    public static int ic_launcher_foreground = 0x7f050011;
    public static int ic_launcher_monochrome = 0x7f050012;
    public static int ic_local = 0x7f050013;
    public static int ic_logo = 0x7f050014;
    public static int ic_minuterie = 0x7f050015;
    public static int ic_minuterie_annuler = 0x7f050016;
    public static int ic_notification = 0x7f050017;
    public static int ic_ouvrir = 0x7f050018;
    public static int ic_pas_pour_humeur = 0x7f050019;
    public static int ic_pause = 0x7f05001a;
    public static int ic_precedente = 0x7f05001b;
    public static int ic_repeter = 0x7f05001c;
    public static int ic_repeter_titre = 0x7f05001d;
    public static int ic_stop = 0x7f05001e;
    public static int ic_suivante = 0x7f05001f;
    public static int ic_titres_aimes = 0x7f050020;
    public static int ma_radio = 0x7f050021;
    public static int ma_radio_jaquette = 0x7f050022;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f090000;

    private mipmap() {}
  }

  public static final class string {
    public static int accepter_ajouter_music = 0x7f0b0002;
    public static int accepter_podcast_uniquement = 0x7f0b0003;
    public static int app_name = 0x7f0b0001;
    public static int compris = 0x7f0b0004;
    public static int duree_message_corrige = 0x7f0b0005;
    public static int duree_message_corrige_nul = 0x7f0b0006;
    public static int fiche_fichier = 0x7f0b0007;
    public static int invitation_liaison_plus_tard = 0x7f0b0008;
    public static int invitation_liaison_repondre = 0x7f0b0009;
    public static int invitation_liaison_texte = 0x7f0b000a;
    public static int invitation_liaison_titre = 0x7f0b000b;
    public static int marque = 0x7f0b006f;
    public static int permission_listes_description = 0x7f0b0078;
    public static int permission_listes_label = 0x7f0b0079;
    public static int proposition_music_texte = 0x7f0b000c;
    public static int proposition_music_titre = 0x7f0b000d;
    public static int refuser_pas_maintenant = 0x7f0b000e;

    private string() {}
  }

  public static final class style {
    public static int Theme_Radios = 0x7f0c000f;

    private style() {}
  }

  public static final class xml {
    public static int automotive_app_desc = 0x7f0e0000;
    public static int fichiers_partages = 0x7f0e0001;
    public static int regles_extraction = 0x7f0e0002;
    public static int securite_reseau = 0x7f0e0003;

    private xml() {}
  }
}
