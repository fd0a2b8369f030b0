package com.calmetra.api;

import java.io.Serializable;

public class ImageSlide implements Serializable {
	private long mimageId = -1;
	private MtsImage.ImageSize mimageSize = MtsImage.ImageSize.THUMB;
	private String mcaption = "";
	
	private ImageSlide(){
	}
	
	public static ImageSlide NewImageSlide(long imageId, MtsImage.ImageSize imageSize, String caption){
		ImageSlide slide = new ImageSlide();
		slide.mimageId = imageId;
		slide.mimageSize = imageSize;
		slide.mcaption = caption;
		return slide;
	}
	
	public long GetImageId(){
		return mimageId;
	}
	
	public MtsImage.ImageSize GetImageSize(){
		return mimageSize;
	}
	
	public String GetCaption(){
		return mcaption;
	}
}
