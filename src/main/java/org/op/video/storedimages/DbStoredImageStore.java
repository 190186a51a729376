/*
 * Stores images in a single database table, encoding each one as PNG bytes on save and decoding
 * them unchanged on read, so an alpha channel survives the round trip. Every call opens its
 * statement through getConnection, which also creates the table when it is missing, so no set-up
 * call is needed first. Reads return rows in id order, each marked as saved. A failing read is
 * logged and returns the rows read so far, while a failing save throws.
 */
package org.op.video.storedimages;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.op.opencv.CvTools;
import org.op.tools.app.JavaApplication;
import org.op.tools.db.DbTools;
import org.opencv.imgcodecs.Imgcodecs;

/**
 * Keeps the stored images in the application database, as PNG (alpha channel kept).
 */
public class DbStoredImageStore implements IStoredImageReader, IStoredImageWriter {

	private static final String TABLE = "STOREDIMAGES";

	private Connection getConnection() throws Exception {
		return DbTools.getConnection("CREATE TABLE IF NOT EXISTS " + TABLE + " (ID INTEGER PRIMARY KEY AUTOINCREMENT, TYPE INTEGER, NAME TEXT, IMG BLOB)");
	}

	@Override
	public List<StoredImage> read(int type) {
		List<StoredImage> ret = new ArrayList<>();
		try {
			// A type of -1 drops the WHERE clause and loads every type. Any other value is bound
			// as the single parameter, e.g. type 2 keeps only rows whose TYPE is 2.
			String sql = "SELECT ID, TYPE, NAME, IMG FROM " + TABLE + (type == -1 ? "" : " WHERE TYPE = ?") + " ORDER BY ID";
			try (PreparedStatement ps = getConnection().prepareStatement(sql)) {
				if (type != -1) {
					ps.setInt(1, type);
				}
				try (ResultSet rs = ps.executeQuery()) {
					while (rs.next()) {
						StoredImage si = new StoredImage();
						si.setId(rs.getInt(1));
						si.setType(rs.getInt(2));
						si.setName(rs.getString(3));
						// IMREAD_UNCHANGED keeps the channel count stored in the PNG, e.g. four
						// channels for an image that has alpha.
						si.setImg(CvTools.fromBytes(rs.getBytes(4), Imgcodecs.IMREAD_UNCHANGED));
						si.setSaved(true);
						ret.add(si);
					}
				}
			}
		} catch (Exception e) {
			JavaApplication.log(e);
		}
		return ret;
	}

	@Override
	public int save(StoredImage image) {
		try (PreparedStatement ps = getConnection().prepareStatement("INSERT INTO " + TABLE + " (TYPE, NAME, IMG) VALUES (?, ?, ?)", Statement.RETURN_GENERATED_KEYS)) {
			ps.setInt(1, image.getType());
			ps.setString(2, image.getName());
			ps.setBytes(3, CvTools.getBytes(image.getImg(), ".png"));
			ps.executeUpdate();
			try (ResultSet rs = ps.getGeneratedKeys()) {
				if (rs.next()) {
					return rs.getInt(1);
				}
			}
		} catch (Exception e) {
			// StoredImageLibrary.addNew lets it reach its caller, which logs it and adds nothing.
			throw new IllegalStateException(e);
		}
		// Reached only when the insert ran but the driver returned no generated key.
		return -1;
	}
}
