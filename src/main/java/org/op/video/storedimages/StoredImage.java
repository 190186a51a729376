/*
 * Holds one OpenCV image with its name, a numeric type such as TYPE_WATERMARK, an id and a saved
 * flag. The type and id start at -1 and saved starts false until the setters change them.
 */
package org.op.video.storedimages;

import org.opencv.core.Mat;

public class StoredImage {
	private int type = -1;
	private int id = -1;
	private Mat img;
	public static int TYPE_WATERMARK = 1;
	private String name;
	private boolean saved = false;
	public int getId() {
		return id;
	}
	public Mat getImg() {
		return img;
	}
	public String getName() {
		return name;
	}
	public int getType() {
		return type;
	}
	public boolean isSaved() {
		return saved;
	}
	public void setId(int id) {
		this.id = id;
	}
	public void setImg(Mat img) {
		this.img = img;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setSaved(boolean saved) {
		this.saved = saved;
	}
	public void setType(int type) {
		this.type = type;
	}
}
