/*
 * Holds one PEM block, made of a type label, read-only headers and raw content bytes, and supplies
 * itself unchanged through toPemObject.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings("all")
public class PemObject
    implements PemObjectProvider
{
    private String type;
    private List headers;
    private byte[] content;
    /**
     * Shared read-only empty list, used by the two-argument constructor when no headers are given.
     */
    private static final List EMPTY_LIST = Collections.unmodifiableList(new ArrayList());

    public PemObject(String type, byte[] content)
    {
        this(type, EMPTY_LIST, content);
    }

    public PemObject(String type, List headers, byte[] content)
    {
        this.type = type;
        // The caller's list is wrapped rather than copied, so later changes to it show through
        // getHeaders; a null list throws here.
        this.headers = Collections.unmodifiableList(headers);
        this.content = content;
    }

    public String getType()
    {
        return this.type;
    }

    public List getHeaders()
    {
        return this.headers;
    }

    public byte[] getContent()
    {
        return this.content;
    }

    @Override
    public PemObject toPemObject()
    {
        return this;
    }
}
