/*
 * Writes PEM blocks as text. Each block gets a BEGIN line with the type, then any "Name: value"
 * header lines followed by a blank line, then the content as Base64 in lines of at most 64
 * characters, then a matching END line. writeObject calls the private helpers in that order.
 */
package unnamed;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;
import org.bouncycastle.util.encoders.Base64;

@SuppressWarnings("all")
public class PemWriter
    extends BufferedWriter
{
    /**
     * Returns the length of the platform line separator, or 2 when the property is absent.
     */
    private static int getLineSeparatorLength()
    {
        String lineSeparator = System.getProperty("line.separator");
        if (lineSeparator != null)
        {
            return lineSeparator.length();
        } else
        {
            return 2;
        }
    }

    /**
     * Reused scratch buffer whose length (64) sets the width of each Base64 line.
     */
    private char[] lineBuffer = new char[64];
    private final int lineSeparatorLength;

    public PemWriter(Writer out)
    {
        super(out);
        lineSeparatorLength = getLineSeparatorLength();
    }

    private void writeBeginLine(String type)
        throws IOException
    {
        this.write("-----BEGIN " + type + "-----");
        this.newLine();
    }

    private void writeEncodedBytes(byte[] bytes)
        throws IOException
    {
        byte[] enc = Base64.encode(bytes);
        // Walks the encoded bytes in 64-byte steps. For example, 100 encoded bytes give one line
        // of 64 characters and one of 36.
        for (int i = 0; i < enc.length; i += this.lineBuffer.length)
        {
            int index = 0;
            while (index != lineBuffer.length)
            {
                // Stops early on the final short chunk, so index holds the number of characters
                // actually copied.
                if ((i + index) >= enc.length)
                {
                    break;
                }
                // Base64 output is ASCII, so each byte maps straight to a char.
                this.lineBuffer[index] = (char)enc[i + index];
                index++;
            }
            this.write(this.lineBuffer, 0, index);
            this.newLine();
        }
    }

    private void writeEndLine(String type)
        throws IOException
    {
        this.write("-----END " + type + "-----");
        this.newLine();
    }

    public void writeObject(PemObjectProvider pemObject)
        throws IOException
    {
        PemObject obj = pemObject.toPemObject();

        this.writeBeginLine(obj.getType());

        // Header lines are written only when headers exist, and the blank line after them
        // separates them from the Base64 body.
        if (!obj.getHeaders().isEmpty() )
        {
            Iterator it = obj.getHeaders().iterator();
            while (it.hasNext())
            {
                PemHeader    hdr = (PemHeader)it.next();

                this.write(hdr.getName());
                this.write(": ");
                this.write(hdr.getValue());
                this.newLine();
            }

            this.newLine();
        }

        // Nothing is flushed here, so the caller must flush or close the writer to push the
        // buffered text out.
        this.writeEncodedBytes(obj.getContent());
        this.writeEndLine(obj.getType());
    }
}
