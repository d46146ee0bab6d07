/*
 * Anything that can present itself as a PemObject for writing.
 */
package unnamed;

public interface PemObjectProvider
{
    PemObject toPemObject();
}
