package com.prilaro.tool.encrypt;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.Provider;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

/**
 * This class encrypts and decrypts data.
 * 
 * Supports:
 * - Use of a custom transformation type (e.g. "AES/CBC/PKCS5Padding")
 * - Use of AES key and IV
 */
public class EncryptionUtil {
	private String IV = "kyIHYA69n6vPQzTw";
	
	private static String TRIPLE_DES_ALGORITHM = "DESede";
	private static String AES_ALGORITHM = "AES";
	
  private String transformationParams;
  private String providerName;
  private String algorithmName;
  private byte[] algorithmParams;
  private Cipher cipher = null;
  private static String lastUsedProvider = null;
  private boolean isCustomSecurityProvider = false;

  /**
   * Register the specified provider.
   * @param providerClassName the provider class name.
   */
  public EncryptionUtil(String providerClassName) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
    // Add the provider to the list of providers
    if ((providerClassName != null) &&
        ((lastUsedProvider == null) || (!lastUsedProvider.equals(providerClassName)))) {
      Class<?> providerType = Class.forName(providerClassName);
      Security.addProvider((Provider) providerType.newInstance());
      lastUsedProvider = providerClassName;
    }
  }

  /**
   * Specify the transformation parameters used to encrypt data.
   * @param transformationParams the transformation parameters.
   */
  public void setTransformationParams(String transformationParams) {
    this.transformationParams = transformationParams;
  }

  /**
   * Specify the algorithm used to encrypt data.
   * This setting is ignored if the TransformationParams are specified.
   * @param algorithmName the algorithm.
   */
  public void setAlgorithm(String algorithmName) {
    this.algorithmName = algorithmName;
  }

  /**
   * Specify the provider used to encrypt data.
   * @param providerName the provider.
   */
  public void setProvider(String providerName) {
    this.providerName = providerName;
  }

  /**
   * Specify the algorithm parameter data used to encrypt data.
   * @param algorithmParams the algorithm params.
   */
  public void setAlgorithmParams(byte[] algorithmParams) {
    this.algorithmParams = algorithmParams;
  }

  /**
   * @return Is Custom Security Provider 
   */
  public boolean isCustomSecurityProvider() {
    return isCustomSecurityProvider;
  }

  /**
   * Set Custom Security Provider
   * @param isCustomSecurityProvider Custom Security Provider
   */
  public void setCustomSecurityProvider(boolean isCustomSecurityProvider) {
    this.isCustomSecurityProvider = isCustomSecurityProvider;
  }

  /**
   * Performs encryption operation.
   * @param data the input string.
   * @param key the secret key to use.
   * @return the encrypted data.
   * @throws java.lang.ClassNotFoundException
   * If the crypto class used by this method is not found.
   * @throws java.io.IOException
   * If an I/O error occurs.
   * @throws java.security.GeneralSecurityException
   * If necessary algorithm parameters have not been specified or the cipher fails.
   */
  public byte[] encrypt (String data, Key key)
    throws ClassNotFoundException, IOException, GeneralSecurityException {
	  
	// Determine the transformation to use for this cipher.
    String cipherTrans = null;
    if (transformationParams != null) {
      cipherTrans = transformationParams;
    }
    else if (algorithmName != null) {
      cipherTrans = algorithmName;
    }
    else {
      throw new IllegalArgumentException("Transformation or algorithm not specified.");
    }

    // Get the cipher for the transformation.
    if (providerName != null) {
      cipher = Cipher.getInstance(cipherTrans, providerName);
    }
    else {
      cipher = Cipher.getInstance(cipherTrans);
    }

    // Initialize the algorithm parameters if specified.
    AlgorithmParameters algorithmParameters = null;
    if (algorithmParams != null) {
      if (providerName != null) {
        algorithmParameters = AlgorithmParameters.getInstance(algorithmName, providerName);
      }
      else {
        algorithmParameters = AlgorithmParameters.getInstance(algorithmName);
      }
      algorithmParameters.init(algorithmParams);
    }
    
    // 3DES keys use the supplied algorithm parameters, AES keys use the fixed IV.
    if (key.getAlgorithm().equalsIgnoreCase(TRIPLE_DES_ALGORITHM)) {
    	cipher.init(Cipher.ENCRYPT_MODE, key, algorithmParameters);
    } else if (key.getAlgorithm().equalsIgnoreCase(AES_ALGORITHM)) {
    	cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(IV.getBytes("UTF-8")));
    }

    // Encode the specified string
    byte[] outputBytes = cipher.doFinal(data.getBytes("UTF8"));

    return outputBytes;
  }

  /**
   * Performs decryption operation.
   * @param data the encrypted data.
   * @param key the secret key to use.
   * @return the decrypted data.
   * @throws java.lang.ClassNotFoundException
   * If the crypto class used by this method is not found.
   * @throws java.io.IOException
   * If an I/O error occurs.
   * @throws java.security.GeneralSecurityException
   * If necessary algorithm parameters have not been specified or the cipher fails.
   */
  public byte[] decrypt (byte[] data, Key key)
    throws ClassNotFoundException, IOException, GeneralSecurityException {
	  
	// Determine the transformation to use for this cipher.
    String cipherTrans = null;
    if (transformationParams != null) {
      cipherTrans = transformationParams;
    }
    else if (algorithmName != null) {
      cipherTrans = algorithmName;
    }
    else {
      throw new IllegalArgumentException("Transformation or algorithm not specified.");
    }

    // Get the cipher for the transformation.
    if (providerName != null) {
      cipher = Cipher.getInstance(cipherTrans, providerName);
    }
    else {
      cipher = Cipher.getInstance(cipherTrans);
    }

    // Initialize the algorithm parameters if specified.
    AlgorithmParameters algorithmParameters = null;
    if (algorithmParams != null) {
      if (providerName != null) {
        algorithmParameters = AlgorithmParameters.getInstance(algorithmName, providerName);
      }
      else {
        algorithmParameters = AlgorithmParameters.getInstance(algorithmName);
      }
      algorithmParameters.init(algorithmParams);
    }
    
    // 3DES keys use the supplied algorithm parameters, AES keys use the fixed IV.
    if (key.getAlgorithm().equalsIgnoreCase(TRIPLE_DES_ALGORITHM)) {
    	cipher.init(Cipher.DECRYPT_MODE, key, algorithmParameters);
    } else if (key.getAlgorithm().equalsIgnoreCase(AES_ALGORITHM)) {
    	cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(IV.getBytes("UTF-8")));
    }

    // Decode the specified data.
    byte[] outputBytes = cipher.doFinal(data);

    return outputBytes;
  }

  /**
   * @return the encoded parameters of the last used cipher,
   * or null if no cipher has been used yet.
   * @throws java.lang.Exception If an unexpected error occurs.
   */
  public byte[] getCipherParams () throws Exception {

    if (cipher == null) {
      return null;
    }

    AlgorithmParameters cipherParams = cipher.getParameters();
    return cipherParams.getEncoded();
  }
}
