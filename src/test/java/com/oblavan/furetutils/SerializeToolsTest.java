/*
 * Writes a class name and an int with DataOutputStream, renames the package prefix with
 * SerializeTools.changePathInSerializedData, and reads both back.
 */
package com.oblavan.furetutils;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/** The legacy save files are migrated by renaming the data package inside the serialized stream. */
public class SerializeToolsTest {
	@Test
	public void renamesPackageAndFixesItsLength() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeUTF("com.oblavan.jeudepiste.data.ApplicationData");
		out.writeInt(2637);
		out.close();
		// writeUTF puts a 2-byte length before the text, and the name shrinks from 43 to 37 bytes,
		// so that length must be rewritten too; reading 2637 afterwards shows the bytes behind it
		// were not shifted.
		byte[] changed = SerializeTools.changePathInSerializedData(bytes.toByteArray(), "com.oblavan.jeudepiste.data", "com.oblavan.base.data");
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(changed));
		assertEquals("com.oblavan.base.data.ApplicationData", in.readUTF());
		assertEquals(2637, in.readInt());
	}
}
