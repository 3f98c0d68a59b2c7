/*
 * Holds the event-name strings the app reports to analytics, plus three static helpers that send
 * them. Each helper gets the application object from the given Context. It sends only when that
 * object is a MyDallevoApplication whose analytics field is set and the event name is non-null;
 * otherwise the call is a no-op. logEvent sends the name alone, while logAction and logState
 * attach one string parameter in a Bundle under the key "action" or "etat". Nothing is kept here
 * apart from the public static name fields, so the helpers may be called in any order.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;

import eu.dallevo.android.myvizeo.view.MyDallevoApplication;

public class AnalyticsEvents {

    //evenements
    /* MENU Open */
    public static String PUSHMENU_MY_DALLEVO_CONNECT         = "pushmenu_MyDallevoConnect";
    public static String PUSHMENU_DIRECT         = "pushmenu_Direct";
    public static String PUSHMENU_RELECTURE         = "pushmenu_Relecture";
    public static String PUSHMENU_PERIPHERIQUE         = "pushmenu_Peripherique";
    public static String PUSHMENU_CONTACTER         = "pushmenu_Contacter";
    public static String PUSHMENU_CHANGELOG         = "pushmenu_ChangeLog";
    public static String PUSHMENU_DEVMODE         = "pushmenu_DevMode";



    /* BARRE DIRECT */

    public static String BAR_DIRECT_STOP_TOTAL  = "bar_direct_stop_total";
    public static String BAR_DIRECT_DISPOSITION  = "bar_direct_disposition";
    public static String BAR_DIRECT_FAVORIS  = "bar_direct_favoris";//bar_direct_favoris
    public static String BAR_DIRECT_SELECTIONNER_CAM  = "bar_direct_selectionner_cam";
    public static String BAR_DIRECT_RELECTURE  = "bar_direct_relecture";
    public static String BAR_DIRECT_MODE_IMMERSION  = "bar_direct_mode_immersion";
    public static String BAR_DIRECT_MODE_PIP  = "bar_direct_mode_pip";


    /**
     * The numbered disposition_ values run from 1 to 10 and then jump to 16. No constant exists
     * for 11 to 15, so code that picks one of these from a number has nothing to pick for those
     * values.
     */
    public static String DISPOSITION_1  = "disposition_1";
    public static String DISPOSITION_2  = "disposition_2";
    public static String DISPOSITION_3  = "disposition_3";
    public static String DISPOSITION_4  = "disposition_4";
    public static String DISPOSITION_5  = "disposition_5";
    public static String DISPOSITION_6  = "disposition_6";
    public static String DISPOSITION_7  = "disposition_7";
    public static String DISPOSITION_8  = "disposition_8";
    public static String DISPOSITION_9  = "disposition_9";
    public static String DISPOSITION_10  = "disposition_10";
    public static String DISPOSITION_16  = "disposition_16";


    public static String MENU_GERER_FAVORIS  = "menu_gerer_favoris";
    public static String MENU_SAUVER_FAVORIS  = "menu_sauver_favoris";

    /**
     * screenview_popup_multi_PTZ keeps PTZ in upper case while the rest of this group is lower
     * case.
     */
    public static String SCREENVIEW_PLUS  = "screenview_plus";
    public static String SCREENVIEW_RELANCER  = "screenview_relancer";
    public static String SCREENVIEW_LONG_CLICK  = "screenview_long_click";
    public static String SCREENVIEW_POPUP_MULTI_PTZ  = "screenview_popup_multi_PTZ";
    public static String SCREENVIEW_TOUT_ARETER  = "screenview_tout_areter";
    public static String SCREENVIEW_ARETER  = "screenview_areter";
    public static String SCREENVIEW_REMPLACER  = "screenview_remplacer";
    public static String SCREENVIEW_DRAG_START  = "screenview_drag_start";
    public static String SCREENVIEW_DRAG_CANCEL  = "screenview_drag_cancel";
    public static String SCREENVIEW_DRAG_DROP  = "screenview_drag_drop";
    public static String SCREENVIEW_PINCH_ZOOM  = "screenview_pinch_zoom";
    public static String SCREENVIEW_RESET_ZOOM  = "screenview_reset_zoom";
    public static String SCREENVIEW_DOUBLE_TAP  = "screenview_double_tap";

    /**
     * direct_action_mode_PTZ and direct_action_HD keep their last part in upper case; the other
     * values in this group are entirely lower case.
     */
    public static String DIRECT_ACTION_MODE_ZOOM  = "direct_action_mode_zoom";
    public static String DIRECT_ACTION_MODE_PTZ  = "direct_action_mode_PTZ"; //PTZ
    public static String DIRECT_ACTION_PLEIN_ECRAN  = "direct_action_plein_ecran";
    public static String DIRECT_ACTION_HD  = "direct_action_HD";
    public static String DIRECT_ACTION_MICRO  = "direct_action_micro";
    public static String DIRECT_ACTION_SON  = "direct_action_son";
    public static String DIRECT_ACTION_PRESET  = "direct_action_preset";
    public static String DIRECT_ACTION_PARAM  = "direct_action_param";
    public static String DIRECT_ACTION_ALARMES  = "direct_action_alarmes";
    public static String DIRECT_ACTION_PHOTO  = "direct_action_photo";

    /**
     * The joystick values keep PTZ in upper case and add a lower-case suffix, as in
     * direct_action_joystick_PTZ_gauche; direct_action_aide is all lower case.
     */
    public static String DIRECT_ACTION_JOYSTICK_PTZ = "direct_action_joystick_PTZ";
    public static String DIRECT_ACTION_JOYSTICK_PTZ_GAUCHE = "direct_action_joystick_PTZ_gauche";
    public static String DIRECT_ACTION_JOYSTICK_PTZ_DROITE = "direct_action_joystick_PTZ_droite";
    public static String DIRECT_ACTION_AIDE = "direct_action_aide";

    public static String DIRECT_PRESET_ACTION_FERMER = "direct_preset_action_fermer";
    public static String DIRECT_PRESET_ACTION_SAUVER = "direct_preset_action_sauver";
    public static String DIRECT_PRESET_ACTION_ALLER = "direct_preset_action_aller";

    public static String DIRECT_PARAM_ACTION_LUMINOSITE = "direct_param_action_luminosite";
    public static String DIRECT_PARAM_ACTION_NETTETE = "direct_param_action_nettete";

    public static String DIRECT_ALARME_ACTION_FERMER = "direct_alarme_action_fermer";

    /**
     * Four numbered values, direct_alarme_action_a1 to a4, in lower case. There is no a0 or a5, so
     * code that maps an index onto these constants has entries only for 1 to 4.
     */
    public static String DIRECT_ALARME_ACTION_A1 = "direct_alarme_action_a1";
    public static String DIRECT_ALARME_ACTION_A2 = "direct_alarme_action_a2";
    public static String DIRECT_ALARME_ACTION_A3 = "direct_alarme_action_a3";
    public static String DIRECT_ALARME_ACTION_A4 = "direct_alarme_action_a4";

    public static String DIRECT_PARAM_ACTION_FERMER = "direct_param_action_fermer";

    public static String DIRECT_BASCULER_PAYSAGE = "direct_basculer_paysage";
    public static String NOTIFICATION_VOIR_PHOTO = "notification_voir_photo";

    public static String AIDE_FAQ = "aide_faq";
    public static String AIDE_100EURO = "aide_100euro";




    /*SELECTION CAM*/

    public static String BAR_SELECT_AJOUTER     = "bar_select_ajouter";
    public static String BAR_SELECT_AIDE     = "bar_select_aide";


    public static String CAM_SELECT_LIRE     = "cam_select_lire";
    public static String CAM_SELECT_TOUT_LIRE     = "cam_select_tout_lire";
    public static String CAM_SELECT_TOUT_ARRETER     = "cam_select_tout_arreter";
    public static String CAM_SELECT_CB_TOUT     = "cam_select_cb_tout";
    public static String CAM_SELECT_FERMER     = "cam_select_fermer";

    /* My Dallevo Connect*/
    public static String BAR_MVC_AIDE     = "bar_mvc_aide";
    public static String BAR_MVC_QRCODE     = "bar_mvc_qrcode";
    public static String BAR_MVC_DECONNEXION     = "bar_mvc_deconnexion";

    public static String DECONNEXION_SUPPRESSION     = "deconnexion_suppression";
    public static String DECONNEXION_SANS_SUPPRESSION     = "deconnexion_sans_suppression";
    public static String DECONNEXION_ANNULER     = "deconnexion_annuler";

    public static String MVC_MDP_OUBLIE     = "mvc_mdp_oublie";
    public static String MVC_ACTION_CONNEXION     = "mvc_action_connexion";
    public static String MVC_ACTION_CONNEXION_QRCODE     = "mvc_action_connexion_qrcode";
    public static String MVC_ACTION_CREERCOMPTE     = "mvc_action_creercompte";
    public static String MVC_CONNEXION_ET_CONSERVER     = "mvc_connexion_et_conserver";
    public static String MVC_CONNEXION_ET_SUPPRIMER     = "mvc_connexion_et_supprimer";

    public static String BAR_CREER_COMPTE_MVC_AIDE     = "bar_creer_compte_mvc_aide";

    public static String MVC_MDP_OUBLIE_ACTION_ENVOYER     = "mvc_mdp_oublie_action_envoyer";
    /**
     * mvc_creer_compte_action_CGU keeps CGU in upper case.
     */
    public static String MVC_CREER_COMPTE_ACTION_CGU     = "mvc_creer_compte_action_CGU";
    public static String MVC_CREER_COMPTE_ACTION_VALIDER     = "mvc_creer_compte_action_valider";

    public static String MVC_ACTION_COMPTE     = "mvc_action_compte";
    public static String MVC_ACTION_GENERER_QRCODE     = "mvc_action_generer_qrcode";
    public static String MVC_ACTION_PERIPHERIQUE     = "mvc_action_peripherique";

    public static String BAR_MVC_COMPTE_SUPPRIMER     = "bar_mvc_compte_supprimer";
    public static String MVC_COMPTE_ACTION_MODIFIER     = "mvc_compte_action_modifier";

    public static String MVC_COMPTE_ACTION_CHANGER_MDP     = "mvc_compte_action_changer_mdp";
    public static String MVC_COMPTE_ACTION_VALIDER_CHANGEMENT_MDP     = "mvc_compte_action_valider_changement_mdp";


    /*RELECTURE*/
    public static String BAR_RELECTURE_SELECTIONNER_CAM   = "bar_relecture_selectionner_cam";
    public static String BAR_RELECTURE_SAUVEGARDE   = "bar_relecture_sauvegarde";

    public static String RELECTURE_ACTION_DATE   = "relecture_action_date";
    public static String RELECTURE_ACTION_HEURE   = "relecture_action_heure";
    public static String RELECTURE_ACTION_VALIDER_CHG_DATE   = "relecture_action_valider_chg_date";
    public static String RELECTURE_ACTION_VALIDER_CHG_HEURE   = "relecture_action_valider_chg_heure";
    public static String RELECTURE_ACTION_ANNULER_CHG_DATE   = "relecture_action_annuler_chg_date";
    public static String RELECTURE_ACTION_ANNULER_CHG_HEURE   = "relecture_action_annuler_chg_heure";
    /**
     * relecture_timeline_double_tap, _pinch and _drag are different strings from
     * screenview_double_tap, screenview_pinch_zoom and the screenview_drag_ values, so each prefix
     * is counted under its own event name.
     */
    public static String RELECTURE_TIMELINE_DOUBLE_TAP   = "relecture_timeline_double_tap";
    public static String RELECTURE_TIMELINE_PINCH   = "relecture_timeline_pinch";
    public static String RELECTURE_TIMELINE_DRAG   = "relecture_timeline_drag";
    public static String RELECTURE_NOUVELLE_RECHERCHE   = "relecture_nouvelle_recherche";
    public static String RELECTURE_RECHERCHE_COMPLEMENTAIRE   = "relecture_recherche_complementaire";
    public static String RELECTURE_ACTION_LIRE   = "relecture_action_lire";
    public static String RELECTURE_ACTION_PRECEDANT   = "relecture_action_precedant";
    public static String RELECTURE_ACTION_SUIVANT   = "relecture_action_suivant";
    public static String RELECTURE_ACTION_HD   = "relecture_action_HD";
    public static String RELECTURE_ACTION_SON   = "relecture_action_son";
    public static String RELECTURE_ACTION_PHOTO   = "relecture_action_photo";
    public static String RELECTURE_ACTION_DIAPORAMA   = "relecture_action_diaporama";
    public static String RELECTURE_ACTION_STOP   = "relecture_action_stop";
    public static String RELECTURE_BASCULER_PAYSAGE   = "relecture_basculer_paysage";

    /*PERIPHERIQUES*/




    public static String BAR_PERIPH_SYNCHRO_MVC     = "bar_periph_synchro_mvc";
    public static String BAR_PERIPH_MVC     = "bar_periph_mvc";
    public static String BAR_PERIPH_TOUT_SUPPRIMER     = "bar_periph_tout_supprimer";

    public static String BAR_PERIPH_AIDE     = "bar_periph_aide";
    public static String BAR_PERIPH_AJOUTER_DEMO     = "bar_periph_ajouter_demo";



    public static String PERIPH_ACTION_AJOUTER_DEMO     = "periph_action_ajouter_demo";
    public static String PERIPH_ACTION_LANCER_DIRECT     = "periph_action_lancer_direct";
    public static String PERIPH_ACTION_BUT_SUPPRIMER     = "periph_action_but_supprimer";
    public static String PERIPH_ACTION_BUT_MODIFIER     = "periph_action_but_modifier";
    public static String PERIPH_ACTION_CARD_MODIFIER     = "periph_action_card_modifier";

    public static String PERIPH_ACTION_NOUVEAU     = "periph_action_nouveau";
    public static String PERIPH_ACTION_SE_CONNECTER     = "periph_action_se_connecter";
    public static String PERIPH_ACTION_CLIC_SUR_ICONE_GAUCHE     = "periph_action_clic_sur_icone_gauche";
    public static String PERIPH_ACTION_SYNCHRONISER     = "periph_action_synchroniser";

    public static String BAR_TYPE_PERIPH_SCAN_BARCODE     = "bar_type_periph_scan_barcode";
    public static String SCAN_BARCODE_OK     = "scan_barcode_ok";

    /**
     * Ten type_periph_selection_ values. Each keeps its G-prefixed code in upper case (G2018,
     * G2016, G2013, G2008), while the suffix after it is lower case (nvr, dvr) or camel case
     * (cameraIP); RTSP and ONVIF stay upper case. None of them can be derived from the constant
     * name by lower-casing.
     */
    public static String TYPE_PERIPH_SELECTION_G2018_NVR     = "type_periph_selection_G2018_nvr";
    public static String TYPE_PERIPH_SELECTION_G2016_NVR     = "type_periph_selection_G2016_nvr";
    public static String TYPE_PERIPH_SELECTION_G2013_NVR     = "type_periph_selection_G2013_nvr";
    public static String TYPE_PERIPH_SELECTION_G2013_DVR     = "type_periph_selection_G2013_dvr";
    public static String TYPE_PERIPH_SELECTION_G2008_DVR     = "type_periph_selection_G2008_dvr";
    public static String TYPE_PERIPH_SELECTION_G2018_CAMERA_IP     = "type_periph_selection_G2018_cameraIP";
    public static String TYPE_PERIPH_SELECTION_G2016_CAMERA_IP     = "type_periph_selection_G2016_cameraIP";
    public static String TYPE_PERIPH_SELECTION_G2013_CAMERA_IP     = "type_periph_selection_G2013_cameraIP";
    public static String TYPE_PERIPH_SELECTION_RTSP     = "type_periph_selection_RTSP";
    public static String TYPE_PERIPH_SELECTION_ONVIF     = "type_periph_selection_ONVIF";

    public static String EDIT_PERIPH_ACTION_MODIFIER     = "edit_periph_action_modifier";
    public static String EDIT_PERIPH_ACTION_CREER     = "edit_periph_action_creer";
    public static String EDIT_PERIPH_ACTION_AIDE_IP     = "edit_periph_action_aide_ip";
    public static String EDIT_PERIPH_ACTION_AIDE_PORT     = "edit_periph_action_aide_port";
    public static String EDIT_PERIPH_ACTION_AIDE_MDP     = "edit_periph_action_aide_mdp";
    public static String EDIT_PERIPH_ACTION_TESTER     = "edit_periph_action_tester";

    public static String CHANGER_PORT_AUTO_OUI     = "changer_port_auto_oui";
    public static String CHANGER_PORT_AUTO_NON     = "changer_port_auto_non";

    /*Debug*/
    public static String BUG_BDD_NON_INITIALISE = "bug_BDD_non_initialise";




    /**
     * Sends the event with no parameters. Every failure path is silent. A null context, an
     * application that is not MyDallevoApplication, a null analytics field or a null event name each
     * make the call do nothing. Callers can therefore use it from any screen without their own
     * checks.
     */
    public static void logEvent(Context context, String evenement){
        // instanceof is false for null, so a Context whose getApplicationContext() returns null
        // also falls through here silently instead of throwing.
        if(context!=null && (context.getApplicationContext() instanceof MyDallevoApplication)){
            if(((MyDallevoApplication) context.getApplicationContext()).analytics!=null && evenement!=null) {
                ((MyDallevoApplication) context.getApplicationContext()).analytics.logEvent(evenement,null);
            }
        }
    }

    /**
     * Sends evenement with a one-entry Bundle mapping "action" to zone, under the same guards as
     * logEvent, so it is silent on a null context, another application class, missing analytics or
     * a null event name. zone itself is not checked, and Bundle.putString stores a null value as
     * given. For example, logAction(ctx, DIRECT_ACTION_HD, zone) sends the event
     * "direct_action_HD" with its action parameter set to zone.
     */
    public static void logAction(Context context, String evenement, String zone){
        if(context!=null && (context.getApplicationContext() instanceof MyDallevoApplication)){
            if(((MyDallevoApplication) context.getApplicationContext()).analytics != null && evenement!=null) {
                // The Bundle is created only after the guards pass, so nothing is allocated when
                // the event is dropped.
                Bundle bundle = new Bundle();
                // The key "action" is a fixed literal; anything reading this parameter must use
                // the same spelling.
                bundle.putString("action", zone);
                ((MyDallevoApplication) context.getApplicationContext()).analytics.logEvent(evenement, bundle);
            }
        }
    }

    /**
     * Same as logAction except that the single parameter is stored under "etat" and taken from
     * etat. A null etat is stored as a null value and does not stop the send; only a null
     * evenement does.
     */
    public static void logState(Context context, String evenement, String etat){
        if(context!=null && (context.getApplicationContext() instanceof MyDallevoApplication)){
            if(((MyDallevoApplication) context.getApplicationContext()).analytics != null && evenement!=null) {
                Bundle bundle = new Bundle();
                bundle.putString("etat", etat);
                ((MyDallevoApplication) context.getApplicationContext()).analytics.logEvent(evenement, bundle);
            }
        }
    }




}
