package com.oblavan.furetutils.longevitysoft.xml.plist.domain;

import java.util.ArrayList;

/**
 * A plist &lt;array&gt;: its items in order.
 */
public class Array extends ArrayList<PListObject> implements PListObject {
}
