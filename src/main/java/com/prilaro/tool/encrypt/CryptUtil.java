package com.prilaro.tool.encrypt;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.crypto.KeyGenerator;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

/**
 * The class CryptUtil is a facade class for encrypting/decrypting Strings or
 * properties/XML files.
 * <p>
 */
public class CryptUtil {
	private static String PROVIDER_CLASS = "org.bouncycastle145.jce.provider.BouncyCastleProvider";
	private static String PROVIDER_NAME = "CAMCryptoBC";
	private static String TRIPLE_DES_ALGORITHM = "DESede";
	private static String AES_ALGORITHM = "AES";
	private static String TRANSFORMATION_3DES = "DESede/ECB/PKCS5Padding";
	private static String TRANSFORMATION_AES = "AES/CBC/PKCS5Padding";
	private static String PREFIX_3DES = "{3DES}";
	private static String PREFIX_AES = "{AES}";
	private static String PREFIX_CUSTOM = "{CUST}";
	private static Key defaultKey3DES;
	private static Key defaultKeyAES;
	private static final String KEYSTORE_TYPE = "jceks";
	public static final String KEYSTORE_PROPRTIES_FILE = "keystore.properties";
	private static final SecureRandom RANDOM = new SecureRandom();
	
	static {
		// try to register provider if it's not registered already
		try {
			// The provider class is loaded through the thread's context class loader, while the
			// key resources use this class's own loader.
			ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
			Class c = classLoader.loadClass(PROVIDER_CLASS);
			Security.addProvider((Provider) c.newInstance());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		
		// load default key from resource file
		ClassLoader cl = CryptUtil.class.getClassLoader();
		InputStream is3DesKey = cl.getResourceAsStream("com/prilaro/tool/encrypt/3des-default-key");
		InputStream isAesKey = cl.getResourceAsStream("com/prilaro/tool/encrypt/aes-default-key");
		ObjectInputStream oin3Des = null;
		ObjectInputStream oinAes = null;
		try {
			oin3Des = new ObjectInputStream(is3DesKey);
			oinAes = new ObjectInputStream(isAesKey);
			defaultKey3DES = (Key) oin3Des.readObject();
			defaultKeyAES = (Key) oinAes.readObject();
			oinAes.close();
			oin3Des.close();
			is3DesKey.close();
			is3DesKey = null;
			isAesKey.close();
			isAesKey = null;
			
		} catch (Exception e) {
			System.out.println(e);
			e.printStackTrace();
		}
	}
	
    /**
     * Helper class to encrypt a String value. This method uses the default encryption algorithm and builtin encryption key. 
     *
     * @param value is String object to be encrypted.
     * @return the encrypted String.
     * @throws IOException if error happens during encryption.
     */
    @Deprecated
    public static String encrypt(String value) throws IOException {
    	return encrypt(value, true);
    }

    /**
     * Helper class to encrypt a String value using AES. This method uses the default encryption algorithm and builtin encryption key. 
     *
     * @param value is String object to be encrypted.
     * @return the encrypted String.
     * @throws IOException if error happens during encryption.
     */
    @Deprecated
    public static String encryptWithAES(String value) throws IOException {
		return encryptWithAES(value, true);
    }
       
    /**
     * Helper class to encrypt a String value with Custom Key. This method uses the Custom Key from KeyStore properties file. 
     *
     * @param value is String object to be encrypted.
     * @return the encrypted String.
     * @throws IOException if error happens during encryption.
     */
    public static String encryptWithCustomKey(String value, String KeyStorePropertyFilePath) throws IOException {
    	// Reads, and may rewrite, the key store properties file on each call before encrypting.
    	return encrypt(value, getKeyStoreProperties(KeyStorePropertyFilePath), true);
    }

    /**
     * Helper class to encrypt a String value. This method uses the default encryption algorithm and builtin encryption key. 
     *
     * @param value is String object to be encrypted.
     * @param addPrefix if set so the returned encrypted string will have a prefix indicating
     * the algorithm used e.g. {AES} for AES or {3DES} for Triple DES.
     * @return the encrypted String.
     * @throws IOException if error happens during encryption.
     */
    @Deprecated
    public static String encrypt(String value, boolean addPrefix) throws IOException {
		try {
			EncryptionUtil encUtil = new EncryptionUtil(PROVIDER_CLASS);
			encUtil.setProvider(PROVIDER_NAME);
			encUtil.setTransformationParams(TRANSFORMATION_3DES);
			return encryptAndEncode(encUtil, value, defaultKey3DES, addPrefix);
		} catch (IOException e) {
			throw e;
		} catch (Exception e){
			throw new IOException(e.toString());
		}
    }
    
    /**
     * Helper class to encrypt a String value using AES. This method uses the default encryption algorithm and builtin encryption key. 
     *
     * @param value is String object to be encrypted.
     * @param addPrefix if set so the returned encrypted string will have a prefix indicating
     * the algorithm used e.g. {AES} for AES or {3DES} for Triple DES.
     * @return the encrypted String.
     * @throws IOException if error happens during encryption.
     */
    @Deprecated
    public static String encryptWithAES(String value, boolean addPrefix) throws IOException {
		try {
			EncryptionUtil encUtil = new EncryptionUtil(PROVIDER_CLASS);
			encUtil.setProvider(PROVIDER_NAME);
			encUtil.setTransformationParams(TRANSFORMATION_AES);
			return encryptAndEncode(encUtil, value, defaultKeyAES, addPrefix);
		} catch (IOException e) {
			throw e;
		} catch (Exception e){
			throw new IOException(e.toString());
		}
    }

    /**
     * Method to encrypt a String value.
     *
     * @param value is String object to be encrypted.
     * @param key the cryptographic key.
     * @param addPrefix instructs the encryptor if to add a prefix to the
     * encrypted string e.g. {AES} or {3DES}
     * @return the encrypted String.
     * @throws IOException if error happens during encryption.
     */
    public static String encrypt(String value, Key key, boolean addPrefix) throws IOException {
		try {
			EncryptionUtil encUtil = new EncryptionUtil(PROVIDER_CLASS);
			encUtil.setProvider(PROVIDER_NAME);
			// Any key whose algorithm is not DESede (ignoring case) gets the AES/CBC
			// transformation.
			encUtil.setTransformationParams(key.getAlgorithm().equalsIgnoreCase(TRIPLE_DES_ALGORITHM) ? TRANSFORMATION_3DES : TRANSFORMATION_AES);
			return encryptAndEncode(encUtil, value, key, addPrefix);
		} catch (IOException e) {
			throw e;
		} catch (Exception e){
			throw new IOException(e.toString());
		}
    }
    
    /**
     * Method to encrypt a String value with custom key. Falls back to the
     * builtin AES key if no key can be read from the key store.
     *
     * @param value is String object to be encrypted.
     * @param keyStoreProperties the properties describing the key store and key.
     * @param addPrefix instructs the encryptor if to add a prefix to the
     * encrypted string when the builtin key is used; a custom key always gets {CUST}
     * @return the encrypted String.
     * @throws IOException if error happens during encryption.
     */
        public static String encrypt(String value, Properties keyStoreProperties, boolean addPrefix) throws IOException {
        	try {
        		EncryptionUtil encUtil = new EncryptionUtil(PROVIDER_CLASS);
        		encUtil.setProvider(PROVIDER_NAME);
           		Key key = null;
        		// A key store that cannot be read is only logged here. Encryption then goes on
        		// with the builtin AES key and an {AES} prefix (when addPrefix is set) instead of
        		// {CUST}, so the output still decrypts without the key store.
        		try {
        			key = getKeyFromKeyStore(keyStoreProperties);
        		}catch (Exception e) {
                    System.out.println(e);
                    e.printStackTrace();
        		}
        		
        		if (key != null) {
        			encUtil.setAlgorithm(key.getAlgorithm());
        			if (key.getAlgorithm().equalsIgnoreCase(TRIPLE_DES_ALGORITHM)) {
        				encUtil.setTransformationParams(TRANSFORMATION_3DES);
        			}else {
        				encUtil.setTransformationParams(TRANSFORMATION_AES);
        			}
        			encUtil.setCustomSecurityProvider(true);
        		}
        		else {
        			encUtil.setTransformationParams(TRANSFORMATION_AES);
        			key = defaultKeyAES;
        		}
        		return encryptAndEncode(encUtil, value, key, addPrefix);
        	} catch (IOException e) {
        		throw e;
        	} catch (Exception e){
        		throw new IOException(e.toString());
        	}
        }

    /**
     * Encrypts a file. This method uses the Triple DES algorithm and builtin encryption key.
     *
     * @param fullFilePath is the full path and name of the file.
     * @throws IOException if unable to read the file or to write to it.
     */
    @Deprecated
    public static void encryptFile(String fullFilePath) throws IOException {
		try {
			FileEncryptionUtil fileEncryptionUtil = new FileEncryptionUtil(PROVIDER_CLASS);
	    	fileEncryptionUtil.setProvider(PROVIDER_NAME);
	    	fileEncryptionUtil.setTransformationParams(TRANSFORMATION_3DES);
	    	fileEncryptionUtil.encrypt(fullFilePath, defaultKey3DES);
		} catch (IOException e) {
			throw e;
		} catch (Exception e){
			throw new IOException(e.toString());
		}
    }
    
    /**
     * Encrypts a file. This method uses the AES algorithm and builtin encryption key. 
     *
     * @param fullFilePath is the full path and name of the file.
     * @throws IOException if unable to read the file or to write to it.
     */
    public static void encryptFileWithAES(String fullFilePath) throws IOException {
		try {
			FileEncryptionUtil fileEncryptionUtil = new FileEncryptionUtil(PROVIDER_CLASS);
	    	fileEncryptionUtil.setProvider(PROVIDER_NAME);
	    	fileEncryptionUtil.setTransformationParams(TRANSFORMATION_AES);
	    	fileEncryptionUtil.encrypt(fullFilePath, defaultKeyAES);
		} catch (IOException e) {
			throw e;
		} catch (Exception e){
			throw new IOException(e.toString());
		}
    }

    /**
     * Decrypts a file. This method uses the Triple DES algorithm and builtin encryption key.
     *
     * @param fullFilePath full path and name of the file.
     * @throws IOException if error happens during decryption.
     */
    @Deprecated 
    public static void decryptFile(String fullFilePath) throws IOException {
		try {
			FileEncryptionUtil fileEncryptionUtil = new FileEncryptionUtil(PROVIDER_CLASS);
	    	fileEncryptionUtil.setProvider(PROVIDER_NAME);
	    	fileEncryptionUtil.setTransformationParams(TRANSFORMATION_3DES);
	    	fileEncryptionUtil.decrypt(fullFilePath, defaultKey3DES);
		} catch (IOException e) {
			throw e;
		} catch (Exception e){
			throw new IOException(e.toString());
		}
    }
    
    /**
     * Decrypts a file. This method uses the AES algorithm and builtin encryption key.
     *
     * @param fullFilePath full path and name of the file.
     * @throws IOException if error happens during decryption.
     */
    public static void decryptFileWithAES(String fullFilePath) throws IOException {
		try {
			FileEncryptionUtil fileEncryptionUtil = new FileEncryptionUtil(PROVIDER_CLASS);
	    	fileEncryptionUtil.setProvider(PROVIDER_NAME);
	    	fileEncryptionUtil.setTransformationParams(TRANSFORMATION_AES);
	    	fileEncryptionUtil.decrypt(fullFilePath, defaultKeyAES);
		} catch (IOException e) {
			throw e;
		} catch (Exception e){
			throw new IOException(e.toString());
		}
    }

    /**
     * Performs encryption of specified properties in a property file using the builtin Triple DES key.
     *
     * @param fileName is the full name and path of the properties file.
     * Encryption is done on the actual file.
     * @param propNames is the array of property names to be encrypted.
     * @throws IOException if error happens during encryption.
     */
    @Deprecated
    public static void encryptPropertyFile(String fileName, String[] propNames) throws IOException {
    	encryptPropertyFile(fileName, propNames, defaultKey3DES);
    }
    
    /**
     * Performs encryption of specified properties in a property file using the builtin AES key.
     *
     * @param fileName is the full name and path of the properties file.
     * Encryption is done on the actual file.
     * @param propNames is the array of property names to be encrypted.
     * @throws IOException if error happens during encryption.
     */
    @Deprecated
    public static void encryptPropertyFileWithAES(String fileName, String[] propNames) throws IOException {
    	encryptPropertyFile(fileName, propNames, defaultKeyAES);
    }
    
    /**
     * Loads (and may rewrite, see getKeyStoreProperties) the key store properties file before
     * encrypting the target file.
     */
    public static void encryptPropertyFileWithCustomKey(String fileName, String[] propNames, String KeyStorePropertyFilePath) throws IOException {
    	encryptPropertyFile(fileName, propNames, getKeyStoreProperties(KeyStorePropertyFilePath));
    }

    /**
     * Performs encryption of specified properties in a property file.
     *
     * @param fileName is the full name and path of the properties file.
     * Encryption is done on the actual file.
     * @param propNames is the array of property names to be encrypted.
     * @param key the cryptographic key.
     * @throws IOException if error happens during encryption.
     */
    public static void encryptPropertyFile(String fileName, String[] propNames, Key key) throws IOException {
    	// The file is fully read and closed before anything is encrypted, and it is rewritten only
    	// if at least one value actually changed. Properties.store writes a fresh timestamp
    	// comment and does not keep the file's original comments or order.
    	if (fileName == null || propNames == null || key == null) {
    		throw new IllegalArgumentException("fileName or propNames or key cannot be null.");
    	}
    	
    	File propFile = new File(fileName);

		Properties props = new Properties();
		FileInputStream in = new FileInputStream(propFile);
		props.load(in);  
		try {
			in.close();
		} catch(Exception e) {}
		
		try {
	    	EncryptionUtil encUtil = new EncryptionUtil(PROVIDER_CLASS);
	    	encUtil.setProvider(PROVIDER_NAME);
	    	if (key.getAlgorithm().equalsIgnoreCase(TRIPLE_DES_ALGORITHM)) {
	    		encUtil.setTransformationParams(TRANSFORMATION_3DES);
	    	} else if (key.getAlgorithm().equalsIgnoreCase(AES_ALGORITHM)) {
	    		encUtil.setTransformationParams(TRANSFORMATION_AES);
	    	}
	    	
			boolean propChanged = false;
			String val = null;
			for (int i = 0; i < propNames.length; i++) {
				val = props.getProperty(propNames[i]);
				// Missing and empty properties are skipped, so an empty value never becomes a
				// prefix-only ciphertext.
				if (val != null && val.length() != 0) {
					String encoded = encryptAndEncode(encUtil, val, key, true);
					// An unchanged result means the value was already prefixed. Skipping it keeps
					// a rerun from rewriting the file.
					if (!encoded.equals(val)) {
						props.put(propNames[i], encoded);
						propChanged = true;
					}
				}
			}
				
			if (propChanged) {
				FileOutputStream out = new FileOutputStream(propFile);
				props.store(out, null);
				try {
					out.close();
				} catch (IOException e) {
					throw e;
				} catch(Exception e) {}
			}
		} catch (IOException e) {
			throw e;
		} catch(Exception e) {
			throw new IOException(e.toString());
		}
    }
    
    /**
     * Same as the Key overload, except the key comes from the key store described by
     * keyStoreProperties. Without a key it falls back to the builtin AES key. Key store values
     * become {CUST} and fallback values become {AES}.
     */
    public static void encryptPropertyFile(String fileName, String[] propNames, Properties keyStoreProperties) throws IOException {
    	if (fileName == null || propNames == null || keyStoreProperties == null) {
    		throw new IllegalArgumentException("fileName or propNames or key cannot be null.");
    	}
    	
    	File propFile = new File(fileName);

		Properties props = new Properties();
		FileInputStream in = new FileInputStream(propFile);
		props.load(in);  
		try {
			in.close();
		} catch(Exception e) {}
		
		try {
	    	EncryptionUtil encUtil = new EncryptionUtil(PROVIDER_CLASS);
	    	encUtil.setProvider(PROVIDER_NAME);
	    	Key key = null;
    		try {
    			key = getKeyFromKeyStore(keyStoreProperties);
    		}catch (Exception e) {
                System.out.println(e);
                e.printStackTrace();
    		}
	    		
    		if (key != null) {
    			encUtil.setAlgorithm(key.getAlgorithm());
    			if (key.getAlgorithm().equalsIgnoreCase(TRIPLE_DES_ALGORITHM)) {
    				encUtil.setTransformationParams(TRANSFORMATION_3DES);
    			}else {
    				encUtil.setTransformationParams(TRANSFORMATION_AES);
    			}
    			encUtil.setCustomSecurityProvider(true);
    		}
    		else {
    			encUtil.setTransformationParams(TRANSFORMATION_AES);
    			key = defaultKeyAES;
    		}
	    	
			boolean propChanged = false;
			String val = null;
			for (int i = 0; i < propNames.length; i++) {
				val = props.getProperty(propNames[i]);
				if (val != null && val.length() != 0) {
					String encoded = encryptAndEncode(encUtil, val, key, true);
					if (!encoded.equals(val)) {
						props.put(propNames[i], encoded);
						propChanged = true;
					}
				}
			}
				
			if (propChanged) {
				FileOutputStream out = new FileOutputStream(propFile);
				props.store(out, null);
				try {
					out.close();
				} catch (IOException e) {
					throw e;
				} catch(Exception e) {}
			}
		} catch (IOException e) {
			throw e;
		} catch(Exception e) {
			throw new IOException(e.toString());
		}
    }

    /**
     * Helper method to decrypt a String value. This method uses the default encryption algorithm and builtin encryption key.
     *
     * @param propValue is the String to decrypt.
     * @return the decrypted String.
     * @throws IOException if error happens during decryption.
     */
    public static String decrypt(String propValue) throws IOException {
    	return decrypt(propValue, true);
    }
    
    /**
     * Helper method to decrypt a String value using AES. This method uses the default encryption algorithm and builtin encryption key.
     *
     * @param propValue is the String to decrypt.
     * @return the decrypted String.
     * @throws IOException if error happens during decryption.
     */
    public static String decryptWithAES(String propValue) throws IOException {
    	// Goes straight to the AES key and uses the prefix. A value without {3DES} or {AES} is
    	// returned unchanged.
    	return decrypt(propValue, defaultKeyAES, true);
    }
    
    public static String decryptWithAES(String propValue, boolean hasPrefix) throws IOException {
    	return decrypt(propValue, defaultKeyAES, hasPrefix);
    }
    
    /**
     * Reads, and may rewrite, the key store properties file on each call. Values with {3DES} or
     * {AES} are still decrypted with the builtin keys.
     */
    public static String decryptWithCustomKey(String propValue, String KeyStorePropertyFilePath) throws IOException {
    	return decrypt(propValue, getKeyStoreProperties(KeyStorePropertyFilePath), true);
    }
    
    /**
     * Helper method to decrypt a String value. This method uses the builtin encryption keys. 
     * @param propValue is the String to decrypt.
     * @param hasPrefix tells the method if to use the prefix to decide the
     * key to be used.
     * @return the decrypted String.
     * @throws IOException if error happens during decryption.
     */
    public static String decrypt(String propValue, boolean hasPrefix) throws IOException {
    	// With hasPrefix false there is no marker to go by, so the 3DES key is tried first and
    	// then the AES key. If both fail, the 3DES error is the one thrown. With hasPrefix set and
    	// no {3DES} or {AES} prefix, the value is returned unchanged. propValue must not be null.
    	String decryptedValue = propValue;
    	if (!hasPrefix || propValue.startsWith(PREFIX_3DES)) {
    		try {
    			decryptedValue = decrypt(propValue, defaultKey3DES, hasPrefix);
    		} catch(IOException ioe) {    			
	    		try {
	    			decryptedValue = decrypt(propValue, defaultKeyAES, hasPrefix);
	    		} catch(IOException e) {
	    			throw ioe;
	    		}
    		}
    	} else if (hasPrefix && propValue.startsWith(PREFIX_AES)) {
    		decryptedValue = decrypt(propValue, defaultKeyAES, hasPrefix);
    	}
    	return decryptedValue;
    }
    
    /**
     * Method to decrypt a String value.
     *
     * @param propValue is the String to decrypt.
     * @param key the cryptographic key.
     * @return the decrypted String.
     * @throws IOException if error happens during decryption.
     */
    public static String decrypt(String propValue, Key key) throws IOException {
        return decrypt(propValue, key, true);
    }

    /**
     * Encrypts the "password" attribute of each child of the root element of an XML file
     * using the builtin Triple DES key. The encrypted value keeps the same attribute name.
     *
     * @param fileName is the full path and name of the XML file.
     * @throws IOException if unable to read the XML file or to write to it.
     */
    @Deprecated
    public static void encryptXMLFile(String fileName) throws IOException {
    	encryptXMLFile(fileName, defaultKey3DES);
    }
    
    /**
     * Encrypts the "password" attribute of each child of the root element of an XML file
     * using the builtin AES key. The encrypted value keeps the same attribute name.
     *
     * @param fileName is the full path and name of the XML file.
     * @throws IOException if unable to read the XML file or to write to it.
     */
    public static void encryptXMLFileWithAES(String fileName) throws IOException {
    	encryptXMLFile(fileName, defaultKeyAES);
    }
    
    /**
     * Encrypts the "password" attribute of each child of the root element of an XML file.
     * The encrypted value keeps the same attribute name.
     *
     * @param fileName is the full name and path of the XML file.
     * @param key the cryptographic key.
     * @throws IOException if unable to read the XML file or to write to it.
     */
    public static void encryptXMLFile(String fileName, Key key) throws IOException {
    	// Only the "password" attribute of direct children of the root is handled. Deeper elements
    	// and other attributes are left as they are.
    	if (fileName == null || key == null) {
    		throw new IllegalArgumentException("fileName or key cannot be null.");
    	}

    	String propName = "password";
        String propValue = null;
        String encoded = null;
    	boolean propChanged = false;

    	try {
	    	EncryptionUtil encUtil = new EncryptionUtil(PROVIDER_CLASS);
	    	encUtil.setProvider(PROVIDER_NAME);
	    	if (key.getAlgorithm().equalsIgnoreCase(TRIPLE_DES_ALGORITHM)) {
	    		encUtil.setTransformationParams(TRANSFORMATION_3DES);
	    	} else if (key.getAlgorithm().equalsIgnoreCase(AES_ALGORITHM)) {
	    		encUtil.setTransformationParams(TRANSFORMATION_AES);
	    	}

			SAXReader reader = new SAXReader();
			// do not resolve external entities or DTDs
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			Document doc = reader.read(fileName);
			Element root = doc.getRootElement();
			Element child;
			List children = root.elements();
			for (Iterator it = children.iterator(); it.hasNext();) {
			    child = (Element)it.next();
			    propValue = child.attributeValue(propName);
			    if (propValue != null) {
			        encoded = encryptAndEncode(encUtil, propValue, key, true);
			        if (!encoded.equals(propValue)) {
			        	// addAttribute with an existing name replaces that attribute's value in
			        	// place.
			        	child.addAttribute(propName, encoded);
			        	propChanged = true;
			        }
			        propValue = null;
			    }
			}
	
			// The file is rewritten only when at least one attribute changed, so a second run
			// leaves the file untouched.
			if (propChanged) {
	            XMLWriter writer = new XMLWriter(new FileWriter(fileName));
	            writer.write(doc);
	            writer.flush();
	            writer.close();
			}
    	} catch (IOException e) {
    		throw e;
    	} catch(Exception e) {
    		throw new IOException(e.toString());
    	}
    }
    
    /**
     * keyBytes must hold a Java-serialized Key. An unknown class gives null, while stream errors
     * propagate as IOException.
     */
    public static Key getKeyFromBytes(byte[] keyBytes) throws IOException {
    	Key key = null;
   		try {
    		ByteArrayInputStream keyArrayStream = new ByteArrayInputStream(keyBytes);
    		ObjectInputStream keyObjectStream = new ObjectInputStream(keyArrayStream);
    		key = (Key) keyObjectStream.readObject();

    	}
    	catch (ClassNotFoundException cnfe) {
    	}
    	return key;
    }
    
    /**
     * A null provider uses the default provider lookup. AES keys are fixed at 128 bits, and other
     * algorithms keep the generator's default size.
     */
    public static Key generateKey(String algorithm, String provider) throws Exception {
		KeyGenerator keyGenerator = null;
    	if (provider == null) {
    		keyGenerator = KeyGenerator.getInstance(algorithm);
    	} else {
    		keyGenerator = KeyGenerator.getInstance(algorithm, provider);
    	}
    	if (algorithm.equalsIgnoreCase(AES_ALGORITHM)) {
    		keyGenerator.init(128);
    	}
    	Key key = keyGenerator.generateKey();
    	return key;
    }
    
    /**
     * Helper method to get key from the keyStore. 
     * @param keyStoreProperties the properties describing the key store and key.
     * @return custom key from keystore, or null if no key store path is given.
     */
    private static Key getKeyFromKeyStore(Properties keyStoreProperties) throws KeyStoreException, FileNotFoundException,
			IOException, NoSuchAlgorithmException, CertificateException, UnrecoverableKeyException {
		Key key = null;
		char[] keyPassword = null;
		char[] storePassword = null;
		
		String keyStoreFile = (String) keyStoreProperties.get("keystore.path");
		// With no keystore.path the result is null, and the encrypt paths then fall back to the
		// builtin AES key. A missing password property is passed to the key store as null.
		if (keyStoreFile != null) {
    		String keyAlias = (String) keyStoreProperties.get("key.alias");

    		String rawKeyPassword = (String) keyStoreProperties.get("key.password");
            if (rawKeyPassword != null) {
            	keyPassword = decryptWithAES(rawKeyPassword).toCharArray();	
            }
            
    		String rawStorePassword = (String) keyStoreProperties.get("store.password");
            if (rawStorePassword != null) {
            	storePassword = decryptWithAES(rawStorePassword).toCharArray();
            }

            KeyStore keystore = KeyStore.getInstance(KEYSTORE_TYPE);

            FileInputStream fis = new FileInputStream(keyStoreFile);
            keystore.load(fis, storePassword);
            fis.close();

			// KeyStore.getKey returns null when the alias names no key entry, and that null gets
			// the same fallback as a missing store.
			key = keystore.getKey(keyAlias, keyPassword);
		}
		return key;
	}
    
    /**
     * Helper method to load the KeyStore properties file, encrypting its passwords first if the file is writable. 
     * @param KeyStorePropertyFilePath the path of the KeyStore properties file.
     * @return the loaded properties, empty if the file is missing or unreadable.
     */
    private static Properties getKeyStoreProperties(String KeyStorePropertyFilePath) {
    	FileInputStream in = null;
		Properties keyStoreProperties = new Properties();
		// Any failure is only logged. The caller then gets an empty or partly filled Properties,
		// and with no keystore.path getKeyFromKeyStore returns null.
		try {
			File propFile = new File(KeyStorePropertyFilePath);
			if (propFile.exists()) {
				if (propFile.canWrite()) {
					String[] PROP_NAMES = { "store.password", "key.password" };
					encryptPropertyFileWithAES(KeyStorePropertyFilePath, PROP_NAMES);
				}
				in = new FileInputStream(propFile);
				keyStoreProperties.load(in);
			}
		} catch (Exception e) {
					System.out.println(e);
					e.printStackTrace();
		} finally {
    		try {
    			if (in != null) {
    				in.close();
    			}
    		}catch (IOException ioe) {}
		}
		return keyStoreProperties;
    }
    
    /**
     * Token is username + "@" + 16 characters from A-Z and 0-9. It starts with the current time in
     * milliseconds written in base 36 with that alphabet (A=0 ... Z=25, 0=26 ... 9=35), followed
     * by random characters up to 16.
     */
    public static String createSecurityToken(String username) {
		String template = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
		String s = "";

		// convert the time to base 36
		long time = System.currentTimeMillis();
		int len = 0;
		// Digits are produced least significant first and prepended. For example, 1295 = 35*36 +
		// 35 gives "99", and 14 random characters follow. If time is zero, all 16 characters are
		// random.
		while (time >= 1) {
			int m = (int) (time % template.length());
			time /= template.length();
			s = template.charAt(m) + s;
			len++;
		}
		
		// add random suffix until key is 16 characters long
		for (int i = len; i < 16; i++) {
			int j = RANDOM.nextInt(template.length());
			s += template.charAt(j);
		}
		
		// append key to username
		String token = username + "@" + s;
		return token;
	}

	/**
	 * Splits at the last "@". The key part never contains "@", so usernames that contain "@" come
	 * back whole. A token without "@" is returned whole as the username.
	 */
	public static String parseUsernameFromSecurityToken(String token) {
        String username = token;
        int loc = token.lastIndexOf("@");
        if (loc != -1) {
        	username = token.substring(0, loc);
        }
		return username;
	}
    
	/**
	 * A token without "@" yields an empty key.
	 */
	public static String parseKeyFromSecurityToken(String token) {
        String key = "";
		int loc = token.lastIndexOf("@");
        if (loc != -1) {
        	key = token.substring(loc + 1, token.length());
        }
		return key;
	}
    
    /**
     * Central encoder for every encrypt path. A value that already starts with {3DES}, {AES} or
     * {CUST} is returned unchanged, so running the property, XML or key store password encryption
     * again over a file leaves already encrypted values alone.
     */
    private static String encryptAndEncode(EncryptionUtil encUtil, String value, Key key, boolean addPrefix) throws Exception {
		String encoded = null;
    	if (value.startsWith(PREFIX_3DES) || value.startsWith(PREFIX_AES) || value.startsWith(PREFIX_CUSTOM)) {
    		encoded = value;
    	} else {
    		// The custom-provider flag is set only by the key store paths. Those outputs always
    		// get {CUST}, whatever addPrefix says, because decrypt(String, Properties, boolean)
    		// uses that prefix to know it must read the key store.
    		if (!encUtil.isCustomSecurityProvider()) {
	    		// Without the custom flag, the key's own algorithm picks the prefix: {AES} for
	    		// "AES", {3DES} for "DESede", compared without regard to case.
	    		if (key.getAlgorithm().equalsIgnoreCase(AES_ALGORITHM)) {
	        		byte[] encData = encUtil.encrypt(value, key);
					encoded = new String(Base64.encodeURLSafe(encData), "utf-8");
	    			if (addPrefix) {
	    				encoded = PREFIX_AES + encoded;
	    			}
	    		} else if (key.getAlgorithm().equalsIgnoreCase(TRIPLE_DES_ALGORITHM)) {
	        		byte[] encData = encUtil.encrypt(value, key);
					encoded = new String(Base64.encodeURLSafe(encData), "utf-8");
	    			if (addPrefix) {
	    				encoded = PREFIX_3DES + encoded;
	    			}
	    		}
    		} else {
        		byte[] encData = encUtil.encrypt(value, key);
				encoded = new String(Base64.encodeURLSafe(encData), "utf-8");
				encoded = PREFIX_CUSTOM + encoded;
    		}
    	}
    	
   		return encoded;
    }

    /**
     * Method to decrypt a String value.
     *
     * @param propValue is the String to decrypt.
     * @param key the cryptographic key.
     * @param hasPrefix tells the method if to use the prefix to decide the
     * key to be used.
     * @return the decrypted String.
     * @throws IOException if error happens during decryption.
     */
    public static String decrypt(String propValue, Key key, boolean hasPrefix) throws IOException {
    	String propVal = null;
    	if (propValue == null) {
    		throw new IllegalArgumentException("propValue cannot be null.");
    	}
    	if (key == null) {
    		throw new IllegalArgumentException("key cannot be null.");
    	}
    	
    	// With hasPrefix set, only {3DES} and {AES} count as encrypted. Anything else, {CUST}
    	// values included, is returned unchanged.
    	if (hasPrefix) {
	    	if (!propValue.startsWith(PREFIX_3DES) && !propValue.startsWith(PREFIX_AES)) {
	    		return propValue;
	    	}
    	}
    	
    	try {
    		EncryptionUtil encUtil = new EncryptionUtil(PROVIDER_CLASS);
    		encUtil.setProvider(PROVIDER_NAME);
	    	// Either the prefix or the key's algorithm selects 3DES. When hasPrefix is false, only
	    	// the key's algorithm decides and the whole string is decoded as Base64.
	    	if ((hasPrefix && propValue.startsWith(PREFIX_3DES)) || key.getAlgorithm().equalsIgnoreCase(TRIPLE_DES_ALGORITHM)) {
	    		encUtil.setTransformationParams(TRANSFORMATION_3DES);
	    		if (hasPrefix) {
	    			propVal = propValue.substring(PREFIX_3DES.length());
	    		} else {
	    			propVal = propValue;
	    		}
	    		byte[] decoded = Base64.decode(propVal.getBytes("utf-8"));
	            byte[] decData = encUtil.decrypt(decoded, key);
	    		return new String(decData, "utf-8");
	    	} else if ((hasPrefix && propValue.startsWith(PREFIX_AES)) || key.getAlgorithm().equalsIgnoreCase(AES_ALGORITHM)) {
	    		encUtil.setTransformationParams(TRANSFORMATION_AES);
	    		if (hasPrefix) {
	    			propVal = propValue.substring(PREFIX_AES.length());
	    		} else {
	    			propVal = propValue;
	    		}
	    		byte[] decoded = Base64.decode(propVal.getBytes("utf-8"));
	            byte[] decData = encUtil.decrypt(decoded, key);
	    		return new String(decData, "utf-8");
	    	}
    	} catch (IOException e) {
    		throw e;
    	} catch(Exception e) {
    		throw new IOException(e.toString());
    	}
    	return "";
    }
    
    public static String decrypt(String propValue, Properties keyStoreProperties, boolean hasPrefix) throws IOException {
    	String propVal = null;
    	if (propValue == null) {
    		throw new IllegalArgumentException("propValue cannot be null.");
    	}
    	if (keyStoreProperties == null) {
    		throw new IllegalArgumentException("key cannot be null.");
    	}
    	
    	// With hasPrefix set, a value with none of the three prefixes is taken to be plain text
    	// and returned unchanged.
    	if (hasPrefix) {
	    	if (!propValue.startsWith(PREFIX_3DES) && !propValue.startsWith(PREFIX_AES) && !propValue.startsWith(PREFIX_CUSTOM)) {
	    		return propValue;
	    	}
    	}
    	
    	try {
    		EncryptionUtil encUtil = new EncryptionUtil(PROVIDER_CLASS);
    		encUtil.setProvider(PROVIDER_NAME);
	    	// {3DES} and {AES} values are always decrypted with the builtin keys, whatever the key
	    	// store holds. Only {CUST} reads the key store.
	    	if (hasPrefix && propValue.startsWith(PREFIX_3DES)) {
	    		encUtil.setTransformationParams(TRANSFORMATION_3DES);
	    		if (hasPrefix) {
	    			propVal = propValue.substring(PREFIX_3DES.length());
	    		} else {
	    			propVal = propValue;
	    		}
	    		byte[] decoded = Base64.decode(propVal.getBytes("utf-8"));
	            byte[] decData = encUtil.decrypt(decoded, defaultKey3DES);
	    		return new String(decData, "utf-8");
	    	} else if (hasPrefix && propValue.startsWith(PREFIX_AES)) {
	    		encUtil.setTransformationParams(TRANSFORMATION_AES);
	    		if (hasPrefix) {
	    			propVal = propValue.substring(PREFIX_AES.length());
	    		} else {
	    			propVal = propValue;
	    		}
	    		byte[] decoded = Base64.decode(propVal.getBytes("utf-8"));
	            byte[] decData = encUtil.decrypt(decoded, defaultKeyAES);
	    		return new String(decData, "utf-8");
	    	} else if (hasPrefix && propValue.startsWith(PREFIX_CUSTOM)) {
        		Key key = null;
        		try {
        			key = getKeyFromKeyStore(keyStoreProperties);
        		}catch (Exception e) {
                    System.out.println(e);
                    e.printStackTrace();
        		}
        		
        		// Unlike encryption, decryption with {CUST} has no fallback. The key store must
        		// give a key, or this fails.
        		if (key == null) {
        			throw new IOException("No custom key could be read from the key store.");
        		}
        		
	    		encUtil.setAlgorithm(key.getAlgorithm());
	    		if (key.getAlgorithm().equalsIgnoreCase(TRIPLE_DES_ALGORITHM)) {
	    			encUtil.setTransformationParams(TRANSFORMATION_3DES);
	    		} else {
	    			encUtil.setTransformationParams(TRANSFORMATION_AES);
	    		}
	    		propVal = propValue.substring(PREFIX_CUSTOM.length());
	    		byte[] decoded = Base64.decode(propVal.getBytes("utf-8"));
	            byte[] decData = encUtil.decrypt(decoded, key);
	    		return new String(decData, "utf-8");
	    	}
    	} catch (IOException e) {
    		throw e;
    	} catch(Exception e) {
    		throw new IOException(e.toString());
    	}
    	return "";
    }

    /**
     * Argument layout: when the second argument is "AES", the operand is the third argument.
     * Otherwise the second argument is the operand and the 3DES or prefix-based variant is used.
     * The exit status is 0 unless something was thrown; missing arguments make it 1, but an
     * unknown option still exits 0.
     */
    public static void main(String[] args) {
    	int status = 1;
    	// extract any options
    	try {
    		if (args[0].equals("-k")) {
    			if (args[1].equalsIgnoreCase(AES_ALGORITHM)) {
	    			Key k = generateKey(AES_ALGORITHM, PROVIDER_NAME);
	    			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(args[2]));
	    		    out.writeObject(k);
	    		    out.close();
	    		    System.out.println("Encrypted key saved in file \"" + args[2] + "\"");
    			} else {
	    			// Without "AES" a DESede key is generated and written to the path in the
	    			// second argument.
	    			Key k = generateKey(TRIPLE_DES_ALGORITHM, PROVIDER_NAME);
	    			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(args[1]));
	    		    out.writeObject(k);
	    		    out.close();
	    		    System.out.println("Encrypted key saved in file \"" + args[1] + "\"");
    			} 			
        	} else if (args[0].equals("-e")) {
    			if (args[1].equalsIgnoreCase(AES_ALGORITHM)) {
                	String text = args[2];
                	String encText = encryptWithAES(text);
                	System.out.println(encText);
    			} else {
                	String text = args[1];
                	String encText = encrypt(text);
                	System.out.println(encText);
    			}
    		} else if (args[0].equals("-d")) {
    			if (args[1].equalsIgnoreCase(AES_ALGORITHM)) {
                	String encText = args[2];
                	// Despite the AES option, decrypt(String) chooses the key from the value's
                	// prefix.
                	String text = decrypt(encText);
                	System.out.println(text);
    			} else {
                	String encText = args[1];
                	// Uses keystore.properties relative to the working directory. That file may be
                	// rewritten with its passwords encrypted.
                	String text = decryptWithCustomKey(encText, KEYSTORE_PROPRTIES_FILE);
                	System.out.println(text);
    			}
    		} else if (args[0].equals("-ex")) {
    			if (args[1].equalsIgnoreCase(AES_ALGORITHM)) {
                	String fullFilePath = args[2];
        			encryptXMLFileWithAES(fullFilePath);
                	System.out.println("Done encrypting " + "Framework Generator file ");
    			} else {
                	String fullFilePath = args[1];
        			encryptXMLFile(fullFilePath);
                	System.out.println("Done encrypting " + "Framework Generator file ");
    			}
    		} else if (args[0].equals("-ef")) {
    			if (args[1].equalsIgnoreCase(AES_ALGORITHM)) {
                	String fullFilePath = args[2];
                	encryptFileWithAES(fullFilePath);     
                	System.out.println("Done encrypting  file: " + fullFilePath);
    			} else {
                	String fullFilePath = args[1];                 	
                	encryptFile(fullFilePath);     
                	System.out.println("Done encrypting  file: " + fullFilePath);
    			}
    		} else if (args[0].equals("-df")) {
    			if (args[1].equalsIgnoreCase(AES_ALGORITHM)) {
                	String fullFilePath = args[2];
                	decryptFileWithAES(fullFilePath);     
                	System.out.println("Done decrypting  file: " + fullFilePath);
    			} else {
                	String fullFilePath = args[1];
                	decryptFile(fullFilePath);     
                	System.out.println("Done decrypting  file: " + fullFilePath);
    			}
    		} else if (args[0].equals("-eck")) {
            	String fullFilePath = args[1];
            	String text = args[2];
            	String encText = encryptWithCustomKey(text, fullFilePath);
            	System.out.println("Done encrypting text with Custom Key: " + encText);
    		} else if (args[0].equals("-dck")) {
            	String fullFilePath = args[1];
            	String encText = args[2];
            	String text = decryptWithCustomKey(encText, fullFilePath);
               	System.out.println("Done decrypting text with Custom Key: " + text);
    		} else if (args[0].equals("-eall")) {
            	String fullFilePath = args[1];
            	String text = args[2];
            	String encText = encryptWithCustomKey(text, fullFilePath);
            	System.out.println("Done encrypting text with Custom Key: " + encText);
               	encText = encryptWithAES(text);
            	System.out.println("Done encrypting text with AES: " + encText);
               	encText = encrypt(text);
            	System.out.println("Done encrypting text with 3DES: " + encText);
            }
    		status = 0;
    	} catch (Throwable t) {
            t.printStackTrace();
        } finally {
        	// Runs on both success and failure, so the process always ends here with the computed
        	// status.
        	System.exit(status);
        }
   }
}
