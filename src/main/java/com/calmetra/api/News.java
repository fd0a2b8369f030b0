package com.calmetra.api;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that represents a news object
 */
public class News {

	protected float mRating;	// Rating of MTS news story
	protected boolean mIsFeatured;	// Whether the story is featured or not
	protected boolean mIsPromoted;	// Whether the story is promoted or not
	protected int mCheers;	// Current cheer count
	protected int mCommentCount;	// Current comment count
	protected ArrayList<Long> mImageIds;	// ArrayList of images for this story
	protected long mId;	// ID of the news object
	protected AuthorInfo mAuthorInfo;	// Author information for the story
	protected EditorInfo mEditorInfo;	// Editor information for the story
	protected String mTitle;	// The title of the story
	protected String mSummary;	// The summary for the story
	protected String mBody;	// The body text of the story
	protected MtsDate mPostDate;	// The date this news object was posted
	protected int mType;	// The type of story (article, etc)

	protected News() {
		mRating = 0.0f;
		mIsFeatured = false;
		mIsPromoted = false;
		mCheers = 0;
		mCommentCount = 0;
		mImageIds = null;
		mId = 0;
		mAuthorInfo = null;
		mEditorInfo = null;
		mTitle = "";
		mSummary = "";
		mBody = "";
		mPostDate = null;
		mType = 0;
		// parseFromJson appends to this list, so it must exist before parsing. Ids are added
		// rather than replaced, so parsing twice into the same object duplicates them.
		mImageIds = new ArrayList<Long>();
	}

	public News(float rating, boolean featured, boolean promoted, int cheers,
			int commentCount, ArrayList<Long> imageIds, long id,
			AuthorInfo authorInfo, EditorInfo editorInfo, String title,
			String summary, String body, MtsDate postDate, int type) {
		mRating = rating;
		mIsFeatured = featured;
		mIsPromoted = promoted;
		mCheers = cheers;
		mCommentCount = commentCount;
		mImageIds = imageIds;
		mId = id;
		mAuthorInfo = authorInfo;
		mEditorInfo = editorInfo;
		mTitle = title;
		mSummary = summary;
		mBody = body;
		mPostDate = postDate;
		mType = type;
	}

	public News(float rating, boolean featured, boolean promoted, int cheers,
			int commentCount, ArrayList<Long> imageIds, long id,
			AuthorInfo authorInfo, EditorInfo editorInfo, String title,
			String summary, MtsDate postDate, int type) {
		// Same as the full constructor, with the body set to null.
		this(rating, featured, promoted, cheers, commentCount, imageIds, id,
				authorInfo, editorInfo, title, summary, null, postDate, type);
	}

	/**
	 * Static function for parsing a json object into an object.
	 * 
	 * @param json the json object
	 * @param news the object to pass the json object into.
	 * @return the populated News object, or null on error
	 */
	protected static News parseFromJson(JSONObject json, News news) {
		// Any failure returns null rather than a partly filled object. That covers a wrong JSON
		// type, an unparsable rating or any other exception.
		if(json == null || news == null) {
			return null;
		}

		try {
			// Optional rating value
			if(json.has("Rating")) {
				// The value is read as a string and then parsed, so both 4.5 and "4.5" are
				// accepted. A non-numeric value such as "n/a" throws NumberFormatException and
				// makes the whole result null.
				news.mRating = Float.parseFloat(json.getString("Rating"));
			}
			
			// Optional isFeatured value
			if(json.has("isFeatured")) {
				news.mIsFeatured = json.getBoolean("isFeatured");
			}
			
			// Optional isPromoted value
			if(json.has("isPromoted")) {
				news.mIsPromoted = json.getBoolean("isPromoted");
			}

			// Optional cheers value
			if(json.has("Cheers")) {
				news.mCheers = json.getInt("Cheers");
			}

			// Optional commentcount value
			if(json.has("CommentCount")) {
				news.mCommentCount = json.getInt("CommentCount");
			}
			
			// Optional list of imageids value
			if(json.has("ImageIds")) {
				JSONArray arr = json.getJSONArray("ImageIds");
				for(int j = 0; j < arr.length(); j++) {
					news.mImageIds.add(arr.getLong(j));
				}
			}
			
			// Optional id of the news object
			if(json.has("Id")) {
				news.mId = json.getLong("Id");
			}
			
			// Optional author info value
			if(json.has("AuthorInfo")) {
				JSONObject jsonAuthorInfo = json.getJSONObject("AuthorInfo");
				long authorId = 0;
				String authorName = "";
				
				if(jsonAuthorInfo.has("Id")) {
					authorId = jsonAuthorInfo.getLong("Id");
				}
				if(jsonAuthorInfo.has("Name")) {
					authorName = jsonAuthorInfo.getString("Name");
				}
				news.mAuthorInfo = new AuthorInfo(authorId, authorName);
			} else {
				// Author and editor info are never null after a successful parse. A missing object
				// becomes id 0 with an empty name, and a present object with missing keys gets the
				// same defaults key by key.
				news.mAuthorInfo = new AuthorInfo(0, "");
			}
			
			// Optional editor info value
			if(json.has("EditorInfo")) {
				JSONObject jsonEditorInfo = json.getJSONObject("EditorInfo");
				long editorId = 0;
				String editorName = "";
				
				if(jsonEditorInfo.has("Id")) {
					editorId = jsonEditorInfo.getLong("Id");
				}
				if(jsonEditorInfo.has("Name")) {
					editorName = jsonEditorInfo.getString("Name");
				}
				news.mEditorInfo = new EditorInfo(editorId, editorName);
			} else {
				news.mEditorInfo = new EditorInfo(0, "");
			}

			// Optional title for story
			if(json.has("Title")) {
				news.mTitle = json.getString("Title");
			}

			// Optional summary for story
			if(json.has("Summary")) {
				news.mSummary = json.getString("Summary");
			}

			// Optional body for story
			if(json.has("Body")) {
				news.mBody = json.getString("Body");
			}

			// Post date for the news story
			if(json.has("PostDate")) {
				news.mPostDate = MtsDate.fromJson(json.getJSONObject("PostDate"));
			} else {
				// A missing PostDate still yields a non-null MtsDate, which toJson() relies on.
				news.mPostDate = new MtsDate("", "", null);
			}

			// Type of the news object
			if(json.has("Type")) {
				news.mType = json.getInt("Type");
			}

		} catch (JSONException e) {
			e.printStackTrace();
			news = null;
		} catch (NumberFormatException e) {
			e.printStackTrace();
			news = null;
		} catch (Exception e) {
			e.printStackTrace();
			news = null;
		} 

		return news;
	}

	/**
	 * Parses the object into a JSON string
	 * 
	 * @return the JSON string representation of the object
	 */
	public String toJson() {
		// This JSON is built by hand. Strings go through JSONObject.quote for escaping, while
		// numbers and booleans are written raw. It requires mPostDate and mImageIds to be
		// non-null.
		StringBuilder builder = new StringBuilder();

		builder.append("{\n");

		builder.append("\"Rating\": " + mRating + ",\n");
		builder.append("\"IsFeatured\": " + mIsFeatured + ",\n");
		builder.append("\"IsPromoted\": " + mIsPromoted + ",\n");
		builder.append("\"Cheers\": " + mCheers + ",\n");
		builder.append("\"CommentCount\": " + mCommentCount + ",\n");
		builder.append("\"ImageIds\": [ \n");
		for(int i = 0; i < mImageIds.size(); i++) {
			// Only the last id omits the trailing comma. Ids 5 and 8 produce "5,\n8\n", and an
			// empty list produces "[ \n ]".
			builder.append(mImageIds.get(i) + ((i+1 != mImageIds.size()) ? ",\n" : "\n"));
		}
		builder.append(" ],\n");
		builder.append("\"Id\": " + mId + ",\n");
		builder.append("\"Title\": " + JSONObject.quote(mTitle) + ",\n");
		builder.append("\"Summary\": " + JSONObject.quote(mSummary) + ",\n");
		builder.append("\"Body\": " + JSONObject.quote(mBody) + ",\n");
		builder.append("\"PostDate\": " + mPostDate.toJson() + ",\n");
		builder.append("\"Type\": " + mType);

		builder.append("\n}");

		return builder.toString();
	}

	public float getRating() {
		return mRating;
	}

	public boolean isFeatured() {
		return mIsFeatured;
	}

	public boolean isPromoted() {
		return mIsPromoted;
	}

	public int getCheers() {
		return mCheers;
	}

	public int getCommentCount() {
		return mCommentCount;
	}

	public ArrayList<Long> getImageIds() {
		return mImageIds;
	}

	public long getId() {
		return mId;
	}

	public AuthorInfo getAuthorInfo() {
		return mAuthorInfo;
	}

	public EditorInfo getEditorInfo() {
		return mEditorInfo;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getSummary() {
		return mSummary;
	}

	public String getBody() {
		return mBody;
	}

	public MtsDate getPostDate() {
		return mPostDate;
	}

	public int getType() {
		return mType;
	}
}
