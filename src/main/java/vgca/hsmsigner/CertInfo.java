/*
 * Reads display fields from one X509Certificate. The subject DN is split on commas to pick out the
 * first CN, OU or O component. The subject alternative names are scanned for an e-mail entry, and
 * the serial number and SHA-1 thumbprint come straight from the certificate. IsValidChain checks
 * the certificate's signature against a CA certificate embedded as Base64. Every call reads the
 * certificate again, because nothing is cached.
 */
package vgca.hsmsigner;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;

import javax.xml.bind.DatatypeConverter;

public class CertInfo {
    /**
     * If this is null, getEmail returns "" and IsValidChain returns false because their catches
     * absorb the NullPointerException; every other method throws it.
     */
    private final X509Certificate certificate;

    public CertInfo(X509Certificate certificate) {
        this.certificate = certificate;
    }

    public String getCommonName() {
        String name = "";
        // Takes the first comma-separated component that contains CN=, and trim drops the space
        // after each comma. For example, "CN=A, O=B" gives "A". The result is "" when no component
        // matches.
        for (String i : this.certificate.getSubjectDN().getName().split(",")) {
            if (i.contains("CN=")) {
                name = i.replace("CN=", "").trim();
                break;
            }
        }
        return name;
    }

    public String getOrgUnit() {
        String ou = "";
        for (String i : this.certificate.getSubjectDN().getName().split(",")) {
            if (i.contains("OU=")) {
                ou = i.replace("OU=", "").trim();
                break;
            }
        }
        return ou;
    }

    public String getOrganization() {
        String organization = "";
        for (String i : this.certificate.getSubjectDN().getName().split(",")) {
            // The OU check is needed because "OU=" itself contains "O=". For "CN=A, OU=B, O=C", "
            // OU=B" is skipped and " O=C" yields "C".
            if (i.contains("O=") && !i.contains("OU=")) {
                organization = i.replace("O=", "").trim();
                break;
            }
        }
        return organization;
    }

    public String getEmail() {

        try {
            // When the certificate has no alternative-name extension this is null, so the toString
            // call below throws and the catch returns "".
            Collection<List<?>> alterlist = this.certificate.getSubjectAlternativeNames();

            String email = alterlist.toString().replace("[", "").replace("]", "");

            for (String i : email.split(",")) {
                if (i.contains("@")) {
                    email = i.trim();
                    break;
                }
            }
            return email;
        } catch (Exception e) {
            return "";
        }
    }

    public String getSerialNumber() {
        // Returns the serial in decimal, so serial 255 yields "255", not "ff".
        return this.certificate.getSerialNumber().toString();
    }

    public String getThumbprint() {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            // Hashes the DER encoding and prints it as 40 lowercase hex digits. Checked exceptions
            // from the digest or the encoding leave unchecked through sneakyThrow.
            return DatatypeConverter.printHexBinary(md.digest(this.certificate.getEncoded())).toLowerCase();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public Boolean IsValidChain() {
        try {
            // Checks that the certificate was signed by the embedded CA certificate
            String rootCertificate = "MIIFLTCCBBWgAwIBAgIBBDANBgkqhkiG9w0BAQUFADBrMQswCQYDVQQGEwJWTjEdMBsGA1UECgwUQmFuIENvIHlldSBDaGluaCBwaHUxPTA7BgNVBAMMNENvIHF1YW4gY2h1bmcgdGh1YyBzbyBjaHV5ZW4gZHVuZyBDaGluaCBwaHUgKFJvb3RDQSkwHhcNMTAwMzI1MDYzMzMyWhcNMzAwMzA0MDYzMzMyWjBWMQswCQYDVQQGEwJWTjEdMBsGA1UECgwUQmFuIENvIHlldSBDaGluaCBwaHUxKDAmBgNVBAMMH0NvIHF1YW4gY2h1bmcgdGh1YyBzbyBDaGluaCBwaHUwggEiMA0GCSqGSIb3DQEBAQUAA4IBDwAwggEKAoIBAQCb1ZhIdeCtuCr/bmPzxv7y9DSnX7V8yhY8sSJPKHnnbrBMn6WUBVnESGZpqZP4AX05HqwUi07sSjjN30ehjzKBK56QIYjTsJF33RvMRAwG1C+nwLlRVki/KXC7RJSLwq7C6LUxvpgoIR3UgDLycW0haoroSNPL2apLrkQ1r2I54wOrwUzTRboclXMrWu/1QsdCMnWMn0zZ9hoWQyhMGzuiUfByBl8tk/j8esazpQOondLoSb7ISF5bIj0Utk7r2yMPjCf9nmVvUGZf8b9JymPuFi3bzQIcQunVTKfVAwyhfL2+OdOKGsPRt3SJTXEKsQ/7/IZFhZoPH+A4dnb4YH+bAgMBAAGjggHvMIIB6zAPBgNVHRMBAf8EBTADAQH/MAsGA1UdDwQEAwIBBjAjBglghkgBhvhCAQ0EFhYUU3ViIENBIGlzc3VlZCBieSBHQ0EwHQYDVR0OBBYEFAUxQN40vrOPwNtuxUMOPhL3Y8YcMIGdBgNVHSMEgZUwgZKAFNkXG1GjF7ee/C3bYfp5AP9YdJ1coW+kbTBrMQswCQYDVQQGEwJWTjEdMBsGA1UECgwUQmFuIENvIHlldSBDaGluaCBwaHUxPTA7BgNVBAMMNENvIHF1YW4gY2h1bmcgdGh1YyBzbyBjaHV5ZW4gZHVuZyBDaGluaCBwaHUgKFJvb3RDQSmCCQD/MDrk6QrB7TAJBgNVHRIEAjAAMDYGCWCGSAGG+EIBBAQpFidodHRwOi8vY2EuZ292LnZuL3BraS9wdWIvY3JsL3Jvb3RjYS5jcmwwNgYJYIZIAYb4QgEDBCkWJ2h0dHA6Ly9jYS5nb3Yudm4vcGtpL3B1Yi9jcmwvcm9vdGNhLmNybDAyBggrBgEFBQcBAQQmMCQwIgYIKwYBBQUHMAGGFmh0dHA6Ly9vY3NwLmNhLmdvdi52bi8wOAYDVR0fBDEwLzAtoCugKYYnaHR0cDovL2NhLmdvdi52bi9wa2kvcHViL2NybC9yb290Y2EuY3JsMA0GCSqGSIb3DQEBBQUAA4IBAQDCWUg7edxf4O0Grzj+UI9+o5NXVPkjlk/5+nCOWD94LFTqK3FbGUR+MrJNrV6OGgs9eik4CZhTCkOvHQ7SMbl6MkELW18caXyFuztX+F73kciQZaZFld9XVus1BIXt3nu/EF1FMorw4qNRoDqUc0Wnc7/D/cEth2yhOAWOAhzlVfhASXmqDL5abtDWE5JU5QLRqamls/P0pmQ27eN8WTGIO+HbWN3fFZRO2iYD2qHnjuqERA7UfteqloAMJr/oa+DTeaULZGANXvPIkd22R1JU9aDgARCmVRv9vvJ4uMTctgnJVRJEDzVu+L/HUDVly78LBQpLfQ7l+SHK1Xsr/rbI";
            byte[] rootCertificateBytes = DatatypeConverter.parseBase64Binary(rootCertificate);

            // A Base64 or certificate parse failure lands in the catch below and gives false
            // rather than an exception.
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            X509Certificate root = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(rootCertificateBytes));
            // verify throws when the signature was not made by this key. Only the signature is
            // checked, so validity dates and revocation are not examined here.
            certificate.verify(root.getPublicKey());
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    @Override
    public String toString() {
        String str = getCommonName();
        String email = getEmail();
        if (!"".equals(email)) {
            str = str + "<" + email + ">";
        }
        return str;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased and never checked, so the original exception escapes unchanged.
        // The RuntimeException return type only lets callers write "throw sneakyThrow(e)".
        throw (T) thrown;
    }
}
