/*
 * Signs a PDF in two passes with a private key held by a remote signing service: a local
 * certificate describes the signer, and the service returns the raw signature over a hash. Sign
 * first calls computeDocumentDigest, which writes a temp copy carrying a visible signature box and
 * a blank reserved container and returns the SHA-256 hash of its signed byte range.
 * requestServerSignature wraps that hash in CMS signed attributes, hashes them again and posts the
 * result in a SOAP request over TLS with a client key. createPKCS7 then builds the CMS container
 * from the returned signature, with an optional timestamp, and PdfSigner places it into the temp
 * file to produce the signed file. signDate and signatureName are set in the first step and read
 * by the later ones, so the steps must run in this order on one instance.
 */
package vgca.hsmsigner;

import com.google.gson.Gson;
import com.itextpdf.text.Chunk;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.ColumnText;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfTemplate;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.security.BouncyCastleDigest;
import com.itextpdf.text.pdf.security.DigestAlgorithms;
import com.itextpdf.text.pdf.security.ExternalBlankSignatureContainer;
import com.itextpdf.text.pdf.security.MakeSignature;
import com.itextpdf.text.pdf.security.PdfPKCS7;
import com.itextpdf.text.pdf.security.TSAClient;
import com.itextpdf.text.pdf.security.TSAClientBouncyCastle;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import javax.net.ssl.SSLContext;
import javax.xml.bind.DatatypeConverter;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.ssl.SSLContexts;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * One instance covers one input file; the fields set during computeDocumentDigest carry over to
 * the later steps of Sign.
 */
public class ServerSigner {
 
    /**
     * Store format for the trust store loaded in createSslContext; the client key store is always
     * read as PKCS12.
     */
    private static final String keyStoreType = KeyStore.getDefaultType();

    /**
     * Endpoint that receives the SOAP Sign request; change it with setSignServerUrl before calling
     * Sign.
     */
    private String signServerUrl = "http://signing.example/Pkcs1Signer.asmx";
    private final Certificate certificate;
    private final String inputFile;
    /**
     * Intermediate PDF holding the signature box and the reserved blank container; PdfSigner reads
     * it to write signedFile.
     */
    private String tempFile;
    private String signedFile;
    /**
     * Time-stamp service address; when null or empty, Sign embeds the signature without a
     * timestamp.
     */
    private String tsaUrl;
    /**
     * Field name PdfSigner uses to find the reserved container; computeDocumentDigest replaces any
     * value set here with the name the stamper generates.
     */
    private String signatureName;

    /**
     * Set once per signing in computeDocumentDigest and reused for the signed attributes in both
     * requestServerSignature and createPKCS7, so the attributes the service signs are the same
     * ones embedded.
     */
    private Calendar signDate;
    
    private PdfSignatureAppearance.RenderingMode renderingMode = PdfSignatureAppearance.RenderingMode.GRAPHIC_AND_DESCRIPTION;
    /**
     * Image bytes required for the GRAPHIC and GRAPHIC_AND_DESCRIPTION modes;
     * computeDocumentDigest throws IOException when they are missing in those modes.
     */
    private byte[] signatureGraphicBytes;

    /**
     * Shifts added to the requested box position; with both at zero the box stays where the caller
     * put it.
     */
    private final float offsetX = 0;
    private final float offsetY = 0;
    private int estimatedSize = 0;

    public ServerSigner(String inputFile,
            String signedFile,
            Certificate certificate)
    {

        // Bytes reserved in the PDF for the signature container, 0x3060 = 12384; the CMS from
        // createPKCS7, including any timestamp token, has to fit in this space.
        this.estimatedSize = 0x3060;

        this.inputFile = inputFile;

        // The temp path comes from the input name, e.g. in/report.pdf becomes in/report.temp.pdf.
        String tempPath = stripExtension(inputFile);
        this.tempFile = tempPath + ".temp.pdf";

        // With no signed file given, the output goes next to the input, e.g. in/report.signed.pdf.
        if (signedFile == null || signedFile.isEmpty()) {
            this.signedFile = stripExtension(inputFile) + ".signed.pdf";
        } else {
            this.signedFile = signedFile;
        }

        // Placeholder only; computeDocumentDigest overwrites it with a fresh field name.
        this.signatureName = "BCYSignature1";

        this.certificate = certificate;
    }

    public void setSignServerUrl(String signServerUrl) {
        this.signServerUrl = signServerUrl;
    }

    public void setSignatureAppearance(PdfSignatureAppearance.RenderingMode mode) {
        this.renderingMode = mode;
    }

    public void setSignatureGraphic(byte[] signatureGraphic){
        this.signatureGraphicBytes = signatureGraphic;
    }
    
    public String getInputFile() {
        return inputFile;
    }

    public String getSignatureName() {
        return signatureName;
    }

    public void setSignatureName(String signatureName) {
        this.signatureName = signatureName;
    }

    public String getTempFile() {
        return tempFile;
    }

    public void setTempFile(String tempFile) {
        this.tempFile = tempFile;
    }

    public String getSignedFile() {
        return signedFile;
    }

    public void setSignedFile(String signedFile) {
        this.signedFile = signedFile;
    }

    public String getTsaUrl() {
        return tsaUrl;
    }

    public void setTsaUrl(String tsaUrl) {
        this.tsaUrl = tsaUrl;
    }

    /**
     * Cuts at the last dot anywhere in the string: "a.b.pdf" gives "a.b", "report" is returned
     * unchanged, and null yields null.
     */
    public static String stripExtension(String str) {
        if (str == null) {
            return null;
        }
        int pos = str.lastIndexOf(".");
        if (pos == -1) {
            return str;
        }
        return str.substring(0, pos);
    }

    /**
     * Copies the stream in 1024-byte chunks until read returns -1, then closes it, so the caller
     * must not reuse the stream.
     */
    private static byte[] readAll(InputStream inputStream) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        byte[] buffer = new byte[1024];
        int length;
        while ((length = inputStream.read(buffer)) != -1) {
            baos.write(buffer, 0, length);
        }
        inputStream.close();

        return baos.toByteArray();
    }

    
    /**
     * Prepares tempFile for external signing and returns the SHA-256 hash of the bytes the
     * signature will cover, which is everything except the reserved container. It places the
     * visible box, draws layer 2 of the appearance by hand according to renderingMode, records
     * signDate and signatureName, then reserves estimatedSize bytes with a blank container. The
     * hash returned is the raw document digest; the signed attributes are built from it later.
     */
    private byte[] computeDocumentDigest(Rectangle pageRect, int pageNumber) throws DocumentException, IOException, GeneralSecurityException {

        PdfReader reader = null;
        // Signer details come from the certificate, so a certificate that is not X.509 fails here
        // with ClassCastException.
        CertInfo certInfo = new CertInfo((X509Certificate)this.certificate);
        FileOutputStream fout = null;

        try {
            reader = new PdfReader(this.inputFile);

            float x = pageRect.getLeft() + this.offsetX;
            float y = pageRect.getBottom() + this.offsetY;
            float w = pageRect.getWidth();
            float h = pageRect.getHeight();

            Rectangle pageSize = reader.getPageSize(pageNumber);
            // Clamps the box to the page: with left 500 and width 150 on a 595-wide page, x
            // becomes 445 so the right edge lands on 595. Only the right and top edges are
            // checked.
            if (x + w > pageSize.getWidth()) {
                x = pageSize.getWidth() - w;
            }
            if (y + h > pageSize.getHeight()) {
                y = pageSize.getHeight() - h;
            }
            Rectangle rect = new Rectangle(x, y, x + w, y + h);

            AcroFields acroFields = reader.getAcroFields();
            // Read before stamping, so the count reflects only signatures already present in the
            // input.
            ArrayList<String> signatureNames = acroFields.getSignatureNames();

            fout = new FileOutputStream(tempFile);
            // Append mode writes the new signature as an incremental update, leaving the byte
            // ranges of earlier signatures intact; '\0' keeps the PDF version and the null temp
            // directory keeps the work in memory.
            PdfStamper stp = PdfStamper.createSignature(reader, fout, '\0', null, true);
            PdfSignatureAppearance sap = stp.getSignatureAppearance();
            
            // The stamper picks a field name not yet used in the document; PdfSigner later needs
            // this exact name.
            signatureName = sap.getNewSigName();

            sap.setVisibleSignature(rect, pageNumber, signatureName);
            sap.setRenderingMode(renderingMode);
             
            // This calendar becomes the signing time stored in the PDF and in the CMS signed
            // attributes.
            signDate = Calendar.getInstance();
            sap.setSignDate(signDate);
            sap.setLocation("Bộ Giao thông vận tải");
            sap.setContact("Bộ Giao thông vận tải: (000) 00000000/00000001 Fax: (000) 00000002/00000003");

            if (renderingMode == PdfSignatureAppearance.RenderingMode.GRAPHIC || renderingMode == PdfSignatureAppearance.RenderingMode.GRAPHIC_AND_DESCRIPTION) {
                if(signatureGraphicBytes == null)
                    throw new IOException("Hình ảnh chữ ký không hợp lệ");
                
                sap.setSignatureGraphic(Image.getInstance(signatureGraphicBytes, true));
            }
            
            String signerInfo = "Ký bởi: " + certInfo.getCommonName();
            String signingDetails = "";

            // The email line is added only when the certificate has one; the organization line
            // always appears, prefixed with the unit when there is one.
            if (!"".equals(certInfo.getEmail())) {
                signingDetails += "\r\nEmail: " + certInfo.getEmail();
            }
            
            String organization = "";
            if("".equals(certInfo.getOrgUnit()))
                organization = certInfo.getOrganization();
            else
                organization = certInfo.getOrgUnit() + ", " + certInfo.getOrganization();
            
            signingDetails += "\r\nCơ quan: " + organization;
            
            // The time shown in the visible text is read separately from signDate, so the two can
            // differ by the time spent between them.
            DateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            Date datetime = Calendar.getInstance().getTime();
            String timeOfSign = formatter.format(datetime);
            signingDetails += "\r\nThời gian: " + timeOfSign;

            String signDescription = signerInfo + signingDetails;

            sap.setReason(certInfo.getCommonName() + " đã ký lên tài liệu.");
            sap.setCertificate(this.certificate);

            // Only the first signature in a document certifies it, allowing later form filling and
            // signing; with signatures already present the level is left unchanged.
            if (signatureNames.size() == 0) {
                sap.setCertificationLevel(PdfSignatureAppearance.CERTIFIED_FORM_FILLING);
            }

            // Set font for visible signature
            InputStream inputStream = ServerSigner.class.getResourceAsStream("resources/fconfig.png");

            // Font data comes from a classpath resource read fully into memory; Identity-H
            // encoding with the whole font embedded (subsetting off) lets any glyph in the
            // accented text render.
            BaseFont basefont = BaseFont.createFont("MyriadPro.otf", BaseFont.IDENTITY_H, BaseFont.EMBEDDED, true, readAll(inputStream), null);
            basefont.setSubset(false);
            Font font = new Font(basefont, 10.0f, Font.NORMAL);
            // Text and font are stored on the appearance and read back below when sizing and
            // drawing the description.
            sap.setLayer2Text(signDescription);
            sap.setLayer2Font(font);
            
            
                // Text/graphic properties
                Rectangle dynamicRect = null;
                Rectangle graphicRect = null;
                
                float w2 = rect.getWidth();
                float h2 = rect.getHeight();
                
                // Split layout: side-by-side halves when the box is wider than tall, e.g. 200x80
                // gives the graphic 0..100 and the text 100..200; a taller box puts the graphic in
                // the top half and the text in the bottom half.
                if (sap.getRenderingMode() == PdfSignatureAppearance.RenderingMode.NAME_AND_DESCRIPTION || (sap.getRenderingMode() == PdfSignatureAppearance.RenderingMode.GRAPHIC_AND_DESCRIPTION && sap.getSignatureGraphic() != null)) {
                    // graphic beside the description, or above it when the box is taller than wide
                    graphicRect = new Rectangle(0, 0, w2 / 2, h2);
                    dynamicRect = new Rectangle(w2 / 2 + offsetX, 0, w2, h2);
                    if(h2 > w2) {
                        graphicRect = new Rectangle(0, h2/2, w2, h2);
                        dynamicRect = new Rectangle(0, 0, w2, h2/2);
                    }
                    
                } else if (sap.getRenderingMode() == PdfSignatureAppearance.RenderingMode.GRAPHIC) {
                    // only signature graphic
                    graphicRect = new Rectangle(0, 0, w2, h2);
                    
                } else {
                    // only description                  	
                    dynamicRect = new Rectangle(w2, h2);
                }
                
                // add signature graphic
                if (sap.getRenderingMode() == PdfSignatureAppearance.RenderingMode.GRAPHIC_AND_DESCRIPTION) {
                    // The graphic and the text both go into layer 2 of the appearance; the graphic
                    // is drawn first and the text area is then adjusted to its scaled size.
                    PdfTemplate n2 = sap.getLayer(2);
                    ColumnText ct2 = new ColumnText(n2);
                    ct2.setRunDirection(PdfWriter.RUN_DIRECTION_NO_BIDI);
                    ct2.setSimpleColumn(graphicRect.getLeft(), graphicRect.getBottom(), graphicRect.getRight(), graphicRect.getTop(), 0, com.itextpdf.text.Element.ALIGN_MIDDLE);
                    Image img2 = sap.getSignatureGraphic();
                    // Scaling keeps the aspect ratio, so one side usually ends smaller than
                    // graphicRect, and that leftover drives the offsets below.
                    img2.scaleToFit(graphicRect.getWidth(), graphicRect.getHeight());
                    Paragraph paragraph2 = new Paragraph();
                    
                    float graphicOffsetY = -img2.getScaledHeight() + 15;
                    
                    // Moves the image down by its height less 15, then by half the unused height:
                    // with a rect height of 80 and a scaled height of 50, -50+15 = -35, and minus
                    // 15 gives -50.
                    graphicOffsetY = graphicOffsetY - (graphicRect.getHeight() - img2.getScaledHeight())/2;
                    
                    Chunk chunkImg;
                    if(h2 > w2) {
                        // Once the image size is known, the text area is recomputed; in a tall box
                        // it grows upward by the unused height of the graphic, and the image gets
                        // only the height-less-15 shift.
                        dynamicRect = new Rectangle(0, 0, w2, h2/2 + (graphicRect.getHeight() - img2.getScaledHeight()));
                        chunkImg = new Chunk(img2, 0, -img2.getScaledHeight() + 15, false);
                    } else {
                        // In a wide box the text starts closer to the image by the unused graphic
                        // width: w2 200, graphic width 100 and scaled width 60 give a left edge of
                        // 100+3-40 = 63.
                        dynamicRect = new Rectangle(w2 / 2 + 3 - (graphicRect.getWidth() - img2.getScaledWidth()), 0, w2, h2);
                        chunkImg = new Chunk(img2, 0, graphicOffsetY, false);
                    }

                    paragraph2.add(chunkImg);
                    
                    ct2.addElement(paragraph2);
                    ct2.go();
                    
                    
                    
                } else if (sap.getRenderingMode() == PdfSignatureAppearance.RenderingMode.GRAPHIC) {
                    PdfTemplate n2 = sap.getLayer(2);
                    ColumnText ct2 = new ColumnText(n2);
                    ct2.setRunDirection(PdfWriter.RUN_DIRECTION_NO_BIDI);
                    ct2.setSimpleColumn(graphicRect.getLeft(), graphicRect.getBottom(), graphicRect.getRight(), graphicRect.getTop(), 0, com.itextpdf.text.Element.ALIGN_MIDDLE);
                    Image img2 = sap.getSignatureGraphic();
                    img2.scaleToFit(graphicRect.getWidth(), graphicRect.getHeight());
                    Paragraph paragraph2 = new Paragraph(graphicRect.getHeight());
                    // Offsets split the leftover space: a 200x80 box with an image scaled to
                    // 100x80 gives an x offset of (200-100-2)/2 = 49 and a y offset of 0.
                    float graphicOffsetX = (graphicRect.getWidth() - img2.getScaledWidth() - 2) / 2;
                    float graphicOffsetY = (graphicRect.getHeight() - img2.getScaledHeight()) / 2;
                    Chunk chunkImg = new Chunk(img2, graphicOffsetX, graphicOffsetY, false);
                    paragraph2.add(chunkImg);
                    ct2.addElement(paragraph2);
                    ct2.go();
                }

                // add signature description
                if (sap.getRenderingMode() != PdfSignatureAppearance.RenderingMode.GRAPHIC) {
                                    
                    // autoset signature appearance size
                    Rectangle signDescRect = new Rectangle(dynamicRect.getWidth(), dynamicRect.getHeight());
                    // Picks the largest font size up to 70 at which the whole text fits the text
                    // area's size; the same value is then passed as the column leading.
                    float fSize = ColumnText.fitText(sap.getLayer2Font(), sap.getLayer2Text(), signDescRect, 70f, PdfWriter.RUN_DIRECTION_NO_BIDI);

                    PdfTemplate n2 = sap.getLayer(2);

                    ColumnText  ct3 = new ColumnText(n2);
                    ct3.setRunDirection(PdfWriter.RUN_DIRECTION_NO_BIDI);
                    ct3.setSimpleColumn(new Phrase(sap.getLayer2Text(), sap.getLayer2Font()), 
                            dynamicRect.getLeft(), dynamicRect.getBottom(), 
                            dynamicRect.getRight(), dynamicRect.getTop(), 
                            fSize, com.itextpdf.text.Element.ALIGN_LEFT);
                    // This first pass only simulates the layout to learn where the text ends,
                    // through getYLine; nothing is drawn yet.
                    ct3.go(true);
                    float yLine = ct3.getYLine();
                    
                    // The second pass draws the text with the column moved down by half of that y
                    // value.
                    ct3.setSimpleColumn(new Phrase(sap.getLayer2Text(), sap.getLayer2Font()), 
                            dynamicRect.getLeft(), dynamicRect.getBottom() - yLine/2, 
                            dynamicRect.getRight(), dynamicRect.getTop() - yLine/2, 
                            fSize, com.itextpdf.text.Element.ALIGN_LEFT);
                    ct3.go();
                }

            // The blank container only reserves space and sets the filter and subfilter for a
            // detached PKCS#7 signature; PdfSigner inserts the real bytes afterwards.
            ExternalBlankSignatureContainer externalBlankSignatureContainer
                    = new ExternalBlankSignatureContainer(PdfName.ADOBE_PPKLITE, PdfName.ADBE_PKCS7_DETACHED);
            // Closes the appearance and writes tempFile with estimatedSize bytes reserved;
            // getRangeStream then yields the byte ranges around that gap.
            MakeSignature.signExternalContainer(sap, externalBlankSignatureContainer, estimatedSize);

            BouncyCastleDigest digest = new BouncyCastleDigest();
            InputStream data = sap.getRangeStream();
            // SHA-256 here has to match the digest algorithm later given to PdfPKCS7, or the
            // embedded hash would not verify.
            byte[] bytes = DigestAlgorithms.digest(data, digest.getMessageDigest("SHA-256"));
            return bytes;

        } finally {
            if (fout != null) {
                fout.close();
            }
            if (reader != null) {
                reader.close();
            }
        }
    }

    /**
     * Has the remote service sign the hash of the CMS signed attributes rather than the document
     * hash. The attributes are built from documentDigest and signDate; createPKCS7 rebuilds them
     * from the same inputs, so the returned signature matches the container. Throws with the
     * service's message when the status is nonzero.
     */
    private byte[] requestServerSignature(byte[] documentDigest, String certThumbprint) throws Exception {
        
        BouncyCastleDigest digest = new BouncyCastleDigest();
        Certificate[] chain = { this.certificate };
        PdfPKCS7 sgn = new PdfPKCS7(null, chain, "SHA-256", null, digest, false);
        byte[] authenticatedAttributeBytes = sgn.getAuthenticatedAttributeBytes(documentDigest, signDate, null, null, MakeSignature.CryptoStandard.CMS);
        
        MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
        // Reassigns only the local parameter; Sign still holds the raw document digest for
        // createPKCS7.
        documentDigest = messageDigest.digest(authenticatedAttributeBytes);
        
        // The client offers TLS 1.2, 1.1 and 1.0 and checks the host name with the default
        // verifier; trust and client key come from createSslContext.
        SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(createSslContext(), new String[]{"TLSv1.2", "TLSv1.1", "TLSv1"}, null, SSLConnectionSocketFactory.getDefaultHostnameVerifier());

        CloseableHttpClient httpClient = HttpClients.custom().setSSLSocketFactory(sslsf).build();

        try {
            String action = "http://ca.gov.vn/Sign";
            HttpPost httpRequest = new HttpPost(signServerUrl);
            httpRequest.setHeader("Content-Type", "application/soap+xml; charset=utf-8");
            httpRequest.setHeader("SOAPAction", action);

            // The attribute hash goes base64 encoded, next to the algorithm name and the
            // certificate thumbprint.
            String hashValue = DatatypeConverter.printBase64Binary(documentDigest);
            String hashAlg = "SHA-256";

            StringBuilder content = new StringBuilder();
            content.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
            content.append("<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">\n");
            content.append("  <soap12:Body>\n");
            content.append("    <Sign xmlns=\"http://ca.gov.vn/\">\n");
            content.append("      <hashValue>").append(hashValue).append("</hashValue>\n");
            content.append("      <hashAlg>").append(hashAlg).append("</hashAlg>\n");
            content.append("      <certThumbprint>").append(certThumbprint).append("</certThumbprint>\n");
            content.append("    </Sign>\n");
            content.append("  </soap12:Body>\n");
            content.append("</soap12:Envelope>");

            ByteArrayInputStream inputStream = new ByteArrayInputStream(content.toString().getBytes());
            httpRequest.setEntity(new InputStreamEntity(inputStream));

            String signatureValue = "";
            
            CloseableHttpResponse response = httpClient.execute(httpRequest);
            try {
                HttpEntity responseEntity = response.getEntity();
                
                // read response entity to a string using xml parser
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // Doctype declarations are refused, so the parser never resolves external entities
                // from the response.
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                DocumentBuilder db = factory.newDocumentBuilder();
                Document doc = db.parse(responseEntity.getContent());
                Element element = doc.getDocumentElement();
                NodeList nodes = element.getChildNodes();

                // Only the first child node of the root element is read, and its text is parsed as
                // JSON; a root with no children leaves the string empty.
                for (int i = 0; i < nodes.getLength(); i++) {
                    signatureValue = nodes.item(i).getTextContent();
                    break;
                }
                
                Gson gson = new Gson();
                GetSignResponse jsonResponse = gson.fromJson(signatureValue, GetSignResponse.class);
                // A nonzero status aborts with the service's message; with zero, the signature
                // field holds the base64 result.
                if(jsonResponse.getStatus() != 0){
                   throw new Exception(jsonResponse.getMessage()); 
                }
                
                signatureValue = jsonResponse.getSignature();
                
            } finally {
                response.close();
            }
            
            // Decoded raw signature bytes, later passed to createPKCS7 as an external RSA
            // signature.
            return DatatypeConverter.parseBase64Binary(signatureValue);
        } finally {
            httpClient.close();
        }
    }
    
    
    /**
     * Runs the whole signing flow for one box on one page; pageRect gives the position and size in
     * PDF units and pageNumber is 1-based, as PdfReader expects.
     */
    public void Sign(Rectangle pageRect, int pageNumber) {
        try {
            CertInfo certInfo = new CertInfo((X509Certificate)this.certificate);
            byte[] documentDigest = computeDocumentDigest(pageRect, pageNumber);
            byte[] signatureValue = requestServerSignature(documentDigest, certInfo.getThumbprint());
            
            TSAClientBouncyCastle tsc = null;
            if(this.tsaUrl != null && !this.tsaUrl.isEmpty()) {
                // The timestamp client estimates 4096 bytes for the token and hashes with SHA1;
                // the token adds to the space estimatedSize must cover.
                tsc = new TSAClientBouncyCastle(this.tsaUrl, null, null, 4096, "SHA1");
            }
            
            // Passes the raw document digest, not the attribute hash, because PdfPKCS7 rebuilds
            // the attributes itself.
            byte[] digitalSignature = createPKCS7(documentDigest, signatureValue, tsc);

            // Sign
            PdfSigner signer = new PdfSigner(digitalSignature, signatureName, tempFile, signedFile);
            // Writes signedFile from tempFile by filling the reserved container of the field named
            // signatureName.
            signer.sign();
        } catch (Throwable thrown) {
            // Every failure, checked or not, leaves Sign as the original throwable even though no
            // throws clause is declared.
            throw sneakyThrow(thrown);
        }
    }
    
    /**
     * Builds a TLS context that trusts servers from a bundled trust store and presents a bundled
     * client key; both stores are read from classpath resources and closed after loading.
     */
    private static SSLContext createSslContext() throws GeneralSecurityException, IOException {
        KeyStore trustStore = KeyStore.getInstance(keyStoreType);
        
        InputStream inputStream = ServerSigner.class.getResourceAsStream("resources/truststore-bcy.jks");
        
        try {
            trustStore.load(inputStream, "changeit".toCharArray());
        } finally {
            inputStream.close();
        }
        
        KeyStore clientCertStore = KeyStore.getInstance("PKCS12");
        
        InputStream inputStream2 = ServerSigner.class.getResourceAsStream("resources/3108937_VGCA_Application_Provider_certificate.p12");
        
        try {
            clientCertStore.load(inputStream2, "<P12_PASSWORD>".toCharArray());
        } finally {
            inputStream2.close();
        }

        SSLContextBuilder contextBuilder = SSLContexts.custom().loadTrustMaterial(trustStore, null);
        SSLContext sslContext = contextBuilder.loadKeyMaterial(clientCertStore, "<P12_PASSWORD>".toCharArray()).build();
        return sslContext;
    }

    /**
     * Wraps the externally made RSA signature in a CMS container for a one-certificate chain.
     * Attributes come from documentDigest and signDate, the same inputs used in
     * requestServerSignature, and a non-null tsaClient adds a timestamp over the signature.
     */
    private byte[] createPKCS7(byte[] documentDigest, byte[] signature, TSAClient tsaClient) throws GeneralSecurityException {

        BouncyCastleDigest digest = new BouncyCastleDigest();
        Certificate[] chain = { this.certificate };
        PdfPKCS7 sgn = new PdfPKCS7(null, chain, "SHA-256", null, digest, false);
        sgn.setExternalDigest(signature, null, "RSA");

        byte[] PKCS7 = sgn.getEncodedPKCS7(documentDigest, signDate, tsaClient, null, null, MakeSignature.CryptoStandard.CMS);
        return PKCS7;
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The generic cast is erased at run time, so the throwable passes through unchanged and
        // nothing is ever returned.
        throw (T) thrown;
    }
}
