/*
 * Copies an input stream into a file, creating or overwriting it, in chunks of up to 2048 bytes.
 * Both output streams close through try-with-resources, but the input stream stays open for the
 * caller.
 */
package heise.utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamUtils {
	public static void streamToFile(InputStream inputStream, File outputFile) throws IOException {
		try (FileOutputStream fos = new FileOutputStream(outputFile);
			 BufferedOutputStream bout = new BufferedOutputStream(fos)) {
			int nRead;
			byte[] data = new byte[2048];
			// Reading stops only at -1, the end of the stream; a read of zero bytes writes nothing
			// and the loop continues.
			while ((nRead = inputStream.read(data, 0, data.length)) > -1) {
				bout.write(data, 0, nRead);
			}

			bout.flush();
			fos.flush();
		}
	}
}
