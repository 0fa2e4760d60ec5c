/*
 * STAND-IN for the remote signing server (an HSM behind the SOAP 1.2 service Pkcs1Signer.asmx), which
 * cannot be reached here. Plain HTTP on 127.0.0.1. It takes the SOAP Sign request that ServerSigner
 * posts, finds the key whose certificate has the posted thumbprint in a PKCS12 keystore (password
 * "changeit"), signs the hash for real (RSA PKCS#1 v1.5 over its DigestInfo) and answers the JSON of
 * GetSignResponse inside the SOAP Body.
 * Usage: SigningServerStub <port> [keystore.p12, default stubs/signer.p12]
 */
package vgca.hsmsigner.stubs;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collections;

import javax.xml.parsers.DocumentBuilderFactory;

import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.w3c.dom.Document;

import vgca.hsmsigner.CertInfo;
import vgca.hsmsigner.GetSignResponse;

public class SigningServerStub {

    static final char[] PASSWORD = "changeit".toCharArray();

    public static void main(String[] args) throws Exception {
        HttpServer server = start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "stubs/signer.p12");
        System.out.println("Signing server stand-in: http://127.0.0.1:" + server.getAddress().getPort() + "/Pkcs1Signer.asmx");
    }

    static KeyStore loadKeyStore(String keyStorePath) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStorePath)) {
            keyStore.load(in, PASSWORD);
        }
        return keyStore;
    }

    public static HttpServer start(int port, String keyStorePath) throws Exception {
        KeyStore keyStore = loadKeyStore(keyStorePath);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            GetSignResponse response = new GetSignResponse();
            try {
                Document request = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(exchange.getRequestBody());
                byte[] hash = Base64.getDecoder().decode(text(request, "hashValue"));
                DigestInfo digestInfo = new DigestInfo(new DefaultDigestAlgorithmIdentifierFinder().find(text(request, "hashAlg")), hash);
                PrivateKey key = findKey(keyStore, text(request, "certThumbprint"));
                Signature signature = Signature.getInstance("NONEwithRSA");
                signature.initSign(key);
                signature.update(digestInfo.getEncoded());
                response.setSignature(Base64.getEncoder().encodeToString(signature.sign()));
                response.setMessage("OK");
            } catch (Exception e) {
                response.setStatus(1);
                response.setMessage(e.getMessage());
            }
            // Gson escapes <, > and &, so its JSON stands in XML as it is
            String body = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                    + "<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\"><soap:Body>"
                    + "<SignResponse xmlns=\"http://ca.gov.vn/\"><SignResult>" + new Gson().toJson(response)
                    + "</SignResult></SignResponse></soap:Body></soap:Envelope>";
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/soap+xml; charset=utf-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return server;
    }

    private static String text(Document document, String tag) {
        return document.getElementsByTagName(tag).item(0).getTextContent().trim();
    }

    private static PrivateKey findKey(KeyStore keyStore, String thumbprint) throws Exception {
        for (String alias : Collections.list(keyStore.aliases())) {
            X509Certificate certificate = (X509Certificate) keyStore.getCertificate(alias);
            if (keyStore.isKeyEntry(alias) && new CertInfo(certificate).getThumbprint().equals(thumbprint)) {
                return (PrivateKey) keyStore.getKey(alias, PASSWORD);
            }
        }
        throw new Exception("Không tìm thấy khóa ký của chứng thư số " + thumbprint);
    }
}
