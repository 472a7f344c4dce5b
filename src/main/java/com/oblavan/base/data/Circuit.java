/*
 * Holds a circuit with its roles, players, bag objects, riddles, downloadable files and display
 * settings, and fills it either from XML or from a binary stream. For XML, parseAttributes reads
 * the root element's attributes, startElement creates child objects and returns them, and
 * endElement stores element text and finishes setup when the circuit element closes. For the
 * binary form, readObjectX rebuilds the fields that writeObjectX emits, in the same order.
 * Progress is saved separately by writeControllers and restored by readControllers. That restore
 * must run on a circuit that already holds the same objects and riddles, because entries carry no
 * keys and are matched only by iteration order. Files with an asset suffix can replace a plain
 * download URL when their suffix ranks higher in the order Settings supplies.
 */
package com.oblavan.base.data;

import com.oblavan.base.Settings;
import com.oblavan.base.gamelogic.CircuitController;
import com.oblavan.utils.XMLParsable;

import java.io.IOException;
import java.io.NotActiveException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;

import org.xml.sax.Attributes;

public class Circuit extends CircuitShort implements XMLParsable,Serializable
{

	private static final long serialVersionUID = 1L;

	public static Boolean SAVE_ALL_XML_IN_DATA = true;
	
	public final static int CIRCUIT_TYPE_DEFAULT = 0;
	public final static int CIRCUIT_TYPE_INTERACTIVE_MAP = 1;
	public final static int CIRCUIT_TYPE_BAG_BASED = 2;
	
	public ArrayList<F3Role> f3Roles;
	public ArrayList<F3Player> f3Players;
    public ArrayList<BagObject> startingObjects;
    public ArrayList<BagObject> referenceObjects;
    public ArrayList<CircuitRiddle> riddles;
    
    /**
     * These four lists are parallel by index: fileDownloads keeps the plain URL used for matching,
     * fileDownloadsURLs keeps the URL actually chosen (possibly a suffixed variant), and
     * fileDownloadsMD5 and fileDownloadsBytes hold that chosen file's checksum and size.
     */
    public ArrayList<String> fileDownloads;
    public ArrayList<String> fileDownloadsMD5;
    public ArrayList<Integer> fileDownloadsBytes;
    public ArrayList<String> fileDownloadsURLs;
    
    public ArrayList<String> cssFiles;
    /**
     * Set while inside a file_downloads_<suffix> element whose suffix is known to Settings; null
     * means entries in that element are ignored.
     */
    private String parsingSuffixOptionalFileDownloads = null;
    /**
     * True only between the start of a plain file_downloads element and the start of any suffixed
     * one; in that window each file_download end element appends a new entry.
     */
    private boolean parsingStandardFileDownloads = false;
    /**
     * Cache for getAssetsSuffixes; parseAttributes and the file_downloads start element reset it
     * to null so each parse reads the current Settings again.
     */
    protected String[] _assetsSuffixes = null;
    
    public String backgroundImageScreen0;
    public String backgroundImageScreen1;
    public String backgroundImageRow;
    public String coinImage;
    public int topColor;
    public int backgroundColor;
    public String buttonNormalImage;
    public String buttonPressedImage;
    public String buttonDisabledImage;
    public String compassBackgroundImage;
	public String compassNeedleImage;
	public String listBackgroundLeftImage;
	public String listBackgroundRightImage;
	public String navLeftImage;
	public String navMiddleImage;
	public String navRightImage;
	
    public String[] customGoldTexts;
    public int illustratedPopups;
    public String directionNeedleImage;
	
    // Controller
    public HashMap<Integer,RiddleAnswer> allAnswers;
    public HashMap<Integer,BagObject> allObjectsByID;
    /**
     * A sorted map, so iterating its keys gives the same internal-ID order in writeControllers and
     * readControllers, which is what lets the two line up.
     */
    public SortedMap<Long,BagObject> allObjectsByInternalID;
	/**
	 * Transient, so Java serialization skips it; readObjectX calls defaults(), which builds a
	 * fresh controller for the restored circuit.
	 */
	public transient CircuitController controller;
    
    public Circuit()
    {
	super();
    }
    
	@Override
	protected void defaults()
	{
		// Resets every field to its empty or zero value; readObjectX relies on this so a reused
		// instance starts from scratch before the stream is read.
		super.defaults();
		
		illustratedPopups = 0;
		backgroundImageScreen0 = "";
		backgroundImageScreen1 = "";
		backgroundImageRow = "";
		coinImage = "";
		topColor = 0xFE000000;
		backgroundColor = 0;
		buttonNormalImage = "";
		buttonPressedImage = "";
		buttonDisabledImage = "";
    	compassBackgroundImage = "";
    	compassNeedleImage = "";
    	directionNeedleImage = "";
    	customGoldTexts = new String [0];
    	controller = null;
    	allObjectsByInternalID= new TreeMap<Long,BagObject>();
    	allObjectsByID= new HashMap<Integer, BagObject>();
    	allAnswers = new HashMap<Integer, RiddleAnswer>();
		f3Roles = new ArrayList<F3Role>();
		f3Players = new ArrayList<F3Player>();
	    startingObjects = new ArrayList<BagObject>();
	    referenceObjects = new ArrayList<BagObject>();
	    riddles = new ArrayList<CircuitRiddle>();
	    
	    fileDownloads = new ArrayList<String>();
	    fileDownloadsMD5 = new ArrayList<String>();
	    fileDownloadsBytes = new ArrayList<Integer>();
	    
	    cssFiles = new ArrayList<String>();
	    
	    listBackgroundLeftImage = "";
	    listBackgroundRightImage = "";
	    navLeftImage = "";
	    navRightImage = "";
	    navMiddleImage = "";
	    
	    // Created after all collections exist, because it is handed this circuit; readObjectX gets
	    // a new controller each time through this call.
	    controller = new CircuitController(this);
	}

    protected String[] getAssetsSuffixes()
    {
    	// Lazily fetched once and then reused until something sets the cache back to null.
    	if(_assetsSuffixes == null)
    		_assetsSuffixes = Settings.getInstance().getAssetsSuffixes();
    	return _assetsSuffixes;
    }
    
    // Lower is better: index in the assets suffixes, 2000000000 for no suffix, 2000000001 for an unknown one
    protected int getSuffixesPriority(String suffix)
    {
    	// Worked example with suffixes {"hd","sd"}: "sd" stops the loop with res = i = 1; "xx"
    	// runs the loop to i = 2 while res stays 2000000000, so res != i and the result becomes
    	// 2000000001; "" skips the search and returns 2000000000.
    	int res = 2000000000;
    	if(suffix.length() > 0)
    	{
	    	String[] suffixes = getAssetsSuffixes();
	    	int i = 0;
	    	for(String s : suffixes)
	    	{
	    		if(suffix.equals(s))
	    		{
	    			res = i;
	    			break;
	    		}
	    		
	    		i++;
	    	}
	    	
	    	// After a match res equals i because the loop breaks before incrementing; without a
	    	// match i ends at suffixes.length, which differs from 2000000000.
	    	if(res != i)
	    	{
	    		res = 2000000001;
	    	}
    	}

    	return res;
    }
    
    protected boolean isSuffixStrictlyBetter(String suffix1, String suffix2)
    {
    	// Strict comparison, so two equal suffixes, or two unknown ones, never count as an
    	// improvement.
    	return getSuffixesPriority(suffix1) < getSuffixesPriority(suffix2);
    }
    
	@Override
    public void parseAttributes(Attributes attributes)
    {
	    // Both lists become null so startElement can tell from them which object section (starting
	    // or reference) is currently open.
	    referenceObjects = null;
	    startingObjects = null;
	    // These attributes are read unconditionally and must be present: parseInt and parseDouble
	    // throw when given null.
	    ID = Integer.parseInt(attributes.getValue("id"));
	    latitude = Double.parseDouble(attributes.getValue("latitude"));
	    longitude = Double.parseDouble(attributes.getValue("longitude"));
	    versionNb = Integer.parseInt(attributes.getValue("version"));
	    formatVersion = Integer.parseInt(attributes.getValue("format_version"));
	    firstPaidQuestionId = Integer.parseInt(attributes.getValue("first_paid_question_id"));
	    openingDuration = Integer.parseInt(attributes.getValue("opening_duration"));

	    String v;
	    v = attributes.getValue("reset");
	    // The reset attribute must exist; an empty value means 1, and show_unlock below follows
	    // the same rule.
	    if(v.length() > 0)
	    	reset = Integer.parseInt(v);
    	else
    		reset = 1;
	    
	    v = attributes.getValue("show_unlock");
	    if(v.length() > 0)
	    	showUnlock = Integer.parseInt(v);
    	else
    		showUnlock = 1;
	    
	    needGPS = Integer.parseInt(attributes.getValue("need_gps"));
	    startTime = Double.parseDouble(attributes.getValue("start_time"));
	    endTime = Double.parseDouble(attributes.getValue("end_time"));
	    extID = attributes.getValue("ext_id");
	    difficulty = Integer.parseInt(attributes.getValue("difficulty"));
	    // From here on each attribute is optional; when it is absent the field keeps the value
	    // defaults() or a previous parse left.
	    v = attributes.getValue("test");
	    if(v != null)
	    {
	    	test = Integer.parseInt(v);
	    }

	    v = attributes.getValue("special_highlight");
	    if(v != null)
	    {
	    	specialHighlight = Integer.parseInt(v);
	    }
	    
	    v = attributes.getValue("reward_popup");
	    if(v != null)
	    {
	    	illustratedPopups = Integer.parseInt(v);
	    }
	    
	    v = attributes.getValue("furet2_id");
	    if(v != null)
	    {
	    	f2_id = Integer.parseInt(v);
	    }
	    
	    v = attributes.getValue("session_id");
	    if(v != null)
	    {
	    	f3SessionId = Integer.parseInt(v);
	    }

	    v = attributes.getValue("scenario_circuit_id");
	    if(v != null)
	    {
	    	f3ScenarioCircuitId = Integer.parseInt(v);
	    }
	    
	    v = attributes.getValue("scenario_id");
	    if(v != null)
	    {
	    	f3ScenarioId = Integer.parseInt(v);
	    }
	    
	    v = attributes.getValue("no_riddle_tab");
	    if(v != null)
	    {
	    	noRiddleTab = Integer.parseInt(v);
	    }

	    v = attributes.getValue("game_start_on_map");
	    if(v != null)
	    {
	    	gameStartOnMap = Integer.parseInt(v);
	    }
	    
	    v = attributes.getValue("bag_order_poi_distance");
	    if(v != null)
	    {
	    	bagOrderPoiDistance = Integer.parseInt(v);
	    }
	    
	    v = attributes.getValue("can_manage_maps");
	    if(v != null)
	    {
	    	canManageMaps = Integer.parseInt(v);
	    }
	    
	    v = attributes.getValue("hide_footer");
	    if(v != null)
	    {
	    	hideFooter = Integer.parseInt(v);
	    }
	    
	    v = attributes.getValue("show_riddles_list");
	    if(v != null)
	    {
	    	showRiddlesList = Integer.parseInt(v);
	    }
	    
	    v = attributes.getValue("show_map_pointer_in_lists");
	    if(v != null)
	    {
	    	showMapPointerInLists = Integer.parseInt(v);
	    }

	    v = attributes.getValue("show_map_distance_in_lists");
	    if(v != null)
	    {
	    	showMapDistanceInLists = Integer.parseInt(v);
	    }

	    v = attributes.getValue("home_object_id");
	    if(v != null)
	    {
	    	homeObjectId = Integer.parseInt(v);
	    }

	    v = attributes.getValue("show_map_button_only_on_annotated_items");
	    if(v != null)
	    {
	    	showMapButtonOnlyOnAnnotatedItems = Integer.parseInt(v);
	    }

	    v = attributes.getValue("starting_tab");
	    if(v != null)
	    {
	    	startingTab = Integer.parseInt(v);
	    }

	    v = attributes.getValue("show_navbar_map_button");
	    if(v != null)
	    {
	    	showNavbarMapButton = Integer.parseInt(v);
	    }

	    v = attributes.getValue("xmlpublished"); 	      
	    if(v != null)
	    {
	    	xmlPublished = Integer.parseInt(v);
	    }

	    v = attributes.getValue("show_mystery_riddles_in_riddle_list");
	    if(v != null)
	    {
	    	showMysteryInRiddleList = Integer.parseInt(v);
	    }
	    
	    v = attributes.getValue("show_riddle_progressbar_in_riddles");
	    if(v != null)
	    {
	    	showRiddleProgressbarInRiddles = Integer.parseInt(v);
	    }

	    v = attributes.getValue("cant_show_page_map");
	    if(v != null)
	    {
	    	cantShowPageMap = Integer.parseInt(v);
	    }
	    
	    v = attributes.getValue("circuit_type");
	    if(v != null)
	    {
	    	circuitType = Integer.parseInt(v);
	    }
	    
	    v = attributes.getValue("objects_viewed_after_first_download");
	    if(v != null)
	    {
	    	objectsViewedAfterFirstDownload = Integer.parseInt(v);
	    }
	    
	    // Looks for download_size_<suffix> in suffix priority order and keeps the first positive
	    // value. Example with suffixes {"hd","sd"}, download_size_hd="0" and
	    // download_size_sd="500": hd gives 0 and the loop continues, sd gives 500 and the loop
	    // stops. If no suffix yields a positive size, the plain download_size attribute is used.
	    downloadSize = 0;
		_assetsSuffixes = null;
	    if(getAssetsSuffixes().length > 0)
	    {
	    	String[] suffixes = getAssetsSuffixes();
		    for(int i=0;i<suffixes.length;i++)
		    {
		    	v = attributes.getValue("download_size_"+suffixes[i]);
		    	if(v != null)
		    	{
		    		downloadSize = Integer.parseInt(v);
		    	}
		    	if(downloadSize > 0)
		    	{
		    		break;
		    	}
		    }
	    }
	    if(downloadSize <= 0)
	    {
	    	v = attributes.getValue("download_size");
		    if(v != null)
		    {
		    	downloadSize =  Integer.parseInt(v);
		    }
	    }
    }
    
	protected String _pendingFiledDownloadMD5 = null;
	protected int _pendingFiledDownloadBytes = 0;

    public void parseFileDownloadAttributes(Attributes attributes)
    {
    	// Held until the next file_download end element, which attaches these values to the URL it
    	// adds or replaces; a missing bytes attribute becomes 0 and a missing md5 stays null.
    	_pendingFiledDownloadMD5 = attributes.getValue("md5");
    	String v = attributes.getValue("bytes");
    	_pendingFiledDownloadBytes = 0;
    	if(v != null)
    		_pendingFiledDownloadBytes = Integer.parseInt(v);
    }
    
    @Override
    public XMLParsable startElement(String name, String localName, String qName, Attributes attributes)
    {
	    if(localName.equals("starting_objects"))
	    {
	    	// Each section start replaces its list, so a repeated section discards what the
	    	// earlier one collected.
	    	startingObjects = new ArrayList<BagObject>();
	    }
	    else if(localName.equals("reference_objects"))
	    {
	    	referenceObjects = new ArrayList<BagObject>();
	    }
	    else if(localName.equals("questions"))
	    {
	    	riddles = new ArrayList<CircuitRiddle>();
	    }
	    else if(localName.equals("f3roles"))
	    {
	    	f3Roles = new ArrayList<F3Role>();
	    }
	    else if(localName.equals("f3players"))
	    {
	    	f3Players = new ArrayList<F3Player>();
	    }
	    else if(localName.startsWith("file_downloads"))
	    {
	    	if(localName.equals("file_downloads"))
	    	{
		    	// The plain list is the base that later suffixed lists match against, so all four
		    	// parallel lists are rebuilt together here.
		    	_assetsSuffixes = null;
		    	fileDownloads = new ArrayList<String>();
		    	fileDownloadsMD5 = new ArrayList<String>();
		    	fileDownloadsBytes = new ArrayList<Integer>();
		    	fileDownloadsURLs = new ArrayList<String>();
		    	parsingStandardFileDownloads = true;
		    	parsingSuffixOptionalFileDownloads = null;
	    	}
	    	else
	    	{
	    		parsingStandardFileDownloads = false;
	    		// Element name is "file_downloads_" followed by the suffix
	    		String suffix = localName.substring(15);
	    		if(getSuffixesPriority(suffix) < 2000000000)
	    		{
	    			parsingSuffixOptionalFileDownloads = suffix;
	    		}
	    		else
	    		{
	    			parsingSuffixOptionalFileDownloads = null;
	    		}
	    	}
	    }
	    else if(localName.equals("f3role"))
	    {
	        F3Role role = new F3Role(this);
			role.parseAttributes(attributes);
	        f3Roles.add(role);
	        // Each child element returns its new object after attaching it to the matching list;
	        // any other element returns null.
	        return role;
	    }
	    else if(localName.equals("f3player"))
	    {
	        F3Player player = new F3Player(this);
			player.parseAttributes(attributes);
	        f3Players.add(player);
	        return player;
	    }
	    else if(localName.equals("object"))
	    {
	        BagObject object = new BagObject(this);
			object.parseAttributes(attributes);
			// The internal ID is created right after the attributes are parsed, before the object
			// is stored in either list.
			object.createInternalID();
	        // An object goes to referenceObjects once a reference_objects element has started;
	        // otherwise it goes to startingObjects if that section has started. Otherwise it is
	        // kept in no list but is still returned.
	        if(referenceObjects == null)
	        {
	        	if(startingObjects != null)
	        		startingObjects.add(object);
	        }
	        else
	        {
	        	referenceObjects.add(object);
	        }
	        return object;
	    }
	    else if(localName.equals("question"))
	    {
	        CircuitRiddle riddle = new CircuitRiddle(this);
			riddle.parseAttributes(attributes);
	        riddles.add(riddle);
	        
	        return riddle;
	    }

    	return null;
    }
 
    @Override
    public int endElement(String name, String localName, String qName, String currentText)
    {
	    if(localName.equalsIgnoreCase("title"))
	    {
	        title = currentText;
	    }
	    else if(localName.equalsIgnoreCase("file_download"))
	    {
	        if(parsingStandardFileDownloads)
	        {
	        	fileDownloads.add(currentText);
	        	fileDownloadsURLs.add(currentText);
	        	// The MD5 list grows with every entry, holding null when no md5 attribute was
	        	// present, so its indices line up with the other lists.
	        	fileDownloadsMD5.add(_pendingFiledDownloadMD5);
	        	
	        	fileDownloadsBytes.add(_pendingFiledDownloadBytes);
	        }
	        else if(parsingSuffixOptionalFileDownloads != null)
	        {
	        	String suffix = parsingSuffixOptionalFileDownloads;
	        	// Strips the suffix to recover the plain URL, e.g. "img/a-hd.png" becomes
	        	// "img/a.png", which is then searched for among the plain entries.
	        	String plainURL = currentText.replace("-"+suffix+".", ".");
	        	for(int i = 0;i < fileDownloadsURLs.size();i++)
	        	{
	        		if(plainURL.equals(fileDownloads.get(i)))
	        		{
	        			// Update only if better quality
	        			int extPos = plainURL.lastIndexOf(".");
	        			// Recovers the suffix of the URL currently chosen for this entry. With
	        			// plain "img/a.png", base "img/a" and current "img/a-sd.png", the rest is
	        			// "-sd.png", so suffix2 is "sd". A plain current URL leaves rest ".png"
	        			// and suffix2 "", whose priority 2000000000 loses to any known suffix.
	        			String plainBase = extPos >= 0 ? plainURL.substring(0, extPos) : plainURL;
	        			String rest = fileDownloadsURLs.get(i).substring(plainBase.length());
	        			String suffix2 = "";
	        			if(rest.startsWith("-"))
	        			{
	        				int p = rest.indexOf(".");
	        				if(p >= 0)
	        				{
	        					suffix2 = rest.substring(1,p);
	        				}
	        				else
	        				{
	        					suffix2 = rest.substring(1);
	        				}
	        			}
	        			
	        			if(isSuffixStrictlyBetter(suffix, suffix2))
	        			{
		        			// URL and size are always replaced together, but the old MD5 is kept
		        			// when the better variant has no md5 attribute.
		        			fileDownloadsURLs.set(i, currentText);
		        			fileDownloadsBytes.set(i, _pendingFiledDownloadBytes);
		    	        	if(_pendingFiledDownloadMD5 != null)
		    	        	{
		    	        		fileDownloadsMD5.set(i, _pendingFiledDownloadMD5);
		    	        	}
	        			}
	        			// Only the first entry with a matching plain URL is considered.
	        			break;
	        		}
	        	}
	        }
	    }
	    else if(localName.equalsIgnoreCase("list_background_image"))
	    {
	        backgroundImageRow = currentText;
	    }
	    else if(localName.equalsIgnoreCase("question_background_image"))
	    {
	        backgroundImageScreen0 = currentText;
	    }
	    else if(localName.equalsIgnoreCase("answer_background_image"))
	    {
	        backgroundImageScreen1 = currentText;
	    }
	    else if(localName.equalsIgnoreCase("price"))
	    {
	        price = currentText;
	    }
	    else if(localName.equalsIgnoreCase("icon"))
	    {
	        icon = currentText;
	    }
	    else if(localName.equalsIgnoreCase("description"))
	    {
	        description = currentText;
	    }
	    else if(localName.equalsIgnoreCase("genre"))
	    {
	        genre = currentText;
	    }
	    else if(localName.equalsIgnoreCase("author"))
	    {
	        author = currentText;
	    }
	    else if(localName.equalsIgnoreCase("author_url"))
	    {
	        authorURL = currentText;
	    }
	    else if(localName.equalsIgnoreCase("sponsor"))
	    {
	        sponsor = currentText;
	    }
	    else if(localName.equalsIgnoreCase("beneficiary"))
	    {
	        beneficiary = currentText;
	    }
	    else if(localName.equalsIgnoreCase("opening_image"))
	    {
	        openingImage = currentText;
	    }
	    else if(localName.equalsIgnoreCase("coin_image"))
	    {
	        coinImage = currentText;
	    }
	    else if(localName.equalsIgnoreCase("top_color"))
	    {
	    	try
	    	{
	    		// Parses a six-digit hex color and subtracting 0x01000000 wraps it to full alpha,
	    		// e.g. "336699" gives 0x336699 - 0x1000000 = 0xFF336699 as an int. Unparsable text
	    		// leaves the previous value.
	    		topColor = Integer.parseInt(currentText, 16) - 0x01000000;
		    }
		    catch(Exception e)
		    {
		    }
	    }
	    else if(localName.equalsIgnoreCase("background_color"))
	    {
	        try
	        {
	        	backgroundColor = Integer.parseInt(currentText, 16) - 0x01000000;
		    }
		    catch(Exception e)
		    {
		    }
	    }
	    else if(localName.equalsIgnoreCase("button_normal_image"))
	    {
	    	buttonNormalImage = currentText;
	    }
	    else if(localName.equalsIgnoreCase("button_pressed_image"))
	    {
	    	buttonPressedImage = currentText;
	    }
	    else if(localName.equalsIgnoreCase("button_disabled_image"))
	    {
	    	buttonDisabledImage = currentText;
	    }
	    else if(localName.equalsIgnoreCase("custom_texts"))
	    {
	    	// Splits on '#', so "a#b" gives {"a","b"}; trailing empty pieces are dropped by
	    	// String.split.
	    	customGoldTexts = currentText.split("#");
	    }
	    else if(localName.equalsIgnoreCase("compass_background_image"))
	    {
	    	compassBackgroundImage = currentText;
	    }
	    else if(localName.equalsIgnoreCase("needle_image"))
	    {
	    	compassNeedleImage = currentText;
	    }
	    else if(localName.equalsIgnoreCase("needle2_image"))
	    {
	    	directionNeedleImage = currentText;
	    }
	    else if(localName.equalsIgnoreCase("rating"))
	    {
	    	// As with the colors, text that fails to parse leaves the field unchanged instead of
	    	// aborting the whole parse.
	    	try
	    	{
	    		rating = Integer.parseInt(currentText, 10);
		    }
		    catch(Exception e)
		    {
		    }
	    }
	    else if(localName.equalsIgnoreCase("ratings_count"))
	    {
	    	try
	    	{
	    		ratings_count = Integer.parseInt(currentText, 10);
		    }
		    catch(Exception e)
		    {
		    }
	    }
	    else if(localName.equalsIgnoreCase("difficulty_rating"))
	    {
	    	try
	    	{
	    		difficulty_rating = Integer.parseInt(currentText, 10);
		    }
		    catch(Exception e)
		    {
		    }
	    }
	    else if(localName.equalsIgnoreCase("difficulty_ratings_count"))
	    {
	    	try
	    	{
	    		difficulty_ratings_count = Integer.parseInt(currentText, 10);
		    }
		    catch(Exception e)
		    {
		    }
	    }
	    else if(localName.equalsIgnoreCase("f2_user_name"))
	    {
	    	f2_user_name = currentText;
	    }
	    else if(localName.equalsIgnoreCase("f2_genre"))
	    {
	    	try
	    	{
	    		f2_genre = Integer.parseInt(currentText, 10);
		    }
		    catch(Exception e)
		    {
		    }
	    }
	    else if(localName.equalsIgnoreCase("f2_difficulty"))
	    {
	    	try
	    	{
	    		f2_difficulty = Integer.parseInt(currentText, 10);
		    }
		    catch(Exception e)
		    {
		    }
	    }
	    else if(localName.equalsIgnoreCase("f2_date"))
	    {
	    	try
	    	{
	    		f2_date = Double.parseDouble(currentText);
		    }
		    catch(Exception e)
		    {
		    }
	    }
	    else if(localName.equalsIgnoreCase("f2_user_id"))
	    {
	    	try
	    	{
	    		f2_user_id = Integer.parseInt(currentText, 10);
		    }
		    catch(Exception e)
		    {
		    }
	    }
	    else if(localName.equalsIgnoreCase("list_background_left_image"))
	    {
	    	listBackgroundLeftImage = currentText;
	    }
	    else if(localName.equalsIgnoreCase("list_background_right_image"))
	    {
	    	listBackgroundRightImage = currentText;
	    }
	    else if(localName.equalsIgnoreCase("nav_left_image"))
	    {
	    	navLeftImage = currentText;
	    }
	    else if(localName.equalsIgnoreCase("nav_middle_image"))
	    {
	    	navMiddleImage = currentText;
	    }
	    else if(localName.equalsIgnoreCase("nav_right_image"))
	    {
	    	navRightImage = currentText;
	    }
	    else if(localName.equalsIgnoreCase("header_image"))
	    {
	    	headerImage = currentText;
	    }
	    else if(localName.equalsIgnoreCase("portal_cell_banner"))
	    {
	        portalCellBanner = currentText;
	    }
	    else if(localName.equalsIgnoreCase("portal_cell_banner_size"))
	    {
	        portalCellBannerSize = currentText;
	    }
	    else if(localName.equalsIgnoreCase("in_app_purchase"))
	    {
	        inAppPurchase = currentText;
	    }
	    
	    // Closing the circuit element finishes setup: CSS files are gathered from the downloads,
	    // missing object lists become empty, and the controller is initialised. Only this element
	    // returns -1; every other one returns 0.
	    if(localName.equalsIgnoreCase("circuit"))
	    {
	    	initCssFiles();
	    	if(startingObjects == null)
	    		startingObjects = new ArrayList<BagObject>();
	    	if(referenceObjects == null)
	    		referenceObjects = new ArrayList<BagObject>();
	    	controller.init();
	    	return -1;
	    }
	    
	    return 0;
    }
    
    protected void initCssFiles()
    {
		// Appends, without clearing, every download whose plain URL ends in ".css".
		for(String fileDl: fileDownloads)
		{
			if(fileDl.endsWith(".css"))
			{
				cssFiles.add(fileDl);
			}
		}
	}
    
    public void readControllers(ObjectInput in) throws IOException, ClassNotFoundException
    {
    	// The version comes from writeControllers; only version 3 and later carry the full objects
    	// that were saved with ID <= 0.
    	int version=in.readInt();
    	if(version >= 3)
    	{
    		int objectsCount = in.readInt();
    		for(int i = 0;i < objectsCount;i++)
    		{
    			BagObject bagObject = new BagObject(this);
    			bagObject.readObjectX(in);
    			// These objects must be registered before the loop below, so it visits the same
    			// set of keys in the same sorted order that writeControllers used.
    			allObjectsByInternalID.put(bagObject.internalID , bagObject);
    			allObjectsByID.put(bagObject.ID , bagObject);
    		}
    	}
    	
    	controller.readExternal(in);
    	
    	// Each object and riddle reads its own state in map or list order, so the circuit must
    	// already hold exactly the objects and riddles that existed when the data was written.
    	for(Long obIID:allObjectsByInternalID.keySet())
    	{
    		BagObject bagObject = allObjectsByInternalID.get(obIID);
    		bagObject.readControllers(in);
    	}
    	for(int i = 0;i < riddles.size();i++)
    	{
    		riddles.get(i).readControllers(in);
    	}
    	// Only streams older than version 2 have an answers section, read in the map's iteration
    	// order.
    	if(version < 2)
    	{
	    	Iterator<Integer> itr = allAnswers.keySet().iterator();  
		    while(itr.hasNext())  
		    {  
		        Integer key = itr.next();  
		        RiddleAnswer answer = allAnswers.get(key); 
		        answer.readControllers(in);
		    }
    	}
    	if(version >= 1)
    	{
    		illustratedPopups = in.readInt();
    	}
    }
    
    public void writeControllers(ObjectOutput out) throws IOException
    {
    	// Always writes version 3, matching the newest branch in readControllers.
    	out.writeInt(3);
    	Iterator<Long> itr = allObjectsByInternalID.keySet().iterator();  
    	ArrayList<BagObject> bos = new ArrayList<BagObject>();
	    while(itr.hasNext())  
	    {  
	        Long key = (Long) itr.next();  
	        BagObject bagObject = (BagObject) allObjectsByInternalID.get(key); 
	        // Only objects with ID <= 0 are written in full here, so readControllers can recreate
	        // them before restoring per-object state.
	        if(bagObject.ID <= 0)
	        {
	        	bos.add(bagObject);
	        }
	    }
		out.writeInt(bos.size());
	    for(int i = 0;i < bos.size();i++)
	    {
	        	bos.get(i).writeObjectX(out);
	    }
    	
    	controller.writeExternal(out);

	    // Walks the same sorted map again, so per-object state follows the internal-ID order that
	    // readControllers expects.
	    itr= allObjectsByInternalID.keySet().iterator();  
	    while(itr.hasNext())  
	    {  
	        Long key = (Long) itr.next();  
	        BagObject bagObject = (BagObject) allObjectsByInternalID.get(key); 
	        bagObject.writeControllers(out);
	    }
    	
    	for(int i = 0;i < riddles.size();i++)
    	{
    		riddles.get(i).writeControllers(out);
    	}
    	out.writeInt(illustratedPopups);
    }
    
    /**
     * Java serialization hook; all the work is in readObjectX, which also accepts any ObjectInput.
     */
    private void readObject(ObjectInputStream in) throws NotActiveException, IOException, ClassNotFoundException
    {
    	readObjectX(in);
    }

    
    @SuppressWarnings("unchecked")
    public void readObjectX(ObjectInput in) throws NotActiveException, IOException, ClassNotFoundException
    {
    	// Clears all fields and builds a new controller before reading, so collections that are
    	// filled by appending below start out empty.
    	defaults();

    	// Fields after the riddles are read only when the stream's version is high enough; older
    	// streams leave those fields at their defaults() values.
    	int version=in.readInt();

    	title=in.readUTF();
    	price=in.readUTF();
    	icon=in.readUTF();
    	description=in.readUTF();
    	genre=in.readUTF();
    	author=in.readUTF();
    	authorURL=in.readUTF();
    	sponsor=in.readUTF();
    	beneficiary=in.readUTF();
    	openingImage=in.readUTF();
    	ID=in.readInt();
    	latitude=in.readDouble();
    	longitude=in.readDouble();
    	difficulty=in.readInt();
    	test=in.readInt();
    	specialHighlight=in.readInt();
    	versionNb=in.readInt();
    	formatVersion=in.readInt();
    	firstPaidQuestionId=in.readInt();
    	openingDuration=in.readInt();
    	reset=in.readInt();
    	showUnlock=in.readInt();
    	needGPS=in.readInt();
    	noRiddleTab=in.readInt();
    	gameStartOnMap=in.readInt();
    	bagOrderPoiDistance = in.readInt();
    	startTime=in.readDouble();
    	endTime=in.readDouble();
    	extID=in.readUTF();
    	f2_id=in.readInt();
    	f2_user_id=in.readInt();
    	f2_genre=in.readInt();
    	f2_difficulty=in.readInt();
    	f2_user_name=in.readUTF();
    	f2_date=in.readDouble();
    	difficulty_rating=in.readInt();
    	difficulty_ratings_count=in.readInt();
    	ratings_count=in.readInt();
    	rating=in.readInt();
    	f3SessionId=in.readInt();
    	f3ScenarioId=in.readInt();
    	f3ScenarioCircuitId=in.readInt();

    	// The array length is written first, then one string per element.
    	int count = in.readInt();
    	customGoldTexts = new String [count];
    	for(int i = 0;i < customGoldTexts.length;i++)
    	{
    		customGoldTexts[i] = in.readUTF();
    	}

    	backgroundImageScreen0=in.readUTF();
    	backgroundImageScreen1=in.readUTF();
    	backgroundImageRow=in.readUTF();
    	coinImage=in.readUTF();
    	buttonNormalImage=in.readUTF();
    	buttonPressedImage=in.readUTF();
    	buttonDisabledImage=in.readUTF();
    	topColor=in.readInt();
    	backgroundColor=in.readInt();
    	illustratedPopups=in.readInt();
    	compassBackgroundImage = in.readUTF();
    	compassNeedleImage = in.readUTF();
    	directionNeedleImage = in.readUTF();

    	// Roles are appended to the list that defaults() created, while players come back as one
    	// Java-serialized list.
    	count=in.readInt();
    	for(int i=0;i<count;i++)
    	{
    		F3Role f3Role = new F3Role(this);
    		f3Role.readObjectX(in);
    		f3Roles.add(f3Role);
    	}

    	f3Players=(ArrayList<F3Player>)in.readObject();

    	startingObjects = new ArrayList<BagObject>();
    	count=in.readInt();
    	for(int i=0;i<count;i++)
    	{
    		BagObject bagObject = new BagObject(this);
    		bagObject.readObjectX(in);
    		startingObjects.add(bagObject);
    		// Starting objects are registered in both lookup maps; readControllers later depends
    		// on allObjectsByInternalID holding them.
    		allObjectsByInternalID.put(bagObject.internalID, bagObject);
    		allObjectsByID.put(bagObject.ID, bagObject);
    	}

    	count=in.readInt();
    	riddles = new ArrayList<CircuitRiddle>();
    	for(int i=0;i<count;i++)
    	{
    		CircuitRiddle riddle = new CircuitRiddle(this);
    		riddle.readObjectX(in);
    		riddles.add(riddle);
    	}
    	
    	if(version >= 1)
    	{
	    	canManageMaps = in.readInt();
	    	showMapPointerInLists = in.readInt();
	    	showMapDistanceInLists = in.readInt();
	    	homeObjectId = in.readInt();
	    	hideFooter = in.readInt();
	    	showRiddlesList = in.readInt();
	    	showMapButtonOnlyOnAnnotatedItems = in.readInt();
	    	listBackgroundLeftImage = in.readUTF();
	    	listBackgroundRightImage = in.readUTF();
	    	headerImage = in.readUTF();
	    	navLeftImage = in.readUTF();
	    	navRightImage = in.readUTF();
	    	navMiddleImage = in.readUTF();
    	}
    	if(version >= 2)
    	{
    		startingTab = in.readInt();
    	}
    	if(version >= 3)
    	{
    		showNavbarMapButton = in.readInt();
    	}
    	if(version >= 4)
    	{
    		downloadSize = in.readInt();
    	}
    	if(version >= 5)
    	{
	    	showMysteryInRiddleList = in.readInt();
	    	showRiddleProgressbarInRiddles = in.readInt();
	    	// CSS paths are appended to the empty list from defaults(), so initCssFiles is not
	    	// needed on this path.
	    	int cssFilesCount = in.readInt();
	    	for(int i = 0;i < cssFilesCount;i++)
	    	{
	    		String cssFile= in.readUTF();
	    		cssFiles.add(cssFile);
	    	}
    	}
    	if(version >= 6)
    	{
	    	cantShowPageMap = in.readInt();
	    	circuitType = in.readInt();
    	}
    	if(version >= 7)
    	{
	    	objectsViewedAfterFirstDownload = in.readInt();
    	}
    	if(version >= 8)
    	{
	        portalCellBanner = in.readUTF();
	        portalCellBannerSize = in.readUTF();
    	}
    	// Before version 9 no reference objects were stored, and the empty list from defaults() is
    	// kept.
    	if(version >= 9)
    	{
	    	referenceObjects = new ArrayList<BagObject>();
	    	count=in.readInt();
	    	for(int i=0;i<count;i++)
	    	{
	    		BagObject bagObject = new BagObject(this);
	    		bagObject.readObjectX(in);
	    		referenceObjects.add(bagObject);
	    		allObjectsByInternalID.put(bagObject.internalID, bagObject);
	    		allObjectsByID.put(bagObject.ID, bagObject);
	    	}
    	}
    	if(version >= 10)
    	{
	        inAppPurchase=in.readUTF();
    	}
    }

    private void writeObject(ObjectOutputStream out) throws IOException
    {
    	writeObjectX(out);
    }

    
    /**
     * The order here must match readObjectX step for step; a new field goes at the end under a
     * higher version number, with a matching version check added to readObjectX.
     */
    public void writeObjectX(ObjectOutput out) throws IOException
    {
    	// Always version 10, so every field readObjectX can read is written.
    	int version=10;
    	out.writeInt(version);
    	out.writeUTF(title);
    	out.writeUTF(price);
    	out.writeUTF(icon);
    	out.writeUTF(description);
    	out.writeUTF(genre);
    	out.writeUTF(author);
    	out.writeUTF(authorURL);
    	out.writeUTF(sponsor);
    	out.writeUTF(beneficiary);
    	out.writeUTF(openingImage);
    	out.writeInt(ID);
    	out.writeDouble(latitude);
    	out.writeDouble(longitude);
    	out.writeInt(difficulty);
    	out.writeInt(test);
    	out.writeInt(specialHighlight);
    	out.writeInt(versionNb);
    	out.writeInt(formatVersion);
    	out.writeInt(firstPaidQuestionId);
    	out.writeInt(openingDuration);
    	out.writeInt(reset);
    	out.writeInt(showUnlock);
    	out.writeInt(needGPS);
    	out.writeInt(noRiddleTab);
    	out.writeInt(gameStartOnMap);
    	out.writeInt(bagOrderPoiDistance);
    	out.writeDouble(startTime);
    	out.writeDouble(endTime);
    	out.writeUTF(extID);
    	out.writeInt(f2_id);
    	out.writeInt(f2_user_id);
    	out.writeInt(f2_genre);
    	out.writeInt(f2_difficulty);
    	out.writeUTF(f2_user_name);
    	out.writeDouble(f2_date);
    	out.writeInt(difficulty_rating);
    	out.writeInt(difficulty_ratings_count);
    	out.writeInt(ratings_count);
    	out.writeInt(rating);
    	out.writeInt(f3SessionId);
    	out.writeInt(f3ScenarioId);
    	out.writeInt(f3ScenarioCircuitId);
    	out.writeInt(customGoldTexts.length);
    	for(String text:customGoldTexts)
    	{
    		out.writeUTF(text);
    	}
    	out.writeUTF(backgroundImageScreen0);
    	out.writeUTF(backgroundImageScreen1);
    	out.writeUTF(backgroundImageRow);
    	out.writeUTF(coinImage);
    	out.writeUTF(buttonNormalImage);
    	out.writeUTF(buttonPressedImage);
    	out.writeUTF(buttonDisabledImage);
    	out.writeInt(topColor);
    	out.writeInt(backgroundColor);
    	out.writeInt(illustratedPopups);
    	out.writeUTF(compassBackgroundImage);
    	out.writeUTF(compassNeedleImage);
    	out.writeUTF(directionNeedleImage);
    	
    	// f3Roles & Players
    	out.writeInt(f3Roles.size());
    	for(F3Role f3Role:f3Roles)
    	{
    		f3Role.writeObjectX(out);
    	}
    	
    	// The only section written with Java object serialization; readObjectX casts it back to an
    	// ArrayList of F3Player.
    	out.writeObject(f3Players); // f3Players is serializable
    	
    	// startingObjects
    	out.writeInt(startingObjects.size());
    	for(BagObject bagObject:startingObjects)
    	{
    		bagObject.writeObjectX(out);
    	}
    	
    	// riddles
    	out.writeInt(riddles.size());        
    	for(CircuitRiddle riddle:riddles)
    	{
    		riddle.writeObjectX(out);
    	}
    	
    	out.writeInt(canManageMaps);
    	out.writeInt(showMapPointerInLists);
    	out.writeInt(showMapDistanceInLists);
    	out.writeInt(homeObjectId);
    	out.writeInt(hideFooter);
    	out.writeInt(showRiddlesList);
    	out.writeInt(showMapButtonOnlyOnAnnotatedItems);
    	out.writeUTF(listBackgroundLeftImage);
    	out.writeUTF(listBackgroundRightImage);
    	out.writeUTF(headerImage);
    	out.writeUTF(navLeftImage);
    	out.writeUTF(navRightImage);
    	out.writeUTF(navMiddleImage);
    	out.writeInt(startingTab);
    	out.writeInt(showNavbarMapButton);
    	out.writeInt(downloadSize);
    	out.writeInt(showMysteryInRiddleList);
    	out.writeInt(showRiddleProgressbarInRiddles);
    	out.writeInt(cssFiles.size());
    	for(String cssFile:cssFiles)
    	{
    		out.writeUTF(cssFile);
    	}
    	out.writeInt(cantShowPageMap);
    	out.writeInt(circuitType);
    	out.writeInt(objectsViewedAfterFirstDownload);
        out.writeUTF(portalCellBanner);
        out.writeUTF(portalCellBannerSize);
        
    	// Reference objects are written after the version 8 fields, matching the version 9 branch
    	// of readObjectX.
    	out.writeInt(referenceObjects.size());
    	for(BagObject bagObject:referenceObjects)
    	{
    		bagObject.writeObjectX(out);
    	}
    	out.writeUTF(inAppPurchase);
    }
    
    @Override
    public String toString()
    {
        // A null riddles list is labelled as a search result; otherwise the riddle, object and
        // answer counts are shown.
        if(riddles==null)
        {
            return "{"+super.toString()+", Search Result}";
        }
        else
        {
            return "{"+super.toString()+", riddles count="+riddles.size()+", allObjects count="+allObjectsByInternalID.size()+", allAnswers count="+allAnswers.size()+"}";
        }
    }
}
