/*
 * Stand-in for the ID card OCR web service (not to be had), on loopback at
 * /HlDfsFaceWebService2/services/YhApi: GET (?wsdl) answers 200; the SOAP 1.1 operation
 * getBusinessEnc takes the AES key RSA-encrypted with the certificate's public key, decrypts it
 * with its private key (hl/kmbiowebyh.key), reads the request and answers it encrypted the same way
 * back (the reply key encrypted with the private key). fnId 29 OCR, 31 background replacement,
 * 37 face comparison; anything it cannot read is a SOAP fault. OCR is not rebuilt: a readable image
 * gets the card fields of its own record; the comparison score is computed from the two images.
 */
package cn.com.sydadex.hlidcardocr;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.w3c.dom.Document;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

public class OcrWebService implements AutoCloseable {
    public static final String PATH = "/HlDfsFaceWebService2/services/YhApi";
    public static final String CARD = "{\"name\":\"张三\",\"sex\":\"男\",\"nation\":\"汉\",\"birthYear\":\"1990\","
            + "\"birthMonth\":\"01\",\"birthDay\":\"15\",\"address\":\"云南省昆明市五华区翠湖南路67号\","
            + "\"idNumber\":\"530102199001151234\",\"issueAuthority\":\"昆明市公安局五华分局\",\"validPeriod\":\"2015.01.15-2035.01.15\"}";
    private final HttpServer server;
    private final PrivateKey privateKey;
    /** The last request's fnId and data, as the service read them. */
    public volatile String lastFnId;
    public volatile JSONObject lastData;

    public OcrWebService() throws Exception {
        try (InputStream in = OcrWebService.class.getResourceAsStream("/hl/kmbiowebyh.key")) {
            String pem = new String(in.readAllBytes(), StandardCharsets.US_ASCII).replaceAll("-----[A-Z ]+-----|\\s", "");
            privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(PATH, this::handle);
        server.start();
    }

    /** ip:port, as the module's serverList takes it. */
    public String address() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            if ("GET".equals(exchange.getRequestMethod())) {
                reply(exchange, 200, "<definitions name=\"YhApi\"/>");
                return;
            }
            try {
                reply(exchange, 200, envelope("<ns2:getBusinessEncResponse xmlns:ns2=\"http://webservice.facewebservice.example/\">"
                        + answer(exchange.getRequestBody().readAllBytes()) + "</ns2:getBusinessEncResponse>"));
            } catch (Exception e) {
                reply(exchange, 500, envelope("<soap:Fault><faultcode>soap:Server</faultcode><faultstring>"
                        + e.getClass().getSimpleName() + "</faultstring></soap:Fault>"));
            }
        }
    }

    private String answer(byte[] request) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(request));
        byte[] key = rsa(Cipher.DECRYPT_MODE, Base64.getMimeDecoder().decode(text(doc, "encryptedPasswdByPublicKey")));
        String inputMsg = new String(aes(Cipher.DECRYPT_MODE, key, Base64.getMimeDecoder().decode(text(doc, "encryptedInputMsg"))),
                StandardCharsets.UTF_8).replaceAll("\u0000+$", "");
        JSONObject input = new JSONObject(new String(Base64.getMimeDecoder().decode(inputMsg), StandardCharsets.UTF_8));
        lastFnId = input.getString("fnId");
        lastData = input.getJSONObject("inputMsg").getJSONObject("data");
        JSONObject output;
        switch (lastFnId) {
            case "29": output = ocr(lastData.getString("image")); break;
            case "31": output = replaceBackground(lastData.getString("image")); break;
            case "37": output = compare(lastData.getString("image1Value"), lastData.getString("image2Value")); break;
            default: throw new IllegalArgumentException("fnId " + lastFnId);
        }
        byte[] replyKey = new byte[16];
        new SecureRandom().nextBytes(replyKey);
        String replyKeyText = Base64.getEncoder().encodeToString(replyKey).substring(0, 16);
        byte[] plain = output.toString().getBytes(StandardCharsets.UTF_8);
        return "<return>" + Base64.getEncoder().encodeToString(rsa(Cipher.ENCRYPT_MODE, replyKeyText.getBytes(StandardCharsets.UTF_8)))
                + "</return><return>" + Base64.getEncoder().encodeToString(aes(Cipher.ENCRYPT_MODE,
                replyKeyText.getBytes(StandardCharsets.UTF_8), Arrays.copyOf(plain, (plain.length + 15) / 16 * 16))) + "</return>";
    }

    private static BufferedImage image(String base64) throws IOException {
        return ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(base64)));
    }

    private static JSONObject ocr(String image) throws Exception {
        if (image(image) == null) return new JSONObject().put("resultType", "0").put("message", "未识别到身份证");
        return new JSONObject().put("resultType", "1").put("result", new JSONObject(CARD));
    }

    /** Pixels close to the corner's colour are taken as background and made white. */
    private static JSONObject replaceBackground(String image) throws Exception {
        BufferedImage picture = image(image);
        JSONObject result = new JSONObject();
        if (picture == null) {
            result.put("resultFlag", "0").put("resultMsg", "无法读取照片");
        } else {
            int background = picture.getRGB(0, 0);
            for (int y = 0; y < picture.getHeight(); y++) {
                for (int x = 0; x < picture.getWidth(); x++) {
                    if (distance(picture.getRGB(x, y), background) < 60) picture.setRGB(x, y, 0xFFFFFF);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(picture, "jpg", out);
            result.put("resultFlag", "1").put("resultImage", Base64.getEncoder().encodeToString(out.toByteArray())).put("resultMsg", "");
        }
        return new JSONObject().put("resultType", "1").put("result", result);
    }

    /** 100 minus the mean grey difference (in percent) of the two images scaled to 16 x 16. */
    private static JSONObject compare(String first, String second) throws Exception {
        BufferedImage a = image(first), b = image(second);
        if (a == null || b == null) return new JSONObject().put("resultType", "0").put("message", "无法读取照片");
        double diff = 0;
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) {
                diff += Math.abs(grey(a, x, y) - grey(b, x, y));
            }
        }
        return new JSONObject().put("resultType", "1").put("result", String.format("%.2f", 100 - diff / 256 / 255 * 100));
    }

    private static double grey(BufferedImage image, int x, int y) {
        int rgb = image.getRGB(x * image.getWidth() / 16, y * image.getHeight() / 16);
        return 0.299 * (rgb >> 16 & 0xFF) + 0.587 * (rgb >> 8 & 0xFF) + 0.114 * (rgb & 0xFF);
    }

    private static int distance(int c1, int c2) {
        return Math.abs((c1 >> 16 & 0xFF) - (c2 >> 16 & 0xFF)) + Math.abs((c1 >> 8 & 0xFF) - (c2 >> 8 & 0xFF)) + Math.abs((c1 & 0xFF) - (c2 & 0xFF));
    }

    private byte[] rsa(int mode, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(mode, privateKey);
        return cipher.doFinal(data);
    }

    private static byte[] aes(int mode, byte[] key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"));
        return cipher.doFinal(data);
    }

    private static String text(Document doc, String name) {
        return doc.getElementsByTagNameNS("*", name).item(0).getTextContent();
    }

    private static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<soap:Body>" + body + "</soap:Body></soap:Envelope>";
    }

    private static void reply(HttpExchange exchange, int status, String xml) throws IOException {
        byte[] body = xml.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
