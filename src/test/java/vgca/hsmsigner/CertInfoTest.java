/*
 * Checks that CertInfo reads the subject fields, serial number and thumbprint of a certificate
 * file, and that IsValidChain is false for the certificate under stubs but true for
 * mobile-test-03.cer.
 */
package vgca.hsmsigner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;

import org.junit.Test;

public class CertInfoTest {

    @Test
    public void readsSignerCertificate() throws Exception {
        CertInfo info = new CertInfo(ServerSignerTest.certificate("stubs/signer.cer"));
        assertEquals("Nguyễn Văn An", info.getCommonName());
        assertEquals("Phòng Công nghệ thông tin", info.getOrgUnit());
        assertEquals("Bộ Giao thông vận tải", info.getOrganization());
        assertEquals("an.nv@example.vn", info.getEmail());
        // The expected serial is the decimal string of a hex value, so getSerialNumber must give
        // base 10, not hex.
        assertEquals(new BigInteger("ebffa85d06e21b23", 16).toString(), info.getSerialNumber());
        // The thumbprint is compared as 40 lowercase hex digits with no separators.
        assertEquals("4b0a218ad35045ebcada0f29230804aef07313a0", info.getThumbprint());
        // toString puts the e-mail in angle brackets right after the common name, with no space
        // between.
        assertEquals("Nguyễn Văn An<an.nv@example.vn>", info.toString());
        assertFalse(info.IsValidChain());
    }

    @Test
    public void governmentCaCertificate() throws Exception {
        CertInfo info = new CertInfo(ServerSignerTest.certificate("src/test/resources/mobile-test-03.cer"));
        assertTrue(info.IsValidChain());
        // A certificate without an organisational unit gives an empty string, not null.
        assertEquals("", info.getOrgUnit());
        assertEquals("Ban Cơ yếu Chính phủ", info.getOrganization());
    }
}
