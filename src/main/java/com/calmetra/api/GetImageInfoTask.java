/*
 * Downloads one image in the background, scales it to fit its ImageView, and shows it on the UI
 * thread. doInBackground fetches the image info and bytes, then decodes and resizes them.
 * onPostExecute acts only when the task was not cancelled and a bitmap came back, so any failure
 * leaves both views as they were.
 */
package com.calmetra.api;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import com.calmetra.MtsApp;

import java.net.URL;

public class GetImageInfoTask extends AsyncTask<Void, Void, Bitmap> {
	
	/**
	 * Shared by all tasks so consecutive images of similar shape get the same proportions; -1
	 * means none yet.
	 */
	private static double mLastAspectRatio = -1;
	private long mImageId;
	private ImageView mImageView;
	private MtsImage.ImageSize mSize;
	private ImageView mImageProgress;
	
	public GetImageInfoTask(long imageId, ImageView img, MtsImage.ImageSize size, ImageView imageProgress){
		mImageId = imageId;
		mImageView = img;
		mSize = size;
		mImageProgress = imageProgress;
	}
	
	@Override
	protected Bitmap doInBackground(Void... params) {
		if(isCancelled()){
			return null;
		} else {
			MtsImage img = MtsImage.getImageInfo(mImageId);
			
			if(img == null){
				return null;
			}
			else {
				Bitmap tmp = null;
				int containerWidth = mImageView.getMeasuredWidth();
				int containerHeight = mImageView.getMeasuredHeight();
				try{
					URL url = new URL(String.format("%s%s", MtsApp.getMediaURLFormatted(), MtsImage.getDownloadUrl(img, mSize)));
					byte[] byteData = MtsApi.downloadStream(url);
					Bitmap raw = BitmapFactory.decodeByteArray(byteData, 0, byteData.length);
					
					double aspect = (double) raw.getWidth() / (double) raw.getHeight();
					
					// Reuse the previous aspect ratio when the new one is within 20% of it
					double aspectRange = aspect * 0.2;
					// The band is ±20% of the new ratio: last 1.5 and new 1.6 give a band of
					// 1.18–1.82, so 1.5 is reused. A new 2.0 gives 1.1–1.9, so 2.0 becomes the
					// last ratio.
					if (mLastAspectRatio > 0 && aspect >= mLastAspectRatio - aspectRange && aspect <= mLastAspectRatio + aspectRange) {
						aspect = mLastAspectRatio;
					} else {
						mLastAspectRatio = aspect;
					}
					
					// Fall back to the bitmap's own size when the container has not been measured
					if(containerWidth < 32 || containerHeight < 32){
						containerWidth = raw.getWidth();
						containerHeight = raw.getHeight();
					}
					
					int targetHeight;
					int targetWidth;
					// A landscape container fixes the height and a portrait or square one fixes
					// the width, never above the bitmap's own size. E.g. a 400x300 container and
					// an 800x600 bitmap at aspect 1.333 give 300 high and 400 wide.
					if (containerWidth > containerHeight) {
						if (raw.getHeight() > containerHeight) {
							targetHeight = containerHeight;
						} else {
							targetHeight = raw.getHeight();
						}
						targetWidth = (int) Math.round(targetHeight * aspect);
					} else {
						if (raw.getWidth() > containerWidth) {
							targetWidth = containerWidth;
						} else {
							targetWidth = raw.getWidth();
						}
						targetHeight = (int) Math.round(targetWidth / aspect);
					}
					
					tmp = Bitmap.createScaledBitmap(raw, targetWidth, targetHeight, true);
					// createScaledBitmap can return the source itself when the size is unchanged,
					// and recycling it then would destroy the result.
					if (tmp != raw) {
						raw.recycle();
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				return tmp;
			}
		}
	}
	
	protected void onPostExecute(Bitmap img){
		if(!isCancelled() && img != null){
			if(mImageProgress != null){
				mImageProgress.setVisibility(View.GONE);
			}
			mImageView.setImageBitmap(img);
			mImageView.setVisibility(View.VISIBLE);
		}
	}
}
