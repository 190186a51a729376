/*
 * Encodes a frame to JPEG through OpenCV at the codec's quality. When the job's output meta is
 * enabled and has data, it splices an XMP segment into the encoded bytes, then writes them to the
 * path.
 */
package org.op.video.job.codec;

import java.nio.charset.StandardCharsets;

import org.op.video.job.Job;
import org.opencv.core.Mat;
import org.opencv.core.MatOfInt;
import org.opencv.imgcodecs.Imgcodecs;

/**
 * JPEG with the chosen quality. Writes the job's output meta as XMP unless disabled.
 */
public class CodecJpg extends OutputCodecPhoto {

	private boolean xmpMetadataEnabled = true;

	@Override
	public void doWrite(Job job, Mat img, String path) {
		// The 1..100 quality is passed as OpenCV's JPEG quality without conversion.
		byte[] data = encode(img, new MatOfInt(Imgcodecs.IMWRITE_JPEG_QUALITY, getQuality()));
		OutputMeta meta = job.getOutputSettings().getMeta();
		if (xmpMetadataEnabled && meta.isEnabled() && meta.hasData()) {
			data = addXmp(data, meta);
		}
		write(data, path);
	}

	/**
	 * Inserts an XMP APP1 segment (Dublin Core title, creator, rights, description) after the
	 * JFIF APP0 segment.
	 */
	private static byte[] addXmp(byte[] jpg, OutputMeta meta) {
		String xmp = "<x:xmpmeta xmlns:x=\"adobe:ns:meta/\"><rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">"
				+ "<rdf:Description rdf:about=\"\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\">"
				+ xmpProperty("title", "Alt", meta.getTitle()) + xmpProperty("creator", "Seq", meta.getArtist())
				+ xmpProperty("rights", "Alt", meta.getCopyright()) + xmpProperty("description", "Alt", meta.getComment())
				+ "</rdf:Description></rdf:RDF></x:xmpmeta>";
		byte[] payload = ("http://ns.adobe.com/xap/1.0/\0" + xmp).getBytes(StandardCharsets.UTF_8);
		// The segment length counts its own two length bytes but not the marker. The field is 16
		// bits, so a larger payload leaves the file without XMP.
		int len = payload.length + 2;
		if (len > 0xFFFF) {
			return jpg;
		}
		// By default the segment goes right after the SOI marker. If an APP0 segment follows, pos
		// moves past it: 4 plus its length, so a length of 16 gives 20.
		int pos = 2;
		if ((jpg[2] & 0xFF) == 0xFF && (jpg[3] & 0xFF) == 0xE0) {
			pos = 4 + (((jpg[4] & 0xFF) << 8) | (jpg[5] & 0xFF));
		}
		// The result grows by two marker bytes plus len, which covers the length field and the
		// payload.
		byte[] ret = new byte[jpg.length + len + 2];
		System.arraycopy(jpg, 0, ret, 0, pos);
		ret[pos] = (byte) 0xFF;
		ret[pos + 1] = (byte) 0xE1;
		ret[pos + 2] = (byte) (len >> 8);
		ret[pos + 3] = (byte) len;
		System.arraycopy(payload, 0, ret, pos + 4, payload.length);
		System.arraycopy(jpg, pos, ret, pos + 4 + payload.length, jpg.length - pos);
		return ret;
	}

	private static String xmpProperty(String name, String container, String value) {
		if (value == null || value.trim().isEmpty() || value.equalsIgnoreCase("null")) {
			return "";
		}
		// Escapes XML text; the ampersand is replaced first so the entities inserted afterwards
		// are not escaped again.
		String v = value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		// Alt containers get the default language tag; the Seq used for creator takes none.
		String lang = container.equals("Alt") ? " xml:lang=\"x-default\"" : "";
		return "<dc:" + name + "><rdf:" + container + "><rdf:li" + lang + ">" + v + "</rdf:li></rdf:" + container + "></dc:" + name + ">";
	}

	@Override
	protected double getBitsPerPixel() {
		return byQuality(getQuality(), 0.3, 4);
	}

	@Override
	public String getDisplayName() {
		return "JPG";
	}

	@Override
	public String getFileExtension() {
		return "jpg";
	}

	public void setXmpMetadataEnabled(boolean xmpMetadataEnabled) {
		this.xmpMetadataEnabled = xmpMetadataEnabled;
	}
}
