/*
 * Holds the summary fields of a circuit and fills them from SAX callbacks: parseAttributes reads
 * the element's attributes, endElement reads its text children, and startElement opens no child
 * parser. The no-argument constructor starts from defaults(), while the copy constructor takes
 * every instance field from a full Circuit. The remaining methods derive display values such as
 * tags, banner size, difficulty colour and text and subtitle, and recognise the fake entries
 * (negative ids, search links) that lists mix in with real circuits.
 */
package com.oblavan.base.data;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.text.Html;

import com.oblavan.base.Settings;
import com.oblavan.furetutils.Point2D;
import com.oblavan.utils.Misc;
import com.oblavan.utils.XMLParsable;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

import org.xml.sax.Attributes;

/**
 * The summary of a circuit: what the library, the search results and the game page show. It is
 * the base of Circuit, is saved alone as basecircuitshort<ID>.data (default serialization) and is
 * parsed on its own from a search reply's <circuit> element (same attributes and text children as
 * the game's circuit XML).
 */
public class CircuitShort implements XMLParsable, Serializable {
	/**
	 * With a fixed id, default deserialization of an older file runs no constructor of this class,
	 * so a field added later reads back as 0 or null rather than its defaults() value.
	 */
	private static final long serialVersionUID = 1L;

	/** A search entry that only links to another search (query in authorURL). */
	public final static int CIRCUIT_TYPE_SEARCH_LINK = 3;
	/** Fake circuits are list buttons, with negative ids and a drawable name as icon. */
	public final static int SPECIAL_F3_JOIN_ID = -1;

	/**
	 * Most of these fields come from same-named attributes; the strings other than extID, the f2
	 * numbers and the ratings come from text children, and gamePlayedSent and gameCompletedSent
	 * are set by neither parser.
	 */
	public String title, price, icon, description, genre, author, authorURL, sponsor, beneficiary;
	public String openingImage, extID, f2_user_name, headerImage, portalCellBanner, portalCellBannerSize, inAppPurchase;
	public double latitude, longitude, startTime, endTime, f2_date;
	public int ID, versionNb, formatVersion, firstPaidQuestionId, openingDuration, reset, showUnlock, needGPS;
	public int noRiddleTab, gameStartOnMap, bagOrderPoiDistance, difficulty, test, specialHighlight;
	public int f2_id, f2_user_id, f2_genre, f2_difficulty, difficulty_rating, difficulty_ratings_count, ratings_count, rating;
	public int f3SessionId, f3ScenarioId, f3ScenarioCircuitId;
	public int canManageMaps, showMapPointerInLists, showMapDistanceInLists, homeObjectId, hideFooter, showRiddlesList;
	public int showMapButtonOnlyOnAnnotatedItems, startingTab, showNavbarMapButton, downloadSize;
	public int showMysteryInRiddleList, showRiddleProgressbarInRiddles, cantShowPageMap, circuitType;
	public int objectsViewedAfterFirstDownload, xmlPublished, gamePlayedSent, gameCompletedSent;

	public CircuitShort() {
		defaults();
	}

	/** A copy of the summary part of a full circuit. */
	public CircuitShort(Circuit circuit) {
		try {
			// Only fields declared in this class are copied, skipping the static constants and
			// serialVersionUID; String fields end up shared by reference with the circuit.
			for (Field f : CircuitShort.class.getDeclaredFields()) {
				if (!Modifier.isStatic(f.getModifiers()))
					f.set(this, f.get(circuit));
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Every String is non-null, because the circuit writes them with writeUTF. */
	protected void defaults() {
		title = price = icon = description = genre = author = authorURL = sponsor = beneficiary = "";
		openingImage = extID = f2_user_name = headerImage = portalCellBanner = portalCellBannerSize = inAppPurchase = "";
		latitude = longitude = startTime = endTime = f2_date = 0;
		ID = versionNb = formatVersion = firstPaidQuestionId = openingDuration = needGPS = 0;
		// reset and showUnlock are on unless an attribute turns them off, and f3SessionId uses -1
		// where the other numbers use 0.
		reset = showUnlock = 1;
		noRiddleTab = gameStartOnMap = bagOrderPoiDistance = difficulty = test = specialHighlight = 0;
		f2_id = f2_user_id = f2_genre = f2_difficulty = difficulty_rating = difficulty_ratings_count = ratings_count = rating = 0;
		f3SessionId = -1;
		f3ScenarioId = f3ScenarioCircuitId = 0;
		canManageMaps = showMapPointerInLists = showMapDistanceInLists = homeObjectId = hideFooter = showRiddlesList = 0;
		showMapButtonOnlyOnAnnotatedItems = startingTab = showNavbarMapButton = downloadSize = 0;
		showMysteryInRiddleList = showRiddleProgressbarInRiddles = cantShowPageMap = circuitType = 0;
		objectsViewedAfterFirstDownload = xmlPublished = gamePlayedSent = gameCompletedSent = 0;
	}

	private static int intAttr(Attributes a, String name, int def) {
		String v = a.getValue(name);
		// An absent or empty attribute yields def; any other non-numeric text throws
		// NumberFormatException out of parseAttributes.
		return (v == null || v.length() == 0) ? def : Integer.parseInt(v);
	}

	private static double doubleAttr(Attributes a, String name, double def) {
		String v = a.getValue(name);
		return (v == null || v.length() == 0) ? def : Double.parseDouble(v);
	}

	@Override
	public void parseAttributes(Attributes a) {
		// Each attribute falls back to the field's current value, so parsing over an already
		// filled object only changes what the element names; reset and showUnlock are the
		// exceptions and return to 1 when absent.
		ID = intAttr(a, "id", ID);
		latitude = doubleAttr(a, "latitude", latitude);
		longitude = doubleAttr(a, "longitude", longitude);
		versionNb = intAttr(a, "version", versionNb);
		formatVersion = intAttr(a, "format_version", formatVersion);
		firstPaidQuestionId = intAttr(a, "first_paid_question_id", firstPaidQuestionId);
		openingDuration = intAttr(a, "opening_duration", openingDuration);
		reset = intAttr(a, "reset", 1);
		showUnlock = intAttr(a, "show_unlock", 1);
		needGPS = intAttr(a, "need_gps", needGPS);
		startTime = doubleAttr(a, "start_time", startTime);
		endTime = doubleAttr(a, "end_time", endTime);
		// An empty ext_id is still stored; only a missing one keeps the old value.
		String v = a.getValue("ext_id");
		if (v != null)
			extID = v;
		difficulty = intAttr(a, "difficulty", difficulty);
		test = intAttr(a, "test", test);
		specialHighlight = intAttr(a, "special_highlight", specialHighlight);
		f2_id = intAttr(a, "furet2_id", f2_id);
		f3SessionId = intAttr(a, "session_id", f3SessionId);
		f3ScenarioCircuitId = intAttr(a, "scenario_circuit_id", f3ScenarioCircuitId);
		f3ScenarioId = intAttr(a, "scenario_id", f3ScenarioId);
		noRiddleTab = intAttr(a, "no_riddle_tab", noRiddleTab);
		gameStartOnMap = intAttr(a, "game_start_on_map", gameStartOnMap);
		bagOrderPoiDistance = intAttr(a, "bag_order_poi_distance", bagOrderPoiDistance);
		canManageMaps = intAttr(a, "can_manage_maps", canManageMaps);
		hideFooter = intAttr(a, "hide_footer", hideFooter);
		showRiddlesList = intAttr(a, "show_riddles_list", showRiddlesList);
		showMapPointerInLists = intAttr(a, "show_map_pointer_in_lists", showMapPointerInLists);
		showMapDistanceInLists = intAttr(a, "show_map_distance_in_lists", showMapDistanceInLists);
		homeObjectId = intAttr(a, "home_object_id", homeObjectId);
		showMapButtonOnlyOnAnnotatedItems = intAttr(a, "show_map_button_only_on_annotated_items", showMapButtonOnlyOnAnnotatedItems);
		startingTab = intAttr(a, "starting_tab", startingTab);
		showNavbarMapButton = intAttr(a, "show_navbar_map_button", showNavbarMapButton);
		xmlPublished = intAttr(a, "xmlpublished", xmlPublished);
		showMysteryInRiddleList = intAttr(a, "show_mystery_riddles_in_riddle_list", showMysteryInRiddleList);
		showRiddleProgressbarInRiddles = intAttr(a, "show_riddle_progressbar_in_riddles", showRiddleProgressbarInRiddles);
		cantShowPageMap = intAttr(a, "cant_show_page_map", cantShowPageMap);
		circuitType = intAttr(a, "circuit_type", circuitType);
		objectsViewedAfterFirstDownload = intAttr(a, "objects_viewed_after_first_download", objectsViewedAfterFirstDownload);
		// Same rule as Circuit: the first asset suffix with a positive size wins, else the plain size.
		downloadSize = 0;
		// With suffixes {"xhdpi", "hdpi"} and only download_size_hdpi="120", the first pass reads
		// 0, the second reads 120 and breaks; an empty suffix is skipped without reading anything,
		// and if no suffix gives a positive size, download_size is used, else 0.
		for (String suffix : Settings.getInstance().getAssetsSuffixes()) {
			if (suffix.length() > 0)
				downloadSize = intAttr(a, "download_size_" + suffix, 0);
			if (downloadSize > 0)
				break;
		}
		if (downloadSize <= 0)
			downloadSize = intAttr(a, "download_size", 0);
	}

	@Override
	public XMLParsable startElement(String uri, String localName, String qName, Attributes attributes) {
		// The text children need no parser of their own; endElement reads each one as it closes.
		return null;
	}

	private static int toInt(String text, int def) {
		try {
			return Integer.parseInt(text);
		} catch (NumberFormatException e) {
			return def;
		}
	}

	@Override
	public int endElement(String uri, String localName, String qName, String text) {
		// Tag names match in any case; text children outside this list are ignored.
		switch (localName.toLowerCase()) {
			case "title": title = text; break;
			case "price": price = text; break;
			case "icon": icon = text; break;
			case "description": description = text; break;
			case "genre": genre = text; break;
			case "author": author = text; break;
			case "author_url": authorURL = text; break;
			case "sponsor": sponsor = text; break;
			case "beneficiary": beneficiary = text; break;
			case "opening_image": openingImage = text; break;
			case "header_image": headerImage = text; break;
			case "portal_cell_banner": portalCellBanner = text; break;
			case "portal_cell_banner_size": portalCellBannerSize = text; break;
			case "in_app_purchase": inAppPurchase = text; break;
			case "f2_user_name": f2_user_name = text; break;
			// Malformed numbers leave the field unchanged instead of stopping the parse, unlike
			// numeric attributes.
			case "rating": rating = toInt(text, rating); break;
			case "ratings_count": ratings_count = toInt(text, ratings_count); break;
			case "difficulty_rating": difficulty_rating = toInt(text, difficulty_rating); break;
			case "difficulty_ratings_count": difficulty_ratings_count = toInt(text, difficulty_ratings_count); break;
			case "f2_genre": f2_genre = toInt(text, f2_genre); break;
			case "f2_difficulty": f2_difficulty = toInt(text, f2_difficulty); break;
			case "f2_user_id": f2_user_id = toInt(text, f2_user_id); break;
			case "f2_date":
				try {
					f2_date = Double.parseDouble(text);
				} catch (NumberFormatException e) {
				}
				break;
			// Closing the circuit element returns -1, the same value CircuitRiddle returns on its
			// closing question element; every other tag returns 0.
			case "circuit": return -1;
		}
		return 0;
	}

	/** Free unless the store has a product to buy for it. */
	public boolean isFree() {
		return inAppPurchase == null || inAppPurchase.length() == 0;
	}

	public void SendInvite(Activity activity) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		// The invite text is the title, a newline, then the description with its HTML markup
		// turned into plain text and trimmed.
		intent.putExtra(Intent.EXTRA_TEXT, title + "\n" + Html.fromHtml(description).toString().trim());
		activity.startActivity(Intent.createChooser(intent, Settings.getString("jdp_Invitation")));
	}

	/** The genre text holds the tags, separated by commas or '#'. */
	public ArrayList<String> getTags() {
		ArrayList<String> tags = new ArrayList<String>();
		// For "Nature, #kids,,Paris" the split gives "Nature", " ", "kids", "", "Paris", and
		// trimming and dropping blanks leaves Nature, kids, Paris.
		for (String t : genre.split("[,#]")) {
			if (t.trim().length() > 0)
				tags.add(t.trim());
		}
		return tags;
	}

	/** Keywords are already lower case without accents (Misc.stringforSearch). */
	public boolean matchesSomeOfTheKeywords(String[] keywords) {
		// The four texts are joined with spaces and normalized together; each keyword is a plain
		// substring test, so "park" also matches "parking", and an empty keyword array matches
		// nothing.
		String text = Misc.stringforSearch(title + " " + description + " " + author + " " + genre);
		for (String k : keywords) {
			if (text.contains(k))
				return true;
		}
		return false;
	}

	/** Banner width (x) and height (y) from "WxH", or null when there is no banner. */
	public Point2D getPortalCellBannerSize() {
		if (portalCellBanner.length() == 0)
			return null;
		// The character class splits on 'x', '|' or ','; "320x50" gives (320, 50), while "320X50",
		// a single number or non-numeric text throws inside the try and gives null.
		String[] wh = portalCellBannerSize.split("[x|,]");
		try {
			return new Point2D(Double.parseDouble(wh[0].trim()), Double.parseDouble(wh[1].trim()));
		} catch (RuntimeException e) {
			return null;
		}
	}

	public float getQualityRating() {
		return rating;
	}

	public String getf2CreatedBy() {
		return f2_user_name;
	}

	public int getf2DifficultyColor() {
		// Level 1 is green, 2 orange, 3 red, and any other level, including the default 0, is
		// gray.
		switch (f2_difficulty) {
			case 1: return Color.GREEN;
			case 2: return Color.rgb(255, 165, 0);
			case 3: return Color.RED;
		}
		return Color.GRAY;
	}

	public String getf2DifficultyText() {
		// For level 2 the string resource jdp_f2Difficulty2 is looked up; a missing resource gives
		// an empty text.
		String s = Settings.getStringOrNull("jdp_f2Difficulty" + f2_difficulty);
		return s == null ? "" : s;
	}

	public String getf2GenreImage() {
		// Only the drawable name is built, so genre 4 gives jdp_f2genre4; it is not checked to
		// exist.
		return "jdp_f2genre" + f2_genre;
	}

	public boolean isSpecialButtonFakeCircuit() {
		// Covers the F3 join row and any other negative-id list button.
		return ID < 0;
	}

	public boolean isSpecialF3JoinButtonFakeCircuit() {
		return ID == SPECIAL_F3_JOIN_ID;
	}

	public boolean isSpecialLinkCircuit() {
		return circuitType == CIRCUIT_TYPE_SEARCH_LINK;
	}

	/** The "join a session" row appended to the F3 games list. */
	public static CircuitShort specialF3JoinButtonFakeCircuit() {
		// Starts from defaults(), so the fake entry has the same non-null strings as a parsed
		// summary.
		CircuitShort c = new CircuitShort();
		c.ID = SPECIAL_F3_JOIN_ID;
		c.title = Settings.getString("jdp_TabJoin");
		c.icon = "jdp_join";
		return c;
	}

	public String subtitle() {
		// Genre text is the fallback when the author is empty.
		return author.length() > 0 ? author : genre;
	}
}
