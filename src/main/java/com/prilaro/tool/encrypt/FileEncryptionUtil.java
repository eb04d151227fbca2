package com.prilaro.tool.encrypt;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.Key;
import java.security.Provider;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

/**
 * This class encrypts and decrypts file contents.  
 * 
 * Supports:
 * - Use of a custom transformation type (e.g. "AES/CBC/PKCS5Padding")
 * - Use of AES key and IV
 */
public class FileEncryptionUtil {
	/**
	 * The AES IV is the UTF-8 bytes of this 16-character string, giving the 16 bytes AES requires.
	 * Both encrypt and decrypt use the same value, so a file encrypted here decrypts here.
	 */
	private String IV = "kyIHYA69n6vPQzTw";
	
	private static String TRIPLE_DES_ALGORITHM = "DESede";
	private static String AES_ALGORITHM = "AES";

  private String transformationParams;
  private String providerName;
  private String algorithmName;
  private byte[] algorithmParams;
  private Cipher cipher = null;

  /**
   * Register the specified provider.
   * @param providerClassName the provider class name.
   */
  public FileEncryptionUtil(String providerClassName)
    throws ClassNotFoundException, InstantiationException, IllegalAccessException {
    // Add the provider to the list of providers
    if (providerClassName != null) {
      Class<?> providerType = Class.forName(providerClassName);
      // Security.addProvider appends the provider at the lowest preference and ignores a provider
      // already installed under the same name. Without setProvider, Cipher.getInstance may
      // therefore choose another provider first.
      Security.addProvider((Provider) providerType.newInstance());
    }
  }

  /**
   * Encrypts the contents of the specified file.
   * @param file the file to encrypt.
   * @param key the encryption secret key.
   * @throws java.io.IOException If an I/O error occurs.
   */
  public void encrypt (String file, Key key) throws IOException {
    try {
		
	  // Determine the transformation to use for this cipher.
      String cipherTrans = null;
      // transformationParams takes precedence, and algorithmName is used only when no
      // transformation was set.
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
        // The cipher field is replaced on every call, so one instance should not process two files
        // at the same time.
        cipher = Cipher.getInstance(cipherTrans, providerName);
      }
      else {
        cipher = Cipher.getInstance(cipherTrans);
      }

      // Initialize the algorithm parameters if specified.
      AlgorithmParameters algorithmParameters = null;
      if (algorithmParams != null) {
        if (providerName != null) {
          // Parameters are looked up by algorithmName even when transformationParams chose the
          // transformation. algorithmName must therefore be set whenever algorithmParams is.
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


      // The existing plain file is backed up temporarily so the encrypted
      // contents can be written to the original path.
      String tmpFileName = file + "_tmp";
      // FileCopy.copy leaves an existing target untouched. Without this delete, a stale "_tmp"
      // file would be read instead of the current contents.
      new File(tmpFileName).delete();
      FileCopy.copy(file, tmpFileName);

      // Persist encrypted file in the original path.
      InputStream inputStream =
          new FileInputStream(tmpFileName);
      // Opening this stream truncates the original file. From here on, the only complete input is
      // the "_tmp" copy.
      DataOutputStream dataOutputStream =
          new DataOutputStream(new FileOutputStream(file));
      transform(inputStream, dataOutputStream, cipher);

      // Close all streams.
      inputStream.close();
      dataOutputStream.close();

      // Finally delete the backup.
      File tmpFile = new File(tmpFileName);
      // This point is reached only on success. After any failure, the "_tmp" copy stays on disk.
      tmpFile.delete();

    }
    catch(IOException ex) {
      throw ex;
    }
    catch(Exception ex) {
      throw new IOException(ex.toString());
    }
  }

  /**
   * Decrypts the contents of the specified file.
   * @param file the file to decrypt.
   * @param key the decryption secret key.
   * @throws java.io.IOException If an I/O error occurs.
   */
  public void decrypt (String file, Key key) throws IOException {
    try {
		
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
      
            
      // The existing encrypted file is backed up temporarily so the decrypted
      // contents can be written to the original path.
      String tmpFileName = file + "_tmp";
      // A leftover "_tmp" file must be removed first, or FileCopy.copy would skip it and stale
      // bytes would be decrypted.
      new File(tmpFileName).delete();
      FileCopy.copy(file, tmpFileName);

      // Persist decrypted file in the original path.
      DataInputStream dataInputStream =
          new DataInputStream(new FileInputStream(tmpFileName));
      OutputStream dataOutputStream =
          new FileOutputStream(file);
      transform(dataInputStream, dataOutputStream, cipher);

      // Close all streams.
      dataInputStream.close();
      dataOutputStream.close();

      // Finally delete the backup.
      File tmpFile = new File(tmpFileName);
      tmpFile.delete();
    }
    catch(IOException ex) {
      throw ex;
    }
    catch(Exception ex) {
      throw new IOException(ex.toString());
    }
  }

  /**
   * Transforms an input stream based on the specified cipher.  All bytes from the
   * inputstream are encoded by the cipher and the encoded bytes are written to
   * the output stream.
   * @param src the source input stream.
   * @param dst the output stream.
   * @param cipher the cipher algorithm to use when transforming the stream contents.
   * @throws java.io.IOException If an I/O error occurs.
   */
  private void transform (InputStream src, OutputStream dst, Cipher cipher) throws IOException {
    try {
      int blockSize = cipher.getBlockSize();
      // The output buffer holds exactly one update call's output for a single input block.
      int outputSize = cipher.getOutputSize(blockSize);
      byte[] inBytes = new byte[blockSize];
      byte[] outBytes = new byte[outputSize];
      int inLength = 0;
      boolean moreBytes = true;
      while (moreBytes) {
        inLength = src.read(inBytes);
        // Any read shorter than a full block, not only end of stream, is taken as the last chunk
        // and handed to doFinal.
        if (inLength == blockSize) {
          int outLength = cipher.update(inBytes, 0, blockSize, outBytes);
          dst.write(outBytes, 0, outLength);
        }
        else {
          moreBytes = false;
        }
      }
      // At end of stream read returns -1, so doFinal runs with no extra input. For example, 40
      // bytes under AES/CBC/PKCS5Padding give two 16-byte updates, then 8 bytes to doFinal, for 48
      // output bytes.
      if (inLength > 0) {
        outBytes = cipher.doFinal(inBytes, 0, inLength);
      }
      else {
        outBytes = cipher.doFinal();
      }
      dst.write(outBytes);
    }
    catch(IOException ex) {
      throw ex;
    }
    catch(Exception ex) {
      throw new IOException(ex.toString());
    }
  }

  /**
   * Specify the transformation parameters used to encrypt data.
   * @param transformationParams the Transformation parameters.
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

  /*
   * Specify the algorithm parameter data used to encrypt data.
   * @param algorithmParams the algorithm params.
   */
  public void setAlgorithmParams(byte[] algorithmParams) {
      this.algorithmParams = algorithmParams;
  }
}
