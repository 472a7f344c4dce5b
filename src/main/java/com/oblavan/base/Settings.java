/*
 * Keeps process-wide app state in one eager singleton: the list of owned circuits, asset-suffix
 * selection, resource lookups by name, WebView HTML heads, and on-disk persistence of circuits and
 * their progress. postInit picks an image-asset suffix from saved preferences or device metrics,
 * and may contact a web service that replaces it. load restores applicationData from basesettings
 * files, rebuilds circuitShorts in the same order as applicationData.circuitIDs, then installs
 * starting circuits listed in a bundled plist. circuitOwned, circuitDownloaded and deleteCircuit
 * change the ID list and circuitShorts together and then call save(). applicationContext must be
 * set before load, postInit or any static resource helper, because they all dereference it.
 */
package com.oblavan.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.webkit.WebView;

import androidx.core.content.res.ResourcesCompat;

import com.oblavan.base.components.ReassembledImageFactory;
import com.oblavan.base.data.ApplicationData;
import com.oblavan.base.data.Circuit;
import com.oblavan.base.data.CircuitShort;
import com.oblavan.base.data.FilesMD5Manager;
import com.oblavan.base.lifework.JDPLifeworkManager;
import com.oblavan.base.network.CircuitDownloader;
import com.oblavan.base.network.CircuitXMLHandler;
import com.oblavan.base.network.WebSerivceManager;
import com.oblavan.base.push.PushManager;
import com.oblavan.furetutils.FileUtils;
import com.oblavan.furetutils.MeasureUtils;
import com.oblavan.furetutils.SerializeTools;
import com.oblavan.furetutils.components.NavBarView;
import com.oblavan.furetutils.longevitysoft.xml.plist.PListXMLHandler;
import com.oblavan.furetutils.longevitysoft.xml.plist.PListXMLParser;
import com.oblavan.furetutils.longevitysoft.xml.plist.domain.Dict;
import com.oblavan.furetutils.longevitysoft.xml.plist.domain.PListObject;
import com.oblavan.furetutils.openudid.SimpleUDIDManager;
import com.oblavan.utils.Debug;
import com.oblavan.utils.DrawableManager;
import com.oblavan.utils.Files;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import net.lingala.zip4j.core.ZipFile;

import org.acra.ErrorReporter;
import org.json.JSONObject;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Reached only through getInstance(); the private constructor leaves INSTANCE as the single
 * object, so every non-static field here is shared by all callers.
 */
public class Settings {
    private static final Settings INSTANCE = new Settings();
    /**
     * Holds circuitIDs, the persisted list of owned circuit IDs; load and save read and write it,
     * and failed reads replace it with an empty ApplicationData.
     */
    public ApplicationData applicationData;
    /**
     * Used for files, preferences and resources; the static helpers go through
     * INSTANCE.applicationContext, so calling them before it is assigned throws a
     * NullPointerException.
     */
    public Application applicationContext;
    public Mapv2SearchActivity mapv2SearchActivity;

    /**
     * Peu etre initialisé par le main activity, par défaut c'est celui là qui est utilisé.
     */
    public PortalActivity portalActivity;

    /**
     * Summary objects in the same order as applicationData.circuitIDs; it stays null until load()
     * runs. An entry is null when its basecircuitshort file was missing or unreadable at load
     * time.
     */
    public ArrayList<CircuitShort> circuitShorts;

    public DrawableManager drawableManager = new DrawableManager();

    public static final long BAGOBJECTS_DOUBLECLICK_DELAY = 2000;

    private Settings() {}

    /**
     * Set on the first call so later postInit calls do nothing; asset-suffix selection and the
     * first server contact happen at most once per process.
     */
    boolean _postInit = false;
    public void postInit(Context context) {
        if (!_postInit) {
            _postInit = true;

            MeasureUtils.init(context);
            // setWebContentsDebuggingEnabled exists only from API 19, so it is guarded by version
            // and limited to debug builds.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                if (Debug.isDebugBuild()) {
                    WebView.setWebContentsDebuggingEnabled(true);
                }
            }

            // Starts from the empty suffix so that a device matching neither the medium nor the hd
            // rule below keeps the default assets.
            setAssetsSuffix("");

            // true when the suffix was restored from the preferences
            boolean imagesSuffixChoosen = false;
            // Returns null when no suffix was ever stored, or after toggleTestMode removed it;
            // only then are device measurements used.
            String assetsSuffix = sharedPreferencesReadString("assetsSuffix", "settings");
            if (assetsSuffix != null) {
                imagesSuffixChoosen = true;
                setAssetsSuffix(assetsSuffix);
            } else {
                boolean mediumDevice = false;
                boolean hd = false;

                // && binds tighter than ||, so any one of these marks a medium device: an OS older
                // than Marshmallow, a known width under 720, or known RAM of at most 1.6 GB. A
                // measure of 0 or less counts as unknown and is ignored.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || MeasureUtils.getDeviceWidth() > 0 && MeasureUtils.getDeviceWidth() < 720 || MeasureUtils.getTotalRamGB() > 0 && MeasureUtils.getTotalRamGB() <= 1.6) {
                    mediumDevice = true;
                }
                // Puts the longer side in a so that the ratio does not depend on orientation:
                // 1920x1080 gives 1.78, not hd; 2048x1536 gives 1.33, which is at most 1.6 and so
                // counts as hd.
                if (MeasureUtils.getDeviceWidth() > 0 && MeasureUtils.getDeviceHeight() > 0){
                    float a = MeasureUtils.getDeviceWidth();
                    float b = MeasureUtils.getDeviceHeight();
                    if (!(a > b)) {
                        float c = a;
                        a = b;
                        b = c;
                    }
                    if (a / b <= 1.6) {
                        hd = true;
                    }
                }

                // hd and medium give three pipe-separated suffixes that getAssetsSuffixes splits
                // into a list; hd alone gives "ipad", medium alone "ldd", and neither leaves "".
                if (hd) {
                    if (mediumDevice) {
                        setAssetsSuffix("ipadldd|ipad|ldd");
                    } else {
                        setAssetsSuffix("ipad");
                    }
                } else if (mediumDevice) {
                    setAssetsSuffix("ldd");
                }
            }

            // Contacts the server when no suffix was restored, or when online even if one was; a
            // restored suffix while offline skips the network call.
            if (!imagesSuffixChoosen || JDPLifeworkManager.getInstance().isConnected()) {
                WebSerivceManager.getInstance().firstContact(new WebSerivceManager.FirstContactResult() {
                    @Override
                    public void firstContactResult(JSONObject object, String localCircuitMD5) {
                        // A suffix sent by the server overrides the local choice and is written to
                        // preferences, so the next start takes the restored branch; JSON errors
                        // are ignored and leave the current suffix.
                        if (object != null) {
                            if (object.has("suffix")) {
                                try {
                                    setAssetsSuffix(object.getString("suffix"));
                                    // Writes the field just set by setAssetsSuffix, under the key
                                    // assetsSuffix in the settings preferences file.
                                    sharedPreferencesWriteString(Settings.this.assetsSuffix, "assetsSuffix", "settings");
                                } catch (Exception e) {
                                }
                            }
                            // A member object under lw_m is passed to JDPLifeworkManager; a
                            // missing or malformed value is ignored.
                            if (object.has("lw_m")) {
                                try {
                                    JSONObject member = object.getJSONObject("lw_m");
                                    if (member != null) {
                                        JDPLifeworkManager.getInstance().updateMember(member);
                                    }
                                } catch (Exception e) {

                                }
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Prefers the engine activity while one is set and otherwise uses the portal; returns null
     * when neither has been assigned.
     */
    public SideMenuTabActivity getSideMenuActivity() {
        if (PlayingManager.getInstance().engineActivity != null) {
            return PlayingManager.getInstance().engineActivity;
        }
        return portalActivity;
    }

    public Activity topActivity() {
        if (PlayingManager.getInstance().engineActivity != null) {
            return PlayingManager.getInstance().engineActivity;
        }
        return portalActivity;
    }

    /**
     * Keeps the caller's activity only when its window root view is shown; otherwise, or for null,
     * falls back to topActivity().
     */
    public Activity runningActivityOrTopActivity(Activity activity) {
        if (activity != null &&
                activity.getWindow().getDecorView().getRootView().isShown()
                ) {
            return activity;
        }
        return topActivity();
    }

    /**
     * A Context that is not an Activity, such as the application context, always falls back to
     * topActivity().
     */
    public Context contextOrTopActivity(Context context) {
        if (context != null &&
                context instanceof Activity &&
                (
                        ((Activity) context).getWindow().getDecorView().getRootView().isShown())
                ) {
            return context;
        }

        return topActivity();
    }

    /**
     * In-memory only and never saved, so every circuit can show its update proposal again after a
     * restart; only the presence of a key matters, the Boolean value is never read.
     */
    protected HashMap<Integer, Boolean> circuitUpdateProposalAlreadyShown = new HashMap<>();
    public boolean isCircuitUpdateAlreadyShown(int ID) {
        return circuitUpdateProposalAlreadyShown.containsKey(ID);
    }
    public void circuitUpdateShown(int ID) {
        circuitUpdateProposalAlreadyShown.put(ID, true);
    }


    public static boolean HTML_LOGS = false;

    public static Settings getInstance() {
        return INSTANCE;
    }

    /**
     * Any failure, including a null applicationContext, yields null, and getVersion then returns
     * null.
     */
    public PackageInfo getPackageInfo() {
        try {
            return applicationContext.getPackageManager().getPackageInfo(applicationContext.getPackageName(), 0);
        } catch (Exception e) {
            return null;
        }
    }

    public String getVersion() {
        PackageInfo pInfo = getPackageInfo();
        if (pInfo != null) {
            // Appends the highest supported XML format to the version name, for example
            // versionName 3.1 and a maximum format of 7 give "3.1 xV7".
            return pInfo.versionName + " xV" + ParamsManager.getInstance().XML_MAX_FORMAT_VERSION();
        }
        return null;
    }

    /**
     * renvoie vrai si si une resource de type string existe avec la clé donnée
     */
    public static boolean isStringResourceExists(String key) {
        // getIdentifier returns 0 for an unknown name, so a missing key gives false; an exception
        // also gives false.
        try {
            return INSTANCE.applicationContext.getResources().getIdentifier(key, "string",
                    INSTANCE.applicationContext.getPackageName()) != 0;
        } catch (Exception e) {
        }
        return false;
    }
    /**
     * read a string resource with specified key
     */
    public static String getString(int key) {
        return INSTANCE.applicationContext.getResources().getString(key);
    }
    /**
     * read a string resource with specified identifier/key
     */
    public static String getString(String key) {
        // An unknown key resolves to id 0 and Resources.getString(0) throws; use getStringOrNull
        // when the key may be absent.
        return INSTANCE.applicationContext.getResources().getString(
                INSTANCE.applicationContext.getResources().getIdentifier(key, "string",
                        INSTANCE.applicationContext.getPackageName()));
    }
    /**
     * same as above, but doesn't throw exception when resource is absent
     */
    public static String getStringOrNull(String key) {
        // Swallows any exception, including the not-found case for an unknown key, and returns
        // null.
        try {
            return INSTANCE.applicationContext.getResources().getString(
                    INSTANCE.applicationContext.getResources().getIdentifier(key, "string",
                            INSTANCE.applicationContext.getPackageName()));
        } catch (Exception e) {

        }
        return null;
    }
    public static int getStringId(String s) {
        return INSTANCE.applicationContext.getResources().getIdentifier(s, "string",
                INSTANCE.applicationContext.getPackageName());
    }

    public static int getStyleableId(String s) {
        return INSTANCE.applicationContext.getResources().getIdentifier(s, "styleable",
                INSTANCE.applicationContext.getPackageName());
    }

    /**
     * Get a drawable resources with specified key/identifier.
     */
    public static Drawable getDrawable(String key) {
        // Throws for an unknown key, because the identifier lookup yields 0.
        return INSTANCE.applicationContext.getResources().getDrawable(
                INSTANCE.applicationContext.getResources().getIdentifier(key, "drawable",
                        INSTANCE.applicationContext.getPackageName()));
    }

    /**
     * Crée une image avec une Bitmap non recyclée à partir de la Bitmap géré par le
     * système. Cela permet d'appeler recycle sur les images générées depuis celles par un Drawable
     * du système.
     */
    public static Drawable getDrawableClone(String key) {
        // decodeResource builds a fresh Bitmap each call instead of going through the shared
        // drawable cache, so the caller owns the result.
        Bitmap bmp = BitmapFactory.decodeResource(INSTANCE.applicationContext.getResources(),
                    INSTANCE.applicationContext.getResources().getIdentifier(key, "drawable",
                        INSTANCE.applicationContext.getPackageName()));
        return new BitmapDrawable(INSTANCE.applicationContext.getResources(), bmp);
    }
    /**
     * same as above, but doesn't throw exception if resource is absent
     */
    public static Drawable getDrawableOrNull(String key) {
        try {
            return INSTANCE.applicationContext.getResources().getDrawable(
                    INSTANCE.applicationContext.getResources().getIdentifier(key, "drawable",
                            INSTANCE.applicationContext.getPackageName()));
        } catch (Exception e) {

        }
        return null;
    }
    /**
     * same as above, but doesn't throw exception if resource is absent
     */
    public static Bitmap getBitmapOrNull(String key) {
        try {
            // Returns null when the key is unknown or decoding fails, since any exception is
            // swallowed.
            return BitmapFactory.decodeResource(INSTANCE.applicationContext.getResources(),
                    INSTANCE.applicationContext.getResources().getIdentifier(key, "drawable",
                            INSTANCE.applicationContext.getPackageName()));
        } catch (Exception e) {

        }
        return null;
    }
    public static int getDrawableId(String key) {
        return INSTANCE.applicationContext.getResources().getIdentifier(key, "drawable",
                INSTANCE.applicationContext.getPackageName());
    }

    public static int getMenuId(String key) {
        return INSTANCE.applicationContext.getResources().getIdentifier(key, "menu",
                INSTANCE.applicationContext.getPackageName());
    }

    public static int getLayoutId(String key) {
        return INSTANCE.applicationContext.getResources().getIdentifier(key, "layout",
                INSTANCE.applicationContext.getPackageName());
    }

    public static int getAnimId(String s) {
        return INSTANCE.applicationContext.getResources().getIdentifier(s, "anim",
                INSTANCE.applicationContext.getPackageName());
    }

    public static int getResourceId(String s) {
        return INSTANCE.applicationContext.getResources().getIdentifier(s, "id",
                INSTANCE.applicationContext.getPackageName());
    }

    /**
     * Passes a null theme, so the color resolves from resources without theme attributes.
     */
    public static int getColor(String k) {
        return ResourcesCompat.getColor(INSTANCE.applicationContext.getResources(),
                INSTANCE.applicationContext.getResources().getIdentifier(k, "color",
                INSTANCE.applicationContext.getPackageName()),null);
    }

    /**
     * The value is inserted verbatim as the argument of a JavaScript call, so the caller must pass
     * a JS expression, for example "'start'" gives JeuDePiste.Log('start'); with a trailing space;
     * when HTML_LOGS is off the result is empty.
     */
    public String getHtmlLog(String value) {
        if (HTML_LOGS) {
            return "JeuDePiste.Log(" + value + "); ";
        }
        return "";
    }

    protected String _embeddedQcmCss = null;
    public String getHtmlEmbeddedQcmStyle() {
        // Caches the asset on first use; a missing asset is cached as "", so it is not read again
        // and later calls return "".
        if (_embeddedQcmCss == null) {
            if ((_embeddedQcmCss = FileUtils.assetToString("embeddedqcm.css", applicationContext)) == null) {
                _embeddedQcmCss = "";
            }
        }
        return _embeddedQcmCss;
    }

    protected String _riddlesCss = null;
    public String getRiddlesStyle() {
        // Same lazy caching as the QCM style: the asset is read once, and an absent file becomes a
        // cached empty string.
        if (_riddlesCss == null) {
            if ((_riddlesCss = FileUtils.assetToString("riddles.css", applicationContext)) == null) {
                _riddlesCss = "";
            }
        }
        return _riddlesCss;
    }
    /**
     * Returns the content of the first file whose path ends with the given name, so
     * "custom_riddles.css" also matches "riddles.css"; a file that fails to read is skipped and
     * the search goes on, and no match gives "".
     */
    public String getStyleWithName(String name, ArrayList<File> cssFiles) {
        for (File f : cssFiles) {
            if (f.getPath().endsWith(name)) {
                try {
                    return Files.getStringFromFile(f);
                } catch (Exception e) {

                }
            }
        }
        return "";
    }
    /**
     * Falls back to the bundled riddles.css asset when the circuit provides no matching file or an
     * empty one.
     */
    public String getRiddlesStyleWithCssFiles(ArrayList<File> cssFiles) {
        String customRiddlesStyle = getStyleWithName("riddles.css", cssFiles);
        if (customRiddlesStyle == null || customRiddlesStyle.length() == 0) {
            customRiddlesStyle = getRiddlesStyle();
        }
        return customRiddlesStyle;
    }
    /**
     * Same fallback rule as the riddles style, for embeddedqcm.css.
     */
    public String getHtmlEmbeddedQcmStyleWithCssFiles(ArrayList<File> cssFiles) {
        String customQcmStyle = getStyleWithName("embeddedqcm.css", cssFiles);
        if (customQcmStyle == null || customQcmStyle.length() == 0) {
            customQcmStyle = getHtmlEmbeddedQcmStyle();
        }
        return customQcmStyle;
    }

    public static final boolean TRANSPARENT_BACKGROUND_WEBVIEWS = true;

    /**
     * Uses the full density-aware viewport meta.
     */
    public String getHtmlHead(Circuit circuit, boolean includeEmbeddedQcmStyle, ArrayList<File> cssFiles) {
        return getHtmlHead(circuit, includeEmbeddedQcmStyle, cssFiles, false);
    }

    public String getHtmlHead(Circuit circuit, boolean includeEmbeddedQcmStyle, ArrayList<File> cssFiles, boolean simpleViewportMeta) {
        // The three button classes come first, so circuit CSS appended after them can override
        // these rules with equal specificity.
        String head = "<head><style type=\"text/css\">\n"
                + ".activebutton {display:block; background-size:100%; background-image:url(" + Settings.getInstance().getButtonNormalImageProviderUrl(circuit) + ");"
                + "width:162px;height:42px;line-height:42px;font-size:14px;color:#ffffff;white-space:nowrap;}\n"
                + ".pressedbutton {display:block; background-size:100%; background-image:url(" + Settings.getInstance().getButtonPressedImageProviderUrl(circuit) + ");"
                + "width:162px;height:42px;line-height:42px;font-size:14px;color:#ffffff;white-space:nowrap;}\n"
                + ".unactivebutton {display:block; background-size:100%; background-image:url(" + Settings.getInstance().getButtonDisabledImageProviderUrl(circuit) + ");"
                + "width:162px;height:42px;line-height:42px;font-size:14px;color:#ffffff;white-space:nowrap;}\n";

        // Skips the two stylesheets added below through their fallback methods, so a circuit's
        // copy of them is not emitted twice.
        for (File f : cssFiles) {
            if (!f.getPath().endsWith("riddles.css") && !f.getPath().endsWith("embeddedqcm.css")) {
                try {
                    head += Files.getStringFromFile(f);
                } catch (Exception e) {

                }
            }
        }

        head += getRiddlesStyleWithCssFiles(cssFiles);
        if(includeEmbeddedQcmStyle) {
            head += getHtmlEmbeddedQcmStyleWithCssFiles(cssFiles);
        }

        head += "</style>";
        // pressed() stores a 2000 ms cancel timer in elem.alt; released() runs the code held in
        // elem.lang only while the element is still pressed, so a press held longer than two
        // seconds is cancelled and does nothing.
        head += "<script language=\"javascript\">function pressed(elem) { elem.className='pressedbutton'; elem.alt=setTimeout(function(){cancel(elem)}, " + 2000 + "); }\n" +
                "function released(elem) { if (elem.className=='pressedbutton') { clearTimeout(elem.alt); elem.className='activebutton'; eval(elem.lang); } }\n" +
                "function cancel(elem) { if (elem.className=='pressedbutton') { clearTimeout(elem.alt); elem.className='activebutton';} }\n" +
                "</script>";

        // Adds @font-face rules and an optional default body font only when custom WebView fonts
        // are configured.
        if (AppManager.getInstance().getCustomWebViewFonts() != null) {
            head += "<style>";
            head += getCustomWebviewEmbeddedFontsStyle();

            String d = AppManager.getInstance().getDefaultFontFamilyWebView();
            if (d != null) {
                head += " body {font-family: '" + d + "';}";
            }
            head += "</style>";
        }
        // The simple form sets only width=device-width; the other also fixes the density and
        // initial scale.
        if (simpleViewportMeta) {
            head += "<meta name=\"viewport\" content=\"width=device-width\">";
        } else {
            head += "<meta name=\"viewport\" content=\"target-densitydpi=device-dpi, width=device-width, initial-scale=1\">";
        }
        head += "</head>";
        return head;
    }

    /**
     * Each map key becomes a font family and each value a file under assets/fonts, loaded through
     * the android_asset URL; rule order follows HashMap iteration and is not defined.
     */
    public String getCustomWebviewEmbeddedFontsStyle() {
        HashMap<String, String> fonts = AppManager.getInstance().getCustomWebViewFonts();
        String fs = "";
        if (fonts != null) {
            for (String f : fonts.keySet()) {
                fs += " @font-face { font-family: '" + f + "'; src: url('file:///android_asset/fonts/" + fonts.get(f) + "'); }";
            }
        }
        return fs;
    }

    /**
     * Per-circuit folder in the app files directory, for example ID 42 maps to circuit42.
     */
    public File getCircuitBaseDirectory(CircuitShort circuit) {
        return INSTANCE.applicationContext.getFileStreamPath("circuit" + circuit.ID);
    }

    /**
     * Circuit objects are passed here too, so they are CircuitShort values; for example ID 42 and
     * "bg.png" give circuit42/files/bg.png.
     */
    public File getFilesDirectory(CircuitShort circuit, String file) {
        return new File(getCircuitBaseDirectory(circuit), "files/" + file);
    }

    public File getFilesDirectory(CircuitShort circuit) {
        return new File(getCircuitBaseDirectory(circuit), "files");
    }

    /**
     * An empty image name selects the bundled default; the name must not be null since equals is
     * called on it, and createFromPath yields null when the file cannot be read or decoded.
     */
    public Drawable getBackgroundScreen0(Circuit circuit) {
        Drawable dr;
        if (!circuit.backgroundImageScreen0.equals("")) {
            dr = Drawable.createFromPath(getFilesDirectory(circuit, circuit.backgroundImageScreen0).getPath());
        } else {
            dr = applicationContext.getResources().getDrawable(getDrawableId("jdp_defaultbackgroundscreen"));
        }
        return dr;
    }

    public String getBackgroundScreen0ProviderUrl(Circuit circuit) {
        String url;
        if (!circuit.backgroundImageScreen0.equals("")) {
            // Concatenates the package base with the absolute file path to form a content URL; the
            // fallback is an android_res URL that a WebView resolves from app resources.
            url = "content://" + AppManager.PACKAGE_BASE + getFilesDirectory(circuit, circuit.backgroundImageScreen0);
        } else {
            url = "file:///android_res/drawable/jdp_defaultbackgroundscreen.png";
        }
        return url;
    }

    public Drawable getBackgroundScreen1(Circuit circuit) {
        Drawable dr;
        if (!circuit.backgroundImageScreen1.equals("")) {
            dr = Drawable.createFromPath(getFilesDirectory(circuit, circuit.backgroundImageScreen1).getPath());
        } else {
            dr = applicationContext.getResources().getDrawable(getDrawableId("jdp_defaultbackgroundscreen"));
        }
        return dr;
    }

    /**
     * Uses the row background image, the same source and fallback as getBackgroundRow.
     */
    public Drawable getNavBar(Circuit circuit) {
        Drawable dr;
        if (!circuit.backgroundImageRow.equals("")) {
            dr = Drawable.createFromPath(getFilesDirectory(circuit, circuit.backgroundImageRow).getPath());
        } else {
            dr = (Drawable) applicationContext.getResources().getDrawable(getDrawableId("jdp_defaultbackgroundrow"));
        }
        return dr;
    }

    public Drawable getBackgroundRow(Circuit circuit) {
        Drawable dr;
        if (!circuit.backgroundImageRow.equals("")) {
            dr = Drawable.createFromPath(getFilesDirectory(circuit, circuit.backgroundImageRow).getPath());
        } else {
            dr = (Drawable) applicationContext.getResources().getDrawable(getDrawableId("jdp_defaultbackgroundrow"));
        }
        return dr;
    }

    /**
     * Reads the asset line by line and appends a newline after each line, so non-empty text always
     * ends with '\n'; an I/O error gives null.
     */
    public String getAssetTextFile(String fileName) {
        AssetManager assets = applicationContext.getAssets();
        InputStream inputStream;
        try {
            inputStream = assets.open(fileName);
            if (inputStream != null) {
                StringBuilder content = new StringBuilder();
                String receiveString = "";
                BufferedReader bf = new BufferedReader(new InputStreamReader(inputStream));
                while ((receiveString = bf.readLine()) != null) {
                    content.append(receiveString);
                    content.append('\n');
                }
                return content.toString();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads from the circuit's files folder with the same line handling; a missing file or read
     * error gives null.
     */
    public String getCircuitTextFile(Circuit circuit, String name) {
        File f = new File(getFilesDirectory(circuit, name).getPath());
        if (f.exists()) {
            try {
                StringBuilder content = new StringBuilder();
                String receiveString = "";
                BufferedReader bf = new BufferedReader(new FileReader(f));
                while ((receiveString = bf.readLine()) != null) {
                    content.append(receiveString);
                    content.append('\n');
                }
                return content.toString();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
    /**
     * No default here: a missing or undecodable file yields null.
     */
    public Drawable getCircuitDrawable(CircuitShort circuit, String name) {
        return Drawable.createFromPath(getFilesDirectory(circuit, name).getPath());
    }

    public Drawable getButtonNormalImage(Circuit circuit) {
        Drawable dr;
        if (!circuit.buttonNormalImage.equals("")) {
            dr = Drawable.createFromPath(getFilesDirectory(circuit, circuit.buttonNormalImage).getPath());
        } else {
            dr = (Drawable) applicationContext.getResources().getDrawable(getDrawableId("jdp_button0"));
        }
        return dr;
    }

    /**
     * Fallback chain: pressed image, then the circuit's normal image, then the bundled
     * jdp_button1.
     */
    public Drawable getButtonPressedImage(Circuit circuit) {
        Drawable dr;
        if (!circuit.buttonPressedImage.equals("")) {
            dr = Drawable.createFromPath(getFilesDirectory(circuit, circuit.buttonPressedImage).getPath());
        } else {
            if (!circuit.buttonNormalImage.equals("")) {
                dr = Drawable.createFromPath(getFilesDirectory(circuit, circuit.buttonNormalImage).getPath());
            } else {
                dr = (Drawable) applicationContext.getResources().getDrawable(getDrawableId("jdp_button1"));
            }
        }
        return dr;
    }
    /**
     * Fallback chain: disabled image, then the circuit's normal image, then the bundled
     * jdp_button2.
     */
    public Drawable getButtonDisabledImage(Circuit circuit) {
        Drawable dr;
        if (!circuit.buttonDisabledImage.equals("")) {
            dr = Drawable.createFromPath(getFilesDirectory(circuit, circuit.buttonDisabledImage).getPath());
        } else {
            if (!circuit.buttonNormalImage.equals("")) {
                dr = Drawable.createFromPath(getFilesDirectory(circuit, circuit.buttonNormalImage).getPath());
            } else {
                dr = (Drawable) applicationContext.getResources().getDrawable(getDrawableId("jdp_button2"));
            }
        }
        return dr;
    }

    public String getButtonNormalImageProviderUrl(Circuit circuit) {
        String url;
        if (!circuit.buttonNormalImage.equals("")) {
            url = "content://" + AppManager.PACKAGE_BASE + getFilesDirectory(circuit, circuit.buttonNormalImage);
        } else {
            url = "file:///android_res/drawable/jdp_button0.png";
        }
        return url;
    }
    /**
     * Unlike getButtonPressedImage, the URL form does not fall back to the normal image and goes
     * straight to the bundled resource.
     */
    public String getButtonPressedImageProviderUrl(Circuit circuit) {
        String url;
        if (!circuit.buttonPressedImage.equals("")) {
            url = "content://" + AppManager.PACKAGE_BASE + getFilesDirectory(circuit, circuit.buttonPressedImage);
        } else {
            url = "file:///android_res/drawable/jdp_button1.png";
        }
        return url;
    }
    public String getButtonDisabledImageProviderUrl(Circuit circuit) {
        String url;
        if (!circuit.buttonDisabledImage.equals("")) {
            url = "content://" + AppManager.PACKAGE_BASE + getFilesDirectory(circuit, circuit.buttonDisabledImage);
        } else {
            url = "file:///android_res/drawable/jdp_button2.png";
        }
        return url;
    }
    public boolean deleteFile(String fileName) {
        File folder = applicationContext.getFilesDir();
        File file = new File(folder, "settings.data");
        if (file.exists()) {
            file.delete();
            return true;
        }
        return false;
    }

    /**
     * Clears stored files such as settings copies, circuit data and circuit folders; in-memory
     * fields like applicationData and circuitsCache are not reset.
     */
    public void clearData() {
        Files.deleteDirectory(applicationContext.getFilesDir(), false);
    }

    /**
     * Makes load() run its body at most once per process; later calls return without rereading
     * files.
     */
    private boolean loaded = false;
    public static int STANDALONE_ENGINE_CIRCUITID = 16;

    /**
     * Runs in order: migrates the legacy settings file, restores applicationData from the first
     * readable copy, rebuilds circuitShorts, then installs starting circuits from assets.
     */
    public void load() {
        if (!loaded) {
            loaded = true;
            try {
                File folder = applicationContext.getFilesDir();
                File file = new File(folder, "settings.data");
                // convert old settings file to the new BASE package paths
                if (file.exists()) {
                    // Rewrites class names inside the serialized stream from the old data package
                    // to com.oblavan.base.data so the legacy file deserializes into current
                    // classes; the result becomes basesettings.data and the old file is deleted.
                    byte[] dataBytes = SerializeTools.changePathInSerializedFile(file, "com.oblavan.jeudepiste.data", "com.oblavan.base.data");

                    File newfile = new File(folder, "basesettings.data");
                    FileOutputStream stream = new FileOutputStream(newfile);
                    stream.write(dataBytes);
                    stream.flush();
                    stream.close();
                    file.delete();
                }

                circuitShorts = new ArrayList<CircuitShort>();

                // basesettings2.data exists once save() has run, since save writes copies 2 to 5;
                // its presence selects the custom format and starts reading at copy 2, otherwise
                // only basesettings.data is read, as a plain serialized object.
                file = new File(folder, "basesettings2.data");
                boolean hasDuplicateFiles = false;
                if (file.exists()) {
                    hasDuplicateFiles = true;
                } else {
                    file = new File(folder, "basesettings.data");
                }
                int i = 1;
                int n = 1; // duplicate files
                if (hasDuplicateFiles) {
                    i = 2;
                    n = duplicateMaxFileSuffix;
                }

                // Tries copies in order until one reads: for example, if copy 2 throws an
                // IOException and copy 3 is intact, i becomes 3 and copy 3 is used; if none reads,
                // applicationData stays a fresh empty instance.
                while (i <= n) {
                    try {
                        if (file.exists()) {
                            FileInputStream fileInput = new FileInputStream(file);
                            ObjectInputStream input = new ObjectInputStream(fileInput);

                            // Copies written by save() use myWriteExternal, so they must be read
                            // with myReadExternal; the single legacy file is a standard serialized
                            // object.
                            if (hasDuplicateFiles) {
                                applicationData = new ApplicationData();
                                ((ApplicationData)applicationData).myReadExternal(input);
                            } else {
                                applicationData = (ApplicationData) input.readObject();
                            }

                            input.close();
                            fileInput.close();

                            // Rebuilds circuitShorts in the same order as circuitIDs, loading each
                            // summary from its own basecircuitshort file.
                            int size = applicationData.circuitIDs.size();
                            for (int j = 0; j < size; ++j) {
                                int circuitID = applicationData.circuitIDs.get(j);
                                CircuitShort circuitShort = loadCircuitShort(circuitID);
                                circuitShorts.add(circuitShort);
                            }
                            break;
                        } else {
                            // A missing copy gives empty data and the loop moves on to the next
                            // numbered copy.
                            applicationData = new ApplicationData();
                        }
                    } catch (IOException e) {
                        // unreadable copy: try the next duplicate
                        applicationData = new ApplicationData();
                        e.printStackTrace();
                    }
                    // Builds the next copy name, for example basesettings3.data after copy 2.
                    ++i;
                    file = new File(folder, "basesettings" + i + ".data");
                }

                // Load starting circuits
                AssetManager assets = applicationContext.getAssets();
                InputStream is = null;
                // Starting circuits are processed only when this flag is on and the plist asset
                // opens; otherwise load ends here.
                if (AppManager.PROCESS_STARTING_CIRCUITS_LIST) {
                    try {
                        is = assets.open("jdp_startingcircuits.plist");
                    } catch (Exception e) {
                    }
                }
                if (is == null) {
                    return;
                }

                try {
                    PListXMLHandler plistXmlHandler = new PListXMLHandler();
                    PListXMLParser plistParser = new PListXMLParser();
                    plistParser.setHandler(plistXmlHandler);

                    plistParser.parse(is);

                    // Expects a root dict with a Circuits array; each entry may hold circuit_id,
                    // xml and zip strings.
                    Dict data = (Dict) ((PListXMLHandler)plistParser.getHandler()).getPlist().getRootElement();
                    ArrayList<PListObject> circuits = data.getConfigurationArray("Circuits");

                    for (PListObject circuitObject : circuits) {
                        Dict circuitDict = (Dict) circuitObject;

                        // An entry whose circuit_id is already owned is skipped entirely; a
                        // non-numeric circuit_id throws NumberFormatException, which ends up in
                        // the outer catch.
                        boolean hasCircuitId = false;
                        com.oblavan.furetutils.longevitysoft.xml.plist.domain.String idString = circuitDict.getConfiguration("circuit_id");
                        if (idString != null) {
                            int circuitId = Integer.parseInt(idString.getValue());

                            if (isCircuitOwned(circuitId)) {
                                hasCircuitId = true;
                            }
                        }

                        if (!hasCircuitId) {
                            // The xml value is parsed as XML text itself, not as a file name, and
                            // the resulting summary is registered through circuitOwned without any
                            // files.
                            idString = circuitDict.getConfiguration("xml");
                            if (idString != null) {
                                String xmlName = idString.getValue();
                                SAXParser sp = SAXParserFactory.newInstance().newSAXParser();
                                XMLReader rdr = sp.getXMLReader();

                                CircuitXMLHandler parser = new CircuitXMLHandler();
                                rdr.setContentHandler(parser);
                                rdr.parse(new InputSource(new StringReader(xmlName)));
                                CircuitShort circuit = new CircuitShort(parser.circuit);
                                if (!isCircuitOwned(circuit.ID)) {
                                    circuitOwned(circuit);
                                }
                            }

                            idString = circuitDict.getConfiguration("zip");
                            if (idString != null) {
                                String zipName = idString.getValue();
                                // Derives the ID from the file name: "circuit123.zip" splits on
                                // the dot to "circuit123", and dropping the seven-character prefix
                                // leaves "123".
                                int idCircuit = Integer.parseInt(zipName.split("\\.")[0].substring("circuit".length()));

                                if (!isCircuitOwned(idCircuit)) {
                                    // The archive is staged in tmp_zip: copied from assets,
                                    // extracted there, its parts moved under circuit<ID>, then the
                                    // staging folder is deleted.
                                    File folder2 = applicationContext.getFileStreamPath("tmp_zip");
                                    File unzip = new File(folder2, "archive.zip");
                                    File parent = unzip.getParentFile();
                                    if (!parent.exists() && !parent.mkdirs()) {
                                        throw new IllegalStateException("Couldn't create dir: " + parent);
                                    }

                                    // Removes a leftover archive from an earlier run before the
                                    // asset is copied to the same path.
                                    if (unzip.exists()) {
                                        unzip.delete();
                                    }
                                    String targetFilePath = unzip.getAbsolutePath();
                                    Files.copyAsset(assets, zipName, targetFilePath);

                                    File zipFile = new File(targetFilePath);
                                    if (!zipFile.exists()) {
                                        throw new IllegalStateException("Zip file at path " + targetFilePath + " doesn't exists.");
                                    }
                                    ZipFile zip = new ZipFile(targetFilePath);
                                    zip.extractAll(folder2.getAbsolutePath());

                                    String path = "circuit" + idCircuit;
                                    File base = applicationContext.getFileStreamPath(path);
                                    // Clears any earlier folder for this circuit so files from a
                                    // previous install do not remain beside the new ones.
                                    Files.deleteDirectory(base, true);
                                    base.mkdirs();

                                    File local = new File(folder2, "file_downloads");
                                    File remote = new File(base, "files");
                                    // The extracted file_downloads folder becomes the circuit's
                                    // files folder, the path that getFilesDirectory reads from.
                                    local.renameTo(remote);

                                    // check first level for the xml
                                    file = new File(base, "circuit" + idCircuit + ".xml");
                                    local = new File(folder2, "circuit" + idCircuit + ".xml");
                                    local.renameTo(file);

                                    SAXParser sp = SAXParserFactory.newInstance().newSAXParser();
                                    XMLReader rdr = sp.getXMLReader();

                                    CircuitXMLHandler parser = new CircuitXMLHandler();
                                    rdr.setContentHandler(parser);
                                    // Parses the moved XML file to build the full Circuit, which
                                    // circuitDownloaded then registers, saves and stores with its
                                    // progress.
                                    rdr.parse(new InputSource(new StringReader(Files.getStringFromFile(file.getAbsolutePath()))));
                                    circuitDownloaded(parser.circuit);

                                    Files.deleteDirectory(folder2, true);
                                }
                            }
                        }
                    }
                } catch(IOException e) {
                    // Handle IO issue with the file you're trying to parse
                    ErrorReporter.getInstance().handleSilentException(e);
                    e.printStackTrace();
                }
            } catch (Exception e) {
                ErrorReporter.getInstance().handleSilentException(e);
                // Any other exception, including parse errors from the starting circuits, replaces
                // applicationData with an empty instance, while circuitShorts keeps whatever was
                // already loaded.
                applicationData = new ApplicationData();
                Debug.error("JDP_FILE", "e=" + e);
                e.printStackTrace();
            }
        }
    }
    /**
     * Highest numbered copy; save writes copies 2 to 5, four copies beside the primary file.
     */
    private static int duplicateMaxFileSuffix = 5;

    /**
     * Writes the primary file in the custom external format and then copies it byte for byte to
     * basesettings2 to basesettings5, so a later load, which prefers copy 2, can still find a
     * readable copy if one file is damaged.
     */
    public void save() {
        try {
            File folder = applicationContext.getFilesDir();
            File file = new File(folder, "basesettings.data");
            FileOutputStream f = new FileOutputStream(file);
            ObjectOutputStream o = new ObjectOutputStream(f);
            ((ApplicationData)applicationData).myWriteExternal(o);
            o.flush();
            o.close();
            f.flush();
            f.close();

            for (int i = 2; i <= duplicateMaxFileSuffix; ++i) {
                CopyFile("basesettings.data", "basesettings" + i + ".data");
            }
        } catch (Exception e) {
            Debug.error("JDP_FILE", "e=" + e);
            e.printStackTrace();
        }
    }

    /**
     * Copies one byte per read within the files directory and overwrites the target; errors are
     * only printed.
     */
    public void CopyFile(String name1,String name2){
        File dest = applicationContext.getFilesDir();
        File inputFile = new File(dest, name1);
        File outputFile = new File(dest, name2);
        FileInputStream in;
        FileOutputStream out;
        try {
            in = new FileInputStream(inputFile);
            out = new FileOutputStream(outputFile);
            int c;
            while((c = in.read()) != -1){
                out.write(c);
            }
            out.close();
            in.close();
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * An already listed ID has every matching summary replaced with a new one built from the
     * circuit; a new ID is appended to both lists, then settings and the circuit itself are saved.
     */
    public void circuitDownloaded(Circuit circuit) {
        if (applicationData.circuitIDs.contains(circuit.ID)) {
            for (int i = circuitShorts.size();i > 0; i--) {
                CircuitShort circuitShort = circuitShorts.get(i - 1);
                if (circuitShort.ID == circuit.ID) {
                    circuitShorts.set(i - 1,new CircuitShort(circuit));
                }
            }
        } else {
            applicationData.circuitIDs.add(circuit.ID);
            circuitShorts.add(new CircuitShort(circuit));
        }

        save();
        saveCircuit(circuit);

        // In diversity scan mode the circuit downloaded last becomes the stored starting circuit.
        if (AppManager.MODE_DIVERSITY_SCAN) {
            setDynamicStartingCircuitId(circuit.ID);
        }
    }

    /**
     * Returns the first circuit in list order with a positive F3 session ID, or null when none has
     * one.
     */
    public CircuitShort anyF3SessionDownloaded() {
        for (CircuitShort circuitShort : circuitShorts) {
            if (circuitShort.f3SessionId > 0) {
                return circuitShort;
            }
        }
        return null;
    }

    /**
     * Returns -1 when no starting circuit was ever stored.
     */
    public int getDynamicStartingCircuitId() {
        return applicationContext.getSharedPreferences("settings", Context.MODE_PRIVATE).getInt("dynamicStartingCircuitId", -1);
    }

    public void setDynamicStartingCircuitId(int circuitId) {
        SharedPreferences sharedPreferences = applicationContext.getSharedPreferences("settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putInt("dynamicStartingCircuitId", circuitId);
        // commit writes synchronously, so the value is on disk before the method returns.
        edit.commit();
    }

    public void sharedPreferencesWriteString(String value, String identifier, String folder) {
        SharedPreferences sharedPreferences = applicationContext.getSharedPreferences(folder, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putString(identifier, value);
        edit.commit();
    }

    public void sharedPreferencesWriteInt(int value, String identifier, String folder) {
        SharedPreferences sharedPreferences = applicationContext.getSharedPreferences(folder, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putInt(identifier, value);
        edit.commit();
    }

    public void sharedPreferencesClearFolder(String folder) {
        SharedPreferences settings = applicationContext.getSharedPreferences(folder, Context.MODE_PRIVATE);
        SharedPreferences.Editor settingsEditor = settings.edit();
        settingsEditor.clear();
        settingsEditor.commit();
    }

    public void sharedPreferencesRemoveKey(String key, String folder) {
        SharedPreferences settings = applicationContext.getSharedPreferences(folder, Context.MODE_PRIVATE);
        SharedPreferences.Editor settingsEditor = settings.edit();
        settingsEditor.remove(key);
        settingsEditor.commit();
    }

    /**
     * Returns null when the key is absent from that preferences file.
     */
    public String sharedPreferencesReadString(String identifier, String folder) {
        SharedPreferences sharedPreferences = applicationContext.getSharedPreferences(folder, Context.MODE_PRIVATE);
        return sharedPreferences.getString(identifier, null);
    }

    /**
     * Returns null rather than 0 for an absent key, so callers can tell a stored 0 from no value.
     */
    public Integer sharedPreferencesReadInt(String identifier, String folder) {
        SharedPreferences sharedPreferences = applicationContext.getSharedPreferences(folder, Context.MODE_PRIVATE);
        if (sharedPreferences.contains(identifier)) {
            return sharedPreferences.getInt(identifier, 0);
        }
        return null;
    }
    /**
     * The given default applies only when the key is absent; a stored value, even 0, is returned
     * as is.
     */
    public Integer sharedPreferencesReadInt(String identifier, String folder, int defaultValue) {
        SharedPreferences sharedPreferences = applicationContext.getSharedPreferences(folder, Context.MODE_PRIVATE);
        if (sharedPreferences.contains(identifier)) {
            return sharedPreferences.getInt(identifier, 0);
        }
        return defaultValue;
    }

    /**
     * Keeps the input order; the match rule itself lives in CircuitShort.matchesSomeOfTheKeywords.
     */
    public ArrayList<CircuitShort> filterCircuitList(List<CircuitShort> circuits, String[] keywords) {
        ArrayList<CircuitShort> list = new ArrayList<CircuitShort>();
        for (CircuitShort circuitShort : circuits) {
            if (circuitShort.matchesSomeOfTheKeywords(keywords)) {
                list.add(circuitShort);
            }
        }
        return list;
    }

    /**
     * The full circuit is serialized only when SAVE_ALL_XML_IN_DATA is set; progress and the
     * summary are always written.
     */
    public void saveCircuit(Circuit circuit) {
        if (Circuit.SAVE_ALL_XML_IN_DATA) {
            saveCircuitBase(circuit);
        }

        saveCircuitProgress(circuit);
    }

    /**
     * Scans from the end, so with duplicate IDs the last matching entry is returned; null when
     * none matches.
     */
    public CircuitShort GetCircuitShort(int circuitID) {
        for (int i = circuitShorts.size(); i > 0; i--) {
            CircuitShort cs = circuitShorts.get(i-1);
            if (cs.ID == circuitID) {
                return cs;
            }
        }
        return null;
    }

    /**
     * Returns the live list, so changes made by a caller change this object's state.
     */
    public ArrayList<CircuitShort> getLibraryShortCircuits() {
        return circuitShorts;
    }

    /**
     * A new list in reverse order that holds the same summary objects.
     */
    public ArrayList<CircuitShort> getLibraryShortCircuitsReverse() {
        ArrayList<CircuitShort> circuits = new ArrayList<CircuitShort>(circuitShorts.size());
        for (int i = circuitShorts.size(); i > 0; i--) {
            CircuitShort cs = circuitShorts.get(i-1);
            circuits.add(cs);
        }
        return circuits;
    }

    /**
     * Migrates a legacy circuitshort file the same way load() migrates settings, then deserializes
     * the basecircuitshort file; a missing file or any error gives null, and errors are logged.
     */
    public CircuitShort loadCircuitShort(int circuitID) {
        CircuitShort circuitShort = null;
        try {
            File folder = applicationContext.getFilesDir();
            File file = new File(folder, "circuitshort" + circuitID + ".data");
            // convert old file to the new BASE package paths
            if (file.exists()) {
                byte[] dataBytes = SerializeTools.changePathInSerializedFile(file, "com.oblavan.jeudepiste.data", "com.oblavan.base.data");

                File newfile = new File(folder, "basecircuitshort" + circuitID + ".data");
                FileOutputStream stream = new FileOutputStream(newfile);
                stream.write(dataBytes);
                stream.close();
                file.delete();
            }
            file = new File(folder, "basecircuitshort" + circuitID + ".data");
            if (file.exists()) {
                Log.d("Settings", "basecircuitshort" + circuitID + ".data");

                FileInputStream f = new FileInputStream(file);
                ObjectInputStream i = new ObjectInputStream(f);
                circuitShort = (CircuitShort) i.readObject();
                i.close();
                f.close();
            }
            return circuitShort;
        } catch (Exception e) {
            Debug.error("JDP_FILE", "circuitID=" + circuitID + " e=" + e);
        }
        return circuitShort;
    }

    /**
     * Does nothing for an ID that is already owned; otherwise it registers the summary, writes its
     * file and saves the settings.
     */
    public void circuitOwned(CircuitShort circuitShort) {
        if (!applicationData.circuitIDs.contains(circuitShort.ID)) {
            applicationData.circuitIDs.add(circuitShort.ID);
            circuitShorts.add(circuitShort);
            saveCircuitShort(circuitShort);

            save();
        }
    }

    public boolean isCircuitOwned(int circuitID) {
        return applicationData.circuitIDs.contains(circuitID);
    }

    /**
     * True only when the ID is owned and a controller progress file exists for it.
     */
    public boolean isCircuitOwnedAndDownloaded(int circuitID) {
        if (applicationData.circuitIDs.contains(circuitID)) {
            return canRestoreCircuit(circuitID);
        }
        return false;
    }

    public boolean canRestoreCircuit(int circuitID) {
        File folder = applicationContext.getFilesDir();
        File file = new File(folder, "circuit" + circuitID + ".controller.data");
        if (file.exists()) {
            return true;
        }
        return false;
    }

    /**
     * Filled by loadCircuit and saveCircuitBase, keyed by circuit ID; deleteCircuit removes the
     * entry so a later load reads from disk again.
     */
    protected HashMap<Integer, Circuit> circuitsCache = new HashMap<>();
    /**
     * Removes the circuit's folder, its progress and serialized data files, its ID and every
     * matching summary, then saves the settings and clears its MD5 records.
     */
    public void deleteCircuit(int circuitID) {
        String path = "circuit" + circuitID;
        File folder = applicationContext.getFileStreamPath(path);
        Files.deleteDirectory(folder, true);

        File file;
        folder = applicationContext.getFilesDir();
        file = new File(folder, "circuit" + circuitID + ".controller.data");
        if (file.exists()) {
            file.delete();
        }
        file = new File(folder, "circuit" + circuitID + ".data");
        if (file.exists()) {
            file.delete();
        }

        if (applicationData.circuitIDs.contains(circuitID)) {
            // The index is looked up first because List.remove with an int argument removes by
            // position, not by value.
            int i = applicationData.circuitIDs.indexOf(circuitID);
            applicationData.circuitIDs.remove(i);
        }


        circuitsCache.remove(circuitID);
        // Iterates backwards so that removing an entry does not shift the indexes still to be
        // visited; every summary with this ID is removed.
        for (int i = circuitShorts.size(); i > 0; --i) {
            CircuitShort circuitShort = circuitShorts.get(i - 1);
            if (circuitShort.ID == circuitID) {
                circuitShorts.remove(i - 1);
            }
        }

        save();

        FilesMD5Manager.getInstance().clearCircuitId(circuitID);
    }

    /**
     * Goes from the end because each deleteCircuit call removes entries from circuitShorts while
     * this loop walks it.
     */
    public void deleteAllCircuitsExcept(int circuitID) {
        for (int i = circuitShorts.size(); i > 0; --i) {
            CircuitShort circuitShort = circuitShorts.get(i - 1);
            if (circuitShort.ID != circuitID) {
                deleteCircuit(circuitShort.ID);
            }
        }
    }


    public Circuit loadCircuit(int circuitID) {
        // Uses the portal activity as the context handed to the circuit downloader.
        return loadCircuit(circuitID, portalActivity);
    }

    /**
     * Returns the cached object when present, so progress is read from disk only on the first
     * load; if reading progress throws, the circuit is already cached and is still returned.
     */
    public Circuit loadCircuit(int circuitID, Context context) {
        if (circuitsCache.containsKey(circuitID)) {
            return circuitsCache.get(circuitID);
        }

        Circuit circuit = null;
        try {
            if (Circuit.SAVE_ALL_XML_IN_DATA) {
                File folder = applicationContext.getFilesDir();
                File file = new File(folder, "circuit" + circuitID + ".data");
                if (file.exists()) {
                    FileInputStream f = new FileInputStream(file);
                    ObjectInputStream i = new ObjectInputStream(f);
                    circuit = (Circuit) i.readObject();

                    i.close();
                    f.close();

                    // A freshly deserialized circuit needs its controller initialized before use.
                    circuit.controller.init();
                }
            } else {
                // Without stored serialized data, the circuit is rebuilt by parsing its XML again.
                CircuitDownloader downloader = new CircuitDownloader(context, circuitID, null, 0, -1);
                downloader.reParseXML(false, null);
                circuit = downloader.getCircuit();
                if (Circuit.SAVE_ALL_XML_IN_DATA) {
                    saveCircuitBase(circuit);
                }
            }
            if (circuit != null) {
                circuitsCache.put(circuit.ID, circuit);
                loadCircuitProgress(circuit);
            }
        } catch (Exception e) {
            Debug.error("JDP_FILE", "circuitID=" + circuitID + " e=" + e);
            e.printStackTrace();
        }
        return circuit;
    }

    /**
     * Applies saved controller state to the given circuit when the progress file exists; read
     * errors propagate to the caller.
     */
    public void loadCircuitProgress(Circuit circuit) throws IOException, ClassNotFoundException {
        if (circuit != null) {
            File folder = applicationContext.getFilesDir();
            File file = new File(folder, "circuit" + circuit.ID + ".controller.data");
            if (file.exists()) {
                Log.d("Settings", "read circuit" + circuit.ID + ".controller.data");

                FileInputStream f = new FileInputStream(file);
                ObjectInputStream i = new ObjectInputStream(f);
                circuit.readControllers(i);
                i.close();
                f.close();
            }
        }
    }

    public void saveCircuitBase(Circuit circuit) {
        try {
            File folder = applicationContext.getFilesDir();
            File file = new File(folder, "circuit" + circuit.ID + ".data");
            FileOutputStream f = new FileOutputStream(file);
            ObjectOutputStream o = new ObjectOutputStream(f);
            o.writeObject(circuit);
            o.flush();
            o.close();
            f.flush();
            f.close();

            // Keeps the cache consistent with what was just written.
            circuitsCache.put(circuit.ID, circuit);
        } catch (Exception e) {
            Debug.error("JDP_FILE", "e=" + e);
        }
    }
    public void saveCircuitProgress(Circuit circuit) {
        try {
            File folder = applicationContext.getFilesDir();
            File file = new File(folder, "circuit" + circuit.ID + ".controller.data");

            FileOutputStream f = new FileOutputStream(file);
            ObjectOutputStream o = new ObjectOutputStream(f);
            circuit.writeControllers(o);
            o.flush();
            f.flush();
            f.close();
        } catch (Exception e) {
            Debug.error("JDP_FILE", "e=" + e);
        }
        // The summary is rewritten even when writing the progress file failed.
        saveCircuitShort(new CircuitShort(circuit));
    }

    /**
     * Overwrites basecircuitshort<ID>.data, the file that loadCircuitShort reads.
     */
    public void saveCircuitShort(CircuitShort circuitShort) {
        try {
            File folder = applicationContext.getFilesDir();
            File file = new File(folder, "basecircuitshort" + circuitShort.ID + ".data");
            FileOutputStream f = new FileOutputStream(file);
            ObjectOutputStream o = new ObjectOutputStream(f);
            o.writeObject(circuitShort);
            o.flush();
            o.close();
            f.flush();
            f.close();
        } catch (Exception e) {
            Debug.error("JDP_FILE", "e=" + e);
        }
    }

    public static final String BUTTON_STYLE = "font-size:14px;color:#ffffff;white-space:nowrap;";

    /**
     * 0 marks the value as not computed yet, so a configured color that parses to 0 is parsed
     * again on every call.
     */
    static int bgColor = 0;
    public static int getBackgroundColor(Circuit circuit) {
        if (Settings.bgColor == 0) {
            int jdp_bgcolor = getStringId("jdp_bg_color");

            // Uses the jdp_bg_color string resource when it exists, otherwise white.
            Settings.bgColor = Color.parseColor(jdp_bgcolor != 0 ? Settings.getString(jdp_bgcolor) : "#FFFFFF");
        }

        int color = Settings.bgColor;
        // A circuit's own non-zero color overrides the app-wide default.
        if (circuit != null && circuit.backgroundColor != 0) {
            color = circuit.backgroundColor;
        }
        return color;
    }


    /**
     * Sets nothing when no circuit is being played; otherwise the circuit's image wins over its
     * top color, which is applied only when it is not the default.
     */
    public static void initEngineNavBar(NavBarView navbar) {
        if (PlayingManager.getInstance().playedCircuit != null) {
            Bitmap navBarImage = PlayingManager.getInstance().getCircuitNavBarBackgroundImage();
            if (navBarImage != null) {
                BitmapDrawable bitmapDrawable = new BitmapDrawable(navBarImage);
                navbar.setCustomBackgroundDrawable(bitmapDrawable);
            } else if (!PlayingManager.getInstance().playedCircuit.controller.isTopColorDefault()) {
                navbar.setBackgroundColor(PlayingManager.getInstance().playedCircuit.topColor);
            }
        }
    }

    public static void initPortalNavBar(NavBarView navbar) {
        // Portal bars change only when an image is available; otherwise the view keeps its own
        // background.
        Bitmap navBarImage = ReassembledImageFactory.getInstance().getNavBarBackgroundImage(null);
        if (navBarImage != null) {
            BitmapDrawable bitmapDrawable = new BitmapDrawable(navBarImage);
            navbar.setCustomBackgroundDrawable(bitmapDrawable);
        }
    }

    public void doThingsBeforeExitingGame() {
        // Leaving the game saves the played game's progress.
        if (PlayingManager.getInstance().playedCircuit != null) {
            PlayingManager.getInstance().savePlayedCircuitProgress();
        }
    }
    public void launchNewGameReset() {}

    /**
     * Splits on a literal pipe, since a bare | is regex alternation, for example
     * "ipadldd|ipad|ldd" gives three entries; the result is cached until setAssetsSuffix clears
     * it.
     */
    public String[] getAssetsSuffixes() {
        if (_assetsSuffixes == null) {
            if (assetsSuffix.length() == 0) {
                _assetsSuffixes =  new String[0];
            }
            _assetsSuffixes =  assetsSuffix.split("\\|");
        }
        return _assetsSuffixes;
    }

    protected String[] _assetsSuffixes = null;
    protected String assetsSuffix = "";

    /**
     * Clearing the cached array makes the next getAssetsSuffixes call split the new value.
     */
    protected void setAssetsSuffix(String assetsSuffix) {
        Debug.log("ASSETS", "Assets suffix = "+ assetsSuffix);

        this.assetsSuffix = assetsSuffix;
        this._assetsSuffixes = null;
    }

    public boolean testMode = false;
    /**
     * Flips an in-memory flag that is not saved, passes the new state to PushManager for the
     * testmode topic, and shows a confirmation dialog on the current top activity.
     */
    public void toggleTestMode() {
        testMode = !testMode;

        final Activity activity = topActivity();

        AlertDialog.Builder builder1 = new AlertDialog.Builder(activity);

        PushManager.getInstance().subsribeTopic("testmode", testMode);

        builder1.setMessage(testMode ? "Test mode activated, fly you fools. " + SimpleUDIDManager.getInstance().getOpenUDID() : "Test mode deactivated, warp speed Mr Sulu.");
        builder1.setPositiveButton(
                Settings.getString("jdp_OK"),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alert11 = builder1.create();
        alert11.show();

        // Enabling test mode removes the stored suffix, so the next postInit recomputes it from
        // the device and asks the server again.
        if (testMode) {
            sharedPreferencesRemoveKey("assetsSuffix", "settings");
        }
    }

    /**
     * Stored as an int in the engine preferences, 1 for needed and 0 for not needed.
     */
    public void setPlayerNeedCompleteRiddle() {
        sharedPreferencesWriteInt(1, "PlayerNeedCompleteRiddle", "engine");
    }
    public void setPlayerDoesntNeedCompleteRiddle() {
        sharedPreferencesWriteInt(0, "PlayerNeedCompleteRiddle", "engine");
    }
    /**
     * An absent value counts as false; only a stored 1 gives true.
     */
    public boolean getPlayerNeedCompleteRiddle() {
        Integer needCompleteRiddle = sharedPreferencesReadInt("PlayerNeedCompleteRiddle", "engine");
        if (needCompleteRiddle == null) {
            return false;
        }
        return needCompleteRiddle == 1;
    }
}
