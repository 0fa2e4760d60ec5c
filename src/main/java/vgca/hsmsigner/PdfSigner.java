/*
 * Finishes a deferred PDF signature. It reads the prepared PDF at sourcePath, puts the given
 * signature bytes into the named field through MyExternalSignatureContainer and
 * MakeSignature.signDeferred, and writes the result to destPath. Once the reader has opened the
 * source, the source is deleted whether or not embedding succeeds. Any failure is rethrown
 * unchecked.
 */
package vgca.hsmsigner;

import com.itextpdf.text.DocumentException;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.security.ExternalSignatureContainer;
import com.itextpdf.text.pdf.security.MakeSignature;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PdfSigner {

    private byte[] signature;
    private String fieldName;
    private String sourcePath;
    private String destPath;

    public PdfSigner(byte[] signature, String fieldName, String sourcePath, String destPath)
    {
        this.signature = signature;
        this.fieldName = fieldName;
        this.sourcePath = sourcePath;
        this.destPath = destPath;

    }

    /**
     * ky dam bao xac thuc
     */
    public void sign() {
        try {
            // Tạo file in ra
            FileOutputStream outputFile = null;
            File sourceFile = new File(sourcePath);
            // Checked before destPath is opened, so a missing source leaves no empty output file
            // behind.
            if (!sourceFile.exists()) {
                throw new IOException("Không tìm thấy tệp giá trị băm");
            }
            try {
                outputFile = new FileOutputStream(destPath);
                PdfReader reader = new PdfReader(sourcePath);
                try {
                    // Encrypted input is rejected before any output is written.
                    if (reader.isEncrypted()) {
                        throw new DocumentException("Tài liệu đã mã hóa");
                    }
                    // The container ignores the document bytes and returns the signature as given,
                    // so the field named fieldName must already exist in the source PDF.
                    ExternalSignatureContainer sigContainer = new MyExternalSignatureContainer(signature);
                    // Embeds the prepared signature into the existing signature field
                    MakeSignature.signDeferred(reader, this.fieldName, outputFile, sigContainer);

                } finally {
                    // Closing the reader first releases the source file before it is deleted.
                    reader.close();
                    if (sourceFile.exists()) {
                        sourceFile.delete();
                    }
                }
            } finally {
                try {
                    if (outputFile != null) {
                        outputFile.close();
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        } catch (Throwable e) {
            // IOException and DocumentException reach the caller unchanged even though sign()
            // declares no exceptions.
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
