package app.billing;

import android.util.Base64;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks that a purchase's JSON was signed by the store with the app's RSA key. The key (the
 * base64 X.509 public key of the app's store listing) is not part of these sources: while it is
 * empty no purchase verifies, so no paid level is granted.
 */
public class SignatureVerifier {

  public static String base64PublicKey = "";

  public static PublicKey generatePublicKey(String encodedKey) throws IOException {
    try {
      byte[] decodedKey = Base64.decode(encodedKey, Base64.DEFAULT);
      return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(decodedKey));
    } catch (NoSuchAlgorithmException e) {
      throw new RuntimeException(e);
    } catch (InvalidKeySpecException | IllegalArgumentException e) {
      throw new IOException("Invalid key specification: " + e);
    }
  }

  public static boolean verify(PublicKey publicKey, String signedData, String signature) {
    byte[] signatureBytes;
    try {
      signatureBytes = Base64.decode(signature, Base64.DEFAULT);
    } catch (IllegalArgumentException e) {
      return false;
    }
    try {
      Signature signatureAlgorithm = Signature.getInstance("SHA1withRSA");
      signatureAlgorithm.initVerify(publicKey);
      signatureAlgorithm.update(signedData.getBytes());
      return signatureAlgorithm.verify(signatureBytes);
    } catch (NoSuchAlgorithmException e) {
      throw new RuntimeException(e);
    } catch (InvalidKeyException | SignatureException e) {
      return false;
    }
  }
}
