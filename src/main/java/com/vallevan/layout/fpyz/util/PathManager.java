/*
 * Builds JPEG file paths inside a crop folder under FileUtil's root path; every getter goes
 * through getCropPhotoDir, which creates that folder on demand.
 */
package com.vallevan.layout.fpyz.util;

import java.io.File;

public class PathManager {

	public static File getCropPhotoPath() {
		return new File(getCropPhotoDir().getAbsolutePath() + "/ystcrop.jpeg");
	}
	
	public static File getPhotoPath() {
		return new File(getCropPhotoDir().getAbsolutePath() + "/ystcropimage.jpeg");
	}
	
	public static File getPhotoPathByName(String name){
		 return new File(getCropPhotoDir().getAbsolutePath() +
		 "/"+name+".jpeg");
	}
	
	
	
	public static File getCropPhotoDir() {
		String path = FileUtil.getRootPath() + "/yst/crop/";
		File file = new File(path);
		if (!file.exists()) {
			// mkdirs also creates any missing parent folders.
			file.mkdirs();
		}
		return file;
	}
}
