package vgca.hsmsigner;

import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.security.ExternalSignatureContainer;

import java.io.InputStream;

/**
 * Supplies a signature computed elsewhere, so deferred signing embeds it without hashing the
 * document here.
 */
public class MyExternalSignatureContainer implements ExternalSignatureContainer {

    protected byte[] signature;

    /**
     * Creates an instance of this container.
     *
     * @param signature the already computed signature to embed
     */
    public MyExternalSignatureContainer(byte[] signature) {
        this.signature = signature;
    }

    /**
     * Returns the signature given at construction, ignoring the data.
     *
     * @param data stream
     * @return the signature
     */
    public byte[] sign(InputStream data) {
        // The bytes must already fit the prepared signature field. The data stream is never read.
        return signature;
    }

    /**
     * @see
     * com.itextpdf.text.pdf.security.ExternalSignatureContainer#modifySigningDictionary(com.itextpdf.text.pdf.PdfDictionary)
     */
    public void modifySigningDictionary(PdfDictionary signDic) {

    }
}
