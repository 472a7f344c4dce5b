package com.oblavan.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.MailTo;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TabHost;
import android.widget.TextView;

import com.oblavan.base.AppManager;
import com.oblavan.base.EngineActivity;
import com.oblavan.base.EngineFlipperFragment;
import com.oblavan.base.FlipperActivity;
import com.oblavan.base.FlipperFragment;
import com.oblavan.base.JDPActivity;
import com.oblavan.base.PlayingManager;
import com.oblavan.base.PortalActivity;
import com.oblavan.base.Settings;
import com.oblavan.base.components.WebViewActivity;
import com.oblavan.base.components.imagezoom.OfflineMapGallery;
import com.oblavan.base.components.imagezoom.OfflineMapGallery.OfflineMapGalleryImageDefinition;
import com.oblavan.base.components.objects.GenericBagObjectAcitivity;
import com.oblavan.base.data.BagObject;
import com.oblavan.base.data.CircuitShort;
import com.oblavan.base.gamelogic.CircuitActions;
import com.oblavan.base.lifework.JDPLifeworkManager;
import com.oblavan.base.lifework.LifeworkLoginView;
import com.oblavan.base.network.CircuitDownloader;
import com.oblavan.def.R;
import com.oblavan.furetutils.MeasureUtils;
import com.oblavan.townplayers.Furet3JoinView;

import java.io.OutputStream;
import java.net.URLDecoder;
import java.text.Normalizer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Misc {
	// ratio between the density of decoded drawables and the display density, computed once
	protected static float _densityBitmapDisplayRatio = -1;

	// create an intent to send an e-mail
	public static Intent newEmailIntent(Context context, String address,
			String subject, String body, String cc) {
		// Each optional extra is added only when its string is non-null and non-empty, so a mailto
		// link without subject or cc yields an intent carrying just the fields present; the
		// message/rfc822 type is always set.
		Intent intent = new Intent(Intent.ACTION_SEND);
		if (address != null && address.length() > 0)
			intent.putExtra(Intent.EXTRA_EMAIL, new String[] { address });
		if (body != null && body.length() > 0)
			intent.putExtra(Intent.EXTRA_TEXT, body);
		if (subject != null && subject.length() > 0)
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		if (cc != null && cc.length() > 0)
			intent.putExtra(Intent.EXTRA_CC, cc);
		intent.setType("message/rfc822");
        return intent;
    }

	/**
	 * Plain-text share intent: the subject extra is skipped when null, while the message is always
	 * put, even when null.
	 */
	public static Intent newSendIntent(Context c, String subject, String message) {
		Intent iSend = new Intent(Intent.ACTION_SEND);
		iSend.setType("text/plain");
		if (subject != null) iSend.putExtra(Intent.EXTRA_SUBJECT, subject);
		iSend.putExtra(Intent.EXTRA_TEXT, message);
		
		return iSend;
	}
	
	
	// open the bag activity on a given object
	public static void showObjectInBag(int objectID) {
		// Reads the played circuit's controller, so a circuit must be in play; an unknown id is
		// silently ignored.
		BagObject object = PlayingManager.getInstance().playedCircuit.controller.getObjectWithId(objectID);
		if (object != null) {

			// When the bag tab is not yet selected it is selected first, then the object is shown
			// from the bag root with false; otherwise the already visible bag's flipper fragment
			// shows it, passing true.
			if (!PlayingManager.getInstance().engineActivity.isBagTabAlreadySelected()) {
				PlayingManager.getInstance().engineActivity.selectBag(true);
				
				// display object inside bag
				PlayingManager.getInstance().bagActivity.showObjectFromRoot(object,
						false);
			} else {
				// display object using current bag
				PlayingManager
						.getInstance()
						.bagActivity
						.getEngineFlipperFragment()
						.showObject(object,
								true);
			}
		}
	}

	// open the push view for a given object
	public static void pushObject(int objectID, Context context) {
		// Delegates with checkParent false, so the object is looked up with getObjectWithId rather
		// than among the xml definitions.
		pushObject(objectID, false, context);
	}

    // get FlipperFragment for any context
    public static FlipperFragment getFlipperFragemnt(Context context) {
        // An EngineActivity yields its currently shown flipper fragment, a JDPActivity its engine
        // flipper fragment; any other context, or a JDPActivity without one, gives null, which
        // makes pushObject fall back to its other branches.
        FlipperFragment f=null;
        if (context instanceof EngineActivity)  {
            f=((EngineActivity) context).getCurrentlyShownFlipperFragment();
        } else if (context instanceof JDPActivity) {
            JDPActivity activity=(JDPActivity)context;
            if (activity.getEngineFlipperFragment() != null)
                f= activity.getEngineFlipperFragment();
        }
        return f;
    }

	// open the push view for a given object
	public static void pushObject(int objectID, boolean checkParent, Context context) {
	    BagObject object;

        // look up the object in the xml definitions or in the bag
		if (checkParent) {
            // With checkParent set, the object comes from the xml definitions through
            // getXmlObjectWithId instead of the bag lookup.
            object = PlayingManager.getInstance().playedCircuit.controller
                    .getXmlObjectWithId(objectID);
		} else {
            object = PlayingManager.getInstance().playedCircuit.controller
                    .getObjectWithId(objectID);
        }
		
		// get the right parent object
		if (object != null && object.parentID > 0 && object.parentID != Integer.MAX_VALUE) {
		    BagObject parent = PlayingManager.getInstance().playedCircuit.controller
		            .getObjectWithId(object.parentID);
		    if ( parent != null && parent.type == BagObject.OBJECT_TYPE_JIGSAW_PUZZLE) {
                objectID = object.parentID;
                object = parent;
            }
        }
		
		if (object != null) {
		    // Dispatch order: a flipper fragment of the context first, then a FlipperActivity, and
		    // only when neither applies a dedicated GenericBagObjectAcitivity; in the first two
		    // cases a null view from the controller means nothing is pushed.
		    FlipperFragment frag=getFlipperFragemnt(context);
			if (frag != null) {
				View view = object.controller.launchActivityOrGetViewToPush(context);
				if (view != null) {
					frag.push(view,
						true);
				}
			}else  
			if (context instanceof FlipperActivity) {
                // The FlipperActivity path uses the three-argument overload, passing true twice.
                View view = object.controller.launchActivityOrGetViewToPush(context,true,true);

                if (view != null) {
                    ((FlipperActivity) context).push(view,
                            true);

                }
			} else {
			    // view is not linked to a bag, launch a dedicated activity
			    GenericBagObjectAcitivity.launchBagObject(objectID);
			}
		}
	}

	// handles links of a WebView: mail, phone, web and furet:// links
	public static boolean shouldOverrideUrlLoading(Activity activity,
			WebView view, String url) {
		// Every branch returns true, so the WebView never follows a link by itself; the final
		// branch loads ordinary URLs explicitly with loadUrl.
		if (url.startsWith("mailto:")) {
			MailTo mt = MailTo.parse(url);
			activity.startActivity(newEmailIntent(activity, mt.getTo(),
							mt.getSubject(), mt.getBody(), mt.getCc()));
			return true;
		} else if (url.startsWith("tel:")) {
			Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
			activity.startActivity(intent);

			view.reload();

			return true;
		} else if (url.startsWith("http")) {
			// launch our Webviewer
			WebViewActivity.showUrl(url);
			return true;
		} else if (url.startsWith("exthttp")) {
			// launch a an external browser
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url.substring(3)));
			activity.startActivity(intent);
			return true;
		} else if (url.startsWith("furet")) {
		    
			String[] coms = url.substring(8).split("/");
			if (coms[0].equals("bag")) {
				if (coms.length>=3 && coms[1].equals("object")) {
					try {
						int objectID = Integer.parseInt(coms[2]);
						
						BagObject object = PlayingManager.getInstance().playedCircuit.controller.getObjectWithId(objectID);
						if (object != null) {
							
							// Blending images are pushed as a standalone view; any other object
							// type is shown inside the bag tab.
							if (object.type==BagObject.OBJECT_TYPE_BLENDING_IMAGE) {
								 // push the object view
								pushObject(objectID, activity);
							} else {
								 // select bag tab and nav to object
								showObjectInBag(objectID);
							}
							
						}
					} catch (Exception e) {
						// A non-numeric id or a failure in the lookup or display is only printed,
						// and the link still counts as handled.
						e.printStackTrace();
					}
				
				}
			} else
			if (coms[0].equals("push")) {
			    if (coms.length>=3) {
			        if (coms[1].equals("object")) {
                        try {
                            int objectID = Integer.parseInt(coms[2]);

                            pushObject(objectID, activity);
                        } catch (Exception e) {
                        }
			        } else
			        if (coms[1].equals("img")) {
			            FlipperFragment frag=getFlipperFragemnt(activity);
			            if (frag != null) {
			                ArrayList<OfflineMapGalleryImageDefinition> images=new ArrayList<OfflineMapGalleryImageDefinition>();
			                String path=url.substring(17);
			                images.add(new OfflineMapGalleryImageDefinition(path, false,false));
			                
                            OfflineMapGallery v=new OfflineMapGallery(activity,images,null,0,0);
                            frag.push(v,true);
			            }
			        }
			    }
			} else
			if (coms[0].equals("circuit")) {
				if (coms.length>=2) {
					// Both "join" and "joinconnected" require a JDPActivity with an engine flipper
					// fragment; the id is the third segment, or empty when the link stops after
					// the verb.
					boolean join=coms[1].equals("join") || coms[1].equals("joinconnected");
					if (join) {
						if (activity instanceof JDPActivity) {
							EngineFlipperFragment engineView = ((JDPActivity) activity).getEngineFlipperFragment();
							if (engineView != null) {
								
								String idString = coms.length>=3?coms[2]:"";
								boolean handled = false;
								
								if (idString.length() > 0) {
									// downloaded
									if (coms[1].equals("join")) {
										// The literal id "welcomapp" launches any downloaded F3
										// session; any other id is looked up in the played
										// circuit's circuitJoinIds map and launched only when that
										// circuit is owned and downloaded. A miss leaves handled
										// false.
										if (idString.equals("welcomapp")) {
											CircuitShort circuitDownloaded=Settings.getInstance().anyF3SessionDownloaded();
											if (circuitDownloaded != null) {
												JDPEventLogger.getInstance().addEvent("Auto launch game from furet://circuit/join/"+idString+" : "+circuitDownloaded.ID);
												PlayingManager.getInstance().launchGame(circuitDownloaded.ID,null, false);
												handled=true;
											}
										} else // furet3 numeric id
										if (PlayingManager.getInstance().playedCircuit != null
												&& PlayingManager.getInstance().playedCircuit.controller.circuitJoinIds.containsKey(idString)) {
											int circuitId = PlayingManager.getInstance().playedCircuit.controller.circuitJoinIds.get(idString);
	
											if (Settings.getInstance().isCircuitOwnedAndDownloaded(circuitId)) {
												JDPEventLogger.getInstance().addEvent("Auto launch game from furet://circuit/join/"+idString+" : "+circuitId);
												PlayingManager.getInstance().launchGame(circuitId,null, false);
												handled=true;
											}
										}
									} else {
										// lifework
										if (!JDPLifeworkManager.getInstance().isConnected()) {
											try {
												engineView.push(new LifeworkLoginView(activity,Integer.parseInt(idString)), true);
												handled=true;
											} catch (NumberFormatException e) {
												// left to the launch below, which logs the link
											}
										}
											
									}
								}
								
								// Unhandled "join" links open the join view with the raw id, which
								// may be empty; unhandled "joinconnected" links run the default
								// circuit action on a CircuitShort carrying only the parsed id.
								if (!handled) {
									if (coms[1].equals("join")) {
										engineView.push(new Furet3JoinView(activity,null,false,null,true,-1,-1, idString),true);	
									} else {
										// launch game
										CircuitShort short1=new CircuitShort();
										// A non-numeric or empty id throws NumberFormatException
										// here, and the link is then only logged.
										try {
											short1.ID = Integer.parseInt(idString);
											CircuitActions action=new CircuitActions(short1,-1);
											action.defaultAction();
										} catch (NumberFormatException e) {
											Log.e("FURET","Link '"+url+"' has an invalid circuit id");
										}
									}
								}
							} else {
								Log.e("FURET","Link '"+url+"' getEngineFlipperFragment returns null");
							}
						} else {
							Log.e("FURET","Link '"+url+"' must be called on EngineActivity ("+activity+")");
						}
					} else if (coms[1].equals("download") && coms.length>=3) {
						// The activity itself must implement ResultCircuit because it is passed as
						// the download callback; the optional fourth segment is URL-decoded as the
						// language, so "pt%2DBR" becomes "pt-BR".
						if (activity instanceof CircuitDownloader.ResultCircuit) {
						    int circuitID= Integer.parseInt(coms[2]);
						    String lang=null;
						    if (coms.length>=4) {
                                lang=URLDecoder.decode(coms[3]);
                            }
						    PlayingManager.getInstance().launchGameFromGame(circuitID, 
							        lang,
							        (CircuitDownloader.ResultCircuit) activity);
						} else {
							Log.e("FURET","Link furet://circuit/download/... must be called on an activity implementing ResultCircuit ("+activity+")");
						}
					}
				}
			} else 
			if (coms[0].equals("riddle")) {
					if (coms.length>=2) {
						if (coms[1].equals("list")) {
							PlayingManager.getInstance().engineActivity.showRiddlesMenu();
						}
					}
			} else 
			if (coms[0].equals("skip")) {
				if (PlayingManager.getInstance().playedCircuit != null) {
						// Asks the last played riddle to skip its dialog; without a circuit in
						// play the link does nothing.
						PlayingManager.getInstance().playedCircuit.controller.lastPlayedRiddle.controller.skipDialog();						
				}
			}     

			// Any furet link, including an unrecognised command, is reported as handled and
			// nothing is loaded.
			return true;
		} else {
		    // A link in the app's own URL scheme also starts PortalActivity with the link as its
		    // data, and the WebView then still loads the same URL.
		    if (AppManager.getInstance().urlScheme != "" && url.startsWith(AppManager.getInstance().urlScheme) ) {
                Intent intent = new Intent().setClass(activity, PortalActivity.class);
                intent.setData(Uri.parse(url));
                activity.startActivity(intent);
            }
		    
			view.loadUrl(url);
			return true;
		}
	}

	// analyze text to get all parameter obj=param of the form : [obj=param]
	public static HashMap<String,ArrayList<String>> getVariables(String text) {
		// Keys may hold letters, digits, underscore and hyphen; the value is any run of characters
		// other than ']'. Repeated keys collect values in text order: "[img=a.png] x
		// [img=b.png][t=]" gives {img=[a.png, b.png], t=[""]}. Text without tags gives an empty
		// map.
		HashMap<String,ArrayList<String>> res=new HashMap<String,ArrayList<String>>();
		
		String pattern = "" +
				"\\[" +
	    		"([a-zA-Z0-9_-]+)" + 
				"=" +
				"([^\\]]*)" +
				"]"+
				"";
	
	Pattern p = Pattern.compile(pattern);
	Matcher m = p.matcher(text);
		
	while (m.find()) {
	    String obj=m.group(1);
	    String param=m.group(2);
	    if (!res.containsKey(obj)) res.put(obj,new ArrayList<String>());
	    res.get(obj).add(param);
	}
	return res;
	}
	
    /**
     * Created on the first dateFromEnglishRssFeed call and reused afterwards.
     */
    protected static SimpleDateFormat dfIn= null;

	// convert a date in format Mon, 15 Oct 2012 06:44:01 +0000 in English to a java date
	public static Date dateFromEnglishRssFeed(String text) {
	    // The English locale lets day and month names parse whatever the device language, and Z
	    // accepts offsets such as +0000; text that fails to parse gives null.
	    if (dfIn == null) dfIn = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z",new Locale("en"));
		
	    Date res=null;
		try {
			res = dfIn.parse(text);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return res;
	}
	

    /** Save a picture name to picture library
     * @param c Context
     * @param b Bitmap
     * @param name Name of image
     * @param showDialog Show dialog if picture saved
     * @return a array of two element [Exception,Uri] if error Exception if only error is set, otherwise only Uri is set
     */
    public static Object[] savePictureToLibrary(Context c,Bitmap b,String name,Boolean showDialog) {
        // The image is inserted into the external media store first, and the internal store is
        // tried when that insert throws or returns null. On success index 0 is null and index 1
        // holds the uri; any failure while opening, compressing or closing puts the exception in
        // index 0 and leaves index 1 null.
        Exception error=null;
        Uri result=null;
        
        final ContentValues values = new ContentValues(3);

        values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, name);
        values.put(MediaStore.Images.ImageColumns.DESCRIPTION, name+" / "+Settings.getString("jdp_app_name"));
        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");

        try {
            Uri uri;
            try {
                uri=c.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,values);
            }
            catch(Exception e) {
                e.printStackTrace();
                uri=null;
            }
            try {
                if (uri==null) uri=c.getContentResolver().insert(MediaStore.Images.Media.INTERNAL_CONTENT_URI,values);
            }
            catch(Exception e) {
                e.printStackTrace();
            }
            final OutputStream outStream = c.getContentResolver().openOutputStream(uri);
            // Written as JPEG at quality 65, matching the MIME type stored in the row.
            b.compress(Bitmap.CompressFormat.JPEG, 65, outStream);
            outStream.close();
            result=uri;
        } catch (Exception e) {
            error=e;
        }
        // The dialog reports either the failure with the exception's localized message or success,
        // and its OK button just dismisses it.
        if (showDialog) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(c);
            if (error!=null) {
                builder.setTitle(Settings.getString("jdp_Oops"));
                builder.setMessage(Settings.getString("jdp_PictureNotSaved")+" : "+error.getLocalizedMessage());
            } else {
                builder.setTitle(Settings.getString("jdp_Success"));
                builder.setMessage(Settings.getString("jdp_PictureSaved"));
            }
            builder.setPositiveButton(Settings.getString("jdp_OK"), new android.content.DialogInterface.OnClickListener() {        
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });                       
            builder.show();
        }
        return new Object[]{error,result};
    }
	
    // é->e
    public static String removeDiacriticalMarks(String string) {
        // NFD splits an accented letter into its base letter plus combining marks, which the regex
        // removes: "é" gives "e", "Ça va" gives "Ca va".
        return Normalizer.normalize(string, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
    }
    
    public static String stringforSearch(String string) {
        // Same stripping followed by lower-casing, so "Élan" and "elan" compare equal in searches.
        return Normalizer.normalize(string, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "").toLowerCase();
    }

    
    
    
    public static void setTabColor(TabHost tabhost) {
        // Each colour comes from its string resource when the id is non-zero, otherwise from the
        // hard-coded default shown.
        int bgColorId = Settings.getStringId("jdp_tab_item_bg_color");
        String bgColor  = (bgColorId!=0) ? Settings.getString(bgColorId) : "#AAAAAA";
        int bgSelectedColorId = Settings.getStringId("jdp_tab_item_bg_selected_color");
        String bgSelectedColor  = (bgSelectedColorId!=0) ? Settings.getString(bgSelectedColorId) : "#AAAAFF";
        
        int txtColorId = Settings.getStringId("jdp_tab_item_txt_color");
        String txtColor       = (txtColorId!=0) ? Settings.getString(txtColorId) : "#FFFFFF";
        int txtSelectedColorId = Settings.getStringId("jdp_tab_item_txt_selected_color");
        String txtSelectedColor = (txtSelectedColorId!=0) ? Settings.getString(txtSelectedColorId) : "#FFFFFF";
        
        final int tabCount=tabhost.getTabWidget().getChildCount();
        // Every tab first gets the normal colours; child index 1 of each tab view is taken as its
        // TextView title.
        for( int i = 0 ; i < tabCount ; i ++ ) {
            tabhost.getTabWidget().getChildAt( i ).setBackgroundColor(Color.parseColor(bgColor));
            ((TextView)((android.view.ViewGroup)tabhost.getTabWidget().getChildAt( i )).getChildAt(1)).setTextColor(Color.parseColor(txtColor));
        }
        // The current tab is recoloured as selected only when there are at least two tabs, so a
        // single tab keeps the normal colours.
        if(tabCount>1) {
            tabhost.getTabWidget().getChildAt( tabhost.getCurrentTab() ).setBackgroundColor(Color.parseColor(bgSelectedColor));
            ((TextView)((android.view.ViewGroup)tabhost.getCurrentTabView()).getChildAt(1)).setTextColor(Color.parseColor(txtSelectedColor));
        }
    }    

    
    
    // Prepares a bitmap of a View, drawn over its background or white
    public static Bitmap getBitmapFromView(View v) {
        // Sized from the view's current width and height, so the view must already be laid out;
        // Bitmap.createBitmap rejects a zero width or height.
        final Bitmap s = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas c = new Canvas(s);
        Drawable background = v.getBackground();
        if (background != null) {
            background.draw(c);
        } else {
            c.drawColor(Color.WHITE);
        }
        v.draw(c);
        return s;
    }  
    
    
    public static Activity getActivity(View v) {
        // Walks the ContextWrapper chain through getBaseContext until an Activity appears; a chain
        // ending in a context that is neither yields null.
        Context context=v.getContext();
        
        while (context!=null) {
            if (context instanceof Activity) {
                return (Activity) context;
            } else if (context instanceof ContextWrapper) {
                context=((ContextWrapper)context).getBaseContext();
            } else
                context=null;
        }
        if (context instanceof Activity) {
            return (Activity) context;
        } else {
            return null;
        }
    }
    
    
    // return the ratio mesured between actual device density and the one stored in drawable
    // the ratio = 2 means an image indicated as separatly usable for 300DPI screen is in fact loached for 600Dpi => 2 times bigger images
    public static float getDensityBitmapDisplayRatio(Resources res) {
        // -1 marks the value as not yet computed, so the decode runs only on the first call. The
        // empty drawable's decoded bitmap density is divided by the device density: a bitmap at
        // 480 on a 320 dpi screen gives 1.5.
        if (_densityBitmapDisplayRatio == -1) {
            // compare the density of the decoded empty drawable with the device density
            float dpi = MeasureUtils.densityDpi();
            final int jdp_emptyDrawableId=R.drawable.jdp_empty;
            Bitmap bitmap=BitmapFactory.decodeResource(res,jdp_emptyDrawableId);
            float density=bitmap.getDensity();
            _densityBitmapDisplayRatio=density/dpi;
            
            
            int ratio=Math.round((100*density/dpi));
            
            
        }
        return _densityBitmapDisplayRatio;
    }
    
    public static int getDensityBitmapDisplayRatioPercent(Resources res) {
        // Fills the cache first if needed, then rounds to a percentage: 1.5 gives 150, and 2/3
        // gives 67.
        getDensityBitmapDisplayRatio(res);
        return Math.round(100*_densityBitmapDisplayRatio);
    }
}
