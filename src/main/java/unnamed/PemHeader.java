/*
 * Name/value pair for a PEM header line, with null-tolerant equality and hashing so headers can be
 * compared or kept in hash-based collections.
 */
package unnamed;

public class PemHeader
{
    private int hashString(String s)
    {
        // A null string hashes to 1.
        return s == null ? 1 : s.hashCode();
    }

    private boolean equalStrings(String s1, String s2)
    {
        // The same instance or two nulls are equal, while one null against a non-null is not.
        if (s1 == s2)
        {
            return true;
        }

        if (s1 != null && s2 != null)
        {
            return s1.equals(s2);
        }

        return false;
    }

    private String name;
    private String value;

    public String getName()
    {
        return name;
    }

    public String getValue()
    {
        return value;
    }

    @Override
    public boolean equals(Object o)
    {
        if (o instanceof PemHeader)
        {
            PemHeader other = (PemHeader)o;
            return other == this || equalStrings(this.name, other.name) && equalStrings(this.value, other.value);
        }
        else
        {
            return false;
        }
    }

    @Override
    public int hashCode()
    {
        // Example: a null name and a null value give 1 + 31 * 1 = 32.
        return hashString(this.name) + 31 * hashString(this.value);
    }
}
