/*
 * Checks that PdfSigner.sign fails with a fixed message when the source path does not exist and
 * when the source PDF is encrypted.
 */
package vgca.hsmsigner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PdfSignerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void rejectsMissingOrEncryptedSource() throws Exception {
        String out = new File(folder.getRoot(), "out.pdf").getPath();
        PdfSigner missing = new PdfSigner(new byte[0], "Signature1", new File(folder.getRoot(), "none.pdf").getPath(), out);
        // assertThrows returns the thrown exception, so its exact message can be compared.
        assertEquals("Không tìm thấy tệp giá trị băm", assertThrows(Exception.class, missing::sign).getMessage());

        // Only an owner password is set, so the file opens without a password yet still counts as
        // encrypted.
        File encrypted = ServerSignerTest.createPdf(folder.newFile("encrypted.pdf"), true);
        PdfSigner signer = new PdfSigner(new byte[0], "Signature1", encrypted.getPath(), out);
        assertEquals("Tài liệu đã mã hóa", assertThrows(Exception.class, signer::sign).getMessage());
    }
}
