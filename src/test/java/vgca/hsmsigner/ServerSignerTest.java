/*
 * Runs ServerSigner end to end against two local HTTP servers, one that signs posted hashes and
 * one that issues timestamps, then reads each signed PDF back with iText to check it. Both servers
 * start once for the class and stop after all tests, so every test shares them, while each test
 * writes its PDFs into its own temporary folder. The helpers certificate and createPdf are
 * package-visible because CertInfoTest and PdfSignerTest use them too.
 */
package vgca.hsmsigner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.PdfSignatureAppearance.RenderingMode;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.security.PdfPKCS7;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import vgca.hsmsigner.stubs.SigningServerStub;
import vgca.hsmsigner.stubs.TsaStub;

public class ServerSignerTest {

    private static HttpServer signServer;
    private static HttpServer tsa;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void startServers() throws Exception {
        // iText 5 reads the signer's certificate for verification through BouncyCastle
        Security.addProvider(new BouncyCastleProvider());
        // Port 0 lets the system pick a free port, which the tests read back through
        // getAddress().getPort() when they build URLs.
        signServer = SigningServerStub.start(0, "stubs/signer.p12");
        tsa = TsaStub.start(0, "stubs/tsa.p12");
    }

    @AfterClass
    public static void stopServers() {
        // A delay of 0 stops the server without waiting for open exchanges.
        signServer.stop(0);
        tsa.stop(0);
    }

    static X509Certificate certificate(String path) throws Exception {
        try (InputStream in = new FileInputStream(path)) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    /**
     * Writes a one-paragraph PDF; with encrypted true it uses AES-128 with a null user password,
     * so it opens without a password and allows printing only.
     */
    static File createPdf(File file, boolean encrypted) throws Exception {
        Document document = new Document();
        PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(file));
        if (encrypted) {
            writer.setEncryption(null, "owner".getBytes(), PdfWriter.ALLOW_PRINTING, PdfWriter.ENCRYPTION_AES_128);
        }
        document.open();
        document.add(new Paragraph("Tài liệu cần ký"));
        document.close();
        return file;
    }

    private ServerSigner signer(File input, String certificatePath) throws Exception {
        // The output path is null here, so the tests find the written file only through
        // getSignedFile.
        ServerSigner signer = new ServerSigner(input.getPath(), null, certificate(certificatePath));
        signer.setSignServerUrl("http://127.0.0.1:" + signServer.getAddress().getPort() + "/Pkcs1Signer.asmx");
        // Sign rejects a signer with no graphic (see signErrors), so every signer built here gets
        // one.
        signer.setSignatureGraphic(Files.readAllBytes(Paths.get("example/signature.png")));
        return signer;
    }

    /**
     * Lower-left corner at 36,36 and upper-right at 286,116 in PDF points, a box 250 wide and 80
     * high.
     */
    private static final Rectangle RECT = new Rectangle(36, 36, 286, 116);

    @Test
    public void firstSignatureCertifiesAndLaterModesAppend() throws Exception {
        File input = createPdf(folder.newFile("in.pdf"), false);
        ServerSigner first = signer(input, "stubs/signer.cer");
        first.Sign(RECT, 1);

        // Sign must delete its temporary file once the signed file is written.
        assertFalse(new File(first.getTempFile()).exists());

        // Each round signs the previous round's output, so the last file must hold all four
        // signatures.
        File current = new File(first.getSignedFile());
        RenderingMode[] modes = { RenderingMode.GRAPHIC, RenderingMode.DESCRIPTION, RenderingMode.NAME_AND_DESCRIPTION };
        for (RenderingMode mode : modes) {
            ServerSigner next = signer(current, "stubs/signer.cer");
            next.setSignatureAppearance(mode);
            // This box is the same on every round, 36,136 to 286,216, so the three later
            // signatures overlap each other but not the first one.
            next.Sign(new Rectangle(RECT.getLeft(), RECT.getBottom() + 100, RECT.getRight(), RECT.getTop() + 100), 1);
            current = new File(next.getSignedFile());
        }

        PdfReader reader = new PdfReader(current.getPath());
        // The first signature sets the certification level to form filling, a level under which
        // the later signatures can still be added.
        assertEquals(PdfSignatureAppearance.CERTIFIED_FORM_FILLING, reader.getCertificationLevel());
        AcroFields fields = reader.getAcroFields();
        // Four is the first signature plus one for each of the three modes.
        assertEquals(4, fields.getSignatureNames().size());
        for (String name : fields.getSignatureNames()) {
            // The name is the failure message, so a failing assertion shows which signature did
            // not verify.
            assertTrue(name, fields.verifySignature(name).verify());
            // only the first signature certifies: it alone carries the DocMDP reference
            assertEquals(name, name.equals(first.getSignatureName()), fields.getSignatureDictionary(name).contains(PdfName.REFERENCE));
        }
    }

    @Test
    public void timestampFromTsaIsEmbedded() throws Exception {
        // Without a TSA URL no token is expected; setting one makes Sign request a timestamp from
        // the local TSA.
        ServerSigner signer = signer(createPdf(folder.newFile("in.pdf"), false), "stubs/signer.cer");
        signer.setTsaUrl("http://127.0.0.1:" + tsa.getAddress().getPort() + "/");
        signer.Sign(RECT, 1);

        PdfPKCS7 pkcs7 = new PdfReader(signer.getSignedFile()).getAcroFields().verifySignature(signer.getSignatureName());
        assertTrue(pkcs7.verify());
        // A token must be present, which shows that the TSA reply was embedded in the signature.
        assertNotNull(pkcs7.getTimeStampToken());
        // verifyTimestampImprint checks that the token's imprint matches the signature it stamps.
        assertTrue(pkcs7.verifyTimestampImprint());
    }

    @Test
    public void signErrors() throws Exception {
        File input = createPdf(folder.newFile("in.pdf"), false);
        // This signer gets neither a graphic nor a server URL, so the failure on the missing image
        // must happen before any request is sent.
        ServerSigner noGraphic = new ServerSigner(input.getPath(), null, certificate("stubs/signer.cer"));
        Exception e = assertThrows(Exception.class, () -> noGraphic.Sign(RECT, 1));
        assertEquals("Hình ảnh chữ ký không hợp lệ", e.getMessage());

        // The key of this certificate is not in stubs/signer.p12, so the signing server finds no
        // key and its error text reaches the caller as the exception message.
        ServerSigner unknown = signer(input, "src/test/resources/mobile-test-03.cer");
        e = assertThrows(Exception.class, () -> unknown.Sign(RECT, 1));
        // The expected text is built from the same CertInfo thumbprint that ServerSigner posts and
        // that the server searches for.
        assertEquals("Không tìm thấy khóa ký của chứng thư số " + new CertInfo(certificate("src/test/resources/mobile-test-03.cer")).getThumbprint(), e.getMessage());
    }
}
