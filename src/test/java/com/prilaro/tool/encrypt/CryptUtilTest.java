/*
 * Exercises CryptUtil's encryption in memory and on files in a temporary folder, checking each
 * result by decrypting it again. Encrypted values carry a prefix naming the key kind: {AES},
 * {3DES} or {CUST}. When a file is encrypted, the tests expect values that already have a prefix
 * to stay as they are. The builtin keys need no setup, while the custom key comes from a JCEKS key
 * store described by a properties file, whose two passwords CryptUtil rewrites in encrypted form.
 * One test also runs CryptUtil's main method in a child JVM and checks its printed output and exit
 * code.
 */
package com.prilaro.tool.encrypt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Key;
import java.security.KeyStore;
import java.util.List;
import java.util.Properties;

import javax.crypto.SecretKey;

import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Tests the jobs of CryptUtil through the public methods that its main method calls.
 */
public class CryptUtilTest {

    /**
     * Each test gets a fresh folder that is deleted afterwards, so files written by one test never
     * reach another.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A generated key read back from its serialized bytes decrypts what it encrypted. */
    @Test
    public void generatedKeysEncryptAndDecrypt() throws Exception {
        assertRoundTrip("AES", "{AES}");
        assertRoundTrip("DESede", "{3DES}");
    }

    private void assertRoundTrip(String algorithm, String prefix) throws Exception {
        // The key goes through Java serialization and getKeyFromBytes, and the key read back must
        // equal the generated one before it is used.
        Key generated = CryptUtil.generateKey(algorithm, "CAMCryptoBC");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(generated);
        }
        Key key = CryptUtil.getKeyFromBytes(bytes.toByteArray());
        assertEquals(generated, key);
        // With true, the result carries the prefix checked next; the unprefixed form made with
        // false further down must be decrypted with the same false flag.
        String encrypted = CryptUtil.encrypt("s3cret", key, true);
        assertTrue(encrypted.startsWith(prefix));
        assertEquals("s3cret", CryptUtil.decrypt(encrypted, key));
        assertEquals("s3cret", CryptUtil.decrypt(CryptUtil.encrypt("s3cret", key, false), key, false));
    }

    /** The builtin keys; -d without AES goes through a keystore.properties that need not exist; the command exits with 0. */
    @Test
    public void builtinKeysEncryptAndDecrypt() throws Exception {
        String aes = CryptUtil.encryptWithAES("hello world");
        String des = CryptUtil.encrypt("hello world");
        assertTrue(aes.startsWith("{AES}"));
        assertTrue(des.startsWith("{3DES}"));
        // Points at a keystore.properties in the empty temporary folder, so the file does not
        // exist. Builtin-key and unprefixed values still decrypt, but a {CUST} value throws
        // IOException.
        String noKeyStore = new File(folder.getRoot(), CryptUtil.KEYSTORE_PROPRTIES_FILE).getPath();
        for (String value : new String[] { aes, des }) {
            assertEquals("hello world", CryptUtil.decrypt(value));
            assertEquals("hello world", CryptUtil.decryptWithCustomKey(value, noKeyStore));
        }
        assertEquals("hello world", CryptUtil.decryptWithAES(aes));
        assertEquals("plain", CryptUtil.decrypt("plain"));
        assertEquals("plain", CryptUtil.decryptWithCustomKey("plain", noKeyStore));
        // Replacing the first five characters, {AES}, with {CUST} sends the value down the
        // custom-key path, which needs the missing settings file.
        assertThrows(IOException.class, () -> CryptUtil.decryptWithCustomKey("{CUST}" + aes.substring(5), noKeyStore));

        // Runs main in a separate JVM, merging stderr into stdout so that the trimmed output is
        // only the printed value. That value must equal the in-process result for the same plain
        // text.
        Process run = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
            CryptUtil.class.getName(), "-e", "AES", "hello world").redirectErrorStream(true).start();
        assertEquals(aes, new String(run.getInputStream().readAllBytes()).trim());
        assertEquals(0, run.waitFor());
    }

    /** The password attribute of each child of the root is encrypted in place. */
    @Test
    public void xmlPasswordAttributesEncryptedInPlace() throws Exception {
        // The second child already has a prefixed value, so it is expected back unchanged.
        File xml = write("generator.xml",
            "<frameworks><framework name=\"a\" password=\"pw-a\"/><framework name=\"b\" password=\"{AES}kept\"/></frameworks>");
        CryptUtil.encryptXMLFileWithAES(xml.getPath());
        // The file is parsed again from disk, so the checks cover what was actually written.
        List<Element> children = new SAXReader().read(xml).getRootElement().elements();
        String encrypted = children.get(0).attributeValue("password");
        assertTrue(encrypted.startsWith("{AES}"));
        assertEquals("pw-a", CryptUtil.decrypt(encrypted));
        assertEquals("{AES}kept", children.get(1).attributeValue("password"));
    }

    /** A file's contents are encrypted and decrypted in place, with either builtin key, past a stale backup. */
    @Test
    public void fileEncryptedAndDecryptedInPlace() throws Exception {
        String text = "first line\nsecond line, longer than one cipher block\n";
        File file = write("data.txt", text);
        // A stale backup file is written first; the final assertion shows that the run gets past
        // it and leaves no _tmp file behind.
        write("data.txt_tmp", "left over from an earlier run");
        CryptUtil.encryptFileWithAES(file.getPath());
        // The file is read as ISO-8859-1 because the encrypted bytes need not be valid UTF-8,
        // which readString's default charset would reject.
        assertNotEquals(text, Files.readString(file.toPath(), StandardCharsets.ISO_8859_1));
        CryptUtil.decryptFileWithAES(file.getPath());
        assertEquals(text, Files.readString(file.toPath()));
        CryptUtil.encryptFile(file.getPath());
        CryptUtil.decryptFile(file.getPath());
        assertEquals(text, Files.readString(file.toPath()));
        assertFalse(new File(file.getPath() + "_tmp").exists());
    }

    /** Only the named properties are encrypted; values already prefixed stay as they are. */
    @Test
    public void propertyFileEncryptedInPlace() throws Exception {
        File file = write("app.properties", "db.password=pw\nold.password={3DES}kept\nuser=admin\n");
        // The name none is not in the file and is expected to be skipped; the unnamed key user
        // must be left as it is.
        CryptUtil.encryptPropertyFileWithAES(file.getPath(), new String[] { "db.password", "old.password", "none" });
        Properties props = load(file);
        assertTrue(props.getProperty("db.password").startsWith("{AES}"));
        assertEquals("pw", CryptUtil.decrypt(props.getProperty("db.password")));
        assertEquals("{3DES}kept", props.getProperty("old.password"));
        assertEquals("admin", props.getProperty("user"));
    }

    /** The custom key of a JCEKS key store, whose two passwords get encrypted in its properties file. */
    @Test
    public void customKeyFromKeyStore() throws Exception {
        File store = new File(folder.getRoot(), "custom.jceks");
        KeyStore keyStore = KeyStore.getInstance("jceks");
        keyStore.load(null, null);
        // The key is generated with a null provider name. It is stored under the alias custom with
        // its own password, key-pw, separate from the store password, store-pw, so the settings
        // file must give both.
        keyStore.setEntry("custom", new KeyStore.SecretKeyEntry((SecretKey) CryptUtil.generateKey("AES", null)),
            new KeyStore.PasswordProtection("key-pw".toCharArray()));
        try (FileOutputStream out = new FileOutputStream(store)) {
            keyStore.store(out, "store-pw".toCharArray());
        }
        String settings = write("keystore.properties", "keystore.path=" + store.getPath()
            + "\nkey.alias=custom\nkey.password=key-pw\nstore.password=store-pw\n").getPath();

        String encrypted = CryptUtil.encryptWithCustomKey("hello world", settings);
        assertTrue(encrypted.startsWith("{CUST}"));
        assertEquals("hello world", CryptUtil.decryptWithCustomKey(encrypted, settings));
        // Reloaded after use: both passwords in the settings file must now be encrypted with the
        // builtin AES key and decrypt back to the originals.
        Properties stored = load(new File(settings));
        for (String name : new String[] { "key.password", "store.password" }) {
            assertTrue(stored.getProperty(name).startsWith("{AES}"));
        }
        assertEquals("key-pw", CryptUtil.decryptWithAES(stored.getProperty("key.password")));
        assertEquals("store-pw", CryptUtil.decryptWithAES(stored.getProperty("store.password")));

        File file = write("app.properties", "db.password=pw\n");
        CryptUtil.encryptPropertyFileWithCustomKey(file.getPath(), new String[] { "db.password" }, settings);
        String value = load(file).getProperty("db.password");
        assertTrue(value.startsWith("{CUST}"));
        assertEquals("pw", CryptUtil.decryptWithCustomKey(value, settings));

        // Same store and alias but a wrong store password, so loading the key fails and
        // decryptWithCustomKey reports it as an IOException.
        String wrong = write("wrong.properties", "keystore.path=" + store.getPath()
            + "\nkey.alias=custom\nkey.password=key-pw\nstore.password=wrong-pw\n").getPath();
        assertThrows(IOException.class, () -> CryptUtil.decryptWithCustomKey(encrypted, wrong));
    }

    /** The token is user@KEY, and both parts are parsed back, also for a user name holding @. */
    @Test
    public void securityTokenParsedBack() {
        // The user name itself contains @, which checks that parsing does not split the token at
        // the first @.
        String token = CryptUtil.createSecurityToken("jane@example.com");
        String key = CryptUtil.parseKeyFromSecurityToken(token);
        assertTrue(key.matches("[A-Z0-9]{16}"));
        assertEquals("jane@example.com", CryptUtil.parseUsernameFromSecurityToken(token));
        assertEquals("jane@example.com@" + key, token);
    }

    /**
     * Writes the text as UTF-8 into the temporary folder, replacing any file of the same name, and
     * returns the file.
     */
    private File write(String name, String text) throws Exception {
        File file = new File(folder.getRoot(), name);
        Files.writeString(file.toPath(), text);
        return file;
    }

    /**
     * Properties.load reads the stream as ISO-8859-1, which is enough for the ASCII values written
     * in these tests.
     */
    private static Properties load(File file) throws Exception {
        Properties props = new Properties();
        try (FileInputStream in = new FileInputStream(file)) {
            props.load(in);
        }
        return props;
    }
}
