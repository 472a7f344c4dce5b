/*
 * Central configuration and start-up hub for the app. A single eagerly created AppManager holds
 * per-build feature flags as static fields and per-run state as instance fields. onCreate needs
 * the application and plugin codes to be set before it runs. It registers the Application with
 * Settings, sets up cookies, login, the URL scheme and hardware probes, then lets setOptions
 * overwrite the static flags before it sets the search name, error reporting, the first-launch
 * flag, push and preloading. launchPlugin sets the codes, runs onCreate and opens either one
 * stored circuit or the portal, while getSingleGameID and getStartingCircuitId decide which
 * circuit counts as the starting one.
 */
package com.oblavan.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.oblavan.base.components.SplashViewActivity;
import com.oblavan.base.libinterface.FuretutilsLibInterface;
import com.oblavan.base.network.CircuitDownloader;
import com.oblavan.base.network.PreloadManager;
import com.oblavan.base.push.PushManager;
import com.oblavan.furetutils.WebkitCookieManagerProxy;
import com.oblavan.furetutils.libinterface.LibManager;
import com.oblavan.utils.JDPEventLogger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.net.CookieHandler;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.acra.ACRA;

/**
 * Static fields are shared by every caller and keep their values across onCreate calls, because
 * setOptions only assigns them and never restores the defaults. Instance fields belong to the one
 * INSTANCE that getInstance returns.
 */
public class AppManager {
	
	/**
	 * Defaults to true, and setOptions only ever assigns true to it, so nothing in this class
	 * turns it off.
	 */
	public static boolean REPORT_GAME_PROGRESS = true;

	/**
	 * Turned on by setOptions for the FURET3 code and by the branches that also reconfigure the
	 * FURET3_SHOW_* flags; one of those branches sets it back to false explicitly.
	 */
	public static boolean FURET3_APP = false;
	/**
	 * These display flags keep their defaults (catalog, join, my games and join button on,
	 * combined join-and-sessions off) unless a branch rewrites them. The branches that turn
	 * FURET3_APP on, other than the one keyed on APPLICATION_FURET3, switch catalog, join and my
	 * games off and the combined entry on.
	 */
	public static boolean FURET3_SHOW_CATALOG = true;
	public static boolean FURET3_SHOW_JOIN = true;
	/**
	 * When true it takes the place of the separate join entry; the branches that set it true also
	 * set FURET3_SHOW_JOIN to false, so the two are not both on.
	 */
	public static boolean FURET3_SHOW_JOIN_AND_MYSESSIONS = false;
	public static boolean FURET3_SHOW_MYGAMES = true;
	public static boolean FURET3_SHOW_JOIN_BUTTON = true;	
	/**
	 * Set to false by the same branches that reconfigure the FURET3 portal, so those builds start
	 * the game without asking for a name.
	 */
	public static boolean FURET3_SHOW_NAME_CONFIRMATION_WHEN_LAUNCHING_THE_GAME = true;	
	/**
	 * Cleared by the plugin check at the top of setOptions. That check runs before the application
	 * branches, so a matching branch that later assigns true still wins.
	 */
	public static boolean SHOW_LEGEND_IN_CIRCUIT_LIST = true;

	/**
	 * Read in onCreate after setOptions. onCreate forces it to false for any plugin code other
	 * than PLUGIN_NO, and only when it is still true does ACRA get initialised.
	 */
	public static boolean ERROR_REPORTING = true;
	public static boolean SHOW_SEARCH_MAP = false;
	public static boolean SHOW_ABOUT = true;
	
	public static boolean SHOW_MY_LIBRARY = true;
	public static boolean SHOW_SEARCH = true;

	// MODE 'JUST ONE THING': le portail ne s'affiche pas, le jeu se lance directement
	public static String SHOW_STARTING_CIRCUIT_LANG_IDS = null; //"fr|12|en|22|it|32";
	/**
	 * Set true by many single-game branches that also set gameID; some single-game branches set it
	 * false explicitly or leave the default false.
	 */
	public static boolean DOWNLOAD_STARTING_CIRCUIT_DIRECLTY = false; 
	public static boolean SINGLE_GAME_MODE_START_DOWNLOAD_DIRECTLY = false;
	/**
	 * Static and set by almost every single-game branch. It is a separate field from the instance
	 * flag SINGLE_GAME_MODE_ONLY_IF_NOT_YET_DOWNLOADED, which is the one getSingleGameID reads.
	 */
	public static boolean SINGLE_GAME_MODE_SHOW_CIRCUIT_ONLY_WHEN_NOT_DOWNLOADED = false;
	/**
	 * Switched off only by the single-game branches that also hide the portal menu entries, search
	 * and library.
	 */
	public static boolean SINGLE_GAME_MODE_SHOW_MENU_BUTTON_ON_CIRCUIT = true;
	
	// WEBVIEW FONTS/STYLE (pour le texte affiché dans les pages)
	// pour remplacer la police par défaut, 
	// il faut ajouter une police dans les Assets
	// et lui affecter une famille police via son nom
	protected static HashMap<String,String> CUSTOM_WEBVIEW_FONTS = null;
	/**
	 * Family name paired with CUSTOM_WEBVIEW_FONTS. Each branch that sets it chooses one of the
	 * keys it has just put into that map, so the family always has a font file behind it.
	 */
	protected static String DEFAULT_FONT_FAMILY_WEBVIEW = null;
	
	// Canal du mediaPlayer pour l'audio
	protected static int DEFAULT_AUDIO_MODE = AudioManager.STREAM_MUSIC;
	
	public static boolean SHOW_GAME_TABBAR = true;
	public static boolean INVITE_RATE_APPLICATION_ON_GOOGLE_PLAY = true;
	public static boolean BACK_GAME_PASS_THROUGH_FIRST_TAB = false;
	
	/**
	 * The three portal menu flags are switched off together by the branches that also hide search
	 * and the library; the other branches assign them true again.
	 */
	public static boolean SHOW_PORTAL_MENU_UPDATE = true;
	public static boolean SHOW_PORTAL_MENU_RESTART = true;
	public static boolean SHOW_PORTAL_MENU_DELETE = true;
	
	public static boolean SHOW_SEARCH_BAR_IN_BAG = false;
	/**
	 * Set to true only by the test branch; every other configuration keeps the default false.
	 */
	public static boolean BAG_SEARCH_RETURNS_OBJECTS_CONTAINING_ALL_KEYWORDS = false;
	public static boolean BAG_SEARCH_FROM_FOLDER_SEARCH_THE_FOLDER_OBJECTS_ONLY = false;
	
	public static boolean CHECK_CIRCUIT_UPDATE_WHEN_LAUNCHED = true;
	public static boolean PROCESS_STARTING_CIRCUITS_LIST = true;
	/**
	 * Float number of seconds. The branches choose whole values from 1 to 4, for example 3 for
	 * most configurations and 4 for two of them.
	 */
	public static float APP_SPLASHSCREEN_DURATION_SECONDS = 2;
	
	// Diversity Scan Mode
	public static boolean MODE_DIVERSITY_SCAN = false;
	public static boolean PROPOSE_RETRY_WHEN_CIRCUIT_DOWNLOAD_FAILED = true;
	
	// Hauteur du menu NavBar de la page de liste des jeux
	public static int NAV_BAR_HEIGHT = 50;
	public static int NAV_BAR_BUTTONS_HEIGHT = 35;
	public static int LIST_CELL_HEIGHT = 82;
	public static int LIST_CIRCUIT_CELL_HEIGHT = 144;
	// Hauteur de la liste d'options du jeu
	public static int OPTIONS_ITEM_HEIGHT = 62;
	public static int SHOW_RIDDLES_ITEM_HEIGHT = 40;
	
	// back d'android avec la liste de jeux
	public static boolean CAN_QUIT_APP_WITH_BACK = false;
	public static boolean SHOW_NAVBAR_RIDDLES_LSIT_BUTTON_ON_MAP = false;
	/**
	 * Turned on only by two branches: the one keyed on APPLICATION_JURA and the test branch.
	 */
	public static boolean SHOW_NAVBAR_OPTIONS_BUTTON_IN_MAP = false;
	
	public static int GAME_PAGE_MAP_BUTTON_WIDTH  = 100;
	public static int GAME_PAGE_MAP_BUTTON_HEIGHT = 100;
	public static int GAME_PAGE_MARGIN = 25;

	// pour lancer un tutoriel automatique au lancement de l'application
	protected static boolean LAUNCH_APPLICATION_TUTO_EVERY_LAUNCH = false;

	// Barre de progression pendant l'installation d'un circuit
	public static int WAIT_PROGRESSBAR_HEIGHT = 15;
	/**
	 * Fraction of the screen width, so 0.6 means 60 %. One branch widens it to 0.9, while several
	 * others assign 0.6 again.
	 */
	public static float WAIT_PROGRESSBAR_WIDTH_SCREEN_RATIO = 0.6f;
	/**
	 * Percentage of the screen height, measured from the top edge. The branches move it between 37
	 * and 95; for example 75 places the bar three quarters of the way down.
	 */
	public static int WAIT_PROGRESSBAR_POSITION_PERCENT_OF_SCREEN_HEGHT_FROM_THE_TOP = 50;
	
	public static boolean GAME_SPLASH_SCREEN_DONT_SHOW_IF_NOT_DEFINED_IN_GAME = true;
	
	public static boolean SHOW_AUTO_TUTO_ONLY_ONCE_FOR_APP_LIFE_TIME = true;

	/**
	 * Set to true by many single-game and FURET3-style branches; no assignment in this class sets
	 * it back to false.
	 */
	public static boolean DONT_SHOW_LINK_RIDDLE_STATE = false;
	
	public static boolean WHEN_LAUNCH_MAP_FROM_BAG_SHOW_ONLY_MARKERS_FROM_CURRENT_LIST_SHOWN_IN_BAG = false;
	
	/**
	 * In milliseconds: 5 * 60 * 1000 = 300000, which is five minutes. The branches that shorten it
	 * use 5 * 1000 = 5000, which is five seconds.
	 */
	public static long ADVANCED_AR_TARGET_LOST_VIDEO_TIMEOUT = 5 * 60 * 1000L; // 5 min

	/**
	 * Layout resource name for a circuit row, held as a string. The FURET3-style branches, and one
	 * single-game branch, switch it to jdp_gamesf3row.
	 */
	public static String CIRCUIT_CELL_LAYOUT = "jdp_gamesrow";
	
	/**
	 * The three unlock message image names stay null unless a branch assigns the jdp_unlock_*
	 * resource names. The branches always assign all three together, never just one.
	 */
	public static String DEFAULT_UNLOCK_DELAYED_MESSAGE_IMAGE = null;
	public static String DEFAULT_UNLOCK_STILL_DELAYED_MESSAGE_IMAGE = null;
	public static String DEFAULT_UNLOCKED_AFTER_DELAY_MESSAGE_IMAGE  = null;

	/**
	 * Set to true by the FURET3-style branches and by the test branch. blockPlay shows the
	 * matching popup but does not read this flag itself.
	 */
	public static boolean BLOCK_PLAY_WHEN_CIRCUIT_DISABLED = false;
	
	public static boolean HIDE_CLASSIC_ANNOTATIONS_ON_OFFLINEMAP0_WHEN_THERE_ARE_ANNOTATIONS_TO_OFFLINEMAPS = true;
	public static boolean OFFLINEMAP_DONT_REMEMBER_ZOOMS = true;
	
	public static boolean SHOW_DIRECTIONS_BUTTON_ON_MAP_WHEN_MARKER_SELECTED = false;
	public static boolean OFFLINE_MAPS_NO_FINGER_SWIPE = true;
	
	// délai du push local en minutes (1 semaine = 10080), -1 si aucun
	public static int LOCAL_PUSH_DELAY = -1;
	
	/**
	 * Float delay. Only one branch raises it to 2.0; another assigns the default 1 again.
	 */
	public static float IMD_WIN_POPUP_DELAY = 1;
	
	public static boolean KEEP_PROGRESS_CHECK_WHEN_UPDATE_CIRCUIT = true;
	
	// constantes utilisées par le serveur
	public static int APPLICATION_UNKNOWN = 0;
	/**
	 * Each application code is an index into baseSearchAppNames: onCreate reads
	 * baseSearchAppNames[application], so a new code has to take the next number and its search
	 * name has to be appended at the same position. The fields are not final, so setOptions
	 * compares against whatever value they hold when it runs.
	 */
	public static int APPLICATION_JEUDEPISTE = 1;
	public static int APPLICATION_VERSAILLES = 2;
	public static int APPLICATION_SETE = 3;
	public static int APPLICATION_POITIERS = 4;
	public static int APPLICATION_DINANT = 5;
	public static int APPLICATION_GRASSE = 6;
	public static int APPLICATION_BALADAZUR = 7;
	public static int APPLICATION_VERAZANE = 8;
	public static int APPLICATION_CG87 = 9; 
	public static int APPLICATION_AVESNOIS = 10;
	public static int APPLICATION_ALSACE = 11;
	public static int APPLICATION_FURET2 = 12;
	public static int APPLICATION_FURET3 = 13;
	public static int APPLICATION_7PIERRES_FR = 14;
	public static int APPLICATION_7PIERRES_NL = 15;
	public static int APPLICATION_AVENTURES_LEGENDAIRES = 16;
	public static int APPLICATION_YVOIR = 17;
	public static int APPLICATION_FALAEN = 18;
	public static int APPLICATION_HASTIERE = 19;
	public static int APPLICATION_ANHEE = 20;
	public static int APPLICATION_FANTOME_DINANT = 21;
	public static int APPLICATION_TOURAINE_SUD = 22;
	public static int APPLICATION_CHAPEAU_A_PLUMES = 23;
	public static int APPLICATION_CANAL_MIDI = 24;
	public static int APPLICATION_CHARANCE = 25;
	public static int APPLICATION_FLORE = 26;
	public static int APPLICATION_AVANT_SCENE = 27;
	public static int APPLICATION_ELF = 28;
	public static int APPLICATION_MEAUX = 29;	
	public static int APPLICATION_CG62 = 30;
	public static int APPLICATION_GENETHON = 31;
	public static int APPLICATION_WELCOMEAPP = 32;
	public static int APPLICATION_PETV = 33;
	public static int APPLICATION_VDS = 34;
	public static int APPLICATION_APEC = 35;
	public static int APPLICATION_FURETVENT = 36;
	public static int APPLICATION_EUROPARIS = 37;
	public static int APPLICATION_MARQUEYSSAC = 38;
	public static int APPLICATION_CASA = 39;
	public static int APPLICATION_MICROPOLIS = 40;
	public static int APPLICATION_MICROPOLISEN = 41;
	public static int APPLICATION_APPTEST = 42;
	public static int APPLICATION_EIFFAGE = 43;
	public static int APPLICATION_SOCGE = 44;
	public static int APPLICATION_ACCORDIA = 45;
	public static int APPLICATION_ALLIANZ = 46;
	public static int APPLICATION_MERVILLE = 47;
	public static int APPLICATION_PLAISIR = 48;
	public static int APPLICATION_PILAT = 49;
	public static int APPLICATION_BOXCHATEAU = 50;
	public static int APPLICATION_GRANDEMOTTE = 51;
	public static int APPLICATION_ATLANTIC = 52;
	public static int APPLICATION_ONFARBOGUIDE = 53;
	public static int APPLICATION_LAPOSTE = 54;
	public static int APPLICATION_SNCF = 55;
	public static int APPLICATION_EDF = 56;
	public static int APPLICATION_ONFVERSAILLES = 57;
	public static int APPLICATION_BOXGOURMANDE = 58;
	public static int APPLICATION_AIRLIQUIDE = 59;
	public static int APPLICATION_BOUYGUESRA = 60;
	public static int APPLICATION_PLOUFPLOUF = 61;
	public static int APPLICATION_BANQUEPALATINE = 62;
	public static int APPLICATION_BYESSCAN = 63;
	public static int APPLICATION_ALBI = 64;
	public static int APPLICATION_DAHERRA = 65;
	public static int APPLICATION_DAHERWELCOME = 66;
	public static int APPLICATION_ACCENTURE = 67;
	public static int APPLICATION_MODIS = 68;
	public static int APPLICATION_LAPOSTEWELCOME = 69;
	public static int APPLICATION_OCWS = 70;
	public static int APPLICATION_GROUPAMA = 71;
	public static int APPLICATION_BANQUEPOSTALE = 72;
	public static int APPLICATION_EXPLEO = 73;
	public static int APPLICATION_MILLEBORNES = 74;
	public static int APPLICATION_INTERREG = 75;
	public static int APPLICATION_CREDITDUNORD = 76;
	public static int APPLICATION_VALLEEDESLEGENDES = 77;
	public static int APPLICATION_MONTBELIARD = 78;
	public static int APPLICATION_RENTOKIL = 79;
	public static int APPLICATION_PAPILLON = 80;
	public static int APPLICATION_CNAM = 81;
	public static int APPLICATION_CNP = 82;
	public static int APPLICATION_NOIRMOUTIER = 83;
	public static int APPLICATION_PSA = 84;
	public static int APPLICATION_ORNE = 85;
	public static int APPLICATION_WELCOMBACK = 86;
	public static int APPLICATION_BOUYGUESCPI = 87;
	public static int APPLICATION_BOUYGUESREP = 88;
	public static int APPLICATION_OLONNE = 89;	
	public static int APPLICATION_BERGERATMONNOYEUR = 90;
	public static int APPLICATION_CEHDFLAW = 91;
	public static int APPLICATION_NORMANDIEVEXIN = 92;
	public static int APPLICATION_SIEMENS = 93;
	public static int APPLICATION_CEHDFWA = 94;
	public static int APPLICATION_ARRIBAS = 95;
	public static int APPLICATION_PIF = 96;
	public static int APPLICATION_INTERMARCHE = 97;
	public static int APPLICATION_FFCK = 98;
	public static int APPLICATION_TIPEE= 99;
	public static int APPLICATION_TUTO = 100;
	public static int APPLICATION_VENDEE = 101;
	public static int APPLICATION_JURA = 102;
	public static int APPLICATION_BOLLORELOGISTICS = 103;
	
	/**
	 * Search names indexed by application code: 104 entries for codes 0 to 103. For example,
	 * APPLICATION_SETE = 3 selects "sete". A code outside that range makes the lookup in onCreate
	 * throw ArrayIndexOutOfBoundsException.
	 */
	public static String baseSearchAppNames[] = new String[] { 
		"UNKNOWN",
		"furet",
		"versailles",
		"sete",
		"poitiers",
		"dinant",
		"grasse",
		"Baladazur",
		"verazane", 
		"cg87",
		"pnravesnois",
		"alsace",
		"furet2",
		"furet3",
		"sermentfr",
		"sermentnl",
		"aventureslegendaires",
		"dinantyvoir",
		"dinantfalaen",
		"dinanthastiere",
		"dinantanhee",
		"dinantfantome",
		"tourainesud",
		"chapeauaplumes",
		"canalmidi",
		"charance",
		"flore",
		"avantscene",
		"elf",
		"meaux",
		"cg62",
		"genethon",
		"welcomeapp",
		"petv",
		"vds",
		"apec",
		"furetvent",
		"europaris",
		"marqueyssac",
		"casa",
		"micropolis",
		"micropolisen",
		"apptest",
		"eiffage",
		"socge",
		"accordia",
		"allianz",
		"merville",
		"plaisir",
		"pilat",
		"boxchateau",
		"grandemotte",
		"atlantic",
		"onfarboguide",
		"laposte",
		"sncf",
		"edf",	
		"onfversailles",
		"boxgourmande",
		"airliquide",
		"bouyguesra",
		"ploufplouf",
		"banquepalatine",
		"byes",
		"albi",
		"daherra",
		"daherwelcome",
		"accenture",
		"modis",
		"lapostewelcome",
		"ocws",
		"groupama",
		"banquepostale",
		"expleo",
		"millebornes",
		"interreg",
		"creditdunord",
		"valleedeslegendes",
		"montbeliard",
		"rentokil",
		"papillon",
		"cnam",
		"cnp",
		"noirmoutier",
		"psa",
		"orne",		
		"welcomback",
		"bouyguescpi",
		"bouyguesrep",
		"olonne",
		"bergeratmonnoyeur",
		"cehdflaw",
		"normandievexin",
		"siemens",
		"cehdfwa",
		"arribas",
		"pif",
		"intermarche",
		"ffck",
		"tipee",
		"tuto",
		"vendee",
		"jura",
		"bollorelogistics",
	};

	
	// constantes utilisées par le serveur
	public static int PLUGIN_NO = 0;
	/**
	 * Plugin codes are compared with the plugin field. Any value other than PLUGIN_NO makes
	 * isPlugin true and disables error reporting in onCreate.
	 */
	public static int PLUGIN_TEST = 1;
	public static int PLUGIN_ABUDABI = 2;

	/**
	 * Holds "UNKNOWN" until onCreate runs. onCreate empties it and then, because it is empty,
	 * fills it with the host package name, so anything that reads it before onCreate sees the
	 * placeholder.
	 */
	public static String PACKAGE_BASE = "UNKNOWN";

	/**
	 * Created eagerly when the class loads, so getInstance needs no locking and always returns
	 * this same object.
	 */
	private static final AppManager INSTANCE = new AppManager();
	
	/**
	 * Each map describes one drawer entry using the keys icon_resource, title_resource,
	 * action_type and action_url, which getMenuItems reads. null means no extra entries.
	 */
	public static ArrayList<HashMap<String,String>> ADDITIONAL_OPTIONS;
	
	/**
	 * These three are filled in onCreate from the package manager's feature list and are false
	 * until it runs.
	 */
	protected boolean cameraAvailable;
	protected boolean locationAvailable;
	protected boolean compassAvailable;

	/**
	 * -1 means no single circuit. launchPlugin stores the caller's value before onCreate, and any
	 * setOptions branch that assigns gameID replaces that value afterwards.
	 */
	protected int gameID = -1;
	/**
	 * When true, getSingleGameID(true) returns -1 as soon as the starting circuit is owned and
	 * downloaded, which sends launchPlugin to the portal.
	 */
	protected boolean SINGLE_GAME_MODE_ONLY_IF_NOT_YET_DOWNLOADED = false;

	public boolean forceAudioModeNormal = false;

	/**
	 * Application code for this run. It selects the setOptions branch and the search name, so it
	 * has to be assigned before onCreate.
	 */
	public int application = APPLICATION_UNKNOWN;
	public int plugin = PLUGIN_NO;
	
	/**
	 * Empty until onCreate copies the search name that matches the application code.
	 */
	public String search_application = "";
	/**
	 * Read in onCreate from the manifest meta-data key url_scheme_info; it becomes empty when the
	 * package lookup fails.
	 */
	public String urlScheme = "";
	
	/**
	 * True only in a process whose stored settings had no firstLaunch entry yet. onCreate then
	 * stores false, so later starts read false.
	 */
	protected boolean firstLaunch = true;
	
	/**
	 * Language-to-circuit map that getStartingCircuitId parses from SHOW_STARTING_CIRCUIT_LANG_IDS
	 * on first use and then reuses. Changing the string afterwards does not rebuild it.
	 */
	protected HashMap<String, Integer> langCircuits = null;
	
	/**
	 * Private so that INSTANCE stays the only object. application and plugin start as
	 * APPLICATION_UNKNOWN and PLUGIN_NO until someone assigns them.
	 */
	private AppManager() {
	}

	public static AppManager getInstance() {
		return INSTANCE;
	}
	
	/**
	 * Overrides the static defaults for the current plugin and application codes. Each test is a
	 * separate if, not an else-if, so the plugin check, the FURET3 check and the matching
	 * application branch can all apply, with later assignments winning. It never resets anything,
	 * so running it again after changing application leaves the previous branch's flags in place.
	 * Branches that assign gameID overwrite the value launchPlugin stored.
	 */
	private void setOptions() {
		// Runs first, so it acts only as a default for the legend flag: an application branch
		// further down that assigns SHOW_LEGEND_IN_CIRCUIT_LIST replaces it.
		if (plugin == AppManager.PLUGIN_ABUDABI) {
			SHOW_LEGEND_IN_CIRCUIT_LIST = false;
		}
		
		// Only turns FURET3_APP on. The FURET3_SHOW_* flags keep their defaults here, so catalog,
		// join and my games remain visible for this code.
		if (application == AppManager.APPLICATION_FURET3) {
			FURET3_APP = true;
		}

		// Single-game setup in which the language string overrides gameID. On a device whose
		// language is fr, getStartingCircuitId returns 2020; any other language falls back to
		// 2172. The starting circuit is downloaded directly and the legend is hidden.
		if (application == AppManager.APPLICATION_MARQUEYSSAC) {
			CAN_QUIT_APP_WITH_BACK=false;
			SHOW_PORTAL_MENU_UPDATE = true;
			SHOW_PORTAL_MENU_RESTART = true;
			SHOW_PORTAL_MENU_DELETE = true;
			SHOW_NAVBAR_RIDDLES_LSIT_BUTTON_ON_MAP = false;
			REPORT_GAME_PROGRESS = true;

			SHOW_MY_LIBRARY = true;
			SHOW_ABOUT = false;
			SHOW_SEARCH = true;
			SHOW_SEARCH_MAP = false;

			SHOW_LEGEND_IN_CIRCUIT_LIST = false;

			gameID = 2172;
			SHOW_STARTING_CIRCUIT_LANG_IDS = "fr|2020";
			SINGLE_GAME_MODE_SHOW_CIRCUIT_ONLY_WHEN_NOT_DOWNLOADED = true;
			DOWNLOAD_STARTING_CIRCUIT_DIRECLTY = true;
			APP_SPLASHSCREEN_DURATION_SECONDS = 3;
			GAME_SPLASH_SCREEN_DONT_SHOW_IF_NOT_DEFINED_IN_GAME = true;
		}
		// Portal configuration with no gameID, so getSingleGameID gives -1 unless Settings holds a
		// dynamic id. It shows the search map and places the progress bar 83 % of the screen
		// height from the top.
		if (application == AppManager.APPLICATION_JEUDEPISTE) {
			SHOW_PORTAL_MENU_UPDATE = true;
			SHOW_PORTAL_MENU_RESTART = true;
			SHOW_PORTAL_MENU_DELETE = true;
			REPORT_GAME_PROGRESS = true;
			
			SHOW_MY_LIBRARY = true;
			SHOW_ABOUT = false;
			SHOW_SEARCH = true;
			SHOW_SEARCH_MAP = true;
			SHOW_SEARCH_BAR_IN_BAG = false;
			
			SHOW_LEGEND_IN_CIRCUIT_LIST = true;
			
			APP_SPLASHSCREEN_DURATION_SECONDS = 3;
			GAME_SPLASH_SCREEN_DONT_SHOW_IF_NOT_DEFINED_IN_GAME = true;
			PROPOSE_RETRY_WHEN_CIRCUIT_DOWNLOAD_FAILED = true;
			WAIT_PROGRESSBAR_POSITION_PERCENT_OF_SCREEN_HEGHT_FROM_THE_TOP = 83;
		}
		// Portal configuration close to the defaults; it only hides About and the search map and
		// stretches the splash to 3 seconds.
		if (application == AppManager.APPLICATION_FLORE) {
			CAN_QUIT_APP_WITH_BACK=false;
			SHOW_PORTAL_MENU_UPDATE = true;
			SHOW_PORTAL_MENU_RESTART = true;
			SHOW_PORTAL_MENU_DELETE = true;
			REPORT_GAME_PROGRESS = true;
			SHOW_MY_LIBRARY = true;
			SHOW_ABOUT = false;
			SHOW_SEARCH = true;
			SHOW_SEARCH_MAP = false; 
			SHOW_SEARCH_BAR_IN_BAG = false;
			SHOW_LEGEND_IN_CIRCUIT_LIST = true;
			APP_SPLASHSCREEN_DURATION_SECONDS = 3;
			GAME_SPLASH_SCREEN_DONT_SHOW_IF_NOT_DEFINED_IN_GAME = true;
			PROPOSE_RETRY_WHEN_CIRCUIT_DOWNLOAD_FAILED = true;
		}
		// Portal configuration with the search map on and About off; the progress bar stays at its
		// default position.
		if (application == AppManager.APPLICATION_VERAZANE) {
			SHOW_PORTAL_MENU_UPDATE = true;
			SHOW_PORTAL_MENU_RESTART = true;
			SHOW_PORTAL_MENU_DELETE = true;
			REPORT_GAME_PROGRESS = true;
			SHOW_MY_LIBRARY = true;
			SHOW_ABOUT = false;
			SHOW_SEARCH = true;
			SHOW_SEARCH_MAP = true;
			SHOW_SEARCH_BAR_IN_BAG = false;
			SHOW_LEGEND_IN_CIRCUIT_LIST = true;
			APP_SPLASHSCREEN_DURATION_SECONDS = 3;
			GAME_SPLASH_SCREEN_DONT_SHOW_IF_NOT_DEFINED_IN_GAME = true;
			PROPOSE_RETRY_WHEN_CIRCUIT_DOWNLOAD_FAILED = true;
		}
		// Single-game setup with gameID 2391 and no language string, so getStartingCircuitId
		// returns 2391 whatever the device language. The progress bar is made thinner (8), wider
		// (0.9 of the screen) and lower (95 % from the top).
		if (application == AppManager.APPLICATION_VERSAILLES) { 
			SHOW_PORTAL_MENU_UPDATE = true;
			SHOW_PORTAL_MENU_RESTART = true;
			SHOW_PORTAL_MENU_DELETE = true;
			REPORT_GAME_PROGRESS = true;
			SHOW_MY_LIBRARY = true;
			SHOW_ABOUT = true;
			SHOW_SEARCH = true;
			SHOW_SEARCH_MAP = false;
			SHOW_SEARCH_BAR_IN_BAG = false;
			SHOW_LEGEND_IN_CIRCUIT_LIST = true;
			SHOW_AUTO_TUTO_ONLY_ONCE_FOR_APP_LIFE_TIME = true;
			PROPOSE_RETRY_WHEN_CIRCUIT_DOWNLOAD_FAILED = true;
			
			APP_SPLASHSCREEN_DURATION_SECONDS = 2;
			gameID = 2391;
			SINGLE_GAME_MODE_SHOW_CIRCUIT_ONLY_WHEN_NOT_DOWNLOADED = true;
			DOWNLOAD_STARTING_CIRCUIT_DIRECLTY = true;
			WAIT_PROGRESSBAR_POSITION_PERCENT_OF_SCREEN_HEGHT_FROM_THE_TOP = 95;
			WAIT_PROGRESSBAR_HEIGHT = 8;
			WAIT_PROGRESSBAR_WIDTH_SCREEN_RATIO = 0.9f;
		}
		// Portal configuration that, unlike most, turns on the search bar in the bag together with
		// the search map.
		if (application == AppManager.APPLICATION_AVESNOIS) {
			SHOW_PORTAL_MENU_UPDATE = true;
			SHOW_PORTAL_MENU_RESTART = true;
			SHOW_PORTAL_MENU_DELETE = true;
			REPORT_GAME_PROGRESS = true;
			SHOW_MY_LIBRARY = true;
			SHOW_ABOUT = false;
			SHOW_SEARCH = true;
			SHOW_SEARCH_MAP = true;
			SHOW_SEARCH_BAR_IN_BAG = true;
			SHOW_LEGEND_IN_CIRCUIT_LIST = true;
			APP_SPLASHSCREEN_DURATION_SECONDS = 3;
			GAME_SPLASH_SCREEN_DONT_SHOW_IF_NOT_DEFINED_IN_GAME = true;
			PROPOSE_RETRY_WHEN_CIRCUIT_DOWNLOAD_FAILED = true;
		}
		// Same choices as the previous branch, except that the progress bar sits 82 % of the
		// screen height from the top.
		if (application == AppManager.APPLICATION_TOURAINE_SUD) {
			SHOW_PORTAL_MENU_UPDATE = true;
			SHOW_PORTAL_MENU_RESTART = true;
			SHOW_PORTAL_MENU_DELETE = true;
			REPORT_GAME_PROGRESS = true;
			SHOW_MY_LIBRARY = true;
			SHOW_ABOUT = false;
			SHOW_SEARCH = true;
			SHOW_SEARCH_MAP = true;
			SHOW_SEARCH_BAR_IN_BAG = true;
			SHOW_LEGEND_IN_CIRCUIT_LIST = true;
			APP_SPLASHSCREEN_DURATION_SECONDS = 3;
			GAME_SPLASH_SCREEN_DONT_SHOW_IF_NOT_DEFINED_IN_GAME = true;
			PROPOSE_RETRY_WHEN_CIRCUIT_DOWNLOAD_FAILED = true;
			WAIT_PROGRESSBAR_POSITION_PERCENT_OF_SCREEN_HEGHT_FROM_THE_TOP = 82;
		}		
		// Portal configuration that keeps About visible and hides the search map.
		if (application == AppManager.APPLICATION_SETE) {	
			SHOW_PORTAL_MENU_UPDATE = true;
			SHOW_PORTAL_MENU_RESTART = true;
			SHOW_PORTAL_MENU_DELETE = true;
			REPORT_GAME_PROGRESS = true;
			SHOW_MY_LIBRARY = true;
			SHOW_ABOUT = true;
			SHOW_SEARCH = true;
			SHOW_SEARCH_MAP = false;
			SHOW_SEARCH_BAR_IN_BAG = false;
			SHOW_LEGEND_IN_CIRCUIT_LIST = true;
			APP_SPLASHSCREEN_DURATION_SECONDS = 3;
			GAME_SPLASH_SCREEN_DONT_SHOW_IF_NOT_DEFINED_IN_GAME = true;
			PROPOSE_RETRY_WHEN_CIRCUIT_DOWNLOAD_FAILED = true;
		}
		// Single-game setup with gameID 2488 that downloads it directly. About stays visible, and
		// with no language string the id does not depend on the locale.
		if (application == AppManager.APPLICATION_MERVILLE) {	
			SHOW_PORTAL_MENU_UPDATE = true;
			SHOW_PORTAL_MENU_RESTART = true;
			SHOW_PORTAL_MENU_DELETE = true;
			REPORT_GAME_PROGRESS = true;
			SHOW_MY_LIBRARY = true;
			SHOW_ABOUT = true;
			SHOW_SEARCH = true;
			SHOW_SEARCH_MAP = false;
			SHOW_SEARCH_BAR_IN_BAG = false;
			SHOW_LEGEND_IN_CIRCUIT_LIST = true;
			PROPOSE_RETRY_WHEN_CIRCUIT_DOWNLOAD_FAILED = true;
			
			APP_SPLASHSCREEN_DURATION_SECONDS = 3;
			gameID = 2488;
			SINGLE_GAME_MODE_SHOW_CIRCUIT_ONLY_WHEN_NOT_DOWNLOADED = true;
			DOWNLOAD_STARTING_CIRCUIT_DIRECLTY = true;
		}
		// Portal configuration with the search map on, the bag search bar off and back not
		// quitting the app.
		if (application == AppManager.APPLICATION_ALSACE) {
			CAN_QUIT_APP_WITH_BACK = false;
			SHOW_PORTAL_MENU_UPDATE = true;
			SHOW_PORTAL_MENU_RESTART = true;
			SHOW_PORTAL_MENU_DELETE = true;
			REPORT_GAME_PROGRESS = true;
			SHOW_MY_LIBRARY = true;
			SHOW_ABOUT = false;
			SHOW_SEARCH = true;
			SHOW_SEARCH_MAP = true;
			SHOW_SEARCH_BAR_IN_BAG  =false;
			SHOW_LEGEND_IN_CIRCUIT_LIST = true;
			APP_SPLASHSCREEN_DURATION_SECONDS = 3;
			GAME_SPLASH_SCREEN_DONT_SHOW_IF_NOT_DEFINED_IN_GAME = true;
			PROPOSE_RETRY_WHEN_CIRCUIT_DOWNLOAD_FAILED = true;
		}
		// Portal configuration with search but without the search map or About.
		if (application == AppManager.APPLICATION_AVANT_SCENE) {
			CAN_QUIT_APP_WITH_BACK = false;
			SHOW_PORTAL_MENU_UPDATE = true;
			SHOW_PORTAL_MENU_RESTART = true;
			SHOW_PORTAL_MENU_DELETE = true;
			REPORT_GAME_PROGRESS = true;
			SHOW_MY_LIBRARY = true;
			SHOW_ABOUT = false;
			SHOW_SEARCH = true;
			SHOW_SEARCH_MAP = false;
			SHOW_SEARCH_BAR_IN_BAG = false;
			SHOW_LEGEND_IN_CIRCUIT_LIST = true;
			APP_SPLASHSCREEN_DURATION_SECONDS = 3;
			GAME_SPLASH_SCREEN_DONT_SHOW_IF_NOT_DEFINED_IN_GAME = true;
			PROPOSE_RETRY_WHEN_CIRCUIT_DOWNLOAD_FAILED = true;
		}
		// Portal configuration with the search map on and the legend shown.
		if (application == AppManager.APPLICATION_AVENTURES_LEGENDAIRES) {
			SHOW_PORTAL_MENU_UPDATE = true;
			SHOW_PORTAL_MENU_RESTART = true;
			SHOW_PORTAL_MENU_DELETE = true;
			REPORT_GAME_PROGRESS = true;
			SHOW_MY_LIBRARY = true;
			SHOW_ABOUT = false;
			SHOW_SEARCH = true;
			SHOW_SEARCH_MAP = true;
			SHOW_SEARCH_BAR_IN_BAG = false;
			SHOW_LEGEND_IN_CIRCUIT_LIST = true;
			APP_SPLASHSCREEN_DURATION_SECONDS = 3;
			GAME_SPLASH_SCREEN_DONT_SHOW_IF_NOT_DEFINED_IN_GAME = true;
			PROPOSE_RETRY_WHEN_CIRCUIT_DOWNLOAD_FAILED = true;
		}
		// Single-game setup with gameID 6668, downloaded directly. It enables the bag search bar
		// and a directions button on a selected map marker, hides the link riddle state and sets
		// the progress bar at 78 %.
		if (application == AppManager.APPLICATION_CANAL_MIDI) { 
			CAN_QUIT_APP_WITH_BACK = false;
			SHOW_PORTAL_MENU_UPDATE = true;
			SHOW_PORTAL_MENU_RESTART = true;
			SHOW_PORTAL_MENU_DELETE = true;
			SHOW_NAVBAR_RIDDLES_LSIT_BUTTON_ON_MAP = false;
			HIDE_CLASSIC_ANNOTATIONS_ON_OFFLINEMAP0_WHEN_THERE_ARE_ANNOTATIONS_TO_OFFLINEMAPS = true;
			REPORT_GAME_PROGRESS = true;
			SHOW_MY_LIBRARY = true;
			SHOW_ABOUT = false;
			SHOW_SEARCH = true;
			SHOW_SEARCH_MAP = false;
			SHOW_SEARCH_BAR_IN_BAG = true;
			SHOW_LEGEND_IN_CIRCUIT_LIST = false;
			gameID = 6668;
			SINGLE_GAME_MODE_SHOW_CIRCUIT_ONLY_WHEN_NOT_DOWNLOADED = true;
			DOWNLOAD_STARTING_CIRCUIT_DIRECLTY = true;
			APP_SPLASHSCREEN_DURATION_SECONDS = 3;
			GAME_SPLASH_SCREEN_DONT_SHOW_IF_NOT_DEFINED_IN_GAME = true;
			SHOW_DIRECTIONS_BUTTON_ON_MAP_WHEN_MARKER_SELECTED = true;
			WAIT_PROGRESSBAR_POSITION_PERCENT_OF_SCREEN_HEGHT_FROM_THE_TOP = 78;
			DONT_SHOW_LINK_RIDDLE_STATE = true;
		}		
		// Single-game setup with gameID 2341 and a 2-second splash; the legend and the map riddles
		// button are hidden.
		if (application == AppManager.APPLICATION_PETV) {
			CAN_QUIT_APP_WITH_BACK = false;
			SHOW_PORTAL_MENU_UPDATE = true;
			SHOW_PORTAL_MENU_RESTART = true;
			SHOW_PORTAL_MENU_DELETE = true;
			SHOW_NAVBAR_RIDDLES_LSIT_BUTTON_ON_MAP = false;
			REPORT_GAME_PROGRESS = true;
			SHOW_MY_LIBRARY = true;
			SHOW_ABOUT = false;
			SHOW_SEARCH = true;
			SHOW_SEARCH_MAP = false;
			SHOW_LEGEND_IN_CIRCUIT_LIST = false;
			gameID = 2341;
			SINGLE_GAME_MODE_SHOW_CIRCUIT_ONLY_WHEN_NOT_DOWNLOADED = true;
			DOWNLOAD_STARTING_CIRCUIT_DIRECLTY = true;
			APP_SPLASHSCREEN_DURATION_SECONDS = 2;
			GAME_SPLASH_SCREEN_DONT_SHOW_IF_NOT_DEFINED_IN_GAME = true;
		}
		// Single-game setup with a language string. Splitting "en|2812|de|2812|es|2813|" drops the
		// trailing empty token, which leaves 6 tokens and 3 pairs: en and de map to 2812, es maps
		// to 2813, and any other language, such as fr, falls back to gameID 2444.
		if (application == AppManager.APPLICATION_EUROPARIS) {
			CAN_QUIT_APP_WITH_BACK = false;
			SHOW_PORTAL_MENU_UPDATE = true;
			SHOW_PORTAL_MENU_RESTART = true;
			SHOW_PORTAL_MENU_DELETE = true;
			SHOW_NAVBAR_RIDDLES_LSIT_BUTTON_ON_MAP = false;
			REPORT_GAME_PROGRESS = true;
			SHOW_MY_LIBRARY = true;
			SHOW_ABOUT = false;
			SHOW_SEARCH = true;
			SHOW_SEARCH_MAP = false;
			SHOW_LEGEND_IN_CIRCUIT_LIST = false;
			gameID = 2444;
			SHOW_STARTING_CIRCUIT_LANG_IDS = "en|2812|de|2812|es|2813|";
			SINGLE_GAME_MODE_SHOW_CIRCUIT_ONLY_WHEN_NOT_DOWNLOADED = true;
			DOWNLOAD_STARTING_CIRCUIT_DIRECLTY = true;
			APP_SPLASHSCREEN_DURATION_SECONDS = 3;
			GAME_SPLASH_SCREEN_DONT_SHOW_IF_NOT_DEFINED_IN_GAME = true;
		}
		// The only branch besides the test one that builds a font map; it registers two families
		// and selects one as the default. gameID 3733 is set, but
		// DOWNLOAD_STARTING_CIRCUIT_DIRECLTY keeps its default false.
		if (application == AppManager.APPLICATION_MEAUX) {			
			CUSTOM_WEBVIEW_FONTS = new HashMap<String,String>();
			// Keys are the family names that pages refer to; values are font file names expected
			// among the assets, per the field's comment.
			CUSTOM_WEBVIEW_FONTS.put("Dakota", "gnyrwn971.ttf");
			
			CUSTOM_WEBVIEW_FONTS.put("Times New Roman", "Nimbus-Roman-No9-L-OT.ttf");
			
			DEFAULT_FONT_FAMILY_WEBVIEW = "Times New Roman";
		
			CAN_QUIT_APP_WITH_BACK = false;
			SHOW_PORTAL_MENU_UPDATE = true;
			SHOW_PORTAL_MENU_RESTART = true;
			SHOW_PORTAL_MENU_DELETE = true;
			SHOW_NAVBAR_RIDDLES_LSIT_BUTTON_ON_MAP = false;
			HIDE_CLASSIC_ANNOTATIONS_ON_OFFLINEMAP0_WHEN_THERE_ARE_ANNOTATIONS_TO_OFFLINEMAPS = true;
			REPORT_GAME_PROGRESS = true;
			SHOW_MY_LIBRARY = true;
			SHOW_ABOUT = false;
			SHOW_SEARCH = true;
			SHOW_SEARCH_MAP = false;
			SHOW_LEGEND_IN_CIRCUIT_LIST = false;
			gameID = 3733;
			SINGLE_GAME_MODE_SHOW_CIRCUIT_ONLY_WHEN_NOT_DOWNLOADED = true;
			APP_SPLASHSCREEN_DURATION_SECONDS = 3;
			GAME_SPLASH_SCREEN_DONT_SHOW_IF_NOT_DEFINED_IN_GAME = true;
			SHOW_DIRECTIONS_BUTTON_ON_MAP_WHEN_MARKER_SELECTED = true;
			DONT_SHOW_LINK_RIDDLE_STATE = true;
		}
		// Single-game setup with gameID 2531. It assigns STREAM_MUSIC to DEFAULT_AUDIO_MODE
		// explicitly, the same value as the default.
		if (application == AppManager.APPLICATION_PILAT) { 
			SHOW_PORTAL_MENU_UPDATE = true;
			SHOW_PORTAL_MENU_RESTART = true;
			SHOW_PORTAL_MENU_DELETE = true;
			REPORT_GAME_PROGRESS = true;
			SHOW_MY_LIBRARY = true;
			SHOW_ABOUT = true;
			SHOW_SEARCH = true;
			SHOW_SEARCH_MAP = false;
			SHOW_SEARCH_BAR_IN_BAG = false;
			SHOW_LEGEND_IN_CIRCUIT_LIST = true;
			PROPOSE_RETRY_WHEN_CIRCUIT_DOWNLOAD_FAILED = true;
			
			APP_SPLASHSCREEN_DURATION_SECONDS = 3;
			gameID = 2531;
			SINGLE_GAME_MODE_SHOW_CIRCUIT_ONLY_WHEN_NOT_DOWNLOADED = true;
			DOWNLOAD_STARTING_CIRCUIT_DIRECLTY = true;			
			DEFAULT_AUDIO_MODE = AudioManager.STREAM_MUSIC;
		}
		// Portal configuration with the search map on and the invitation to rate the app on.
		if (application == AppManager.APPLICATION_BOXCHATEAU) { //BoxChateau
			SHOW_PORTAL_MENU_UPDATE = true;
			SHOW_PORTAL_MENU_RESTART = true;
			SHOW_PORTAL_MENU_DELETE = true;
			REPORT_GAME_PROGRESS = true;
			SHOW_MY_LIBRARY = true;
			SHOW_ABOUT = false;
			SHOW_SEARCH = true;
			SHOW_SEARCH_MAP = true;
			SHOW_SEARCH_BAR_IN_BAG = false;
			SHOW_LEGEND_IN_CIRCUIT_LIST = true;
			INVITE_RATE_APPLICATION_ON_GOOGLE_PLAY = true;
			APP_SPLASHSCREEN_DURATION_SECONDS = 3;
			GAME_SPLASH_SCREEN_DONT_SHOW_IF_NOT_DEFINED_IN_GAME = true;
			PROPOSE_RETRY_WHEN_CIRCUIT_DOWNLOAD_FAILED = true;
		}
		// Single-game setup with gameID 2637, downloaded directly, with the legend and the map
		// riddles button hidden.
		if (application == AppManager.APPLICATION_GRANDEMOTTE) { 
			CAN_QUIT_APP_WITH_BACK = false;
			SHOW_PORTAL_MENU_UPDATE = true;
			SHOW_PORTAL_MENU_RESTART = true;
			SHOW_PORTAL_MENU_DELETE = true;
			SHOW_NAVBAR_RIDDLES_LSIT_BUTTON_ON_MAP = false;
			REPORT_GAME_PROGRESS = true;
			SHOW_MY_LIBRARY = true;
			SHOW_ABOUT = false;
			SHOW_SEARCH = true;
			SHOW_SEARCH_MAP = false;
			SHOW_LEGEND_IN_CIRCUIT_LIST = false;
			gameID = 2637;
			SINGLE_GAME_MODE_SHOW_CIRCUIT_ONLY_WHEN_NOT_DOWNLOADED = true;
			DOWNLOAD_STARTING_CIRCUIT_DIRECLTY = true;
			APP_SPLASHSCREEN_DURATION_SECONDS = 3;
			GAME_SPLASH_SCREEN_DONT_SHOW_IF_NOT_DEFINED_IN_GAME = true;
		}		
		// Single-game setup with gameID 2779 and the same display choices as the previous branch.
		if (application == AppManager.APPLICATION_ONFVERSAILLES) { 
			CAN_QUIT_APP_WITH_BACK = false;
			SHOW_PORTAL_MENU_UPDATE = true;
			SHOW_PORTAL_MENU_RESTART = true;
			SHOW_PORTAL_MENU_DELETE = true;
			SHOW_NAVBAR_RIDDLES_LSIT_BUTTON_ON_MAP = false;
			REPORT_GAME_PROGRESS = true;
			SHOW_MY_LIBRARY = true;
			SHOW_ABOUT = false;
			SHOW_SEARCH = true;
			SHOW_SEARCH_MAP = false;
			SHOW_LEGEND_IN_CIRCUIT_LIST = false;
			gameID = 2779;
			SINGLE_GAME_MODE_SHOW_CIRCUIT_ONLY_WHEN_NOT_DOWNLOADED = true;
			DOWNLOAD_STARTING_CIRCUIT_DIRECLTY = true;
			APP_SPLASHSCREEN_DURATION_SECONDS = 3;
			GAME_SPLASH_SCREEN_DONT_SHOW_IF_NOT_DEFINED_IN_GAME = true;
		}

		// Portal configuration with the search map and the legend shown.
		if (application == AppManager.APPLICATION_BOXGOURMANDE) { 
			CAN_QUIT_APP_WITH_BACK = false;
			SHOW_PORTAL_MENU_UPDATE = true;
			SHOW_PORTAL_MENU_RESTART = true;
			SHOW_PORTAL_MENU_DELETE = true;
			REPORT_GAME_PROGRESS = true;
			SHOW_MY_LIBRARY = true;
			SHOW_ABOUT = false;
			SHOW_SEARCH = true;
			SHOW_SEARCH_MAP = true;
			SHOW_SEARCH_BAR_IN_BAG = false;
			SHOW_LEGEND_IN_CIRCUIT_LIST = true;
			APP_SPLASHSCREEN_DURATION_SECONDS = 3;
			GAME_SPLASH_SCREEN_DONT_SHOW_IF_NOT_DEFINED_IN_GAME = true;
			PROPOSE_RETRY_WHEN_CIRCUIT_DOWNLOAD_FAILED = true;
		}

		// Locked-down single-game setup: the portal menu entries, library, search and About are
		// all hidden, and the circuit shows no menu button. With "en|3014|", English devices start
		// 3014 and others start 2905; the AR lost-target timeout drops to 5000 ms.
		if (application == AppManager.APPLICATION_BOUYGUESRA) { 
			SHOW_PORTAL_MENU_UPDATE = false;
			SHOW_PORTAL_MENU_RESTART = false;
			SHOW_PORTAL_MENU_DELETE = false;
			gameID = 2905;
			SHOW_STARTING_CIRCUIT_LANG_IDS = "en|3014|";
			REPORT_GAME_PROGRESS = true;
			SHOW_MY_LIBRARY = false;
			SHOW_ABOUT = false;
			SHOW_SEARCH = false;
			SHOW_SEARCH_BAR_IN_BAG = false;
			SHOW_LEGEND_IN_CIRCUIT_LIST = false;
			DOWNLOAD_STARTING_CIRCUIT_DIRECLTY = true;
			SINGLE_GAME_MODE_SHOW_CIRCUIT_ONLY_WHEN_NOT_DOWNLOADED = true;
			SINGLE_GAME_MODE_SHOW_MENU_BUTTON_ON_CIRCUIT = false;
			INVITE_RATE_APPLICATION_ON_GOOGLE_PLAY = true;

			APP_SPLASHSCREEN_DURATION_SECONDS = 3;
			WAIT_PROGRESSBAR_POSITION_PERCENT_OF_SCREEN_HEGHT_FROM_THE_TOP = 70;
			GAME_SPLASH_SCREEN_DONT_SHOW_IF_NOT_DEFINED_IN_GAME = true;
			// 5 * 1000 = 5000 ms, down from the default of five minutes.
			ADVANCED_AR_TARGET_LOST_VIDEO_TIMEOUT = 5 * 1000L;
		}
		// FURET3-style portal with no gameID. It shows only the combined join-and-sessions entry,
		// blocks play on disabled circuits, uses the jdp_gamesf3row cell layout and the unlock
		// images, and sets a local push after 10080 minutes.
		if (application == AppManager.APPLICATION_WELCOMEAPP) { 
			FURET3_APP = true;
			FURET3_SHOW_CATALOG = false;
			FURET3_SHOW_JOIN = false;
			FURET3_SHOW_JOIN_AND_MYSESSIONS = true; 
			FURET3_SHOW_MYGAMES = false;
			FURET3_SHOW_JOIN_BUTTON = true;	
			FURET3_SHOW_NAME_CONFIRMATION_WHEN_LAUNCHING_THE_GAME = false;	

			BLOCK_PLAY_WHEN_CIRCUIT_DISABLED = true;
			
			CAN_QUIT_APP_WITH_BACK = false;
			SHOW_PORTAL_MENU_UPDATE = true;
			SHOW_PORTAL_MENU_RESTART = true;
			SHOW_PORTAL_MENU_DELETE = true;
			REPORT_GAME_PROGRESS = true;
			SHOW_MY_LIBRARY = false;
			SHOW_ABOUT = false;
			SHOW_SEARCH = false;
			SHOW_SEARCH_BAR_IN_BAG = false;
			SHOW_LEGEND_IN_CIRCUIT_LIST = false;
			INVITE_RATE_APPLICATION_ON_GOOGLE_PLAY = true;
			APP_SPLASHSCREEN_DURATION_SECONDS = 3;
			GAME_SPLASH_SCREEN_DONT_SHOW_IF_NOT_DEFINED_IN_GAME = true;
			PROPOSE_RETRY_WHEN_CIRCUIT_DOWNLOAD_FAILED = true;
			ADVANCED_AR_TARGET_LOST_VIDEO_TIMEOUT = 5 * 1000L;
			WAIT_PROGRESSBAR_POSITION_PERCENT_OF_SCREEN_HEGHT_FROM_THE_TOP = 70;
			CIRCUIT_CELL_LAYOUT = "jdp_gamesf3row";
			DEFAULT_UNLOCK_DELAYED_MESSAGE_IMAGE        = "jdp_unlock_delayed";
			DEFAULT_UNLOCK_STILL_DELAYED_MESSAGE_IMAGE  = "jdp_unlock_still_delayed";
			DEFAULT_UNLOCKED_AFTER_DELAY_MESSAGE_IMAGE  = "jdp_unlocked_after_delay";
			// 10080 minutes is one week, as the field's comment states; -1 would disable the local
			// push.
			LOCAL_PUSH_DELAY = 10080;			
		}

		// Portal configuration with a 4-second splash and the progress bar at 83 %.
		if (application == AppManager.APPLICATION_PLOUFPLOUF) {
			CAN_QUIT_APP_WITH_BACK = false;
			SHOW_PORTAL_MENU_UPDATE = true;
			SHOW_PORTAL_MENU_RESTART = true;
			SHOW_PORTAL_MENU_DELETE = true;
			REPORT_GAME_PROGRESS = true;
			SHOW_MY_LIBRARY = true;
			SHOW_ABOUT = false;
			SHOW_SEARCH = true;
			SHOW_SEARCH_MAP = false;
			SHOW_SEARCH_BAR_IN_BAG = false;
			SHOW_LEGEND_IN_CIRCUIT_LIST = true;
			APP_SPLASHSCREEN_DURATION_SECONDS = 4;
			WAIT_PROGRESSBAR_POSITION_PERCENT_OF_SCREEN_HEGHT_FROM_THE_TOP = 83;
			GAME_SPLASH_SCREEN_DONT_SHOW_IF_NOT_DEFINED_IN_GAME = true;
			PROPOSE_RETRY_WHEN_CIRCUIT_DOWNLOAD_FAILED = true;
		} 
		// FURET3-style portal with the same choices as the branch above. It assigns the progress
		// bar width 0.6 again and leaves the bar at its default height.
		if (application == AppManager.APPLICATION_BANQUEPALATINE) {
			FURET3_APP = true;
			FURET3_SHOW_CATALOG = false;
			FURET3_SHOW_JOIN = false;
			FURET3_SHOW_JOIN_AND_MYSESSIONS = true; 
			FURET3_SHOW_MYGAMES = false;
			FURET3_SHOW_JOIN_BUTTON = true;	
			FURET3_SHOW_NAME_CONFIRMATION_WHEN_LAUNCHING_THE_GAME = false;	

			BLOCK_PLAY_WHEN_CIRCUIT_DISABLED = true;
			
			CAN_QUIT_APP_WITH_BACK = false;
			SHOW_PORTAL_MENU_UPDATE = true;
			SHOW_PORTAL_MENU_RESTART = true;
			SHOW_PORTAL_MENU_DELETE = true;
			REPORT_GAME_PROGRESS = true;
			SHOW_MY_LIBRARY = false;
			SHOW_ABOUT = false;
			SHOW_SEARCH = false;
			SHOW_SEARCH_BAR_IN_BAG = false;
			SHOW_LEGEND_IN_CIRCUIT_LIST = false;

			INVITE_RATE_APPLICATION_ON_GOOGLE_PLAY = true;
			APP_SPLASHSCREEN_DURATION_SECONDS = 3;
			GAME_SPLASH_SCREEN_DONT_SHOW_IF_NOT_DEFINED_IN_GAME = true;
			PROPOSE_RETRY_WHEN_CIRCUIT_DOWNLOAD_FAILED = true;
			ADVANCED_AR_TARGET_LOST_VIDEO_TIMEOUT = 5 * 1000L;
			CIRCUIT_CELL_LAYOUT = "jdp_gamesf3row";
			DEFAULT_UNLOCK_DELAYED_MESSAGE_IMAGE        = "jdp_unlock_delayed";
			DEFAULT_UNLOCK_STILL_DELAYED_MESSAGE_IMAGE  = "jdp_unlock_still_delayed";
			DEFAULT_UNLOCKED_AFTER_DELAY_MESSAGE_IMAGE  = "jdp_unlocked_after_delay";
			WAIT_PROGRESSBAR_WIDTH_SCREEN_RATIO = 0.6f;			
			LOCAL_PUSH_DELAY = 10080;			
		}
		// Single-game setup with gameID 3170, not downloaded directly, with a directions button on
		// a selected marker.
		if (application == AppManager.APPLICATION_ALBI) {
			CAN_QUIT_APP_WITH_BACK = false;
			SHOW_PORTAL_MENU_UPDATE = true;
			SHOW_PORTAL_MENU_RESTART = true;
			SHOW_PORTAL_MENU_DELETE = true;
			SHOW_NAVBAR_RIDDLES_LSIT_BUTTON_ON_MAP = false;
			HIDE_CLASSIC_ANNOTATIONS_ON_OFFLINEMAP0_WHEN_THERE_ARE_ANNOTATIONS_TO_OFFLINEMAPS = true;
			REPORT_GAME_PROGRESS = true;
			SHOW_MY_LIBRARY = true;
			SHOW_ABOUT = false;
			SHOW_SEARCH = true;
			SHOW_SEARCH_MAP = false;
			SHOW_LEGEND_IN_CIRCUIT_LIST = false;
			gameID = 3170;
			SINGLE_GAME_MODE_SHOW_CIRCUIT_ONLY_WHEN_NOT_DOWNLOADED = true;
			APP_SPLASHSCREEN_DURATION_SECONDS = 3;
			GAME_SPLASH_SCREEN_DONT_SHOW_IF_NOT_DEFINED_IN_GAME = true;
			SHOW_DIRECTIONS_BUTTON_ON_MAP_WHEN_MARKER_SELECTED = true;
		}
		// Single-game setup with gameID 1517 that doubles IMD_WIN_POPUP_DELAY to 2.0.
		if (application == AppManager.APPLICATION_GENETHON) {
			CAN_QUIT_APP_WITH_BACK = false;
			SHOW_PORTAL_MENU_UPDATE = true;
			SHOW_PORTAL_MENU_RESTART = true;
			SHOW_PORTAL_MENU_DELETE = true;
			REPORT_GAME_PROGRESS = true;
			SHOW_MY_LIBRARY = true;
			SHOW_ABOUT = false;
			SHOW_SEARCH = true;
			SHOW_SEARCH_MAP = false;
			SHOW_LEGEND_IN_CIRCUIT_LIST = false;
			gameID = 1517;
			SINGLE_GAME_MODE_SHOW_CIRCUIT_ONLY_WHEN_NOT_DOWNLOADED = true;
			APP_SPLASHSCREEN_DURATION_SECONDS = 3;
			GAME_SPLASH_SCREEN_DONT_SHOW_IF_NOT_DEFINED_IN_GAME = true;
			INVITE_RATE_APPLICATION_ON_GOOGLE_PLAY = true;
			PROPOSE_RETRY_WHEN_CIRCUIT_DOWNLOAD_FAILED = true;
			IMD_WIN_POPUP_DELAY = 2.0f;
		}
		// Locked-down single-game setup: English devices start circuit 3277 from "en|3277|", all
		// others start 3184. Unlike the similar branch above, it does not download directly.
		if (application == AppManager.APPLICATION_DAHERRA) { 
			SHOW_PORTAL_MENU_UPDATE = false;
			SHOW_PORTAL_MENU_RESTART = false;
			SHOW_PORTAL_MENU_DELETE = false;
			gameID = 3184;
			SHOW_STARTING_CIRCUIT_LANG_IDS = "en|3277|";
			REPORT_GAME_PROGRESS = true;
			SHOW_MY_LIBRARY = false;
			SHOW_ABOUT = false;
			SHOW_SEARCH = false;
			SHOW_SEARCH_BAR_IN_BAG = false;
			SHOW_LEGEND_IN_CIRCUIT_LIST = false;
			SINGLE_GAME_MODE_SHOW_CIRCUIT_ONLY_WHEN_NOT_DOWNLOADED = true;
			SINGLE_GAME_MODE_SHOW_MENU_BUTTON_ON_CIRCUIT = false;
			INVITE_RATE_APPLICATION_ON_GOOGLE_PLAY = true;
			APP_SPLASHSCREEN_DURATION_SECONDS = 3;
			GAME_SPLASH_SCREEN_DONT_SHOW_IF_NOT_DEFINED_IN_GAME = true;
			ADVANCED_AR_TARGET_LOST_VIDEO_TIMEOUT = 5 * 1000L;
		}
		// FURET3-style portal combined with single-game mode: gameID 6007, downloaded directly. It
		// also hides the link riddle state and sets the progress bar width to 0.6.
		if (application == AppManager.APPLICATION_DAHERWELCOME) {
			FURET3_APP = true;
			FURET3_SHOW_CATALOG = false;
			FURET3_SHOW_JOIN = false;
			FURET3_SHOW_JOIN_AND_MYSESSIONS = true; 
			FURET3_SHOW_MYGAMES = false;
			FURET3_SHOW_JOIN_BUTTON = true;	
			FURET3_SHOW_NAME_CONFIRMATION_WHEN_LAUNCHING_THE_GAME = false;	
			
			gameID = 6007;
			SINGLE_GAME_MODE_SHOW_CIRCUIT_ONLY_WHEN_NOT_DOWNLOADED = true;
			DOWNLOAD_STARTING_CIRCUIT_DIRECLTY = true;
			
			BLOCK_PLAY_WHEN_CIRCUIT_DISABLED = true;
			
			CAN_QUIT_APP_WITH_BACK = false;
			SHOW_PORTAL_MENU_UPDATE = true;
			SHOW_PORTAL_MENU_RESTART = true;
			SHOW_PORTAL_MENU_DELETE = true;
			REPORT_GAME_PROGRESS = true;
			SHOW_MY_LIBRARY = false;
			SHOW_ABOUT = false;
			SHOW_SEARCH = false;
			SHOW_SEARCH_BAR_IN_BAG = false;
			SHOW_LEGEND_IN_CIRCUIT_LIST = false;
			INVITE_RATE_APPLICATION_ON_GOOGLE_PLAY = true;
			APP_SPLASHSCREEN_DURATION_SECONDS = 3;
			GAME_SPLASH_SCREEN_DONT_SHOW_IF_NOT_DEFINED_IN_GAME = true;
			PROPOSE_RETRY_WHEN_CIRCUIT_DOWNLOAD_FAILED = true;
			ADVANCED_AR_TARGET_LOST_VIDEO_TIMEOUT = 5 * 1000L;
			CIRCUIT_CELL_LAYOUT = "jdp_gamesf3row";
			DEFAULT_UNLOCK_DELAYED_MESSAGE_IMAGE        = "jdp_unlock_delayed";
			DEFAULT_UNLOCK_STILL_DELAYED_MESSAGE_IMAGE  = "jdp_unlock_still_delayed";
			DEFAULT_UNLOCKED_AFTER_DELAY_MESSAGE_IMAGE  = "jdp_unlocked_after_delay";
			WAIT_PROGRESSBAR_WIDTH_SCREEN_RATIO = 0.6f;			
			LOCAL_PUSH_DELAY = 10080;
			DONT_SHOW_LINK_RIDDLE_STATE = true;
		}
		// Portal configuration with search on, no search map and no About.
		if (application == AppManager.APPLICATION_VDS) {
			SHOW_PORTAL_MENU_UPDATE = true;
			SHOW_PORTAL_MENU_RESTART = true;
			SHOW_PORTAL_MENU_DELETE = true;
			REPORT_GAME_PROGRESS = true;
			SHOW_MY_LIBRARY = true;
			SHOW_ABOUT = false;
			SHOW_SEARCH = true;
			SHOW_SEARCH_MAP = false;
			SHOW_SEARCH_BAR_IN_BAG = false;
			SHOW_LEGEND_IN_CIRCUIT_LIST = true;
			APP_SPLASHSCREEN_DURATION_SECONDS = 3;
			GAME_SPLASH_SCREEN_DONT_SHOW_IF_NOT_DEFINED_IN_GAME = true;
			PROPOSE_RETRY_WHEN_CIRCUIT_DOWNLOAD_FAILED = true;
		}
		// FURET3-style portal in which back quits the app, with the progress bar at 75 %.
		if (application == AppManager.APPLICATION_LAPOSTEWELCOME) {
			FURET3_APP = true;
			FURET3_SHOW_CATALOG = false;
			FURET3_SHOW_JOIN = false;
			FURET3_SHOW_JOIN_AND_MYSESSIONS = true; 
			FURET3_SHOW_MYGAMES = false;
			FURET3_SHOW_JOIN_BUTTON = true;	
			FURET3_SHOW_NAME_CONFIRMATION_WHEN_LAUNCHING_THE_GAME = false;	
			
			BLOCK_PLAY_WHEN_CIRCUIT_DISABLED = true;
			
			CAN_QUIT_APP_WITH_BACK = true;
			SHOW_PORTAL_MENU_UPDATE = true;
			SHOW_PORTAL_MENU_RESTART = true;
			SHOW_PORTAL_MENU_DELETE = true;
			REPORT_GAME_PROGRESS = true;
			SHOW_MY_LIBRARY = false;
			SHOW_ABOUT = false;
			SHOW_SEARCH = false;
			SHOW_SEARCH_BAR_IN_BAG = false;
			SHOW_LEGEND_IN_CIRCUIT_LIST = false;
			INVITE_RATE_APPLICATION_ON_GOOGLE_PLAY = true;
			APP_SPLASHSCREEN_DURATION_SECONDS = 3;
			GAME_SPLASH_SCREEN_DONT_SHOW_IF_NOT_DEFINED_IN_GAME = true;
			PROPOSE_RETRY_WHEN_CIRCUIT_DOWNLOAD_FAILED = true;
			ADVANCED_AR_TARGET_LOST_VIDEO_TIMEOUT = 5 * 1000L;
			CIRCUIT_CELL_LAYOUT = "jdp_gamesf3row";
			DEFAULT_UNLOCK_DELAYED_MESSAGE_IMAGE        = "jdp_unlock_delayed";
			DEFAULT_UNLOCK_STILL_DELAYED_MESSAGE_IMAGE  = "jdp_unlock_still_delayed";
			DEFAULT_UNLOCKED_AFTER_DELAY_MESSAGE_IMAGE  = "jdp_unlocked_after_delay";
			WAIT_PROGRESSBAR_POSITION_PERCENT_OF_SCREEN_HEGHT_FROM_THE_TOP = 75;
			LOCAL_PUSH_DELAY = 10080;
		}
		// FURET3-style portal with the progress bar high on the screen, 37 % from the top, the
		// lowest value any branch uses.
		if (application == AppManager.APPLICATION_OCWS) {
			FURET3_APP = true;
			FURET3_SHOW_CATALOG = false;
			FURET3_SHOW_JOIN = false;
			FURET3_SHOW_JOIN_AND_MYSESSIONS = true; 
			FURET3_SHOW_MYGAMES = false;
			FURET3_SHOW_JOIN_BUTTON = true;	
			FURET3_SHOW_NAME_CONFIRMATION_WHEN_LAUNCHING_THE_GAME = false;	
			
			BLOCK_PLAY_WHEN_CIRCUIT_DISABLED = true;
			
			CAN_QUIT_APP_WITH_BACK = false;
			SHOW_PORTAL_MENU_UPDATE = true;
			SHOW_PORTAL_MENU_RESTART = true;
			SHOW_PORTAL_MENU_DELETE = true;
			REPORT_GAME_PROGRESS = true;
			SHOW_MY_LIBRARY = false;
			SHOW_ABOUT = false;
			SHOW_SEARCH = false;
			SHOW_SEARCH_BAR_IN_BAG = false;
			SHOW_LEGEND_IN_CIRCUIT_LIST = false;
			INVITE_RATE_APPLICATION_ON_GOOGLE_PLAY = true;
			APP_SPLASHSCREEN_DURATION_SECONDS = 3;
			GAME_SPLASH_SCREEN_DONT_SHOW_IF_NOT_DEFINED_IN_GAME = true;
			PROPOSE_RETRY_WHEN_CIRCUIT_DOWNLOAD_FAILED = true;
			ADVANCED_AR_TARGET_LOST_VIDEO_TIMEOUT = 5 * 1000L;
			CIRCUIT_CELL_LAYOUT = "jdp_gamesf3row";
			DEFAULT_UNLOCK_DELAYED_MESSAGE_IMAGE        = "jdp_unlock_delayed";
			DEFAULT_UNLOCK_STILL_DELAYED_MESSAGE_IMAGE  = "jdp_unlock_still_delayed";
			DEFAULT_UNLOCKED_AFTER_DELAY_MESSAGE_IMAGE  = "jdp_unlocked_after_delay";
			WAIT_PROGRESSBAR_POSITION_PERCENT_OF_SCREEN_HEGHT_FROM_THE_TOP = 37;
			LOCAL_PUSH_DELAY = 10080;
		}
		// FURET3-style portal with the progress bar at 75 % and a directions button on a selected
		// marker.
		if (application == AppManager.APPLICATION_GROUPAMA) {
			FURET3_APP = true;
			FURET3_SHOW_CATALOG = false;
			FURET3_SHOW_JOIN = false;
			FURET3_SHOW_JOIN_AND_MYSESSIONS = true; 
			FURET3_SHOW_MYGAMES = false;
			FURET3_SHOW_JOIN_BUTTON = true;	
			FURET3_SHOW_NAME_CONFIRMATION_WHEN_LAUNCHING_THE_GAME = false;	
			
			BLOCK_PLAY_WHEN_CIRCUIT_DISABLED = true;
			
			CAN_QUIT_APP_WITH_BACK = false;
			SHOW_PORTAL_MENU_UPDATE = true;
			SHOW_PORTAL_MENU_RESTART = true;
			SHOW_PORTAL_MENU_DELETE = true;
			REPORT_GAME_PROGRESS = true;
			SHOW_MY_LIBRARY = false;
			SHOW_ABOUT = false;
			SHOW_SEARCH = false;
			SHOW_SEARCH_BAR_IN_BAG = false;
			SHOW_LEGEND_IN_CIRCUIT_LIST = false;
			INVITE_RATE_APPLICATION_ON_GOOGLE_PLAY = true;
			APP_SPLASHSCREEN_DURATION_SECONDS = 3;
			GAME_SPLASH_SCREEN_DONT_SHOW_IF_NOT_DEFINED_IN_GAME = true;
			PROPOSE_RETRY_WHEN_CIRCUIT_DOWNLOAD_FAILED = true;
			ADVANCED_AR_TARGET_LOST_VIDEO_TIMEOUT = 5 * 1000L;
			CIRCUIT_CELL_LAYOUT = "jdp_gamesf3row";
			DEFAULT_UNLOCK_DELAYED_MESSAGE_IMAGE        = "jdp_unlock_delayed";
			DEFAULT_UNLOCK_STILL_DELAYED_MESSAGE_IMAGE  = "jdp_unlock_still_delayed";
			DEFAULT_UNLOCKED_AFTER_DELAY_MESSAGE_IMAGE  = "jdp_unlocked_after_delay";
			WAIT_PROGRESSBAR_POSITION_PERCENT_OF_SCREEN_HEGHT_FROM_THE_TOP = 75;
			LOCAL_PUSH_DELAY = 10080;
			SHOW_DIRECTIONS_BUTTON_ON_MAP_WHEN_MARKER_SELECTED = true;
		}
		// FURET3-style portal that matches the branch above except for the directions button,
		// which keeps its default.
		if (application == AppManager.APPLICATION_EXPLEO) {
			FURET3_APP = true;
			FURET3_SHOW_CATALOG = false;
			FURET3_SHOW_JOIN = false;
			FURET3_SHOW_JOIN_AND_MYSESSIONS = true; 
			FURET3_SHOW_MYGAMES = false;
			FURET3_SHOW_JOIN_BUTTON = true;	
			FURET3_SHOW_NAME_CONFIRMATION_WHEN_LAUNCHING_THE_GAME = false;	
			
			BLOCK_PLAY_WHEN_CIRCUIT_DISABLED = true;
			
			CAN_QUIT_APP_WITH_BACK = false;
			SHOW_PORTAL_MENU_UPDATE = true;
			SHOW_PORTAL_MENU_RESTART = true;
			SHOW_PORTAL_MENU_DELETE = true;
			REPORT_GAME_PROGRESS = true;
			SHOW_MY_LIBRARY = false;
			SHOW_ABOUT = false;
			SHOW_SEARCH = false;
			SHOW_SEARCH_BAR_IN_BAG = false;
			SHOW_LEGEND_IN_CIRCUIT_LIST = false;
			INVITE_RATE_APPLICATION_ON_GOOGLE_PLAY = true;
			APP_SPLASHSCREEN_DURATION_SECONDS = 3;
			GAME_SPLASH_SCREEN_DONT_SHOW_IF_NOT_DEFINED_IN_GAME = true;
			PROPOSE_RETRY_WHEN_CIRCUIT_DOWNLOAD_FAILED = true;
			ADVANCED_AR_TARGET_LOST_VIDEO_TIMEOUT = 5 * 1000L;
			CIRCUIT_CELL_LAYOUT = "jdp_gamesf3row";
			DEFAULT_UNLOCK_DELAYED_MESSAGE_IMAGE        = "jdp_unlock_delayed";
			DEFAULT_UNLOCK_STILL_DELAYED_MESSAGE_IMAGE  = "jdp_unlock_still_delayed";
			DEFAULT_UNLOCKED_AFTER_DELAY_MESSAGE_IMAGE  = "jdp_unlocked_after_delay";
			WAIT_PROGRESSBAR_POSITION_PERCENT_OF_SCREEN_HEGHT_FROM_THE_TOP = 75;
			LOCAL_PUSH_DELAY = 10080;
		}
		// Single-game setup with gameID 3378, downloaded directly, explicitly without the
		// directions button.
		if (application == AppManager.APPLICATION_INTERREG) { 
			CAN_QUIT_APP_WITH_BACK = false;
			SHOW_PORTAL_MENU_UPDATE = true;
			SHOW_PORTAL_MENU_RESTART = true;
			SHOW_PORTAL_MENU_DELETE = true;
			SHOW_NAVBAR_RIDDLES_LSIT_BUTTON_ON_MAP = false;
			HIDE_CLASSIC_ANNOTATIONS_ON_OFFLINEMAP0_WHEN_THERE_ARE_ANNOTATIONS_TO_OFFLINEMAPS = true;
			REPORT_GAME_PROGRESS = true;
			SHOW_MY_LIBRARY = true;
			SHOW_ABOUT = false;
			SHOW_SEARCH = true;
			SHOW_SEARCH_MAP = false;
			SHOW_LEGEND_IN_CIRCUIT_LIST = false;
			gameID = 3378;
			SINGLE_GAME_MODE_SHOW_CIRCUIT_ONLY_WHEN_NOT_DOWNLOADED = true;
			DOWNLOAD_STARTING_CIRCUIT_DIRECLTY = true;
			APP_SPLASHSCREEN_DURATION_SECONDS = 3;
			GAME_SPLASH_SCREEN_DONT_SHOW_IF_NOT_DEFINED_IN_GAME = true;
			SHOW_DIRECTIONS_BUTTON_ON_MAP_WHEN_MARKER_SELECTED = false;
		}
		// FURET3-style portal in which back quits the app. It assigns the default 1 to
		// IMD_WIN_POPUP_DELAY again.
		if (application == AppManager.APPLICATION_CREDITDUNORD) { 
			FURET3_APP = true;
			FURET3_SHOW_CATALOG = false;
			FURET3_SHOW_JOIN = false;
			FURET3_SHOW_JOIN_AND_MYSESSIONS = true; 
			FURET3_SHOW_MYGAMES = false;
			FURET3_SHOW_JOIN_BUTTON = true;	
			FURET3_SHOW_NAME_CONFIRMATION_WHEN_LAUNCHING_THE_GAME = false;	
			
			BLOCK_PLAY_WHEN_CIRCUIT_DISABLED = true;
			CAN_QUIT_APP_WITH_BACK = true;
			SHOW_PORTAL_MENU_UPDATE = true;
			SHOW_PORTAL_MENU_RESTART = true;
			SHOW_PORTAL_MENU_DELETE = true;
			REPORT_GAME_PROGRESS = true;
			SHOW_MY_LIBRARY = false;
			SHOW_ABOUT = false;
			SHOW_SEARCH = false;
			SHOW_SEARCH_BAR_IN_BAG = false;
			SHOW_LEGEND_IN_CIRCUIT_LIST = false;
			INVITE_RATE_APPLICATION_ON_GOOGLE_PLAY = true;
			APP_SPLASHSCREEN_DURATION_SECONDS = 3;
			GAME_SPLASH_SCREEN_DONT_SHOW_IF_NOT_DEFINED_IN_GAME = true;
			PROPOSE_RETRY_WHEN_CIRCUIT_DOWNLOAD_FAILED = true;
			ADVANCED_AR_TARGET_LOST_VIDEO_TIMEOUT = 5 * 1000L;
			CIRCUIT_CELL_LAYOUT = "jdp_gamesf3row";
			DEFAULT_UNLOCK_DELAYED_MESSAGE_IMAGE        = "jdp_unlock_delayed";
			DEFAULT_UNLOCK_STILL_DELAYED_MESSAGE_IMAGE  = "jdp_unlock_still_delayed";
			DEFAULT_UNLOCKED_AFTER_DELAY_MESSAGE_IMAGE  = "jdp_unlocked_after_delay";
			WAIT_PROGRESSBAR_POSITION_PERCENT_OF_SCREEN_HEGHT_FROM_THE_TOP = 75;
			LOCAL_PUSH_DELAY = 10080;
			IMD_WIN_POPUP_DELAY = 1;
		}	
		// Single-game setup with gameID 3455, not downloaded directly, with directions on a
		// selected marker.
		if (application == AppManager.APPLICATION_VALLEEDESLEGENDES) { 
			CAN_QUIT_APP_WITH_BACK = false;
			SHOW_PORTAL_MENU_UPDATE = true;
			SHOW_PORTAL_MENU_RESTART = true;
			SHOW_PORTAL_MENU_DELETE = true;
			SHOW_NAVBAR_RIDDLES_LSIT_BUTTON_ON_MAP = false;
			HIDE_CLASSIC_ANNOTATIONS_ON_OFFLINEMAP0_WHEN_THERE_ARE_ANNOTATIONS_TO_OFFLINEMAPS = true;
			REPORT_GAME_PROGRESS = true;
			SHOW_MY_LIBRARY = true;
			SHOW_ABOUT = false;
			SHOW_SEARCH = true;
			SHOW_SEARCH_MAP = false;
			SHOW_LEGEND_IN_CIRCUIT_LIST = false;
			gameID = 3455;
			SINGLE_GAME_MODE_SHOW_CIRCUIT_ONLY_WHEN_NOT_DOWNLOADED = true;
			APP_SPLASHSCREEN_DURATION_SECONDS = 3;
			GAME_SPLASH_SCREEN_DONT_SHOW_IF_NOT_DEFINED_IN_GAME = true;
			SHOW_DIRECTIONS_BUTTON_ON_MAP_WHEN_MARKER_SELECTED = true;
		}
		// Single-game setup with gameID 3673 and the progress bar at 75 %.
		if (application == AppManager.APPLICATION_MONTBELIARD) { 
			CAN_QUIT_APP_WITH_BACK = false;
			SHOW_PORTAL_MENU_UPDATE = true;
			SHOW_PORTAL_MENU_RESTART = true;
			SHOW_PORTAL_MENU_DELETE = true;
			SHOW_NAVBAR_RIDDLES_LSIT_BUTTON_ON_MAP = false;
			HIDE_CLASSIC_ANNOTATIONS_ON_OFFLINEMAP0_WHEN_THERE_ARE_ANNOTATIONS_TO_OFFLINEMAPS = true;
			REPORT_GAME_PROGRESS = true;
			SHOW_MY_LIBRARY = true;
			SHOW_ABOUT = false;
			SHOW_SEARCH = true;
			SHOW_SEARCH_MAP = false;
			SHOW_LEGEND_IN_CIRCUIT_LIST = false;
			gameID = 3673;
			SINGLE_GAME_MODE_SHOW_CIRCUIT_ONLY_WHEN_NOT_DOWNLOADED = true;
			APP_SPLASHSCREEN_DURATION_SECONDS = 3;
			GAME_SPLASH_SCREEN_DONT_SHOW_IF_NOT_DEFINED_IN_GAME = true;
			SHOW_DIRECTIONS_BUTTON_ON_MAP_WHEN_MARKER_SELECTED = true;
			WAIT_PROGRESSBAR_POSITION_PERCENT_OF_SCREEN_HEGHT_FROM_THE_TOP = 75;
		}
		// FURET3-style portal in which back quits the app, with directions on a selected marker.
		if (application == AppManager.APPLICATION_RENTOKIL) { 
			FURET3_APP = true;
			FURET3_SHOW_CATALOG = false;
			FURET3_SHOW_JOIN = false;
			FURET3_SHOW_JOIN_AND_MYSESSIONS = true; 
			FURET3_SHOW_MYGAMES = false;
			FURET3_SHOW_JOIN_BUTTON = true;	
			FURET3_SHOW_NAME_CONFIRMATION_WHEN_LAUNCHING_THE_GAME = false;	
			
			BLOCK_PLAY_WHEN_CIRCUIT_DISABLED = true;
			CAN_QUIT_APP_WITH_BACK = true;
			SHOW_PORTAL_MENU_UPDATE = true;
			SHOW_PORTAL_MENU_RESTART = true;
			SHOW_PORTAL_MENU_DELETE = true;
			REPORT_GAME_PROGRESS = true;
			SHOW_MY_LIBRARY = false;
			SHOW_ABOUT = false;
			SHOW_SEARCH = false;
			SHOW_SEARCH_BAR_IN_BAG = false;
			SHOW_LEGEND_IN_CIRCUIT_LIST = false;
			INVITE_RATE_APPLICATION_ON_GOOGLE_PLAY = true;
			APP_SPLASHSCREEN_DURATION_SECONDS = 3;
			GAME_SPLASH_SCREEN_DONT_SHOW_IF_NOT_DEFINED_IN_GAME = true;
			PROPOSE_RETRY_WHEN_CIRCUIT_DOWNLOAD_FAILED = true;
			ADVANCED_AR_TARGET_LOST_VIDEO_TIMEOUT = 5 * 1000L;
			CIRCUIT_CELL_LAYOUT = "jdp_gamesf3row";
			DEFAULT_UNLOCK_DELAYED_MESSAGE_IMAGE        = "jdp_unlock_delayed";
			DEFAULT_UNLOCK_STILL_DELAYED_MESSAGE_IMAGE  = "jdp_unlock_still_delayed";
			DEFAULT_UNLOCKED_AFTER_DELAY_MESSAGE_IMAGE  = "jdp_unlocked_after_delay";
			WAIT_PROGRESSBAR_POSITION_PERCENT_OF_SCREEN_HEGHT_FROM_THE_TOP = 75;
			LOCAL_PUSH_DELAY = 10080;
			SHOW_DIRECTIONS_BUTTON_ON_MAP_WHEN_MARKER_SELECTED = true;
		}
		// Single-game setup with gameID 3731 and the progress bar at 40 %. It is the only branch
		// that turns off the invitation to rate the app.
		if (application == AppManager.APPLICATION_PAPILLON) { 
			CAN_QUIT_APP_WITH_BACK = false;
			SHOW_PORTAL_MENU_UPDATE = true;
			SHOW_PORTAL_MENU_RESTART = true;
			SHOW_PORTAL_MENU_DELETE = true;
			SHOW_NAVBAR_RIDDLES_LSIT_BUTTON_ON_MAP = false;
			HIDE_CLASSIC_ANNOTATIONS_ON_OFFLINEMAP0_WHEN_THERE_ARE_ANNOTATIONS_TO_OFFLINEMAPS = true;
			REPORT_GAME_PROGRESS = true;
			SHOW_MY_LIBRARY = true;
			SHOW_ABOUT = false;
			SHOW_SEARCH = true;
			SHOW_SEARCH_MAP = false;
			SHOW_LEGEND_IN_CIRCUIT_LIST = false;
			gameID = 3731;
			SINGLE_GAME_MODE_SHOW_CIRCUIT_ONLY_WHEN_NOT_DOWNLOADED = true;
			APP_SPLASHSCREEN_DURATION_SECONDS = 3;
			GAME_SPLASH_SCREEN_DONT_SHOW_IF_NOT_DEFINED_IN_GAME = true;
			WAIT_PROGRESSBAR_POSITION_PERCENT_OF_SCREEN_HEGHT_FROM_THE_TOP = 40;
			INVITE_RATE_APPLICATION_ON_GOOGLE_PLAY = false;
		}
		// FURET3-style portal in which back quits the app, with the progress bar at 55 %.
		if (application == AppManager.APPLICATION_CNAM) { 
			FURET3_APP = true;
			FURET3_SHOW_CATALOG = false;
			FURET3_SHOW_JOIN = false;
			FURET3_SHOW_JOIN_AND_MYSESSIONS = true; 
			FURET3_SHOW_MYGAMES = false;
			FURET3_SHOW_JOIN_BUTTON = true;	
			FURET3_SHOW_NAME_CONFIRMATION_WHEN_LAUNCHING_THE_GAME = false;	
			
			BLOCK_PLAY_WHEN_CIRCUIT_DISABLED = true;
			
			CAN_QUIT_APP_WITH_BACK = true;
			SHOW_PORTAL_MENU_UPDATE = true;
			SHOW_PORTAL_MENU_RESTART = true;
			SHOW_PORTAL_MENU_DELETE = true;
			REPORT_GAME_PROGRESS = true;
			SHOW_MY_LIBRARY = false;
			SHOW_ABOUT = false;
			SHOW_SEARCH = false;
			SHOW_SEARCH_BAR_IN_BAG = false;
			SHOW_LEGEND_IN_CIRCUIT_LIST = false;
			INVITE_RATE_APPLICATION_ON_GOOGLE_PLAY = true;
			APP_SPLASHSCREEN_DURATION_SECONDS = 3;
			GAME_SPLASH_SCREEN_DONT_SHOW_IF_NOT_DEFINED_IN_GAME = true;
			PROPOSE_RETRY_WHEN_CIRCUIT_DOWNLOAD_FAILED = true;
			ADVANCED_AR_TARGET_LOST_VIDEO_TIMEOUT = 5 * 1000L;
			CIRCUIT_CELL_LAYOUT = "jdp_gamesf3row";
			DEFAULT_UNLOCK_DELAYED_MESSAGE_IMAGE        = "jdp_unlock_delayed";
			DEFAULT_UNLOCK_STILL_DELAYED_MESSAGE_IMAGE  = "jdp_unlock_still_delayed";
			DEFAULT_UNLOCKED_AFTER_DELAY_MESSAGE_IMAGE  = "jdp_unlocked_after_delay";
			WAIT_PROGRESSBAR_POSITION_PERCENT_OF_SCREEN_HEGHT_FROM_THE_TOP = 55;
			LOCAL_PUSH_DELAY = 10080;
			SHOW_DIRECTIONS_BUTTON_ON_MAP_WHEN_MARKER_SELECTED = true;
		}		
		// Same as the branch above, but with the progress bar at 70 %.
		if (application == AppManager.APPLICATION_CNP) { 
			FURET3_APP = true;
			FURET3_SHOW_CATALOG = false;
			FURET3_SHOW_JOIN = false;
			FURET3_SHOW_JOIN_AND_MYSESSIONS = true; 
			FURET3_SHOW_MYGAMES = false;
			FURET3_SHOW_JOIN_BUTTON = true;	
			FURET3_SHOW_NAME_CONFIRMATION_WHEN_LAUNCHING_THE_GAME = false;	
			
			BLOCK_PLAY_WHEN_CIRCUIT_DISABLED = true;
			
			CAN_QUIT_APP_WITH_BACK = true;
			SHOW_PORTAL_MENU_UPDATE = true;
			SHOW_PORTAL_MENU_RESTART = true;
			SHOW_PORTAL_MENU_DELETE = true;
			REPORT_GAME_PROGRESS = true;
			SHOW_MY_LIBRARY = false;
			SHOW_ABOUT = false;
			SHOW_SEARCH = false;
			SHOW_SEARCH_BAR_IN_BAG = false;
			SHOW_LEGEND_IN_CIRCUIT_LIST = false;
			INVITE_RATE_APPLICATION_ON_GOOGLE_PLAY = true;
			APP_SPLASHSCREEN_DURATION_SECONDS = 3;
			GAME_SPLASH_SCREEN_DONT_SHOW_IF_NOT_DEFINED_IN_GAME = true;
			PROPOSE_RETRY_WHEN_CIRCUIT_DOWNLOAD_FAILED = true;
			ADVANCED_AR_TARGET_LOST_VIDEO_TIMEOUT = 5 * 1000L;
			CIRCUIT_CELL_LAYOUT = "jdp_gamesf3row";
			DEFAULT_UNLOCK_DELAYED_MESSAGE_IMAGE        = "jdp_unlock_delayed";
			DEFAULT_UNLOCK_STILL_DELAYED_MESSAGE_IMAGE  = "jdp_unlock_still_delayed";
			DEFAULT_UNLOCKED_AFTER_DELAY_MESSAGE_IMAGE  = "jdp_unlocked_after_delay";
			WAIT_PROGRESSBAR_POSITION_PERCENT_OF_SCREEN_HEGHT_FROM_THE_TOP = 70;
			LOCAL_PUSH_DELAY = 10080;
			SHOW_DIRECTIONS_BUTTON_ON_MAP_WHEN_MARKER_SELECTED = true;
		}
		// Portal configuration with a 4-second splash and the progress bar at 55 %.
		if (application == AppManager.APPLICATION_NOIRMOUTIER) { 
			CAN_QUIT_APP_WITH_BACK = false;
			SHOW_PORTAL_MENU_UPDATE = true;
			SHOW_PORTAL_MENU_RESTART = true;
			SHOW_PORTAL_MENU_DELETE = true;
			REPORT_GAME_PROGRESS = true;
			SHOW_MY_LIBRARY = true;
			SHOW_ABOUT = false;
			SHOW_SEARCH = true;
			SHOW_SEARCH_MAP = false;
			SHOW_SEARCH_BAR_IN_BAG = false;
			SHOW_LEGEND_IN_CIRCUIT_LIST = true;
			APP_SPLASHSCREEN_DURATION_SECONDS = 4; 
			WAIT_PROGRESSBAR_POSITION_PERCENT_OF_SCREEN_HEGHT_FROM_THE_TOP = 55;
			GAME_SPLASH_SCREEN_DONT_SHOW_IF_NOT_DEFINED_IN_GAME = true;
			PROPOSE_RETRY_WHEN_CIRCUIT_DOWNLOAD_FAILED = true;
		}
		// Locked-down single-game setup: "fr|4383|" makes French devices start 4383, while others
		// start gameID 4385; there is no circuit menu button and no link riddle state.
		if (application == AppManager.APPLICATION_PSA) { 
			SHOW_PORTAL_MENU_UPDATE = false;
			SHOW_PORTAL_MENU_RESTART = false;
			SHOW_PORTAL_MENU_DELETE = false;
			gameID = 4385;
			SHOW_STARTING_CIRCUIT_LANG_IDS = "fr|4383|";  
			REPORT_GAME_PROGRESS = true;
			SHOW_MY_LIBRARY = false;
			SHOW_ABOUT = false;
			SHOW_SEARCH = false;
			SHOW_SEARCH_BAR_IN_BAG = false;
			SHOW_LEGEND_IN_CIRCUIT_LIST = false;
			SINGLE_GAME_MODE_SHOW_CIRCUIT_ONLY_WHEN_NOT_DOWNLOADED = true;
			SINGLE_GAME_MODE_SHOW_MENU_BUTTON_ON_CIRCUIT = false;
			DONT_SHOW_LINK_RIDDLE_STATE = true;
			INVITE_RATE_APPLICATION_ON_GOOGLE_PLAY = true;
			APP_SPLASHSCREEN_DURATION_SECONDS = 3;
			GAME_SPLASH_SCREEN_DONT_SHOW_IF_NOT_DEFINED_IN_GAME = true;
			WAIT_PROGRESSBAR_POSITION_PERCENT_OF_SCREEN_HEGHT_FROM_THE_TOP = 65;
			ADVANCED_AR_TARGET_LOST_VIDEO_TIMEOUT = 5 * 1000L;
		}
		// Single-game setup: English devices start 5203, others start gameID 4671. It has
		// directions on a selected marker and the progress bar at 75 %.
		if (application == AppManager.APPLICATION_ORNE) { 
			CAN_QUIT_APP_WITH_BACK = false;
			SHOW_PORTAL_MENU_UPDATE = true;
			SHOW_PORTAL_MENU_RESTART = true;
			SHOW_PORTAL_MENU_DELETE = true;
			SHOW_NAVBAR_RIDDLES_LSIT_BUTTON_ON_MAP = false;
			HIDE_CLASSIC_ANNOTATIONS_ON_OFFLINEMAP0_WHEN_THERE_ARE_ANNOTATIONS_TO_OFFLINEMAPS = true;
			REPORT_GAME_PROGRESS = true;
			SHOW_MY_LIBRARY = true;
			SHOW_ABOUT = false;
			SHOW_SEARCH = true;
			SHOW_SEARCH_MAP = false;
			SHOW_LEGEND_IN_CIRCUIT_LIST = false;
			gameID = 4671;
			SHOW_STARTING_CIRCUIT_LANG_IDS = "en|5203";  
			SINGLE_GAME_MODE_SHOW_CIRCUIT_ONLY_WHEN_NOT_DOWNLOADED = true;
			APP_SPLASHSCREEN_DURATION_SECONDS = 3;
			GAME_SPLASH_SCREEN_DONT_SHOW_IF_NOT_DEFINED_IN_GAME = true;
			SHOW_DIRECTIONS_BUTTON_ON_MAP_WHEN_MARKER_SELECTED = true;
			WAIT_PROGRESSBAR_POSITION_PERCENT_OF_SCREEN_HEGHT_FROM_THE_TOP = 75;
			DONT_SHOW_LINK_RIDDLE_STATE = true;
		}
		// Single-game setup with gameID 5011, downloaded directly. It uses the jdp_gamesf3row
		// layout while keeping FURET3_APP false, and it enables the bag search bar.
		if (application == AppManager.APPLICATION_WELCOMBACK) { 
			// Assigned false on purpose while the other FURET3 flags are also cleared, so this
			// build keeps the classic portal.
			FURET3_APP = false;
			FURET3_SHOW_CATALOG = false;
			FURET3_SHOW_JOIN = false;
			FURET3_SHOW_JOIN_AND_MYSESSIONS = false; 
			FURET3_SHOW_MYGAMES = false;
			FURET3_SHOW_JOIN_BUTTON = true;	
			FURET3_SHOW_NAME_CONFIRMATION_WHEN_LAUNCHING_THE_GAME = false;	

			gameID = 5011;
			SINGLE_GAME_MODE_SHOW_CIRCUIT_ONLY_WHEN_NOT_DOWNLOADED = true;
			DOWNLOAD_STARTING_CIRCUIT_DIRECLTY = true;
			
			BLOCK_PLAY_WHEN_CIRCUIT_DISABLED = false;
			
			CAN_QUIT_APP_WITH_BACK = false;
			SHOW_PORTAL_MENU_UPDATE = true;
			SHOW_PORTAL_MENU_RESTART = true;
			SHOW_PORTAL_MENU_DELETE = true;
			REPORT_GAME_PROGRESS = true;
			SHOW_MY_LIBRARY = false;
			SHOW_ABOUT = false;
			SHOW_SEARCH = false;
			SHOW_SEARCH_BAR_IN_BAG = true;
			SHOW_LEGEND_IN_CIRCUIT_LIST = false;
			INVITE_RATE_APPLICATION_ON_GOOGLE_PLAY = true;
			APP_SPLASHSCREEN_DURATION_SECONDS = 3;
			GAME_SPLASH_SCREEN_DONT_SHOW_IF_NOT_DEFINED_IN_GAME = true;
			PROPOSE_RETRY_WHEN_CIRCUIT_DOWNLOAD_FAILED = true;
			ADVANCED_AR_TARGET_LOST_VIDEO_TIMEOUT = 5 * 1000L;
			CIRCUIT_CELL_LAYOUT = "jdp_gamesf3row";
			
			DONT_SHOW_LINK_RIDDLE_STATE = true;
			WAIT_PROGRESSBAR_POSITION_PERCENT_OF_SCREEN_HEGHT_FROM_THE_TOP = 75;
		}
		// FURET3-style portal in which back quits the app, with the progress bar at 64 %.
		if (application == AppManager.APPLICATION_BOUYGUESCPI) {
			FURET3_APP = true;
			FURET3_SHOW_CATALOG = false;
			FURET3_SHOW_JOIN = false;
			FURET3_SHOW_JOIN_AND_MYSESSIONS = true; 
			FURET3_SHOW_MYGAMES = false;
			FURET3_SHOW_JOIN_BUTTON = true;	
			FURET3_SHOW_NAME_CONFIRMATION_WHEN_LAUNCHING_THE_GAME = false;	
			
			BLOCK_PLAY_WHEN_CIRCUIT_DISABLED = true;
			CAN_QUIT_APP_WITH_BACK = true;
			SHOW_PORTAL_MENU_UPDATE = true;
			SHOW_PORTAL_MENU_RESTART = true;
			SHOW_PORTAL_MENU_DELETE = true;
			REPORT_GAME_PROGRESS = true;
			SHOW_MY_LIBRARY = false;
			SHOW_ABOUT = false;
			SHOW_SEARCH = false;
			SHOW_SEARCH_BAR_IN_BAG = false;
			SHOW_LEGEND_IN_CIRCUIT_LIST = false;
			INVITE_RATE_APPLICATION_ON_GOOGLE_PLAY = true;
			APP_SPLASHSCREEN_DURATION_SECONDS = 3;
			GAME_SPLASH_SCREEN_DONT_SHOW_IF_NOT_DEFINED_IN_GAME = true;
			PROPOSE_RETRY_WHEN_CIRCUIT_DOWNLOAD_FAILED = true;
			ADVANCED_AR_TARGET_LOST_VIDEO_TIMEOUT = 5 * 1000L;
			CIRCUIT_CELL_LAYOUT = "jdp_gamesf3row";
			DEFAULT_UNLOCK_DELAYED_MESSAGE_IMAGE        = "jdp_unlock_delayed";
			DEFAULT_UNLOCK_STILL_DELAYED_MESSAGE_IMAGE  = "jdp_unlock_still_delayed";
			DEFAULT_UNLOCKED_AFTER_DELAY_MESSAGE_IMAGE  = "jdp_unlocked_after_delay";
			WAIT_PROGRESSBAR_POSITION_PERCENT_OF_SCREEN_HEGHT_FROM_THE_TOP = 64;
			LOCAL_PUSH_DELAY = 10080;
			SHOW_DIRECTIONS_BUTTON_ON_MAP_WHEN_MARKER_SELECTED = true;
		}
		// Same settings as the branch above.
		if (application == AppManager.APPLICATION_BOUYGUESREP) {
			FURET3_APP = true;
			FURET3_SHOW_CATALOG = false;
			FURET3_SHOW_JOIN = false;
			FURET3_SHOW_JOIN_AND_MYSESSIONS = true; 
			FURET3_SHOW_MYGAMES = false;
			FURET3_SHOW_JOIN_BUTTON = true;	
			FURET3_SHOW_NAME_CONFIRMATION_WHEN_LAUNCHING_THE_GAME = false;	
			
			BLOCK_PLAY_WHEN_CIRCUIT_DISABLED = true;
			CAN_QUIT_APP_WITH_BACK = true;
			SHOW_PORTAL_MENU_UPDATE = true;
			SHOW_PORTAL_MENU_RESTART = true;
			SHOW_PORTAL_MENU_DELETE = true;
			REPORT_GAME_PROGRESS = true;
			SHOW_MY_LIBRARY = false;
			SHOW_ABOUT = false;
			SHOW_SEARCH = false;
			SHOW_SEARCH_BAR_IN_BAG = false;
			SHOW_LEGEND_IN_CIRCUIT_LIST = false;
			INVITE_RATE_APPLICATION_ON_GOOGLE_PLAY = true;
			APP_SPLASHSCREEN_DURATION_SECONDS = 3;
			GAME_SPLASH_SCREEN_DONT_SHOW_IF_NOT_DEFINED_IN_GAME = true;
			PROPOSE_RETRY_WHEN_CIRCUIT_DOWNLOAD_FAILED = true;
			ADVANCED_AR_TARGET_LOST_VIDEO_TIMEOUT = 5 * 1000L;
			CIRCUIT_CELL_LAYOUT = "jdp_gamesf3row";
			DEFAULT_UNLOCK_DELAYED_MESSAGE_IMAGE        = "jdp_unlock_delayed";
			DEFAULT_UNLOCK_STILL_DELAYED_MESSAGE_IMAGE  = "jdp_unlock_still_delayed";
			DEFAULT_UNLOCKED_AFTER_DELAY_MESSAGE_IMAGE  = "jdp_unlocked_after_delay";
			WAIT_PROGRESSBAR_POSITION_PERCENT_OF_SCREEN_HEGHT_FROM_THE_TOP = 64;
			LOCAL_PUSH_DELAY = 10080;
			SHOW_DIRECTIONS_BUTTON_ON_MAP_WHEN_MARKER_SELECTED = true;
		}
		// Single-game setup: English devices start 6667, others start gameID 6665; downloaded
		// directly, with the progress bar at 64 %.
		if (application == AppManager.APPLICATION_OLONNE) {
			CAN_QUIT_APP_WITH_BACK = false;
			SHOW_PORTAL_MENU_UPDATE = true;
			SHOW_PORTAL_MENU_RESTART = true;
			SHOW_PORTAL_MENU_DELETE = true;
			SHOW_NAVBAR_RIDDLES_LSIT_BUTTON_ON_MAP = false;
			HIDE_CLASSIC_ANNOTATIONS_ON_OFFLINEMAP0_WHEN_THERE_ARE_ANNOTATIONS_TO_OFFLINEMAPS = true;
			REPORT_GAME_PROGRESS = true;
			SHOW_MY_LIBRARY = true;
			SHOW_ABOUT = false;
			SHOW_SEARCH = true;
			SHOW_SEARCH_MAP = false;
			SHOW_LEGEND_IN_CIRCUIT_LIST = false;
			gameID = 6665;
			SHOW_STARTING_CIRCUIT_LANG_IDS = "en|6667";  
			SINGLE_GAME_MODE_SHOW_CIRCUIT_ONLY_WHEN_NOT_DOWNLOADED = true;
			DOWNLOAD_STARTING_CIRCUIT_DIRECLTY = true;
			APP_SPLASHSCREEN_DURATION_SECONDS = 3;
			GAME_SPLASH_SCREEN_DONT_SHOW_IF_NOT_DEFINED_IN_GAME = true;
			SHOW_DIRECTIONS_BUTTON_ON_MAP_WHEN_MARKER_SELECTED = true;
			WAIT_PROGRESSBAR_POSITION_PERCENT_OF_SCREEN_HEGHT_FROM_THE_TOP = 64;
			DONT_SHOW_LINK_RIDDLE_STATE = true;
		}
		// FURET3-style portal combined with single-game mode: gameID 6563, downloaded directly,
		// with the progress bar at 61 %.
		if (application == AppManager.APPLICATION_BERGERATMONNOYEUR) {
			FURET3_APP = true;
			FURET3_SHOW_CATALOG = false;
			FURET3_SHOW_JOIN = false;
			FURET3_SHOW_JOIN_AND_MYSESSIONS = true; 
			FURET3_SHOW_MYGAMES = false;
			FURET3_SHOW_JOIN_BUTTON = true;	
			FURET3_SHOW_NAME_CONFIRMATION_WHEN_LAUNCHING_THE_GAME = false;	

			gameID = 6563;
			SINGLE_GAME_MODE_SHOW_CIRCUIT_ONLY_WHEN_NOT_DOWNLOADED = true;
			DOWNLOAD_STARTING_CIRCUIT_DIRECLTY = true;
			
			BLOCK_PLAY_WHEN_CIRCUIT_DISABLED = true;
			
			CAN_QUIT_APP_WITH_BACK = false;
			SHOW_PORTAL_MENU_UPDATE = true;
			SHOW_PORTAL_MENU_RESTART = true;
			SHOW_PORTAL_MENU_DELETE = true;
			REPORT_GAME_PROGRESS = true;
			SHOW_MY_LIBRARY = false;
			SHOW_ABOUT = false;
			SHOW_SEARCH = false;

			SHOW_SEARCH_BAR_IN_BAG = false;
			SHOW_LEGEND_IN_CIRCUIT_LIST = false;
			INVITE_RATE_APPLICATION_ON_GOOGLE_PLAY = true;
			APP_SPLASHSCREEN_DURATION_SECONDS = 3;
			GAME_SPLASH_SCREEN_DONT_SHOW_IF_NOT_DEFINED_IN_GAME = true;
			PROPOSE_RETRY_WHEN_CIRCUIT_DOWNLOAD_FAILED = true;
			ADVANCED_AR_TARGET_LOST_VIDEO_TIMEOUT = 5 * 1000L;
			CIRCUIT_CELL_LAYOUT = "jdp_gamesf3row"; //TODO: un layout sans downloaded?
			DEFAULT_UNLOCK_DELAYED_MESSAGE_IMAGE        = "jdp_unlock_delayed";
			DEFAULT_UNLOCK_STILL_DELAYED_MESSAGE_IMAGE  = "jdp_unlock_still_delayed";
			DEFAULT_UNLOCKED_AFTER_DELAY_MESSAGE_IMAGE  = "jdp_unlocked_after_delay";
			WAIT_PROGRESSBAR_WIDTH_SCREEN_RATIO = 0.6f;			
			LOCAL_PUSH_DELAY = 10080;
			DONT_SHOW_LINK_RIDDLE_STATE = true;

			WAIT_PROGRESSBAR_POSITION_PERCENT_OF_SCREEN_HEGHT_FROM_THE_TOP = 61;
			SHOW_DIRECTIONS_BUTTON_ON_MAP_WHEN_MARKER_SELECTED = true;
		}		
		// Single-game setup with gameID 6721, downloaded directly, with the progress bar at 80 %.
		if (application == AppManager.APPLICATION_CEHDFLAW) {
			CAN_QUIT_APP_WITH_BACK = false;
			SHOW_PORTAL_MENU_UPDATE = true;
			SHOW_PORTAL_MENU_RESTART = true;
			SHOW_PORTAL_MENU_DELETE = true;
			SHOW_NAVBAR_RIDDLES_LSIT_BUTTON_ON_MAP = false;
			HIDE_CLASSIC_ANNOTATIONS_ON_OFFLINEMAP0_WHEN_THERE_ARE_ANNOTATIONS_TO_OFFLINEMAPS = true;
			REPORT_GAME_PROGRESS = true;
			SHOW_MY_LIBRARY = true;
			SHOW_ABOUT = false;
			SHOW_SEARCH = true;
			SHOW_SEARCH_MAP = false;
			SHOW_LEGEND_IN_CIRCUIT_LIST = false;
			gameID = 6721;
			SINGLE_GAME_MODE_SHOW_CIRCUIT_ONLY_WHEN_NOT_DOWNLOADED = true;
			DOWNLOAD_STARTING_CIRCUIT_DIRECLTY = true;
			APP_SPLASHSCREEN_DURATION_SECONDS = 3;
			GAME_SPLASH_SCREEN_DONT_SHOW_IF_NOT_DEFINED_IN_GAME = true;
			SHOW_DIRECTIONS_BUTTON_ON_MAP_WHEN_MARKER_SELECTED = true;
			WAIT_PROGRESSBAR_POSITION_PERCENT_OF_SCREEN_HEGHT_FROM_THE_TOP = 80;
			DONT_SHOW_LINK_RIDDLE_STATE = true;
		}
		// FURET3-style portal with single-game gameID 6871, downloaded directly, and the progress
		// bar at 70 %.
		if (application == AppManager.APPLICATION_SIEMENS) {
			FURET3_APP = true;
			FURET3_SHOW_CATALOG = false;
			FURET3_SHOW_JOIN = false;
			FURET3_SHOW_JOIN_AND_MYSESSIONS = true; 
			FURET3_SHOW_MYGAMES = false;
			FURET3_SHOW_JOIN_BUTTON = true;	
			FURET3_SHOW_NAME_CONFIRMATION_WHEN_LAUNCHING_THE_GAME = false;	
			
			gameID = 6871;
			SINGLE_GAME_MODE_SHOW_CIRCUIT_ONLY_WHEN_NOT_DOWNLOADED = true;
			DOWNLOAD_STARTING_CIRCUIT_DIRECLTY = true;
			
			BLOCK_PLAY_WHEN_CIRCUIT_DISABLED = true;
			
			CAN_QUIT_APP_WITH_BACK = false;
			SHOW_PORTAL_MENU_UPDATE = true;
			SHOW_PORTAL_MENU_RESTART = true;
			SHOW_PORTAL_MENU_DELETE = true;
			REPORT_GAME_PROGRESS = true;
			SHOW_MY_LIBRARY = false;
			SHOW_ABOUT = false;
			SHOW_SEARCH = false;
			SHOW_SEARCH_BAR_IN_BAG = false;
			SHOW_LEGEND_IN_CIRCUIT_LIST = false;
			INVITE_RATE_APPLICATION_ON_GOOGLE_PLAY = true;
			APP_SPLASHSCREEN_DURATION_SECONDS = 3;
			GAME_SPLASH_SCREEN_DONT_SHOW_IF_NOT_DEFINED_IN_GAME = true;
			PROPOSE_RETRY_WHEN_CIRCUIT_DOWNLOAD_FAILED = true;
			ADVANCED_AR_TARGET_LOST_VIDEO_TIMEOUT = 5 * 1000L;
			CIRCUIT_CELL_LAYOUT = "jdp_gamesf3row";
			DEFAULT_UNLOCK_DELAYED_MESSAGE_IMAGE        = "jdp_unlock_delayed";
			DEFAULT_UNLOCK_STILL_DELAYED_MESSAGE_IMAGE  = "jdp_unlock_still_delayed";
			DEFAULT_UNLOCKED_AFTER_DELAY_MESSAGE_IMAGE  = "jdp_unlocked_after_delay";
			WAIT_PROGRESSBAR_WIDTH_SCREEN_RATIO = 0.6f;			
			LOCAL_PUSH_DELAY = 10080;
			DONT_SHOW_LINK_RIDDLE_STATE = true;

			WAIT_PROGRESSBAR_POSITION_PERCENT_OF_SCREEN_HEGHT_FROM_THE_TOP = 70;
			SHOW_DIRECTIONS_BUTTON_ON_MAP_WHEN_MARKER_SELECTED = true;
		}
		// Same as the branch above, but with gameID 6872.
		if (application == AppManager.APPLICATION_CEHDFWA) {
			FURET3_APP = true;
			FURET3_SHOW_CATALOG = false;
			FURET3_SHOW_JOIN = false;
			FURET3_SHOW_JOIN_AND_MYSESSIONS = true; 
			FURET3_SHOW_MYGAMES = false;
			FURET3_SHOW_JOIN_BUTTON = true;	
			FURET3_SHOW_NAME_CONFIRMATION_WHEN_LAUNCHING_THE_GAME = false;	
			
			gameID = 6872;
			SINGLE_GAME_MODE_SHOW_CIRCUIT_ONLY_WHEN_NOT_DOWNLOADED = true;
			DOWNLOAD_STARTING_CIRCUIT_DIRECLTY = true;
			
			BLOCK_PLAY_WHEN_CIRCUIT_DISABLED = true;
			
			CAN_QUIT_APP_WITH_BACK = false;
			SHOW_PORTAL_MENU_UPDATE = true;
			SHOW_PORTAL_MENU_RESTART = true;
			SHOW_PORTAL_MENU_DELETE = true;
			REPORT_GAME_PROGRESS = true;
			SHOW_MY_LIBRARY = false;
			SHOW_ABOUT = false;
			SHOW_SEARCH = false;
			SHOW_SEARCH_BAR_IN_BAG = false;
			SHOW_LEGEND_IN_CIRCUIT_LIST = false;
			INVITE_RATE_APPLICATION_ON_GOOGLE_PLAY = true;
			APP_SPLASHSCREEN_DURATION_SECONDS = 3;
			GAME_SPLASH_SCREEN_DONT_SHOW_IF_NOT_DEFINED_IN_GAME = true;
			PROPOSE_RETRY_WHEN_CIRCUIT_DOWNLOAD_FAILED = true;
			ADVANCED_AR_TARGET_LOST_VIDEO_TIMEOUT = 5 * 1000L;
			CIRCUIT_CELL_LAYOUT = "jdp_gamesf3row";
			DEFAULT_UNLOCK_DELAYED_MESSAGE_IMAGE        = "jdp_unlock_delayed";
			DEFAULT_UNLOCK_STILL_DELAYED_MESSAGE_IMAGE  = "jdp_unlock_still_delayed";
			DEFAULT_UNLOCKED_AFTER_DELAY_MESSAGE_IMAGE  = "jdp_unlocked_after_delay";
			WAIT_PROGRESSBAR_WIDTH_SCREEN_RATIO = 0.6f;			
			LOCAL_PUSH_DELAY = 10080;
			DONT_SHOW_LINK_RIDDLE_STATE = true;

			WAIT_PROGRESSBAR_POSITION_PERCENT_OF_SCREEN_HEGHT_FROM_THE_TOP = 70;
			SHOW_DIRECTIONS_BUTTON_ON_MAP_WHEN_MARKER_SELECTED = true;
		}
		// Single-game setup: English devices start 7130, others start gameID 6874. The circuit is
		// not downloaded directly and the progress bar sits at 40 %.
		if (application == AppManager.APPLICATION_ARRIBAS) {
			CAN_QUIT_APP_WITH_BACK = false;
			SHOW_PORTAL_MENU_UPDATE = true;
			SHOW_PORTAL_MENU_RESTART = true;
			SHOW_PORTAL_MENU_DELETE = true;
			SHOW_NAVBAR_RIDDLES_LSIT_BUTTON_ON_MAP = false;
			HIDE_CLASSIC_ANNOTATIONS_ON_OFFLINEMAP0_WHEN_THERE_ARE_ANNOTATIONS_TO_OFFLINEMAPS = true;
			REPORT_GAME_PROGRESS = true;
			SHOW_MY_LIBRARY = true;
			SHOW_ABOUT = false;
			SHOW_SEARCH = true;
			SHOW_SEARCH_MAP = false;
			SHOW_LEGEND_IN_CIRCUIT_LIST = false;
			gameID = 6874;
			SHOW_STARTING_CIRCUIT_LANG_IDS = "en|7130";  
			SINGLE_GAME_MODE_SHOW_CIRCUIT_ONLY_WHEN_NOT_DOWNLOADED = true;
			DOWNLOAD_STARTING_CIRCUIT_DIRECLTY = false;
			APP_SPLASHSCREEN_DURATION_SECONDS = 3;
			GAME_SPLASH_SCREEN_DONT_SHOW_IF_NOT_DEFINED_IN_GAME = true;
			
			SHOW_DIRECTIONS_BUTTON_ON_MAP_WHEN_MARKER_SELECTED = false;
			WAIT_PROGRESSBAR_POSITION_PERCENT_OF_SCREEN_HEGHT_FROM_THE_TOP = 40;
			DONT_SHOW_LINK_RIDDLE_STATE = true;
		}
		// Single-game setup with gameID 6875, not downloaded directly, with the progress bar at 60
		// %.
		if (application == AppManager.APPLICATION_PIF) {
			CAN_QUIT_APP_WITH_BACK = false;
			SHOW_PORTAL_MENU_UPDATE = true;
			SHOW_PORTAL_MENU_RESTART = true;
			SHOW_PORTAL_MENU_DELETE = true;
			SHOW_NAVBAR_RIDDLES_LSIT_BUTTON_ON_MAP = false;
			HIDE_CLASSIC_ANNOTATIONS_ON_OFFLINEMAP0_WHEN_THERE_ARE_ANNOTATIONS_TO_OFFLINEMAPS = true;
			REPORT_GAME_PROGRESS = true;
			SHOW_MY_LIBRARY = true;
			SHOW_ABOUT = false;
			SHOW_SEARCH = true;
			SHOW_SEARCH_MAP = false;
			SHOW_LEGEND_IN_CIRCUIT_LIST = false;
			gameID = 6875;
			SINGLE_GAME_MODE_SHOW_CIRCUIT_ONLY_WHEN_NOT_DOWNLOADED = true;
			DOWNLOAD_STARTING_CIRCUIT_DIRECLTY = false;
			APP_SPLASHSCREEN_DURATION_SECONDS = 3;
			GAME_SPLASH_SCREEN_DONT_SHOW_IF_NOT_DEFINED_IN_GAME = true;
			SHOW_DIRECTIONS_BUTTON_ON_MAP_WHEN_MARKER_SELECTED = true;
			WAIT_PROGRESSBAR_POSITION_PERCENT_OF_SCREEN_HEGHT_FROM_THE_TOP = 60;
			DONT_SHOW_LINK_RIDDLE_STATE = true;
		}
		// Single-game setup with gameID 6873, not downloaded directly, without directions and with
		// the progress bar at 40 %.
		if (application == AppManager.APPLICATION_NORMANDIEVEXIN) {
			CAN_QUIT_APP_WITH_BACK = false;
			SHOW_PORTAL_MENU_UPDATE = true;
			SHOW_PORTAL_MENU_RESTART = true;
			SHOW_PORTAL_MENU_DELETE = true;
			SHOW_NAVBAR_RIDDLES_LSIT_BUTTON_ON_MAP = false;
			HIDE_CLASSIC_ANNOTATIONS_ON_OFFLINEMAP0_WHEN_THERE_ARE_ANNOTATIONS_TO_OFFLINEMAPS = true;
			REPORT_GAME_PROGRESS = true;
			SHOW_MY_LIBRARY = true;
			SHOW_ABOUT = false;
			SHOW_SEARCH = true;
			SHOW_SEARCH_MAP = false;
			SHOW_LEGEND_IN_CIRCUIT_LIST = false;
			gameID = 6873;
			SINGLE_GAME_MODE_SHOW_CIRCUIT_ONLY_WHEN_NOT_DOWNLOADED = true;
			DOWNLOAD_STARTING_CIRCUIT_DIRECLTY = false;
			APP_SPLASHSCREEN_DURATION_SECONDS = 3;
			GAME_SPLASH_SCREEN_DONT_SHOW_IF_NOT_DEFINED_IN_GAME = true;
			SHOW_DIRECTIONS_BUTTON_ON_MAP_WHEN_MARKER_SELECTED = false;
			WAIT_PROGRESSBAR_POSITION_PERCENT_OF_SCREEN_HEGHT_FROM_THE_TOP = 40;
			DONT_SHOW_LINK_RIDDLE_STATE = true;
		}
		// FURET3-style portal with single-game gameID 7336, downloaded directly, and the progress
		// bar at 62 %.
		if (application == AppManager.APPLICATION_INTERMARCHE) {
			FURET3_APP = true;
			FURET3_SHOW_CATALOG = false;
			FURET3_SHOW_JOIN = false;
			FURET3_SHOW_JOIN_AND_MYSESSIONS = true; 
			FURET3_SHOW_MYGAMES = false;
			FURET3_SHOW_JOIN_BUTTON = true;	
			FURET3_SHOW_NAME_CONFIRMATION_WHEN_LAUNCHING_THE_GAME = false;	
			
			gameID = 7336;
			SINGLE_GAME_MODE_SHOW_CIRCUIT_ONLY_WHEN_NOT_DOWNLOADED = true;
			DOWNLOAD_STARTING_CIRCUIT_DIRECLTY = true;
			
			BLOCK_PLAY_WHEN_CIRCUIT_DISABLED = true;
			
			CAN_QUIT_APP_WITH_BACK = false;
			SHOW_PORTAL_MENU_UPDATE = true;
			SHOW_PORTAL_MENU_RESTART = true;
			SHOW_PORTAL_MENU_DELETE = true;
			REPORT_GAME_PROGRESS = true;
			SHOW_MY_LIBRARY = false;
			SHOW_ABOUT = false;
			SHOW_SEARCH = false;
			SHOW_SEARCH_BAR_IN_BAG = false;
			SHOW_LEGEND_IN_CIRCUIT_LIST = false;
			INVITE_RATE_APPLICATION_ON_GOOGLE_PLAY = true;
			APP_SPLASHSCREEN_DURATION_SECONDS = 3;
			GAME_SPLASH_SCREEN_DONT_SHOW_IF_NOT_DEFINED_IN_GAME = true;
			PROPOSE_RETRY_WHEN_CIRCUIT_DOWNLOAD_FAILED = true;
			ADVANCED_AR_TARGET_LOST_VIDEO_TIMEOUT = 5 * 1000L;
			CIRCUIT_CELL_LAYOUT = "jdp_gamesf3row";
			DEFAULT_UNLOCK_DELAYED_MESSAGE_IMAGE        = "jdp_unlock_delayed";
			DEFAULT_UNLOCK_STILL_DELAYED_MESSAGE_IMAGE  = "jdp_unlock_still_delayed";
			DEFAULT_UNLOCKED_AFTER_DELAY_MESSAGE_IMAGE  = "jdp_unlocked_after_delay";
			WAIT_PROGRESSBAR_WIDTH_SCREEN_RATIO = 0.6f;			
			LOCAL_PUSH_DELAY = 10080;
			DONT_SHOW_LINK_RIDDLE_STATE = true;

			WAIT_PROGRESSBAR_POSITION_PERCENT_OF_SCREEN_HEGHT_FROM_THE_TOP = 62;
			SHOW_DIRECTIONS_BUTTON_ON_MAP_WHEN_MARKER_SELECTED = true;
		}
		// Single-game setup: French devices start 8026, others start gameID 8936. It is not
		// downloaded directly and the progress bar sits at 45 %.
		if (application == AppManager.APPLICATION_FFCK) {
			CAN_QUIT_APP_WITH_BACK = false;
			SHOW_PORTAL_MENU_UPDATE = true;
			SHOW_PORTAL_MENU_RESTART = true;
			SHOW_PORTAL_MENU_DELETE = true;
			SHOW_NAVBAR_RIDDLES_LSIT_BUTTON_ON_MAP = false;
			HIDE_CLASSIC_ANNOTATIONS_ON_OFFLINEMAP0_WHEN_THERE_ARE_ANNOTATIONS_TO_OFFLINEMAPS = true;
			REPORT_GAME_PROGRESS = true;
			SHOW_MY_LIBRARY = true;
			SHOW_ABOUT = false;
			SHOW_SEARCH = true;
			SHOW_SEARCH_MAP = false;
			SHOW_LEGEND_IN_CIRCUIT_LIST = false;
			gameID = 8936;
			SHOW_STARTING_CIRCUIT_LANG_IDS = "fr|8026";  
			SINGLE_GAME_MODE_SHOW_CIRCUIT_ONLY_WHEN_NOT_DOWNLOADED = true;
			DOWNLOAD_STARTING_CIRCUIT_DIRECLTY = false;
			APP_SPLASHSCREEN_DURATION_SECONDS = 3;
			GAME_SPLASH_SCREEN_DONT_SHOW_IF_NOT_DEFINED_IN_GAME = true;
			SHOW_DIRECTIONS_BUTTON_ON_MAP_WHEN_MARKER_SELECTED = false;
			WAIT_PROGRESSBAR_POSITION_PERCENT_OF_SCREEN_HEGHT_FROM_THE_TOP = 45;
			DONT_SHOW_LINK_RIDDLE_STATE = true;
		}
		// Single-game setup: English devices start 9548, others start gameID 8637, with the
		// progress bar at 63 %.
		if (application == AppManager.APPLICATION_TIPEE) {
			CAN_QUIT_APP_WITH_BACK = false;
			SHOW_PORTAL_MENU_UPDATE = true;
			SHOW_PORTAL_MENU_RESTART = true;
			SHOW_PORTAL_MENU_DELETE = true;
			SHOW_NAVBAR_RIDDLES_LSIT_BUTTON_ON_MAP = false;
			HIDE_CLASSIC_ANNOTATIONS_ON_OFFLINEMAP0_WHEN_THERE_ARE_ANNOTATIONS_TO_OFFLINEMAPS = true;
			REPORT_GAME_PROGRESS = true;
			SHOW_MY_LIBRARY = true;
			SHOW_ABOUT = false;
			SHOW_SEARCH = true;
			SHOW_SEARCH_MAP = false;
			SHOW_LEGEND_IN_CIRCUIT_LIST = false;
			gameID = 8637;
			SHOW_STARTING_CIRCUIT_LANG_IDS = "en|9548";  
			SINGLE_GAME_MODE_SHOW_CIRCUIT_ONLY_WHEN_NOT_DOWNLOADED = true;
			DOWNLOAD_STARTING_CIRCUIT_DIRECLTY = false;
			APP_SPLASHSCREEN_DURATION_SECONDS = 3;
			GAME_SPLASH_SCREEN_DONT_SHOW_IF_NOT_DEFINED_IN_GAME = true;
			SHOW_DIRECTIONS_BUTTON_ON_MAP_WHEN_MARKER_SELECTED = false;
			WAIT_PROGRESSBAR_POSITION_PERCENT_OF_SCREEN_HEGHT_FROM_THE_TOP = 63;
			DONT_SHOW_LINK_RIDDLE_STATE = true;
		}
		// Single-game setup with gameID 630 and the same "en|7130" string used by another branch,
		// so an English device starts circuit 7130 here as well.
		if(application == AppManager.APPLICATION_TUTO) {
			CAN_QUIT_APP_WITH_BACK = false;
			SHOW_PORTAL_MENU_UPDATE = true;
			SHOW_PORTAL_MENU_RESTART = true;
			SHOW_PORTAL_MENU_DELETE = true;
			SHOW_NAVBAR_RIDDLES_LSIT_BUTTON_ON_MAP = false;
			HIDE_CLASSIC_ANNOTATIONS_ON_OFFLINEMAP0_WHEN_THERE_ARE_ANNOTATIONS_TO_OFFLINEMAPS = true;
			REPORT_GAME_PROGRESS = true;
			SHOW_MY_LIBRARY = true;
			SHOW_ABOUT = false;
			SHOW_SEARCH = true;
			SHOW_SEARCH_MAP = false;
			SHOW_LEGEND_IN_CIRCUIT_LIST = false;
			gameID = 630;
			SHOW_STARTING_CIRCUIT_LANG_IDS = "en|7130";  
			SINGLE_GAME_MODE_SHOW_CIRCUIT_ONLY_WHEN_NOT_DOWNLOADED = true;
			DOWNLOAD_STARTING_CIRCUIT_DIRECLTY = false;
			APP_SPLASHSCREEN_DURATION_SECONDS = 3;
			GAME_SPLASH_SCREEN_DONT_SHOW_IF_NOT_DEFINED_IN_GAME = true;
			SHOW_DIRECTIONS_BUTTON_ON_MAP_WHEN_MARKER_SELECTED = false;
			WAIT_PROGRESSBAR_POSITION_PERCENT_OF_SCREEN_HEGHT_FROM_THE_TOP = 40;
			DONT_SHOW_LINK_RIDDLE_STATE = true;
		}
		// Single-game setup with gameID 9905, downloaded directly, with the progress bar at 70 %.
		if (application == AppManager.APPLICATION_VENDEE) {
			CAN_QUIT_APP_WITH_BACK = false;
			SHOW_PORTAL_MENU_UPDATE = true;
			SHOW_PORTAL_MENU_RESTART = true;
			SHOW_PORTAL_MENU_DELETE = true;
			SHOW_NAVBAR_RIDDLES_LSIT_BUTTON_ON_MAP = false;
			REPORT_GAME_PROGRESS = true;
			SHOW_MY_LIBRARY = true;
			SHOW_ABOUT = false;
			SHOW_SEARCH = true;
			SHOW_SEARCH_MAP = false;
			SHOW_LEGEND_IN_CIRCUIT_LIST = false;
			gameID = 9905;
			SINGLE_GAME_MODE_SHOW_CIRCUIT_ONLY_WHEN_NOT_DOWNLOADED = true;
			DOWNLOAD_STARTING_CIRCUIT_DIRECLTY = true;
			APP_SPLASHSCREEN_DURATION_SECONDS = 3;
			GAME_SPLASH_SCREEN_DONT_SHOW_IF_NOT_DEFINED_IN_GAME = true;
			WAIT_PROGRESSBAR_POSITION_PERCENT_OF_SCREEN_HEGHT_FROM_THE_TOP = 70;
		}
		// Single-game setup with gameID 10279, downloaded directly. It also shows the options
		// button in the map nav bar.
		if (application == AppManager.APPLICATION_JURA) {
			CAN_QUIT_APP_WITH_BACK = false;
			SHOW_PORTAL_MENU_UPDATE = true;
			SHOW_PORTAL_MENU_RESTART = true;
			SHOW_PORTAL_MENU_DELETE = true;
			SHOW_NAVBAR_RIDDLES_LSIT_BUTTON_ON_MAP = false;
			REPORT_GAME_PROGRESS = true;
			SHOW_MY_LIBRARY = true;
			SHOW_ABOUT = false;
			SHOW_SEARCH = true;
			SHOW_SEARCH_MAP = false;
			SHOW_LEGEND_IN_CIRCUIT_LIST = false;
			gameID = 10279;
			SINGLE_GAME_MODE_SHOW_CIRCUIT_ONLY_WHEN_NOT_DOWNLOADED = true;
			DOWNLOAD_STARTING_CIRCUIT_DIRECLTY = true;
			APP_SPLASHSCREEN_DURATION_SECONDS = 3;
			GAME_SPLASH_SCREEN_DONT_SHOW_IF_NOT_DEFINED_IN_GAME = true;
			WAIT_PROGRESSBAR_POSITION_PERCENT_OF_SCREEN_HEGHT_FROM_THE_TOP = 70;
			SHOW_SEARCH_BAR_IN_BAG = false;
			SHOW_NAVBAR_OPTIONS_BUTTON_IN_MAP = true;
		}
		// FURET3-style portal with single-game gameID 10610, downloaded directly, and the progress
		// bar at 60 %.
		if (application == AppManager.APPLICATION_BOLLORELOGISTICS) {
			FURET3_APP = true;
			FURET3_SHOW_CATALOG = false;
			FURET3_SHOW_JOIN = false;
			FURET3_SHOW_JOIN_AND_MYSESSIONS = true; 
			FURET3_SHOW_MYGAMES = false;
			FURET3_SHOW_JOIN_BUTTON = true;	
			FURET3_SHOW_NAME_CONFIRMATION_WHEN_LAUNCHING_THE_GAME = false;	
			
			gameID = 10610;
			SINGLE_GAME_MODE_SHOW_CIRCUIT_ONLY_WHEN_NOT_DOWNLOADED = true;
			DOWNLOAD_STARTING_CIRCUIT_DIRECLTY = true;
			
			BLOCK_PLAY_WHEN_CIRCUIT_DISABLED = true;
			
			CAN_QUIT_APP_WITH_BACK = false;
			SHOW_PORTAL_MENU_UPDATE = true;
			SHOW_PORTAL_MENU_RESTART = true;
			SHOW_PORTAL_MENU_DELETE = true;
			REPORT_GAME_PROGRESS = true;
			SHOW_MY_LIBRARY = false;
			SHOW_ABOUT = false;
			SHOW_SEARCH = false;
			SHOW_SEARCH_BAR_IN_BAG = false;
			SHOW_LEGEND_IN_CIRCUIT_LIST = false;
			INVITE_RATE_APPLICATION_ON_GOOGLE_PLAY = true;
			APP_SPLASHSCREEN_DURATION_SECONDS = 3;
			GAME_SPLASH_SCREEN_DONT_SHOW_IF_NOT_DEFINED_IN_GAME = true;
			PROPOSE_RETRY_WHEN_CIRCUIT_DOWNLOAD_FAILED = true;
			ADVANCED_AR_TARGET_LOST_VIDEO_TIMEOUT = 5 * 1000L;
			CIRCUIT_CELL_LAYOUT = "jdp_gamesf3row";
			DEFAULT_UNLOCK_DELAYED_MESSAGE_IMAGE        = "jdp_unlock_delayed";
			DEFAULT_UNLOCK_STILL_DELAYED_MESSAGE_IMAGE  = "jdp_unlock_still_delayed";
			DEFAULT_UNLOCKED_AFTER_DELAY_MESSAGE_IMAGE  = "jdp_unlocked_after_delay";
			WAIT_PROGRESSBAR_WIDTH_SCREEN_RATIO = 0.6f;			
			LOCAL_PUSH_DELAY = 10080;
			DONT_SHOW_LINK_RIDDLE_STATE = true;

			WAIT_PROGRESSBAR_POSITION_PERCENT_OF_SCREEN_HEGHT_FROM_THE_TOP = 60;
			SHOW_DIRECTIONS_BUTTON_ON_MAP_WHEN_MARKER_SELECTED = true;
		}
		// Test configuration that switches most features on, including a custom font, the local
		// push, the unlock images and bag search. A bag search returns only objects that contain
		// every keyword, and the splash lasts 1 second.
		if (application == AppManager.APPLICATION_APPTEST) { 
			CUSTOM_WEBVIEW_FONTS = new HashMap<String,String>();
			CUSTOM_WEBVIEW_FONTS.put("MV Latin", "mvlatin.ttf");
			
			DEFAULT_FONT_FAMILY_WEBVIEW = "MV Latin";
		
			SHOW_DIRECTIONS_BUTTON_ON_MAP_WHEN_MARKER_SELECTED = true;
			LOCAL_PUSH_DELAY = 10080;
			HIDE_CLASSIC_ANNOTATIONS_ON_OFFLINEMAP0_WHEN_THERE_ARE_ANNOTATIONS_TO_OFFLINEMAPS = true;
			
			SHOW_PORTAL_MENU_UPDATE = true;
			SHOW_PORTAL_MENU_RESTART = true;
			SHOW_PORTAL_MENU_DELETE = true;
			REPORT_GAME_PROGRESS = true;
			SHOW_MY_LIBRARY = true;
			SHOW_ABOUT = true;
			SHOW_SEARCH = true;
			SHOW_SEARCH_MAP = true;
			SHOW_SEARCH_BAR_IN_BAG = true;
			SHOW_LEGEND_IN_CIRCUIT_LIST = true;
			APP_SPLASHSCREEN_DURATION_SECONDS = 1;
			
			// Runs after the earlier true assignment in this branch, so the library ends up
			// hidden.
			SHOW_MY_LIBRARY = false;
			SHOW_SEARCH_BAR_IN_BAG = true;
			
			BAG_SEARCH_RETURNS_OBJECTS_CONTAINING_ALL_KEYWORDS = true;
			
			SHOW_AUTO_TUTO_ONLY_ONCE_FOR_APP_LIFE_TIME = true;
			DEFAULT_UNLOCK_DELAYED_MESSAGE_IMAGE        = "jdp_unlock_delayed";
			DEFAULT_UNLOCK_STILL_DELAYED_MESSAGE_IMAGE  = "jdp_unlock_still_delayed";
			DEFAULT_UNLOCKED_AFTER_DELAY_MESSAGE_IMAGE  = "jdp_unlocked_after_delay";
			SHOW_NAVBAR_OPTIONS_BUTTON_IN_MAP = true;
			BLOCK_PLAY_WHEN_CIRCUIT_DISABLED = true;
		}
	}
	
	/**
	 * Runs the start-up sequence in a fixed order. application and plugin must already hold their
	 * codes, because setOptions and the search-name lookup read them. Error reporting is decided
	 * only after setOptions and the plugin test, so either one can turn it off before ACRA starts.
	 * Each call repeats every step, including a rerun of setOptions on statics it has already
	 * changed.
	 */
	public void onCreate(Application applicationContext) {
		// Stored first, because proceedAfterAppSplashScreen later starts activities through this
		// same context field.
		Settings.getInstance().applicationContext = applicationContext;
		
        	// Logs the highest XML format version reported by ParamsManager under the VERSION tag.
        	Log.d("VERSION", "xV " + ParamsManager.getInstance().XML_MAX_FORMAT_VERSION()); 
        	
		// Init de la lib 
		LibManager.getInstance().init(new FuretutilsLibInterface());
		
		// Init cookies
		CookieSyncManager.createInstance(applicationContext);    
		// Makes the WebView cookie store accept cookies; the sync manager instance is created just
		// before it.
		CookieManager.getInstance().setAcceptCookie(true);    
        // Installs a process-wide default java.net CookieHandler. HttpURLConnection consults the
        // default handler, so connections opened after this point go through the proxy, which is
        // built with a null store and the ACCEPT_ALL policy.
        CookieHandler.setDefault(new WebkitCookieManagerProxy(null, CookiePolicy.ACCEPT_ALL));
        
        // Init login manager
        LocalLoginManager.getInstance().init(applicationContext);
        
        // Init url scheme
        PackageManager pm = applicationContext.getBaseContext().getPackageManager();
        // url_scheme_info comes from the application meta-data in the manifest. Bundle.getString
        // returns null for an absent key, so urlScheme can end up null rather than empty.
        try {
			ApplicationInfo appInfo = pm.getApplicationInfo(applicationContext.getBaseContext().getPackageName(), PackageManager.GET_META_DATA);
			urlScheme = appInfo.metaData.getString("url_scheme_info");
		} catch (PackageManager.NameNotFoundException e) {
			// A failed package lookup falls back to an empty scheme, and start-up carries on.
			urlScheme = "";
			e.printStackTrace();
		}
        
        // Test features
        cameraAvailable = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
		// FEATURE_CAMERA covers only a back-facing camera, so a device with only a front camera is
		// checked again with FEATURE_CAMERA_FRONT, which exists from API level 9.
		if (!cameraAvailable) {
			if (Build.VERSION.SDK_INT>=9) {
				cameraAvailable = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
			}
		}
		// These probes report only the hardware the device declares; they say nothing about
		// runtime permissions or whether the user has enabled the sensor.
		locationAvailable = pm.hasSystemFeature(PackageManager.FEATURE_LOCATION);
		compassAvailable = pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS);
		
		// Charge les options
		setOptions();
		
		// Extraction du package
		PACKAGE_BASE = "";
		// Runs after setOptions and uses application as an index; for example, code 3 gives
		// "sete". A code outside 0 to 103 throws here.
		search_application = baseSearchAppNames[application];
		
		// On / Off ERROR_REPORTING
		if (plugin != PLUGIN_NO) {
			// Plugin runs never initialise crash reporting, because the check below sees false.
			ERROR_REPORTING = false;
			PACKAGE_BASE = ""; 
		}
		// PACKAGE_BASE has just been emptied on every path, so this always fills it with the host
		// package name.
		if (PACKAGE_BASE.length() == 0) {
			PACKAGE_BASE = applicationContext.getBaseContext().getPackageName();
		}
		Log.d("INFO", "AppManager.PACKAGE_BASE=" + PACKAGE_BASE); 
		
		// Evaluated after both setOptions and the plugin override, so either one can keep ACRA
		// from starting.
		if (ERROR_REPORTING) {
			// The following line triggers the initialization of ACRA
			ACRA.init(applicationContext);
			// Passes the configured report address through CircuitDownloader.onServer and stores
			// the result back into the ACRA configuration. This relies on ACRA.init having run
			// just before, so that getConfig is ready.
			ACRA.getConfig().setFormUri(CircuitDownloader.onServer(ACRA.getConfig().formUri()));
		}
		
		// A private preferences file named settings holds the first-launch marker.
		SharedPreferences prefs = applicationContext.getSharedPreferences("settings", Context.MODE_PRIVATE);
		
		// The default true makes a missing key count as a first launch. The marker is then stored
		// as false at once, so firstLaunch stays true for this process only.
		firstLaunch = prefs.getBoolean("firstLaunch", true);
		SharedPreferences.Editor editor;
		if (firstLaunch) {
	        editor = prefs.edit();
	        editor.putBoolean("firstLaunch" , false); // Set the flag to false
	        // commit writes synchronously, so the marker is saved before push setup starts.
	        editor.commit();
	    }
		
		// Push initial...
		PushManager.getInstance().init(applicationContext);
		
		// Portal image preloading depends on a ParamsManager switch and runs last, after push
		// setup.
		if (ParamsManager.getInstance().PRELOAD_PORTAL_SEARCH_CIRCUIT_IMAGES()) {
			PreloadManager.getInstance().preloadPortalImages();
		}
	}
	
	/**
	 * Starts the app from a host. It stores the codes and gameID, runs the full onCreate, and then
	 * opens the first screen. A setOptions branch that assigns gameID replaces the gameID
	 * argument. The single-circuit path is taken only when getSingleGameID() is positive and that
	 * circuit is owned and downloaded; otherwise the portal opens.
	 */
	public void launchPlugin(Application app, int application, int plugin, int gameID) {
		this.application = application;
		this.plugin = plugin;
		this.gameID = gameID;
		onCreate(app);
		
		final Intent intent = new Intent();
        // NEW_TASK is required because the intent is started from an Application context, not an
        // Activity. CLEAR_TOP with SINGLE_TOP reuses an existing instance of the target activity
        // in the task instead of stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Verifie s'il veut un circuit unique (pas portal)
        if (this.getSingleGameID()>0 && Settings.getInstance().isCircuitOwnedAndDownloaded(this.getSingleGameID())) {
        	// The circuit and its short form are placed in PlayingManager before the splash
        	// activity starts. getSingleGameID is evaluated afresh for each call, which gives the
        	// same id as long as Settings does not change in between.
        	PlayingManager.getInstance().playedCircuit = Settings.getInstance().loadCircuit(this.getSingleGameID());
            PlayingManager.getInstance().playedCircuitShort = Settings.getInstance().loadCircuitShort(this.getSingleGameID());
        	// The gameScreen extra marks the single-circuit path for SplashViewActivity.
        	intent.putExtra("gameScreen", true);
        	intent.setClass(app, SplashViewActivity.class);
        }
        else {
        	// Taken when no positive single id exists or when that circuit is not yet owned and
        	// downloaded.
        	intent.setClass(app, PortalActivity.class);
        }
        // EVENT 
		JDPEventLogger.getInstance().addEvent("Start PortalActivity from AppManager");
        app.startActivity(intent);
	}
	
	/**
	 * Opens the portal after the app splash and forwards every extra from the given intent. It
	 * needs onCreate to have stored applicationContext, and it needs NEW_TASK because that context
	 * is not an Activity.
	 */
	public void proceedAfterAppSplashScreen(Intent intentGiven) {
		final Intent intent = new Intent();
		intent.putExtras(intentGiven);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setClass(Settings.getInstance().applicationContext, PortalActivity.class);
        // EVENT 
		JDPEventLogger.getInstance().addEvent("Start PortalActivity from AppManager");  
		Settings.getInstance().applicationContext.startActivity(intent);
	}

	/**
	 * Does nothing when Play services report SUCCESS. For an error the user can resolve, it shows
	 * the platform's Play services dialog with request code 0. For any other error it shows a
	 * plain alert with a fixed English message and an OK button that only closes the alert.
	 */
	public void checkGooglePlayServicesOnDevice(Activity activity) {
		GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(activity);
        if (result != ConnectionResult.SUCCESS) {
            if(googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(activity, result, 0).show();
            }
            else{
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                alertDialogBuilder.setTitle("");
                alertDialogBuilder.setMessage("Sorry your device is not supported (couldn't check if Google Play Services is installed).");

                alertDialogBuilder.setPositiveButton(Settings.getString("jdp_OK"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int id) {
                                dialog.cancel();
                        }
                });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        }
	}
	
	/**
	 * From API level 18 the window rotates with a crossfade instead of the default animation. The
	 * attributes are read, changed and written back because setAttributes applies the whole
	 * LayoutParams object. Lower API levels are left unchanged.
	 */
	public static void setRotationAnimation(Activity activity) {
		if (Build.VERSION.SDK_INT >= 18) {
			Window win = activity.getWindow();
		    WindowManager.LayoutParams winParams = win.getAttributes();
		    winParams.rotationAnimation = WindowManager.LayoutParams.ROTATION_ANIMATION_CROSSFADE;
		    win.setAttributes(winParams);
		}
	}
	/**
	 * Stops location updates and then saves Settings; it is called directly or through
	 * terminatePlugin.
	 */
	public void onTerminate() {
		JDPLocationManager.getInstance().stopListening();
		Settings.getInstance().save();
	}

	/**
	 * Equivalent to getSingleGameID(true), so the already-downloaded check applies.
	 */
	public int getSingleGameID() {
		return getSingleGameID(true);
	}
	
	/**
	 * Resolves the circuit to start in three steps. If the instance flag and checkForDownloaded
	 * are both true and the starting circuit is owned and downloaded, it returns -1. Otherwise a
	 * dynamic id from Settings wins when it is 0 or more. Failing that, it falls back to
	 * getStartingCircuitId. For example, dynamic -1, device language fr and "fr|2020" give 2020.
	 * launchPlugin treats only values above 0 as a circuit, so a dynamic 0 leads to the portal
	 * there.
	 */
	public int getSingleGameID(boolean checkForDownloaded) {
		if (SINGLE_GAME_MODE_ONLY_IF_NOT_YET_DOWNLOADED && checkForDownloaded) {
			if (Settings.getInstance().isCircuitOwnedAndDownloaded(getStartingCircuitId())) {
				return -1;
			}
		}
		int dynamicSingleGameId = Settings.getInstance().getDynamicStartingCircuitId();
		if (dynamicSingleGameId >= 0) {
			return dynamicSingleGameId; 
		}
		return getStartingCircuitId();
	}

	/**
	 * Compares only with the configured starting circuit and ignores any dynamic id from Settings,
	 * so it can be false for the circuit that getSingleGameID returns.
	 */
	public boolean isMainStartingCircuit(int circuitId) {
		return circuitId == getStartingCircuitId(); 
	}

	/**
	 * Chooses the circuit for the device language. The string alternates language and id.
	 * Splitting on an escaped pipe, since split takes a regex, drops trailing empty tokens, and
	 * pairs are counted as length/2, so an odd leftover token is ignored. For example, "fr|2020"
	 * gives one pair. A non-numeric id makes Integer.parseInt throw NumberFormatException the
	 * first time the map is built.
	 */
	protected int getStartingCircuitId() {
		if (SHOW_STARTING_CIRCUIT_LANG_IDS != null) {
			if (langCircuits == null) {
				langCircuits = new HashMap<String, Integer>();
				String[] ids = SHOW_STARTING_CIRCUIT_LANG_IDS.split("\\|");
				int nb = ids.length/2;
				for (int i=0; i<nb; i++) {
					langCircuits.put(ids[2*i], Integer.parseInt(ids[2*i+1]));
				}
			}
			// The locale is read on every call while the map stays cached, so a change of device
			// language changes the result without rebuilding the map. If the language has no
			// entry, or the string is null, the result is gameID.
			String lang = Locale.getDefault().getLanguage(); 
			if (langCircuits.containsKey(lang)) {
				return langCircuits.get(lang);
			}
		}
		return gameID;
	}
	
	/**
	 * Finishes the portal activity that Settings holds, so the portal must have registered itself
	 * there beforehand.
	 */
	public void exitPlugin() {
		Settings.getInstance().portalActivity.finish();
	}
	
	/**
	 * Does nothing outside plugin mode; in plugin mode it stops location and saves settings
	 * through onTerminate.
	 */
	public void terminatePlugin() {
		if (isPlugin()) {
			onTerminate();
		}
	}
	
	public boolean isPlugin() {
		return (plugin!=PLUGIN_NO);
	}
	
	/*
	 * Utilitaires liés à la présence des capteurs
	 */
	public void warnCamera(Context context) {
		// Builds and shows the localised camera warning with an OK button that only dismisses it.
		// The context has to be able to host a dialog, such as an Activity.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		alertDialogBuilder.setTitle("");
		alertDialogBuilder.setMessage(Settings.getString("jdp_WarningCameraHardware"));

		alertDialogBuilder.setPositiveButton(Settings.getString("jdp_OK"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				dialog.cancel();
			}
		});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
	
	/**
	 * The same dialog as warnCamera, using the jdp_WarningLocationHardware text.
	 */
	public void warnLocation(Context context) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		alertDialogBuilder.setTitle("");
		alertDialogBuilder.setMessage(Settings.getString("jdp_WarningLocationHardware"));

		alertDialogBuilder.setPositiveButton(Settings.getString("jdp_OK"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				dialog.cancel();
			}
		});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
	
	/**
	 * This getter and the two below return the probes from onCreate and stay false if onCreate has
	 * not run.
	 */
	public boolean isCameraAvailable() {
		return cameraAvailable;
	}
	
	public boolean isLocationAvailable() {
		return locationAvailable;
	}
	
	public boolean isCompassAvailable() {
		return compassAvailable;
	}	
	
	// Audio
	public int defaultAudioMode() {
		// Returns the stream type constant, which is AudioManager.STREAM_MUSIC unless something
		// outside this method assigns another.
		return DEFAULT_AUDIO_MODE;
	}
	
	// WEBVIEW SETTINGS
	public HashMap<String,String> getCustomWebViewFonts() {
			// Returns the static map itself, not a copy. It is null unless the current setOptions
			// branch built one, so callers have to handle null.
			return CUSTOM_WEBVIEW_FONTS;
	}
	public String getDefaultFontFamilyWebView() {
		return DEFAULT_FONT_FAMILY_WEBVIEW;
	}
	
	// GESTION SPECIFIQUE FURET2
	public boolean isFuret2() {
		return (application == APPLICATION_FURET2);
	}
	
	public boolean isPluginAbuDabi() {
		return (plugin == AppManager.PLUGIN_ABUDABI);
	}

	public boolean isAppVerazane() {
		return (application == AppManager.APPLICATION_VERAZANE);
	}

	// BACK END
	public void exitGame() {
		// Finishes the engine activity that PlayingManager holds, if one is set; otherwise it does
		// nothing.
		if (PlayingManager.getInstance().engineActivity != null) {
			PlayingManager.getInstance().engineActivity.finish();
		}
	}
	/**
	 * Shows the jdp_CircuitBlockedByBackend message over the top activity. Pressing the button
	 * also closes the engine activity through exitGame, but only when exitGame is true.
	 */
	public void blockPlay(final boolean exitGame) {
			PopupManager.getInstance().info(Settings.getInstance().topActivity(), null, Settings.getString("jdp_CircuitBlockedByBackend"), null, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (exitGame) {
						AppManager.getInstance().exitGame();
					}
				}
				
			});
	}
	
	// DRAWER MENU

	public ArrayList<SideMenuTabActivity.DrawerMenuItem> getMenuItems(final Activity activity) {
		// Builds drawer rows from ADDITIONAL_OPTIONS, each OPTIONS_ITEM_HEIGHT tall. With no
		// options the list comes back empty, never null.
		ArrayList<SideMenuTabActivity.DrawerMenuItem> items = new ArrayList<SideMenuTabActivity.DrawerMenuItem>();
		if (ADDITIONAL_OPTIONS != null) {
			for (final HashMap<String,String> option : ADDITIONAL_OPTIONS) {
				SideMenuTabActivity.DrawerMenuItem item = new SideMenuTabActivity.DrawerMenuItem(option.get("icon_resource"), Settings.getString(option.get("title_resource")), OPTIONS_ITEM_HEIGHT, new SideMenuTabActivity.DrawerAction() {
		            @Override
		            public void perform() {
		            	// Only the action type extwebpage does anything: it opens action_url in an
		            	// external viewer. action_type must be present because equals is called on
		            	// it, and any other type does nothing when tapped.
		            	if (option.get("action_type").equals("extwebpage")) {
		                    JDPEventLogger.getInstance().addEvent("Show action URL");
		                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(option.get("action_url")));
		                    activity.startActivity(i);
		            	}
		            }			
				});
				items.add(item);
			}
		} 
		return items;
	}
	
	
	public void clearCircuitsExceptStartingCircuit() {
		// Uses getSingleGameID() with the downloaded check, so the id passed to
		// deleteAllCircuitsExcept is whatever that returns, -1 included.
		int gameId = getSingleGameID();
		Settings.getInstance().deleteAllCircuitsExcept(gameId);
		// exitGame is posted to the top activity's UI thread, so finish runs on the main thread
		// whichever thread called this method.
		Settings.getInstance().topActivity().runOnUiThread(new Runnable(){
        	
			@Override
			public void run() {
				exitGame();
			}
        });
		 
	}

	/**
	 * Returns the first two characters of the default locale's language, for example fr. A
	 * language string shorter than two characters makes substring throw
	 * StringIndexOutOfBoundsException.
	 */
	public String getLanguageCode() {
		String mLang = Locale.getDefault().getLanguage();
		mLang = mLang.substring(0, 2);
		return mLang;
	}
	
}
