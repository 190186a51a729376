/*
 * Supplies the expected MD5, approximate byte size, download URL and local save path of the ffmpeg
 * binary for the running platform: Windows 64-bit, Windows 32-bit or macOS. Each
 * platform-dependent getter checks the OS first and then the architecture. On any other platform
 * getMd5 and getUrl return null and getSize returns 0, so callers must handle those values. Each
 * download URL is a base string, looked up under URL_ID_DOWNLOAD in the application's strings,
 * followed by a platform subpath.
 */
package org.op.video.processor.ffmpeg;

import org.op.tools.app.JavaApplication;
import org.op.tools.application.OsTools;
import org.op.tools.db.DbTools;
import org.op.tools.files.FileTools;

public class FfMpegDownload {

	public final static String APPNAME_WIN = "ffmpeg.exe";
	public final static String MD5_WIN_32 = "cb6eed48fc533ba7d37bf680e099e775";
	public final static String MD5_WIN_64 = "2162e503fa3157ff302b3d3461dad44d";

	public final static String APPNAME_MAC = "ffmpeg";
	public final static String MD5_MAC ="47060d31eaae35e621f05ae4c98c1818";
	public final static int SIZE_MAC = 7600000;

	public final static int SIZE_WIN_32 = 28760000;
	public final static int SIZE_WIN_64 = 31560000;

	public static final String URL_ID_DOWNLOAD = "urldownloadffmpeg";

	public static String getMd5() {
		if (OsTools.isOsWindows()) {
			// 64-bit is tested before 32-bit, so a Windows system that reports both gets the
			// 64-bit build.
			if (OsTools.isX64()) {
				return MD5_WIN_64;
			}
			if (OsTools.isX86()) {
				return MD5_WIN_32;
			}

		} else if (OsTools.isOsMac()) {
			return MD5_MAC;
		}
		return null;
	}

	public static String getSaveLocation() {
		
		// The binary is stored in the directory part of the database file path, and every
		// non-Windows system gets the macOS file name.
		String appPath = FileTools.getPath(DbTools.getDbFilePath());
		if (OsTools.isOsWindows()) {
			return appPath + APPNAME_WIN;
		}
		return appPath + APPNAME_MAC;
		
	}

	/**
	 * Sizes are approximate byte counts, matched by platform in the same order as getMd5.
	 */
	public static int getSize() {
		if (OsTools.isOsWindows()) {
			if (OsTools.isX64()) {
				return SIZE_WIN_64;
			}
			if (OsTools.isX86()) {
				return SIZE_WIN_32;
			}
		} else if (OsTools.isOsMac()) {
			return SIZE_MAC;
		}
		return 0;
	}

	public static String getUrl() {
		
		if (OsTools.isOsWindows()) {
			if (OsTools.isX64()) {
				return getUrlWin64();
			}
			if (OsTools.isX86()) {
				return getUrlWin32();
			}
		} else if (OsTools.isOsMac()) {
			return getUrlMacOs();
		}
		
		return null;
	}
	
	public static String getUrlMacOs() {
		return JavaApplication.getApp().getString(URL_ID_DOWNLOAD) + "macos/ffmpeg.zip";
	}


	public static String getUrlWin32() {
		return JavaApplication.getApp().getString(URL_ID_DOWNLOAD) + "win32/ffmpeg.exe";
	}

	public static String getUrlWin64() {
		return JavaApplication.getApp().getString(URL_ID_DOWNLOAD) + "win64/ffmpeg.exe";
	}
}
