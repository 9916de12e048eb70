/*
 * Extracts each file entry of a zip stream into the destination, creating parent directories as
 * needed. It skips directory entries and any entry that resolves outside the destination. Failures
 * are logged and rethrown, and closing the ZipInputStream also closes the given stream.
 */
package heise.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import timber.log.Timber;

public class ZipUtils {
	public static void unzip(InputStream zipStream, File destination) throws IOException {
		try (ZipInputStream in = new ZipInputStream(zipStream)) {
			ZipEntry entry;
			while ((entry = in.getNextEntry()) != null) {
				// The canonical comparison below adds a trailing separator, so names such as
				// "../x", or a sibling folder whose name merely starts with the destination's
				// name, fail the check.
				File file = new File(destination, entry.getName());
				// skip entries that would end up outside the destination directory
				if (!file.getCanonicalPath().startsWith(destination.getCanonicalPath() + File.separator)) {
					continue;
				}
				if (!entry.isDirectory()) {
					file.getParentFile().mkdirs();
					// streamToFile reads until the current entry ends and leaves the zip stream
					// open, so getNextEntry can move on to the next entry.
					StreamUtils.streamToFile(in, file);
				}
			}
			Timber.d("Unzip successful: %s", destination.getPath());
		} catch (Exception e) {
			Timber.e(e, "Unzip failed");
			throw e;
		}
	}
}
