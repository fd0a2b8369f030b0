package com.calmetra.api;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.calmetra.MtsApp;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that represents an image and all its properties. This class also contains all associated functions
 * to retrieve information about images.
 */
public class MtsImage {
	
    /// <value>
    /// The Uri segment to retrieve images
    /// </value> 
	private static final String MTS_GET_IMAGE_PATH = "image/%s/%s/%s/%s/%s/%s";	
    /// <value>
    /// The Uri segment to retrieve image info
    /// </value> 

	private static final String MTS_IMAGE_INFO_PATH = "portal/images/single/?";	
	
	/**
	 * Every id starts at -1, strings at empty, and cheers and flags at -1 rather than 0. Any field
	 * the JSON omits in parseFromJson keeps this recognizable default.
	 */
	private long mImageId = -1;	// Image ID number
	private long mEntityId = -1;	// Entity of this image
	private long mCreatedBy = -1;	// User id who uploaded the image
	private long mAlbumId = -1;	// Album ID number
	private long mSeasonId = -1;	// Season of the image
	private long mPortalContainer = -1; // Portal id for this image
	
	private String mTitle = "";	// Title for the image
	private String mDescription = "";	// Description for the image
	private String mFilename = "";	// Filename for the image
	private int mCheers = -1;	// Current cheers for the image
	private int mBadFlags = -1;	// Current flags for the image
	
	private MtsDate mUploadDate = null;	// MtsDate that the image was uploaded
	private String mCredit = "";	// The credit given to the photographer
	
	private Bitmap mImage = null;	// The bitmap for the image (might be null)
	private OnImageDownloadedListener mListener = null;	// The listener to call onImageDownloaded on
	
	/**
 	 * Constructor for MtsImage class
 	 */
	public MtsImage() {
	}
	
	/**
 	 * Constructor for MtsImage class
 	 * 
 	 * @param imageId	the ID number for the image
 	 * @param entityId	the entity of this image
 	 * @param createdBy	the user id who uploaded the image
 	 * @param albumId	the album id for this image
 	 * @param seasonId	the season of the image
 	 * @param portalContainer	the portal id for this image
 	 * @param title	the title for the image
 	 * @param description	the description for the image
 	 * @param filename	the filename for the image
 	 * @param cheers	the current cheers for the image
 	 * @param badFlags	the current flags for the image
 	 * @param uploadDate	the MtsDate that the image was uploaded
 	 * @param credit	the credit given to the photographer
 	 */
	public MtsImage(long imageId, long entityId,  long createdBy, long albumId, long seasonId, long portalContainer,
		String title, String description, String filename, int cheers, int badFlags, MtsDate uploadDate,
		String credit) {
		this.mImageId = imageId;
		this.mEntityId = entityId;
		this.mCreatedBy = createdBy;
		this.mAlbumId = albumId;
		this.mSeasonId = seasonId;
		this.mPortalContainer = portalContainer;
		this.mTitle = title;
		this.mDescription = description;
		this.mFilename = filename;
		this.mCheers = cheers;
		this.mBadFlags = badFlags;
		this.mUploadDate = uploadDate;
		this.mCredit = credit;
		// The bitmap is never supplied here. getImage() fills it in later and stores null when the
		// download or decode fails.
		this.mImage = null;
	}

    /**
     * Extract an MtsImage from a JSONObject.
     * All fields are optional; missing fields keep their default values.
     * 
     * NOTE this function does not download the image itself; that is done on an image by image basis into mImage.
     *  
     * @param json	the JSONObject that has the information about the MtsImage
     * @returns	the MtsImage represented by the JSONObject, or null if json is null
     */
    private static MtsImage parseFromJson(JSONObject json) {
    	MtsImage image = null;
    	
    	if(json == null) {
    		// This is basically the error case
    		return image;
    	} else {
    		image = new MtsImage();
    	}

		// A JSONException, such as a "Cheers" value that is not a number, stops parsing at that
		// field. The object is still returned, with every earlier field set and every later field
		// left at its default.
		try {
			if(json.has("Id")) {
	    		image.mImageId = json.getLong("Id");
			}
    		
			if(json.has("EntityId")) {
	    		image.mEntityId = json.getLong("EntityId");
			}
    		
			if(json.has("CreatedBy")) {
	    		image.mCreatedBy = json.getLong("CreatedBy");
			}
    		
			if(json.has("AlbumId")) {
	    		image.mAlbumId = json.getLong("AlbumId");
			}
    		
			if(json.has("SeasonId")) {
	    		image.mSeasonId = json.getLong("SeasonId");
			}
    		
			if(json.has("PortalContainer")) {
	    		image.mPortalContainer = json.getLong("PortalContainer");
			}
    		
			if(json.has("Title")) {
	    		image.mTitle = json.getString("Title");
			}
    		
			if(json.has("Description")) {
	    		image.mDescription = json.getString("Description");
			}
    		
			if(json.has("FileName")) {
	    		image.mFilename = json.getString("FileName");
			}
    		
			if(json.has("Cheers")) {
	    		image.mCheers = json.getInt("Cheers");
			}
    		
			if(json.has("BadFlags")) {
	    		image.mBadFlags = json.getInt("BadFlags");
			}
			
			if(json.has("UploadDate")) {
				JSONObject jsonDate = json.getJSONObject("UploadDate");
				String dateStr = "";
				// If "Date" is absent or does not parse with MtsApi.DATE_FORMAT, cal keeps the
				// current time from Calendar.getInstance(). dateStr keeps the raw text, or stays
				// empty, so the string and the calendar of the MtsDate can disagree.
				Calendar cal = Calendar.getInstance();
				String zoneId = "";
				
				if(jsonDate.has("Date")) {
					dateStr = jsonDate.getString("Date");
					try {
						Date date = MtsApi.DATE_FORMAT.parse(dateStr);
						cal.setTime(date);
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
				if(jsonDate.has("ZoneId")) {
					zoneId = jsonDate.getString("ZoneId");
				}
				// mUploadDate stays null when the JSON has no "UploadDate" object at all.
				image.mUploadDate = new MtsDate(dateStr, zoneId, cal);
			}
			
			if(json.has("Credit")) {
				image.mCredit = json.getString("Credit");
			}
    		
		} catch (JSONException e) {
			e.printStackTrace();
		}

    	return image;
    }

    /**
     * Retrieve information about an MtsImage with ID of imageId.
     * This function does not grab the actual image, just all its info.
     * Grabbing the actual image requires calling getImage() instead.
     * 
     * NOTE this function should NOT be called from the UI thread.
     * 
     * @param imageId	the ID of the image whose info to retrieve
     * @returns an MtsImage with the value of the info filled in.
     * @see MtsImage.getImage()
     */
    public static MtsImage getImageInfo(long imageId) {
    	// Null is returned if the download, the byte-to-string conversion or the JSON conversion
    	// yields null at any stage.
    	MtsImage image = null;
    	
		// Assemble the path to get the image info at
		String path = 
				MtsImage.MTS_IMAGE_INFO_PATH +
				String.format("image_id=%s", Long.toString(imageId));
		
		// Download the image info
		byte[] inputBytes = MtsApi.downloadStreamFromApi(path);
		
		if(inputBytes != null) {
			// Turn the byte array into a String
			String string = MtsApi.convertBytesToString(inputBytes);
			
			if(string != null) {
				// Get the JSON object from the string
				JSONObject object = MtsApi.convertStringToJsonObject(string);
				
				if(object != null) {
					// Extract the image from the JSONObject
					image = MtsImage.parseFromJson(object);
				}
			}
		}
		
		return image;
    }  
    
    /**
     * Get the image specified by img with the given size size.
     * This function downloads a bitmap based on the attributes specified in img.
     * 
     * NOTE this function should NOT be called from the UI thread.
     * 
     * @param img		the MtsImage whose information we should use to download the proper image
     * @param size		the size of the image we should download
     */
    public static void getImage(MtsImage img, ImageSize size) {
    	// Assemble the path to get the image at
    	
		// The order matches the six %s slots of MTS_GET_IMAGE_PATH: image id, size type, entity
		// id, creator id, a fixed album id of 0, then portal id. Image 42 at MEDIUM with entity 7,
		// creator 9 and portal 3 gives "image/42/1/7/9/0/3". The album segment is always 0 here,
		// not getAlbumId().
		Object[] objectArray = { 
			Long.toString(img.getImageId()), 
			Integer.toString(size.getType()), 
			Long.toString(img.getEntityId()), 
			Long.toString(img.getCreatedBy()), 
			"0", // album id
			MtsApp.getPortalId()
		};
    	
		String path = String.format(MTS_GET_IMAGE_PATH, objectArray);
	
		// Download the image
		byte[] inputBytes = MtsApi.downloadStreamFromApi(path);
		
		// A failed download clears any previously stored bitmap rather than keeping it.
		// BitmapFactory.decodeByteArray returns null for bytes it cannot decode, so mImage can
		// also end up null on the else branch. Neither branch calls the OnImageDownloadedListener.
		if(inputBytes == null) {
			img.setImage(null);
		} else {
			// Stick the byte array into a new bitmap
			Bitmap bmp = BitmapFactory.decodeByteArray(inputBytes, 0, inputBytes.length);
			
			// Set the bitmap to the image passed in
			img.setImage(bmp);
		}
    }
    
    /**
     * Get the relative download path of the image in the specified size.
     * 
     * @param img		the MtsImage whose information we should use create the path
     * @param size		the size of the image we should create the path for
     */
    public static String getDownloadUrl(MtsImage img, ImageSize size) {

    	// Assemble the path to get the image at
		// This is built the same way as in getImage(), so this path matches the one getImage()
		// downloads. The two arrays must be kept in step.
		Object[] objectArray = { 
			Long.toString(img.getImageId()), 
			Integer.toString(size.getType()), 
			Long.toString(img.getEntityId()), 
			Long.toString(img.getCreatedBy()), 
			"0", // album id
			MtsApp.getPortalId()
		};
    	
		String path = String.format(MTS_GET_IMAGE_PATH, objectArray);
    	
		return path;   // relative path
    }
    
    //////////////////////
    // Public Properties
    //////////////////////
    public long getImageId() {
    	return mImageId;
    }
    
    public long getEntityId() {
    	return mEntityId;
    }
    
    public long getCreatedBy() {
    	return mCreatedBy;
    }
    
    public long getAlbumId() {
    	return mAlbumId;
    }
    
    public long getSeasonId() {
    	return mSeasonId;
    }
    
    public long getPortalContainer() {
    	return mPortalContainer;
    }
    
    public String getTitle() {
    	return mTitle;
    }
    
    public String getDescription() {
    	return mDescription;
    }
    
    public String getFilename() {
    	return mFilename;
    }
    
    public int getCheers() {
    	return mCheers;
    }
    
    public int getBadFlags() {
    	return mBadFlags;
    }
    
    public MtsDate getUploadDate() {
    	return mUploadDate;
    }
    
    public String getCredit() {
    	return mCredit;
    }
    
    public Bitmap getImage() {
    	return mImage;
    }
    
    public void setImage(Bitmap bmp) {
    	mImage = bmp;
    }
    
    public void setOnImageDownloadedListener(OnImageDownloadedListener listener) {
    	mListener = listener;
    }
    
    public OnImageDownloadedListener getOnImageDownloadedListener() {
    	return mListener;
    }
    
    //////////////////////
    // Helper Classes
    //////////////////////
    
    /**
     * Simple enum that represents the size of an image to download.
     */
    public static enum ImageSize {
		/**
		 * The values 0, 1 and 2 from getType() become the second segment of the image path, so
		 * changing them changes which size is requested.
		 */
		THUMB(0), MEDIUM(1), FULL(2);
		
		private int mType;
		
		private ImageSize(int type) 
		{
			mType = type;
		}
		
		public int getType()
		{
			return mType;
		}
	}
    
    /**
     * This interface allows us to pass an object that implements OnImageDownloadedListener to
     * an image to signal that the image has finished downloading.
     */
    public static interface OnImageDownloadedListener {
		abstract void onImageDownloaded();
	}
}
