/*
 * Example caller of the library: prints what CertInfo tells of the signer's certificate, then signs
 * page 1 of a PDF through the signing server in the default rendering mode (graphic and description).
 * Usage: SignPdfExample <input.pdf> <output.pdf> <signer.cer> <signature image> <sign server url> [tsa url]
 */
package vgca.hsmsigner.example;

import com.itextpdf.text.Rectangle;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import vgca.hsmsigner.CertInfo;
import vgca.hsmsigner.ServerSigner;

public class SignPdfExample {

    public static void main(String[] args) throws Exception {
        X509Certificate certificate;
        try (InputStream in = new FileInputStream(args[2])) {
            // The X.509 factory returns a plain Certificate, so it is cast. Either a DER or a PEM
            // file is accepted.
            certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
        CertInfo certInfo = new CertInfo(certificate);
        System.out.println("Name:         " + certInfo.getCommonName());
        System.out.println("E-mail:       " + certInfo.getEmail());
        System.out.println("Organisation: " + certInfo.getOrganization());
        System.out.println("Thumbprint:   " + certInfo.getThumbprint());
        // This result is only printed. Signing below goes ahead whether the chain is valid or not.
        System.out.println("Issued by the government CA: " + certInfo.IsValidChain());

        ServerSigner signer = new ServerSigner(args[0], args[1], certificate);
        signer.setSignServerUrl(args[4]);
        signer.setSignatureGraphic(Files.readAllBytes(Paths.get(args[3])));
        // The TSA URL is the optional sixth argument. setTsaUrl is called only when it is given.
        if (args.length > 5) {
            signer.setTsaUrl(args[5]);
        }
        // The box is in PDF points from the lower-left corner of page 1: x 36..286 and y 36..116,
        // so 250 wide and 80 high.
        signer.Sign(new Rectangle(36, 36, 286, 116), 1);
        System.out.println("Signed: " + signer.getSignedFile());
    }
}
