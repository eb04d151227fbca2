package com.prilaro.tool.encrypt;

import java.io.FileOutputStream;
import java.security.GeneralSecurityException;
import java.security.Provider;
import java.security.Security;
import java.security.spec.KeySpec;
import java.util.Properties;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;

/**
 * Utility for generating crypto (SecretKey) keys from information
 * provided by the user.
 * By default this class uses:
 * 1. A custom transformation type ("AES/CBC/PKCS5Padding")
 * 2. An AES key and IV
 */
public class EncryptionKeyUtil {

  // Provider information.
  // Default: use the BouncyCastle 1.45 provider
  private String providerClass = "org.bouncycastle145.jce.provider.BouncyCastleProvider";
  private String providerName  = "CAMCryptoBC";
  
  // Algorithm information.
  // Default: Use AES algorithm with "AES/CBC/PKCS5Padding" transformation type
  private String algorithm = "AES";
  private String transformation = "AES/CBC/PKCS5Padding";
  private int    keySize = 128;

  // results.
  private byte[] keyBytes;
  private String encodedKey;
  private String encodedAlgorithmParams;

  public String getProviderClass() {
    return providerClass;
  }

  public void setProviderClass (String providerClass) {
    this.providerClass = providerClass;
  }

  public String getProviderName() {
    return providerName;
  }

  public void setProviderName(String providerName) {
    this.providerName = providerName;
  }

  public String getAlgorithm() {
    return algorithm;
  }

  public void setAlgorithm(String algorithm) {
    this.algorithm = algorithm;
  }

  public String getTransformation() {
    return transformation;
  }

  public void setTransformation(String transformation) {
    this.transformation = transformation;
  }

  public int getKeySize() {
    return keySize;
  }

  public void setKeySize(int keySize) {
    this.keySize = keySize;
  }

  public byte[] getKeyBytes() {
    return keyBytes;
  }

  public String getEncodedKey() {
    return encodedKey;
  }

  public String getEncodedAlgorithmParams() {
    return encodedAlgorithmParams;
  }

  /**
   * Generates a secret key for the specified algorithm and key size.
   * @return the generated key.
   * @throws java.security.GeneralSecurityException
   * If any unexpected error occurs while generating the key.
   */
  public SecretKey generateSecretKey() throws GeneralSecurityException {
    if (algorithm == null) {
      throw new IllegalArgumentException("Algorithm not specified.");
    }
    KeyGenerator keyGenerator = null;
    if (providerName != null) {
        keyGenerator = KeyGenerator.getInstance(algorithm, providerName);
    }
    else {
        keyGenerator = KeyGenerator.getInstance(algorithm);
    }

    // For AES?  Use fixed 128 bit key size.
    if (algorithm.equalsIgnoreCase("AES")) {
        keyGenerator.init(128);
    }
    else {
	    if (keySize > 0) {
	      keyGenerator.init(keySize);
	    }
	    else {
	      throw new IllegalArgumentException ("Key size not specified.");
	    }
    }
    return keyGenerator.generateKey();
  }

  /**
   * Generate a crypto key based on the given key specification.
   * @param spec the key specification.
   * @return the generated key.
   * @throws java.security.GeneralSecurityException If any unexpected error occurs while generating the key.
   */
  public SecretKey generateKey(KeySpec spec)  throws GeneralSecurityException {
    if (algorithm == null) {
      throw new IllegalArgumentException ("Algorithm not specified.");
    }
	SecretKeyFactory keyFactory = null;
	if (providerName != null) {
	    keyFactory = SecretKeyFactory.getInstance(algorithm, providerName);
	}
	else {
	    keyFactory = SecretKeyFactory.getInstance(algorithm);
	}
    SecretKey key = keyFactory.generateSecret(spec);
    return key;
  }

  /**
   * Generates a new crypto key according to the criteria provided in this class.
   * @throws Exception any unexpected error occurs.
   */
  public void generate()  throws Exception {
    // Initialize the provider
    Class<?> providerType = Class.forName(providerClass);
    Security.addProvider((Provider) providerType.newInstance());

    // Generate secret key.
    SecretKey key = generateSecretKey();
    keyBytes = key.getEncoded();

    // Encrypt a test message, needed to get alg params.
    EncryptionUtil encryptUtil = new EncryptionUtil(providerClass);
    encryptUtil.setAlgorithm(algorithm);
    encryptUtil.setTransformationParams(transformation);
    encryptUtil.setProvider(providerName);
    encryptUtil.encrypt("T35tStr1ng", key);

    byte[] cipherParams = encryptUtil.getCipherParams();

    // Encode the key and algorithm parameters for persisting in a file.
    encodedKey = new String(Base64.encode(keyBytes));
    encodedAlgorithmParams = new String(Base64.encode(cipherParams),"UTF-8");
  }

  /**
   * @param args the following arguments are supported.
   * -p [provider name]
   * -c [provider class]
   * -a [algorithm name]
   * -t [transformation type]
   * -k [key size]
   * -f [properties file path]
   */
  public static void main(String[] args) {
    try {
      String providerName = "CAMCryptoBC";
      String providerClass = "org.bouncycastle145.jce.provider.BouncyCastleProvider";
      String algorithm = "AES";
      String transformationParams = "AES/CBC/PKCS5Padding";
      int    keySize = 128;
      String file = null;
      for (int i = 0; i < args.length; i += 2) {
          if (args[i].equals("-p")) {
              providerName = args[i+1];
          }
          else if (args[i].equals("-c")) {
              providerClass = args[i+1];
          }
          else if (args[i].equals("-a")) {
              algorithm = args[i+1];
          }
          else if (args[i].equals("-t")) {
              transformationParams = args[i+1];
          }
          else if (args[i].equals("-k")) {
                keySize = Integer.parseInt(args[i+1]);
          }
          else if (args[i].equals("-f")) {
                file = args[i+1];
          }
      }

      EncryptionKeyUtil util = new EncryptionKeyUtil();
      util.setAlgorithm(algorithm);
      util.setKeySize(keySize);
      util.setProviderName(providerName);
      util.setProviderClass(providerClass);
      util.setTransformation(transformationParams);
      util.generate();

    if (file != null) {
        Properties props = new Properties();
        props.put("key", util.getEncodedKey());
        props.put("params", util.getEncodedAlgorithmParams());
        props.store(new FileOutputStream(file), "");
    }
    else {
        System.out.println("key = " + util.getEncodedKey());
        System.out.println("params = " + util.getEncodedAlgorithmParams());
    }
    System.exit(0);
    }
    catch (Exception ex) {
      ex.printStackTrace();
      System.exit(-1);
    }
  }
}
