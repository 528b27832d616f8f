package com.vallevan.layout.fpyz.util;

import java.io.File;

public class PathManager {

	public static File getCropPhotoPath() {
		File photoFile = new File(getCropPhotoDir().getAbsolutePath() + "/ystcrop.jpeg");
		return photoFile;
	}
	
	public static File getPhotoPath() {
		File photoFile = new File(getCropPhotoDir().getAbsolutePath() + "/ystcropimage.jpeg");
		return photoFile;
	}
	
	/**
	 * ".jpeg" is appended to name, so pass the name without an extension.
	 */
	public static File getPhotoPathByName(String name){
		 File photoFile = new File(getCropPhotoDir().getAbsolutePath() +
		 "/"+name+".jpeg");
		 return photoFile;
	}
	
	
	
	/**
	 * Every photo path is built in this folder, which is created if it does not exist.
	 */
	public static File getCropPhotoDir() {
		String path = FileUtil.getRootPath() + "/yst/crop/";
		File file = new File(path);
		if (!file.exists()) {
			file.mkdirs();
		}
		return file;
	}
}
