/*
 * Checks that InjectorService.fillPayload replaces each bracketed placeholder with the given host,
 * the port or line-break characters.
 */
package renz.javacodez.vpn.service;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class InjectorPayloadTest {
    @Test
    public void fillsEveryPlaceholder() {
        assertEquals("CONNECT vpn.example:443 HTTP/1.1\r\nHost: vpn.example:443\r\n\r\n",
                InjectorService.fillPayload("CONNECT [host_port] HTTP/1.1[crlf]Host: [host]:[port][crlf][crlf]",
                        "vpn.example", "443"));
        // [cr] and [lf] each give a single character, unlike [crlf].
        assertEquals("a\rb\nc", InjectorService.fillPayload("a[cr]b[lf]c", "h", "1"));
    }
}
