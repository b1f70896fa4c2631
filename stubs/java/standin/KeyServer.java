// Stand-in for the remote key management server that a reader's remote key injection reaches.
package standin;

import static com.landicorp.emv.comm.api.StandInReader.bytes;
import static com.valnetia.roamreaderunifiedapi.utils.ByteUtils.byteArray2HexString;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the remote key management server, on this machine's loopback address at a free
 * port; start() puts its address in the rki.host and rki.port properties, where the reader
 * stand-in names it. Each connection is one injection; each message is "[" then TAGvalue; fields
 * then "]", the answer the same:
 * - AO PEDI with the reader's model (DG) and its encrypt and sign certificates (CC, CD, RSA
 *   public keys in hex): the server's certificates (CC, CD), a random (RD), AN Y;
 * - AO PEDK with the reader's random (RD) and its signature over it (KA): a new transport key
 *   encrypted to the reader's key (AP), the reader's transaction key under the transport key
 *   (KB), a random (RD), no keys remaining (KN 0), AN Y, and the server's signature (KA) over
 *   what the reader checks: KN, Y, AP, KB, the two randoms, 01;
 * - AO PEDV with the reader's random, the key's check value (KV) and its signature: BB Y when the
 *   check value is the key's, a random and the signature over Y, the randoms and 01.
 * A signature that does not verify is answered AO ERRO, AM 01. The keys injected are kept by
 * model in injected.
 */
public final class KeyServer {

    public static final Map<String, byte[]> injected = new ConcurrentHashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static ServerSocket server;
    private static KeyPair keys;

    private KeyServer() {
    }

    public static synchronized void start() throws IOException, GeneralSecurityException {
        if (server != null) {
            return;
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        keys = generator.generateKeyPair();
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        System.setProperty("rki.host", server.getInetAddress().getHostAddress());
        System.setProperty("rki.port", String.valueOf(server.getLocalPort()));
        Thread listener = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    Thread session = new Thread(() -> serve(socket), "key server session");
                    session.setDaemon(true);
                    session.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "key server");
        listener.setDaemon(true);
        listener.start();
    }

    private static void serve(Socket socket) {
        Map<String, String> session = new HashMap<>();
        try (Socket open = socket; InputStream in = open.getInputStream(); OutputStream out = open.getOutputStream()) {
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            int c;
            while ((c = in.read()) >= 0) {
                if (c != ']') {
                    text.write(c);
                    continue;
                }
                Map<String, String> request = new HashMap<>();
                for (String field : text.toString("US-ASCII").replace("[", "").split(";")) {
                    if (field.length() >= 2) {
                        request.put(field.substring(0, 2), field.substring(2));
                    }
                }
                text.reset();
                String answer;
                try {
                    answer = answer(request, session);
                } catch (GeneralSecurityException | RuntimeException e) {
                    answer = null;
                }
                out.write(("[" + (answer == null ? "AOERRO;AM01;" : answer) + "]").getBytes(StandardCharsets.US_ASCII));
                out.flush();
            }
        } catch (IOException e) {
            // the reader's side closed the injection
        }
    }

    private static String answer(Map<String, String> request, Map<String, String> session) throws GeneralSecurityException {
        String kind = request.get("AO");
        String random = byteArray2HexString(random(8));
        if ("PEDI".equals(kind)) {
            session.put("DG", request.get("DG"));
            session.put("CC", request.get("CC"));
            session.put("CD", request.get("CD"));
            String certificate = byteArray2HexString(keys.getPublic().getEncoded());
            return "AOPEDI;ANY;CD" + certificate + ";CC" + certificate + ";RD" + random + ";";
        }
        byte[] readerRandom = bytes(request.get("RD"));
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(publicKey(session.get("CD")));
        verifier.update(readerRandom);
        if (!verifier.verify(bytes(request.get("KA")))) {
            return null;
        }
        if ("PEDK".equals(kind)) {
            byte[] transportKey = random(16);
            byte[] key = random(16);
            session.put("key", byteArray2HexString(key));
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.ENCRYPT_MODE, publicKey(session.get("CC")));
            String tr34 = byteArray2HexString(rsa.doFinal(transportKey));
            Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
            aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(transportKey, "AES"));
            String keyBlock = byteArray2HexString(aes.doFinal(key));
            String signature = sign("0000" + byteArray2HexString("Y".getBytes(StandardCharsets.US_ASCII)) + tr34 + keyBlock + request.get("RD") + random + "01");
            return "AOPEDK;KN0;ANY;AP" + tr34 + ";KB" + keyBlock + ";RD" + random + ";CE1;KA" + signature + ";";
        }
        if ("PEDV".equals(kind) && session.containsKey("key")) {
            byte[] key = bytes(session.get("key"));
            boolean matches = byteArray2HexString(com.landicorp.emv.comm.api.StandInReader.checkValue(key)).equals(request.get("KV"));
            if (matches) {
                injected.put(session.get("DG"), key);
                System.out.println("key server: key " + request.get("KV") + " injected into the " + session.get("DG"));
            }
            String signature = sign(byteArray2HexString("Y".getBytes(StandardCharsets.US_ASCII)) + request.get("RD") + random + "01");
            return "AOPEDV;BB" + (matches ? "Y" : "N") + ";RD" + random + ";CE1;KA" + signature + ";";
        }
        return null;
    }

    private static String sign(String hexData) throws GeneralSecurityException {
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(bytes(hexData));
        return byteArray2HexString(signer.sign());
    }

    private static PublicKey publicKey(String hexKey) throws GeneralSecurityException {
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(bytes(hexKey)));
    }

    private static byte[] random(int length) {
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return bytes;
    }
}
