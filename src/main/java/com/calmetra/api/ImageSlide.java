/*
 * Serializable value holding an image id, the size to show it at and a caption.
 */
package com.calmetra.api;

import java.io.Serializable;

public class ImageSlide implements Serializable {
	private long mImageId = -1;
	private MtsImage.ImageSize mImageSize = MtsImage.ImageSize.THUMB;
	private String mCaption = "";
	
	/**
	 * Private so instances come only from NewImageSlide, which overwrites all three defaults.
	 */
	private ImageSlide(){
	}
	
	public static ImageSlide NewImageSlide(long imageId, MtsImage.ImageSize imageSize, String caption){
		ImageSlide slide = new ImageSlide();
		slide.mImageId = imageId;
		slide.mImageSize = imageSize;
		slide.mCaption = caption;
		return slide;
	}
	
	public long GetImageId(){
		return mImageId;
	}
	
	public MtsImage.ImageSize GetImageSize(){
		return mImageSize;
	}
	
	public String GetCaption(){
		return mCaption;
	}
}
