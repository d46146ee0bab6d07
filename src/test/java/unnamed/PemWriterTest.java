/*
 * Checks that PemWriter frames a PemObject's bytes between BEGIN and END lines naming its type,
 * and wraps the Base64 body at 64 characters.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.StringWriter;

import org.junit.Test;

public class PemWriterTest {
    @Test
    public void writesBase64BodyIn64CharacterLines() throws Exception {
        StringWriter out = new StringWriter();
        PemWriter writer = new PemWriter(out);
        writer.writeObject(new PemObject("CERTIFICATE", new byte[100]));
        writer.close();

        // 100 bytes are 136 Base64 characters: lines of 64, 64 and 8.
        String[] lines = out.toString().split("\r?\n");
        assertEquals(5, lines.length);
        assertEquals("-----BEGIN CERTIFICATE-----", lines[0]);
        assertEquals(64, lines[1].length());
        assertEquals(64, lines[2].length());
        assertEquals(8, lines[3].length());
        assertEquals("-----END CERTIFICATE-----", lines[4]);
    }
}
